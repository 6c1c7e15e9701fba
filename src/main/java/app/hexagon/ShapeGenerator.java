/*
 * Grows a block from the origin by random steps to the doubled-coordinate neighbours of cells
 * already in it, then shifts it so its least row and column are 0.
 */
package app.hexagon;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Random connected blocks of 1 to level - 2 hexes, as a [rows][cols] matrix in doubled
 * coordinates (non-zero = filled); the block touches row 0 and column 0.
 */
public class ShapeGenerator {
    private static final int[][] NEIGHBOURS = {{0, 2}, {0, -2}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    private static final Random random = new Random();

    static int[][] generate(int level) {
        // For level 5, nextInt(3) gives a size of 1 to 3; the max keeps the bound positive, so
        // levels below 4 always get one cell.
        int size = 1 + random.nextInt(Math.max(1, level - 2));

        List<int[]> cells = new ArrayList<>();
        cells.add(new int[]{0, 0});
        while (cells.size() < size) {
            int[] from = cells.get(random.nextInt(cells.size()));
            int[] step = NEIGHBOURS[random.nextInt(NEIGHBOURS.length)];
            int[] next = {from[0] + step[0], from[1] + step[1]};
            boolean taken = false;
            for (int[] cell : cells) {
                taken |= cell[0] == next[0] && cell[1] == next[1];
            }
            // A step onto a cell already in the block is dropped, so the loop ends only with size
            // distinct cells.
            if (!taken) {
                cells.add(next);
            }
        }

        int minRow = Integer.MAX_VALUE, minCol = Integer.MAX_VALUE, maxRow = Integer.MIN_VALUE, maxCol = Integer.MIN_VALUE;
        for (int[] cell : cells) {
            minRow = Math.min(minRow, cell[0]);
            minCol = Math.min(minCol, cell[1]);
            maxRow = Math.max(maxRow, cell[0]);
            maxCol = Math.max(maxCol, cell[1]);
        }

        // Cells (0,0), (1,1) and (-1,1) span rows -1 to 1, giving 3 rows by 2 columns.
        int[][] shape = new int[maxRow - minRow + 1][maxCol - minCol + 1];
        for (int[] cell : cells) {
            shape[cell[0] - minRow][cell[1] - minCol] = 1;
        }
        return shape;
    }
}
