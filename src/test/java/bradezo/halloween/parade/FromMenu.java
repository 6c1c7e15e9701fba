package bradezo.halloween.parade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;

import util.AdHelper;

/** Reaches the menu as a player does: Open launched as the launcher does, the first character tapped. */
public final class FromMenu {

    /**
     * Builds Open with no intent, taps its bat button and opens the menu from the Intent that
     * click started.
     */
    public static Start start() {
        Open open = Robolectric.buildActivity(Open.class).setup().get();
        open.findViewById(open.batButtonId).performClick();
        Start start = Robolectric.buildActivity(Start.class, shadowOf(open).getNextStartedActivity()).setup().get();
        // The menu ignores clicks within a second of the last one, as a fresh process would.
        AdHelper.lastClickTime = 0;
        // Moves the main looper's clock two seconds on, well past the one-second click guard, and
        // runs what the menu posted while starting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return start;
    }

    /** Clicks the view and gives the Intent the activity started. */
    public static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Gives null when the click started nothing, for instance when the click guard swallowed
        // it.
        return shadowOf(activity).getNextStartedActivity();
    }
}
