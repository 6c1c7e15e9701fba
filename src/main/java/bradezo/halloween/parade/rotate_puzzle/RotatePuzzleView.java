/*
 * Draws the puzzle board and handles touch input on it. initLayout sizes a square board as wide as
 * the screen from RotatePuzzleMain's static fields. loadPieces scales the picture to that board,
 * cuts it into tiles and wraps each tile in a RotatablePiece with its home point, and
 * shufflePieces then swaps the pieces and turns some of them. A piece dropped onto another changes
 * places with it, while a piece released on itself or on empty space snaps back and sets
 * rotatePending, which the next onDraw applies. After each move isSolved is checked and
 * RotatePuzzleMain.solvedPending is set, and the activity makes the level change.
 */
package bradezo.halloween.parade.rotate_puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import data.GameData;

import java.util.Random;

import util.RotatablePiece;

public class RotatePuzzleView extends View {
	private RotatablePiece[] pieces;
	private Point[] startPoints;
	private Point[] targetPoints;
	/**
	 * The dragged piece, which onDraw always paints last so it appears above the others.
	 */
	private int selectedIndex;
	private int dropIndex;
	/**
	 * The board height equals the screen width, so the board is square; topOffset is where its
	 * first row starts.
	 */
	static int sideLength;
	static int topOffset;
	int rowCount;
	int pieceHeight;
	int pieceWidth;
	int columnCount;
	/**
	 * pixels holds the whole scaled picture with screenWidth ints per row, and tileBuffer holds
	 * one tile.
	 */
	int[] pixels;
	int[] tileBuffer;
	Random random;
	Bitmap[] pieceBitmaps;
	public static final ThreadLocal contextHolder = new ThreadLocal();
	int pieceCount;
	/**
	 * The finger's offset inside the piece, kept while dragging so the piece does not jump to the
	 * finger.
	 */
	int dragOffsetX;
	int dragOffsetY;
	/**
	 * Where the dragged piece lay at touch down; it is used to snap the piece back or as the other
	 * piece's new place in a swap.
	 */
	int originY;
	int originX;
	int screenWidth;
	public boolean rotatePending = false;
	/**
	 * 0 while idle, 1 while a piece is held.
	 */
	int touchState = 0;

	/**
	 * Solved means every piece is at its correct point and has a rotation of exactly 0.
	 */
	private boolean isSolved() {
		for (int i = 0; i < pieceCount; ++i) {
			RotatablePiece puzzlePiece = pieces[i];
			if (puzzlePiece.getX() != puzzlePiece.getCorrectX()
					|| puzzlePiece.getY() != puzzlePiece.getCorrectY()) {
				return false;
			}
			if (puzzlePiece.getRotation() != 0.0f) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a new bitmap turned 90 degrees clockwise from the piece's current one. The tiles are
	 * square because every levelTable row has equal columns and rows, so the size stays the same.
	 */
	public static Bitmap rotateBitmap(RotatablePiece piece) {
		final Bitmap bitmap = piece.getBitmap();
		Matrix matrix = new Matrix();
		matrix.postRotate(90f);
		final Bitmap bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		return bm;
	}

	private void loadPieces() {
		selectedIndex = 0;
		dropIndex = 0;
		RotatablePiece.reset();
		try {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					RotatePuzzleMain.previewResId);
			// If the picture cannot be decoded, no pieces are created and onDraw draws nothing.
			if (bitmap == null) {
				return;
			}
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, screenWidth,
					sideLength, true);
			// A picture already of the board's size comes back as the same bitmap.
			if (scaledBitmap != bitmap) {
				bitmap.recycle();
			}
			scaledBitmap.getPixels(pixels, 0, screenWidth, 0, 0, screenWidth,
					sideLength);
			scaledBitmap.recycle();
			for (int row = 0; row < rowCount; ++row) {
				for (int col = 0; col < columnCount; ++col) {
					final int index = col + row * columnCount;
					// For example, on a 1080 px board with 3 columns, the tile in row 1, column 2
					// starts at 2*360 + 1*360*1080 = 389520. Each line then copies pieceWidth ints
					// and moves the source ahead by one full row.
					int srcOffset = col * pieceWidth + row * pieceHeight * screenWidth;
					int line;
					int destOffset = line = 0;
					while (line < pieceHeight) {
						System.arraycopy(pixels, srcOffset, tileBuffer, destOffset, pieceWidth);
						destOffset += pieceWidth;
						srcOffset += screenWidth;
						++line;
					}
					// RGB_565 keeps no alpha channel, which is enough for opaque tiles.
					pieceBitmaps[index] = Bitmap.createBitmap(tileBuffer,
							pieceWidth, pieceHeight, Bitmap.Config.RGB_565);
					Point point = new Point();
					point.x = pieceWidth * col;
					point.y = topOffset + pieceHeight * row;
					// The same Point is stored as both start and target, so the home point is the
					// unshuffled grid cell.
					startPoints[index] = point;
					targetPoints[index] = point;
				}
			}
			for (int i = 0; i < pieceCount; ++i) {
				pieces[i] = new RotatablePiece(pieceBitmaps[i], startPoints[i], targetPoints[i]);
			}
			shufflePieces();
			return;
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * With useCurrent set, pieces first and second swap their current positions. Otherwise second
	 * goes to (x, y), which is the dragged piece's starting point, because piece first has already
	 * been moved away from it.
	 */
	private void swapPieces(int first, int second, int x, int y, boolean useCurrent) {
		Point point = new Point();
		if (useCurrent) {
			point.x = pieces[first].getX();
			point.y = pieces[first].getY();
		} else {
			point.x = x;
			point.y = y;
		}
		pieces[first].setX(pieces[second].getX());
		pieces[first].setY(pieces[second].getY());
		pieces[second].setX(point.x);
		pieces[second].setY(point.y);
	}

	public void release() {
		pixels = null;
		tileBuffer = null;
		startPoints = null;
		targetPoints = null;
		for (int row = 0; row < rowCount; ++row) {
			for (int col = 0; col < columnCount; ++col) {
				int index = col + row * columnCount;
				if (pieceBitmaps[index] != null) {
					pieceBitmaps[index].recycle();
					pieceBitmaps[index] = null;
				}
				if (pieces[index] != null) {
					pieces[index].recycle();
					pieces[index] = null;
				}
			}
		}
		pieceBitmaps = null;
		pieces = null;
		random = null;
	}

	public void shufflePieces() {
		// Each cell is swapped with a random cell, and when both are the same, nothing happens.
		for (int col = 0; col < columnCount; ++col) {
			for (int row = 0; row < rowCount; ++row) {
				int index = row + col * rowCount;
				int randomIndex = random.nextInt(columnCount) * rowCount
						+ random.nextInt(rowCount);
				if (index != randomIndex) {
					swapPieces(index, randomIndex, pieces[index].getX(), pieces[index].getY(), true);
				}
			}
		}
		// The third levelTable value sets how many quarter turns are made. Each turn picks a piece
		// at random, so one piece can take several turns, for example three turns on one piece
		// give 270 degrees.
		for (int turn = 0; turn < RotatePuzzleMain.levelTable[RotatePuzzleMain.levelIndex][2]; ++turn) {
			int index = random.nextInt(columnCount) * rowCount
					+ random.nextInt(rowCount);
			RotatablePiece puzzlePiece = pieces[index];
			puzzlePiece.setRotation(puzzlePiece.getRotation() + 90.0f);
			pieces[index].setBitmap(rotateBitmap(pieces[index]));
		}
	}

	public void initLayout() {
		try {
			// Nothing happens until the activity has put the show button into its contextHolder.
			if (RotatePuzzleMain.contextHolder.get() != null) {
				rowCount = RotatePuzzleMain.rowCount;
				columnCount = RotatePuzzleMain.columnCount;
				pieceCount = rowCount * columnCount;
				pieces = new RotatablePiece[pieceCount];
				startPoints = new Point[pieceCount];
				targetPoints = new Point[pieceCount];
				pieceBitmaps = new Bitmap[pieceCount];
				RotatePuzzleMain.previewResId = GameData.puzzleImages
						.get(RotatePuzzleMain.imageIndex
								% GameData.puzzleImages.size());
				ViewGroup.LayoutParams layoutParams = ((View) RotatePuzzleMain.contextHolder.get())
						.getLayoutParams();
				DisplayMetrics displayMetrics = RotatePuzzleMain.displayMetrics;
				screenWidth = displayMetrics.widthPixels;
				sideLength = screenWidth;
				// For example, a 1080 by 1920 screen with a 135 px button gives (1920 - 135 - 1080
				// - 0) / 2 = 352.
				topOffset = (displayMetrics.heightPixels - layoutParams.height
						- screenWidth - RotatePuzzleMain.topMargin) / 2;
				pixels = new int[screenWidth * sideLength];
				// Integer division leaves a strip unused, for example 1080 / 7 = 154 leaves 2 px.
				pieceWidth = screenWidth / columnCount;
				pieceHeight = sideLength / rowCount;
				tileBuffer = new int[pieceWidth * pieceHeight];
				loadPieces();
			}
		} catch (NullPointerException nullPointerException) {
			return;
		}
	}

	public RotatePuzzleView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		super.setFocusable(true);
		super.setFocusableInTouchMode(true);
		random = new Random();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Any exception, for example before initLayout has built the pieces, skips the rest of the
		// frame.
		try {
			canvas.drawColor(-9910820);
			for (int i = 0; i < pieceCount; ++i) {
				// The selected piece is skipped here and drawn last, so a dragged piece stays
				// above the others.
				if (i == this.selectedIndex) {
					continue;
				}
				RotatablePiece puzzlePiece = this.pieces[i];
				canvas.drawBitmap(puzzlePiece.getBitmap(), puzzlePiece.getX(),
						puzzlePiece.getY(), null);
			}
			if (rotatePending) {
				// The rotation value is advanced before isSolved runs, and the bitmap is replaced
				// after it, so the check sees the new angle.
				pieces[selectedIndex].setRotation(pieces[selectedIndex].getRotation() + 90.0f);
				rotatePending = false;

				if (isSolved()) {
					RotatePuzzleMain.solvedPending = true;
				}
				pieces[selectedIndex].setBitmap(rotateBitmap(pieces[selectedIndex]));
			}
			canvas.drawBitmap(pieces[selectedIndex].getBitmap(), pieces[selectedIndex].getX(),
					pieces[selectedIndex].getY(), null);

			return;
		} catch (Exception exception) {
			return;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		int action = motionEvent.getAction();
		int x = (int) motionEvent.getX();
		int y = (int) motionEvent.getY();
		try {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				try {
					if (touchState == 0) {
						for (int i = 0; i < pieceCount; ++i) {
							RotatablePiece puzzlePiece = pieces[i];
							// Strict comparisons mean a touch exactly on a piece's edge misses it;
							// the first piece in array order that contains the touch wins.
							if (x <= puzzlePiece.getX()
									|| x >= puzzlePiece.getX()
											+ puzzlePiece.getWidth()
									|| y <= puzzlePiece.getY()
									|| y >= puzzlePiece.getY()
											+ puzzlePiece.getHeight()) {
								continue;
							}
							selectedIndex = puzzlePiece.getIndex();
							originX = puzzlePiece.getX();
							originY = puzzlePiece.getY();
							dragOffsetX = x - originX;
							dragOffsetY = y - originY;
							touchState = 1;
							break;
						}
					}
				} catch (NullPointerException nullPointerException) {
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchState == 1) {
					pieces[selectedIndex].setX(x - dragOffsetX);
					pieces[selectedIndex].setY(y - dragOffsetY);
					break;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (touchState == 1) {
					dropIndex = selectedIndex;
					// If no other piece lies under the finger, dropIndex stays equal to
					// selectedIndex, so releasing over empty space also snaps back and rotates.
					for (int i = 0; i < pieceCount; ++i) {
						RotatablePiece puzzlePiece = pieces[i];
						if (puzzlePiece.getIndex() == selectedIndex || x <= puzzlePiece.getX()
								|| x >= puzzlePiece.getX()
										+ puzzlePiece.getWidth()
								|| y <= puzzlePiece.getY()
								|| y >= puzzlePiece.getY()
										+ puzzlePiece.getHeight()) {
							continue;
						}
						dropIndex = puzzlePiece.getIndex();
						break;
					}
					if (selectedIndex == dropIndex) {
						// released on itself: snap back and rotate
						pieces[selectedIndex].setX(originX);
						pieces[selectedIndex].setY(originY);
						rotatePending = true;
					} else if (pieces[selectedIndex].getX() == originX
							&& pieces[dropIndex].getY() == originY) {
						touchState = 0;
						break;
					} else {
						// originX and originY are passed because the dragged piece has already
						// been moved away from its old place.
						swapPieces(selectedIndex, dropIndex, originX, originY, false);
					}
					if (isSolved()) {
						RotatePuzzleMain.solvedPending = true;
					}
					touchState = 0;
					break;
				}
				break;
			}
		} catch (NullPointerException nullPointerException) {
			nullPointerException.printStackTrace();
		}
		// Every event redraws, so a dragged piece follows the finger.
		invalidate();
		return true;
	}
	
	/**
	 * Fills this class's own holder; initLayout reads RotatePuzzleMain.contextHolder instead.
	 */
	public void setContext(Context context) {
		contextHolder.set(context);
	}
}
