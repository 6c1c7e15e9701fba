package m3;

import android.os.Messenger;

/**
 * App-wide settings Open sets at start, and the link to the bound music service.
 */
public class AdConfig {
    /** Application package, used to look drawables up by name. */
    public static String packageName;
    public static float maxScale;
    public static float minScale;

    /**
     * Switches set by Open when the app starts.
     */
    public static boolean adsDisabled;
    public static boolean vibrationEnabled;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static boolean tutorialEnabled;
    public static boolean animationEnabled;
    public static boolean hintEnabled;
    public static boolean debugEnabled;
    public static boolean testAdsEnabled;
    public static boolean analyticsEnabled;
    public static boolean crashReportEnabled;
    public static boolean rateEnabled;
    public static boolean shareEnabled;
    public static boolean feedbackEnabled;
    public static boolean moreGamesEnabled;
    public static boolean privacyEnabled;
    public static boolean notificationsEnabled;
    public static boolean cloudSaveEnabled;
    public static boolean leaderboardEnabled;
    public static boolean achievementsEnabled;
    public static boolean purchaseEnabled;
    public static boolean restoreEnabled;
    public static boolean tutorialSkipEnabled;
    public static boolean fullscreenEnabled;

    /** Whether an activity of the app is in front (logged by the music service). */
    public static boolean foreground;
    /** Set while the menu is bound to BackgroundSoundService; serviceMessenger then reaches it. */
    public static boolean serviceBound;
    /**
     * Only reaches the service while serviceBound is true. Check that flag before sending.
     */
    public static Messenger serviceMessenger;
}
