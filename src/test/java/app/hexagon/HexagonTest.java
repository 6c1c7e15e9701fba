/*
 * Robolectric tests of the Hexagon game. Each test opens the activity as the menu would, clicks a
 * mode button, and calls gameView(), which gives the view a bitmap-backed surface and calls
 * surfaceCreated itself. The tests then drive the view with synthetic touch events and read its
 * private fields by reflection (board, blocks, slotRects, boardRect, dragOffsetX/Y). They check
 * cell states, the score texts, the stored best score and the game-over dialog. Every helper reads
 * the activity field, so startMode must run first.
 */
package app.hexagon;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import bradezo.halloween.parade.BitmapSurfaceHolder;
import bradezo.halloween.parade.FromMenu;
import bradezo.halloween.parade.R;
import bradezo.halloween.parade.hexagon.Hexagon;
import data.GameData;
import data.GameData.CellState;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HexagonTest {
    private ActivityController<Hexagon> controller;
    private Hexagon activity;

    @Test
    public void modeBlocksLinesBestScoreAndGameOver() {
        // Mode 5; assertScore reads the "HexagonBestScore5" key, which matches this button.
        startMode(R.id.btn_r5);
        HexagonView view = gameView();
        Board board = getField(view, "board");
        HexBlock[] blocks = getField(view, "blocks");

        // A block whose frame has an empty hex: that hex must stay empty on the board.
        do blocks[0] = new HexBlock(activity, 5); while (!has(blocks[0], CellState.INVISIBLE));
        // The do-while above replaces slot 0 with random size-5 blocks until one has an INVISIBLE
        // hex in its frame.
        HexBlock block = blocks[0];
        // fit returns the first (row, column) in row-major order where canPlace accepts the block.
        int[] at = fit(view, block);
        float[] finger = drag(view, 0, at[0], at[1]);
        // While the block is held over the board, each of its filled hexes shows as a TEMP_COLOR
        // cell; the INVISIBLE hex adds none.
        assertEquals(block.filledCount, count(board, CellState.STATE_TEMP_COLOR));
        touch(view, ACTION_UP, finger[0], finger[1]);
        assertEquals(0, count(board, CellState.STATE_TEMP_COLOR));
        assertEquals(block.filledCount, count(board, CellState.STATE_HAS_COLOR));
        // After a drop, the slot holds a new block.
        assertNotSame(block, blocks[0]);
        // One point per placed hex. The best score must equal the score, so the stored best has to
        // start below it.
        int score = block.filledCount;
        assertScore(score);

        // Dropped where it does not fit, a block goes back to its slot.
        HexBlock second = blocks[1];
        // The block is lifted, then moved to y = 5000, far below the board, and released there.
        drag(view, 1, 0, 0);
        touch(view, ACTION_MOVE, 0, 5000);
        touch(view, ACTION_UP, 0, 5000);
        assertSame(second, blocks[1]);
        assertEquals(block.filledCount, count(board, CellState.STATE_HAS_COLOR));

        // A full line in each of the three directions clears and scores its cells twice.
        for (int line = 0; line < 3; line++) {
            // Each pass fills one line directly: row 4, then r + c == 13, then c - r == 5,
            // skipping gone cells.
            List<Cell> cells = new ArrayList<>();
            for (int r = 0; r < board.rows; r++)
                for (int c = 0; c < board.columns; c++)
                    if (!board.cells[r][c].isGone() && (line == 0 ? r == 4 : line == 1 ? r + c == 13 : c - r == 5)) {
                        board.cells[r][c].setState(CellState.STATE_HAS_COLOR);
                        cells.add(board.cells[r][c]);
                    }
            // A down and up at (0, 0) lifts no block; the test relies on the up to make the view
            // check for full lines.
            touch(view, ACTION_DOWN, 0, 0);
            touch(view, ACTION_UP, 0, 0);
            for (Cell cell : cells) assertFalse(cell.isFilled());
            // For example, a line of 9 cells adds 18.
            score += cells.size() * 2;
            assertScore(score);
        }

        // No block fits: the game-over dialog; play again deals a new board.
        deadEnd(view);
        // The positive button deals a new game view with an empty board and a score of 0.
        gameOverDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HexagonView again = gameView();
        assertNotSame(view, again);
        assertEquals(0, count(getField(again, "board"), CellState.STATE_HAS_COLOR));
        assertEquals(activity.getString(R.string.score) + ": 0", ((TextView) activity.findViewById(R.id.score)).getText().toString());

        // Cancel goes back to the mode choice.
        deadEnd(again);
        gameOverDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the switch back to the mode buttons run; afterwards the game layout is gone.
        idle();
        assertNull(activity.findViewById(R.id.game_view_layout));
        assertNotNull(activity.findViewById(R.id.btn_r5));
    }

    @Test
    public void aBlockLandsOnTheColumnNearestTheFinger() {
        startMode(R.id.btn_r6);
        HexagonView view = gameView();
        HexBlock[] blocks = getField(view, "blocks");
        // Retries random size-6 blocks until one has exactly one filled hex.
        do blocks[0] = new HexBlock(activity, 6); while (blocks[0].filledCount != 1);

        // Row 2 of board 6 holds the even columns 4..18; 1.3 columns right of column 6 is nearest 8.
        float[] finger = drag(view, 0, 2, 7.3f);
        touch(view, ACTION_UP, finger[0], finger[1]);
        // The hex lands in column 8, not column 7 or 6.
        assertTrue(((Board) getField(view, "board")).cells[2][8].isFilled());
    }

    /** The system recreates the game screen in a new process: the best score is the mode's own. */
    @Test
    public void aRecreatedGameShowsItsModesBestScore() {
        startMode(R.id.btn_r6);
        gameView();
        // commit() writes at once, so the recreated screen can read 9 under the mode's own key.
        GameData.editor.putInt("HexagonBestScore6", 9).commit();
        ReflectionHelpers.setStaticField(HexagonFragment.class, "sGameMode", 0); // as a new process has it
        // recreate() returns a new activity instance, so the field is reassigned before the views
        // are read.
        activity = controller.recreate().get();
        idle();
        assertEquals(activity.getString(R.string.best_score) + ": 9", ((TextView) activity.findViewById(R.id.best_score)).getText().toString());
    }

    private void startMode(int button) {
        // setup() takes the activity through create, start and resume before the mode button is
        // clicked.
        controller = Robolectric.buildActivity(Hexagon.class, FromMenu.click(FromMenu.start(), R.id.Hexagon_button)).setup();
        activity = controller.get();
        activity.findViewById(button).performClick();
    }

    /** The game's surface comes up: Robolectric's own SurfaceView gives no canvas and no callback. */
    private HexagonView gameView() {
        // Idling first lets the mode's layout run, so the view has a non-zero size for the bitmap.
        idle();
        HexagonView view = (HexagonView) ((LinearLayout) activity.findViewById(R.id.game_view_layout)).getChildAt(0);
        BitmapSurfaceHolder holder = new BitmapSurfaceHolder(view.getWidth(), view.getHeight());
        // Replacing the view's holder makes its drawing go into the bitmap; surfaceCreated is then
        // called by hand because no callback fires.
        ReflectionHelpers.setField(view, "surfaceHolder", holder);
        view.surfaceCreated(holder);
        return view;
    }

    /** Every line keeps one empty hex and no two empty hexes touch; no block of 2 or more hexes fits. */
    private void deadEnd(HexagonView view) {
        Board board = getField(view, "board");
        for (int r = 0; r < board.rows; r++)
            for (int c = 0; c < board.columns; c++)
                if (!board.cells[r][c].isGone()) {
                    // Integer division picks the cells left empty. For example, r = 0, c = 1 gives
                    // (1 + 5) / 2 = 3, and 3 % 3 == 0, so that cell is emptied; c = 3 gives 8 / 2
                    // = 4, so it is filled.
                    if ((c + 3 * r + 5) / 2 % 3 == 0) board.cells[r][c].reset(activity);
                    else board.cells[r][c].setState(CellState.STATE_HAS_COLOR);
                }
        // Every slot gets a block of at least 2 hexes, which fits nowhere on this board.
        HexBlock[] blocks = getField(view, "blocks");
        for (int i = 0; i < blocks.length; i++)
            do blocks[i] = new HexBlock(activity, 5); while (blocks[i].filledCount < 2);
        // The touch up lets the view find that no block fits and show the dialog.
        touch(view, ACTION_DOWN, 0, 0);
        touch(view, ACTION_UP, 0, 0);
    }

    private AlertDialog gameOverDialog() {
        idle();
        // getLatestDialog returns the most recently created dialog; the assertion checks that it
        // is on screen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void assertScore(int score) {
        assertEquals(activity.getString(R.string.score) + ": " + score, ((TextView) activity.findViewById(R.id.score)).getText().toString());
        assertEquals(activity.getString(R.string.best_score) + ": " + score, ((TextView) activity.findViewById(R.id.best_score)).getText().toString());
        assertEquals(score, GameData.preferences.getInt("HexagonBestScore5", 0));
    }

    /** Lifts the block in the slot and moves it so its top-left hex is over (row, column). */
    private static float[] drag(HexagonView view, int slot, int row, float column) {
        RectF slotRect = ((RectF[]) getField(view, "slotRects"))[slot];
        touch(view, ACTION_DOWN, slotRect.centerX(), slotRect.centerY());
        RectF rect = getField(view, "boardRect");
        Board board = getField(view, "board");
        // The board's left edge plus column × column width, minus the grab offset, puts the
        // block's top-left hex over the column rather than the finger. For example, left 0, width
        // 200 and 20 columns give 73 for column 7.3 before the offset.
        float x = rect.left + column * rect.width() / board.columns - (float) getField(view, "dragOffsetX");
        float y = rect.top + row * rect.height() / board.rows - (float) getField(view, "dragOffsetY");
        touch(view, ACTION_MOVE, x, y);
        return new float[]{x, y};
    }

    private static int[] fit(HexagonView view, HexBlock block) {
        Board board = getField(view, "board");
        for (int r = 0; r < board.rows; r++)
            for (int c = 0; c < board.columns; c++)
                if (view.canPlace(c, r, board, block)) return new int[]{r, c};
        throw new AssertionError("no room");
    }

    private static boolean has(HexBlock block, CellState state) {
        for (Cell[] row : block.cells)
            for (Cell cell : row)
                if (cell.getState() == state) return true;
        return false;
    }

    /**
     * Counts over every cell of the grid, gone ones included.
     */
    private static int count(Board board, CellState state) {
        int n = 0;
        for (Cell[] row : board.cells)
            for (Cell cell : row)
                if (cell.getState() == state) n++;
        return n;
    }

    private static void touch(HexagonView view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; the event is recycled once the view has
        // handled it.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs the tasks that come due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
