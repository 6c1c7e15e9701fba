package util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Interstitial ads. Ads are off (Open passes interstitialEnabled = false), so no ad is shown and
 * whoever waits for the ad's result gets it at once, on the main thread.
 */
public class AdHelper {
    /** Time of the last accepted menu click, for Start's 1-second guard. */
    public static long lastClickTime;

    /**
     * volatile because showAd may set it on one thread while the main thread clears it.
     */
    private static volatile boolean resultPending;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Receives the ad's result once the ad is closed. */
    public interface ResultListener {
        void onResult(String message);
    }

    /** Sets up the interstitial; with interstitialEnabled false there is nothing to load. */
    public static void init(Activity activity, String placement, String appId, Boolean interstitialEnabled) {
    }

    /** Shows an interstitial at a level change or exit; with ads off nothing is shown. */
    public static void showAd(Activity activity) {
    }

    /**
     * Shows an interstitial, then hands the result to listener on the main thread. Calls made
     * while a result is still pending are ignored, so the listener runs once per wait.
     */
    public static void showAd(Activity activity, ResultListener listener) {
        showAd(activity);
        if (resultPending)
            return;
        resultPending = true;
        // Posted rather than called, so the listener runs after showAd returns, even when showAd
        // is called on the main thread.
        mainHandler.post(() -> {
            try {
                listener.onResult("closed");
            } finally {
                // Cleared even if the listener throws, so a later wait still gets its result.
                resultPending = false;
            }
        });
    }
}
