package bradezo.halloween.parade.mahjong;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The Mahjong board: shows the buffer MahjongMain draws the tiles into, at view coordinates, and
 * hands taps on it to MahjongMain.
 */
public class MahjongView extends View {
    private Bitmap zBuffer;

    public MahjongView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The buffer is drawn at 0, 0, so it must be in view pixels.
     */
    void setZBuffer(Bitmap buffer) {
        zBuffer = buffer;
        invalidate();
    }

    /**
     * No redraw is requested here; the next onDraw finds no buffer and draws nothing.
     */
    void release() {
        zBuffer = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (zBuffer != null) {
            canvas.drawBitmap(zBuffer, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((MahjongMain) getContext()).onBoardTap((int) event.getX(), (int) event.getY());
        }
        return true;
    }
}
