// Stand-in for the maker's framework library (com.bradezo.framework_library), which can't be had: a small working replacement.
package com.bradezo.framework_library.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * SurfaceView with a render loop: once the surface has a size, onSurfaceReady runs once, then
 * every frame updateFrame and drawFrame (on a cleared canvas).
 */
public abstract class BaseSurfaceViewFPS extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private static final long FRAME_MS = 1000 / 60;

    protected Canvas canvas;
    protected Paint paint;
    protected int screenWidth;
    protected int screenHeight;

    private Thread renderThread;
    private volatile boolean running;
    private boolean ready;

    public BaseSurfaceViewFPS(Context context) {
        super(context);
        init();
    }

    public BaseSurfaceViewFPS(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseSurfaceViewFPS(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        getHolder().addCallback(this);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public abstract void drawFrame();

    protected abstract void onSurfaceReady();

    protected abstract void updateFrame();

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        screenWidth = width;
        screenHeight = height;
        if (!ready) {
            ready = true;
            onSurfaceReady();
        }
        if (renderThread == null) {
            running = true;
            renderThread = new Thread(this);
            renderThread.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        running = false;
        if (renderThread != null) {
            try {
                renderThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            renderThread = null;
        }
    }

    @Override
    public void run() {
        SurfaceHolder holder = getHolder();
        while (running) {
            long start = System.currentTimeMillis();
            updateFrame();
            Canvas locked = holder.lockCanvas();
            if (locked != null) {
                try {
                    canvas = locked;
                    canvas.drawColor(Color.WHITE);
                    drawFrame();
                } finally {
                    holder.unlockCanvasAndPost(locked);
                }
            }
            long rest = FRAME_MS - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
