/*
 * Once the watched view is attached to a window, installs an insets listener on the anchor view.
 * The listener keeps Start.usableHeight equal to the display height minus the top and bottom
 * system-bar insets, and recomputes it each time insets are dispatched. Detaching does nothing.
 */
package bradezo.halloween.parade.memory;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import bradezo.halloween.parade.Start;

import util.ScreenUtil;

class InsetsAttachListener implements View.OnAttachStateChangeListener {
    final MemoryMain activity;
    final View anchorView;
    InsetsAttachListener(MemoryMain activity, View anchorView){
        this.activity=activity;
        this.anchorView=anchorView;
    }
    @Override
    public void onViewAttachedToWindow(View view) {
        // usable height is the screen height minus the top and bottom insets
        ViewCompat.setOnApplyWindowInsetsListener(anchorView, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Start.usableHeight = ScreenUtil.getDisplayMetrics(activity.getWindowManager()).heightPixels - bars.top - bars.bottom;
            // The insets are passed on as received; the listener only reads them.
            return insets;
        });
    }

    @Override
    public void onViewDetachedFromWindow(View v) {

    }
}
