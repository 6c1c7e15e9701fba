package bradezo.halloween.parade.halloween_attack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * This class is the surface view that hosts the game thread.
 */
public class HalloweenAttackView extends SurfaceView implements SurfaceHolder.Callback {
    private static GameThread gameThread;

    /**
     * This method releases the resources held by the game thread
     */
    public static void releaseGame() {
        if (gameThread != null) {
            gameThread.release();

            gameThread = null;
        }
    }

    /**
     * This marks the game state as running and signals to the game loop to begin
     */
    public static void startGame() {
        // A thread can be started only once. Called from the loop itself (a level restart), the
        // loop just goes on; called from elsewhere (the next level), the stopped loop is joined
        // and a new thread takes over the surface.
        if (gameThread.getState() != Thread.State.NEW && Thread.currentThread() != gameThread) {
            try {
                gameThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            gameThread = gameThread.nextThread();
        }
        // beginLoop respawns the enemies and sets running before start(), so the loop condition is
        // true on the first pass.
        gameThread.beginLoop();

        if (gameThread.getState() == Thread.State.NEW) {
            gameThread.start();
        }
    }

    /**
     * This marks the game state as not running and signals to the game loop to terminate
     */
    public static void stopGame() {
        try {
            // The one-second pause runs before the stop flag is set, so every caller waits for it
            // even when there is no thread.
            Thread.sleep(1000);
            if (gameThread != null) {
                gameThread.setRunning(false);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        //Interrupt the thread after the loop has been signalled to stop
        if (gameThread != null) {
            // Interrupting wakes the thread if it is blocked, so it rechecks the running flag
            // sooner.
            gameThread.interrupt();
        }
    }

    public HalloweenAttackView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //Add callback method
        getHolder().addCallback(this);

        setFocusable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        if (gameThread != null)
            gameThread.onTouch(event.getAction(), (int) x, (int) y);

        return true;
    }

    /**
     * This method starts the game thread once the surface size is known
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        try {
            // Only a thread that has never been started is launched, because surfaceChanged can
            // fire several times for one surface.
            if (gameThread.getState() == Thread.State.NEW) {
                // topOffset is taken off so enemies are spawned inside the visible play area.
                gameThread.setScreenSize(width, height - HalloweenAttackMain.topOffset);
                gameThread.beginLoop();
                gameThread.start();
            }
        } catch (IllegalThreadStateException itse) {

        } catch (NullPointerException npe) {

        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        //Create the game thread using the SurfaceHolder
        gameThread = new GameThread(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;

        try {
            if (gameThread != null) {
                gameThread.setRunning(false);
            }
            // join is retried until it completes, so the surface is not torn down while the loop
            // is still drawing on it.
            while (retry) {
                try {
                    gameThread.join();

                    retry = false;
                } catch (InterruptedException e) {
                }
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }
}
