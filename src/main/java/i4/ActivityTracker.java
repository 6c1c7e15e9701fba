package i4;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import m3.AdConfig;

/**
 * Counts the app's started activities, so the music service knows whether the app is in front.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * volatile so that a reader on another thread sees the latest count.
     */
    private static volatile int startedCount;

    /** Registered once, when the app starts, before any activity is started. */
    public ActivityTracker() {
        // Resets the count, so exactly one tracker should be registered.
        startedCount = 0;
    }

    public static boolean isForeground() {
        return startedCount > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // This counts starts rather than creations. When one activity opens another, the new one
        // starts before the old one stops, so the count stays above zero in between.
        startedCount++;
        AdConfig.foreground = isForeground();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count at zero if a stop arrives without a matching start.
        if (startedCount > 0)
            startedCount--;
        AdConfig.foreground = isForeground();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
