package bradezo.halloween.parade.repeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.view.KeyEvent;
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
public class RepeatMainTest {

    /**
     * Sends only a lift, in the centre of cell (row, col), with y below boardOffsetY; with cells
     * 100 px wide, col 2 gives x = 250.
     */
    private static void tap(RepeatView view, int row, int col) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                col * RepeatMain.cellWidth + RepeatMain.cellWidth / 2f,
                RepeatMain.boardOffsetY + row * RepeatMain.cellHeight + RepeatMain.cellHeight / 2f, 0));
    }

    /**
     * Moves the main looper's clock on by ms and runs every post due by then; idle(0) runs only
     * what is already due.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Menu, Repeat button, grid icon 1: watch, replay, a wrong tap, a new sequence tapped right: level 2 unlocked and saved. */
    @Test
    public void tappingTheSequenceInOrderUnlocksAndSavesTheNextLevel() throws Exception {
        ActivityController<RepeatMain> game = open(0);
        RepeatView view = game.get().findViewById(R.id.puzzle);
        int book = GameData.currentProfile;
        idle(3000);                                        // board after 1 s, then two steps of two ticks
        assertEquals(RepeatMain.GameState.START, RepeatMain.gameState);

        game.get().findViewById(R.id.repeat).performClick();
        assertEquals(RepeatMain.GameState.PLAY_QUEST, RepeatMain.gameState);
        idle(2000);
        assertEquals(RepeatMain.GameState.START, RepeatMain.gameState);

        Point first = RepeatMain.sequencePoints[0];
        // Same column, other row: this is a wrong cell only because the level 1 board has two
        // rows, rows 0 and 1.
        tap(view, 1 - first.x, first.y);
        assertEquals(RepeatMain.GameState.GAME_OVER, RepeatMain.gameState);
        Point[] wrong = RepeatMain.sequencePoints;
        idle(4000);                                        // fail picture, then the level again
        // Compares references: after the fail the level is laid out again with a new sequence
        // array.
        assertTrue(wrong != RepeatMain.sequencePoints);
        assertEquals(RepeatMain.GameState.START, RepeatMain.gameState);

        for (Point step : RepeatMain.sequencePoints) tap(view, step.x, step.y);
        // Sleeps in real time and then runs what is due, for at most 50 rounds of 100 ms (5 s); it
        // stops as soon as the state leaves START.
        for (int wait = 0; wait < 50 && RepeatMain.gameState == RepeatMain.GameState.START; wait++) {
            Thread.sleep(100);                             // each right cell is reset 100 ms later
            idle(0);
        }
        assertEquals(RepeatMain.GameState.WIN, RepeatMain.gameState);
        idle(1000);
        assertEquals(1, RepeatMain.levelIndex);
        assertEquals(1, RepeatMain.unlockedLevels[book]);
        assertTrue(levels.needsRefresh);

        // The saved level is read only after the activity is torn down.
        game.pause().stop().destroy();
        assertEquals(1, GameData.preferences.getInt("RepeatLastOpenLevel" + book, 0));
        // Both per-level tables must have one entry for every level.
        assertEquals(RepeatMain.levelSizes.length, RepeatMain.sequenceLengths.length);
    }

    /** Back before the board is built (it is built a second after the screen opens) closes the game. */
    @Test
    public void backInTheFirstSecondClosesTheGame() {
        // Statics outlive earlier tests in this process; clearing it lets the null check below
        // prove that no board was built.
        RepeatMain.cellBitmaps = null;                     // a fresh process
        RepeatMain game = Robolectric.buildActivity(RepeatMain.class).setup().get();
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(game.isFinishing());
        idle(1000);                                        // and no board is built after it
        assertNull(RepeatMain.cellBitmaps);
    }

    /** Repeat pressed while a cell is shown, a right cell and at once a wrong one: each cell goes dark again. */
    @Test
    public void noCellStaysLit() throws Exception {
        RepeatView view = open(0).get().findViewById(R.id.puzzle);
        idle(1000);                                        // the board, and its first cell shown
        Point shown = RepeatMain.sequencePoints[0];
        assertEquals(RepeatMain.CellState.CORRECT, RepeatMain.cellStates[shown.x][shown.y]);
        // Pressing Repeat while the first cell is lit must darken that cell at once.
        view.getRootView().findViewById(R.id.repeat).performClick();
        assertEquals(RepeatMain.CellState.FACE, RepeatMain.cellStates[shown.x][shown.y]);

        idle(2000);
        assertEquals(RepeatMain.GameState.START, RepeatMain.gameState);
        Point first = RepeatMain.sequencePoints[0];
        tap(view, first.x, first.y);
        // The wrong tap comes before the right cell's 100 ms reset has run.
        tap(view, 1 - first.x, first.y);
        Thread.sleep(300);                                 // the right cell is reset 100 ms later
        idle(0);
        assertEquals(RepeatMain.CellState.FACE, RepeatMain.cellStates[first.x][first.y]);
    }

    /** The last level won: the game goes on at level 1, and the saved progress stays on the last. */
    @Test
    public void afterTheLastLevelTheGameGoesOnAtTheFirst() throws Exception {
        int last = RepeatMain.levelSizes.length - 1;
        ActivityController<RepeatMain> game = open(last);
        RepeatView view = game.get().findViewById(R.id.puzzle);
        // 1 s for the board, then 1 s per step; a sequence of 10 steps needs 11000 ms.
        idle(1000 + 1000 * RepeatMain.sequenceLengths[last]);
        for (Point step : RepeatMain.sequencePoints) tap(view, step.x, step.y);
        for (int wait = 0; wait < 50 && RepeatMain.gameState == RepeatMain.GameState.START; wait++) {
            Thread.sleep(100);
            idle(0);
        }
        idle(1000);
        assertEquals(0, RepeatMain.levelIndex);
        // levelSizes[0][1] is the row count of level 1.
        assertEquals(RepeatMain.levelSizes[0][1], RepeatMain.rows);
        game.pause().stop().destroy();
        // Progress stays on the last level; it does not go back to 0.
        assertEquals(last, GameData.preferences.getInt("RepeatLastOpenLevel" + GameData.currentProfile, 0));
    }

    /** Menu, Repeat button, the grid icon at position (reached before): the game. */
    private static ActivityController<RepeatMain> open(int position) {
        levels grid = Robolectric.buildActivity(levels.class,
                FromMenu.click(FromMenu.start(), R.id.repeat_button)).setup().get();
        // Marks levels up to position as reached, so the grid icon opens that level.
        RepeatMain.unlockedLevels[GameData.currentProfile] = position;
        ((GridView) grid.findViewById(R.id.gridview)).performItemClick(null, position, position);
        // The game starts from the intent the grid produced, so the level comes through the grid's
        // own click path.
        return Robolectric.buildActivity(RepeatMain.class, shadowOf(grid).getNextStartedActivity()).setup();
    }
}
