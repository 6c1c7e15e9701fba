package util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every period on the main (UI) thread until stopped.
 */
public class RepeatTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private int period;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // stop() removes queued ticks. This check also covers a tick run after running turned
            // false.
            if (!running)
                return;
            task.run();
            // The task may have changed the period or stopped the timer.
            handler.removeCallbacks(this);
            // The removeCallbacks above drops any tick the task queued through postDelayed or
            // start. Reposting only while running keeps at most one tick queued.
            if (running)
                handler.postDelayed(this, period);
        }
    };

    public RepeatTimer(int period, Runnable task) {
        this.period = period;
        this.task = task;
    }

    /** Sets the period; the next tick comes that long after this call. */
    public void postDelayed(int period) {
        this.period = period;
        // While stopped, only the period is stored, and the next start() uses it.
        if (running) {
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, period);
        }
    }

    /** Starts ticking; a second start keeps one schedule. */
    public void start() {
        running = true;
        // Removing first means repeated starts leave one tick queued.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, period);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
