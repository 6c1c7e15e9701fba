/*
 * Runs the chain-reaction game on a fixed 320 by 480 bitmap surface, calling the view's surface
 * callbacks by hand so its game thread starts. Each test opens a level through the level grid and
 * sends touch-up events. It then polls static game state from the test thread while the loop runs
 * on its own thread. The first test loses a round by using up the sprites, then wins by moving
 * every enemy onto one spot. The second checks that winning the last level goes on at the first
 * without lowering the saved progress.
 */
package bradezo.halloween.parade.halloween_attack;

import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import bradezo.halloween.parade.BitmapSurfaceHolder;
import bradezo.halloween.parade.R;
import bradezo.halloween.parade.levels;
import bradezo.halloween.parade.puzzle.Touches;
import data.GameData;
import sprites.Enemy;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HalloweenAttackTest {

    private ActivityController<HalloweenAttackMain> game;
    private HalloweenAttackView view;
    /**
     * Passed to both surface callbacks and also used as the loop's lock in
     * setOffAllThenWaitForLevel.
     */
    private final BitmapSurfaceHolder holder = new BitmapSurfaceHolder(320, 480);

    /** The level at position in the grid, opened from the menu, its game running on a 320 x 480 surface. */
    private void open(int position) {
        game = Robolectric.buildActivity(HalloweenAttackMain.class, Touches.level(R.id.attack_button, position)).setup();
        view = (HalloweenAttackView) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
        // No real window exists, so the callbacks are called directly, with surfaceChanged given
        // the same 320 by 480 size as the holder.
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, 0, 320, 480);
    }

    @Test
    public void stepsRunOutThenAChainClearsTheLevel() throws Exception {
        open(0);

        // Nine sprites at most per round; used up with enemies left, the level starts again. The
        // taps fall far off the play area, beyond any enemy's reach, so this round is lost for certain.
        for (int i = 0; i < 10; i++) tap(view, -1000, -1000);
        // Ten taps are sent, but only nine are counted.
        assertEquals(9, HalloweenAttackMain.steps);
        // The restart happens on the game thread, so the test polls for it instead of asserting at
        // once.
        waitFor(() -> HalloweenAttackMain.steps == 0);
        assertEquals(0, HalloweenAttackMain.levelIndex);
        // Level 0 starts with 20 enemies and level 1 with 21, as the assertion further down shows.
        assertEquals(20, HalloweenAttackMain.enemiesLeft);

        // Kept to show below that finishing a level replaces the game thread with a new running
        // one.
        GameThread thread = getStaticField(HalloweenAttackView.class, "gameThread");
        setOffAllThenWaitForLevel(1);
        assertEquals(1, HalloweenAttackMain.openedLevels[GameData.currentProfile]);
        assertTrue(levels.needsRefresh);
        assertEquals(21, HalloweenAttackMain.enemiesLeft);
        GameThread next = getStaticField(HalloweenAttackView.class, "gameThread");
        assertNotSame(thread, next);
        assertTrue(next.isAlive());

        game.pause().stop().destroy();
        // Checked after destroy: the opened level is saved under AttackLastOpenLevel plus the
        // character index.
        assertEquals(1, GameData.preferences.getInt("AttackLastOpenLevel" + GameData.currentProfile, 0));
    }

    @Test
    public void theLastLevelWonGoesOnAtTheFirst() throws Exception {
        // Seeds character 0's progress at 146 before the game opens, so that position can be
        // opened from the grid.
        RuntimeEnvironment.getApplication().getSharedPreferences("EasterGamesGamesPrefs", 0).edit()
                .putInt("AttackLastOpenLevel0", 146).commit();
        open(146);
        setOffAllThenWaitForLevel(0);
        // Going back to level 0 must leave the unlocked level at 146.
        assertEquals(146, HalloweenAttackMain.openedLevels[GameData.currentProfile]);
        assertEquals(20, HalloweenAttackMain.enemiesLeft);
        game.pause().stop().destroy();
        assertEquals(146, GameData.preferences.getInt("AttackLastOpenLevel" + GameData.currentProfile, 0));
    }

    /** With the enemies crowded on one spot, one sprite there sets them all off. */
    private void setOffAllThenWaitForLevel(int next) throws Exception {
        // Moving the enemies while holding the holder lock keeps the loop from working on them
        // halfway through the change.
        synchronized (holder) { // the loop's lock: the round has been spawned
            for (Object enemy : (List) getField(getStaticField(HalloweenAttackView.class, "gameThread"), "enemies")) {
                ((Enemy) enemy).x = 150;
                ((Enemy) enemy).y = 200;
            }
        }
        tap(view, 150, 200);
        waitFor(() -> {
            // Idling the main looper on each poll lets work that the game thread posts to the main
            // thread run.
            shadowOf(Looper.getMainLooper()).idle();
            return HalloweenAttackMain.levelIndex == next;
        });
    }

    private static void tap(HalloweenAttackView view, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, ACTION_UP, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1200 times at 50 ms, about a minute, then asserts one last time so a timeout
        // fails the test.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }
}
