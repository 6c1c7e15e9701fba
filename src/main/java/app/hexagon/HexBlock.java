/*
 * Builds one draggable game piece. It takes a 0/1 shape for the level from ShapeGenerator, wraps
 * each position in a Cell, and gives every filled cell the same random colour. Each empty position
 * becomes INVISIBLE or GONE by a checkerboard parity, anchored at the first row whose first column
 * is filled.
 */
package app.hexagon;

import android.content.Context;

import data.GameData;

import java.util.Random;

public class HexBlock {
    public int cols;
    public int rows;

    public int color;

    public Cell[][] cells;

    public int filledCount;

    /**
     * Builds a random shape for the level in a random colour, with the alpha channel fixed at fully
     * opaque.
     */
    public HexBlock(Context context, int level) {
        int[][] shape = ShapeGenerator.generate(level);

        Random createBlockRandom = new Random();
        // nextInt(255) yields 0 to 254, so each colour channel stays below full intensity. The top
        // byte is set to 0xFF for alpha.
        int rgb = (0xFF << 24)
                | (createBlockRandom.nextInt(255)) << 16
                | ((createBlockRandom.nextInt(255)) << 8);
        color = rgb | (createBlockRandom.nextInt(255));
        rows = shape.length;
        // The shape must have at least one row; cols is taken from row 0, so the rows are treated
        // as equal in length.
        cols = shape[0].length;

        filledCount = 0;
        cells = new Cell[rows][cols];

        // 取第一个有效的行数，根据第一个行的奇偶数，根据奇偶数来判断列是否有效
        int evenFirstIndex = 0;
        // Example: if rows 0 and 1 start with 0 and row 1 has shape[1][0] != 0, evenFirstIndex
        // becomes 1. Empty cells with odd (col+row) are then INVISIBLE and even ones are GONE. If
        // no row starts filled, the value stays 0.
        for (int row = 0; row < rows; row++) {
            if (shape[row][0] != 0) {
                evenFirstIndex = row % 2;
                break;
            }
        }

        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                Cell cell = new Cell(context);

                if (shape[row][col] != 0) {
                    filledCount++;

                    cell.setState(GameData.CellState.STATE_HAS_COLOR);
                    cell.setColor(color);
                } else {
                    // Filled cells are not checked against this parity; only empty positions are
                    // split into INVISIBLE and GONE by it.
                    int oddEvenIndex = (col + row) % 2;
                    if (oddEvenIndex == evenFirstIndex) {
                        cell.setState(GameData.CellState.INVISIBLE);
                    } else {
                        cell.setState(GameData.CellState.GONE);
                    }
                }

                cells[row][col] = cell;
            }
        }
    }
}
