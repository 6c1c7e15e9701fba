/*
 * Robolectric tests play the rotate game's activity through a level with real native drawing. One
 * test turns every tile upright by tapping it, and the other marks the last level solved directly.
 * In both, half a second of idle time lets the activity act on its static levelSolved flag. The
 * tests then read the activity's statics for the level index and the profile's progress. The value
 * written to preferences is checked only after the activity is destroyed.
 */
package bradezo.halloween.parade.rotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
public class RotateMainTest {

    @Test
    public void tilesTurnedUprightWinTheNextLevelWhichIsSaved() {
        // Opens grid position 0, the first level, through the intent Touches.level builds for the
        // rotate button.
        ActivityController<RotateMain> controller =
                Robolectric.buildActivity(RotateMain.class, Touches.level(R.id.rotate_button, 0)).setup();
        RotateMain game = controller.get();
        RotateView board = game.findViewById(R.id.puzzle);
        // The board's piece array is fetched by its field name, so it sees the same pieces the
        // board draws and hit-tests.
        RotatablePiece[] pieces = Touches.pieces(board, "pieces");
        assertEquals(4, pieces.length);  // level 1 is 2 x 2

        // Every tile starts turned; a tap turns it a quarter, four quarters make it upright again.
        levels.needsRefresh = false;
        for (RotatablePiece piece : pieces) {
            assertNotEquals(0f, piece.getRotation(), 0f);
            // Checked again before each tile is turned, so the solved flag must stay down until
            // the very last tile is upright.
            assertFalse(RotateMain.levelSolved);
            // At most four taps, since four quarter turns make a full circle. A tile that never
            // reads 0 ends the loop, and the test fails at the assertion below instead of hanging.
            for (int turns = 0; turns < 4 && piece.getRotation() != 0f; turns++)
                Touches.tap(board, piece.getX() + piece.getWidth() / 2, piece.getY() + piece.getHeight() / 2);
        }
        assertTrue(RotateMain.levelSolved);

        Touches.idle(500);
        assertEquals(1, RotateMain.currentLevel);
        // Progress is kept per profile and indexed by GameData.currentProfile.
        assertEquals(1, RotateMain.levelProgress[GameData.currentProfile]);
        assertTrue(levels.needsRefresh);

        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.pause().stop().destroy();
        // Read after pause, stop and destroy, so it checks the value written during teardown.
        assertEquals(1, GameData.preferences.getInt("RotateLastOpenLevel" + GameData.currentProfile, 0));
    }

    @Test
    @Config(qualifiers = "w96dp-h200dp")  // as wide as the 96 px picture, which the board then takes unscaled
    public void theLastLevelWonGoesOnAtTheFirstOnAScreenAsWideAsThePicture() {
        // Written under the key for profile 0 before the activity opens, so level 89 counts as
        // reached; the later read with currentProfile must resolve to that same key.
        RuntimeEnvironment.getApplication().getSharedPreferences("EasterGamesGamesPrefs", 0).edit()
                .putInt("RotateLastOpenLevel0", 89).commit();
        ActivityController<RotateMain> controller =
                Robolectric.buildActivity(RotateMain.class, Touches.level(R.id.rotate_button, 89)).setup();
        RotateView board = controller.get().findViewById(R.id.puzzle);
        RotatablePiece[] pieces = Touches.pieces(board, "pieces");
        assertEquals(144, pieces.length);  // 12 x 12
        // The last slot is filled, so every cell of the 12 x 12 board got a piece.
        assertNotNull(pieces[143]);

        RotateMain.levelSolved = true;  // as the board sets it when solved
        Touches.idle(500);
        // After the last level the index wraps to 0.
        assertEquals(0, RotateMain.currentLevel);
        // Fetched again because the board now holds a new, smaller array.
        pieces = Touches.pieces(board, "pieces");
        assertEquals(4, pieces.length);
        assertNotNull(pieces[3]);
        controller.pause().stop().destroy();
        // Saved progress stays at 89: the wrap back to the first level does not lower it.
        assertEquals(89, GameData.preferences.getInt("RotateLastOpenLevel" + GameData.currentProfile, 0));
    }
}
