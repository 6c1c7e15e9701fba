package bradezo.halloween.parade.halloween_attack;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Window;

import java.util.Random;

import bradezo.halloween.parade.R;
import bradezo.halloween.parade.levels;

import data.GameData;
import util.ScreenUtil;

/**
 * <p/>
 * This class contains the code to setup the resources for the game and run the game
 */
public class HalloweenAttackMain extends Activity {
    /**
     * The column indexes are paired with levelTable rows: column 0 is the enemy count, column 1
     * the spawn rate, column 2 the step limit.
     */
    static volatile int enemyCountIndex = 0; // Column of the level table holding the enemy count
    static volatile int spawnRateIndex = 1; // Column of the level table holding the spawn rate
    public static int topOffset; // The top spacing of the screen for devices without navigation controls and status bar
    static volatile int stepLimitIndex = 2; // Column of the level table holding the step limit

    public static Paint spritePaint; // General sprite paint
    public static Paint textPaint; // Text paint

    public static Bitmap[] smallSprites; // Small sprite images to be used in the game
    public static Bitmap[] largeSprites; // Large sprite images to be used in the game

    public static int textBaseline; //game text draw location in the Y axis
    public static int spriteSize; //the desired width and height of the ingame sprites

    public static int stepLimit; // Max number of boxes that the user can draw
    public static int steps; // Number of boxes the user has drawn in the current round

    // Level 2D array
    public static int[][] levelTable = {
            {20, 10, 9},
            {21, 10, 9},
            {22, 10, 9},
            {23, 10, 9},
            {24, 10, 9},
            {25, 10, 9},
            {26, 10, 9},
            {27, 10, 9},
            {28, 10, 9},
            {29, 10, 9},
            {30, 10, 9},
            {31, 10, 9},
            {32, 10, 9},
            {33, 10, 9},
            {34, 10, 9},
            {35, 10, 9},
            {36, 10, 9},
            {37, 10, 9},
            {38, 10, 9},
            {39, 10, 9},
            {40, 10, 9},

            {20, 9, 9},
            {21, 9, 9},
            {22, 9, 9},
            {23, 9, 9},
            {24, 9, 9},
            {25, 9, 9},
            {26, 9, 9},
            {27, 9, 9},
            {28, 9, 9},
            {29, 9, 9},
            {30, 9, 9},
            {31, 9, 9},
            {32, 9, 9},
            {33, 9, 9},
            {34, 9, 9},
            {35, 9, 9},
            {36, 9, 9},
            {37, 9, 9},
            {38, 9, 9},
            {39, 9, 9},
            {40, 9, 9},

            {20, 8, 9},
            {21, 8, 9},
            {22, 8, 9},
            {23, 8, 9},
            {24, 8, 9},
            {25, 8, 9},
            {26, 8, 9},
            {27, 8, 9},
            {28, 8, 9},
            {29, 8, 9},
            {30, 8, 9},
            {31, 8, 9},
            {32, 8, 9},
            {33, 8, 9},
            {34, 8, 9},
            {35, 8, 9},
            {36, 8, 9},
            {37, 8, 9},
            {38, 8, 9},
            {39, 8, 9},
            {40, 8, 9},

            {20, 7, 9},
            {21, 7, 9},
            {22, 7, 9},
            {23, 7, 9},
            {24, 7, 9},
            {25, 7, 9},
            {26, 7, 9},
            {27, 7, 9},
            {28, 7, 9},
            {29, 7, 9},
            {30, 7, 9},
            {31, 7, 9},
            {32, 7, 9},
            {33, 7, 9},
            {34, 7, 9},
            {35, 7, 9},
            {36, 7, 9},
            {37, 7, 9},
            {38, 7, 9},
            {39, 7, 9},
            {40, 7, 9},

            {20, 6, 9},
            {21, 6, 9},
            {22, 6, 9},
            {23, 6, 9},
            {24, 6, 9},
            {25, 6, 9},
            {26, 6, 9},
            {27, 6, 9},
            {28, 6, 9},
            {29, 6, 9},
            {30, 6, 9},
            {31, 6, 9},
            {32, 6, 9},
            {33, 6, 9},
            {34, 6, 9},
            {35, 6, 9},
            {36, 6, 9},
            {37, 6, 9},
            {38, 6, 9},
            {39, 6, 9},
            {40, 6, 9},

            {20, 5, 9},
            {21, 5, 9},
            {22, 5, 9},
            {23, 5, 9},
            {24, 5, 9},
            {25, 5, 9},
            {26, 5, 9},
            {27, 5, 9},
            {28, 5, 9},
            {29, 5, 9},
            {30, 5, 9},
            {31, 5, 9},
            {32, 5, 9},
            {33, 5, 9},
            {34, 5, 9},
            {35, 5, 9},
            {36, 5, 9},
            {37, 5, 9},
            {38, 5, 9},
            {39, 5, 9},
            {40, 5, 9},

            {20, 4, 9},
            {21, 4, 9},
            {22, 4, 9},
            {23, 4, 9},
            {24, 4, 9},
            {25, 4, 9},
            {26, 4, 9},
            {27, 4, 9},
            {28, 4, 9},
            {29, 4, 9},
            {30, 4, 9},
            {31, 4, 9},
            {32, 4, 9},
            {33, 4, 9},
            {34, 4, 9},
            {35, 4, 9},
            {36, 4, 9},
            {37, 4, 9},
            {38, 4, 9},
            {39, 4, 9},
            {40, 4, 9}
    };

    public static int spawnRate; //enemy spawn frequency for the current round
    public static int enemiesLeft; //number of enemies left to be spawned in the current round
    public static int levelIndex; //round index
    public static int[] openedLevels; //index of player progress checkpoints
    static Random random; //Random number
    public static Activity activity; //This activity
    /**
     * This resets the round values for the current level and restarts the game thread
     */
    public static void loadLevel() {
        //reset the values for the next level
        enemiesLeft = levelTable[levelIndex][enemyCountIndex];
        // Doubled on wider screens, as in onCreate.
        spawnRate = levelTable[levelIndex][spawnRateIndex] * (ScreenUtil.getDisplayMetrics(activity.getWindowManager()).widthPixels > 480 ? 2 : 1);
        stepLimit = levelTable[levelIndex][stepLimitIndex];
        steps = 0;

        // stopGame sleeps one second before signalling, so this call blocks whoever calls
        // loadLevel for at least that long, including the game thread itself when drawFrame
        // restarts a level.
        HalloweenAttackView.stopGame();
        HalloweenAttackView.startGame();
    }

    /**
     * This advances to the next level and updates the player app progress
     */
    public static void nextLevel() {
        // levelIndex is used directly as a row of levelTable (147 rows): after the last row the
        // game goes on at level 0.
        levelIndex++;
        if (levelIndex == levelTable.length) {
            levelIndex = 0;
        }
        //If this is a new level, update the progress checkpoint
        if (levelIndex > openedLevels[GameData.currentProfile]) {
            // openedLevels holds the highest level index reached for each game, so it only ever
            // grows; replaying an earlier level leaves it unchanged.
            openedLevels[GameData.currentProfile] = levelIndex;
            //refresh the level selection activity if a new level was unlocked
            levels.needsRefresh = true;
        }
        loadLevel();
    }

    /**
     * This sets up the activity display
     */
    private void initLayout() {
        //Set the game main view to the activity
        setContentView(R.layout.game_attack_admob_noad);

        // Zero means the full surface height is passed to the game thread in surfaceChanged.
        topOffset = 0;
    }

    /**
     * This method ensures that the left over resources are released before exiting the game
     */
    @Override
    public void onBackPressed() {
        // The loop is stopped before release so the running thread does not draw from an enemy
        // list that is being nulled.
        HalloweenAttackView.stopGame();
        HalloweenAttackView.releaseGame();
        super.onBackPressed();
    }

    /**
     * Name: onCreate
     * This method initializes the game components
     *
     * @param savedInstanceState This parameter holds the stored state of the game
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any NullPointerException during setup closes the activity rather than leaving it with
        // half-initialised static fields.
        try {
            super.onCreate(savedInstanceState);

            //Lock the game to portrait orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            //Remove the activity title and menu bar
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            random = new Random();
            activity = this;

            //initialize the game display
            initLayout();

            // Both arrays have one slot per sprite resource of the current game, so
            // Enemy.spriteIndex must stay within this list's size.
            largeSprites = new Bitmap[GameData.characterFrames.get(GameData.currentProfile).size()];
            smallSprites = new Bitmap[GameData.characterFrames.get(GameData.currentProfile).size()];
            //checking to see whether or not the device is a tablet or a phone
            if (ScreenUtil.getDisplayMetrics(getWindowManager()).widthPixels > 480) {
                // Integer division, so the factor only steps up at each whole multiple of 480; for
                // example 1080 px gives 1080 / 480 = 2 and a sprite size of 128, while 900 px
                // still gives 64.
                spriteSize = 64 * (ScreenUtil.getDisplayMetrics(getWindowManager()).widthPixels / 480);

            } else
                spriteSize = 64;

            for (int i = 0; i < GameData.characterFrames.get(GameData.currentProfile).size(); i++) {
                largeSprites[i] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), GameData.characterFrames.get(GameData.currentProfile).get(i)),
                        spriteSize, spriteSize, true);

                // The small sprite is one quarter of the large one; at the 64 base size this is 16
                // px, and drawFrame centres each sprite on its position by half its size.
                smallSprites[i] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), GameData.characterFrames.get(GameData.currentProfile).get(i)),
                        spriteSize / 4, spriteSize / 4, true);

            }

            spritePaint = new Paint();

            //initialize the text paint
            final float scale = ScreenUtil.getDisplayMetrics(getWindowManager()).density;
            // Density-scaled so the text sits at 25 dp from the top; on a 2.0 density screen this
            // gives 50 px.
            textBaseline = (int) (25 * scale);
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            final float scaledSize = 25 * getResources().getDisplayMetrics().density;
            textPaint.setTextSize(scaledSize);
            textPaint.setColor(Color.RED);

            //load the screen data for the current level
            enemiesLeft = levelTable[levelIndex][enemyCountIndex];
            stepLimit = levelTable[levelIndex][stepLimitIndex];

            if (ScreenUtil.getDisplayMetrics(getWindowManager()).widthPixels > 480) {
                // Wider screens get double the table's spawn rate; loadLevel sets it the same way
                // for each later level.
                spawnRate = levelTable[levelIndex][spawnRateIndex] * 2;
            } else
                spawnRate = levelTable[levelIndex][spawnRateIndex];

            steps = 0;
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            finish();
        }
    }

    /**
     * Name: onDestroy
     * This method releases the game resources and stores the player progress
     */
    @Override
    public void onDestroy() {

        try {
            super.onDestroy();

            HalloweenAttackView.stopGame();
            textPaint = null;
            spritePaint = null;
            HalloweenAttackView.releaseGame();

            // Progress is stored under one key per game index, so each game keeps its own highest
            // opened level.
            GameData.editor.putInt("AttackLastOpenLevel" + GameData.currentProfile, openedLevels[GameData.currentProfile]);
            GameData.editor.commit();

            // Static bitmaps are still referenced after this point, so this call cannot free them.
            System.gc();
        } catch (RuntimeException runtimeException) {
            runtimeException.printStackTrace();
        }
    }
}
