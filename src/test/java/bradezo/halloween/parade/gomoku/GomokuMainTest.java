/*
 * Plays Gomoku from the menu with taps at cell centres, black and white in turn. It checks that a
 * tap on an occupied cell changes nothing and that a fifth black stone on a diagonal wins. It then
 * checks that the board is cleared for black once two seconds have run on the main looper.
 */
package bradezo.halloween.parade.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bradezo.halloween.parade.FromMenu;
import bradezo.halloween.parade.R;
import data.GameData;

@RunWith(RobolectricTestRunner.class)
public class GomokuMainTest {

    private static void tap(GomokuView view, int row, int column) {
        // Cell centre is the board origin plus index times cell size plus half a cell; row 4,
        // column 4 lands 4.5 cells right of left and 4.5 cells below top.
        float x = view.left + column * view.cell + view.cell / 2f;
        float y = view.top + row * view.cell + view.cell / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Menu, Gomoku button; black closes a diagonal five in its middle and wins, then a new game starts. */
    @Test
    public void fiveInARowWinsAndANewGameStarts() {
        GomokuMain game = Robolectric.buildActivity(GomokuMain.class,
                FromMenu.click(FromMenu.start(), R.id.gomoku_button)).setup().get();
        GomokuView view = game.findViewById(R.id.gomoku_board);

        // Four black stones on the anti-diagonal through 4,4 with its centre left empty, so only
        // the final tap can make five.
        int[][] black = {{2, 6}, {3, 5}, {5, 3}, {6, 2}};
        for (int i = 0; i < black.length; i++) {
            tap(view, black[i][0], black[i][1]);
            // White fills row 10, columns 0 to 3, away from black's line, and four stones cannot
            // make five.
            tap(view, 10, i);                               // white
        }
        tap(view, 10, 0);                                   // occupied: nothing changes
        // The cell keeps 2 (white); after 8 stones, player 1 (black) moves next.
        assertEquals(2, view.board[10][0]);
        assertEquals(1, view.player);
        assertEquals(8, view.stones);
        assertNull(view.result);

        tap(view, 4, 4);                                    // the middle of 2,6 .. 6,2
        assertSame(GameData.winBitmap, view.result);
        assertEquals(1, view.board[4][4]);

        // The reset is expected to be posted with a delay of two seconds or less.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(view.result);
        assertEquals(0, view.board[4][4]);
        assertEquals(0, view.stones);
        assertEquals(1, view.player);
    }
}
