package bradezo.halloween.parade.gomoku;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import bradezo.halloween.parade.R;
import data.GameData;

/**
 * Gomoku board: a tap on an empty cell places the stone of the player to move; five or more in a
 * row across, down or diagonally wins. The win picture (or, on a full board, the game-over
 * picture) shows for two seconds, then a new game starts.
 */
public class GomokuView extends View {
    static final int SIZE = 15;
    /** Stones indexed [row][column]: 0 empty, 1 black, 2 white. */
    final int[][] board = new int[SIZE][SIZE];
    /** The player to move, 1 (black, who starts) or 2 (white). */
    int player = 1;
    /**
     * Stones placed since the new game; reaching SIZE * SIZE with no winner ends the game in a
     * draw.
     */
    int stones;
    /** The picture shown at the end of a game; taps are ignored while it shows. */
    Bitmap result;
    /** Cell size and the board's top-left corner in pixels, set in onSizeChanged. */
    int cell, left, top;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GomokuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(20 * getResources().getDisplayMetrics().density);
    }

    void newGame() {
        for (int[] row : board) {
            Arrays.fill(row, 0);
        }
        player = 1;
        stones = 0;
        result = null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The turn line takes twice the text size above the board.
        int header = (int) (paint.getTextSize() * 2);
        // The board is SIZE cells square and fits below the header. With w 1080, h 1920 and a text
        // size of 52.5, the header is 105 and the cell is min(1080, 1815) / 15 = 72.
        cell = Math.min(w, h - header) / SIZE;
        left = (w - cell * SIZE) / 2;
        top = header;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(220, 180, 100));
        paint.setColor(Color.BLACK);
        canvas.drawText(getResources().getString(R.string.gomoku_turn), left, paint.getTextSize() * 1.4f, paint);
        // Stones sit on the crossings of lines drawn through the cell centres.
        for (int i = 0; i < SIZE; i++) {
            float c = i * cell + cell / 2f;
            canvas.drawLine(left + cell / 2f, top + c, left + SIZE * cell - cell / 2f, top + c, paint);
            canvas.drawLine(left + c, top + cell / 2f, left + c, top + SIZE * cell - cell / 2f, paint);
        }
        // The stone of the player to move is drawn one text size right of the turn text.
        drawStone(canvas, player, left + paint.measureText(getResources().getString(R.string.gomoku_turn)) + paint.getTextSize(),
                paint.getTextSize());
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                if (board[row][column] != 0) {
                    drawStone(canvas, board[row][column], left + column * cell + cell / 2f, top + row * cell + cell / 2f);
                }
            }
        }
        // The result is drawn last, so it covers the board.
        if (result != null) {
            canvas.drawBitmap(result, (getWidth() - result.getWidth()) / 2f, (getHeight() - result.getHeight()) / 2f, null);
        }
    }

    private void drawStone(Canvas canvas, int stone, float x, float y) {
        paint.setColor(stone == 1 ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(x, y, cell * 0.45f, paint);
        // Paint is left black for the lines and text drawn next.
        paint.setColor(Color.BLACK);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The checks against left and top are needed because the int cast truncates toward zero. A
        // tap a little left of the board would otherwise land in column 0.
        if (event.getAction() == MotionEvent.ACTION_UP && result == null && event.getX() >= left && event.getY() >= top) {
            int column = (int) (event.getX() - left) / cell;
            int row = (int) (event.getY() - top) / cell;
            if (row < SIZE && column < SIZE && board[row][column] == 0) {
                board[row][column] = player;
                stones++;
                if (fiveInRow(row, column)) {
                    result = GameData.winBitmap;
                } else if (stones == SIZE * SIZE) {
                    result = GameData.gameOverBitmap;
                } else {
                    // 3 - player swaps 1 and 2. At the end of a game the player is kept, so the
                    // turn stone shows the winner.
                    player = 3 - player;
                }
                if (result != null) {
                    // The board stays frozen behind result until newGame runs two seconds later.
                    postDelayed(this::newGame, 2000);
                }
                invalidate();
            }
        }
        // Every event is consumed, or the view would not receive the ACTION_UP that follows a
        // down.
        return true;
    }

    /** Whether the stone just placed at row, column ends a line of five or more of its player's stones. */
    private boolean fiveInRow(int row, int column) {
        int[][] directions = {{0, 1}, {1, 0}, {1, 1}, {1, -1}};
        for (int[] d : directions) {
            // The placed stone counts once, plus its run each way: two to the left and two to the
            // right give 1 + 2 + 2 = 5.
            if (1 + count(row, column, d[0], d[1]) + count(row, column, -d[0], -d[1]) >= 5) {
                return true;
            }
        }
        return false;
    }

    /** The player's stones next to row, column going one way, not counting the cell itself. */
    private int count(int row, int column, int dRow, int dColumn) {
        int n = 0;
        for (int r = row + dRow, c = column + dColumn;
             r >= 0 && r < SIZE && c >= 0 && c < SIZE && board[r][c] == player; r += dRow, c += dColumn) {
            n++;
        }
        return n;
    }
}
