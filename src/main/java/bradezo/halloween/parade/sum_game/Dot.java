/*
 * Models one cell of the sum grid and draws it as a filled rounded square with its signed number
 * over it. The square grows in over the first frames after its frame count is reset. DotBuilder
 * carries the column and row into fields that never change after construction. The caller sets the
 * colours, value and selection before each draw.
 */
package bradezo.halloween.parade.sum_game;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import shapes.Shape;

 public class Dot extends Shape  {

    /**
     * Reused by drawBox on every frame, so drawing allocates no new rectangle.
     */
    private final RectF bounds = new RectF();
    private int fillColor, textColor;
    private boolean selected = false;
    private long value;

    private final int column;
    private final int row;

    Dot(DotBuilder builder)
    {
        super(builder);
        this.column = builder.column;
        this.row = builder.row;
    }

    private void drawValue(Canvas canvas, Paint paint)
    {
        paint.setColor(textColor);

        String strVal = String.valueOf(value);
        float textSize;

        // The length counts a minus sign, so "-7" still gets half the width, "-12" gets 0.4 and
        // "-123" gets 0.35; with width 60, "7" is drawn at size 30.
        if (strVal.length()<=2)
        {
            textSize = getWidth()*0.5f;
        }
        else
        {
            if (strVal.length()==3)
                textSize = getWidth()*0.4f;
            else
                textSize = getWidth()*0.35f;
        }

        paint.setTextSize(textSize);
        // The baseline is lowered by 35% of the text size, so the digits sit near the dot's centre
        // instead of above it.
        canvas.drawText(strVal, getX(), getY()+textSize*0.35f, paint);
    }

    private void drawBox(Canvas canvas, Paint paint, float radius){
        float px = getX();
        float py = getY();
        // The corner radius follows the full width, not the growing radius, so the corners keep
        // the same size while the square grows.
        float rx = getWidth()*0.18f;

        bounds.set(px-radius, py-radius, px+radius, py+radius);
        canvas.drawRoundRect(bounds, rx, rx, paint);
    }

    private void drawBackground(Canvas canvas, Paint paint, float radius){
        paint.setColor(fillColor);
        // Forces full opacity, whatever alpha the fill colour or an earlier draw left on the
        // shared paint.
        paint.setAlpha(255);
        drawBox(canvas, paint, radius);
    }

    // Grows during the first 10 frames, then stays at full size
    private float radius()
    {
        RectF area = getBounds();
        // Half the smaller side of the bounds; bounds of 60 by 60 give 30, and frame 5 gives 15.
        // Frame 0 gives 0, so nothing shows on the first frame after a reset.
        float radius = 0.5f*Math.min(area.width(), area.height());
        final long frame = getFrameCount();
        if (frame < 10) {
            radius = radius*frame/10f;
        }
        return radius;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    public long getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

     public void setFillColor(int fillColor) {
         this.fillColor = fillColor;
     }

     public void setValue(long value) {
         this.value = value;
     }

     public void setSelected(boolean selected) {
         this.selected = selected;
     }

     public void setTextColor(int textColor) {
         this.textColor = textColor;
     }

     @Override
    public void drawShape(Canvas canvas, Paint paint) {
        // The background goes first so the number paints on top of it.
        drawBackground(canvas, paint, radius());
        drawValue(canvas, paint);
    }

     /**
      * Adds grid coordinates to the shape builder; build passes this builder to Dot, which copies
      * column and row.
      */
     public static class DotBuilder extends Shape.Builder {
        private int column;
        private int row;

        @Override
        public Dot build() {
            return new Dot(this);
        }

         public DotBuilder setColumn(int column) {
             this.column = column;
             return this;
         }

         public DotBuilder setRow(int row) {
             this.row = row;
             return this;
         }
     }
}
