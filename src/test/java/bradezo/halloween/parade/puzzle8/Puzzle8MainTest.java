/*
 * Plays the sliding puzzle reached through the level grid, reading the board's private tiles array
 * by reflection. The first test finds a tap sequence by breadth-first search that stops one move
 * short of solved and checks that an off-board tap changes nothing. It then makes the final move
 * and expects level 2 to open, progress to rise and the level to be saved on close. The second
 * test stores progress 69 in preferences and opens that 6 x 6 level on a small screen. It forces
 * the solved flag and expects play to go on at the 3 x 3 first level while the saved level stays
 * 69.
 */
package bradezo.halloween.parade.puzzle8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import bradezo.halloween.parade.R;
import bradezo.halloween.parade.levels;
import bradezo.halloween.parade.puzzle.Touches;
import data.GameData;
import util.PuzzlePiece;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Puzzle8MainTest {

    @Test
    public void tilesSlidIntoOrderWinTheNextLevelWhichIsSaved() {
        ActivityController<Puzzle8Main> controller =
                Robolectric.buildActivity(Puzzle8Main.class, Touches.level(R.id.puzzleN_button, 0)).setup();
        Puzzle8Main game = controller.get();
        Touches.idle(1000);
        Puzzle8View board = game.findViewById(R.id.puzzle);
        assertEquals(9, board.cellCount);  // level 1 is 3 x 3, tile 8 is the blank

        // Slide the tiles into order but for the blank, left at the end of the middle row.
        levels.needsRefresh = false;
        // The goal leaves the blank at cell 5 and tile 5 at cell 8, one slide from solved, so the
        // off-board tap can be checked before the win.
        for (int cell : taps(ids(board), "012348675"))
            tap(board, cell);
        // A tap in the strip right of the last column is off the board: nothing moves.
        assertTrue("the screen width leaves a strip", board.columns * board.cellWidth < board.viewWidth);
        // x equals columns times cell width, the first pixel right of the last column, inside the
        // strip the assertion above requires.
        Touches.tap(board, board.columns * board.cellWidth, board.cellHeight * 3 / 2);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 8, 6, 7, 5}, ids(board));
        assertFalse(Puzzle8Main.solved);
        // Cell 8 is just under the blank at 5, so tapping it slides tile 5 up and leaves 0 to 8 in
        // order.
        tap(board, 8);
        assertTrue(Puzzle8Main.solved);

        Touches.idle(500);
        assertEquals(1, Puzzle8Main.levelIndex);
        assertEquals(1, Puzzle8Main.levelProgress[GameData.currentProfile]);
        assertTrue(levels.needsRefresh);

        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.pause().stop().destroy();
        assertEquals(1, GameData.preferences.getInt("Puzzle8LastOpenLevel" + GameData.currentProfile, 0));
    }

    @Test
    @Config(qualifiers = "w96dp-h108dp")  // the board, less the 12 px button, is the 96 px picture's size
    public void theLastLevelWonGoesOnAtTheFirstOnAScreenOfThePicturesSize() {
        // Progress 69 for profile 0 is written before any activity is built, so the grid can then
        // be driven to position 69.
        RuntimeEnvironment.getApplication().getSharedPreferences("EasterGamesGamesPrefs", 0).edit()
                .putInt("Puzzle8LastOpenLevel0", 69).commit();
        ActivityController<Puzzle8Main> controller =
                Robolectric.buildActivity(Puzzle8Main.class, Touches.level(R.id.puzzleN_button, 69)).setup();
        Touches.idle(1000);
        Puzzle8View board = controller.get().findViewById(R.id.puzzle);
        assertEquals(36, board.cellCount);  // 6 x 6
        // The last of the 36 slots holds a tile.
        assertNotNull(((PuzzlePiece[]) Touches.pieces(board, "tiles"))[35]);

        Puzzle8Main.solved = true;  // as the board sets it when solved
        Touches.idle(500);
        assertEquals(0, Puzzle8Main.levelIndex);
        // Back at 3 x 3, the board has 9 cells.
        assertEquals(9, board.cellCount);
        assertNotNull(((PuzzlePiece[]) Touches.pieces(board, "tiles"))[8]);
        controller.pause().stop().destroy();
        assertEquals(69, GameData.preferences.getInt("Puzzle8LastOpenLevel" + GameData.currentProfile, 0));
    }

    private static void tap(Puzzle8View board, int cell) {
        // The cell index becomes a 3-column row and column and the tap lands at that cell's
        // centre, so this holds only for 3 x 3 boards.
        Touches.tap(board, (cell % 3) * board.cellWidth + board.cellWidth / 2, (cell / 3) * board.cellHeight + board.cellHeight / 2);
    }

    /** The tile ids in board order. */
    private static int[] ids(Puzzle8View board) {
        PuzzlePiece[] tiles = Touches.pieces(board, "tiles");
        int[] ids = new int[tiles.length];
        for (int i = 0; i < ids.length; i++)
            ids[i] = tiles[i].getIndex();
        return ids;
    }

    /** The cells to tap, found breadth-first, that bring a 3 x 3 board from ids to goal (blank '8'). */
    private static List<Integer> taps(int[] ids, String goal) {
        StringBuilder from = new StringBuilder();
        for (int id : ids)
            from.append(id);
        String start = from.toString();
        // Maps each reached board to the board it came from; the start maps to itself, and the
        // walk back stops there.
        Map<String, String> previous = new HashMap<>(Map.of(start, start));
        previous.putIfAbsent("012345678", "");  // the way must not pass the solved board, which wins at once
        ArrayDeque<String> queue = new ArrayDeque<>(List.of(start));
        while (!previous.containsKey(goal)) {
            String board = queue.remove();  // runs dry, and fails, if the board can't be solved
            int blank = board.indexOf('8');
            // The blank's neighbours are above and below, then left unless it is in column 0 and
            // right unless it is in column 2; -1 and positions beyond 8 are skipped.
            for (int cell : new int[] {blank - 3, blank + 3, blank % 3 > 0 ? blank - 1 : -1, blank % 3 < 2 ? blank + 1 : -1}) {
                if (cell < 0 || cell > 8)
                    continue;
                char[] next = board.toCharArray();
                // Moving the tile at cell into the blank is what a tap on that cell does, so the
                // blank ends where the tap went.
                next[blank] = next[cell];
                next[cell] = '8';
                // Only boards not seen before are queued, each with its parent recorded, so each
                // board is expanded at most once.
                if (previous.putIfAbsent(new String(next), board) == null)
                    queue.add(new String(next));
            }
        }
        LinkedList<Integer> taps = new LinkedList<>();
        // Walking back from the goal, each board's blank position is the cell tapped to reach it,
        // put at the front so the list runs from the start. For example, from 012384675 one tap on
        // cell 5 gives 012348675, so the list is [5].
        for (String board = goal; !board.equals(start); board = previous.get(board))
            taps.addFirst(board.indexOf('8'));
        return taps;
    }
}
