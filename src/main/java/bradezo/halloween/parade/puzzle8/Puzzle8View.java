/*
 * Draws the sliding-picture board and handles taps on it. initBoard reads the grid size and
 * picture from Puzzle8Main's static fields and sizes the board to the screen width and the height
 * left above the preview button. splitImage then cuts the scaled picture into one bitmap per cell,
 * and shuffle mixes them with random legal slides. A tap slides the tapped tile into the
 * neighbouring gap through canSlide and swapTiles, and checkSolved sets Puzzle8Main.solved when
 * every tile is home.
 */
package bradezo.halloween.parade.puzzle8;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import data.GameData;

import java.util.Objects;
import java.util.Random;

import bradezo.halloween.parade.Start;

import util.PuzzlePiece;

public class Puzzle8View extends View {
    public static final ThreadLocal contextHolder = new ThreadLocal();
    static int viewHeight;
    Random random;
    int pixels[];
    Bitmap cellBitmaps[];
    private Point[] positions;
    private Point targetPositions[];
    int emptyValue;
    /**
     * Array slot of the gap, whose tile index equals emptyValue (cellCount - 1) and which onDraw
     * skips; canSlide overwrites it before each slide.
     */
    int emptyIndex;
    int rows;
    int columns;
    int cellCount;
    int viewWidth;
    int cellWidth;
    int cellHeight;
    int cellPixels[];
    private PuzzlePiece tiles[];

    public Puzzle8View(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.random = new Random();
    }

    /**
     * True only if every tile's coordinates equal its home coordinates; a null tile counts as
     * unsolved.
     */
    private boolean checkSolved() {
        boolean result = true;
        try {
            for (int i = 0; i < cellCount; ++i) {
                PuzzlePiece puzzlePiece = tiles[i];
                if (puzzlePiece.getX() == puzzlePiece.getCorrectX() && puzzlePiece.getY() == puzzlePiece.getCorrectY()) continue;
                return false;
            }
        } catch (NullPointerException nullPointerException) {
            result = false;
        }
        return result;
    }

    /**
     * Cells are numbered row by row, index = row * columns + col, and each cell's home is its
     * top-left corner in that grid. A picture that fails to decode leaves the board without tiles.
     */
    private void splitImage() {
        PuzzlePiece.reset();
        try {
            Bitmap source = BitmapFactory.decodeResource(this.getResources(), Puzzle8Main.imageResId);
            if (source != null) {
                Bitmap bitmap = Bitmap.createScaledBitmap(source, this.viewWidth, viewHeight, true);
                // A picture already of the board's size comes back as the same bitmap.
                if (bitmap != source) {
                    source.recycle();
                }
                int index;
                bitmap.getPixels(this.pixels, 0, this.viewWidth, 0, 0, this.viewWidth, viewHeight);
                bitmap.recycle();
                for (int row = 0; row < rows; ++row) {
                    for (int col = 0; col < columns; ++col) {
                        index = row * columns + col;
                        // Offset of the cell's first pixel, e.g. col 1, row 2 with cellWidth 360,
                        // cellHeight 466 and viewWidth 1080 gives 360 + 2 * 466 * 1080 = 1006920;
                        // each later line is one viewWidth further on.
                        int srcOffset = col * this.cellWidth + row * this.cellHeight * this.viewWidth;
                        int dstOffset = 0;
                        for (int i = 0; i < cellHeight; ++i) {
                            System.arraycopy(this.pixels, srcOffset, this.cellPixels, dstOffset, this.cellWidth);
                            dstOffset += this.cellWidth;
                            srcOffset += this.viewWidth;
                        }
                        this.cellBitmaps[index] = Bitmap.createBitmap(this.cellPixels, this.cellWidth, this.cellHeight, Bitmap.Config.RGB_565);
                        Point point = new Point();
                        point.x = col * this.cellWidth;
                        point.y = row * this.cellHeight;
                        this.positions[index] = point;
                        this.targetPositions[index] = point;
                    }
                }
                for (index = 0; index < cellCount; ++index) {
                    this.tiles[index] = new PuzzlePiece(this.cellBitmaps[index], this.positions[index], this.targetPositions[index]);
                }
                this.shuffle();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Swaps two slots and then trades their coordinates, so each slot keeps its screen spot while
     * the tiles move. E.g. with the gap in slot 0 at (0,0) and a tile in slot 1 at (360,0), after
     * swapTiles(0,1) slot 0 holds that tile at (0,0).
     */
    private void swapTiles(int first, int second) {
        Point point = new Point();
        PuzzlePiece puzzlePiece = this.tiles[first];
        this.tiles[first] = this.tiles[second];
        this.tiles[second] = puzzlePiece;
        point.x = this.tiles[first].getX();
        point.y = this.tiles[first].getY();
        this.tiles[first].setX(this.tiles[second].getX());
        this.tiles[first].setY(this.tiles[second].getY());
        this.tiles[second].setX(point.x);
        this.tiles[second].setY(point.y);
    }

    public void recycle() {
        this.pixels = null;
        this.cellPixels = null;
        this.positions = null;
        this.targetPositions = null;
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < columns; ++j) {
                int index = i * columns + j;
                if (this.cellBitmaps[index] != null) {
                    this.cellBitmaps[index].recycle();
                    this.cellBitmaps[index] = null;
                }
                if (this.tiles[index] == null) continue;
                this.tiles[index].recycle();
                this.tiles[index] = null;
            }
        }
        this.cellBitmaps = null;
        this.tiles = null;
        this.random = null;
    }

    /**
     * Makes 100 successful slides, each from a random board point turned into a cell just as a tap
     * is. Only legal moves from the solved picture are made, so the puzzle stays solvable; points
     * with no neighbouring gap do not count.
     */
    public void shuffle() {
        int moves = 0;
        while (moves < 100) {
            int randomX = this.random.nextInt(this.viewWidth);
            int randomY = this.random.nextInt(viewHeight);
            int col = randomX / this.cellWidth;
            int row = (randomY - Puzzle8Main.topOffset) / this.cellHeight;
            if (this.canSlide(col, row)) {
                this.swapTiles(this.emptyIndex, row * columns + col);
                this.emptyIndex = row * columns + col;
                ++moves;
            }
        }
    }

    /**
     * Returns early until Puzzle8Main stores the preview view, whose height sets viewHeight =
     * usableHeight - preview height - topOffset. E.g. 2000 - 135 - 0 = 1865; with 4 rows
     * cellHeight is 466, leaving one pixel row unused, and 3 columns on a 1080-wide screen give
     * cellWidth 360.
     */
    public void initBoard() {
        try {
            if (Puzzle8Main.contextHolder.get() == null) {
                return;
            }
            this.rows = Puzzle8Main.rows;
            this.columns = Puzzle8Main.columns;
            this.cellCount = this.columns * this.rows;
            this.emptyValue = this.cellCount - 1;
            this.tiles = new PuzzlePiece[this.cellCount];
            this.positions = new Point[this.cellCount];
            this.targetPositions = new Point[this.cellCount];
            this.cellBitmaps = new Bitmap[this.cellCount];
            Puzzle8Main.imageResId = GameData.puzzleImages.get(Puzzle8Main.roundIndex % GameData.puzzleImages.size());
            View view = (View) Puzzle8Main.contextHolder.get();
            Objects.requireNonNull(view);
            viewHeight = Start.usableHeight - view.getLayoutParams().height - Puzzle8Main.topOffset;
            this.viewWidth = Puzzle8Main.screenMetrics.widthPixels;
            this.pixels = new int[this.viewWidth * viewHeight];
            this.cellWidth = this.viewWidth / columns;
            this.cellHeight = viewHeight / rows;
            this.cellPixels = new int[this.cellWidth * this.cellHeight];
            this.splitImage();
        } catch (NullPointerException nullPointerException) {
        }
    }

    // Looks for the empty tile next to the given cell and stores its index in emptyIndex.
    boolean canSlide(int col, int row) {
        // Cells past the right or bottom edge are rejected; neighbours are checked left, right,
        // up, then down, and the first gap found is used.
        if (col >= this.columns || row >= this.rows) return false;
        try {
            if (col > 0) {
                if (this.emptyValue == this.tiles[row * this.columns + col - 1].getIndex()) {
                    this.emptyIndex = row * this.columns + col - 1;
                    return true;
                }
            }
            if (col < this.columns - 1) {
                if (this.emptyValue == this.tiles[row * this.columns + col + 1].getIndex()) {
                    this.emptyIndex = row * this.columns + col + 1;
                    return true;
                }
            }
            if (row > 0) {
                if (this.emptyValue == this.tiles[(row - 1) * this.columns + col].getIndex()) {
                    this.emptyIndex = (row - 1) * this.columns + col;
                    return true;
                }
            }
            if (row < this.rows - 1) {
                if (this.emptyValue == this.tiles[(row + 1) * this.columns + col].getIndex()) {
                    this.emptyIndex = (row + 1) * this.columns + col;
                    return true;
                }
            }
        } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
            arrayIndexOutOfBoundsException.printStackTrace();
        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // Paints black, then draws each tile at its own coordinates; while cellCount is 0 only
            // the black shows, and drawing errors are dropped.
            canvas.drawColor(0xFF_00_00_00);
            for (int i = 0; i < this.cellCount; ++i) {
                PuzzlePiece puzzlePiece = this.tiles[i];
                if (puzzlePiece.getIndex() == this.emptyValue) continue;
                canvas.drawBitmap(puzzlePiece.getBitmap(), puzzlePiece.getX(), puzzlePiece.getY(), null);
            }
        } catch (Exception exception) {
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Returns true for every event so the rest of the gesture keeps arriving, and redraws
        // after each one.
        int action = motionEvent.getAction();
        int x = (int)motionEvent.getX();
        int y = (int)motionEvent.getY();
        // A tile moves only when the finger lifts, and the board is checked for a solution after
        // every release.
        if (action == MotionEvent.ACTION_UP) {
            int col = x / this.cellWidth;
            // A touch outside the board can give a row or column beyond the grid; canSlide then
            // returns false.
            int row = (y - Puzzle8Main.topOffset) / this.cellHeight;
            try {
                if (this.canSlide(col, row)) {
                    // The gap trades places with the tapped tile, and the tapped cell becomes the
                    // new gap.
                    this.swapTiles(this.emptyIndex, row * columns + col);
                    this.emptyIndex = row * columns + col;
                }
            } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
                arrayIndexOutOfBoundsException.printStackTrace();
            }
            if (this.checkSolved()) {
                Puzzle8Main.solved = true;
            }
        }
        this.invalidate();
        return true;
    }

    /**
     * Fills this class's own holder; initBoard reads Puzzle8Main.contextHolder, not this one.
     */
    public void setContext(Context context) {
        contextHolder.set(context);
    }
}
