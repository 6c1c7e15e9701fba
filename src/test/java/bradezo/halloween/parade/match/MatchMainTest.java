/*
 * Plays the triple-matching card game from the level grid. A tap helper maps a cell index to the
 * centre of its card below the header. Each test sets the unlocked level and its best score in the
 * static tables before tapping the grid icon. It then uses cardPositions to find where each
 * picture lies and taps the triples. The tests check scoring, the move to the next level after a
 * delay, the best score and unlock, and what is saved to preferences when the activity is
 * destroyed.
 */
package bradezo.halloween.parade.match;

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
public class MatchMainTest {

    /**
     * Cells are row-major: with 3 columns, cell 4 is row 1, column 1, so x is 1.5 card widths and
     * y is headerHeight plus 1.5 card heights.
     */
    private static void tap(MatchView view, int cell) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                cell % MatchMain.cols * MatchMain.cardWidth + MatchMain.cardWidth / 2f,
                MatchMain.headerHeight + cell / MatchMain.cols * MatchMain.cardHeight + MatchMain.cardHeight / 2f, 0));
    }

    /** Menu, Match button, level grid icon (unlocked, its best as given); the game one second later. */
    private static ActivityController<MatchMain> open(int icon, int best) {
        levels grid = Robolectric.buildActivity(levels.class,
                FromMenu.click(FromMenu.start(), R.id.match_button)).setup().get();
        // Set after the grid is built and before its icon is tapped, so the tap finds the icon
        // unlocked and the game sees this best.
        MatchMain.unlockedLevels[GameData.currentProfile] = icon;
        MatchMain.bestScores[GameData.currentProfile][icon] = best;
        ((GridView) grid.findViewById(R.id.gridview)).performItemClick(null, icon, icon);
        ActivityController<MatchMain> game = Robolectric.buildActivity(MatchMain.class,
                shadowOf(grid).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return game;
    }

    /** Level grid icon 1 in a fresh process with a best of 5; a wrong pick, then both triples: level 2 opens, unlocked and saved. */
    @Test
    public void clearingTheTriplesKeepsTheBestUnlocksAndSavesTheNextLevel() {
        // Resets the static tile count and state as a fresh process would have them.
        MatchMain.remainingTiles = 0;
        MatchMain.state = null;
        ActivityController<MatchMain> game = open(0, 5);
        MatchView view = game.get().findViewById(R.id.puzzle);
        int book = GameData.currentProfile;
        // Level 0 has 6 cards: two pictures of three cards each.
        assertEquals(6, MatchMain.remainingTiles);
        assertEquals(5, MatchMain.bestScores[book][0]);

        // cells of the 3x2 board by picture: picture p at cells[3p], cells[3p+1], cells[3p+2]
        int[] cells = new int[6];
        int[] seen = new int[2];
        // Here cardPositions is 2 rows of 3; seen[p] counts the cards of picture p found so far,
        // so cells[3p] to cells[3p+2] receive them in cell order.
        for (int cell = 0; cell < 6; cell++) {
            int picture = MatchMain.cardPositions[cell / 3][cell % 3];
            cells[picture * 3 + seen[picture]++] = cell;
        }
        tap(view, cells[0]);
        // cells[3] holds the other picture, so the pick is wrong; after a second the first card is
        // expected to be face down (SHIRT) again.
        tap(view, cells[3]);                                  // a wrong pick
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MatchMain.CardFace.SHIRT, MatchMain.cardFaces[cells[0] / 3][cells[0] % 3]);
        // Tapping all six in order makes 3 right picks: score 3, with remainingTiles at 3 right
        // after the taps.
        for (int cell : cells) tap(view, cell);               // a new card takes the last triple away
        assertEquals(3, MatchMain.score);
        assertEquals(3, MatchMain.remainingTiles);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, MatchMain.levelIndex);
        // The next level's card count is rows times columns from levelSizes.
        assertEquals(MatchMain.levelSizes[1][0] * MatchMain.levelSizes[1][1], MatchMain.remainingTiles);
        assertEquals(1, MatchMain.unlockedLevels[book]);
        // The best for level 0 drops from 5 to 3, so the lower score is kept.
        assertEquals(3, MatchMain.bestScores[book][0]);
        assertTrue(levels.needsRefresh);

        // A best for the last level is set so the save on destroy can be checked for an entry
        // besides level 1.
        MatchMain.bestScores[book][MatchMain.levelSizes.length - 1] = 40;
        game.pause().stop().destroy();
        assertEquals(1, GameData.preferences.getInt("MatchLastOpenLevel" + book, 0));
        // Best-score keys are numbered from 1: index 0 saves as MatchBestScoreLevel1_ plus the
        // character, and the last index saves as levelSizes.length.
        assertEquals(3, GameData.preferences.getInt("MatchBestScoreLevel1_" + book, 0));
        assertEquals(40, GameData.preferences.getInt("MatchBestScoreLevel" + MatchMain.levelSizes.length + "_" + book, 0));
    }

    /** The last level cleared: play goes on at level 1, and the last level stays the highest unlocked and saved. */
    @Test
    public void afterTheLastLevelTheFirstComesBack() {
        int last = MatchMain.levelSizes.length - 1;
        ActivityController<MatchMain> game = open(last, 0);
        MatchView view = game.get().findViewById(R.id.puzzle);
        int book = GameData.currentProfile, cells = MatchMain.rows * MatchMain.cols;
        // Taps the pictures one at a time, each of a picture's cards in cell order, so no pick is
        // wrong.
        for (int picture = 0; picture < cells / 3; picture++)
            for (int cell = 0; cell < cells; cell++)
                if (MatchMain.cardPositions[cell / MatchMain.cols][cell % MatchMain.cols] == picture) tap(view, cell);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, MatchMain.levelIndex);
        // Level 0 is back with its 6 cards.
        assertEquals(6, MatchMain.remainingTiles);
        // The starting best of 0 is replaced by the picture count, so 0 reads as no best yet.
        assertEquals(cells / 3, MatchMain.bestScores[book][last]);
        game.pause().stop().destroy();
        assertEquals(last, GameData.preferences.getInt("MatchLastOpenLevel" + book, 0));
    }
}
