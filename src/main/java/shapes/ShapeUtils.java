package shapes;

public class ShapeUtils {

    /**
     * True when (x, y) lies in the shape's width x height box.
     */
    public static boolean contains(Shape shape, float x, float y) {
        // RectF.contains takes the left and top edges but not the right and bottom ones. A
        // zero-size box contains nothing.
        return shape.getBounds().contains(x, y);
    }
}
