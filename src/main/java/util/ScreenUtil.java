package util;

import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen size helper.
 */
public class ScreenUtil {
    /** Metrics of the whole screen, system bars included (callers subtract the bar insets). */
    public static DisplayMetrics getDisplayMetrics(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics reports the full display. getMetrics would leave out system decorations.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
}
