/*
 * A Robolectric test opens Sokoban from the menu and the level grid. It moves the player with taps
 * on neighbouring cells and checks player position and boxes after blocked and free moves. It then
 * plays a fixed route until both boxes rest on targets. The level index changes only after one
 * second of looper time, when the won flag is cleared and progress is saved. stroke sends a bare
 * down and up; tap aims that stroke at the centre of the cell beside the player.
 */
package bradezo.halloween.parade.sokoban;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.GridView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import bradezo.halloween.parade.FromMenu;
import bradezo.halloween.parade.R;
import bradezo.halloween.parade.levels;
import data.GameData;

@RunWith(RobolectricTestRunner.class)
public class SokobanMainTest {

    /**
     * No move events are sent; when from and to are equal, the view gets a plain tap.
     */
    private static void stroke(SokobanView view, float fromX, float fromY, float toX, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Taps the cell beside the player: U, D, L or R. */
    private static void tap(SokobanView view, char direction) {
        int size = view.cellSize();
        // Column centre plus one cell right or left. With player column 1 and 'R', x = (1 + 0.5 +
        // 1) * size = 2.5 * size.
        float x = (SokobanMain.playerColumn + 0.5f + (direction == 'R' ? 1 : direction == 'L' ? -1 : 0)) * size;
        // The header height is added only to y, since the board starts below the header.
        float y = SokobanMain.headerHeight
                + (SokobanMain.playerRow + 0.5f + (direction == 'D' ? 1 : direction == 'U' ? -1 : 0)) * size;
        stroke(view, x, y, x, y);
    }

    /** Menu, Sokoban button, level grid icon 1; blocked moves, then both boxes on targets: level 2 opens, unlocked and saved. */
    @Test
    public void pushingEveryBoxOntoATargetUnlocksAndSavesTheNextLevel() {
        levels grid = Robolectric.buildActivity(levels.class,
                FromMenu.click(FromMenu.start(), R.id.socoban_button)).setup().get();
        ((GridView) grid.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        ActivityController<SokobanMain> game = Robolectric.buildActivity(SokobanMain.class,
                shadowOf(grid).getNextStartedActivity()).setup();
        // Idling runs any work the activity posted during setup before the board is touched.
        shadowOf(Looper.getMainLooper()).idle();
        SokobanView view = game.get().findViewById(R.id.sokoban_board);
        int book = GameData.currentProfile;

        tap(view, 'R');                                    // the box ahead has a second box behind it
        tap(view, 'L');                                    // a wall
        tap(view, 'U');                                    // a free cell
        tap(view, 'D');
        // After the blocked R and L moves, U and D leave the player back at row 2, column 1.
        assertEquals(2, SokobanMain.playerRow);
        assertEquals(1, SokobanMain.playerColumn);
        // Both boxes stay where they were, so the blocked push moved neither.
        assertTrue(SokobanMain.boxes[2][2] && SokobanMain.boxes[2][3]);

        stroke(view, view.getWidth() - 1, 0, view.getWidth() - 1, 2 * view.cellSize());   // a swipe down
        // Every tap is aimed from the player's current cell, so the route works only if each step
        // before it moved as expected.
        for (char move : "RULURDR".toCharArray())
            tap(view, move);
        assertTrue(SokobanMain.won);
        // Winning sets the flag at once, but the level index waits for the timer.
        assertEquals(0, SokobanMain.levelIndex);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second the flag is cleared and the next level is loaded.
        assertFalse(SokobanMain.won);
        assertEquals(1, SokobanMain.levelIndex);
        assertEquals(1, SokobanMain.unlockedLevels[book]);
        assertTrue(levels.needsRefresh);

        game.pause().stop().destroy();
        // The saved level is read after teardown, under the key for the same profile used at the
        // start.
        assertEquals(1, GameData.preferences.getInt("SokobanLastOpenLevel" + book, 0));
    }
}
