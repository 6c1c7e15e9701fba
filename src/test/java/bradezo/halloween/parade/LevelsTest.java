/*
 * Drives the level grid end to end under native graphics. The test saves Memory progress for a
 * character, opens the menu, taps the Memory button and builds the grid activity from the Intent
 * that click started. It reads icons back as bitmaps to tell unlocked from locked, then taps a
 * locked icon and an unlocked one. It changes the static unlock table as a won game would, then
 * pauses and resumes the grid. MemoryMain and levels keep static state that the activities under
 * test share, so the order of these steps matters.
 */
package bradezo.halloween.parade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import bradezo.halloween.parade.memory.MemoryMain;

/** Level grid: one icon per level, unlocked up to the character's progress, taps, redraw on return. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelsTest {

    /** An unlocked icon is the unlock picture (green placeholder) with its number drawn in blue. */
    private static boolean unlockedAndNumbered(GridView grid, int position) {
        // Assumes each grid child is an ImageView holding a BitmapDrawable; any other view or
        // drawable makes the casts throw.
        Bitmap icon = ((BitmapDrawable) ((ImageView) grid.getChildAt(position)).getDrawable()).getBitmap();
        // Every pixel is scanned, since the test does not fix where the number is drawn; a single
        // exact Color.BLUE pixel is enough.
        boolean numbered = false;
        for (int x = 0; x < icon.getWidth(); x++)
            for (int y = 0; y < icon.getHeight(); y++)
                numbered |= icon.getPixel(x, y) == Color.BLUE;
        // The centre pixel's green channel above 150 marks the unlock picture; both checks must
        // hold, so a green icon with no number counts as locked, and so does a numbered icon with
        // no green.
        return Color.green(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2)) > 150 && numbered;
    }

    @Test
    public void gridShowsProgressOpensUnlockedLevelsAndRedrawsOnReturn() {
        // Saved progress 3 unlocks positions 0 to 3, so the loop below expects positions 0 to 3 to
        // pass the check and positions 4 and 5 to fail.
        Start menu = StartTest.menuFor(2, "LastOpenLevel");  // Memory progress 3 for character 2
        menu.findViewById(R.id.memory_button).performClick();
        ActivityController<levels> controller =
                Robolectric.buildActivity(levels.class, shadowOf(menu).getNextStartedActivity()).setup();
        levels grid = controller.get();
        GridView view = grid.findViewById(R.id.gridview);
        // One adapter item per Memory layout.
        assertEquals(MemoryMain.levelLayouts.length, view.getAdapter().getCount());
        for (int position = 0; position < 6; position++)
            assertEquals(position <= 3, unlockedAndNumbered(view, position));

        // Position 4 lies beyond progress 3, so this tap must start no activity.
        view.performItemClick(view.getChildAt(4), 4, 4);
        assertNull(shadowOf(grid).getNextStartedActivity());
        view.performItemClick(view.getChildAt(3), 3, 3);
        Intent game = shadowOf(grid).getNextStartedActivity();
        assertEquals(MemoryMain.class.getName(), game.getComponent().getClassName());
        // The grid hands the tapped position to the game through the static MemoryMain.level, not
        // only through the Intent.
        assertEquals(3, MemoryMain.level);

        // the game unlocks level 5 (index 4) and the player comes back
        MemoryMain.unlockedLevels[2] = 4;
        // Setting needsRefresh before resume is what makes the grid redraw; the test expects it to
        // be cleared once the main looper has run.
        levels.needsRefresh = true;
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(levels.needsRefresh);
        assertTrue(unlockedAndNumbered(view, 4));

        // Scrolled to the end and back, again and again: the grid keeps no more icon copies.
        MemoryMain.unlockedLevels[2] = MemoryMain.levelLayouts.length - 1;
        // Holds the recycled-bitmap count taken after the first full scroll down and back.
        int copies = 0;
        for (int pass = 0; pass < 4; pass++) {
            view.setSelection(view.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            view.setSelection(0);
            shadowOf(Looper.getMainLooper()).idle();
            if (pass == 0) copies = grid.recycledBitmaps.size();
        }
        // Three more passes must leave the count unchanged, so icons scrolled out and back in do
        // not add new copies.
        assertEquals(copies, grid.recycledBitmaps.size());
        assertTrue(unlockedAndNumbered(view, 0));
    }
}
