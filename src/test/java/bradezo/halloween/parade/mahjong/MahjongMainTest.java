/*
 * Plays Mahjong from the level grid, reached through launcher, menu and grid after a chosen
 * character's progress has been saved. Tiles are found by reading the board array directly, in an
 * order that frees them from the top layer and the row ends inward. They are tapped by turning
 * board coordinates into screen points. clear rewrites tile ids so that neighbouring entries in
 * that order form pairs, which lets a test finish any level and check what follows a win. The grid
 * controller is a field so a test can return to the grid after a game.
 */
package bradezo.halloween.parade.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.GridView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import bradezo.halloween.parade.Open;
import bradezo.halloween.parade.R;
import bradezo.halloween.parade.Start;
import bradezo.halloween.parade.levels;
import data.GameData;
import util.AdHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MahjongMainTest {
    private ActivityController<levels> grid;

    /**
     * Launcher, a character (as its button sets it) whose levels up to unlocked were saved before,
     * menu's Mahjong button, level grid; taps the icon of the highest unlocked level.
     */
    private MahjongMain startFromGrid(int character, int unlocked) {
        // The launcher Intent names Open's component with MAIN and LAUNCHER.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("bradezo.halloween.parade", Open.class.getName()));
        Open open = Robolectric.buildActivity(Open.class, launch).setup().get();
        GameData.currentProfile = character;
        // Progress is saved under MahjongLastOpenLevel plus the character before the menu is
        // built, so the grid should offer levels 0 to unlocked.
        GameData.editor.putInt("MahjongLastOpenLevel" + character, unlocked).commit();
        Start start = Robolectric.buildActivity(Start.class, new Intent(open, Start.class)).setup().get();
        // Clears the guard's last click time and runs two seconds of looper time so the Mahjong
        // click is not ignored.
        AdHelper.lastClickTime = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        start.findViewById(R.id.mahjong_button).performClick();
        grid = Robolectric.buildActivity(levels.class, shadowOf(start).getNextStartedActivity()).setup();
        return play(unlocked);
    }

    private MahjongMain play(int icon) {
        ((GridView) grid.get().findViewById(R.id.gridview)).performItemClick(null, icon, icon);
        Intent game = shadowOf(grid.get()).getNextStartedActivity();
        assertNotNull(game); // a locked icon starts nothing
        MahjongMain m = Robolectric.buildActivity(MahjongMain.class, game).setup().get();
        // Runs posted main-thread work before the test reads the board.
        shadowOf(Looper.getMainLooper()).idle();
        return m;
    }

    /**
     * Tiles on the board, top layer first, each row from both ends inwards: an order they can be
     * taken in, two at a time.
     */
    private static List<int[]> tiles(MahjongMain m) {
        List<int[]> cells = new ArrayList<>();
        // Layers run from the highest z down, so upper tiles are listed before the tiles beneath
        // them.
        for (int z = m.grid.length - 1; z >= 0; z--)
            for (int r = 0; r < m.grid[z].length; r++) {
                List<int[]> row = new ArrayList<>();
                for (int c = 0; c < m.grid[z][r].length; c++)
                    if (m.grid[z][r][c] >= 0) row.add(new int[] {z, r, c});
                // Alternates from the row's ends inward: with 5 tiles the order is 0, 4, 1, 3, 2,
                // so each tile has an open side once the tiles before it are gone.
                for (int i = 0; i < row.size(); i++) cells.add(row.get(i % 2 == 0 ? i / 2 : row.size() - 1 - i / 2));
            }
        return cells;
    }

    private static int id(MahjongMain m, int[] t) {
        return m.grid[t[0]][t[1]][t[2]];
    }

    private static void tap(MahjongMain m, int[] t) {
        // Each layer shifts a tile right and up by tileWidth, and columns and rows step by half a
        // cell; half a cell more reaches mid-tile, so z 0, r 0, c 0 hits originX + cellWidth/2,
        // originY + cellHeight/2.
        int x = m.originX + t[0] * m.tileWidth + t[2] * (m.cellWidth / 2) + m.cellWidth / 2;
        int y = m.originY - t[0] * m.tileWidth + t[1] * (m.cellHeight / 2) + m.cellHeight / 2;
        // Only ACTION_DOWN is sent, so picking must happen on touch down.
        m.findViewById(R.id.PlayArea).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** Deals the ids in the order the board can be taken apart, then takes it apart pair by pair. */
    private static void clear(MahjongMain m) {
        List<int[]> cells = tiles(m);
        // i / 4 gives ids 0,0,0,0,1,1,1,1 and so on, so cells 2k and 2k+1 always share an id.
        for (int i = 0; i < cells.size(); i++) m.grid[cells.get(i)[0]][cells.get(i)[1]][cells.get(i)[2]] = i / 4;
        // Called so the game takes the rewritten board into account before the taps begin.
        m.checkState();
        for (int i = 0; i < cells.size(); i += 2) {
            tap(m, cells.get(i));
            tap(m, cells.get(i + 1));
        }
    }

    private static void okDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pairsUndoRestartStuckAndClearUnlockTheNextLevel() {
        MahjongMain m = startFromGrid(4, 0);
        List<int[]> cells = tiles(m);
        int[] a = cells.get(0);
        // Finds the first other tile of a's kind; the test relies on both tiles being free on this
        // first level.
        int[] b = cells.stream().filter(t -> t != a && id(m, t) == id(m, a)).findFirst().get();
        int kind = id(m, a);
        tap(m, a);
        tap(m, b);
        // -4 marks a removed tile, the same value the stuck-board setup below writes.
        assertEquals(-4, id(m, a));
        assertEquals(-4, id(m, b));
        m.findViewById(R.id.back).performClick();
        assertEquals(kind, id(m, a));
        assertEquals(kind, id(m, b));
        // On this 8-tile level, redo after undo takes the pair off again (6 left), and restart
        // deals all 8.
        m.findViewById(R.id.redo).performClick();
        assertEquals(6, tiles(m).size());
        m.findViewById(R.id.restart).performClick();
        assertEquals(8, tiles(m).size());

        // Two tiles of different kinds left: no pair, the shuffle dialog deals the level again.
        for (int i = 0; i < cells.size(); i++) m.grid[cells.get(i)[0]][cells.get(i)[1]][cells.get(i)[2]] = i < 2 ? i : -4;
        m.checkState();
        okDialog();
        assertEquals(8, tiles(m).size());

        clear(m);
        // Clearing level 0 raises the unlock to 1 in memory and in preferences before the dialog
        // is confirmed.
        assertEquals(1, MahjongMain.openLevels[GameData.currentProfile]);
        assertEquals(1, GameData.preferences.getInt("MahjongLastOpenLevel" + GameData.currentProfile, 0));
        okDialog();
        // Level 1 has 16 tiles.
        assertEquals(16, tiles(m).size());

        // Resuming the grid makes icon 1 available; play asserts that tapping it starts a game.
        grid.pause().resume();
        assertEquals(16, tiles(play(1)).size());
    }

    @Test
    public void afterTheLastLevelTheFirstComesBack() {
        int last = BoardLayout.layouts.length - 1;
        MahjongMain m = startFromGrid(0, last);
        // The last layout holds 120 tiles.
        assertEquals(120, tiles(m).size());
        clear(m);
        okDialog();
        // After confirming, level 0 is dealt again with 8 tiles while the saved unlock stays at
        // the last level.
        assertEquals(0, MahjongMain.currentLevel);
        assertEquals(8, tiles(m).size());
        assertEquals(last, GameData.preferences.getInt("MahjongLastOpenLevel" + GameData.currentProfile, 0));
    }
}
