/*
 * Drives the 2248 game from the menu with synthesised finger drags on its board view. Before the
 * drags, the test swaps its random source for one that always answers 0 and writes the tile grid
 * directly. It checks that a chain of equal tiles merges into its last cell with the sum rounded
 * up, and that the score grows by the chain's sum. It also checks that a lone tile changes
 * nothing, that the game ends once no two neighbours match, and that a new game follows two
 * seconds later.
 */
package bradezo.halloween.parade.puzzle2248;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bradezo.halloween.parade.FromMenu;
import bradezo.halloween.parade.R;
import data.GameData;

@RunWith(RobolectricTestRunner.class)
public class Puzzle2248ActivityTest {

    /** Drags through the cells given as {row, column} and lets go on the last. */
    private static void drag(Puzzle2248View view, int[]... cells) {
        // Cell centres come from the board's left and top offsets plus half a cell. The first
        // event is a down and the rest are moves, and an up falls on the last cell, so a single
        // cell gives just a down and an up.
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            float x = view.left + cells[i][1] * view.cell + view.cell / 2f;
            float y = view.top + cells[i][0] * view.cell + view.cell / 2f;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
            if (i == cells.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    /** Menu, 2248 button; chains merge and score until no two neighbours match, then a new game. */
    @Test
    public void chainsMergeAndScoreUntilNoNeighboursMatch() {
        Puzzle2248Activity game = Robolectric.buildActivity(Puzzle2248Activity.class,
                FromMenu.click(FromMenu.start(), R.id.Puzzle2248_button)).setup().get();
        Puzzle2248View view = game.findViewById(R.id.puzzle2248_board);
        view.random = new Random() {
            @Override
            public int nextInt(int bound) {
                return 0;                                   // every new tile is a 2
            }
        };
        // 16..256 laid out so that no two neighbours match, and three 2s at the top left
        for (int row = 0; row < Puzzle2248View.ROWS; row++) {
            for (int column = 0; column < Puzzle2248View.COLUMNS; column++) {
                // Across a row the exponent steps by 2 and down a column by 1, modulo 5, so
                // neighbours never match; row 0 reads 16, 64, 256, 32, 128.
                view.tiles[row][column] = 16L << ((row + 2 * column) % 5);
            }
        }
        view.tiles[0][0] = view.tiles[0][1] = view.tiles[0][2] = 2;

        drag(view, new int[]{0, 0}, new int[]{0, 1}, new int[]{0, 2}, new int[]{1, 2}); // 1,2 holds 16: not linked
        // The three 2s sum to 6, which lands in the last cell as 8; the two emptied cells take new
        // 2s from the stub.
        assertArrayEquals(new long[]{2, 2, 8, 16 << 1, 16 << 3}, view.tiles[0]);        // 6 rounded up to 8
        assertEquals(6, view.score);

        drag(view, new int[]{5, 0});                                                    // a single tile
        assertArrayEquals(new long[]{2, 2, 8, 16 << 1, 16 << 3}, view.tiles[0]);
        // Row 5, column 0 has exponent (5 + 0) % 5 = 0, so its 16 stays.
        assertEquals(16 << 0, view.tiles[5][0]);
        assertEquals(6, view.score);
        assertNull(view.result);

        drag(view, new int[]{0, 0}, new int[]{0, 1});                                   // 2 + 2: the last pair
        assertArrayEquals(new long[]{2, 4, 8, 16 << 1, 16 << 3}, view.tiles[0]);
        assertEquals(10, view.score);
        // The score is 6 + 4 = 10. The new 2 at 0,0 now sits beside a 4 and a 32, and no other
        // pair matches, so the game-over picture shows.
        assertSame(GameData.gameOverBitmap, view.result);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(view.result);
        assertEquals(0, view.score);
        // The new board is filled from the same stub, so its last cell holds a 2.
        assertEquals(2, view.tiles[7][4]);
    }
}
