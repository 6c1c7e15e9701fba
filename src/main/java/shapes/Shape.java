/*
 * Holds a position and size copied once from a Builder, and counts how many times it has been
 * drawn. A concrete subclass supplies a Builder whose build() passes itself to the protected
 * constructor. draw() runs the subclass's drawShape and then increments frameCount, which
 * setFrameCount can overwrite. getBounds derives an axis-aligned box centred on (x, y).
 */
package shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A width x height shape centred on (x, y) that counts the frames it has been drawn.
 */
public abstract class Shape {
    private final float x;
    private final float y;
    private final float width;
    private final float height;
    private long frameCount = 0;

    /**
     * The values are copied here, so changing the Builder after build() does not change this
     * shape.
     */
    protected Shape(Builder builder) {
        this.x = builder.x;
        this.y = builder.y;
        this.width = builder.width;
        this.height = builder.height;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public RectF getBounds() {
        // For example, x = 10 and width = 4 give left 8 and right 12.
        return new RectF(x - width / 2f, y - height / 2f, x + width / 2f, y + height / 2f);
    }

    public long getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(long frameCount) {
        this.frameCount = frameCount;
    }

    public void draw(Canvas canvas, Paint paint) {
        drawShape(canvas, paint);
        // The count rises only after drawShape returns, so a draw that throws is not counted.
        frameCount++;
    }

    public abstract void drawShape(Canvas canvas, Paint paint);

    public abstract static class Builder {
        /**
         * A setter that is never called leaves its field at 0; with no setWidth or setHeight the
         * bounds shrink to a line or a point.
         */
        private float x;
        private float y;
        private float width;
        private float height;

        public Builder setWidth(float width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(float height) {
            this.height = height;
            return this;
        }

        public Builder setPosition(float x, float y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public abstract Shape build();
    }
}
