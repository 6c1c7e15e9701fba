/*
 * Checks the game menu. A helper saves level progress for one character and opens the menu the way
 * Open does. The test then clicks every game button and checks the Intent each one starts. It also
 * checks the one-second double-click guard, the sound toggle saved to preferences and the down
 * button's scroll. Clicks go through a helper that first moves the shadow clock past the guard and
 * asserts the button is visible. Each click therefore relies on the clock time left by the one
 * before it.
 */
package bradezo.halloween.parade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import bradezo.halloween.parade.dot_game.DotMain;
import bradezo.halloween.parade.gomoku.GomokuMain;
import bradezo.halloween.parade.halloween_attack.HalloweenAttackMain;
import bradezo.halloween.parade.hexagon.Hexagon;
import bradezo.halloween.parade.mahjong.MahjongMain;
import bradezo.halloween.parade.match.MatchMain;
import bradezo.halloween.parade.math_expression.MathExpressionActivity;
import bradezo.halloween.parade.memory.MemoryMain;
import bradezo.halloween.parade.pumpkin.PumpkinMain;
import bradezo.halloween.parade.puzzle.PuzzleMain;
import bradezo.halloween.parade.puzzle2248.Puzzle2248Activity;
import bradezo.halloween.parade.puzzle8.Puzzle8Main;
import bradezo.halloween.parade.repeat.RepeatMain;
import bradezo.halloween.parade.rotate.RotateMain;
import bradezo.halloween.parade.rotate_puzzle.RotatePuzzleMain;
import bradezo.halloween.parade.scratch.ScratchMain;
import bradezo.halloween.parade.shape.ShapeMain;
import bradezo.halloween.parade.sokoban.SokobanMain;
import bradezo.halloween.parade.sum_game.SumActivity;
import data.GameData;
import util.AdHelper;

/** Menu: game buttons, double-click guard, sound button, down button, saved progress. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Opens the menu the way the launcher does, after the chosen character's progress was saved. */
    static Start menuFor(int character, String... savedLevels) {
        Open open = Robolectric.buildActivity(Open.class).setup().get();
        // Each key gets the character index appended, so character 2 with LastOpenLevel writes the
        // key LastOpenLevel2 with value 3.
        for (String key : savedLevels)
            GameData.editor.putInt(key + character, 3);
        // Committed before the character tap and before the menu is built, so the values are
        // stored by the time the menu starts.
        GameData.editor.commit();
        ((android.view.ViewGroup) open.findViewById(R.id.open_screen)).getChildAt(character).performClick();
        // Clearing the guard's last click time and moving the clock two seconds forward keeps the
        // first menu click from being treated as a repeat.
        AdHelper.lastClickTime = 0;
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        return Robolectric.buildActivity(Start.class, shadowOf(open).getNextStartedActivity()).setup().get();
    }

    private static Intent click(Start menu, int id) {
        // 1001 ms is just past the one-second guard, so every click made through this helper
        // counts; the clock only moves forward, each call adding to the previous time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
        View button = menu.findViewById(id);
        // performClick would still fire on a hidden button, so visibility is asserted on its own.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void menuStartsGamesKeepsSoundAndScrolls() {
        // Eleven keys are saved as 3 for character 4, so the loop below expects index 4 of every
        // listed progress array to hold 3.
        Start menu = menuFor(4, "LastOpenLevel", "MatchLastOpenLevel", "RepeatLastOpenLevel",
                "MahjongLastOpenLevel", "JigsawLastOpenLevel", "RotateJigsawLastOpenLevel", "ShapeLastOpenLevel",
                "RotateLastOpenLevel", "SokobanLastOpenLevel", "AttackLastOpenLevel", "Puzzle8LastOpenLevel");
        int[][] progress = {MemoryMain.unlockedLevels, MatchMain.unlockedLevels, RepeatMain.unlockedLevels,
                MahjongMain.openLevels, PuzzleMain.openedLevels, RotatePuzzleMain.unlockedLevels,
                ShapeMain.openedLevels, RotateMain.levelProgress, SokobanMain.unlockedLevels,
                HalloweenAttackMain.openedLevels, Puzzle8Main.levelProgress};
        for (int[] unlocked : progress)
            assertEquals(3, unlocked[4]);

        // The first eleven buttons, paired with a GameType, must open the level grid; the other
        // eight, paired with a class, must start that class directly.
        Object[][] buttons = {
                {R.id.memory_button, Start.GameType.MEMORY}, {R.id.match_button, Start.GameType.MATCH},
                {R.id.repeat_button, Start.GameType.REPEAT}, {R.id.mahjong_button, Start.GameType.MAHJONG},
                {R.id.puzzle_button, Start.GameType.JIGSAW}, {R.id.rotate_puzzle_button, Start.GameType.ROTATE},
                {R.id.puzzleN_button, Start.GameType.PUZZLE_N}, {R.id.shape_button, Start.GameType.SHAPE},
                {R.id.rotate_button, Start.GameType.ROTATE_ONLY}, {R.id.attack_button, Start.GameType.ATTACK},
                {R.id.socoban_button, Start.GameType.SOCOBAN},
                {R.id.dot_button, DotMain.class}, {R.id.scratch_button, ScratchMain.class},
                {R.id.pumpkin_button, PumpkinMain.class}, {R.id.gomoku_button, GomokuMain.class},
                {R.id.Puzzle2248_button, Puzzle2248Activity.class}, {R.id.sumGame_button, SumActivity.class},
                {R.id.mathExpression_button, MathExpressionActivity.class}, {R.id.Hexagon_button, Hexagon.class}};
        for (Object[] b : buttons) {
            Intent started = click(menu, (Integer) b[0]);
            if (b[1] instanceof Start.GameType) {
                assertEquals(levels.class.getName(), started.getComponent().getClassName());
                // A default of -1 makes a missing Game extra fail instead of matching ordinal 0
                // (MEMORY).
                assertEquals(((Start.GameType) b[1]).ordinal(), started.getIntExtra("Game", -1));
            } else {
                assertEquals(((Class<?>) b[1]).getName(), started.getComponent().getClassName());
            }
        }
        // a second click within a second is ignored
        click(menu, R.id.memory_button);
        // A direct performClick with no clock advance lands within a second of the Memory click,
        // so it must start nothing.
        menu.findViewById(R.id.match_button).performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());

        // the sound button flips its icon and saves EffectIsOn at once
        View sound = menu.findViewById(R.id.sound);
        // getCreatedFromResId reports which drawable resource the background was loaded from,
        // which is how the icon flip is seen.
        assertEquals(R.drawable.sound_on, shadowOf(sound.getBackground()).getCreatedFromResId());
        sound.performClick();
        assertEquals(R.drawable.sound_off, shadowOf(sound.getBackground()).getCreatedFromResId());
        // The in-memory flag and the stored preference are both checked; the default of true makes
        // a missing key fail.
        assertFalse(GameData.effectOn);
        assertFalse(GameData.preferences.getBoolean("EffectIsOn", true));

        // the down button scrolls the list of games
        menu.findViewById(R.id.next).performClick();
        // A scrollY above 0 only shows that the list moved, not how far it moved.
        assertTrue(((View) menu.findViewById(R.id.scroll_view)).getScrollY() > 0);
    }
}
