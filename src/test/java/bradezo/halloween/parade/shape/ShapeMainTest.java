/*
 * Robolectric tests play the shape game with native drawing and a stubbed media player. The colour
 * test opens the ambilwarna picker and taps its hue bar. It confirms that only the positive button
 * changes pickedColor, and that the board draws in it. It then turns all four cells of level 0,
 * and after 600 ms of looper time expects level 1 to be unlocked and saved. The wrap test sets
 * levelPending on the last level and expects level 0's 2-wide grid. The helpers tap views with a
 * down and up, and read back pixels rendered off-screen.
 */
package bradezo.halloween.parade.shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import bradezo.halloween.parade.R;
import bradezo.halloween.parade.levels;
import bradezo.halloween.parade.puzzle.Touches;
import data.GameData;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShapeMainTest {

    @Test
    public void levelFromTheGridIsPlayedToDoneAndTheColourIsPicked() {
        // Every media source gets an empty MediaInfo, so the shadow player accepts any sound the
        // game loads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ActivityController<ShapeMain> controller = Robolectric.buildActivity(ShapeMain.class, Touches.level(R.id.shape_button, 0)).setup();
        ShapeMain game = controller.get();
        ShapeView board = game.findViewById(R.id.puzzle);

        // Pick a colour: the shapes are drawn in it.
        int picked = pickColor(game, 0.01f, AlertDialog.BUTTON_POSITIVE);
        assertEquals(picked, ShapeMain.pickedColor);
        // The point at 48% across and down falls in the top-left cell of the 2 x 2 board, drawn in
        // the picked colour.
        assertEquals(picked, pixel(board, 0.48f, 0.48f));
        // Cancel keeps it.
        assertNotEquals(picked, pickColor(game, 0.5f, AlertDialog.BUTTON_NEGATIVE));
        assertEquals(picked, ShapeMain.pickedColor);

        // Level 0 is 2 x 2: turn every cell; the ticker then opens level 1.
        levels.needsRefresh = false;
        for (int cell = 0; cell < 4; cell++) {
            // The column is cell % 2 and the row is cell / 2, tapped at cell centres. Cell 3 gives
            // (1.5 * w / 2, 1.5 * h / 2), that is (0.75w, 0.75h).
            tap(board, (cell % 2 + 0.5f) * board.getWidth() / 2, (cell / 2 + 0.5f) * board.getHeight() / 2);
        }
        // A turned cell no longer shows the picked colour at the sample point.
        assertNotEquals(picked, pixel(board, 0.48f, 0.48f));
        // 600 ms of looper time lets the ticker see the finished level and load the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, ShapeMain.levelIndex);
        assertEquals(1, ShapeMain.openedLevels[GameData.currentProfile]);
        assertTrue(levels.needsRefresh);
        // The new level is drawn in the picked colour again, so the choice outlives the level
        // change.
        assertEquals(picked, pixel(board, 0.48f, 0.48f));

        controller.pause().stop().destroy();
        assertEquals(1, GameData.preferences.getInt("ShapeLastOpenLevel" + GameData.currentProfile, 0));
    }

    @Test
    public void theLastLevelDoneGoesOnAtTheFirst() {
        // The key for profile 0 is set to 99, so the grid allows the last position.
        RuntimeEnvironment.getApplication().getSharedPreferences("EasterGamesGamesPrefs", 0).edit()
                .putInt("ShapeLastOpenLevel0", 99).commit();
        ActivityController<ShapeMain> controller = Robolectric.buildActivity(ShapeMain.class, Touches.level(R.id.shape_button, 99)).setup();
        // The last level is 12 cells wide, and level 0 is 2 wide after the wrap.
        assertEquals(12, ShapeMain.gridWidth);

        ShapeMain.levelPending = true;  // as the board sets it when every cell is turned
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0, ShapeMain.levelIndex);
        assertEquals(2, ShapeMain.gridWidth);
        controller.pause().stop().destroy();
        // Progress stays at 99 after play wraps back to level 0.
        assertEquals(99, GameData.preferences.getInt("ShapeLastOpenLevel" + GameData.currentProfile, 0));
    }

    /** Opens the picker, taps its hue bar at the height fy and closes it with the button; gives the colour shown. */
    private static int pickColor(ShapeMain game, float fy, int button) {
        game.colorButton.performClick();
        // Idling runs posted work so the dialog is built and laid out before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View hue = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        // Without a measured height, fy times the height would be 0, and every tap would land at
        // the top.
        assertTrue(hue.getMeasuredHeight() > 0);
        // x = 1 keeps the tap just inside the bar's left edge; y is the given fraction of its
        // height.
        tap(hue, 1, fy * hue.getMeasuredHeight());
        // The picker's new-colour swatch holds the colour as a ColorDrawable background, read
        // before the dialog closes.
        int shown = ((android.graphics.drawable.ColorDrawable) dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_newColor).getBackground()).getColor();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        return shown;
    }

    private static void tap(View view, float x, float y) {
        // One timestamp for both events makes a zero-length tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static int pixel(View view, float fx, float fy) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Fractions are truncated to whole pixels. On a 200 px view, 0.48 gives pixel 96.
        return bitmap.getPixel((int) (fx * view.getWidth()), (int) (fy * view.getHeight()));
    }
}
