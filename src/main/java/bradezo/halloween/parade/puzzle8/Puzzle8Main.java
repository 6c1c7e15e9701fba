/*
 * Runs the sliding-picture puzzle screen: it picks the grid size and picture for the current
 * level, lays out a Puzzle8View board with a small preview button below it, and moves from level
 * to level. State is shared with Puzzle8View through static fields. The board reads rows, columns,
 * roundIndex and topOffset when it is built, and the view sets solved once the tiles are in place.
 * A RepeatTimer polls solved every 500 ms, plays the next sound when effects are on and calls
 * nextLevel, which saves newly reached progress and rebuilds the board.
 */
package bradezo.halloween.parade.puzzle8;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import data.GameData;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import bradezo.halloween.parade.R;
import bradezo.halloween.parade.Start;
import bradezo.halloween.parade.levels;

import util.AdHelper;
import util.RepeatTimer;
import util.ScreenUtil;

public class Puzzle8Main extends Activity {
    public static final ThreadLocal puzzleViewHolder = new ThreadLocal();
    /**
     * Subtracted from y before a touch or random point becomes a row, and from the board height in
     * initBoard; setupLayout sets it to 0.
     */
    public static int topOffset;
    public static int rows;
    public static int columns;
    public static int imageResId;
    public static int levelIndex;
    /**
     * Best level reached, one entry per profile indexed by GameData.currentProfile; raised by
     * nextLevel and saved in onDestroy.
     */
    public static int[] levelProgress;
    /**
     * Selects the picture: initBoard takes roundIndex modulo the number of puzzle images, so
     * pictures repeat once that count is passed.
     */
    public static int roundIndex;
    public static int musicIndex;
    /**
     * Set by Puzzle8View when every tile is home, and cleared by the timer before it advances, so
     * one solve is acted on once.
     */
    public static boolean solved;
    public static int[][] levelSizes;
    /**
     * Holds the preview button; Puzzle8View.initBoard builds nothing while it is empty, and sizes
     * the board from its height.
     */
    public static final ThreadLocal contextHolder = new ThreadLocal();
    private static Dialog dialog;
    static DisplayMetrics screenMetrics;
    static Random random;
    RepeatTimer timer;
    Puzzle8View puzzleView;
    ImageView imageView;
    MediaPlayer musicPlayer;
    Configuration configuration;
    View showView;

    static {
        // One {columns, rows} pair per level, indexed by levelIndex; after the last of these 70
        // entries nextLevel goes on at level 0.
        Puzzle8Main.levelSizes = new int[][]{{3, 3}, {3, 3}, {3, 3}, {3, 3}, {3, 3}, {3, 4}, {3, 4}, {3, 4}, {3, 4}, {3, 4}, {4, 3}, {4, 3}, {4, 3}, {4, 3}, {4, 3}, {4, 4}, {4, 4}, {4, 4}, {4, 4}, {4, 4}, {3, 5}, {3, 5}, {3, 5}, {3, 5}, {3, 5}, {5, 3}, {5, 3}, {3, 3}, {5, 3}, {3, 3}, {4, 5}, {4, 5}, {4, 5}, {4, 5}, {4, 5}, {5, 4}, {5, 4}, {5, 4}, {5, 4}, {5, 4}, {5, 5}, {5, 5}, {5, 5}, {5, 5}, {5, 5}, {3, 6}, {3, 6}, {3, 6}, {3, 6}, {3, 6}, {4, 6}, {4, 6}, {4, 6}, {4, 6}, {4, 6}, {5, 6}, {5, 6}, {5, 6}, {5, 6}, {5, 6}, {6, 5}, {6, 5}, {6, 5}, {6, 5}, {6, 5}, {6, 6}, {6, 6}, {6, 6}, {6, 6}, {6, 6}};
        Puzzle8Main.roundIndex = 0;
        Puzzle8Main.musicIndex = 0;
        Puzzle8Main.solved = false;
    }

    /**
     * columns and rows must change before initBoard, which copies them, and roundIndex is raised
     * so initBoard picks the next picture; e.g. levelIndex 69 becomes 70, equal to the table
     * length, and is reset to 0.
     */
    private void nextLevel() {
        if (++levelIndex == levelSizes.length) {
            levelIndex = 0;
        }
        // Only a level past this profile's stored best raises it and flags the level list for
        // refresh; replaying or wrapping to 0 leaves progress unchanged.
        if (levelIndex > levelProgress[GameData.currentProfile]) {
            levelProgress[GameData.currentProfile] = levelIndex;
            levels.needsRefresh = true;
        }
        int[] size = levelSizes[levelIndex];
        columns = size[0];
        rows = size[1];
        ++roundIndex;
        this.puzzleView.initBoard();
        this.puzzleView.invalidate();
        AdHelper.showAd(this);
    }

    private void setupLayout() {
        this.setContentView(R.layout.game_puzzle8_admob_noad);
        topOffset = 0;
    }

    private void clearShowBackground() {
        if (this.showView != null) {
            this.showView.setBackgroundResource(0);
        }
    }

    /**
     * Sizes the preview button to a square one eighth of the screen width, e.g. 135 by 135 on a
     * 1080-pixel-wide screen. The board is built once the insets listener knows the system bar
     * sizes; boardBuilt lets the one-second fallback skip a second build.
     */
    private void initViews() {
        AtomicBoolean boardBuilt = new AtomicBoolean(false);
        this.setupLayout();
        this.puzzleView = this.findViewById(R.id.puzzle);
        ViewGroup.LayoutParams layoutParams = (this.showView = this.findViewById(R.id.show)).getLayoutParams();
        screenMetrics = ScreenUtil.getDisplayMetrics(this.getWindowManager());
        layoutParams.width = screenMetrics.widthPixels / 8;
        layoutParams.height = screenMetrics.widthPixels / 8;
        this.showView.setOnClickListener(view -> {
            this.showDialog();
            if (this.puzzleView != null) {
                this.puzzleView.invalidate();
            }
        });
        View rootView = this.findViewById(R.id.RootView);
        // The full display height is stored first, so a board built by the fallback still has a
        // height when no insets arrive.
        Start.usableHeight = ScreenUtil.getDisplayMetrics(this.getWindowManager()).heightPixels;
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, windowInsets) -> {
            // The board height leaves out the space taken by the window insets.
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // The top and bottom insets are subtracted from the display height, and bottom is also used
            // as the preview button's bottom margin, so the board and button sit clear of the inset
            // areas.
            Start.usableHeight = ScreenUtil.getDisplayMetrics(this.getWindowManager()).heightPixels - insets.top - insets.bottom;
            if (this.showView != null) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.showView.getLayoutParams();
                marginLayoutParams.bottomMargin = insets.bottom;
                this.showView.setLayoutParams(marginLayoutParams);
            }
            this.puzzleView.initBoard();
            boardBuilt.set(true);
            return windowInsets;
        });
        // Builds the board anyway if no insets have arrived within a second.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!boardBuilt.get()) {
                this.puzzleView.initBoard();
                this.puzzleView.invalidate();
            }
        }, 1000L);
    }

    /**
     * Loads imageResId into the dialog on each call, so the preview follows level changes; after
     * exitGame has cleared the dialog and image view nothing is shown.
     */
    public void showDialog() {
        try {
            if (this.imageView != null) {
                this.imageView.setImageResource(imageResId);
                if (dialog != null) {
                    dialog.show();
                }
            }
        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
        }
    }

    /**
     * Clears the preview background and the static dialog reference before finishing with
     * RESULT_OK, so the static field no longer refers to this activity's dialog.
     */
    public void exitGame() {
        this.clearShowBackground();
        this.setResult(RESULT_OK);
        this.showView = null;
        dialog = null;
        this.imageView = null;
        super.finish();
    }

    public void setPuzzleView(Puzzle8View puzzle8View) {
        puzzleViewHolder.set(puzzle8View);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // requestWindowFeature must run before setContentView, which initViews calls later.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            random = new Random();
            this.configuration = this.getResources().getConfiguration();
            System.gc();
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Grid size comes from the stored levelIndex, and roundIndex is aligned with it so the
            // first picture is levelIndex modulo the picture count.
            columns = levelSizes[levelIndex][0];
            rows = levelSizes[levelIndex][1];
            roundIndex = levelIndex;
            imageResId = GameData.puzzleImages.get(roundIndex % GameData.puzzleImages.size());
            // The flag is cleared first, so the next tick does not advance again. With effects on,
            // the previous player is released before a new one is made, and the sound index wraps
            // after the last sound; errors are printed and polling continues.
            this.timer = new RepeatTimer(500, () -> {
                try {
                    if (GameData.effectOn) {
                        if (solved) {
                            solved = false;
                            if (this.musicPlayer != null) {
                                this.musicPlayer.release();
                            }
                            this.musicPlayer = MediaPlayer.create(this, GameData.soundIds[musicIndex]);
                            if (++musicIndex == GameData.soundIds.length) {
                                musicIndex = 0;
                            }
                            if (this.musicPlayer != null) {
                                this.musicPlayer.start();
                            }
                            this.nextLevel();
                        }
                    } else if (solved) {
                        solved = false;
                        this.nextLevel();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            });
            this.timer.postDelayed(500);
            this.timer.start();
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(GameData.dialogLayoutResId);
            this.imageView = dialog.findViewById(GameData.dialogImageResId);
            this.imageView.setOnClickListener(view -> {
                dialog.dismiss();
                this.imageView.destroyDrawingCache();
            });
        } catch (NullPointerException nullPointerException) {
            this.setResult(RESULT_OK);
            this.finish();
            return;
        }
        try {
            // initViews must come before setContext, because showView only exists once the layout
            // is set.
            this.initViews();
            this.setPuzzleView(this.puzzleView);
            this.setContext(this.showView);
            return;
        } catch (OutOfMemoryError outOfMemoryError) {
            try {
                System.gc();
                try {
                    this.initViews();
                    this.setPuzzleView(this.puzzleView);
                    this.setContext(this.showView);
                    this.puzzleView.initBoard();
                    return;
                } catch (OutOfMemoryError outOfMemoryError2) {
                    this.setResult(RESULT_OK);
                    this.finish();
                    return;
                }
            } catch (NullPointerException nullPointerException) {
                this.setResult(RESULT_OK);
                this.finish();
                return;
            }
        } catch (Exception exception) {
            try {
                this.setResult(RESULT_OK);
                this.finish();
                return;
            } catch (NullPointerException nullPointerException) {
                this.setResult(RESULT_OK);
                this.finish();
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.timer != null) {
            this.timer.stop();
        }
        try {
            GameData.editor.putInt("Puzzle8LastOpenLevel" + GameData.currentProfile, levelProgress[GameData.currentProfile]);
            GameData.editor.commit();
            if (this.puzzleView != null) {
                this.puzzleView.recycle();
            }
            this.puzzleView = null;
            if (this.musicPlayer != null) {
                this.musicPlayer.release();
            }
            System.gc();
        } catch (NullPointerException nullPointerException) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The back key shows an ad and closes the game instead of the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AdHelper.showAd(this);
            this.exitGame();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.timer != null) {
            this.timer.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.showView != null) {
            this.showView.setBackgroundResource(GameData.backgroundResId);
        }
        if (this.timer != null) {
            this.timer.start();
        }
    }

    public void setContext(View view) {
        contextHolder.set(view);
    }
}
