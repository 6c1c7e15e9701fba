package bradezo.halloween.parade.pumpkin;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The pumpkin board; select applies the picture the picker chose for PumpkinMain.mode.
 */
public class PumpkinView extends View {
    /** Per part, in Owner order: width, height and centre height, as parts of the pumpkin's side. */
    static final float[][] PLACES = {{1f, 1f, 0.5f}, {0.5f, 0.2f, 0.75f}, {0.2f, 0.2f, 0.52f}, {0.6f, 0.2f, 0.3f}};
    /** One sprite per part, drawn in Owner order: the pumpkin first, the eyes last. */
    final PumpkinSprite[] parts = new PumpkinSprite[4];
    PumpkinSprite dragged;
    int lastX, lastY;

    public PumpkinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Puts picture number position of the current mode on the board, in the place of the part it replaces. */
    public void select(int position) {
        PumpkinMain.Owner owner = PumpkinMain.mode;
        int resId;
        switch (owner) {
            case pumpkin: resId = PumpkinMain.pumpkinImages.get(position); break;
            case rot: resId = PumpkinMain.rotImages.get(position); break;
            case nos: resId = PumpkinMain.nosImages.get(position); break;
            default: resId = PumpkinMain.glazaImages.get(position); break;
        }
        // The pumpkin side is 80% of the smaller view side: a 1000 x 1600 view gives 800.
        int side = Math.min(getWidth(), getHeight()) * 8 / 10;
        float[] place = PLACES[owner.ordinal()];
        // With side 800, the mouth is 400 x 160.
        int w = (int) (place[0] * side), h = (int) (place[1] * side);
        PumpkinSprite old = parts[owner.ordinal()];
        // A replaced part keeps the old place, drag included. A new part is centred across, with
        // its centre at place[2] of the side below the pumpkin's top. The nose in 1000 x 1600
        // lands at y = 400 + 416 - 80 = 736.
        Point origin = old != null ? new Point(old.posX, old.posY)
                : new Point((getWidth() - w) / 2, (getHeight() - side) / 2 + (int) (place[2] * side) - h / 2);
        PumpkinSprite part = new PumpkinSprite(BitmapFactory.decodeResource(getResources(), resId), origin, owner);
        part.setSize(h, w);
        // The old bitmap is recycled only after the new sprite is built. It is replaced in parts
        // before the next draw on the UI thread.
        if (old != null)
            old.recycle();
        parts[owner.ordinal()] = part;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (PumpkinSprite part : parts)
            if (part != null)
                canvas.drawBitmap(part.getBitmap(), part.posX, part.posY, null);
    }

    /** A finger on the mouth, nose or eyes drags that part; the pumpkin stays. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX(), y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragged = null;
                // The search runs top-down through the drawing order, so the eyes win where parts
                // overlap. i > 0 leaves the pumpkin out.
                for (int i = parts.length - 1; i > 0 && dragged == null; i--)
                    if (parts[i] != null && x >= parts[i].posX && x < parts[i].posX + parts[i].getWidth()
                            && y >= parts[i].posY && y < parts[i].posY + parts[i].getHeight())
                        dragged = parts[i];
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    dragged.posX += x - lastX;
                    dragged.posY += y - lastY;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                dragged = null;
                break;
        }
        // Updated on every event, so the first move is measured from the down.
        lastX = x;
        lastY = y;
        // Consuming the down is what brings the move and up events.
        return true;
    }
}
