/*
 * Draws the board from RepeatMain's static fields and turns taps into moves. onDraw paints the
 * level text and calls drawCell for each grid position, which shows either the win or game-over
 * image or the character with any marker. onTouchEvent maps a tap in START to a row and column and
 * passes them through static fields to TileHandler.processTouch, which compares them with the next
 * expected step. A correct tap marks the cell and, 100 ms later through a Timer, sends a message
 * whose handler turns the cell back and sets WIN once every step is matched; a wrong tap sets
 * GAME_OVER.
 */
package bradezo.halloween.parade.repeat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import data.GameData;
import util.ScreenUtil;

public class RepeatView extends View {
    /**
     * Cleared by a wrong tap and set again by RepeatMain once the sequence has been shown; while
     * false, taps still redraw but are not checked.
     */
    public static boolean inputEnabled = true;
    /**
     * Last tapped cell, written by onTouchEvent just before processTouch reads it.
     */
    static int touchRow;
    static int touchColumn;

    /**
     * Serialises the Timer thread's send with the updates in handleMessage.
     */
    private static final Object lock = new Object();
    /**
     * Static, so the handler of the most recently built view receives every reset message; the
     * no-argument Handler binds to the looper of the constructing thread.
     */
    private static TileHandler handler;

    public RepeatView(Context context, AttributeSet attributes) {
        super(context, attributes);
        setFocusable(true);
        setFocusableInTouchMode(true);
        handler = new TileHandler();
    }

    /**
     * Arguments are column then row. Cells start below boardOffsetY: with 360 x 867 px cells,
     * column 1, row 1 starts at (360, 50 + 867).
     */
    private void drawCell(Canvas canvas, int screenCellIndX, int screenCellIndY) {
        int curLeftX = screenCellIndX * RepeatMain.cellWidth;
        int curTopY = screenCellIndY * RepeatMain.cellHeight;

        try {
            if (RepeatMain.gameState == RepeatMain.GameState.WIN) {
                // The image is centred on the screen; every cell call redraws it at the same spot,
                // hiding the board.
                int offsetX = (ScreenUtil.getDisplayMetrics(((Activity) getContext()).getWindowManager()).widthPixels - GameData.winBitmap.getWidth()) / 2;
                int offsetY = (ScreenUtil.getDisplayMetrics(((Activity) getContext()).getWindowManager()).heightPixels - GameData.winBitmap.getHeight()) / 2;

                canvas.drawBitmap(GameData.winBitmap, offsetX, offsetY, null);

            } else if (RepeatMain.gameState == RepeatMain.GameState.GAME_OVER) {
                int offsetX = (ScreenUtil.getDisplayMetrics(((Activity) getContext()).getWindowManager()).widthPixels - GameData.gameOverBitmap.getWidth()) / 2;
                int offsetY = (ScreenUtil.getDisplayMetrics(((Activity) getContext()).getWindowManager()).heightPixels - GameData.gameOverBitmap.getHeight()) / 2;

                canvas.drawBitmap(GameData.gameOverBitmap, offsetX, offsetY, null);
            } else {
                // Tall cells draw from the left edge; wide cells shift right by half of cellWidth
                // minus cellHeight, for example (400 - 300) / 2 = 50 px.
                if (RepeatMain.cellWidth < RepeatMain.cellHeight) {
                    // The marker is drawn first so the character lands on top of it.
                    if (RepeatMain.cellStates[screenCellIndY][screenCellIndX] == RepeatMain.CellState.CORRECT) {
                        canvas.drawBitmap(RepeatMain.correctBitmap, curLeftX, RepeatMain.boardOffsetY + curTopY, null);
                    } else if (RepeatMain.cellStates[screenCellIndY][screenCellIndX] == RepeatMain.CellState.INCORRECT) {
                        canvas.drawBitmap(RepeatMain.incorrectBitmap, curLeftX, RepeatMain.boardOffsetY + curTopY, null);
                    }
                    canvas.drawBitmap(RepeatMain.cellBitmaps[screenCellIndY][screenCellIndX],
                            curLeftX,
                            RepeatMain.boardOffsetY + curTopY + RepeatMain.cellHeight / 8.0f,
                            null);
                } else {
                    if (RepeatMain.cellStates[screenCellIndY][screenCellIndX] == RepeatMain.CellState.CORRECT) {
                        canvas.drawBitmap(RepeatMain.correctBitmap, curLeftX + (RepeatMain.cellWidth - RepeatMain.cellHeight) / 2.0f, RepeatMain.boardOffsetY + curTopY, null);
                    } else if (RepeatMain.cellStates[screenCellIndY][screenCellIndX] == RepeatMain.CellState.INCORRECT) {
                        canvas.drawBitmap(RepeatMain.incorrectBitmap, curLeftX + (RepeatMain.cellWidth - RepeatMain.cellHeight) / 2.0f, RepeatMain.boardOffsetY + curTopY, null);
                    }
                    canvas.drawBitmap(RepeatMain.cellBitmaps[screenCellIndY][screenCellIndX],
                            curLeftX + (RepeatMain.cellWidth - RepeatMain.cellHeight) / 2.0f,
                            RepeatMain.boardOffsetY + curTopY + RepeatMain.cellHeight / 8.0f,
                            null);
                }
            }

        } catch (NullPointerException ex) {
            Log.d("Error", "Ups");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            canvas.drawColor(Color.BLACK);
            // The text baseline sits 3 px above the board.
            canvas.drawText("Level: " + (RepeatMain.levelIndex + 1), 0.0f, RepeatMain.boardOffsetY - 3, RepeatMain.textPaint);

            for (int row = 0; row < RepeatMain.rows; ++row)
                for (int column = 0; column < RepeatMain.columns; ++column)
                    drawCell(canvas, column, row);
        } catch (Exception eException) {
            ;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taps only count once the sequence has been shown; in other states they are consumed and
        // ignored.
        if (RepeatMain.gameState != RepeatMain.GameState.START)
            return true;

        int action = event.getAction();
        int x = (int) event.getX();
        // Makes y relative to the top of the board.
        int y = (int) event.getY() - RepeatMain.boardOffsetY;

        switch (action) {
            case MotionEvent.ACTION_UP:
                try {
                    // floorDiv keeps a tap above the board negative: y = -10 with 867 px cells
                    // gives row -1, where plain division would give 0 and match row 0.
                    touchRow = Math.floorDiv(y, RepeatMain.cellHeight);
                    touchColumn = x / RepeatMain.cellWidth;

                    RepeatView.TileHandler.processTouch();
                } catch (ArrayIndexOutOfBoundsException ex) {
                }
                invalidate();
                break;
        }
        return true;
    }

    // Checks a tap against the expected sequence; a correct tile is
    // reset by a message sent 100 ms later.
    static class TileHandler extends Handler {
        /**
         * retryCount is the index of the next expected step; a correct tap advances it, while a
         * wrong one ends the round and resets it for RepeatMain's tick count.
         */
        public static void processTouch() {
            try {
                if (RepeatView.inputEnabled) {
                    final int row = RepeatMain.sequencePoints[RepeatMain.retryCount].x;
                    final int col = RepeatMain.sequencePoints[RepeatMain.retryCount].y;

                    if (row == touchRow && col == touchColumn) {
                        RepeatMain.retryCount++;
                        RepeatMain.cellStates[RepeatView.touchRow][RepeatView.touchColumn] = RepeatMain.CellState.CORRECT;

                        final TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    synchronized (lock) {
                                        handler.sendMessage(handler.obtainMessage(0, row, col));
                                    }
                                } catch (Exception eException) {
                                }
                            }
                        };
                        // A non-daemon Timer thread is made for each correct tap. Its task only
                        // sends a message with the tapped cell so the reset runs on the handler's
                        // looper.
                        Timer timer = new Timer(false);
                        timer.schedule(task, 100);
                    } else {
                        // Input stays off until RepeatMain has flashed the sequence again.
                        RepeatMain.gameState = RepeatMain.GameState.GAME_OVER;
                        RepeatView.inputEnabled = false;
                        RepeatMain.retryCount = 0;
                    }
                }
                // Redraws on every tap, whether or not it was checked.
                RepeatView puzzle =  (RepeatView) RepeatMain.viewHolder.get();
                Objects.requireNonNull(puzzle).invalidate();
            } catch (Exception eException) {
            }
        }

        /**
         * The win check lives here, so WIN is set about 100 ms after the last correct tap, once
         * its cell has turned back.
         */
        @Override
        public void handleMessage(Message msg) {
            synchronized (lock) {
                // Resets the cell of the correct tap that sent the message: row in arg1, column in
                // arg2.
                RepeatMain.cellStates[msg.arg1][msg.arg2] = RepeatMain.CellState.FACE;
                RepeatView puzzle = (RepeatView) RepeatMain.viewHolder.get();
                Objects.requireNonNull(puzzle).invalidate();

                // Did the game finish?
                if (RepeatMain.retryCount == RepeatMain.sequenceLengths[RepeatMain.levelIndex]) {
                    RepeatMain.gameState = RepeatMain.GameState.WIN;
                    // Reset to 0 so RepeatMain's count of WIN ticks starts fresh.
                    RepeatMain.retryCount = 0;
                }
            }
        }
    }
}
