/*
 * Runs a Mahjong solitaire level on an Android screen. loadLevel builds the board layout, loads
 * one face bitmap per tile id, sizes the cells through fitBoard and computeLayout, and deals tiles
 * with newGame. drawBoard paints the grid into an off-screen buffer that is handed to the view
 * through setZBuffer. The grid is indexed by layer, row and column in half-tile steps, so
 * neighbour checks step by two columns; a negative value is an empty cell (the code writes -4) and
 * zero or more is a tile id. A tap reaches selectAt, which either selects a nearby free tile or
 * removes a matching pair and records it in MoveHistory. checkState then redraws, recounts free
 * pairs, and either unlocks the next level or offers a fresh deal.
 */
package bradezo.halloween.parade.mahjong;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import bradezo.halloween.parade.R;
import bradezo.halloween.parade.levels;

import util.AdHelper;
import util.ScreenUtil;

import ads.AdManager;

import data.GameData;

public class MahjongMain extends AppCompatActivity {

    /**
     * Highest unlocked level per profile, indexed by GameData.currentProfile; checkState raises
     * the entry and saves it when a win moves past it.
     */
    public static int[] openLevels;

    /**
     * Index into BoardLayout.layouts for the board loadLevel builds; checkState advances it after
     * a win and wraps to 0 past the last layout.
     */
    public static int currentLevel;
    /**
     * Assigned a new Random in onCreate; shuffle draws from its own local Random instead.
     */
    static Random random;
    /**
     * Pixels taken off the screen height in loadLevel before the board is fitted; setContentLayout
     * sets it to 0.
     */
    private static int headerHeight;
    /**
     * Currently selected pieces
     */
    private final Vector selected = new Vector();
    /**
     * Free tiles on the board, rebuilt by shuffle and recountFree and sorted by tile id in
     * countPairs; selectAt looks here for a partner of a candidate.
     */
    private final Vector available = new Vector();
    /**
     * Buffer where the tiles are drawn.
     */
    protected Bitmap buffer;
    /**
     * Bound to the thread that constructs the activity; newGame(false) posts checkState to it.
     */
    protected Handler handler = new Handler();
    /**
     * Width of the red selection outline; computeLayout raises it to 9 on screens whose smaller
     * side is at least 480 pixels.
     */
    protected int strokeWidth = 2;
    /**
     * Tile ids dealt in scan order by newGame and resetTiles; only the first 200 occupied cells
     * can get an id, later ones stay empty.
     */
    protected int[] shuffledIds = new int[200];
    /**
     * Tile body pre-rendered by computeLayout for the current cell size; drawBoard draws it whole
     * for each body and a slice of it behind each visible face.
     */
    protected Bitmap tileBitmap;
    /**
     * Pixels each layer is shifted right and up, also used as the edge depth of a tile; 12 or 9
     * depending on screen size.
     */
    protected int tileWidth;
    /**
     * Full tile size in pixels; grid columns and rows step by half of these, so one tile spans two
     * columns and two rows.
     */
    protected int cellWidth;
    protected int cellHeight;
    /**
     * Pixel position of column 0, row 0 on layer 0 inside the buffer; higher layers are offset
     * from it by tileWidth per layer.
     */
    protected int originX;
    protected int originY;
    /**
     * Face bitmaps indexed by tile id, so every id written into grid must be below
     * MahjongUtils.typeCount.
     */
    Bitmap[] tileImages;
    /**
     * Indexed [layer][row][column]; negative means empty, zero or more is a tile id.
     */
    int[][][] grid;
    private BoardLayout layout;
    private MahjongView boardView;
    /**
     * Provides redo/undo capabilities so mistakes can be reversed
     */
    private MoveHistory history;
    /**
     * Count of matching free pairs from countPairs; only whether it is zero is used, in
     * checkState.
     */
    private int freeCount;
    private Button backButton;
    private Button redoButton;
    private Button restartButton;
    /**
     * Configuration captured at creation
     */
    private Configuration configuration;
    /**
     * Pixel tolerance around a tap when looking for tiles; loadLevel picks it from the screen size
     * and collectNear doubles it once if nothing is found.
     */
    private int searchRadius = 20;

    /**
     * Returns a collection of nearby pieces to the position requested,
     * sorted by distance
     */
    private Vector collectNear(int x, int y) {
        // Only free tiles are collected, each with its distance to the point already set.
        final Vector nearSet = new Vector();
        // Check all layers: find candidates
        final int layerCount = layout.getLayerCount();
        for (int i = 0; i < layerCount; i++) {
            collectCandidates(x, y, nearSet, i, searchRadius);
        }

        // The wider pass runs only when the first found nothing, so no tile is added twice.
        if (nearSet.size() == 0) {
            // Retry with extended search radius
            for (int i = 0; i < layerCount; i++) {
                collectCandidates(x, y, nearSet, i, 2 * searchRadius);
            }
        }
        // Nearest first; Collections.sort is stable, so tiles at equal distance keep scan order,
        // lower layers before higher ones.
        Collections.sort(nearSet, (first, second) -> ((Tile) first).distance - ((Tile) second).distance);

        return nearSet;
    }

    /**
     * See if a tile is free because it is spaced away enough from it's neighbors
     */
    private boolean isFree(final int z, final int y, final int x) {
        boolean free = true;
        final int layerCount = layout.getLayerCount();
        final int columnCount = layout.getColumnCount();
        final int rowCount = layout.getRowCount();
        // Bounds of the 3 by 3 block of cells around the tile, clamped at the board edges; any
        // tile in that block on a higher layer covers part of this one.
        int fromX = x > 0 ? x - 1 : x;
        int fromY = y > 0 ? y - 1 : y;
        int toX = x < columnCount - 1 ? x + 1 : x;
        int toY = y < rowCount - 1 ? y + 1 : y;

        // See if the neighboring tiles are blocking it in
        for (int i = z + 1; free && i < layerCount; i++) {
            for (int j = fromY; free && j <= toY; j++) {
                for (int k = fromX; free && k <= toX; k++) {
                    if (grid[i][j][k] >= 0) {
                        free = false;
                        break;
                    }
                }
            }
        }
        // Opposite sides
        if (free) {
            // && binds tighter than ||, so the tile is free when x is below 2, or the cells two
            // columns left are empty, or x is above columnCount - 4, or the cells two columns
            // right are empty. y <= 0 skips the row above and y >= rowCount - 2 skips the row
            // below. Example: x = 4, y = 3 with grid[z][2..4][2] all negative is free through the
            // left side even if the right is blocked.
            free = x < 2
                    || grid[z][y][x - 2] < 0
                    && (y <= 0 || grid[z][y - 1][x - 2] < 0)
                    && (y >= rowCount - 2 || grid[z][y + 1][x - 2] < 0)
                    || x > columnCount - 4
                    || grid[z][y][x + 2] < 0
                    && (y <= 0 || grid[z][y - 1][x + 2] < 0)
                    && (y >= rowCount - 2 || grid[z][y + 1][x + 2] < 0);
        }
        return free;
    }

    /**
     * Returns whether the tile is free on the sides
     */
    private boolean isSideFree(final int z, final int y, final int x) {
        boolean free;

        // The top layer has nothing above it, so its faces are always drawn.
        if (z == getLayerCount() - 1) {
            free = true;
        } else {
            // Otherwise the cell directly above on the next layer must be empty.
            free = grid[z + 1][y][x] < 0;
            boolean midY = false;
            if (free) {
                // Vertical neighbours are tested only away from the first and last rows, which
                // keeps y - 1 and y + 1 inside the array.
                midY = y > 0 && y < getRowCount() - 2;
            }

            if (free && midY) {
                // At least one of the cells just above or below in the same layer must be empty.
                free = grid[z][y - 1][x] < 0 || grid[z][y + 1][x] < 0;
            }
            if (free) {
                // Opposite sides
                if (x > 0 && x < getColumnCount() - 2) {
                    // Same rule across columns, tested only away from the first and last columns:
                    // x - 1 or x + 1 must be empty, and in middle rows also one of the four
                    // diagonal cells.
                    free = grid[z][y][x - 1] < 0 || grid[z][y][x + 1] < 0;

                    if (free && midY) {
                        free = grid[z][y - 1][x - 1] < 0
                                || grid[z][y - 1][x + 1] < 0
                                || grid[z][y + 1][x - 1] < 0
                                || grid[z][y + 1][x + 1] < 0;
                    }
                }
            }
        }
        return free;
    }

    /**
     * Shown by checkState when no free pair is left but tiles remain; accepting calls
     * newGame(true), which deals the level again from shuffledIds and checks the new board at
     * once.
     */
    private void promptShuffle() {
        MahjongUtils.buildImageDialog(this, false,
                (dialog, which) -> newGame(true));
    }

    /**
     * Initialize all of the ads in the application
     */
    private void initAds() {
        // Runs from onStart, so it repeats every time the activity is started.
        AdManager.getInstance(this).init(this);
    }

    /**
     * Shuffles the remaining items
     */
    private void shuffle(boolean allowUndo) {
        Random r = new Random();
        final int layerCount = layout.getLayerCount();
        final int columnCount = layout.getColumnCount();
        final int rowCount = layout.getRowCount();

        int i = 0;
        int col = 0;
        int row;
        int z;
        // Buffer for the ids on the board, so the board must hold at most 4 * typeCount tiles.
        int pairs = 4 * MahjongUtils.typeCount;
        int[] tiles = new int[pairs];
        Vector notFree = new Vector();

        // Get all of the keys in play
        for (z = 0; z < layerCount; z++) {
            for (row = 0; row < rowCount; row++) {
                for (col = 0; col < columnCount; col++) {
                    int tile = grid[z][row][col];
                    if (tile >= 0) {
                        tiles[i++] = tile;
                    }
                }
            }
        }
        // Shuffle the keys so they are put into place in a random order
        int[] keys = new int[i];
        int to = 0;
        // Draws ids without replacement: pick a random index, copy it out, and close the gap by
        // shifting the rest left. Example: tiles [7, 2, 9] with draws 1 then 0 gives keys [2, 7]
        // and leaves 9.
        while (i > 1) {
            int x = r.nextInt(i);
            if (x >= i) {
                x = i - 1;
            }
            keys[to] = tiles[x];
            for (int j = x + 1; j < i; j++) {
                tiles[j - 1] = tiles[j];
            }
            i--;
            to++;
        }
        // The loop stops with one id left, which fills the final slot.
        keys[to] = tiles[0];
        // Unplay all the remaining keys and reposition them randomly
        available.clear();
        to = 0;
        for (z = 0; z < layerCount; z++) {
            for (row = 0; row < rowCount; row++) {
                for (col = 0; col < columnCount; col++) {
                    if (grid[z][row][col] >= 0) {
                        // Occupied cells stay occupied and take the next key in scan order, so the
                        // board shape and tile count are kept; only which id sits where changes.
                        grid[z][row][col] = keys[to++];

                        // isFree tests only whether cells are occupied, which this loop never
                        // changes, so checking while still filling gives the same answer as
                        // checking afterwards.
                        if (isFree(z, row, col)) {
                            available.add(new Tile(grid[z][row][col], z, row,
                                    col));
                        } else {
                            notFree.add(new Tile(grid[z][row][col], z, row,
                                    col));
                        }
                    }
                }
            }
        }
        // available is complete here, so freeCount reflects the new arrangement.
        countPairs();

        // A player-requested shuffle drops redo entries, clears the selection and checks for a
        // dead or finished board; newGame passes false and runs its own check.
        if (allowUndo) {
            history.discardRedo();
            clearSelection();

            checkState();
        }
    }

    /**
     * recounts the number of plays that can be made
     */
    private void recountFree() {
        // Rebuilt from scratch because a removal can free tiles beside or under it.
        available.clear();
        final int layerCount = layout.getLayerCount();
        final int columnCount = layout.getColumnCount();
        final int rowCount = layout.getRowCount();
        // Collects the free tiles still on the board
        for (int k = 0; k < layerCount; k++) {
            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < columnCount; j++) {
                    if (grid[k][i][j] >= 0) { // If this is a valid tile
                        if (isFree(k, i, j)) {
                            available.add(new Tile(grid[k][i][j], k, i, j));
                        }
                    }
                }
            }
        }

        countPairs();
    }

    /**
     * See if there are any more pairs left
     */
    private void countPairs() {
        // Sorting by tile id puts equal ids next to each other, so matches are found by comparing
        // neighbours.
        Collections.sort(available);
        freeCount = 0;
        for (int i = 0; i < available.size() - 1; i++) {
            if (((Tile) available.elementAt(i)).tileId == ((Tile) available
                    .elementAt(i + 1)).tileId) {
                // Adds one for each adjacent equal pair and one more when a third equal id
                // follows. Example: [3, 3, 3, 5] counts 2 at i = 0 and 1 at i = 1, giving 3; [2,
                // 2, 7] gives 1. Zero means no two free tiles share an id.
                freeCount++; // Count pairs on top.
                if ((i < available.size() - 2)
                        && ((Tile) available.elementAt(i)).tileId == ((Tile) available
                        .elementAt(i + 2)).tileId) {
                    freeCount++; // Count triples
                }
            }
        }
    }

    /**
     * Sets the game layout and reports no header, so loadLevel gives the board the screen height
     * minus the restart button's layout height.
     */
    private void setContentLayout() {
        setContentView(R.layout.game_mahjong_admob_noad);
        headerHeight = 0;
    }

    /**
     * Shown after a win; accepting frees the face bitmaps and board state, shows an ad and
     * rebuilds everything through loadLevel for the already advanced currentLevel.
     */
    private void promptNewGame() {
        MahjongUtils.buildImageDialog(this, true, (dialog, which) -> {
            try {
                // The catch covers an image array shorter than typeCount.
                for (int i = 0; i < MahjongUtils.typeCount; i++) {
                    tileImages[i].recycle();
                    tileImages[i] = null;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            // loadLevel creates fresh ones for the new layout, whose size may differ.
            grid = null;
            history = null;
            boardView = null;
            AdHelper.showAd(MahjongMain.this);
            // Initialize layouts, etc. for new level
            loadLevel();
        });
    }

    /**
     * Looks for non-overlapping piece candidates that could be selected
     */
    private void selectAt(int x, int y) {
        // Set to the earlier selection when a second tap does not complete a match, so that tile
        // is not picked again as the new selection.
        Tile anchor = null;
        Vector nearSet = collectNear(x, y);
        if (nearSet.size() > 0) {
            // Select a compatible key on the already selected list
            if (selected.size() > 0) {
                // A second tap completes a match when a tile near the point has the same id as a
                // selected tile but is a different tile; near tiles are tried in distance order.
                for (Enumeration selectedTiles = selected.elements(); selectedTiles
                        .hasMoreElements(); ) {
                    Tile current = (Tile) selectedTiles.nextElement();
                    for (Enumeration nearTiles = nearSet.elements(); nearTiles
                            .hasMoreElements(); ) {
                        Tile posCandidate = (Tile) nearTiles.nextElement();
                        if (!posCandidate.equals(current)
                                && posCandidate.tileId == current.tileId) {
                            // Found two matches
                            grid[current.layer][current.row][current.column] = -4;
                            grid[posCandidate.layer][posCandidate.row][posCandidate.column] = -4;

                            // Tapped tile first, then the earlier selection, each as id, layer,
                            // column, row; column comes before row, unlike grid indexing.
                            history.push(posCandidate.tileId, posCandidate.layer,
                                    posCandidate.column, posCandidate.row,
                                    current.tileId, current.layer,
                                    current.column, current.row);

                            selected.clear();
                            // checkState redraws and recounts, so no drawing is needed before
                            // returning.
                            checkState();
                            return;
                        }
                    }
                }
                // No match: remember the old selection and clear it so a new tile can be chosen.
                anchor = (Tile) selected.get(0); // The first selected
                clearSelection();
            }

            // Try to find a matching candidate
            outer:
            for (Enumeration nearTiles = nearSet.elements(); nearTiles.hasMoreElements(); ) {
                // Picks the nearest candidate that has a partner with the same id among the free
                // tiles, skipping the tile at the anchor's position.
                Tile posCandidate = (Tile) nearTiles.nextElement();
                for (Enumeration freeTiles = available.elements(); freeTiles
                        .hasMoreElements(); ) {
                    Tile current = (Tile) freeTiles.nextElement();
                    if ((anchor == null
                            || anchor.column != posCandidate.column
                            || anchor.row != posCandidate.row || anchor.layer != posCandidate.layer)
                            && !posCandidate.equals(current)
                            && posCandidate.tileId == current.tileId) {
                        // selected was empty or just cleared before this loop, so it never holds
                        // more than one tile.
                        selected.add(posCandidate);
                        break outer;
                    }
                }
            }
            // No match, then just pick the top piece
            if (selected.size() == 0) {
                // Falls back to the nearest free tile even without a partner, which may be the
                // anchor itself.
                selected.add(nearSet.firstElement());
            }
            drawBoard();
            boardView.invalidate();
        } else {
            clearSelection(); // Nothing was found, unselect everything
        }
    }

    /**
     * Collects the free tiles of one layer near the given point, with their
     * distance to it
     */
    private void collectCandidates(final int x, final int y,
                                   final Vector candidates, final int z, final int radius) {
        // Layer map
        final int columnCount = layout.getColumnCount();
        final int rowCount = layout.getRowCount();
        // Grid steps are half a tile in pixels.
        final int cellLocalWidth = cellWidth / 2;
        final int cellLocalHeight = cellHeight / 2;

        final int[][] layerGrid = grid[z];
        // Layer z is drawn tileWidth pixels right and up per layer, so the tap is mapped into that
        // layer's own coordinates before cells are located.
        final int layerX = originX + z * tileWidth;
        final int layerY = originY - z * tileWidth;
        final int pointX = x - layerX;
        final int pointY = y - layerY;
        // Only rows and columns whose tiles could lie within radius are scanned. Example: pointY
        // 200, radius 30, half-height 38 scans rows (200 - 30 - 38) / 38 = 3 through (200 + 30 +
        // 37) / 38 = 7, clamped to the board.
        final int startRow = Math.max(0, (pointY - radius - cellLocalHeight)
                / cellLocalHeight);
        final int endRow = Math.min(rowCount - 1,
                (pointY + radius + cellLocalHeight - 1) / cellLocalHeight);
        final int startColumn = Math.max(0, (pointX - radius - cellLocalWidth)
                / cellLocalWidth);
        final int endColumn = Math.min(columnCount - 1,
                (pointX + radius + cellLocalWidth - 1) / cellLocalWidth);

        // Compute distance to columns
        for (int row = startRow; row <= endRow; row++) {
            for (int column = startColumn; column <= endColumn; column++) {
                int tile = layerGrid[row][column];
                if (tile >= 0) {
                    // Covered or boxed-in tiles are never candidates.
                    if (isFree(z, row, column)) {
                        Tile keyItem = new Tile(layerGrid[row][column], z, row, column);
                        candidates.add(keyItem);
                        // A tile covers two half-cells each way, from these starts to start plus
                        // cellWidth - 1 and cellHeight - 1.
                        final int columnStart = column * cellLocalWidth;
                        final int rowStart = row * cellLocalHeight;

                        // Compute the distance between that item and the clicked point
                        int distance = 0;
                        // Distance is zero inside the tile, otherwise the gap to its nearer edge
                        // on each axis, keeping the larger gap. Example: cellWidth 60 puts column
                        // 3 at 90 to 149, so pointX 160 is 11 away horizontally.
                        if (pointX < columnStart) {
                            distance = columnStart - pointX;
                        } else if (pointX > columnStart + cellWidth - 1) {
                            distance = pointX - (columnStart + cellWidth - 1);
                        }
                        int verticalDistance = 0;
                        if (pointY < rowStart) {
                            verticalDistance = rowStart - pointY;
                        } else if (pointY > rowStart + cellHeight - 1) {
                            verticalDistance = pointY - (rowStart + cellHeight - 1);
                        }
                        keyItem.distance = Math.max(distance, verticalDistance);
                    }
                }
            }
        }
    }

    /**
     * Layer offsets from the layout; computeLayout reserves offsetX and offsetY times tileWidth
     * pixels for the shifted layers.
     */
    int getOffsetX() {
        return layout.getOffsetX();
    }

    int getOffsetY() {
        return layout.getOffsetY();
    }

    /**
     * Whether the given layer is drawn
     */
    protected boolean isLayerVisible(int z) {
        // Every layer is drawn.
        return true;
    }

    /**
     * Matches by position only, so drawBoard can ask for each cell it paints.
     */
    protected boolean isSelected(int z, int row, int column) {
        boolean selectedValue = false;
        for (Enumeration e = selected.elements(); e.hasMoreElements(); ) {
            Tile keyItem = (Tile) e.nextElement();
            if (keyItem.layer == z && keyItem.row == row && keyItem.column == column) {
                selectedValue = true;
                break;
            }
        }
        return selectedValue;
    }

    /**
     * Resizes the view to use the canvas dimensions
     */
    boolean fitBoard(int width, int height) {
        // Passes the view size as the preferred buffer size too, and hands the view the buffer
        // only when computeLayout made a new one.
        if (computeLayout(width, height, width, height)) {
            boardView.setZBuffer(buffer);
            return true;
        }
        return false;
    }

    /**
     * Computes cell sizes and the board origin, and recreates the buffer
     * when its size changed
     *
     * @return whether a new buffer was created
     */
    protected boolean computeLayout(int width, int height, int prefBufferWidth,
                                    int prefBufferHeight) {
        // A zero or negative size computes nothing and returns false.
        if (width > 0 && height > 0) {
            DisplayMetrics metrics = MahjongUtils.getDisplayMetrics(this);
            int minDimension = Math.min(metrics.heightPixels,
                    metrics.widthPixels);
            // Larger screens get a deeper per-layer shift and a thicker outline.
            if (minDimension >= 480) {
                tileWidth = 12;
                strokeWidth = 9;
            } else {
                tileWidth = 9;
            }
            int columnCount = getColumnCount();
            int rowCount = getRowCount();
            int offsetX = getOffsetX();
            int offsetY = getOffsetY();
            // Half-tile sizes that fit every column and row after reserving room for layer shifts.
            // Example: width 1080, offsetX 4, tileWidth 12, 30 columns give (1080 - 48) / 30 = 34,
            // so cellWidth is 68.
            int minCellWidth = (width - offsetX * tileWidth) / columnCount;
            int minCellHeight = (height - offsetY * tileWidth) / rowCount;
            cellWidth = 2 * minCellWidth;
            // In portrait the height follows the face image's aspect ratio, moved to the even
            // number just above it so it halves exactly, then shrunk when the rows would not fit.
            // Example: minCellWidth 30 and a 100 by 125 image give 75, plus 2 is 77, masked to 76.
            if (metrics.heightPixels > metrics.widthPixels) {
                // We need to make room for the shadow at the bottom
                cellHeight = (2 * minCellWidth * tileImages[0].getHeight()
                        / tileImages[0].getWidth() + 2) & 0xFFFE;
                if (minCellHeight < cellHeight / 2) {
                    cellHeight = 2 * minCellHeight;
                } else {
                    // When the height fits, the row step follows the chosen height.
                    minCellHeight = cellHeight / 2;
                }
            } else {
                // In landscape the height fills the space and the width is capped at the height,
                // with the half-width reduced to match.
                cellHeight = 2 * minCellHeight;
                if (cellWidth > cellHeight) {
                    cellWidth = minCellHeight * 2;
                    minCellWidth = minCellHeight;
                }
            }
            // Pre-render the tile
            tileBitmap = MahjongUtils.createTileBitmap(cellWidth, cellHeight,
                    tileWidth);
            // Centres the board by splitting the leftover space evenly. Example above: (1032 - 30
            // * 34) / 2 = 6.
            int marginX = (width - offsetX * tileWidth - columnCount * minCellWidth) / 2;
            originX = marginX;
            int marginY = (height - offsetY * tileWidth - rowCount * minCellHeight)
                    / 2;
            originY = marginY;
            // Runs only when the preferred buffer is narrower than the space, trimming the wider
            // margin toward the narrower one but not below the preferred size; fitBoard passes
            // equal values, so from there it is skipped.
            if (prefBufferWidth < width) {
                if (marginX > marginY) {
                    width -= 2 * (marginX - marginY);
                    if (width < prefBufferWidth) {
                        marginX = (prefBufferWidth - offsetX * tileWidth
                                - columnCount * minCellWidth) / 2;
                        originX = marginX;
                        width = prefBufferWidth;
                    } else {
                        marginX = marginY;
                        originX = marginX;
                    }
                } else if (marginX < marginY) {
                    height -= 2 * (marginY - marginX);
                    if (height < prefBufferHeight) {
                        marginY = (prefBufferHeight - offsetY * tileWidth - rowCount
                                * minCellHeight) / 2;
                        originY = marginY;
                        height = prefBufferHeight;
                    } else {
                        marginY = marginX;
                        originY = marginY;
                    }
                }
            }
            // Move the board down one layer
            originY += (offsetY - 1) * tileWidth;
            // Check if the Z-buffer is already the correct size
            if (buffer == null || buffer.getWidth() != width
                    || buffer.getHeight() != height) {
                // A new buffer is drawn into at once; the caller must hand it to the view.
                buffer = Bitmap.createBitmap(width, height,
                        Bitmap.Config.ARGB_8888);
                drawBoard();

                return true;
            }
        }
        return false;
    }

    /**
     * Reports every key release as unhandled.
     */
    boolean handleKeyUp(int keyCode, KeyEvent message) {
        return false;
    }

    /**
     * Reports every long press as unhandled.
     */
    boolean handleKeyLongPress(int keyCode, KeyEvent message) {
        return false;
    }

    /**
     * Order matters: the layout gives the grid size, the face images must exist before fitBoard
     * reads their size, and boardView must be found before fitBoard hands it the buffer.
     */
    void loadLevel() {
        // Initialize resources and graphics
        Resources r = getResources();
        final int columnCount;
        final int rowCount;
        final int layerCount;

        layout = new BoardLayout(this, currentLevel);
        layerCount = layout.getLayerCount();
        columnCount = layout.getColumnCount();
        rowCount = layout.getRowCount();

        // Each face is scaled to a square of screen width over half the column count plus one.
        // Example: 1080 pixels and 30 columns give 1080 / 16 = 67 pixels.
        tileImages = new Bitmap[MahjongUtils.typeCount];
        for (int i = 0; i < MahjongUtils.typeCount; i++) {
            int bmWidth = ScreenUtil.getDisplayMetrics(getWindowManager()).widthPixels
                    / (columnCount / 2 + 1);
            int bmHeight = ScreenUtil.getDisplayMetrics(getWindowManager()).widthPixels
                    / (columnCount / 2 + 1);
            try {
                tileImages[i] = Bitmap.createScaledBitmap(BitmapFactory
                                .decodeResource(
                                        r,
                                        GameData.characterFrames.get(GameData.currentProfile)
                                                .get(i)), bmWidth,
                        bmHeight, true);
            } catch (Exception e) {
                // On any failure while decoding or scaling, a garbage collection is requested and
                // the image is tried once more; a second failure closes the activity and stops
                // loading.
                System.gc();
                try {
                    tileImages[i] = Bitmap
                            .createScaledBitmap(
                                    BitmapFactory
                                            .decodeResource(
                                                    r,
                                                    GameData.characterFrames.get(GameData.currentProfile)
                                                            .get(i)), bmWidth,
                                    bmHeight, true);
                } catch (Exception retryException) {
                    finish();
                    return;
                }
            }
        }

        DisplayMetrics metrics = MahjongUtils.getDisplayMetrics(this);
        int minDimension = Math
                .min(metrics.heightPixels, metrics.widthPixels);
        // Smaller screens get a tighter tap radius: 15 below 320 pixels, 30 above, 20 at exactly
        // 320.
        if (minDimension < 320) {
            searchRadius = 15;
        } else if (minDimension > 320) {
            searchRadius = 30;
        } else {
            searchRadius = 20;
        }

        // New int arrays start at 0, which reads as tile id 0; the loop below sets every cell to
        // -4 before dealing.
        grid = new int[layerCount][rowCount][columnCount];
        history = new MoveHistory(this);
        boardView = findViewById(R.id.PlayArea);
        restartButton = findViewById(R.id.restart);
        backButton = findViewById(R.id.back);
        redoButton = findViewById(R.id.redo);
        ViewGroup.LayoutParams lp = restartButton.getLayoutParams();
        // Board height excludes the header and the restart button's layout height.
        fitBoard(metrics.widthPixels,
                metrics.heightPixels - headerHeight - lp.height);

        // Restart puts back every tile of the current deal, then shuffles their positions with
        // undo allowed.
        restartButton.setOnClickListener(v -> {
            resetTiles();
            shuffle(true);
            boardView.invalidate();
        });
        // Undo and redo act through MoveHistory; invalidating makes the view show the buffer
        // again.
        backButton.setOnClickListener(v -> {
            history.undo();
            boardView.invalidate();
        });
        redoButton.setOnClickListener(v -> {
            history.redo();
            boardView.invalidate();
        });

        for (int z = 0; z < layerCount; z++) {
            for (int row = 0; row < rowCount; row++) {
                for (int column = 0; column < columnCount; column++) {
                    grid[z][row][column] = -4;
                }
            }
        }

        // newGame must run after grid, history and boardView are assigned.
        newGame(false);
    }

    /**
     * x and y are read in buffer pixels, the same space as originX and originY.
     */
    void onBoardTap(int x, int y) {
        selectAt(x, y);
    }

    /**
     * Renders the whole board into the buffer
     */
    void drawBoard() {
        // Does nothing until computeLayout has created a buffer.
        if (buffer != null) {
            try {
                Canvas scratch = new Canvas(buffer);
                final int backgroundColor = Color.BLACK;
                scratch.drawColor(backgroundColor);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setDither(true);
                final int layerCount = getLayerCount();
                final int columnCount = getColumnCount();
                final int rowCount = getRowCount();
                final int cellLocalWidth = cellWidth / 2;
                final int cellLocalHeight = cellHeight / 2;
                // Slice of tileBitmap starting tileWidth pixels in, drawn as the raised part
                // behind each visible face.
                Rect tileSource = new Rect(tileWidth, 0, tileWidth + cellWidth,
                        cellHeight);
                // Whole face image, scaled into the destination rectangle.
                Rect tileSourceNumber = new Rect(0, 0,
                        tileImages[0].getWidth(), tileImages[0].getHeight());
                Rect currentTileDest = new Rect();
                int maxHeight = 0;
                int horizontalOffset;

                // Leave room for the shadow of the tile, and account for fact
                // that the digital graphics are not square.
                maxHeight = (cellHeight - 1) * tileImages[0].getWidth()
                        / tileImages[0].getHeight();
                // maxHeight is the face width that keeps the image aspect ratio at the cell
                // height, and horizontalOffset centres it. Example: cellHeight 76, image 100 by
                // 125, cellWidth 60 give 75 * 100 / 125 = 60 and an offset of just tileWidth.
                horizontalOffset = tileWidth + (cellWidth - maxHeight) / 2;
                // Render the whole board
                Paint selectedPaint = new Paint();
                selectedPaint.setStyle(Paint.Style.STROKE);
                selectedPaint.setColor(Color.RED);
                selectedPaint.setStrokeWidth(strokeWidth);
                // Layers are painted bottom to top, so higher tiles cover lower ones.
                for (int layer = 0; layer < layerCount; layer++) {
                    // Check if this layer needs to be displayed
                    if (isLayerVisible(layer)) {
                        final int[][] currentKeyMap = grid[layer];
                        int selectedX = -1;
                        int selectedY = -1;
                        int localY = originY - layer * tileWidth;
                        // Paint the tile bodies, right to left
                        for (int j = 0; j < rowCount; ++j) {
                            int localX = originX + layer * tileWidth
                                    + (columnCount - 1) * cellLocalWidth;
                            // Bodies in each row go right to left, so each tile's body is painted
                            // over the one to its right.
                            for (int k = columnCount - 1; k >= 0; --k) {
                                if (currentKeyMap[j][k] >= 0) {
                                    scratch.drawBitmap(tileBitmap, localX,
                                            localY, paint);
                                }
                                localX -= cellLocalWidth;
                            }
                            localY += cellLocalHeight;
                        }
                        // Paint the tile faces
                        localY = originY - layer * tileWidth;
                        for (int j = 0; j < rowCount; j++) {
                            // Faces go left to right over all bodies of this layer, and only for
                            // tiles isSideFree allows.
                            int localX = originX + layer * tileWidth;
                            for (int k = 0; k < columnCount; k++) {
                                // Only draw tile if it belongs to the board
                                if (currentKeyMap[j][k] >= 0) {
                                    // Only draw tile if it is on the exterior of the
                                    // board
                                    if (isSideFree(layer, j, k)) {
                                        // Paint taller side of the tile
                                        currentTileDest.set(localX + tileWidth,
                                                localY, localX + tileWidth
                                                        + cellWidth, localY
                                                        + cellHeight);
                                        scratch.drawBitmap(tileBitmap,
                                                tileSource, currentTileDest,
                                                paint);
                                        // Paint the primary side of the tile.
                                        currentTileDest.set(localX
                                                        + horizontalOffset
                                                        + (int) (maxHeight * .05),
                                                localY
                                                        + 1
                                                        + (int) (cellHeight * .05),
                                                localX
                                                        + horizontalOffset
                                                        + (int) (maxHeight * .9),
                                                localY
                                                        + (int) (cellHeight * .9));
                                        scratch.drawBitmap(
                                                tileImages[currentKeyMap[j][k]],
                                                tileSourceNumber, currentTileDest,
                                                paint);
                                        // Remember the selected tile so it can be outlined
                                        if (isSelected(layer, j, k)) {
                                            selectedX = localX;
                                            selectedY = localY;
                                        }
                                    }
                                }
                                localX += cellLocalWidth;
                            }
                            localY += cellLocalHeight;
                        }
                        // The outline comes after this layer's faces but before higher layers,
                        // which can paint over it.
                        if (selectedX != -1) {
                            currentTileDest.set(selectedX + tileWidth + 1,
                                    selectedY + 1, selectedX + tileWidth
                                            + cellWidth - 1, selectedY
                                            + cellHeight - 1);
                            scratch.drawRect(currentTileDest, selectedPaint);
                        }
                    }
                }
            } catch (RuntimeException ex) {
                // Any runtime failure while painting closes the activity.
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks to portrait, either way up per the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Turn off the title bar and go fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        MahjongMain.random = new Random();

        setContentLayout();

        configuration = getResources().getConfiguration();

        // loadLevel finds the play area and buttons, so the content view must be set first.
        loadLevel();
    }

    @Override
    protected void onDestroy() {
        // Frees face bitmaps before the activity goes; the catch covers an array shorter than
        // typeCount.
        try {
            for (int i = 0; i < MahjongUtils.typeCount; i++) {
                if (tileImages[i] != null) {
                    tileImages[i].recycle();
                    tileImages[i] = null;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        AdHelper.showAd(this);
        restartButton = null;
        backButton = null;
        redoButton = null;
        // Guarded because loadLevel can return before boardView is assigned.
        if (boardView != null) {
            boardView.release();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        initAds();
    }

    /**
     * Reset positions
     */
    void resetTiles() {
        // Restores every cell the layout marks from shuffledIds in scan order, without reshuffling
        // the ids, so all removed tiles of the current deal come back; history is reset with true
        // where newGame passes false.
        history.reset(true);
        final int layerCount = layout.getLayerCount();
        final int columnCount = layout.getColumnCount();
        final int rowCount = layout.getRowCount();
        int k = 0;
        // Restore grid
        for (int z = 0; z < layerCount; z++) {
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < columnCount; col++) {
                    if (layout.hasTile(z, row, col)
                            && k < shuffledIds.length) {
                        grid[z][row][col] = shuffledIds[k++];
                    } else {
                        // empty cell
                        grid[z][row][col] = -4;
                    }
                }
            }
        }
        // Redraws and recounts the restored board; the restart button then shuffles the positions.
        checkState();
    }

    /**
     * Called after each change to the board: redraws, then unless MoveHistory reports full,
     * rebuilds available and looks for a dead end.
     */
    void checkState() {
        drawBoard();
        boardView.invalidate();
        if (!history.isFull()) {
            recountFree();

            if (freeCount == 0) {
                // Each match pushes one entry. With no free pairs left, a history of 2 *
                // typeCount entries means every tile was cleared, so the level is won.
                // Otherwise the player is offered a reshuffle.
                if (history.size() == 2 * MahjongUtils.typeCount) {
                    // Win: move to the next layout, wrapping to 0 after the last.
                    currentLevel++;
                    if (currentLevel >= BoardLayout.layouts.length) {
                        currentLevel = 0;
                    }
                    // Unlock and store the next level
                    if (currentLevel > openLevels[GameData.currentProfile]) {
                        // The unlocked level is saved under MahjongLastOpenLevel followed by the
                        // profile index and committed, and levels.needsRefresh is set.
                        openLevels[GameData.currentProfile] = currentLevel;
                        levels.needsRefresh = true;
                        GameData.editor.putInt("MahjongLastOpenLevel"
                                + GameData.currentProfile, openLevels[GameData.currentProfile]);
                        GameData.editor.commit();
                    }
                    promptNewGame();
                } else {
                    promptShuffle();
                }
            }
        }
    }

    /**
     * Setup a new game
     */
    void newGame(boolean shuffle) {
        // Clears history, passes shuffledIds to MahjongUtils.shuffle, deals the first ids onto the
        // layout's cells in scan order, then randomizes positions with shuffle(false).
        history.reset(false);
        MahjongUtils.shuffle(shuffledIds);
        // Restore grid
        int layerCount = layout.getLayerCount();
        int columnCount = layout.getColumnCount();
        int rowCount = layout.getRowCount();
        int k = 0;
        for (int z = 0; z < layerCount; z++) {
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < columnCount; col++) {
                    // Cells the layout leaves out, and any past the first 200 tiles, stay empty at
                    // -4.
                    if (layout.hasTile(z, row, col)
                            && k < shuffledIds.length) {
                        grid[z][row][col] = shuffledIds[k++];
                    } else {
                        // empty cell
                        grid[z][row][col] = -4;
                    }
                }
            }
        }
        shuffle(false);
        // From promptShuffle the board is checked at once; from loadLevel the check is posted to
        // handler and runs after the code now running on that thread returns.
        if (shuffle) {
            checkState();
        } else {
            handler.post(this::checkState);
        }
    }

    /**
     * Redraws only when something was selected, so repeated calls cost nothing.
     */
    void clearSelection() {
        if (selected.size() > 0) {
            selected.clear();
            drawBoard();
            boardView.invalidate();
        }
    }

    /**
     * Shortcuts to the layout's dimensions for the drawing and layout code.
     */
    int getLayerCount() {
        return layout.getLayerCount();
    }

    int getRowCount() {
        return layout.getRowCount();
    }

    int getColumnCount() {
        return layout.getColumnCount();
    }

    /**
     * A tile on the board with its position and its distance to a touch point,
     * ordered by tile id
     *
     * @see java.lang.Comparable
     */
    private final class Tile implements Comparable {
        /**
         * Index into tileImages.
         */
        final int tileId;
        final int row;
        final int column;

        final int layer;
        /**
         * Distance to the touched point
         */
        int distance;

        /**
         * Arguments go id, layer, row, column, matching grid indexing.
         */
        Tile(int idx, int z, int y, int x) {
            tileId = idx;
            layer = z;
            row = y;
            column = x;
        }

        /**
         * Ordering uses only the id, so sorting groups equal ids; tiles with the same id compare
         * as equal here even though equals also checks position.
         */
        public int compareByTile(Tile ki) {
            return tileId - ki.tileId;
        }

        @Override
        public int compareTo(Object other) {
            return compareByTile((Tile) other);
        }

        /**
         * Equal only when id and position both match, which lets selectAt tell a tile from its
         * same-id partner.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Tile) {
                Tile ki = (Tile) obj;
                return ki.tileId == tileId && ki.layer == layer
                        && ki.row == row && ki.column == column;
            }
            return false;
        }
    }
}
