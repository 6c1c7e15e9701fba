package bradezo.halloween.parade.memory;

import static org.junit.Assert.assertEquals;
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
public class MemoryMainTest {

    private static void tap(MemoryView view, int row, int col) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                col * MemoryMain.cellWidth + MemoryMain.cellWidth / 2f,
                MemoryMain.headerHeight + row * MemoryMain.cellHeight + MemoryMain.cellHeight / 2f, 0));
    }

    /** Menu, Memory button, level grid icon 1; a mismatch, then both pairs: level 2 opens, unlocked and saved. */
    @Test
    public void clearingTheBoardKeepsTheBestUnlocksAndSavesTheNextLevel() throws Exception {
        levels grid = Robolectric.buildActivity(levels.class,
                FromMenu.click(FromMenu.start(), R.id.memory_button)).setup().get();
        ((GridView) grid.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        ActivityController<MemoryMain> game = Robolectric.buildActivity(MemoryMain.class,
                shadowOf(grid).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MemoryView view = game.get().findViewById(R.id.puzzle);
        int book = GameData.currentProfile;
        assertEquals(4, MemoryMain.cardsLeft);

        // cell of each face on the 2x2 board: pair 0 at cells[0], cells[1], pair 1 at cells[2], cells[3]
        int[] cells = new int[4];
        int[] seen = new int[2];
        for (int cell = 0; cell < 4; cell++) {
            int face = MemoryMain.faceIndexes[cell / 2][cell % 2];
            cells[face * 2 + seen[face]++] = cell;
        }
        tap(view, cells[0] / 2, cells[0] % 2);
        tap(view, cells[2] / 2, cells[2] % 2);            // a mismatch
        for (int cell : new int[] {cells[1], cells[0], cells[2], cells[3]}) {
            tap(view, cell / 2, cell % 2);                 // a new card turns the last two back or away
        }
        for (int wait = 0; wait < 50 && MemoryMain.cardsLeft != 0; wait++) {
            Thread.sleep(100);                             // the last pair is settled a second later
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, MemoryMain.cardsLeft);
        assertEquals(3, MemoryMain.tries);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, MemoryMain.level);
        assertEquals(MemoryMain.levelLayouts[1][0] * MemoryMain.levelLayouts[1][1], MemoryMain.cardsLeft);
        assertEquals(1, MemoryMain.unlockedLevels[book]);
        assertEquals(3, MemoryMain.bestTries[book][0]);
        assertTrue(levels.needsRefresh);

        MemoryMain.bestTries[book][MemoryMain.levelLayouts.length - 1] = 50;
        game.pause().stop().destroy();
        assertEquals(1, GameData.preferences.getInt("LastOpenLevel" + book, 0));
        assertEquals(3, GameData.preferences.getInt("BestScoreLevel1_" + book, 0));
        assertEquals(50, GameData.preferences.getInt("BestScoreLevel" + MemoryMain.levelLayouts.length + "_" + book, 0));
    }
}
