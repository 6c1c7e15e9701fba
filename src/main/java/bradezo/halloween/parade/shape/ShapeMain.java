/*
 * Runs a shape puzzle one level at a time, with a ShapeView board, a button for picking a colour
 * and a 500 ms timer that polls static flags. When the timer sees levelPending it plays the next
 * reward sound if effects are on, then calls advanceLevel, which moves levelIndex, unlocks levels,
 * sets the grid size and next shape, and has refreshBoard rebuild the board. Most state is static
 * and shared with other classes: grid size, currentShape, pickedColor, and the level, shape and
 * sound indices. onDestroy stores the current profile's highest opened level through
 * GameData.editor.
 */
package bradezo.halloween.parade.shape;

import android.content.Context;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Random;

import data.GameData;
import bradezo.halloween.parade.R;
import bradezo.halloween.parade.Start;
import bradezo.halloween.parade.levels;

import util.AdHelper;
import util.RepeatTimer;
import util.ScreenUtil;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ShapeMain extends AppCompatActivity {


    public View colorButton;
    /**
     * Filled by setPuzzleView and setContext from onCreate; as ThreadLocals, their values are only
     * visible to the thread that called those setters.
     */
    public static final ThreadLocal currentView = new ThreadLocal();
    public static final ThreadLocal contextView = new ThreadLocal();

    public static float ratio = 0.3F;
    ShapeView puzzleView;
    Configuration configuration;
    /**
     * Indexed by GameData.currentProfile; each entry is the highest level index opened for that
     * profile, and it must hold that slot before advanceLevel or onDestroy reads it.
     */
    public static int[] openedLevels;
    /**
     * Must already be a valid levelSizes row (0 to 99) when onCreate runs, since it picks the
     * first grid size and the first shape.
     */
    public static int levelIndex;
    public static int gridHeight;
    public static int gridWidth;

    public static int tick;
    static Random random;
    RepeatTimer ticker;
    public static int soundIndex = 0;
    MediaPlayer player;
    /**
     * Read and cleared by the ticker, which then plays the reward sound if effects are on and
     * advances the level.
     */
    public static boolean levelPending = false;
    /**
     * Cleared when the ticker takes a finished level and set again by refreshBoard once the next
     * board is built.
     */
    public static boolean shapeReady = true;
    public static int shapeIndex;
    /**
     * Read and cleared by the ticker; a poke sound plays only if effects are on.
     */
    public static boolean playPoke = false;
    /**
     * Passed to the picker as its starting colour and replaced in onOk.
     */
    public static int pickedColor = -16767939;
    static DisplayMetrics displayMetrics;
    // Grid size (width, height) for each level.
    public static int[][] levelSizes = new int[][]{
            {2,2},{2,2},{2,2},{2,2},{2,2},
            {3,3},{3,3},{3,3},{3,3},{3,3},
            {4,4},{4,4},{4,4},{4,4},{4,4},
            {5,5},{5,5},{5,5},{5,5},{5,5},
            {5,6},{5,6},{5,6},{5,6},{5,6},
            {6,6},{6,6},{6,6},{6,6},{6,6},
            {6,7},{6,7},{6,7},{6,7},{6,7},
            {7,7},{7,7},{7,7},{7,7},{7,7},
            {7,8},{7,8},{7,8},{7,8},{7,8},
            {8,8},{8,8},{8,8},{8,8},{8,8},
            {8,9},{8,9},{8,9},{8,9},{8,9},
            {9,9},{9,9},{9,9},{9,9},{9,9},
            {9,10},{9,10},{9,10},{9,10},{9,10},
            {10,10},{10,10},{10,10},{10,10},{10,10},
            {10,11},{10,11},{10,11},{10,11},{10,11},
            {11,11},{11,11},{11,11},{11,11},{11,11},
            {11,12},{11,12},{11,12},{11,12},{11,12},
            {12,12},{12,12},{12,12},{12,12},{12,12},
            {12,12},{12,12},{12,12},{12,12},{12,12},
            {12,12},{12,12},{12,12},{12,12},{12,12}
    };
    public static int currentShape;

    /**
     * Called only from the ticker, after a finished level was taken from levelPending.
     */
    private void advanceLevel() {
        // levelSizes has 100 rows: after the last one (index 99) the game goes on at level 0.
        if (++levelIndex == levelSizes.length) {
            levelIndex = 0;
        }
        // Checked after the increment, so levelIndex already points at the next level;
        // openedLevels for the category only ever grows, and levels is flagged to refresh its list
        // when a new level unlocks.
        if (levelIndex > openedLevels[GameData.currentProfile]) {
            openedLevels[GameData.currentProfile] = levelIndex;
            levels.needsRefresh = true;
        }
        // Example: moving to levelIndex 5 gives the {3,3} row, so a 3 by 3 grid.
        gridWidth = levelSizes[levelIndex][0];
        gridHeight = levelSizes[levelIndex][1];
        // Steps through the current profile's frame list and wraps: with 4 frames, shapeIndex 3
        // goes back to 0.
        shapeIndex = shapeIndex + 1 < GameData.characterFrames.get(GameData.currentProfile).size() ? shapeIndex + 1 : 0;
        refreshBoard();

    }
    /**
     * Sets the content view that initViews then searches for the board, button and root view.
     */
    private void initLayout() {

        setContentView(R.layout.game_shape_admob_noad);
        tick = 0;
    }

    /**
     * Resource 0 removes the button's background drawable; onResume sets it again.
     */
    private void clearBackColor() {
        if (this.colorButton != null) {
            this.colorButton.setBackgroundResource(0);
        }
    }
    /**
     * Nulling the field makes later release paths skip this player.
     */
    private void releasePlayer() {
        if (this.player != null) {
            this.player.stop();
            this.player.release();
            this.player = null;
        }
    }
    /**
     * The button is sized to one eighth of the screen width on both sides, so a 1080 px wide
     * screen gives a 135 px square.
     */
    private void initViews() {
        initLayout();
        puzzleView = findViewById(R.id.puzzle);
        colorButton = findViewById(R.id.backColor);
        ViewGroup.LayoutParams layoutParams = colorButton.getLayoutParams();
        displayMetrics = ScreenUtil.getDisplayMetrics(this.getWindowManager());
        layoutParams.width = displayMetrics.widthPixels / 8;
        layoutParams.height = displayMetrics.widthPixels / 8;

        colorButton.setOnClickListener(view -> pickColor());

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.RootView), (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            int heightPixels = ScreenUtil.getDisplayMetrics(getWindowManager()).heightPixels;
            // Example: a 2400 px tall screen with a 100 px status bar and a 150 px navigation bar
            // gives a usable height of 2150.
            Start.usableHeight = (heightPixels - insets.top) - insets.bottom;
            if (colorButton != null) {
                ViewGroup.MarginLayoutParams layoutParams1 = (ViewGroup.MarginLayoutParams) colorButton.getLayoutParams();
                // Lifts the button above the bottom system bar before the board lays itself out
                // again.
                layoutParams1.bottomMargin = insets.bottom;
                colorButton.setLayoutParams(layoutParams1);
            }
            puzzleView.updateLayout();
            return windowInsets;
        });
    }

    /**
     * The modulo keeps the frame lookup in range even when shapeIndex is larger than the current
     * profile's frame list.
     */
    public void refreshBoard()
    {
        shapeReady = true;
        currentShape = GameData.characterFrames.get(GameData.currentProfile).get(shapeIndex % GameData.characterFrames.get(GameData.currentProfile).size());
        this.puzzleView.setupBoard();
        this.puzzleView.invalidate();
        AdHelper.showAd(this);
    }

    public void pickColor()
    {

        // The cancel branch leaves pickedColor as it was.
        AmbilWarnaDialog colorPicker = new AmbilWarnaDialog(this, pickedColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {

            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {

                pickedColor = color;
                if (puzzleView != null) {
                    // Redraws the board once a new colour is stored.
                    puzzleView.invalidate();
                }
            }
        });
        colorPicker.show();
    }


    /**
     * Returns RESULT_OK to the caller even though the player simply left with the back key.
     */
    public void closeGame() {
        clearBackColor();
        releasePlayer();
        setResult(RESULT_OK);
        colorButton = null;
        super.finish();
        return;
    }

    public void setPuzzleView(ShapeView view)
    {
        currentView.set(view);
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Any NullPointerException during setup, such as a profile with no frame list, ends the
     * activity with RESULT_OK.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            random = new Random();
            this.configuration = getResources().getConfiguration();
            System.gc();
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            gridWidth = (levelSizes[ShapeMain.levelIndex][0]);
            gridHeight = (levelSizes[ShapeMain.levelIndex][1]);
            // The first shape follows the level number, so level n starts on frame n modulo the
            // frame count.
            shapeIndex = levelIndex;
            currentShape = GameData.characterFrames.get(GameData.currentProfile).get(shapeIndex % GameData.characterFrames.get(GameData.currentProfile).size());
            // Polls for a finished level and pending sounds every 500 ms.
            ticker = new RepeatTimer(500, () -> {
                try
                {


                        if (GameData.effectOn)
                        {

                            if (levelPending) {
                                levelPending = false;
                                shapeReady = false;
                                // The previous player is released before a new one is made.
                                if (player != null) {
                                    player.release();
                                }
                                // Reward sounds play in turn; with three sound ids, index 2 wraps
                                // back to 0 on the next line.
                                player = MediaPlayer.create(ShapeMain.this, GameData.soundIds[soundIndex]);

                                soundIndex = soundIndex + 1 == GameData.soundIds.length ? 0 : soundIndex + 1;
                                if (player != null) {
                                    player.start();
                                }
                                // Runs after the sound has started, so the reward plays while the
                                // next board is being built.
                                advanceLevel();

                            }
                            if (playPoke)
                            {
                     playPoke = false;
                                // The previous player is released; one still playing (the reward
                                // sound of a level just done) plays to its end and releases itself.
                                if (player != null && player.isPlaying()) {
                                    player.setOnCompletionListener(MediaPlayer::release);
                                } else if (player != null) {
                                    player.release();
                                }
                                // This player is created with the Context stored in
                                // ShapeView.contextHolder, not with the activity.
                                player = MediaPlayer.create((Context)ShapeView.contextHolder.get(), R.raw.pok);
                                if (player != null)
                                {
                                    player.start();
                                }

                            }

                        }
                        else
                        {
                            if (levelPending) {
                                levelPending = false;
                                shapeReady = false;
                                // With effects off, soundIndex still moves on, so the reward
                                // sounds stay in the same order as they would with sound.
                                soundIndex = soundIndex + 1 == GameData.soundIds.length ? 0 : soundIndex + 1;
                                advanceLevel();
                            }

                            if (playPoke)
                            {
                                // The flag is still cleared, so a poke from while effects were off
                                // does not play once they are turned back on.
                                playPoke = false;

                            }
                        }

                }
                catch (Exception e)
                {
                    // Exceptions from this tick are printed and the tick ends without rethrowing.
                    e.printStackTrace();
                    return;
                }
            });
            this.ticker.postDelayed(500);
            this.ticker.start();
            // Creates the board and button views that the insets listener and the board setup
            // below both use.
            initViews();

            // Board setup is retried once after a collection on OutOfMemoryError; a second failure
            // closes the activity with RESULT_OK.
            try {
                setPuzzleView(this.puzzleView);
                setContext(this.colorButton);
                this.puzzleView.setupBoard();

            } catch (OutOfMemoryError e) {

                System.gc();
                try {
                    setPuzzleView(this.puzzleView);
                    setContext(this.colorButton);
                    this.puzzleView.setupBoard();
                } catch (OutOfMemoryError retryError) {
                    setResult(RESULT_OK);
                    finish();
                }


            }
            return;
        }
        catch (NullPointerException e)
        {

            setResult(RESULT_OK);
            finish();
        }
    }




    /**
     * The ticker is stopped here so it cannot advance a level after the board has been cleaned up.
     */
    public void onDestroy()
    {
        AdHelper.showAd(this);
        super.onDestroy();
        if (this.ticker != null) {
            this.ticker.stop();
        }
        try
        {

            // The key carries the profile number, so profile 2 saves under "ShapeLastOpenLevel2".
            GameData.editor.putInt(("ShapeLastOpenLevel" + GameData.currentProfile), openedLevels[GameData.currentProfile]);
            GameData.editor.commit();
            if (this.puzzleView != null) {
                this.puzzleView.cleanup();
            }
            this.puzzleView = null;


            System.gc();
            return;
        }
        catch (NullPointerException e)
        {
        }
    }

    public void setContext(View view)
    {
        contextView.set(view);
    }
    /**
     * The back key is consumed and routed through closeGame, so the player is released and a
     * result is set before finishing.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            closeGame();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stopping the ticker means no level finish or sound is handled while the activity is paused;
     * pending flags stay set until onResume starts it again.
     */
    public void onPause()
    {
        super.onPause();
        if (this.ticker != null) {
            this.ticker.stop();
        }
    }

    /**
     * Gives the button back the background image from GameData.mcImage that clearBackColor
     * removed.
     */
    public void onResume()
    {
        super.onResume();
        if (this.colorButton != null) {
            this.colorButton.setBackgroundResource(GameData.mcImage);
        }
        if (this.ticker != null) {
            this.ticker.start();
        }
    }

    /**
     * The media player is released on every stop, so a reward or poke sound ends when the activity
     * goes to the background.
     */
    public void onStop()
    {
        releasePlayer();
        super.onStop();
    }
}
