package bradezo.halloween.parade.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import bradezo.halloween.parade.R;
import bradezo.halloween.parade.levels;
import data.GameData;
import util.PuzzlePiece;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleMainTest {

    @Test
    public void piecesSwappedHomeWinTheNextLevelWhichIsSaved() {
        // ShadowMediaPlayer fails on a data source that has no media info. An empty MediaInfo for
        // each source lets the win sound load and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ActivityController<PuzzleMain> controller =
                Robolectric.buildActivity(PuzzleMain.class, Touches.level(R.id.puzzle_button, 0)).setup();
        PuzzleMain game = controller.get();
        Touches.idle(1000);  // the board is cut once the insets (or the 1 s fallback) give its height

        // The show button shows the whole picture; a tap on it closes it.
        game.findViewById(R.id.show).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView picture = dialog.findViewById(R.id.Image1);
        assertTrue(dialog.isShowing());
        assertNotNull(picture.getDrawable());
        // The first level shows the first puzzle image.
        assertEquals((int) GameData.puzzleImages.get(0), PuzzleMain.puzzleImageResId);
        picture.performClick();
        assertFalse(dialog.isShowing());

        // Level 1 is 2 x 2: drop every piece that is not home onto its home, swapping the two.
        PuzzleView board = game.findViewById(R.id.puzzle);
        PuzzlePiece[] pieces = Touches.pieces(board, "pieces");
        assertEquals(4, pieces.length);
        // Cleared here so the later check shows the win set it.
        levels.needsRefresh = false;
        boolean swapped = false;
        for (PuzzlePiece piece : pieces) {
            // Home is checked again on each pass, since dropping a piece swaps it with the one
            // already there.
            if (!Touches.home(piece)) {
                Touches.dragHome(board, piece);
                swapped = true;
            }
        }
        if (!swapped)  // the shuffle left it solved: a drop in place checks it
            Touches.tap(board, pieces[0].getX() + 5, pieces[0].getY() + 5);

        // Half a second lets the win play out and the next level's board be cut.
        Touches.idle(500);
        assertTrue(game.mediaPlayer.isPlaying());
        assertEquals(1, PuzzleMain.levelIndex);
        assertEquals(1, PuzzleMain.openedLevels[GameData.currentProfile]);
        assertTrue(levels.needsRefresh);
        assertEquals(6, ((PuzzlePiece[]) Touches.pieces(board, "pieces")).length);  // level 2 is 3 x 2

        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(game.isFinishing());
        controller.pause().stop().destroy();
        // The next level is saved only on destroy, under "JigsawLastOpenLevel" plus the profile.
        assertEquals(1, GameData.preferences.getInt("JigsawLastOpenLevel" + GameData.currentProfile, 0));
    }

    /** The last level solved: the game goes on at level 1, and the saved progress stays on the last. */
    @Test
    public void afterTheLastLevelTheGameGoesOnAtTheFirst() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Intent intent = Touches.level(R.id.puzzle_button, 0);
        int last = PuzzleMain.gridSizes.length - 1;
        PuzzleMain.openedLevels[GameData.currentProfile] = last;
        PuzzleMain.levelIndex = last;                      // as the grid's last icon sets it, once reached
        ActivityController<PuzzleMain> controller = Robolectric.buildActivity(PuzzleMain.class, intent).setup();
        Touches.idle(1000);
        PuzzleView board = controller.get().findViewById(R.id.puzzle);
        for (PuzzlePiece piece : (PuzzlePiece[]) Touches.pieces(board, "pieces")) {
            if (!Touches.home(piece))
                Touches.dragHome(board, piece);
        }
        Touches.idle(500);
        assertEquals(0, PuzzleMain.levelIndex);
        // The board is cut again at level 1's 2 x 2.
        assertEquals(4, ((PuzzlePiece[]) Touches.pieces(board, "pieces")).length);
        controller.pause().stop().destroy();
        // Going round to level 1 doesn't lower the saved progress.
        assertEquals(last, GameData.preferences.getInt("JigsawLastOpenLevel" + GameData.currentProfile, 0));
    }
}
