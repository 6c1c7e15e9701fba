package bradezo.halloween.parade.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import bradezo.halloween.parade.FromMenu;
import bradezo.halloween.parade.Open;
import bradezo.halloween.parade.R;
import bradezo.halloween.parade.Start;
import bradezo.halloween.parade.levels;
import bradezo.halloween.parade.puzzle.Touches;
import data.GameData;
import util.AdHelper;

@RunWith(RobolectricTestRunner.class)
public class MemoryMainTest {

    private static void tap(MemoryView view, int cell) {
        // Cells count row by row (cell = row * columns + col), and the touch lands on the cell's
        // middle, below the header.
        int row = cell / MemoryMain.columns, col = cell % MemoryMain.columns;
        // A lone ACTION_UP is the whole tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                col * MemoryMain.cellWidth + MemoryMain.cellWidth / 2f,
                MemoryMain.headerHeight + row * MemoryMain.cellHeight + MemoryMain.cellHeight / 2f, 0));
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The Memory button of the menu, then the level at position in the grid; the board is built a second later. */
    private static ActivityController<MemoryMain> open(Start menu, int position) {
        return Robolectric.buildActivity(MemoryMain.class, Touches.level(menu, R.id.memory_button, position)).setup();
    }

    /** Clears the board pair by pair, after a mismatch if miss; the last pair is settled a second later. */
    private static void clear(MemoryView view, boolean miss) throws InterruptedException {
        // cells[2f] and cells[2f + 1]: the cells (row * columns + column) of face f
        int[] cells = new int[MemoryMain.rows * MemoryMain.columns];
        // seen[f] counts the cells found so far for face f. Each face must lie on exactly two
        // cells, or its cells spill into the next face's slots.
        int[] seen = new int[cells.length / 2];
        for (int cell = 0; cell < cells.length; cell++) {
            int face = MemoryMain.faceIndexes[cell / MemoryMain.columns][cell % MemoryMain.columns];
            cells[face * 2 + seen[face]++] = cell;
        }
        if (miss) {
            tap(view, cells[0]);
            // cells[0] and cells[2] belong to faces 0 and 1, so this costs one try.
            tap(view, cells[2]);                           // a mismatch
        }
        for (int i = 0; i < cells.length; i++) {
            // After the miss, cells[0] is still face up, so the first pair is tapped as cells[1],
            // cells[0]. Every later i taps cells[i].
            tap(view, cells[miss && i < 2 ? 1 - i : i]);   // a new card turns the last two back or away
        }
        // Waits at most 50 x 100 ms of real time, running the main looper after each sleep, until
        // the board is empty.
        for (int wait = 0; wait < 50 && MemoryMain.cardsLeft != 0; wait++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, MemoryMain.cardsLeft);
    }

    /** Menu, Memory button, level grid icon 1; a mismatch, then both pairs: level 2 opens, unlocked and saved. */
    @Test
    public void clearingTheBoardKeepsTheBestUnlocksAndSavesTheNextLevel() throws Exception {
        ActivityController<MemoryMain> game = open(FromMenu.start(), 0);
        idle(1);
        MemoryView view = game.get().findViewById(R.id.puzzle);
        int book = GameData.currentProfile;
        // Level 1 holds two pairs.
        assertEquals(4, MemoryMain.cardsLeft);

        clear(view, true);
        // One mismatch plus two pairs makes 3 tries.
        assertEquals(3, MemoryMain.tries);

        idle(1);
        assertEquals(1, MemoryMain.level);
        // A second later the next board holds rows x columns cards of levelLayouts[1].
        assertEquals(MemoryMain.levelLayouts[1][0] * MemoryMain.levelLayouts[1][1], MemoryMain.cardsLeft);
        assertEquals(1, MemoryMain.unlockedLevels[book]);
        assertEquals(3, MemoryMain.bestTries[book][0]);
        assertTrue(levels.needsRefresh);

        // A best for the last level checks that every level's best is written, under a one-based
        // key.
        MemoryMain.bestTries[book][MemoryMain.levelLayouts.length - 1] = 50;
        game.pause().stop().destroy();
        // Level keys are one-based: index 0 is saved as "BestScoreLevel1_".
        assertEquals(1, GameData.preferences.getInt("LastOpenLevel" + book, 0));
        assertEquals(3, GameData.preferences.getInt("BestScoreLevel1_" + book, 0));
        assertEquals(50, GameData.preferences.getInt("BestScoreLevel" + MemoryMain.levelLayouts.length + "_" + book, 0));
    }

    /** The first character clears level 1 in 2 tries, the second in 3: each keeps its own best. */
    @Test
    public void eachCharacterKeepsItsOwnBestScores() throws Exception {
        ActivityController<MemoryMain> game = open(FromMenu.start(), 0);
        idle(1);
        clear(game.get().findViewById(R.id.puzzle), false);
        idle(1);
        game.pause().stop().destroy();

        Start cake = secondCharacter();
        // The second character starts with no best of its own.
        assertEquals(0, MemoryMain.bestTries[1][0]);
        game = open(cake, 0);
        idle(1);
        clear(game.get().findViewById(R.id.puzzle), true);
        idle(1);
        game.pause().stop().destroy();

        // Opening the menu again switches back to the first character.
        FromMenu.start();
        assertEquals(2, MemoryMain.bestTries[0][0]);
        secondCharacter();
        assertEquals(3, MemoryMain.bestTries[1][0]);
    }

    /** The menu after the second character (cake) is tapped on the launcher. */
    private static Start secondCharacter() {
        Open open = Robolectric.buildActivity(Open.class).setup().get();
        ((ViewGroup) open.findViewById(R.id.open_screen)).getChildAt(1).performClick();
        Start menu = Robolectric.buildActivity(Start.class, shadowOf(open).getNextStartedActivity()).setup().get();
        AdHelper.lastClickTime = 0;
        idle(2);
        return menu;
    }

    /** Clearing the last level goes on at level 1; the saved progress stays on the last. */
    @Test
    public void afterTheLastLevelTheGameGoesOnAtTheFirst() throws Exception {
        Start menu = FromMenu.start();
        int last = MemoryMain.levelLayouts.length - 1;
        // The last level has to be unlocked for its grid icon to open it.
        MemoryMain.unlockedLevels[GameData.currentProfile] = last;
        ActivityController<MemoryMain> game = open(menu, last);
        idle(1);
        clear(game.get().findViewById(R.id.puzzle), false);
        idle(1);
        assertEquals(0, MemoryMain.level);
        assertEquals(4, MemoryMain.cardsLeft);
        assertEquals(MemoryMain.GamePhase.PLAY, MemoryMain.state);
        assertEquals(last, MemoryMain.unlockedLevels[GameData.currentProfile]);
    }

    /** In a fresh process no cards are counted before the board is built: its first ticks leave level and best alone. */
    @Test
    public void theFirstTicksWaitForTheBoard() {
        Start menu = FromMenu.start();
        MemoryMain.bestTries[GameData.currentProfile][0] = 5;
        // As in a fresh process: a tick that counted zero cards as a cleared board would move the
        // level on and overwrite the best.
        MemoryMain.cardsLeft = 0;
        MemoryMain.tries = 0;
        open(menu, 0);
        idle(2);
        assertEquals(0, MemoryMain.level);
        assertEquals(4, MemoryMain.cardsLeft);
        assertEquals(5, MemoryMain.bestTries[GameData.currentProfile][0]);
    }

    /** Back before the board is built closes the game, and no board is built after it. */
    @Test
    public void backInTheFirstSecondClosesTheGame() {
        MemoryMain game = open(FromMenu.start(), 0).get();
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(1);
        assertTrue(game.isFinishing());
        // No face bitmaps means the board was never built.
        assertNull(MemoryMain.faceBitmaps);
    }
}
