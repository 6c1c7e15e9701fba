/*
 * A SurfaceHolder backed by one ARGB_8888 bitmap, so whatever a game draws stays in that bitmap
 * for tests to read. Callbacks are not stored and no surface exists, so a test must call the
 * view's surfaceCreated itself.
 */
package bradezo.halloween.parade;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/** A surface for games that draw on a SurfaceView: Robolectric's own holder gives no canvas. */
public class BitmapSurfaceHolder implements SurfaceHolder {
    public final Bitmap bitmap;

    public BitmapSurfaceHolder(int width, int height) {
        // createBitmap rejects a zero width or height, so the view must be laid out first.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Each call wraps the same bitmap, so earlier frames stay drawn.
     */
    @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
    @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
    @Override public void unlockCanvasAndPost(Canvas canvas) { }
    @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
    /**
     * No real Surface exists, so callers get null.
     */
    @Override public Surface getSurface() { return null; }
    @Override public void addCallback(Callback callback) { }
    @Override public void removeCallback(Callback callback) { }
    @Override public boolean isCreating() { return false; }
    @Override public void setType(int type) { }
    @Override public void setFixedSize(int width, int height) { }
    @Override public void setSizeFromLayout() { }
    @Override public void setFormat(int format) { }
    @Override public void setKeepScreenOn(boolean screenOn) { }
}
