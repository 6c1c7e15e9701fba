/*
 * Activity for the card-matching game. It deals a grid sized by levelSizes so that each picture
 * appears three times, shuffles the grid, and hands it to MatchView, keeping most game state in
 * static fields. onCreate sets up the window and starts a 500 ms RepeatTimer that works as the
 * game's state machine. It also reads the usable height from the window insets and deals the first
 * level one second later on the main looper. Each tick moves the state along when remainingTiles
 * reaches 0: it records the best score, then frees the pictures, unlocks and deals the next level.
 * onDestroy saves unlock progress and best scores through GameData.editor.
 */
package bradezo.halloween.parade.match;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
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

public class MatchMain extends Activity  {
    public enum CardFace {SHIRT, FACE, NON_VISIBLE};
    /**
     * Cycle is PLAY, COMPLETE, FINISHED, PLAY, driven by the timer in onCreate; COMPLETE becomes
     * FINISHED within the same tick.
     */
    public enum GameState {PLAY, COMPLETE, FINISHED};

    static public int cols; //number of columns
    static public int rows; //number of rows
    /**
     * cardFaces and cardPositions are allocated at 12 by 12, so every levelSizes entry must fit
     * within that size.
     */
    public static int maxCols=12;
    public static int maxRows=12;

    public static int levelIndex; //level currently being played
    /**
     * Each entry is {cols, rows}, selected by levelIndex. Every cols*rows is a multiple of 3
     * because each picture is dealt three times. Example: level 2 is {4,3}, which gives 12 cells
     * and 4 pictures.
     */
    public static int[][] levelSizes={{3,2},{3,3},{4,3},{5,3},{6,3},{7,3},{8,3},{6,4},     //0-7
            {9,3},{10,3},{6,5},{9,4},{7,6},{9,5},{8,6},{9,6},                      //8-15
            {10,6},{9,7},{9,8},{9,9},{10,9},{12,8},{11,9},{10,12},{11,12}};        //16-24

    /**
     * Indexed by GameData.currentProfile; holds the highest level index unlocked so far.
     */
    public static int[] unlockedLevels;
    /**
     * Indexed [profile][level]. A value of 0 means no score yet; otherwise the timer keeps the
     * lower of the stored and new scores.
     */
    public static int[][] bestScores; //score for each grid size/level
    public static int score;
    public static Bitmap background;
    public static int headerHeight;

    public static int remainingTiles;
    public static int cardWidth, cardHeight;
    public static  int adHeight;
    public static Bitmap cardBitmaps[];
    public static CardFace[][] cardFaces;
    public static int[][] cardPositions;

    static public Context appContext;
    Configuration config;

    public  static Paint textPaint;
    static Random random ;

    public static GameState state;

    public MatchView puzzleView;

    RepeatTimer timer;
    /**
     * setCurrentView stores the view only for the calling thread; a get from any other thread sees
     * null.
     */
    public static final ThreadLocal viewHolder = new ThreadLocal();

    /**
     * adHeight is 0 here, so setupLevel takes nothing off the card height for an ad.
     */
    private void initViews() {
        setContentView(R.layout.game_match_admob_noad);
        adHeight =0;
    }

    /**
     * Swaps every card position with a randomly chosen one
     */
    public void shuffleCards() {
        // Swaps each cell with a random cell, possibly itself. Swapping only moves values, so
        // every picture still occupies exactly three cells.
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                int otherCol = random.nextInt(cols );
                int otherRow = random.nextInt(rows);

                int card = cardPositions[y][x];
                cardPositions[y][x] = cardPositions[otherRow][otherCol];
                cardPositions[otherRow][otherCol] = card;
            }
        }
    }

    public void setupLevel() {
        score = 0;
        remainingTiles = rows * cols;

        // Converts a 30 dp header to pixels: at density 2.0 it is 60 px.
        headerHeight = (int) (30 * ScreenUtil.getDisplayMetrics(getWindowManager()).density);
        // Integer division: 1080 px over 4 columns gives 270 px per card, and any remainder pixels
        // go unused.
        cardWidth = ScreenUtil.getDisplayMetrics(getWindowManager()).widthPixels / cols;
        // Start.usableHeight is the usable screen height set from the window insets in onCreate;
        // setupLevel must run after it is set.
        cardHeight = (Start.usableHeight - headerHeight - adHeight) / rows;

        background = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), GameData.cardBack),
                             cardWidth, cardHeight, true);

        // One bitmap per distinct picture: a 12-cell grid holds 4.
        int cardTriples = (rows * cols) / 3;
        cardBitmaps = new Bitmap[cardTriples];

        // Picture i goes to linear cells i, i+T and i+2T, where T is cardTriples, so each third of
        // the grid holds every picture once. Example for 4x3: T is 4, so picture 1 lands in cells
        // 1, 5 and 9, which are (r0,c1), (r1,c1) and (r2,c1).
        for (int i = 0; i < cardTriples; i++) {
            //triplicate the images
            int c1 = i % cols; //column
            int r1 = i / cols;//row

            int c2 = (i + cardTriples) % cols;
            int r2 = (i + cardTriples) / cols;

            // (rows*cols)*2/3 equals 2*cardTriples because every level's cell count is a multiple
            // of 3.
            int c3 = (i + (rows * cols) * 2 / 3) % cols;
            int r3 = (i + (rows * cols) * 2 / 3) / cols;

            cardFaces[r1][c1] = CardFace.SHIRT;
            cardFaces[r2][c2] = CardFace.SHIRT;
            cardFaces[r3][c3] = CardFace.SHIRT;

            // The picture's width is the smaller of the card's width and height, and its height is
            // three quarters of the card height. Example: a 270x200 card gives a 200x150 picture.
            if (cardWidth<cardHeight) {
                // characterFrames for the current profile needs an entry for every i below
                // cardTriples, which is 44 entries on the 11x12 level.
                cardBitmaps[i] = Bitmap.createScaledBitmap(
                        ImageLoader.loadBitmap(getResources(), GameData.characterFrames.get(GameData.currentProfile).get(i), cardWidth, cardHeight*3/4),
                       cardWidth, cardHeight*3/4, true);
            } else {
                cardBitmaps[i] = Bitmap.createScaledBitmap(
                        ImageLoader.loadBitmap(getResources(), GameData.characterFrames.get(GameData.currentProfile).get(i), cardHeight, cardHeight*3/4),
                        cardHeight, cardHeight*3/4, true);
            }

            cardPositions[r1][c1] = i;
            cardPositions[r2][c2] = i;
            cardPositions[r3][c3] = i;
        }
        // Shuffles only after all cells are filled, so every cell the shuffle touches holds a
        // picture index.
        shuffleCards();

        score = 0;
        remainingTiles = rows * cols;
    }


//------------------------------------------------------------------

    public void releaseResources() {
        // Stops the timer and frees every bitmap before finishing, so nothing later draws with a
        // recycled bitmap.
        textPaint = null;
        if(puzzleView!=null){
            puzzleView.release();
            puzzleView = null;
        }

        if(background!=null){
            background.recycle();
        }
        background = null;

        if(cardBitmaps!=null){
            for (int i=0; i< cardBitmaps.length;++i){
                if(cardBitmaps[i]!=null) {
                    cardBitmaps[i].recycle();
                    cardBitmaps[i] = null;
                }
            }
            cardBitmaps = null;
        }

        if(timer!=null){
            timer.stop();
            timer=null;
        }

        setResult(RESULT_OK);
        // Calls super.finish directly, after setResult has set RESULT_OK for the caller.
        super.finish();
    }

    public void setCurrentView(MatchView view) {

        viewHolder.set(view);
    }

    //----------------------------------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {


        super.onConfigurationChanged(newConfig);
    }


    /**
     * Sets up the window and begins the game
     *
     * @param savedInstanceState Bundle
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            setVolumeControlStream(AudioManager.STREAM_MUSIC );

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Remove notification bar
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Stored in a field; nothing in this class reads it afterwards.
            config = getResources().getConfiguration();

            random = new Random();

            System.gc();

            // levelIndex is static, so the level starts from whatever value it was last given, 0
            // by default.
            int [] sizes=levelSizes[levelIndex];
                cols = sizes[0];     //number of columns
                rows = sizes[1];     //number of rows
            // The board is dealt a second later; until then the timer must see a level in play, not
            // a count of 0 or a finished state from before.
            remainingTiles = rows * cols;
            state = GameState.PLAY;


            // Sized to the largest grid so that later levels dealt by the timer reuse these
            // arrays.
            cardFaces= new CardFace[maxCols][maxRows];
            cardPositions = new int[maxCols][maxRows];

            requestWindowFeature(Window.FEATURE_NO_TITLE);

            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setStyle(Paint.Style.FILL);
            // Text size scales with density: 25 becomes 50 px at density 2.0.
            textPaint.setTextSize(25 * getResources().getDisplayMetrics().density);
            textPaint.setColor(Color.WHITE);

            // Each tick advances the game by at most one stage, and any exception inside a tick is
            // swallowed so the timer keeps running.
            timer = new RepeatTimer(500, new Runnable() {

                @Override
                public void run() {
                    try {
                        // Decrementing to -1 stops this branch from firing on later ticks until
                        // setupLevel resets the count.
                        if (remainingTiles == 0) { //normal end to game
                            state = GameState.COMPLETE;
                            remainingTiles--;
                        }

                        // Completion is detected, scored and moved to FINISHED in one tick; the
                        // next level is dealt on the following tick, about 500 ms later.
                        if (state == GameState.COMPLETE) {
                            state = GameState.FINISHED;

                            // update best score value
                            if (bestScores[GameData.currentProfile][levelIndex] == 0) {

                                bestScores[GameData.currentProfile][levelIndex] = score;
                            } else if (score < bestScores[GameData.currentProfile][levelIndex]) {
                                bestScores[GameData.currentProfile][levelIndex] = score;
                            }
                            puzzleView.invalidate();



                        } else if (state == GameState.FINISHED) {

                            // Frees the finished level's pictures using the old rows and cols,
                            // which must happen before they change below.
                            for (int i = 0; i < (rows * cols) / 3; i++) {
                                cardBitmaps[i].recycle();
                                cardBitmaps[i]=null;
                            }
                            cardBitmaps = null;

                            //set up for next game
                            if (++levelIndex == levelSizes.length) levelIndex = 0;

                            // Raises the unlock mark only upward and sets levels.needsRefresh so
                            // the level list can reload.
                            if(levelIndex>unlockedLevels[GameData.currentProfile]) {
                                unlockedLevels[GameData.currentProfile] = levelIndex;
                                levels.needsRefresh=true;
                            }
                            int [] sizes=levelSizes[levelIndex];
                            cols = sizes[0];
                            rows = sizes[1];


                            AdHelper.showAd(MatchMain.this);

                            // setupLevel reads the new rows and cols, and initBoard runs after it
                            // so the view sees the new grid.
                            setupLevel();
                            puzzleView.initBoard();

                            state = GameState.PLAY;
                            puzzleView.invalidate();



                        }
                    } catch(Exception ex){
                            //ignore exceptions
                    }

                }
            });
            timer.postDelayed(500);
            timer.start();



            initViews();

            /* Window insets are subtracted from the screen height */
            final View rootView = findViewById(R.id.RootView);
            // Starts with the full screen height; the insets listener below replaces it with the
            // height minus the system bars.
            Start.usableHeight = ScreenUtil.getDisplayMetrics(getWindowManager()).heightPixels;
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Example: 2400 px minus a 80 px top inset and a 120 px bottom inset gives 2200
                // px.
                Start.usableHeight = ScreenUtil.getDisplayMetrics(getWindowManager()).heightPixels - insets.top - insets.bottom;

                return windowInsets;
            });

            puzzleView = findViewById(R.id.puzzle);
            setCurrentView(puzzleView);
            MatchMain.appContext = this.getApplicationContext();

            // The one-second delay lets the insets listener set Start.usableHeight before
            // setupLevel reads it.
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> {
                        setupLevel();
                        puzzleView.initBoard();
                        puzzleView.invalidate();
                    }, 1000);
        } catch(NullPointerException ex){

            // Any NullPointerException during setup closes the activity with RESULT_OK instead of
            // crashing.
            setResult(RESULT_OK);
            finish();
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Save the increased number of levels

            GameData.editor.putInt("MatchLastOpenLevel" + GameData.currentProfile, unlockedLevels[GameData.currentProfile]);

            // Keys are numbered from 1 and carry the profile.
            for(int i=0;i<levelSizes.length;i++){
                // Example key for the first level on profile 2: "MatchBestScoreLevel1_2".
                GameData.editor.putInt("MatchBestScoreLevel" + (i + 1) + "_" + GameData.currentProfile, bestScores[GameData.currentProfile][i]);
            }
            GameData.editor.commit();
            System.gc();

        } catch(NullPointerException ex){
            //ignore exceptions
        }
    }

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {


    // Back shows an ad and then runs releaseResources, which finishes the activity; returning true
    // stops the default back handling.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
        AdHelper.showAd(MatchMain.this);
        releaseResources();
        return true;
    } else {
        return super.onKeyDown(keyCode, event);
    }
}

    @Override
    public void onPause() {
        super.onPause();
        // Stops the ticks while the activity is paused; onResume starts them again.
        if(timer!=null)
        timer.stop();

    }

    @Override
    public void onResume() {
        super.onResume();
        if(timer!=null)
        timer.start();

    }
}
