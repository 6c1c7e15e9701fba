package bradezo.halloween.parade.mahjong;

import android.content.Context;

/**
 * Where the tiles of one Mahjong level sit, layer by layer, in half-tile cells: a tile anchored at
 * (layer, row, column) covers rows row..row+1 and columns column..column+1.
 */
public class BoardLayout {
    /**
     * The levels. Each level lists its layers from the bottom up; a layer is one block of tiles
     * {first row, first column, tiles down, tiles across}. Every level holds 4 tiles of each type:
     * 8, 16, 20, 32, 56, 80 and 120 tiles.
     */
    public static final int[][][] layouts = {
            {{0, 0, 4, 2}},
            {{0, 0, 4, 4}},
            {{0, 0, 4, 4}, {2, 2, 2, 2}},
            {{0, 0, 4, 5}, {1, 1, 3, 4}},
            {{0, 0, 6, 6}, {2, 2, 4, 4}, {4, 4, 2, 2}},
            {{0, 0, 6, 8}, {2, 2, 4, 6}, {4, 4, 2, 4}},
            {{0, 0, 8, 8}, {2, 2, 6, 6}, {4, 4, 4, 4}, {6, 6, 2, 2}},
    };

    private final boolean[][][] tiles;

    public BoardLayout(Context ctx, int level) {
        // level must be 0 to 6; any other value throws.
        int[][] layers = layouts[level];
        int rowCount = 0;
        int columnCount = 0;
        for (int[] block : layers) {
            // The grid is sized to the farthest block. Level 4's first block, 6 x 6 tiles from (0,
            // 0), needs 12 x 12 half-tile cells.
            rowCount = Math.max(rowCount, block[0] + 2 * block[2]);
            columnCount = Math.max(columnCount, block[1] + 2 * block[3]);
        }
        // Only the anchor cell of a tile is true; the other three half-cells it covers stay false.
        tiles = new boolean[layers.length][rowCount][columnCount];
        int count = 0;
        for (int z = 0; z < layers.length; z++) {
            int[] block = layers[z];
            for (int i = 0; i < block[2]; i++) {
                for (int j = 0; j < block[3]; j++) {
                    // Tiles in a block are two half-cells apart, so they never overlap within a
                    // layer.
                    tiles[z][block[0] + 2 * i][block[1] + 2 * j] = true;
                    count++;
                }
            }
        }
        // The deal puts four tiles of each type on the board.
        MahjongUtils.typeCount = count / 4;
    }

    public int getLayerCount() {
        return tiles.length;
    }

    public int getRowCount() {
        // All layers share one size, so layer 0 gives the row count for every layer.
        return tiles[0].length;
    }

    public int getColumnCount() {
        return tiles[0][0].length;
    }

    public boolean hasTile(int z, int row, int col) {
        return tiles[z][row][col];
    }

    /**
     * Each layer is drawn one tile side further right and up, so the board needs one side per
     * layer of room across and down.
     */
    public int getOffsetX() {
        return tiles.length;
    }

    public int getOffsetY() {
        return tiles.length;
    }
}
