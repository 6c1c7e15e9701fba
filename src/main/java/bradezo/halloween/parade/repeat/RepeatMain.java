/*
 * Runs a memory game in which a random sequence of grid cells is flashed and the player must tap
 * them back in order, with all board and progress data kept in static fields that RepeatView reads
 * while drawing and writes while handling taps. onCreate picks the grid size for levelIndex,
 * builds a RepeatTimer whose callback drives the GameState machine, and posts setupBoard one
 * second later to size cells, load bitmaps and pick the sequence. The timer shows each step as
 * PLAY_QUEST then PLAY_QUEST_HIDE and hands control to the player in START. After GAME_OVER or WIN
 * it rebuilds the board through REPLAY or LEVEL_FINISHED. Pausing stops the timer and resuming
 * restarts it; Back runs exitGame, which releases bitmaps and closes the screen.
 */
package bradezo.halloween.parade.repeat;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Random;

import data.GameData;
import bradezo.halloween.parade.R;
import bradezo.halloween.parade.Start;
import bradezo.halloween.parade.levels;

import util.AdHelper;
import util.ImageLoader;
import util.RepeatTimer;
import util.ScreenUtil;

public class RepeatMain extends Activity {
    /**
     * Holds the RepeatView for the thread that called setView, which is the UI thread here;
     * TileHandler fetches the view from it on that same thread to redraw.
     */
    public static final ThreadLocal viewHolder = new ThreadLocal();
    public static final ThreadLocal contextHolder = new ThreadLocal();
    /**
     * Current step of the state machine; RepeatView reads it to choose what to draw and whether
     * taps count.
     */
    public static GameState gameState;
    /**
     * Zero-based row into levelSizes and sequenceLengths; it is read in onCreate, so the caller
     * sets it before this Activity starts, and RepeatView shows it plus one.
     */
    public static int levelIndex;
    /**
     * Cells to repeat, in order; x holds the row and y the column, matching the [row][column]
     * order of cellStates.
     */
    public static Point[] sequencePoints;
    /**
     * Counts correct taps during START, so it is also the index of the next expected step; in
     * GAME_OVER and WIN it instead counts timer ticks before moving on.
     */
    public static int retryCount;
    public static Bitmap correctBitmap;
    public static Bitmap incorrectBitmap;
    /**
     * setupBoard writes into cellStates and cellIndices without allocating them, so both must
     * already hold at least rows x columns entries.
     */
    public static CellState[][] cellStates;
    public static int[][] cellIndices;
    public static Bitmap[][] cellBitmaps;
    public static int topOffset;
    static Random random;
    /**
     * Board size for the current level, copied from levelSizes where entry 0 is columns and entry
     * 1 is rows; for example {3, 2} gives three columns and two rows.
     */
    public static int columns;
    public static int rows;
    public static Paint textPaint;
    public static int cellWidth;
    public static int cellHeight;
    public static int initialRows = 5;
    public static int initialColumns = 5;
    // Level index to screenSize mapping
    public static int[][] levelSizes = new int[][]
            {
                    {2, 2},
                    {2, 2},
                    {2, 2},
                    {3, 2},
                    {3, 2},
                    {3, 2},
                    {3, 2},
                    {2, 3},
                    {2, 3},
                    {2, 3},
                    {2, 3},
                    {3, 3},
                    {3, 3},
                    {3, 3},
                    {3, 3},
                    {3, 3},
                    {3, 3},
                    {4, 3},
                    {4, 3},
                    {4, 3},
                    {4, 3},
                    {4, 3},
                    {4, 3},
                    {3, 4},
                    {3, 4},
                    {3, 4},
                    {3, 4},
                    {3, 4},
                    {3, 4},
                    {4, 4},
                    {4, 4},
                    {4, 4},
                    {4, 4},
                    {4, 4},
                    {4, 4},
                    {5, 4},
                    {5, 4},
                    {5, 4},
                    {5, 4},
                    {5, 4},
                    {5, 4},
                    {4, 5},
                    {4, 5},
                    {4, 5},
                    {4, 5},
                    {4, 5},
                    {4, 5},
                    {5, 5},
                    {5, 5},
                    {5, 5},
                    {5, 5},
                    {5, 5},
                    {5, 5},
            };
    // Level Index to sequence length mapping
    public static int[] sequenceLengths = new int[]{
            2, 3, 4, 3, 4, 5, 6, 3, 4, 5, 6, 3, 4, 5, 6, 7, 8, 3, 4, 5, 6, 7, 8,
            3, 4, 5, 6, 7, 8, 3, 4, 5, 6, 7, 8, 3, 4, 5, 6, 7, 8, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14
    };
    /**
     * Height in pixels of the strip above the grid that holds the level text: 25 dp, for example
     * 50 px at density 2.
     */
    public static int boardOffsetY;
    /**
     * Highest level reached per profile, indexed by GameData.currentProfile; raised in
     * LEVEL_FINISHED and saved in onDestroy.
     */
    public static int[] unlockedLevels;
    public View repeatButton;
    RepeatView puzzleView;
    Configuration configuration;

    /**
     * Drives the state machine; each branch of its callback sets the next state and, where needed,
     * asks for the next tick.
     */
    RepeatTimer delayTimer;
    /**
     * Step of sequencePoints being shown during PLAY_QUEST and PLAY_QUEST_HIDE; kept apart from
     * retryCount, which tracks the player's taps.
     */
    int sequenceIndex;

    private void initLayout() {
        setContentView(R.layout.game_repeat_admob_noad);
        // No space is reserved above the board beyond boardOffsetY, so topOffset subtracts nothing
        // from cellHeight.
        topOffset = 0;
    }

    /**
     * Removes the icon that onResume puts on the repeat button.
     */
    private void clearButtonBackground()
    {
        if(repeatButton != null)
            repeatButton.setBackgroundResource(0);
    }
    /**
     * Swaps each position with a randomly chosen one, possibly itself; swaps keep cellIndices a
     * permutation of 0 to rows*columns-1.
     */
    public void shuffleCells()
    {
        // Shuffle cells tiles
        for (int row = 0; row < rows; ++row)
            for (int column = 0; column < columns; ++column) {
                final int randomColumn = random.nextInt(columns);
                final int randomRow = random.nextInt(rows);
                int temp = cellIndices[row][column];
                cellIndices[row][column] = cellIndices[randomRow][randomColumn];
                cellIndices[randomRow][randomColumn] = temp;
            }
    }
    /**
     * Rebuilds the board for the current rows, columns and levelIndex; it needs the repeat
     * button's layout height, set in onCreate, and ends in PLAY_QUEST so the timer starts flashing
     * the sequence.
     */
    public void setupBoard() {
        try {
            AdHelper.showAd(this);
            final float density = ScreenUtil.getDisplayMetrics(getWindowManager()).density;
            boardOffsetY = (int) (density * 25.0f);
            cellWidth = ScreenUtil.getDisplayMetrics(getWindowManager()).widthPixels / columns;
            int screenHeight = ScreenUtil.getDisplayMetrics(getWindowManager()).heightPixels;
            // Worked example: a 1920 px tall screen at density 2 with a 135 px button and two rows
            // gives (1920 - 50 - 0 - 135) / 2 = 867 px per cell.
            cellHeight = (screenHeight - boardOffsetY - topOffset - repeatButton.getLayoutParams().height) / rows;
            int count = rows * columns;

            cellBitmaps = new Bitmap[rows][columns];
            // Walks the grid in row-major order: with three columns, i = 4 maps to row 1, column
            // 1.
            for (int i = 0; i < count; i++) {
                int row = i / columns;
                int column = i % columns;
                cellStates[row][column] = CellState.FACE;
                cellIndices[row][column] = i;

                if (cellBitmaps[row][column] != null)
                    cellBitmaps[row][column].recycle();
                // Supply bitmap
                Bitmap rawBitmap = ImageLoader.loadBitmap(
                        getResources(),
                        GameData.characterFrames.get(GameData.currentProfile).get(cellIndices[row][column]),
                        cellWidth,
                        cellHeight * 3 / 4);
                // Character frames take three quarters of the cell height; RepeatView draws them
                // cellHeight/8 down, leaving an eighth above and below.
                cellBitmaps[row][column] = Bitmap.createScaledBitmap(rawBitmap,
                        cellWidth, cellHeight * 3 / 4, true);
            }
            // Steps are picked independently, so a cell can recur, even twice in a row; level 0
            // asks for 2 steps on a 2 x 2 board.
            sequencePoints = new Point[sequenceLengths[levelIndex]];
            for (int i = 0; i < sequenceLengths[levelIndex]; ++i) {
                sequencePoints[i] = new Point();
                sequencePoints[i].x = random.nextInt(rows);
                sequencePoints[i].y = random.nextInt(columns);
            }
            sequenceIndex = 0;

            if (correctBitmap != null)
                correctBitmap.recycle();

            Bitmap rawBitmap = BitmapFactory.decodeResource(getResources(), GameData.correctFrame);
            // Markers fill the whole cell, unlike the character frames.
            correctBitmap = Bitmap.createScaledBitmap(rawBitmap,
                    cellWidth, cellHeight, true);
            if (incorrectBitmap != null)
                incorrectBitmap.recycle();

            rawBitmap = BitmapFactory.decodeResource(getResources(), GameData.incorrectFrame);
            incorrectBitmap = Bitmap.createScaledBitmap(rawBitmap,
                    cellWidth, cellHeight, true);

            shuffleCells();

            gameState = GameState.PLAY_QUEST;
        } catch (OutOfMemoryError ex) {
            // Running out of memory while decoding closes the screen instead of crashing it.
            System.gc();
            finish();
        }
    }

    /**
     * Stops the timer, recycles every bitmap and drops the shared references, then finishes with
     * RESULT_OK for the caller.
     */
    public void exitGame() {
        clearButtonBackground();
        textPaint = null;
        puzzleView = null;
        random = null;

        if (delayTimer != null)
            delayTimer.stop();

        if (correctBitmap != null) correctBitmap.recycle();
        correctBitmap = null;

        if (incorrectBitmap != null) incorrectBitmap.recycle();
        incorrectBitmap = null;

        if (cellBitmaps != null)
        for (int row = 0; row < cellBitmaps.length; ++row)
            for (int column = 0; column < cellBitmaps[row].length; ++column)
                if (cellBitmaps[row][column] != null)
                    cellBitmaps[row][column].recycle();
        repeatButton = null;
        setResult(RESULT_OK);
        super.finish();
    }

    public void setView(RepeatView view) {
        viewHolder.set(view);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Portrait only, either way up, following the sensor.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            random = new Random();

            configuration = getResources().getConfiguration();
            System.gc();
            // levelIndex must lie in 0..52, since both level tables have 53 entries.
            columns = levelSizes[levelIndex][0];
            rows = levelSizes[levelIndex][1];

            requestWindowFeature(Window.FEATURE_NO_TITLE);

            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setStyle(Paint.Style.FILL);
            // 25 dp, the same as boardOffsetY, so the level text fits the strip above the board.
            textPaint.setTextSize(getResources().getDisplayMetrics().density * 25);
            textPaint.setColor(Color.WHITE);
            // Runs on each tick; START has no case, so ticks do nothing while the player taps, and
            // any exception ends that tick silently.
            delayTimer = new RepeatTimer(500, () -> {
                try {
                    switch (gameState) {
                        case PLAY_QUEST:
                            // Flashes step sequenceIndex by marking its cell CORRECT; the next
                            // tick hides it again.
                            cellStates[sequencePoints[sequenceIndex].x][sequencePoints[sequenceIndex].y] = CellState.CORRECT;
                            gameState = GameState.PLAY_QUEST_HIDE;
                            puzzleView.invalidate();
                            break;
                        case PLAY_QUEST_HIDE:
                            cellStates[sequencePoints[sequenceIndex].x][sequencePoints[sequenceIndex].y] = CellState.FACE;
                            ++sequenceIndex;

                            // After the last step, retryCount is reset to count the player's taps
                            // and input is turned on.
                            if (sequenceIndex == sequenceLengths[levelIndex]) {
                                gameState = GameState.START;
                                retryCount = 0;
                                RepeatView.inputEnabled = true;
                                delayTimer.postDelayed(100);
                            } else
                                gameState = GameState.PLAY_QUEST;

                            puzzleView.invalidate();
                            break;
                        // Entered from a wrong tap with retryCount at 0: the first tick raises it
                        // to 1 and the second moves to REPLAY, so the game-over image stays for
                        // two ticks.
                        case GAME_OVER:
                            delayTimer.postDelayed(1000);
                            if (retryCount >= 1) {
                                gameState = GameState.REPLAY;
                                delayTimer.postDelayed(100);
                            } else
                                ++retryCount;
                            puzzleView.invalidate();
                            break;
                        case REPLAY:
                            // Same level again; setupBoard picks a fresh sequence.
                            columns = levelSizes[levelIndex][0];
                            rows = levelSizes[levelIndex][1];
                            setupBoard();
                            gameState = GameState.PLAY_QUEST;
                            puzzleView.invalidate();
                            delayTimer.postDelayed(500);
                            break;
                        // Entered with retryCount at 0, so the win image shows for two ticks
                        // before LEVEL_FINISHED.
                        case WIN:
                            if (retryCount >= 1)
                                gameState = GameState.LEVEL_FINISHED;
                            else
                                ++retryCount;
                            break;
                        case LEVEL_FINISHED:
                            // After the last level the game goes on at level 0, so levelIndex
                            // stays inside levelSizes and sequenceLengths.
                            if (++levelIndex == levelSizes.length) levelIndex = 0;
                            // Only a new highest level is stored, and the levels screen is then
                            // flagged to refresh.
                            if (levelIndex > unlockedLevels[GameData.currentProfile]) {
                                unlockedLevels[GameData.currentProfile] = levelIndex;
                                levels.needsRefresh = true;
                            }
                            columns = levelSizes[levelIndex][0];
                            rows = levelSizes[levelIndex][1];
                            setupBoard();
                            puzzleView.invalidate();
                            delayTimer.postDelayed(500);
                            break;
                    }
                } catch (Exception ignored) {

                }
            });
            delayTimer.postDelayed(500);
            delayTimer.start();
            // Must come after requestWindowFeature above, since Android rejects window features
            // once content has been set.
            initLayout();

            // These lookups only work after initLayout has set the content view.
            puzzleView = findViewById(R.id.puzzle);
            setView(puzzleView);
            repeatButton = findViewById(R.id.repeat);

            // Keeps the repeat button above the navigation bar and records the usable screen
            // height for Start.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.RootView), (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                Start.usableHeight = ScreenUtil.getDisplayMetrics(getWindowManager()).heightPixels - insets.top - insets.bottom;
                if (repeatButton != null) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) repeatButton.getLayoutParams();
                    mlp.bottomMargin = insets.bottom;
                    repeatButton.setLayoutParams(mlp);
                }
                return windowInsets;
            });

            final ViewGroup.LayoutParams params = repeatButton.getLayoutParams();
            final int screenWidth = ScreenUtil.getDisplayMetrics(getWindowManager()).widthPixels;
            // A square button one eighth of the screen width, for example 135 px on a 1080 px
            // screen; setupBoard subtracts this height from the board.
            params.width = screenWidth / 8;
            params.height = screenWidth / 8;
            // Replays the sequence from the start, after turning back a cell still shown. It
            // neither changes retryCount nor disables input.
            repeatButton.setOnClickListener(v -> {
                if (gameState == GameState.PLAY_QUEST_HIDE)
                    cellStates[sequencePoints[sequenceIndex].x][sequencePoints[sequenceIndex].y] = CellState.FACE;
                sequenceIndex = 0;
                delayTimer.postDelayed(500);
                gameState = GameState.PLAY_QUEST;
            });
            Handler handler = new Handler(Looper.getMainLooper());
            // Board setup waits 1 s, presumably for layout to finish; until then cellBitmaps and
            // sequencePoints may be null. Back within that second has already closed the game, so
            // the board is not built.
            handler.postDelayed(
                    () -> {
                        if (isFinishing()) return;
                        setupBoard();
                        puzzleView.invalidate();
                    },
                    1000);
        } catch (NullPointerException ex) {
            // A null view or resource during setup closes the screen.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Saves the highest level reached, keyed by game; a null unlockedLevels or editor skips
            // the save.
            GameData.editor.putInt("RepeatLastOpenLevel" + GameData.currentProfile, unlockedLevels[GameData.currentProfile]);
            GameData.editor.commit();
            System.gc();
        } catch (NullPointerException ex) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                exitGame();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (delayTimer != null)
            delayTimer.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The icon set here is removed again in exitGame.
        if(repeatButton != null)
            repeatButton.setBackgroundResource(GameData.repeatIcon);
        if (delayTimer != null)
            delayTimer.start();
    }

    public void setContext(View context) {
        contextHolder.set(context);
    }

    // Enumeration of the states during play.
    public enum GameState {
        /**
         * PLAY_QUEST and PLAY_QUEST_HIDE alternate once per step of the sequence; only START lets
         * RepeatView check taps.
         */
        PLAY_QUEST,
        PLAY_QUEST_HIDE,
        START,
        GAME_OVER,
        REPLAY,
        WIN,
        LEVEL_FINISHED
    }

    /**
     * FACE draws only the character; CORRECT and INCORRECT also draw the matching marker behind
     * it.
     */
    public enum CellState {
        FACE,
        CORRECT,
        INCORRECT
    }
}
