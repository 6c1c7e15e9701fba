/*
 * Application subclass that registers an ActivityTracker for every activity's lifecycle callbacks
 * when the app is created.
 */
package bradezo.halloween.parade;

import androidx.multidex.MultiDexApplication;

import i4.ActivityTracker;

public class AnalyticsMainApp  extends MultiDexApplication {
    @Override
    public void onCreate() {

        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityTracker());

    }
}
