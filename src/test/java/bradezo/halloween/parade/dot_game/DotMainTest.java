/*
 * Plays the connect-the-dots game from the menu with native graphics. The test taps dots through
 * real touch events, reads the view's private points array by reflection and renders the view into
 * a bitmap to check pixels. After completing one picture it moves to the next and back. It picks
 * the 10-dot level and the second language through their dialogs. It then starts the activity
 * again from the same menu to check that both choices were saved.
 */
package bradezo.halloween.parade.dot_game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import bradezo.halloween.parade.FromMenu;
import bradezo.halloween.parade.R;
import bradezo.halloween.parade.Start;
import data.GameData;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DotMainTest {

    @Test
    public void dotsInOrderPicturesDifficultyAndLanguage() {
        // Gives every sound source an empty MediaInfo so the shadow player accepts the number
        // sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Start menu = FromMenu.start();
        ActivityController<DotMain> controller = Robolectric.buildActivity(DotMain.class, FromMenu.click(menu, R.id.dot_button)).setup();
        DotView view = controller.get().findViewById(R.id.puzzle);
        Point[] points = ReflectionHelpers.getField(view, "points");
        // The default level has 20 dots.
        assertEquals(20, points.length);

        // Only the next dot counts; a right tap lights it, draws the line and says its number.
        tap(view, points[1]);
        // Tapping dot 1 before dot 0 leaves lastConnected at -1, meaning no dot is connected yet.
        assertEquals(-1, view.lastConnected);
        tap(view, points[0]);
        assertEquals(0, view.lastConnected);
        assertEquals(R.raw.n1_en, shadowOf(view.player).getSourceResId());
        // Points are the top-left corners of squares bitmapWidth wide, so half a width in on both
        // axes reaches a dot's centre, where the render must match the lit piece's centre pixel.
        int half = DotMain.bitmapWidth / 2;
        assertEquals(DotView.litPieceBitmaps[0].getPixel(half, half), drawn(view, points[0].x + half, points[0].y + half));
        tap(view, points[1]);
        assertEquals(R.raw.n2_en, shadowOf(view.player).getSourceResId());
        // The midpoint between the first two dot centres lies on the line joining them, which must
        // render pure blue.
        assertEquals(Color.BLUE, drawn(view, (points[0].x + points[1].x) / 2 + half, (points[0].y + points[1].y) / 2 + half));
        // The last dot shows the whole picture.
        for (int i = 2; i < 20; i++) {
            tap(view, points[i]);
        }
        // The view's centre must show completedImage's centre pixel, so the picture is expected to
        // be drawn from the view's origin.
        int cx = view.completedImage.getWidth() / 2;
        int cy = view.completedImage.getHeight() / 2;
        assertEquals(view.completedImage.getPixel(cx, cy), drawn(view, cx, cy));

        // Next and previous change the picture and start it anew.
        int first = view.completedImage.getPixel(cx, cy);
        controller.get().findViewById(R.id.next).performClick();
        // Next moves levelIndex from 0 to 1 and resets progress; a different centre pixel shows
        // that the picture changed.
        assertEquals(1, DotMain.levelIndex);
        assertEquals(-1, view.lastConnected);
        assertNotEquals(first, view.completedImage.getPixel(cx, cy));
        controller.get().findViewById(R.id.prev).performClick();
        assertEquals(first, view.completedImage.getPixel(cx, cy));

        // 10 dots and the second language, saved, hold on the next start.
        controller.get().findViewById(R.id.level).performClick();
        // Item 0 of the level dialog means 10 dots, and the points are expected to be rebuilt at
        // once.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(10, ((Point[]) ReflectionHelpers.getField(view, "points")).length);
        controller.get().findViewById(R.id.language).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Both choices are stored as item indices: Level 0 and Language 1.
        assertEquals(0, GameData.preferences.getInt("Level", -1));
        assertEquals(1, GameData.preferences.getInt("Language", -1));
        controller.pause().stop().destroy();

        // Lets the menu's one-second click guard pass before its button is clicked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view = Robolectric.buildActivity(DotMain.class, FromMenu.click(menu, R.id.dot_button)).setup().get().findViewById(R.id.puzzle);
        points = ReflectionHelpers.getField(view, "points");
        assertEquals(10, points.length);
        tap(view, points[0]);
        // Getting n1_fr rather than n1_en shows that the saved language was read back on the new
        // start.
        assertEquals(R.raw.n1_fr, shadowOf(view.player).getSourceResId());
    }

    private static void tap(DotView view, Point point) {
        long now = SystemClock.uptimeMillis();
        // Half of bitmapWidth on both axes assumes square dot bitmaps.
        int x = point.x + DotMain.bitmapWidth / 2;
        int y = point.y + DotMain.bitmapWidth / 2;
        // Down and up at the same point form one tap; both events carry the same time.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static int drawn(DotView view, int x, int y) {
        // A fresh bitmap is rendered on each call, so every read reflects the view's current
        // state.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }
}
