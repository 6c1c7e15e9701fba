package bradezo.halloween.parade.puzzle2248;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import bradezo.halloween.parade.R;
import data.GameData;

/**
 * 2248 board: the player drags through adjacent tiles (diagonals included) of equal value. On
 * release a chain of two or more becomes one tile on its last cell holding the sum rounded up to a
 * power of two, the other cells are dealt new small tiles, and the score adds the sum. When no two
 * neighbours match, the game-over picture shows for two seconds and a new game starts.
 */
public class Puzzle2248View extends View {
    static final int COLUMNS = 5;
    static final int ROWS = 8;
    /** Tile values, powers of two, indexed [row][column]. */
    final long[][] tiles = new long[ROWS][COLUMNS];
    /** The cells dragged through so far, in order, each as row * COLUMNS + column. */
    final List<Integer> chain = new ArrayList<>();
    long score;
    /** The game-over picture while it shows; touches are ignored then. */
    Bitmap result;
    Random random = new Random();
    /** Cell size and the board's top-left corner in pixels, set in onSizeChanged. */
    int cell, left, top;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final int[] COLOURS = {Color.rgb(240, 120, 40), Color.rgb(230, 60, 60), Color.rgb(200, 60, 160),
            Color.rgb(120, 80, 220), Color.rgb(50, 120, 230), Color.rgb(40, 170, 170), Color.rgb(60, 170, 70),
            Color.rgb(190, 170, 30)};

    public Puzzle2248View(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        // A board exists before the first layout; sizes come later in onSizeChanged.
        newGame();
    }

    void newGame() {
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                tiles[row][column] = deal();
            }
        }
        chain.clear();
        score = 0;
        result = null;
        invalidate();
    }

    /** A new tile: 2, 4 or 8. */
    private long deal() {
        // 2L << 0, 1 or 2 gives 2, 4 or 8.
        return 2L << random.nextInt(3);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The score line takes a tenth of the height above the board.
        cell = Math.min(w / COLUMNS, h * 9 / 10 / ROWS);
        left = (w - cell * COLUMNS) / 2;
        top = h / 10;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(30, 30, 50));
        paint.setColor(Color.WHITE);
        paint.setTextSize(top / 2f);
        canvas.drawText(getResources().getString(R.string.puzzle2248_score, score), getWidth() / 2f, top * 0.7f, paint);
        paint.setTextSize(cell / 3f);
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                float x = left + column * cell + cell / 2f;
                float y = top + row * cell + cell / 2f;
                // The colour follows the power of two, so equal tiles look alike.
                paint.setColor(COLOURS[Long.numberOfTrailingZeros(tiles[row][column]) % COLOURS.length]);
                canvas.drawRoundRect(x - cell * 0.45f, y - cell * 0.45f, x + cell * 0.45f, y + cell * 0.45f,
                        cell / 8f, cell / 8f, paint);
                // Numbers on chain tiles turn black to show the selection.
                paint.setColor(chain.contains(row * COLUMNS + column) ? Color.BLACK : Color.WHITE);
                canvas.drawText(String.valueOf(tiles[row][column]), x, y + cell / 8f, paint);
            }
        }
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(cell / 10f);
        for (int i = 1; i < chain.size(); i++) {
            int from = chain.get(i - 1), to = chain.get(i);
            canvas.drawLine(left + from % COLUMNS * cell + cell / 2f, top + from / COLUMNS * cell + cell / 2f,
                    left + to % COLUMNS * cell + cell / 2f, top + to / COLUMNS * cell + cell / 2f, paint);
        }
        if (result != null) {
            canvas.drawBitmap(result, (getWidth() - result.getWidth()) / 2f, (getHeight() - result.getHeight()) / 2f, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is ignored while the game-over picture shows, for two seconds until newGame.
        if (result != null) {
            return true;
        }
        // floor, unlike an int cast, maps a point just left of or above the board to -1 rather
        // than 0.
        int column = (int) Math.floor((event.getX() - left) / cell);
        int row = (int) Math.floor((event.getY() - top) / cell);
        // A tile is entered near its centre only, so a diagonal drag does not catch the tiles
        // beside the corner it crosses.
        boolean onTile = row >= 0 && row < ROWS && column >= 0 && column < COLUMNS
                && Math.hypot(event.getX() - left - column * cell - cell / 2f, event.getY() - top - row * cell - cell / 2f) < cell * 0.4f;
        // index only means a cell when onTile is true, and it is only used then.
        int index = row * COLUMNS + column;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down off a tile leaves the chain empty, so moves add nothing until the next
                // down.
                chain.clear();
                if (onTile) {
                    chain.add(index);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (onTile && !chain.isEmpty()) {
                    int last = chain.get(chain.size() - 1);
                    // Checked before adding, so moving back over the previous tile backtracks
                    // rather than being refused.
                    if (chain.size() > 1 && index == chain.get(chain.size() - 2)) {
                        // Going back to the tile before takes the last one out of the chain.
                        chain.remove(chain.size() - 1);
                    } else if (!chain.contains(index) && Math.abs(row - last / COLUMNS) <= 1 && Math.abs(column - last % COLUMNS) <= 1
                            && tiles[row][column] == tiles[last / COLUMNS][last % COLUMNS]) {
                        chain.add(index);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A single tile is not merged; it is just released.
                if (chain.size() >= 2) {
                    merge();
                }
                chain.clear();
                break;
        }
        // Every event redraws so the chain lines follow the finger.
        invalidate();
        return true;
    }

    private void merge() {
        // The tiles of a chain are all equal.
        long sum = tiles[chain.get(0) / COLUMNS][chain.get(0) % COLUMNS] * chain.size();
        // The sum is at least 4, because a chain has two or more tiles of at least 2 each.
        long value = 2;
        while (value < sum) {
            value *= 2;
        }
        // Every chain cell is redealt first; the last one is then overwritten. The reverse order
        // would lose the merged tile.
        for (int index : chain) {
            tiles[index / COLUMNS][index % COLUMNS] = deal();
        }
        int last = chain.get(chain.size() - 1);
        tiles[last / COLUMNS][last % COLUMNS] = value;
        // The score adds the sum before rounding: 12 for three 4s, not 16.
        score += sum;
        if (!canMove()) {
            result = GameData.gameOverBitmap;
            postDelayed(this::newGame, 2000);
        }
    }

    /** Whether some tile has a neighbour (diagonals included) of the same value. */
    private boolean canMove() {
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                // Four forward directions cover every neighbour pair once, checked from its upper
                // or left tile. (1, -1) gives the other diagonal.
                for (int[] d : new int[][]{{0, 1}, {1, -1}, {1, 0}, {1, 1}}) {
                    int r = row + d[0], c = column + d[1];
                    // No r >= 0 check is needed: every direction moves down or stays in the row.
                    if (r < ROWS && c >= 0 && c < COLUMNS && tiles[r][c] == tiles[row][column]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
