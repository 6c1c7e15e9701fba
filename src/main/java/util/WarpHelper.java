package util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;

/**
 * Mesh warp of the Scratch game's picture: a 20 x 20 grid of vertices laid over the bitmap, pulled
 * toward the finger with a strength that falls off with the cube of the distance. Each touch
 * warps from the flat grid again, so the picture springs back when the touch moves away.
 */
public class WarpHelper {

    private static final int MESH = 20;
    private static final int COUNT = (MESH + 1) * (MESH + 1);
    // Vertices within about 21 px of the finger sit on it; farther ones move less and less.
    private static final float PULL = 10000;

    public static float[] meshVerts = new float[COUNT * 2];
    private static final float[] flatVerts = new float[COUNT * 2];
    private static final Matrix matrix = new Matrix();

    // Lays the flat grid over the bitmap's whole area.
    public static void prepare(Bitmap bitmap) {
        int index = 0;
        for (int row = 0; row <= MESH; row++) {
            // Float division puts row 20 exactly on the bottom edge and column 20 on the right
            // edge.
            float y = bitmap.getHeight() * row / (float) MESH;
            for (int col = 0; col <= MESH; col++) {
                float x = bitmap.getWidth() * col / (float) MESH;
                flatVerts[index] = meshVerts[index] = x;
                flatVerts[index + 1] = meshVerts[index + 1] = y;
                index += 2;
            }
        }
    }

    // The mesh is drawn in the view's own coordinates, so touch points need no mapping.
    public static Matrix matrix() {
        return matrix;
    }

    public static void onTouch(MotionEvent event) {
        float cx = event.getX();
        float cy = event.getY();
        for (int i = 0; i < COUNT * 2; i += 2) {
            // Measured from the flat grid, not the warped mesh, so touches never add up.
            float dx = cx - flatVerts[i];
            float dy = cy - flatVerts[i + 1];
            float squared = dx * dx + dy * dy;
            // Strength is PULL over the distance cubed. The small addends keep the divisor above 0
            // when the finger sits on a vertex. Example: at 50 px, pull is 10000 / 125000 = 0.08,
            // so the vertex moves 8% of the way, 4 px.
            float pull = PULL / ((squared + 0.000001f) * ((float) Math.sqrt(squared) + 0.000001f));
            if (pull >= 1) {
                meshVerts[i] = cx;
                meshVerts[i + 1] = cy;
            } else {
                meshVerts[i] = flatVerts[i] + dx * pull;
                meshVerts[i + 1] = flatVerts[i + 1] + dy * pull;
            }
        }
    }
}
