package util;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * One tile of a picture puzzle: its bitmap, where it is now and where it belongs. Callers pass the
 * same Point for both, so the coordinates are copied. Ids count from 0 in creation order after
 * reset().
 */
public class PuzzlePiece {
	/**
	 * This count is shared by every piece, RotatablePiece too. Call reset() before building a
	 * puzzle so its ids start at 0.
	 */
	private static int nextIndex = 0;

	protected Bitmap bitmap;
	private int x, y;
	private final int correctX, correctY;
	private final int index;

	public PuzzlePiece(Bitmap bitmap, Point current, Point home) {
		this.bitmap = bitmap;
		this.x = current.x;
		this.y = current.y;
		this.correctX = home.x;
		this.correctY = home.y;
		// The id is fixed at construction. Moving a piece never changes it.
		this.index = nextIndex++;
	}

	public static void reset() {
		nextIndex = 0;
	}

	public int getX() { return x; }
	public int getY() { return y; }
	public void setX(int x) { this.x = x; }
	public void setY(int y) { this.y = y; }
	public int getCorrectX() { return correctX; }
	public int getCorrectY() { return correctY; }
	public int getIndex() { return index; }
	public Bitmap getBitmap() { return bitmap; }
	public int getWidth() { return bitmap.getWidth(); }
	public int getHeight() { return bitmap.getHeight(); }

	public void recycle() {
		// The bitmap may be null because a subclass can replace it.
		if (bitmap != null) bitmap.recycle();
	}
}
