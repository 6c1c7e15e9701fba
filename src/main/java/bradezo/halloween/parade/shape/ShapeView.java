package bradezo.halloween.parade.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import bradezo.halloween.parade.Start;

/**
 * Board of the Shape game. The picture ShapeMain.currentShape is cut into ShapeMain.gridWidth x
 * ShapeMain.gridHeight cells. A cell first shows only the shape of its part of the picture, filled
 * with ShapeMain.pickedColor; a tap turns it to that part of the picture and asks ShapeMain for the
 * poke sound (playPoke). When every cell shows the picture the board is done: levelPending tells
 * ShapeMain to play a reward and open the next level.
 */
public class ShapeView extends View {

    public static final ThreadLocal contextHolder = new ThreadLocal();

    Bitmap picture;
    boolean[] turned;
    int turnedCount;
    final Paint shapePaint = new Paint();
    final Paint linePaint = new Paint();
    final Rect source = new Rect();
    final Rect target = new Rect();

    public ShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        contextHolder.set(context);
        linePaint.setColor(Color.WHITE);
    }

    /**
     * Recycles the previous picture, decodes currentShape and marks every cell unturned. turned is
     * sized from gridWidth * gridHeight, so call this again whenever the picture or the grid size
     * changes.
     */
    public void setupBoard() {
        cleanup();
        picture = BitmapFactory.decodeResource(getResources(), ShapeMain.currentShape);
        turned = new boolean[ShapeMain.gridWidth * ShapeMain.gridHeight];
        turnedCount = 0;
    }

    // The board takes the usable height above the colour button.
    public void updateLayout() {
        View colorButton = (View) ShapeMain.contextView.get();
        getLayoutParams().height = Start.usableHeight - colorButton.getLayoutParams().height;
        requestLayout();
    }

    public void cleanup() {
        if (picture != null) {
            picture.recycle();
            picture = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (picture == null) {
            return;
        }
        int columns = ShapeMain.gridWidth;
        int rows = ShapeMain.gridHeight;
        // SRC_IN keeps the picture's alpha and replaces its colour, so an unturned cell shows its
        // part as a silhouette in pickedColor. The filter is rebuilt on each draw, so a new
        // pickedColor shows on the next invalidate.
        shapePaint.setColorFilter(new PorterDuffColorFilter(ShapeMain.pickedColor, PorterDuff.Mode.SRC_IN));
        for (int i = 0; i < columns * rows; i++) {
            int column = i % columns;
            int row = i / columns;
            // Edges are computed as k * size / count so neighbouring cells share an edge and the
            // last one ends exactly at the full size. For example, width 100 with 3 columns gives
            // edges 0, 33, 66 and 100.
            source.set(column * picture.getWidth() / columns, row * picture.getHeight() / rows,
                    (column + 1) * picture.getWidth() / columns, (row + 1) * picture.getHeight() / rows);
            target.set(column * getWidth() / columns, row * getHeight() / rows,
                    (column + 1) * getWidth() / columns, (row + 1) * getHeight() / rows);
            // A turned cell is drawn with no paint, which shows the picture itself.
            canvas.drawBitmap(picture, source, target, turned[i] ? null : shapePaint);
        }
        for (int column = 1; column < columns; column++) {
            canvas.drawLine(column * getWidth() / columns, 0, column * getWidth() / columns, getHeight(), linePaint);
        }
        for (int row = 1; row < rows; row++) {
            canvas.drawLine(0, row * getHeight() / rows, getWidth(), row * getHeight() / rows, linePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && turned != null && getWidth() > 0 && getHeight() > 0) {
            // Math.min keeps a touch on the right or bottom edge (x == width) in the last cell. A
            // negative column or row is refused by the check below.
            int column = Math.min((int) event.getX() * ShapeMain.gridWidth / getWidth(), ShapeMain.gridWidth - 1);
            int row = Math.min((int) event.getY() * ShapeMain.gridHeight / getHeight(), ShapeMain.gridHeight - 1);
            int cell = row * ShapeMain.gridWidth + column;
            if (column >= 0 && row >= 0 && !turned[cell]) {
                turned[cell] = true;
                ShapeMain.playPoke = true;
                // turnedCount only grows when a cell turns for the first time, so levelPending is
                // set once per board.
                if (++turnedCount == turned.length) {
                    ShapeMain.levelPending = true;
                }
                invalidate();
            }
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }
}
