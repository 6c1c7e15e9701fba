/*
 * Robolectric tests drive the scratch-picture activity from the main menu. The first test
 * scratches the cover away and switches among the three picture modes. It then cycles the brush
 * and shares the picture as a PNG. The second checks that a redraw after a lift does not change a
 * later MotionEvent. The third blocks the save folder with a plain file and expects no chooser.
 * Shown pixels come from drawn(), which renders the view's picture layer into an off-screen bitmap
 * for comparison with baseBitmap.
 */
package bradezo.halloween.parade.scratch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import bradezo.halloween.parade.FromMenu;
import bradezo.halloween.parade.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchMainTest {

    @Test
    public void scratchPictureModesBrushAndShare() throws Exception {
        ScratchMain game = Robolectric.buildActivity(ScratchMain.class, FromMenu.click(FromMenu.start(), R.id.scratch_button)).setup().get();
        ScratchView view = game.findViewById(R.id.puzzle);
        // The centre point is derived from the view's static size and is reused by every check
        // below.
        int x = ScratchView.viewWidth / 2;
        int y = ScratchView.viewHeight / 2;

        // The cover hides the picture until a finger scratches it away.
        assertNotEquals(view.baseBitmap.getPixel(x, y), drawn(view, x, y));
        // Down at x - 20, a move to x + 20 and a lift give a 40 px horizontal stroke through the
        // centre. After it, the shown centre pixel equals the base picture.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x - 20, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x + 20, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + 20, y, 0));
        assertEquals(view.baseBitmap.getPixel(x, y), drawn(view, x, y));

        // New picture, grey and colour modes each lay a new board.
        int[] buttons = {R.id.new_pic, R.id.mode2, R.id.mode3};
        // Buttons are paired with the first three PictureMode constants by index, so the enum's
        // declaration order must match new picture, grey, colour.
        ScratchMain.PictureMode[] modes = ScratchMain.PictureMode.values();
        for (int i = 0; i < 3; i++) {
            // The reference is kept to prove each switch builds a new base bitmap object, not a
            // redrawn one.
            Bitmap before = view.baseBitmap;
            // Switches within a second of the last one are ignored: the player waited.
            game.lastActionTime -= 1100;
            // Accepted only because lastActionTime was moved back just above; a click within the
            // second would leave pictureMode and the bitmap unchanged.
            game.findViewById(buttons[i]).performClick();
            assertEquals(modes[i], ScratchMain.pictureMode);
            assertNotSame(before, view.baseBitmap);
            int shown = drawn(view, x, y);
            // After each switch the centre is covered again, so the earlier scratch does not carry
            // over.
            assertNotEquals(view.baseBitmap.getPixel(x, y), shown);
            if (modes[i] == ScratchMain.PictureMode.PICTURE_GRAY) {
                // In grey mode, red, green and blue of the shown pixel agree within 1, which
                // allows for rounding.
                assertEquals(Color.red(shown), Color.green(shown), 1);
                assertEquals(Color.green(shown), Color.blue(shown), 1);
            }
        }

        // The brush button cycles 10, 20, 30 dp with its icon.
        View brush = game.findViewById(R.id.mode);
        float density = game.getResources().getDisplayMetrics().density;
        int[] widths = {10, 20, 30};
        int[] icons = {R.drawable.pencil1, R.drawable.pencil2, R.drawable.pencil3};
        for (int i = 0; i < 3; i++) {
            brush.performClick();
            // The expected width is dp times density, truncated to int. With density 1.5, the
            // widths would be 15, 30 and 45 px.
            assertEquals((int) (widths[i] * density), ScratchView.strokePaint.getStrokeWidth(), 0);
            // Drawables are compared by constant state because getDrawable returns a new instance
            // on each call.
            assertEquals(game.getDrawable(icons[i]).getConstantState(), brush.getBackground().getConstantState());
        }

        // Share, pressed twice at once: one PNG and one chooser.
        View share = game.findViewById(R.id.share);
        share.performClick();
        // A second click straight after the first must not start a second chooser.
        share.performClick();
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, and the picture's URI is that inner intent's
        // EXTRA_STREAM.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("bradezo.halloween.parade.provider", uri.getAuthority());
        // The file name is everything after the last slash of savedPath; it must be the URI's last
        // path segment.
        String name = ScratchMain.savedPath.substring(ScratchMain.savedPath.lastIndexOf('/') + 1);
        assertEquals(name, uri.getLastPathSegment());
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(ScratchMain.savedPath)) {
            in.read(head);
        }
        // The first four bytes are the PNG signature's start, proving the saved file is
        // PNG-encoded.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
    }

    /** The framework recycles a dispatched event and hands it out again: the redraw after a lift leaves the next touch alone. */
    @Test
    public void theRedrawAfterALiftLeavesTheNextTouchAlone() {
        ScratchMain game = Robolectric.buildActivity(ScratchMain.class, FromMenu.click(FromMenu.start(), R.id.scratch_button)).setup().get();
        ScratchView view = game.findViewById(R.id.puzzle);
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 40, 0);
        view.dispatchTouchEvent(up);
        up.recycle();
        // obtain can hand back the pooled object that was just recycled, so next may be the very
        // instance the view saw as the lift.
        MotionEvent next = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 60, 0);
        // A full draw after the lift, which is when the view could touch a kept event.
        view.draw(new Canvas(Bitmap.createBitmap(ScratchView.viewWidth, ScratchView.viewHeight, Bitmap.Config.ARGB_8888)));
        assertEquals(60, next.getX(), 0);
    }

    /** Storage that takes no picture (a file where its folder goes): share opens no chooser. */
    @Test
    public void aFailedSaveSharesNothing() throws Exception {
        ScratchMain game = Robolectric.buildActivity(ScratchMain.class, FromMenu.click(FromMenu.start(), R.id.scratch_button)).setup().get();
        // createNewFile returns true only when nothing existed there, which confirms the blocking
        // file is in place.
        assertTrue(new File(game.getExternalFilesDir(null), "ScrapePrincess").createNewFile());
        game.findViewById(R.id.share).performClick();
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    /** The pixel of the picture as it is shown and shared. */
    private static int drawn(ScratchView view, int x, int y) {
        // An ARGB_8888 bitmap of the view's static size, so the x and y used by callers fall
        // inside it.
        Bitmap bitmap = Bitmap.createBitmap(ScratchView.viewWidth, ScratchView.viewHeight, Bitmap.Config.ARGB_8888);
        view.drawPicture(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }
}
