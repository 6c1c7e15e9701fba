/*
 * Draws a square picture split into a grid of tiles, each turned by one to three quarter turns,
 * and lets the player tap a tile to turn it a further quarter. setupBoard reads grid size, picture
 * and screen metrics from RotateMain's statics, sizes the buffers and calls splitBoard. splitBoard
 * cuts the scaled picture into tile bitmaps, wraps them in RotatablePiece objects and calls
 * scramble. onTouchEvent only records which tile was tapped and asks for a rotation; onDraw
 * performs it, checks isSolved and sets RotateMain.levelSolved.
 */
package bradezo.halloween.parade.rotate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import data.GameData;

import java.util.Random;

import util.RotatablePiece;

public class RotateView extends View {

    /**
     * Set by onTouchEvent on a tap and consumed by the next onDraw, which does the actual
     * rotation.
     */
    public boolean rotateRequested = false;
    /**
     * Tile last pressed; onDraw draws it after all the others so it sits on top.
     */
    int selectedIndex;
    int dragOffsetX;
    int dragOffsetY;
    /**
     * Tile under the finger on release; it stays equal to selectedIndex when the release is over
     * the same tile or over no other tile.
     */
    int dropIndex;
    /**
     * Holds TOUCH_DRAG from a press on a tile until the release; presses that arrive while in
     * TOUCH_DRAG are ignored.
     */
    int touchState = TOUCH_IDLE;
    public static final ThreadLocal<Context> contextHolder = new ThreadLocal<>();
    Bitmap[] tileBitmaps;
    int[] boardPixels;
    int[] tilePixels;
    /**
     * Board height in pixels, set equal to the screen width so the board is square.
     */
    static int boardSize;
    /**
     * Y of the board's top edge; it is added to the y of each tile's origin.
     */
    static int boardTop;
    int boardWidth;
    int rows;
    int columns;
    /**
     * Equals rows * columns and is the length of pieces, tileBitmaps, pieceOrigins and
     * pieceTargets, which are filled in row-major order.
     */
    int pieceCount;
    /**
     * Integer division of the board side by the tile count, so 720 / 7 gives 102 and the last 6
     * pixel columns and rows of the scaled picture are left out.
     */
    int tileHeight;
    int tileWidth;
    private RotatablePiece[] pieces;
    private Point[] pieceOrigins;
    private Point[] pieceTargets;
    Random random;

    private static final int TOUCH_IDLE = 0;
    private static final int TOUCH_DRAG = 1;
    /**
     * Tile position at the press, written back on release.
     */
    int dragStartY;
    int dragStartX;

    public RotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
        random = new Random();
    }

    /**
     * Solved only when every piece's stored rotation is exactly 0; rotation values are kept as a
     * running total, so this relies on RotatablePiece wrapping them back to 0.
     */
    private boolean isSolved() {
        for (int i = 0; i < this.pieceCount; ++i) {
            if (pieces[i].getRotation() != 0.0f) return false;
        }
        return true;
    }

    /**
     * Returns a new bitmap of the piece's current image turned 90 degrees with filtering; the
     * matrix form of createBitmap sizes the result to the turned image. onDraw uses it after each
     * tap.
     */
    public static Bitmap rotateBitmapQuarter(RotatablePiece piece) {
        Bitmap src = piece.getBitmap();
        Matrix matrix = new Matrix();
        matrix.postRotate(90.0f);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Same as the quarter turn but by any angle; scramble passes 90, 180 or 270.
     */
    public static Bitmap rotateBitmap(RotatablePiece piece, float degrees) {
        Bitmap src = piece.getBitmap();
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Decodes RotateMain.currentImageResId, scales it to the board and reads every pixel into
     * boardPixels. It then copies each tile into tilePixels line by line and builds an RGB_565
     * bitmap from it. A null decode returns early, and any exception is printed, leaving the
     * pieces partly built.
     */
    private void splitBoard() {
        // Both indexes go back to 0 so drawing and touch handling start from tile 0 on the new
        // board.
        selectedIndex = dropIndex = 0;
        RotatablePiece.reset();
        try {
            Bitmap resource = BitmapFactory.decodeResource(getResources(), RotateMain.currentImageResId);
            if (resource == null) return;
            Bitmap scaled = Bitmap.createScaledBitmap(resource, boardWidth, boardSize, true);
            // A picture already of the board's size comes back as the same bitmap.
            if (scaled != resource) resource.recycle();
            scaled.getPixels(boardPixels, 0, boardWidth, 0, 0, boardWidth, boardSize);
            scaled.recycle();
            int pieceIndex = 0;
            for (int row = 0; row < rows; ++row) {
                for (int col = 0; col < columns; ++col) {
                    pieceIndex = columns * row + col;
                    // Offset of the tile's top-left pixel in the row-major board buffer; with
                    // boardWidth 720 and 180x180 tiles, column 1 of row 2 starts at 1*180 +
                    // 2*180*720 = 259380. Each copied line then moves on by boardWidth.
                    int srcIndex = col * tileWidth + row * tileHeight * boardWidth;
                    int destIndex = 0;
                    for (int line = 0; line < tileHeight; ++line) {
                        System.arraycopy(boardPixels, srcIndex, tilePixels, destIndex, tileWidth);
                        destIndex += tileWidth;
                        srcIndex += boardWidth;
                    }
                    tileBitmaps[pieceIndex] = Bitmap.createBitmap(tilePixels, tileWidth, tileHeight, Bitmap.Config.RGB_565);
                    // The tile's place on screen, shifted down by boardTop; the same Point is
                    // stored as both origin and target.
                    Point origin = new Point();
                    origin.x = col * tileWidth;
                    origin.y = boardTop + row * tileHeight;
                    pieceOrigins[pieceIndex] = origin;
                    pieceTargets[pieceIndex] = origin;
                }
            }
            for (int i = 0; i < pieceCount; ++i) {
                pieces[i] = new RotatablePiece(tileBitmaps[i], pieceOrigins[i], pieceTargets[i]);
            }
            // Runs only after every piece exists, because it reads each entry of pieces.
            scramble();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recycles every tile bitmap and piece and drops all buffers; called from
     * RotateMain.onDestroy, and it relies on rows and columns still matching the arrays.
     */
    public void release() {
        boardPixels = null;
        tilePixels = null;
        pieceOrigins = null;
        pieceTargets = null;
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < columns; ++col) {
                int idx = columns * row + col;
                Bitmap bmp = tileBitmaps[idx];
                if (bmp != null) {
                    bmp.recycle();
                    tileBitmaps[idx] = null;
                }
                RotatablePiece piece = pieces[idx];
                if (piece != null) {
                    piece.recycle();
                    pieces[idx] = null;
                }
            }
        }
        tileBitmaps = null;
        pieces = null;
        random = null;
    }

    /**
     * Adds 1 to 3 quarter turns to each piece and turns its bitmap to match, so every tile starts
     * 90, 180 or 270 degrees away from where it was; with 2 steps the rotation grows by 180 and
     * the bitmap turns 180 degrees.
     */
    public void scramble() {
        for (int col = 0; col < columns; ++col) {
            for (int row = 0; row < rows; ++row) {
                int steps = random.nextInt(3) + 1;
                int idx = rows * col + row;
                RotatablePiece piece = pieces[idx];
                piece.setRotation(piece.getRotation() + steps * 90);
                piece.setBitmap(rotateBitmap(piece, steps * 90));
            }
        }
    }

    /**
     * Reads the grid size and picks the picture as imageIndex modulo the picture count. It makes
     * the board square at the screen width, allocates buffers for it and splits it. A
     * NullPointerException, such as displayMetrics not yet being set, leaves the board unbuilt.
     */
    public void setupBoard() {
        try {
            View showButton = RotateMain.viewHolder.get();
            if (showButton == null) return;
            rows = RotateMain.gridRows;
            columns = RotateMain.gridColumns;
            pieceCount = rows * columns;

            pieces = new RotatablePiece[pieceCount];
            pieceOrigins = new Point[pieceCount];
            pieceTargets = new Point[pieceCount];
            tileBitmaps = new Bitmap[pieceCount];

            RotateMain.currentImageResId = GameData.puzzleImages.get(RotateMain.imageIndex % GameData.puzzleImages.size());

            int offset = RotateMain.topMargin;
            ViewGroup.LayoutParams lp = showButton.getLayoutParams();
            int boardHeight = RotateMain.displayMetrics.widthPixels;
            boardWidth = boardHeight;
            boardSize = boardHeight;
            // Centres the board in the height left after the preview button and the top margin,
            // e.g. (1280 - 90 - 720 - 0) / 2 = 235.
            boardTop = (RotateMain.displayMetrics.heightPixels - lp.height - boardHeight - offset) / 2;

            boardPixels = new int[boardWidth * boardSize];
            tileWidth = boardWidth / columns;
            tileHeight = boardSize / rows;
            tilePixels = new int[tileWidth * tileHeight];

            splitBoard();
        } catch (NullPointerException ignored) {
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            canvas.drawColor(0xFF68C5DC);
            // Every tile except the selected one is drawn first, so the selected tile, drawn last,
            // stays on top.
            for (int i = 0; i < this.pieceCount; ++i) {
                if (i != this.selectedIndex) {
                    RotatablePiece p = pieces[i];
                    canvas.drawBitmap(p.getBitmap(), p.getX(), p.getY(), null);
                }
            }
            // A tap's rotation is applied here: the rotation grows by 90 before isSolved runs, and
            // isSolved reads only rotation values, so turning the bitmap afterwards does not
            // change the result. Exceptions, such as pieces not yet existing, are swallowed,
            // leaving only the background colour.
            if (this.rotateRequested) {
                RotatablePiece p = pieces[selectedIndex];
                p.setRotation(p.getRotation() + 90.0f);
                this.rotateRequested = false;
                if (this.isSolved()) {
                    RotateMain.levelSolved = true;
                }
                p.setBitmap(rotateBitmapQuarter(p));
            }
            RotatablePiece selected = pieces[selectedIndex];
            canvas.drawBitmap(selected.getBitmap(), selected.getX(), selected.getY(), null);
        } catch (Exception ignored) {
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int touchX = (int) event.getX();
        int touchY = (int) event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN -> {
                try {
                    if (this.touchState == TOUCH_IDLE) {
                        for (int i = 0; i < this.pieceCount; ++i) {
                            RotatablePiece p = pieces[i];
                            if ((touchX > p.getX()) && (touchX < p.getX() + p.getWidth())) {
                                if ((touchY > p.getY()) && (touchY < p.getY() + p.getHeight())) {
                                    this.selectedIndex = p.getIndex();
                                    this.dragStartX = p.getX();
                                    this.dragStartY = p.getY();
                                    this.dragOffsetX = (touchX - this.dragStartX);
                                    this.dragOffsetY = (touchY - this.dragStartY);
                                    this.touchState = TOUCH_DRAG;
                                    break;
                                }
                            }
                        }
                    }
                } catch (NullPointerException ignored) {
                }
            }
            case MotionEvent.ACTION_UP -> {
                if (this.touchState == TOUCH_DRAG) {
                    this.dropIndex = this.selectedIndex;
                    for (int i = 0; i < this.pieceCount; ++i) {
                        RotatablePiece p = pieces[i];
                        if (p.getIndex() != this.selectedIndex) {
                            if ((touchX > p.getX()) && (touchX < p.getX() + p.getWidth())) {
                                if ((touchY > p.getY()) && (touchY < p.getY() + p.getHeight())) {
                                    this.dropIndex = p.getIndex();
                                    break;
                                }
                            }
                        }
                    }
                    if (this.selectedIndex == this.dropIndex) {
                        this.pieces[selectedIndex].setX(this.dragStartX);
                        this.pieces[selectedIndex].setY(this.dragStartY);
                        this.rotateRequested = true;
                    }
                    this.touchState = TOUCH_IDLE;
                }
            }
        }
        invalidate();
        return true;
    }

    /**
     * Stores the context for the calling thread only.
     */
    public void setContext(Context context) {
        contextHolder.set(context);
    }
}
