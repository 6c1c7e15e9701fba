/*
 * Plays the sum game end to end under Robolectric. It opens the sum activity from the menu, takes
 * the game view from the fragment container and reads its private dot grid by reflection. It then
 * searches the grid for two or three touching dots that add up to the target and replays them as
 * touch events. It checks that a match scores the path length, stores the best score, raises the
 * target by one and deals new values, and that a release on a wrong sum scores nothing and clears
 * the selection. It also checks that every deal up to target 149 still holds a reachable path.
 */
package bradezo.halloween.parade.sum_game;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bradezo.halloween.parade.FromMenu;
import bradezo.halloween.parade.R;
import data.GameData;

@RunWith(RobolectricTestRunner.class)
public class SumActivityTest {

    @Test
    public void dotsThatAddUpToTheTargetScore() {
        SumActivity activity = Robolectric.buildActivity(SumActivity.class,
                FromMenu.click(FromMenu.start(), R.id.sumGame_button)).setup().get();
        // Runs the queued main-thread work so the committed fragment transaction has put the game
        // view into the container before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        GameView view = (GameView) ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildAt(0);
        // The surface gets its size: the dots are dealt for target 1.
        view.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
        try {
            // getField reads private fields by name, so these strings must match the field names
            // in GameView.
            Dot[][] dots = getField(view, "dots");
            List<Dot> path = path(dots, 1, new ArrayList<>());
            assertNotNull(path);
            Dot last = path.get(path.size() - 1);
            // The extra dot touches the last dot and lies outside the path; next throws
            // AssertionError when there is none.
            Dot extra = next(dots, last, path);

            touch(view, ACTION_DOWN, path.get(0));
            for (int i = 1; i < path.size(); i++) touch(view, ACTION_MOVE, path.get(i));
            touch(view, ACTION_MOVE, extra);
            assertEquals(1L, (long) getField(view, "currentSum"));
            assertTrue(extra.isSelected());
            // Back onto the last dot of the path un-selects the extra one.
            touch(view, ACTION_MOVE, last);
            assertFalse(extra.isSelected());
            // Snapshot of the grid values before release; comparing it after release shows that a
            // successful hit deals new values.
            long[] dealt = values(dots);
            touch(view, ACTION_UP, last);
            // The expected score is the number of dots in the path, so a three-dot path scores 3.
            int score = path.size();
            assertEquals(score, (int) getField(view, "score"));
            assertEquals(score, GameData.preferences.getInt("SumGameBestScore", 0));
            assertEquals(2, (int) getField(view, "targetSum"));
            assertNotEquals(Arrays.toString(dealt), Arrays.toString(values(dots)));
            assertFalse(path.get(0).isSelected());

            // Released on another sum: nothing scores and the selection clears.
            Dot a = dots[0][0];
            Dot b = null;
            // Checks the right, lower and diagonal neighbours of the top-left dot and keeps the
            // last one whose sum with it differs from the current target 2.
            for (Dot dot : new Dot[]{dots[0][1], dots[1][0], dots[1][1]})
                if (a.getValue() + dot.getValue() != 2) b = dot;
            touch(view, ACTION_DOWN, a);
            touch(view, ACTION_MOVE, b);
            touch(view, ACTION_UP, b);
            assertEquals(score, (int) getField(view, "score"));
            assertEquals(2, (int) getField(view, "targetSum"));
            assertFalse(a.isSelected() || b.isSelected());

            // Every deal holds a path to the new target, hit after hit.
            for (int target = 2; target < 150; target++) {
                List<Dot> next = path(dots, target, new ArrayList<>());
                assertNotNull("target " + target, next);
                touch(view, ACTION_DOWN, next.get(0));
                for (int i = 1; i < next.size(); i++) touch(view, ACTION_MOVE, next.get(i));
                touch(view, ACTION_UP, next.get(next.size() - 1));
                assertEquals(target + 1, (int) getField(view, "targetSum"));
            }
        } finally {
            // Stops and joins the render thread started by surfaceChanged, even when an assertion
            // fails.
            view.surfaceDestroyed(view.getHolder());
        }
    }

    /** A path of 2 or 3 adjacent dots adding up to target, continuing the given one. */
    private static List<Dot> path(Dot[][] dots, long target, List<Dot> from) {
        long sum = 0;
        for (Dot dot : from) sum += dot.getValue();
        // Depth-first search. It succeeds as soon as at least two dots sum to the target and gives
        // up at three dots. For example, from [2] with target 5, a touching 3 gives [2, 3], which
        // is returned.
        if (from.size() >= 2 && sum == target) return from;
        if (from.size() == 3) return null;
        for (Dot[] row : dots)
            for (Dot dot : row) {
                // The first dot may be any dot. Each later dot must touch the current tail and not
                // already be in the path.
                Dot tail = from.isEmpty() ? null : from.get(from.size() - 1);
                if (from.contains(dot) || (tail != null && !touching(tail, dot))) continue;
                List<Dot> longer = new ArrayList<>(from);
                longer.add(dot);
                List<Dot> found = path(dots, target, longer);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Returns the first dot, in row order, that touches the given dot and is not in the excluded
     * list.
     */
    private static Dot next(Dot[][] dots, Dot to, List<Dot> besides) {
        for (Dot[] row : dots)
            for (Dot dot : row)
                if (dot != to && touching(to, dot) && !besides.contains(dot)) return dot;
        throw new AssertionError();
    }

    private static boolean touching(Dot a, Dot b) {
        // Diagonal neighbours count as touching. A dot also touches itself, so callers exclude it
        // separately.
        return Math.abs(a.getColumn() - b.getColumn()) <= 1 && Math.abs(a.getRow() - b.getRow()) <= 1;
    }

    private static long[] values(Dot[][] dots) {
        long[] values = new long[dots.length * dots[0].length];
        // Flattens the grid row by row, with index i mapping to row i / width and column i %
        // width. For example, with width 4, i = 6 is row 1, column 2. All rows are taken to be as
        // long as row 0.
        for (int i = 0; i < values.length; i++) values[i] = dots[i / dots[0].length][i % dots[0].length].getValue();
        return values;
    }

    private static void touch(GameView view, int action, Dot dot) {
        // Down time and event time are both 0, with meta state 0. The event is recycled back to
        // the pool once the view has handled it.
        MotionEvent event = MotionEvent.obtain(0, 0, action, dot.getX(), dot.getY(), 0);
        view.onTouchEvent(event);
        event.recycle();
    }
}
