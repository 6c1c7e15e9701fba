/*
 * Runs one rotate-the-tiles puzzle screen: it reads the grid for currentLevel from levelTable,
 * builds the preview dialog and a RotateView, and hands the view and the preview button to it
 * through thread-local holders before asking it to set up the board. RotateView reports a solve
 * only by setting the static levelSolved flag. The callback given to RepeatTimer clears that flag,
 * plays the next sound when effects are on, and calls advanceLevel, which moves to the next table
 * row and rebuilds the board. Grid size, image index, display metrics and top margin are static
 * and read by RotateView, so they must be set before setupBoard runs.
 */
package bradezo.halloween.parade.rotate;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import data.GameData;

import java.util.Random;

import bradezo.halloween.parade.R;
import bradezo.halloween.parade.levels;

import util.AdHelper;
import util.RepeatTimer;
import util.ScreenUtil;

public class RotateMain extends Activity {
    View showButton;
    RotateView puzzleView;
    ImageView previewImage;
    /**
     * Vertical space reserved above the board; setupLayout sets it to 0 and RotateView.setupBoard
     * subtracts it when placing the board.
     */
    public static int topMargin;
    /**
     * Rows and columns come from entries 1 and 0 of the current levelTable row; RotateView uses
     * them as its grid size.
     */
    public static int gridRows;
    public static int gridColumns;
    RepeatTimer timer;
    /**
     * Drawable id of the picture being cut up, picked as GameData.puzzleImages[imageIndex % size];
     * with 5 pictures, imageIndex 7 gives picture 2. The preview dialog shows the same picture.
     */
    public static int currentImageResId;
    /**
     * Set to currentLevel in onCreate and raised by one on each solve, so the picture keeps
     * cycling even when the level wraps back to 0.
     */
    public static int imageIndex = 0;
    /**
     * Highest reached level per profile, indexed by GameData.currentProfile; onDestroy writes it
     * to GameData.editor.
     */
    public static int[] levelProgress;
    public static int currentLevel;
    /**
     * Set by initViews and read by RotateView.setupBoard for the board size, so initViews must run
     * before the board is built.
     */
    static DisplayMetrics displayMetrics;
    static Random random;
    /**
     * Next entry of GameData.soundIds to play; it goes back to 0 after the last entry.
     */
    public static int soundIndex = 0;
    MediaPlayer player;
    private static Dialog dialog;
    Configuration configuration;
    /**
     * A ThreadLocal value is seen only by the thread that stored it; onCreate fills both holders
     * before calling puzzleView.setupBoard.
     */
    public static final ThreadLocal<RotateView> puzzleHolder = new ThreadLocal<>();
    /**
     * Holds the preview button; setupBoard reads it and builds nothing when it is empty on the
     * calling thread.
     */
    public static final ThreadLocal<View> viewHolder = new ThreadLocal<>();
    /**
     * Set by RotateView.onDraw when a rotation leaves every piece upright; the timer callback
     * clears it before advancing, so one solve advances only once.
     */
    public static boolean levelSolved = false;
    /**
     * Each row holds columns and rows first; the static block fills 90 rows, growing from 2x2 to
     * 12x12.
     */
    public static int[][] levelTable = null;

    // helper to advance to the next level after a solve
    private void advanceLevel() {
        // After the last levelTable row (index 89) the game goes on at level 0.
        int nextLevel = currentLevel + 1;
        if (nextLevel == levelTable.length) {
            nextLevel = 0;
        }
        currentLevel = nextLevel;
        int idx = GameData.currentProfile;
        // Only raises the stored progress for the current GameData.currentProfile, so replaying an
        // earlier level never lowers the unlocked level.
        if (nextLevel > levelProgress[idx]) {
            levelProgress[idx] = currentLevel;
            levels.needsRefresh = true;
        }
        // The grid size must be in place before setupBoard allocates its arrays, and the
        // imageIndex step makes setupBoard pick the next picture.
        gridColumns = levelTable[currentLevel][0];
        gridRows = levelTable[currentLevel][1];
        imageIndex++;
        puzzleView.setupBoard();
        puzzleView.invalidate();
        AdHelper.showAd(this);
    }

    /**
     * Inflates the game layout and zeroes topMargin, which setupBoard later subtracts when
     * centring the board.
     */
    private void setupLayout() {
        setContentView(R.layout.game_rotate_admob_noad);
        topMargin = 0;
    }

    private void clearShowButton() {
        if (showButton != null) {
            showButton.setBackgroundResource(0);
        }
    }

    /**
     * Makes the preview button a square one eighth of the screen width, so a 720 px wide screen
     * gives 90 x 90; setupBoard later subtracts that height when centring the board. Tapping the
     * button opens the preview and redraws the board.
     */
    private void initViews() {
        setupLayout();
        puzzleView = findViewById(R.id.puzzle);
        showButton = findViewById(R.id.show);
        ViewGroup.LayoutParams params = showButton.getLayoutParams();
        displayMetrics = ScreenUtil.getDisplayMetrics(getWindowManager());
        params.width = displayMetrics.widthPixels / 8;
        params.height = displayMetrics.widthPixels / 8;
        showButton.setOnClickListener(v -> {
            showPreview();
            if (puzzleView != null) {
                puzzleView.invalidate();
            }
        });
    }

    /**
     * Loads the current picture into the dialog's image and shows the dialog; it does nothing when
     * the image view is null, as after finishGame.
     */
    public void showPreview() {
        try {
            if (previewImage != null) {
                previewImage.setImageResource(currentImageResId);
                if (dialog != null) {
                    dialog.show();
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and drops the timer before closing, so no pending solve can advance the level
     * afterwards; the dialog and preview references are dropped as well.
     */
    public void finishGame() {
        clearShowButton();
        setResult(RESULT_OK);
        showButton = null;
        dialog = null;
        previewImage = null;
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        super.finish();
    }

    /**
     * Stores the view for the calling thread only.
     */
    public void setPuzzleView(RotateView view) {
        puzzleHolder.set(view);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            random = new Random();
            configuration = getResources().getConfiguration();
            System.gc();
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Grid and picture are taken from currentLevel before initViews, because setupBoard
            // reads these statics; imageIndex restarts at currentLevel here.
            gridColumns = levelTable[currentLevel][0];
            gridRows = levelTable[currentLevel][1];
            imageIndex = currentLevel;
            currentImageResId = GameData.puzzleImages.get(imageIndex % GameData.puzzleImages.size());
            // Acts only when levelSolved is set. It clears the flag first, then with effects on
            // releases the previous player, plays GameData.soundIds[soundIndex] and steps
            // soundIndex round the array before advancing. With effects off it advances at once.
            timer = new RepeatTimer(500, () -> {
                try {
                    if (GameData.effectOn) {
                        if (levelSolved) {
                            levelSolved = false;
                            if (player != null) {
                                player.release();
                            }
                            // MediaPlayer.create returns null when it fails, which the check below
                            // guards before start.
                            player = MediaPlayer.create(RotateMain.this, GameData.soundIds[soundIndex]);
                            soundIndex++;
                            if (soundIndex == GameData.soundIds.length) {
                                soundIndex = 0;
                            }
                            if (player != null) {
                                player.start();
                            }
                            advanceLevel();
                        }
                    } else if (levelSolved) {
                        levelSolved = false;
                        advanceLevel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            timer.postDelayed(500);
            timer.start();
            // The dialog shows the whole picture, and tapping that picture dismisses it.
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(GameData.dialogLayoutResId);
            previewImage = dialog.findViewById(GameData.dialogImageResId);
            previewImage.setOnClickListener(v -> {
                dialog.dismiss();
                previewImage.destroyDrawingCache();
            });
        } catch (NullPointerException e) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        // Both holders are filled before setupBoard, which returns early when viewHolder is empty.
        try {
            initViews();
            setPuzzleView(puzzleView);
            setContext(showButton);
            puzzleView.setupBoard();
        } catch (OutOfMemoryError e) {
            System.gc();
            try {
                initViews();
                setPuzzleView(puzzleView);
                setContext(showButton);
                puzzleView.setupBoard();
            } catch (OutOfMemoryError | NullPointerException e2) {
                setResult(RESULT_OK);
                finish();
            }
        } catch (Exception e) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.stop();
        }
        try {
            GameData.editor.putInt("RotateLastOpenLevel" + GameData.currentProfile, levelProgress[GameData.currentProfile]);
            GameData.editor.commit();
            if (puzzleView != null) puzzleView.release();
            puzzleView = null;
            if (player != null) player.release();
            System.gc();
        } catch (NullPointerException ignored) {
        }
    }

    static {
        // Counts per size: 4 rows each of 2x2, 3x3 and 4x4, then 8 of 5x5, 9 of 6x6 and 11 of 7x7,
        // and 10 each of 8x8 through 12x12, 90 rows in all.
        levelTable = new int[][]{
                {2, 2, 0},
                {2, 2, 1},
                {2, 2, 2},
                {2, 2, 3},
                {3, 3, 0},
                {3, 3, 1},
                {3, 3, 2},
                {3, 3, 3},
                {4, 4, 1},
                {4, 4, 2},
                {4, 4, 3},
                {4, 4, 4},
                {5, 5, 1},
                {5, 5, 2},
                {5, 5, 4},
                {5, 5, 6},
                {5, 5, 8},
                {5, 5, 10},
                {5, 5, 12},
                {5, 5, 14},
                {6, 6, 2},
                {6, 6, 5},
                {6, 6, 8},
                {6, 6, 11},
                {6, 6, 13},
                {6, 6, 15},
                {6, 6, 17},
                {6, 6, 19},
                {6, 6, 20},
                {7, 7, 4},
                {7, 7, 6},
                {7, 7, 8},
                {7, 7, 10},
                {7, 7, 12},
                {7, 7, 14},
                {7, 7, 16},
                {7, 7, 18},
                {7, 7, 20},
                {7, 7, 22},
                {7, 7, 24},
                {8, 8, 2},
                {8, 8, 6},
                {8, 8, 10},
                {8, 8, 14},
                {8, 8, 18},
                {8, 8, 22},
                {8, 8, 26},
                {8, 8, 30},
                {8, 8, 34},
                {8, 8, 38},
                {9, 9, 5},
                {9, 9, 10},
                {9, 9, 15},
                {9, 9, 20},
                {9, 9, 25},
                {9, 9, 30},
                {9, 9, 35},
                {9, 9, 40},
                {9, 9, 45},
                {9, 9, 50},
                {10, 10, 6},
                {10, 10, 12},
                {10, 10, 18},
                {10, 10, 24},
                {10, 10, 30},
                {10, 10, 36},
                {10, 10, 42},
                {10, 10, 48},
                {10, 10, 54},
                {10, 10, 60},
                {11, 11, 7},
                {11, 11, 14},
                {11, 11, 21},
                {11, 11, 28},
                {11, 11, 35},
                {11, 11, 42},
                {11, 11, 49},
                {11, 11, 56},
                {11, 11, 63},
                {11, 11, 70},
                {12, 12, 8},
                {12, 12, 16},
                {12, 12, 24},
                {12, 12, 32},
                {12, 12, 40},
                {12, 12, 48},
                {12, 12, 56},
                {12, 12, 64},
                {12, 12, 72},
                {12, 12, 80}
        };
    }

    /**
     * Back shows an ad and closes through finishGame, consuming the event; other keys get the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AdHelper.showAd(this);
            finishGame();
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (timer != null) {
            timer.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the button background that finishGame clears.
        if (showButton != null) {
            showButton.setBackgroundResource(GameData.backgroundResId);
        }
        if (timer != null) {
            timer.start();
        }
    }

    /**
     * Stores the preview button for the calling thread; setupBoard needs it for the button's
     * height.
     */
    public void setContext(View view) {
        viewHolder.set(view);
    }
}
