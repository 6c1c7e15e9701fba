/*
 * Opens the pumpkin game from the menu and checks it through rendered pixels: each part button
 * starts a choose_book picker, a grid choice there changes the matching sprite, and touches move a
 * sprite. Every pixel read draws the whole PumpkinView into a new bitmap, so each check sees the
 * board's current state. The expected colour is the centre pixel of the chosen drawable, decoded
 * on its own; native graphics mode makes the drawn pixels carry real image colours.
 */
package bradezo.halloween.parade.pumpkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import bradezo.halloween.parade.FromMenu;
import bradezo.halloween.parade.R;
import bradezo.halloween.parade.choose_book;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PumpkinMainTest {

    /** Menu, pumpkin button; each part button opens the picker on that part, the choice shows, a part is dragged. */
    @Test
    public void chosenPartsShowOnTheBoardAndMoveWithAFinger() {
        PumpkinMain game = Robolectric.buildActivity(PumpkinMain.class,
                FromMenu.click(FromMenu.start(), R.id.pumpkin_button)).setup().get();
        PumpkinView board = game.findViewById(R.id.puzzle);

        // Both arrays are indexed by Owner ordinal, so their order has to follow the enum's
        // declaration order; reordering either would pair a part with the wrong button or image
        // list.
        int[] buttons = {R.id.pumpkin_part, R.id.mouth_part, R.id.nose_part, R.id.eyes_part};
        List<?>[] lists = {PumpkinMain.pumpkinImages, PumpkinMain.rotImages, PumpkinMain.nosImages, PumpkinMain.glazaImages};
        for (PumpkinMain.Owner part : PumpkinMain.Owner.values()) {
            GridView grid = picker(game, buttons[part.ordinal()]).findViewById(R.id.gridview);
            assertEquals(part, PumpkinMain.mode);
            assertEquals(4, grid.getAdapter().getCount());
            // Each part picks the item at its own ordinal, 0 to 3, which fits the four items just
            // counted.
            grid.performItemClick(null, part.ordinal(), part.ordinal());
            // The resource id is read from the same list position the click chose, and its centre
            // colour is compared with the centre of that part's sprite on the drawn board.
            assertEquals(colour((Integer) lists[part.ordinal()].get(part.ordinal())), centre(board, board.parts[part.ordinal()]));
        }

        // Leaving the picker without a choice keeps the eyes.
        PumpkinSprite eyes = board.parts[PumpkinMain.Owner.glaza.ordinal()];
        picker(game, R.id.eyes_part).onBackPressed();
        assertSame(eyes, board.parts[PumpkinMain.Owner.glaza.ordinal()]);

        // A finger drags the nose 30 px right and 40 px down; the pumpkin stays.
        PumpkinSprite nose = board.parts[PumpkinMain.Owner.nos.ordinal()];
        // The colour under the nose is read before the drag, while the nose still covers its own
        // centre.
        int x = nose.posX + nose.getWidth() / 2, y = nose.posY + nose.getHeight() / 2, noseColour = centre(board, nose);
        touch(board, MotionEvent.ACTION_DOWN, x, y);
        // The finger stops halfway before reaching 30 right and 40 down, so the move arrives in
        // two steps.
        touch(board, MotionEvent.ACTION_MOVE, x + 15, y + 20);
        touch(board, MotionEvent.ACTION_MOVE, x + 30, y + 40);
        touch(board, MotionEvent.ACTION_UP, x + 30, y + 40);
        assertEquals(x + 30, nose.posX + nose.getWidth() / 2);
        assertEquals(noseColour, pixel(board, x + 30, y + 40));
        // The old spot now shows the first pumpkin image's centre colour, so only the nose moved.
        assertEquals(colour(PumpkinMain.pumpkinImages.get(0)), pixel(board, x, y));
    }

    private static choose_book picker(PumpkinMain game, int button) {
        // The part button's click must start choose_book, and that same Intent then builds and
        // sets up the picker.
        Intent intent = FromMenu.click(game, button);
        assertEquals(choose_book.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(choose_book.class, intent).setup().get();
    }

    private static void touch(PumpkinView board, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the present uptime; the last argument is the meta
        // state, left at none.
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static int colour(int drawable) {
        Bitmap bitmap = BitmapFactory.decodeResource(
                org.robolectric.RuntimeEnvironment.getApplication().getResources(), drawable);
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static int centre(PumpkinView board, PumpkinSprite part) {
        return pixel(board, part.posX + part.getWidth() / 2, part.posY + part.getHeight() / 2);
    }

    private static int pixel(PumpkinView board, int x, int y) {
        // The bitmap is the board's size, so x and y must lie inside the board or getPixel throws.
        Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }
}
