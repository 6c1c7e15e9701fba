package util;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * A PuzzlePiece that can be turned in quarter steps; the rotation is kept within 0..359, so four
 * quarter turns bring it back to 0 (upright).
 */
public class RotatablePiece extends PuzzlePiece {
	private float rotation = 0f;

	public RotatablePiece(Bitmap bitmap, Point current, Point home) {
		super(bitmap, current, home);
	}

	public float getRotation() { return rotation; }

	public void setRotation(float rotation) {
		// Example: 270 + 90 = 360 gives 0, and 450 gives 90.
		this.rotation = rotation % 360f;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
