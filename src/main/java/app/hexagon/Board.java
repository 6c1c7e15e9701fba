package app.hexagon;

import android.content.Context;

import data.GameData;

/**
 * The hexagon of side level in doubled coordinates: neighbours of (row, col) are (row, col +- 2)
 * and (row +- 1, col +- 1), so a cell is on the grid only where row + col + level is even.
 * The array is as large as the rect HexagonView lays out (2 * level rows, 4 * level - 1
 * columns); the hexagon fills its top 2 * level - 1 rows and every other cell is GONE.
 */
public class Board {
    public int rows;
    public int columns;
    public Cell[][] cells;

    public Board(Context context, int level) {
        // The cells of row 2 * level - 1 are all GONE; only the top 2 * level - 1 rows hold the
        // hexagon.
        rows = level * 2;
        columns = level * 4 - 1;
        cells = new Cell[rows][columns];

        int middleRow = level - 1;
        int middleColumn = level * 2 - 1;
        for (int row = 0; row < rows; row++) {
            int rowsOff = Math.abs(row - middleRow);
            for (int col = 0; col < columns; col++) {
                Cell cell = new Cell(context);
                // Level 2 gives 4 rows and 7 columns with the middle at (1, 3). Row 0 keeps
                // columns 2 and 4, row 1 keeps 1, 3 and 5, row 2 keeps 2 and 4, and row 3 keeps
                // none: 7 cells.
                boolean onGrid = (row + col + level) % 2 == 0;
                // Each row away from the middle loses one cell on each side.
                boolean inHexagon = rowsOff < level
                        && Math.abs(col - middleColumn) <= 2 * (level - 1) - rowsOff;
                if (onGrid && inHexagon) {
                    cell.reset(context);
                } else {
                    cell.setState(GameData.CellState.GONE);
                }
                cells[row][col] = cell;
            }
        }
    }
}
