/*
 * Robolectric tests play the rotate-jigsaw game, whose pieces must be both in place and upright.
 * One test drags every misplaced piece home through the board's touch handling, then taps each
 * turned piece upright. The other sets the solved flag by hand on the last level. After half a
 * second of idle time, each test reads RotatePuzzleMain's statics for the level index and
 * per-profile progress. It then checks the preference saved once the activity is destroyed.
 */
package bradezo.halloween.parade.rotate_puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import bradezo.halloween.parade.R;
import bradezo.halloween.parade.levels;
import bradezo.halloween.parade.puzzle.Touches;
import data.GameData;
import util.RotatablePiece;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RotatePuzzleMainTest {

    @Test
    public void piecesSwappedHomeAndTurnedUprightWinTheNextLevelWhichIsSaved() {
        // The first character has reached level 2: 2 x 2 with one piece turned a quarter.
        RuntimeEnvironment.getApplication().getSharedPreferences("EasterGamesGamesPrefs", 0).edit()
                .putInt("RotateJigsawLastOpenLevel0", 1).commit();
        // Position 1 matches the level stored just above, so the grid would allow it.
        ActivityController<RotatePuzzleMain> controller =
                Robolectric.buildActivity(RotatePuzzleMain.class, Touches.level(R.id.rotate_puzzle_button, 1)).setup();
        RotatePuzzleMain game = controller.get();
        RotatePuzzleView board = game.findViewById(R.id.puzzle);
        // Pieces are read from the board's own array by field name, so drags and taps act on the
        // objects checked here.
        RotatablePiece[] pieces = Touches.pieces(board, "pieces");
        assertEquals(4, pieces.length);

        levels.needsRefresh = false;
        // Only pieces away from their home cell are dragged, so a piece already placed is not
        // picked up and moved.
        for (RotatablePiece piece : pieces)
            if (!Touches.home(piece))
                Touches.dragHome(board, piece);
        assertFalse(RotatePuzzleMain.solvedPending);  // all home, one still turned
        // Up to four quarter-turn taps per piece bring it back to rotation 0. A piece still turned
        // after that leaves the flag down, and the next assertion fails.
        for (RotatablePiece piece : pieces)
            for (int turns = 0; turns < 4 && piece.getRotation() != 0f; turns++)
                Touches.tap(board, piece.getX() + piece.getWidth() / 2, piece.getY() + piece.getHeight() / 2);
        // Set by the board once every piece is home and upright; the activity advances only after
        // the idle below.
        assertTrue(RotatePuzzleMain.solvedPending);

        Touches.idle(500);
        // Level 1 won leads to level 2, and unlocked progress follows the index.
        assertEquals(2, RotatePuzzleMain.levelIndex);
        assertEquals(2, RotatePuzzleMain.unlockedLevels[GameData.currentProfile]);
        assertTrue(levels.needsRefresh);

        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The saved level is read only after teardown, which is when the activity is checked to
        // have written it.
        controller.pause().stop().destroy();
        assertEquals(2, GameData.preferences.getInt("RotateJigsawLastOpenLevel" + GameData.currentProfile, 0));
    }

    @Test
    @Config(qualifiers = "w96dp-h200dp")  // as wide as the 96 px picture, which the board then takes unscaled
    public void theLastLevelWonGoesOnAtTheFirstOnAScreenAsWideAsThePicture() {
        // Stored under the profile 0 key, which the later read through currentProfile must match.
        RuntimeEnvironment.getApplication().getSharedPreferences("EasterGamesGamesPrefs", 0).edit()
                .putInt("RotateJigsawLastOpenLevel0", 89).commit();
        ActivityController<RotatePuzzleMain> controller =
                Robolectric.buildActivity(RotatePuzzleMain.class, Touches.level(R.id.rotate_puzzle_button, 89)).setup();
        RotatePuzzleView board = controller.get().findViewById(R.id.puzzle);
        RotatablePiece[] pieces = Touches.pieces(board, "pieces");
        assertEquals(144, pieces.length);  // 12 x 12
        // The 144th slot is non-null, so the whole 12 x 12 board was built at the unscaled picture
        // width.
        assertNotNull(pieces[143]);

        RotatePuzzleMain.solvedPending = true;  // as the board sets it when solved
        Touches.idle(500);
        // Winning the last level wraps play to index 0.
        assertEquals(0, RotatePuzzleMain.levelIndex);
        // Read again because the board replaced its array with the 2 x 2 one.
        pieces = Touches.pieces(board, "pieces");
        assertEquals(4, pieces.length);
        assertNotNull(pieces[3]);
        controller.pause().stop().destroy();
        // Progress stays at 89 after the wrap, rather than dropping to 0.
        assertEquals(89, GameData.preferences.getInt("RotateJigsawLastOpenLevel" + GameData.currentProfile, 0));
    }
}
