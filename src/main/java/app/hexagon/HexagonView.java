/*
 * Runs a hexagon block-placement game on a SurfaceView. It keeps a Board whose size depends on the
 * level, plus three HexBlock pieces in slots below the board that the player drags onto it. On
 * surfaceCreated it derives cell sizes and the board and slot rectangles from the view size, then
 * draws. Each touch event moves the dragged piece and previews (move) or commits (up) its
 * placement. It then clears full lines in three directions, updates the score, checks whether any
 * piece still fits, and redraws. Cell states drive drawing, placement and clearing, and score and
 * game over are reported to a GameListener.
 */
package app.hexagon;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import data.GameData;

public class HexagonView extends SurfaceView implements SurfaceHolder.Callback {

    // ====== 渲染相关变量 ======
    private Paint paint;
    /**
     * Taken from getHolder() in initView; redraw locks and posts its canvas for each frame.
     */
    private SurfaceHolder surfaceHolder;

    // ====== 游戏相关变量 ======
    private int level;

    // 棋盘相关变量
    private Board board;
    /**
     * Always three pieces, indexed like slotRects. A slot's piece is replaced as soon as it is
     * placed.
     */
    private HexBlock[] blocks;
    private RectF boardRect;
    /**
     * Filled by createSlots once the view size is known; used for hit-testing in findSlotAt and
     * for drawing pieces at rest.
     */
    private RectF[] slotRects;

    // 游戏接口
    private GameListener listener;

    // 单个格子、方块格子对应的尺寸，其中单个格子的尺寸是根据视图大小计算
    private float blockCellSize;
    private float cellSize;
    /**
     * Pieces resting in slots are drawn at 0.6 of the board cell size, with smallCellGap as their
     * centre spacing.
     */
    private float smallCellSize;

    // 单个格子、方块格子对应的步长，步长小于格子尺寸，这样可以让格子组合更紧凑
    private float smallCellStep;
    /**
     * The step is 0.95 of the cell size, so neighbouring hexagons overlap slightly and sit closer
     * together.
     */
    private float cellStep;
    private float smallCellGap;

    /**
     * Extra factor in the board height formula in computeBoardRect.
     */
    private final float SCALE = 0.08f;

    // 视图的边距
    private float marginX;
    private float marginTop;

    /**
     * The touch point plus the drag offset; drawSlots draws the dragged piece with its top-left
     * here, and placement is computed from it.
     */
    private float touchX;
    private float touchY;

    // 当前玩家的得分
    private int score = 0;

    // 当前玩家选中的方块格子
    private int selectedSlot = -1;

    // 拖动位移
    private float dragOffsetX = 0f;
    /**
     * Set on touch-down to lift the piece above the finger, kept during the drag, and reset to 0
     * on touch-up.
     */
    private float dragOffsetY = 0f;

    // 检查所有方块是否还能放置到棋盘上，都不能放置时通知游戏结束
    private boolean checkGameOver() {
        // Tries every piece at every board position and returns false at the first fit. This runs
        // after every touch event, so the listener is notified on each event while nothing fits.
        for (HexBlock hexBlock : blocks) {
            for (int row = 0; row < board.rows; row++) {
                for (int col = 0; col < board.columns; col++) {
                    boolean canPlace = canPlace(col, row, board, hexBlock);
                    if (canPlace) {
                        return false;
                    }
                }
            }
        }

        if (listener != null) {
            listener.onGameOver();
        }

        return true;
    }

    /**
     * Exactly three pieces are created, matching the three slot rectangles.
     */
    private void createBlocks(Context context) {
        blocks = new HexBlock[3];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = new HexBlock(context, level);
        }
    }

    /**
     * Rounds the fractional column to the nearest even index; for example 2.6 gives 2 and 3.4
     * gives 4.
     */
    private int evenColumnIndex(float columnMatch) {
        // The cast binds before the division, so this is integer halving. For 2.6, pair=1 and
        // selectColumn=2; diff 0.6 keeps 2. For 3.4, diff is 1.4, so the result is 4.
        int pair = (int) columnMatch / 2;
        int selectColumn = pair * 2;
        float diff = columnMatch - selectColumn;
        if (!(diff < 1f)) {
            selectColumn = selectColumn + 2;
        }

        return selectColumn;
    }

    /**
     * Returns the odd index in the same pair, 2*(int(c)/2)+1; for example 2.6 and 3.4 both give 3,
     * and 0.5 gives 1.
     */
    private int oddColumnIndex(float columnMatch) {
        int pair = (int) columnMatch / 2;

        int selectColumn = pair * 2 + 1;

        return selectColumn;
    }


    /**
     * 计算指定行应该放置的列的索引，
     * 根据等级、行以及方块左上角格子的奇偶性选择放置到奇数列或偶数列
     */
    private int getColumnAt(int row,
                            float mouseX, float x, float boardRight, int maxColumn) {
        // This local cell size is board width divided by column count, not the cellSize field.
        // Adding half a cell below rounds to the nearest column instead of truncating.
        float cellSize = (boardRight - x) / maxColumn;

        // 增加半个格子大小处理的目的为用下一格的一半来判断
        float f_selectedCol = (mouseX + cellSize / 2f - x) / cellSize;

        // The piece's top-left cell validity decides which column parity the anchor must use, in
        // line with the parity rule that canPlace enforces.
        boolean selectBlockIndex0IsEven = true;
        if (selectedSlot >= 0) {
            HexBlock hexBlock = blocks[selectedSlot];
            // 根据选择的方块左上角第一个格子来判断
            selectBlockIndex0IsEven = hexBlock.cells[0][0].isValid();
        }
        // 未选中方块时返回0
        else {
            return 0;
        }

        // 游戏的等级是否为偶数
        boolean evenLevel = isEvenIndex(level);

        // Parity table: on an even level, even rows use even columns when the piece's top-left is
        // valid, and odd columns otherwise. Odd rows swap this, and an odd level swaps it all
        // again. Example: level 5, row 2, valid top-left gives oddColumnIndex.
        if (evenLevel) {
            if (isEvenIndex(row)) {
                if (selectBlockIndex0IsEven) {
                    return evenColumnIndex(f_selectedCol);
                } else {
                    return oddColumnIndex(f_selectedCol);
                }
            } else {
                if (selectBlockIndex0IsEven) {
                    return oddColumnIndex(f_selectedCol);
                } else {
                    return evenColumnIndex(f_selectedCol);
                }
            }
        } else {
            if (isEvenIndex(row)) {
                if (selectBlockIndex0IsEven) {
                    return oddColumnIndex(f_selectedCol);
                } else {
                    return evenColumnIndex(f_selectedCol);
                }
            } else {
                if (selectBlockIndex0IsEven) {
                    return evenColumnIndex(f_selectedCol);
                } else {
                    return oddColumnIndex(f_selectedCol);
                }
            }
        }
    }

    private boolean isEvenIndex(int index) {
        // Negative indices count as odd rather than being reduced by %.
        if (index < 0) return false;

        return index % 2 == 0;
    }

    private int getRowAt(float mouseY, float y, float boardBottom, int maxRow) {
        float cellSize = (boardBottom - y) / maxRow;
        // Half a cell is added so the value rounds to the nearest row. Example: cell height 100,
        // top 0, touch 160 gives (160+50)/100 = 2.1, so row 2. The int cast truncates toward zero,
        // so points slightly above the board still map to row 0.
        return (int) ((mouseY + cellSize / 2f - y) / cellSize);
    }

    private boolean isPointInRect(float mouseX, float mouseY, float x, float y, float rectRight, float rectBottom, float fuzzy) {
        // Edges count as inside, and fuzzy widens all four sides; findSlotAt passes 0.
        return mouseX <= rectRight + fuzzy && mouseX >= x - fuzzy && mouseY <= rectBottom + fuzzy && mouseY >= y - fuzzy;
    }

    private void createSlots(float width) {
        slotRects = new RectF[3];

        // Three equal square slots fill the width after a half-cell margin on each side. Example:
        // width 1000 and cellSize 40 give a start of 20, a slot width of 320, and left edges at
        // 20, 340 and 660.
        float slotStartX = cellSize / 2f;

        float slotWidth = (width - 2 * slotStartX) / 3f;
        float slotHeight = slotWidth;

        for (int j = 0; j < slotRects.length; j++) {
            RectF slotRect = new RectF();
            slotRect.left = j * slotWidth + slotStartX;
            slotRect.right = slotRect.left + slotWidth;
            // Slots start 20dp below the board, so boardRect must already be computed.
            slotRect.top = boardRect.bottom + (20f * Resources.getSystem().getDisplayMetrics().density);
            slotRect.bottom = slotRect.top + slotHeight;
            slotRects[j] = slotRect;
        }
    }

    private void createBoard(Context context, int level) {
        board = new Board(context, level);
    }

    private void computeBoardRect(float boardWidth) {
        boardRect = new RectF();
        boardRect.left = marginX;
        boardRect.right = boardRect.left + boardWidth;
        boardRect.top = marginTop;

        // The height comes from cellSize, so computeSizes must run first. Example: level 5 and
        // cellSize 20 give 20*(5*2*1.08+4) = 296.
        boardRect.bottom = boardRect.top + cellSize * (level * 2f * (1 + SCALE) + (level - 1));
    }

    private void computeSizes(float boardWidth, float boardHeight) {
        // computeCellSize uses the height only to reject non-positive sizes; the width alone sets
        // the size.
        float baseCellSize = computeCellSize(boardWidth, boardHeight);

        this.cellSize = baseCellSize;
        this.blockCellSize =baseCellSize;
        this.smallCellSize =baseCellSize * 0.6f;

        this.cellStep = baseCellSize * 0.95f;
        this.smallCellStep =baseCellSize * 0.8f * 0.95f;
        this.smallCellGap = smallCellSize * 0.95f;
    }

    private void drawBackground(Canvas canvas) {
        // The whole canvas is repainted white so nothing from the previous frame remains.
        canvas.drawRGB(255, 255, 255);
    }

    /**
     * 绘制指定位置的二维格子图，位置是边框左上角的位置
     */
    private void drawCells(Canvas canvas, Cell[][] cells, float x, float y, float boxCellSize,
                           float cellStep, Paint paint) {
        // A null or empty grid draws nothing. Otherwise cells[0].length is used for every row, so
        // the grid is assumed rectangular.
        if (cells == null || cells.length <= 0 || cells[0].length <= 0) {
            return;
        }

        // 绘制方块
        for (int row = 0; row < cells.length; row++) {
            for (int col = 0; col < cells[0].length; col++) {
                Cell cell = cells[row][col];
                // Only GONE cells are skipped; every other state, INVISIBLE included, is drawn
                // with the cell's colour.
                if (cell.isGone()) {
                    continue;
                }

                // Columns step by cellStep*cos30 (about 0.866 step) and rows by 1.58 step. Each
                // row uses only one column parity, so same-row neighbours are two columns, about
                // 1.73 step, apart. Example: step 10, col 1, row 1 gives x+17.3 and y+25.8.
                float centerX = (float) (x + (col + 1) * cellStep * Math.cos(Math.PI / 6));
                float centerY = row * cellStep * 1.58f + (y + cellStep);

                paint.setColor(cell.getColor());

                // Placement previews are drawn at alpha 160 out of 255. setAlpha must follow
                // setColor, because setColor also sets the paint's alpha.
                if (cell.getState() == GameData.CellState.STATE_TEMP_COLOR) {
                    int alpha = 160;
                    // 0xff = 255;
                    paint.setAlpha(alpha);
                } else {
                    paint.setAlpha(0xff);
                }

                drawHexagon(canvas, centerX, centerY, boxCellSize, paint);
            }
        }
    }

    private void drawCellsInRect(Canvas canvas, Cell[][] cells, RectF rect,
                                 float boxCellSize, float cellStep, Paint paint) {
        float x = rect.left;
        float y = rect.top;

        drawCells(canvas, cells, x, y, boxCellSize, cellStep, paint);
    }

    private void drawSlots(Canvas canvas) {
        // The selected piece is skipped in its slot and drawn afterwards at full size at the touch
        // point, so it appears above the other slots.
        for (int i = 0; i < blocks.length; i++) {
            if (i == selectedSlot) {
                continue;
            }

            HexBlock hexBlock = blocks[i];
            drawCellsInRect(canvas, hexBlock.cells, slotRects[i], smallCellSize, smallCellGap, paint);
        }

        if (selectedSlot >= 0 && selectedSlot < blocks.length) {
            HexBlock hexBlock = blocks[selectedSlot];
            drawCells(canvas, hexBlock.cells, touchX, touchY, blockCellSize, cellStep, paint);
        }
    }

    private void drawBoard(Canvas canvas) {
        // The board uses the full cell size and step, anchored at boardRect's top-left.
        drawCellsInRect(canvas, board.cells, boardRect, cellSize, cellStep, paint);
    }

    private void drawHexagonPath(Canvas canvas, float centerX, float centerY, float r, double startAngle, Paint paint) {
        Path hexagonPath = new Path();

        int edge = 6;
        // The loop runs seven times, so the last vertex repeats the first and closes the outline.
        // Degrees are converted to radians, and coordinates are truncated to whole pixels.
        for (int i = 0; i <= edge; i++) {
            double angle = (i * 60 + startAngle) / 180.0 * Math.PI;
            int x = (int) (centerX + r * Math.cos(angle));
            int y = (int) (centerY + r * Math.sin(angle));

            if (i == 0) {
                hexagonPath.moveTo(x, y);
            } else {
                hexagonPath.lineTo(x, y);
            }
        }

        canvas.drawPath(hexagonPath, paint);
    }

    private void drawHexagon(Canvas canvas, float centerX, float centerY, float r, Paint paint) {
        // A start of 30 degrees puts vertices at 30, 90, 150 and so on. With screen y pointing
        // down, one vertex points straight down and one straight up.
        drawHexagonPath(canvas, centerX, centerY, r, 30.0, paint);
    }

    private void eliminateAndScore() {
        // Full lines are only marked in the three passes and cleared at the end. A cell lying on
        // two full lines therefore counts toward both, but is reset once.
        int horEliminateCount = 0;
        int horScore = 0;

        int verEliminateCount = 0;
        int verScore = 0;

        int rsiEliminateCount = 0;
        int rsiScore = 0;
        for (int row = 0; row < board.rows; row++) {
            int count = 0;
            boolean lineFull = true;
            // GONE cells are ignored; a row is full when every remaining cell is filled, and a row
            // with no such cells is skipped.
            for (int column = 0; column < board.columns; column++) {
                Cell cell = board.cells[row][column];
                if (cell.isGone()) {
                    continue;
                }

                if (!cell.isFilled()) {
                    lineFull = false;
                    break;
                }

                count++;
            }

            if (!lineFull || count <= 0) {
                continue;
            }

            horEliminateCount++;
            horScore += count;

            for (int k = 0; k < board.columns; k++) {
                Cell tempCell = board.cells[row][k];
                if (tempCell.isGone() || !tempCell.isFilled()) {
                    continue;
                }

                GameData.CellState cellState = GameData.CellState.STATE_NEED_ELIMINATE;
                tempCell.setState(cellState);
            }
        }

        // Pass s covers the cells with row + column = s. s runs from 0 to rows+columns-2, which
        // covers every such sum on the grid.
        for (int s = 0; s < board.rows + board.columns - 1; s++) {
            int count = 0;
            boolean lineFull = true;
            for (int m = 0; m < board.rows; m++) {
                int n = s - m;
                if (n < 0 || (n >= board.columns)) {
                    continue;
                }

                Cell cell = board.cells[m][n];
                if (cell.isGone()) {
                    continue;
                }

                if (!cell.isFilled()) {
                    lineFull = false;
                    break;
                }

                count++;
            }

            if (!lineFull || count <= 0) {
                continue;
            }

            verEliminateCount++;
            verScore += count;

            for (int k = 0; k < board.rows; k++) {
                int nk = s - k;
                if ((nk < 0) || (nk >= board.columns)) {
                    continue;
                }

                Cell tempCell = board.cells[k][nk];
                if (tempCell.isGone() || !tempCell.isFilled()) {
                    continue;
                }

                GameData.CellState cellState = GameData.CellState.STATE_NEED_ELIMINATE;
                tempCell.setState(cellState);
            }
        }

        // 反斜线方向
        for (int s = 0; s < board.rows + board.columns - 1; s++) {
            int count = 0;
            boolean lineFull = true;
            for (int m = 0; m < board.rows; m++) {
                // Here column − row equals columns − s. For s = 0 that gives n ≥ columns for every
                // row, so that pass finds no cells and is skipped.
                int n = board.columns - (s - m);
                if (n < 0 || (n >= board.columns)) {
                    continue;
                }

                Cell cell = board.cells[m][n];
                if (cell.isGone()) {
                    continue;
                }

                if (!cell.isFilled()) {
                    lineFull = false;
                    break;
                }

                count++;
            }

            if (!lineFull || count <= 0) {
                continue;
            }

            rsiEliminateCount++;
            rsiScore += count;

            for (int k = 0; k < board.rows; k++) {
                int nk = board.columns - (s - k);
                if ((nk < 0) || (nk >= board.columns)) {
                    continue;
                }

                Cell tempCell = board.cells[k][nk];
                if (tempCell.isGone() || !tempCell.isFilled()) {
                    continue;
                }

                GameData.CellState cellState = GameData.CellState.STATE_NEED_ELIMINATE;
                tempCell.setState(cellState);
            }
        }

        // Marked cells are reset only after all three directions have been checked, so clearing
        // one line cannot hide another line that was full.
        for (int row = 0; row < board.rows; row++) {
            for (int col = 0; col < board.columns; col++) {
                Cell cell = board.cells[row][col];
                if (cell.getState() == GameData.CellState.STATE_NEED_ELIMINATE) {
                    cell.reset(getContext().getApplicationContext());
                }
            }
        }

        int eliminateCount = horEliminateCount + verEliminateCount + rsiEliminateCount;

        // Cells cleared are multiplied by lines cleared plus one. Example: one row of 5 scores 5*2
        // = 10, and a row of 5 plus a diagonal of 4 score 9*3 = 27.
        this.score += (horScore + verScore + rsiScore) * (eliminateCount + 1);

        // The listener hears the running score after every call, even when nothing was cleared.
        if (listener != null) {
            listener.onScoreChanged(score);
        }
    }

    private int findSlotAt(float mouseX, float mouseY) {
        // Returns the first slot containing the point, or -1 when none does.
        for (int j = 0; j < slotRects.length; j++) {
            RectF slotRect = slotRects[j];
            if (isPointInRect(mouseX, mouseY,
                    slotRect.left, slotRect.top, slotRect.right, slotRect.bottom, 0)) {
                return j;
            }
        }

        return -1;
    }

    private void initView(Context context, int level) {
        this.level = level;
        // Board and pieces are created here, but all sizes and rectangles wait for surfaceCreated,
        // when the view has a size.
        createBoard(context, level);

        // 创建并初始化3个方块
        createBlocks(context);

        // 初始化绘图工具
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        paint = new Paint();

        // 设置画笔风格
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // SOLID blur draws the shape solid and adds a 5-pixel soft edge outside it.
        paint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.SOLID));

    }

    private void createBlock(int index) {
        blocks[index] = new HexBlock(getContext(), level);
    }

    private void redraw() {
        // Every frame is drawn from scratch in this order: background, board, then slots, so the
        // dragged piece ends up on top.
        Canvas canvas = surfaceHolder.lockCanvas();

        // 确保画布为原来的颜色
        drawBackground(canvas);
        drawBoard(canvas);
        drawSlots(canvas);

        surfaceHolder.unlockCanvasAndPost(canvas);
    }

    // 根据棋盘宽度和等级计算单个格子的尺寸
    public float computeCellSize(float contentWidth, float contentHeight) {
        if (contentWidth <= 0 || contentHeight <= 0) {
            return 0f;
        }

        if (level <= 0) {
            return 0f;
        }

        // A hexagon of radius r is √3·r wide, so 2·level−1 hexagons span the width. Example: width
        // 900 and level 5 give 900/9/1.732 ≈ 57.7.
        return (float) (contentWidth / (level * 2.0 - 1.0) / Math.sqrt(3));
    }

    public void setGameListener(GameListener listener) {
        this.listener = listener;
    }

    // ========== 接口SurfaceHolder.Callback的实现 start ==========//
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Layout is derived here rather than in the constructor, because the view has no width or
        // height before it is laid out.
        final int width = getWidth();
        final int height = getHeight();

        marginX = width * 0.05f;
        marginTop = height * 0.15f;
        float spaceBetweenScoreBar = 1 * (90f * Resources.getSystem().getDisplayMetrics().density);

        // The height-based top margin set above is replaced, so the board always starts 180dp (two
        // times 90dp) from the top.
        marginTop = spaceBetweenScoreBar * 2;

        float boardWidth = (width - 2 * marginX);

        // Order matters: cell sizes feed the board rectangle, and the board's bottom edge
        // positions the slots.
        computeSizes(boardWidth, height);
        computeBoardRect(boardWidth);

        createSlots(width);

        redraw();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
    // ========== 接口SurfaceHolder.Callback的实现 end ==========//

    // ========== 触摸事件处理 start ==========//
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Offsets left by a previous touch-down apply to every later event of the same drag. After
        // touch-up they are 0 again.
        touchX = event.getX() + dragOffsetX;
        touchY = event.getY() + dragOffsetY;

        if (MotionEvent.ACTION_DOWN == event.getAction()) {
            // A touch outside all slots leaves selectedSlot at -1, and the later move and up
            // events do nothing to the board.
            selectedSlot = findSlotAt(touchX, touchY);
            if (selectedSlot >= 0) {
                // The piece is lifted by two cell sizes per piece row plus 50dp. For example, 3
                // rows, cellSize 40 and density 2 give −340px. The X offset puts the piece's left
                // edge at the slot's left edge, and it then follows the finger.
                dragOffsetY = -cellSize * blocks[selectedSlot].rows * 2
                        - 50f * Resources.getSystem().getDisplayMetrics().density;
                dragOffsetX = -(touchX - slotRects[selectedSlot].left);
                touchX += dragOffsetX;
                touchY += dragOffsetY;
            }
        } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
            // The row and column come from the piece's drawn top-left, not from the finger itself.
            int playerPlaceRow = getRowAt(touchY, boardRect.top, boardRect.bottom, board.rows);
            int playerPlaceColumn = getColumnAt(playerPlaceRow,
                    touchX, boardRect.left, boardRect.right, board.columns);

            if (selectedSlot != -1) {
                if (canPlace(playerPlaceColumn, playerPlaceRow, board, blocks[selectedSlot])) {
                    // A preview is drawn in temporary colour; placeBlock first clears the previous
                    // preview.
                    placeBlock(playerPlaceColumn, playerPlaceRow, blocks[selectedSlot], false);
                } else {
                    // Clears a stale preview when the piece is dragged to a spot where it does not
                    // fit.
                    clearTempColors();
                }
            }
        } else if (MotionEvent.ACTION_UP == event.getAction()) {
            int playerPlaceRow = getRowAt(touchY, boardRect.top, boardRect.bottom, board.rows);
            int playerPlaceColumn = getColumnAt(playerPlaceRow,
                    touchX, boardRect.left, boardRect.right, board.columns);

            if (selectedSlot != -1) {
                if (canPlace(playerPlaceColumn, playerPlaceRow, board, blocks[selectedSlot])) {
                    placeBlock(playerPlaceColumn, playerPlaceRow, blocks[selectedSlot], true);

                    // Placement points are added directly, and the listener sees them when
                    // eliminateAndScore reports the score below. The slot then gets a new random
                    // piece.
                    score += blocks[selectedSlot].filledCount;
                    blocks[selectedSlot] = new HexBlock(getContext(), level);
                    createBlock(selectedSlot);
                }
            }

            // 必须在canPlace()判断完成后再设置
            selectedSlot = -1;
            dragOffsetX = 0f;
            dragOffsetY = 0f;
        }

        // Line clearing, the game-over check and the redraw run after every touch event, including
        // down and move, not only after a drop.
        eliminateAndScore();
        checkGameOver();

        redraw();

        return true;
    }

    private void clearTempColors() {
        // Resets every preview cell on the board; GONE cells are skipped.
        for (int row = 0; row < board.rows; row++) {
            for (int column = 0; column < board.columns; column++) {
                Cell cell = board.cells[row][column];
                if (cell.isGone()) {
                    continue;
                }

                if (cell.getState() == GameData.CellState.STATE_TEMP_COLOR) {
                    cell.reset(getContext().getApplicationContext());
                }
            }
        }
    }

    private void placeBlock(int x, int y, HexBlock block, boolean isPlaceFinish) {
        // x is the board column and y the board row of the piece's top-left. There is no bounds
        // check here, so callers run canPlace first.
        clearTempColors();

        for (int row = 0; row < block.rows; row++) {
            for (int column = 0; column < block.cols; column++) {
                // Only filled piece cells are written to the board; other piece cells leave the
                // board untouched.
                if (!block.cells[row][column].isFilled()) {
                    continue;
                }

                Cell cell = board.cells[row + y][column + x];
                cell.setColor(block.color);

                GameData.CellState cellState;
                if (isPlaceFinish) {
                    cellState = GameData.CellState.STATE_HAS_COLOR;
                } else {
                    cellState = GameData.CellState.STATE_TEMP_COLOR;
                }
                cell.setState(cellState);
            }
        }
    }
    // ========== 触摸事件处理 end ==========//

    public boolean canPlace(int x, int y, Board board, HexBlock block) {
        // Rejects null arguments and an anchor that is off the board.
        if (board == null || block == null || x < 0 || y < 0) {
            return false;
        }
        if (x >= board.columns || y >= board.rows) {
            return false;
        }

        // 棋盘格子与方块左上角格子的有效性必须一致
        boolean isBoardCellValid = board.cells[y][x].isValid();
        // The board cell and the piece's top-left must agree in validity, so the piece's
        // checkerboard lines up with the board's.
        boolean isBlockValidFirstBlock = block.cells[0][0].isValid();
        if (isBoardCellValid != isBlockValidFirstBlock) {
            return false;
        }

        for (int row = 0; row < block.rows; row++) {
            for (int column = 0; column < block.cols; column++) {
                // Only GONE piece cells are skipped. INVISIBLE piece cells must also land on the
                // board, on a cell that is neither filled nor GONE.
                if (block.cells[row][column].isGone()) {
                    continue;
                }

                if (row + y < 0 ||
                        column + x < 0 ||
                        row + y >= board.rows ||
                        column + x >= board.columns) {
                    return false;
                }

                Cell cell = board.cells[row + y][column + x];
                if (cell.isFilled()) {
                    return false;
                }

                if (cell.isGone()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The level passed here is the mode chosen on the selection screen, and it sets the board size
     * and cell size.
     */
    public HexagonView(Context context, int level) {
        super(context);
        initView(context, level);
    }
}
