/*
 * Runs one screen of a picture puzzle and moves the player from level to level. onCreate reads the
 * grid size for levelIndex from levelTable, picks the picture, starts a half-second RepeatTimer
 * and builds the preview dialog, then inflates the layout and has RotatePuzzleView cut the picture
 * into pieces. The view reports a solved board by setting the static solvedPending flag. The timer
 * polls that flag, may play the next sound, and calls advanceLevel, which loads the next table row
 * into the same view. The view reads static fields of this class, so rowCount, columnCount,
 * displayMetrics and the contextHolder value must all be set before initLayout runs.
 */
package bradezo.halloween.parade.rotate_puzzle;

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

public class RotatePuzzleMain extends Activity {

	public static final ThreadLocal<RotatePuzzleView> puzzleViewHolder = new ThreadLocal();
	/**
	 * Holds the show button for the current thread; initLayout reads its height to centre the
	 * board and does nothing while this holder is empty.
	 */
	public static final ThreadLocal contextHolder = new ThreadLocal();
	/**
	 * The picture is chosen as imageIndex modulo the size of GameData.puzzleImages, so with 10
	 * pictures a value of 23 shows picture 3.
	 */
	public static int imageIndex = 0;
	/**
	 * Cycles through GameData.soundIds and goes back to 0 after the last entry.
	 */
	public static int soundIndex = 0;
	/**
	 * Subtracted from the free screen height when initLayout centres the board; loadLayout sets it
	 * to 0.
	 */
	public static int topMargin;
	/**
	 * Indexed by GameData.currentProfile; it holds the highest level reached and is saved in
	 * onDestroy.
	 */
	public static int[] unlockedLevels;
	public static int rowCount;
	public static int columnCount;
	public static int previewResId;

	// {columns, rows, number of random rotations} per level
	public static int[][] levelTable = { { 2, 2, 0 }, { 2, 2, 1 },
			{ 2, 2, 2 }, { 2, 2, 3 }, { 3, 3, 0 }, { 3, 3, 1 }, { 3, 3, 2 },
			{ 3, 3, 3 }, { 4, 4, 1 }, { 4, 4, 2 }, { 4, 4, 3 }, { 4, 4, 4 },
			{ 5, 5, 1 }, { 5, 5, 2 }, { 5, 5, 4 }, { 5, 5, 6 }, { 5, 5, 8 },
			{ 5, 5, 10 }, { 5, 5, 12 }, { 5, 5, 14 }, { 6, 6, 2 }, { 6, 6, 5 },
			{ 6, 6, 8 }, { 6, 6, 11 }, { 6, 6, 13 }, { 6, 6, 15 },
			{ 6, 6, 17 }, { 6, 6, 19 }, { 6, 6, 20 }, { 7, 7, 4 }, { 7, 7, 6 },
			{ 7, 7, 8 }, { 7, 7, 10 }, { 7, 7, 12 }, { 7, 7, 14 },
			{ 7, 7, 16 }, { 7, 7, 18 }, { 7, 7, 20 }, { 7, 7, 22 },
			{ 7, 7, 24 }, { 8, 8, 2 }, { 8, 8, 6 }, { 8, 8, 10 }, { 8, 8, 14 },
			{ 8, 8, 18 }, { 8, 8, 22 }, { 8, 8, 26 }, { 8, 8, 30 },
			{ 8, 8, 34 }, { 8, 8, 38 }, { 9, 9, 5 }, { 9, 9, 10 },
			{ 9, 9, 15 }, { 9, 9, 20 }, { 9, 9, 25 }, { 9, 9, 30 },
			{ 9, 9, 35 }, { 9, 9, 40 }, { 9, 9, 45 }, { 9, 9, 50 },
			{ 10, 10, 6 }, { 10, 10, 12 }, { 10, 10, 18 }, { 10, 10, 24 },
			{ 10, 10, 30 }, { 10, 10, 36 }, { 10, 10, 42 }, { 10, 10, 48 },
			{ 10, 10, 54 }, { 10, 10, 60 }, { 11, 11, 7 }, { 11, 11, 14 },
			{ 11, 11, 21 }, { 11, 11, 28 }, { 11, 11, 35 }, { 11, 11, 42 },
			{ 11, 11, 49 }, { 11, 11, 56 }, { 11, 11, 63 }, { 11, 11, 70 },
			{ 12, 12, 8 }, { 12, 12, 16 }, { 12, 12, 24 }, { 12, 12, 32 },
			{ 12, 12, 40 }, { 12, 12, 48 }, { 12, 12, 56 }, { 12, 12, 64 },
			{ 12, 12, 72 }, { 12, 12, 80 } };
	/**
	 * The row of levelTable in play; advanceLevel wraps it to 0 after the last row.
	 */
	public static int levelIndex;
	static Random random;
	static DisplayMetrics displayMetrics;
	ImageView previewImage;
	View showButton;
	RotatePuzzleView puzzleView;
	RepeatTimer ticker;
	private static Dialog previewDialog;
	/**
	 * Set by the view and cleared by the ticker, so the level change runs from the timer callback
	 * and not inside the view's draw or touch handling.
	 */
	public static boolean solvedPending = false;
	MediaPlayer player;
	Configuration configuration;

	public void setContext(View v) {
		contextHolder.set(v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			random = new Random();

			configuration = getResources().getConfiguration();

			System.gc();

			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// For example, levelIndex 4 reads {3, 3, 0}: a 3 by 3 grid with no random quarter
			// turns.
			columnCount = levelTable[levelIndex][0];
			rowCount = levelTable[levelIndex][1];

			imageIndex = levelIndex;
			previewResId = GameData.puzzleImages.get(imageIndex
					% GameData.puzzleImages.size());

			// Every 500 ms the timer checks solvedPending. It clears the flag first so each solve
			// advances only one level, and it releases the previous player before creating the
			// next. With effects off the same flag advances the level without sound.
			ticker = new RepeatTimer(500, () -> {
                try {
                    if (GameData.effectOn) {
                        if (solvedPending) {
                            solvedPending = false;
                            if (player != null) {
                                player.release();
                            }
                            player = MediaPlayer.create(RotatePuzzleMain.this,
                                    GameData.soundIds[soundIndex]);
                            soundIndex++;
                            if (soundIndex == GameData.soundIds.length) {
                                soundIndex = 0;
                            }
                            // MediaPlayer.create returns null when it cannot prepare the resource,
                            // so start is guarded.
                            if (player != null) {
                                player.start();
                            }
                            advanceLevel();
                        }
                    } else {
                        if (solvedPending) {
                            solvedPending = false;
                            advanceLevel();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
			ticker.postDelayed(500);
			ticker.start();

			// The dialog shows the whole current picture, and tapping the image closes it.
			previewDialog = new Dialog(this);
			previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			previewDialog.setContentView(GameData.dialogLayoutResId);
			previewImage = previewDialog
					.findViewById(GameData.dialogImageResId);
			previewImage.setOnClickListener(v -> {
                previewDialog.dismiss();
                previewImage.destroyDrawingCache();
            });
		} catch (NullPointerException e) {
			// A NullPointerException anywhere in the setup above ends the screen with RESULT_OK.
			setResult(RESULT_OK);
			finish();
			return;
		}
		// setContext must come before initLayout, because initLayout does nothing until
		// contextHolder holds the button. On OutOfMemoryError the views are built once more after
		// a gc, and any further failure ends the screen with RESULT_OK.
		try {
			setupViews();
			setCurrentView(puzzleView);
			setContext(showButton);
			puzzleView.initLayout();
			return;
		} catch (OutOfMemoryError outOfMemoryError) {
			try {
				System.gc();
				setupViews();
				setCurrentView(puzzleView);
				setContext(showButton);
				puzzleView.initLayout();
				return;
			} catch (OutOfMemoryError outOfMemoryError2) {
				setResult(RESULT_OK);
				finish();
				return;
			} catch (NullPointerException nullPointerException) {
				setResult(RESULT_OK);
				finish();
				return;
			}
		} catch (NullPointerException nullPointerException) {
			try {
				setResult(RESULT_OK);
				finish();
				return;
			} catch (NullPointerException e) {
				setResult(RESULT_OK);
				finish();
				return;
			}
		} catch (Exception exception) {
			setResult(RESULT_OK);
			finish();
			return;
		}
	}

	@Override
	public void onDestroy() {
		// The timer is stopped first so no level change can run while the view's bitmaps are
		// released. The unlocked level is stored under a key that ends in the profile number, and
		// a NullPointerException skips the remaining steps.
		super.onDestroy();
		if (ticker != null) {
			ticker.stop();
		}
		try {
			GameData.editor.putInt("RotateJigsawLastOpenLevel"
					+ GameData.currentProfile,
					unlockedLevels[GameData.currentProfile]);
			GameData.editor.commit();
			if (puzzleView != null) {
				puzzleView.release();
			}
			puzzleView = null;
			if (player != null) {
				player.release();
			}
			System.gc();
		} catch (NullPointerException e) {

		}
	}

	private void loadLayout() {
		setContentView(R.layout.game_rotate_puzzle_admob_noad);
		topMargin = 0;
	}

	@Override
	public void onPause() {
		// Stopping the timer means a solve made just before pausing is applied only after onResume
		// restarts it.
		super.onPause();
		if (ticker != null) {
			ticker.stop();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Restores the background that clearShowButton removes.
		if (showButton != null) {
			showButton.setBackgroundResource(GameData.backgroundResId);
		}
		if (ticker != null) {
			ticker.start();
		}
	}

	private void setupViews() {
		loadLayout();
		puzzleView = findViewById(R.id.puzzle);
		showButton = findViewById(R.id.show);

		ViewGroup.LayoutParams params = showButton.getLayoutParams();
		displayMetrics = ScreenUtil.getDisplayMetrics(getWindowManager());
		// The button is a square one eighth of the screen width, for example 135 by 135 on a 1080
		// px screen. initLayout subtracts its height when it centres the board.
		params.width = displayMetrics.widthPixels / 8;
		params.height = displayMetrics.widthPixels / 8;

		showButton.setOnClickListener(v -> {
            showPreviewDialog();
            if (puzzleView != null) {
                puzzleView.invalidate();
            }
        });
	}

	public void setCurrentView(RotatePuzzleView v) {
		puzzleViewHolder.set(v);
	}

	public void showPreviewDialog() {
		try {
			if (previewImage != null) {
				// Reloads previewResId each time, because initLayout changes it on every level.
				previewImage.setImageResource(previewResId);
				if (previewDialog != null) {
					previewDialog.show();
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back goes through closeGame, which drops the button background and the dialog references
		// before finishing.
		case KeyEvent.KEYCODE_BACK:
			closeGame();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void closeGame() {
		clearShowButton();
		setResult(RESULT_OK);
		showButton = null;
		previewDialog = null;
		previewImage = null;
		super.finish();
	}
	
	private void advanceLevel() {
		// After the last levelTable row the game goes on at level 0.
		levelIndex++;
		if (levelIndex == levelTable.length) {
			levelIndex = 0;
		}
		// The record only rises, so the wrap back to level 0 never lowers it; levels.needsRefresh
		// is raised whenever the record changes.
		if (levelIndex > unlockedLevels[GameData.currentProfile]) {
			unlockedLevels[GameData.currentProfile] = levelIndex;
			levels.needsRefresh = true;
		}
		columnCount = levelTable[levelIndex][0];
		rowCount = levelTable[levelIndex][1];
		// initLayout rereads rowCount, columnCount and imageIndex, builds new arrays and
		// reshuffles, so these fields must be updated before it runs.
		imageIndex++;
		puzzleView.initLayout();
		puzzleView.invalidate();

		// Called after every level change.
		AdHelper.showAd(this);
	}

	private void clearShowButton() {
		if (showButton != null) {
			showButton.setBackgroundResource(0);
		}
	}
}
