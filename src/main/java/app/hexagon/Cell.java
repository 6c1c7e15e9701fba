package app.hexagon;

import android.content.Context;
import android.graphics.Color;

import data.GameData;

import bradezo.halloween.parade.R;

/**
 * One hex of the board or of a block: its colour and its state.
 */
public class Cell {
    // White like the view's background, so an empty block cell is not seen.
    private int color = Color.WHITE;
    /**
     * A new cell is INVISIBLE and white; only reset gives it the empty-cell colour of the board.
     */
    private GameData.CellState state = GameData.CellState.INVISIBLE;

    public Cell(Context context) {
    }

    public GameData.CellState getState() {
        return state;
    }

    public void setState(GameData.CellState state) {
        this.state = state;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Off the hex grid or off the board. */
    public boolean isGone() {
        return state == GameData.CellState.GONE;
    }

    /** On the hex grid. */
    public boolean isValid() {
        // Everything but GONE counts as valid, so an empty INVISIBLE cell and a filled one are
        // both on the grid.
        return !isGone();
    }

    /** Holds a placed block's colour. */
    public boolean isFilled() {
        return state == GameData.CellState.STATE_HAS_COLOR;
    }

    /** Makes this an empty board cell. */
    public void reset(Context context) {
        // A reset clears any placed colour along with the state.
        state = GameData.CellState.INVISIBLE;
        color = context.getResources().getColor(R.color.hex_empty_cell);
    }
}
