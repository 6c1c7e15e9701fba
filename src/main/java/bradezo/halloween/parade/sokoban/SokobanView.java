package bradezo.halloween.parade.sokoban;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import data.GameData;

/**
 * Draws the board from SokobanMain's static state and turns taps and swipes into one-cell moves.
 */
public class SokobanView extends View {
    private float downX;
    private float downY;

    public SokobanView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Side of a square cell: the board fills the width or the height below the level text. */
    public int cellSize() {
        // Uses cells[0].length because loadLevel pads every row to the same length. For example,
        // width 1000 with 8 columns gives 125, and height 1030 with a 30 header and 10 rows gives
        // 100, so the cell side is 100.
        return Math.min(getWidth() / SokobanMain.cells[0].length,
                (getHeight() - SokobanMain.headerHeight) / SokobanMain.cells.length);
    }

    private Rect cellRect(int row, int column) {
        int size = cellSize();
        int top = SokobanMain.headerHeight + row * size;
        return new Rect(column * size, top, (column + 1) * size, top + size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        // The background is stretched over the whole view, header included.
        canvas.drawBitmap(SokobanMain.backgroundBitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
        // The baseline sits 3 px above the bottom of the header, so the text stays inside it.
        canvas.drawText("Level: " + (SokobanMain.levelIndex + 1), 0, SokobanMain.headerHeight - 3, SokobanMain.textPaint);
        // While a level is won, only the win picture is drawn, centred, and the board is hidden.
        if (SokobanMain.won) {
            canvas.drawBitmap(GameData.winBitmap, (getWidth() - GameData.winBitmap.getWidth()) / 2f,
                    (getHeight() - GameData.winBitmap.getHeight()) / 2f, null);
            return;
        }
        for (int r = 0; r < SokobanMain.cells.length; r++)
            for (int c = 0; c < SokobanMain.cells[r].length; c++) {
                if (SokobanMain.cells[r][c] == '#')
                    canvas.drawBitmap(SokobanMain.wallBitmap, null, cellRect(r, c), null);
                else if (SokobanMain.cells[r][c] == '.')
                    canvas.drawBitmap(SokobanMain.targetBitmap, null, cellRect(r, c), null);
                if (SokobanMain.boxes[r][c])
                    canvas.drawBitmap(SokobanMain.boxBitmap, null, cellRect(r, c), null);
            }
        // The player is drawn last, over a target or the floor.
        canvas.drawBitmap(SokobanMain.playerBitmap, null, cellRect(SokobanMain.playerRow, SokobanMain.playerColumn), null);
    }

    /**
     * A swipe moves the player one cell in its main direction. A short stroke is a tap, which
     * moves one cell from the player towards the tapped point; a tap on the player does nothing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A stroke shorter than half a cell in both axes counts as a tap.
            float half = cellSize() / 2f;
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            if (Math.abs(dx) < half && Math.abs(dy) < half) {
                Rect player = cellRect(SokobanMain.playerRow, SokobanMain.playerColumn);
                dx = event.getX() - player.exactCenterX();
                dy = event.getY() - player.exactCenterY();
            }
            // A tap within half a cell of the player's centre is ignored.
            if (Math.abs(dx) < half && Math.abs(dy) < half)
                return true;
            // The larger axis decides the direction. A tie moves vertically.
            if (Math.abs(dx) > Math.abs(dy))
                ((SokobanMain) getContext()).move(0, dx > 0 ? 1 : -1);
            else
                ((SokobanMain) getContext()).move(dy > 0 ? 1 : -1, 0);
        }
        return true;
    }
}
