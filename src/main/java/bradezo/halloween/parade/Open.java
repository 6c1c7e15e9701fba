/*
 * Launch screen that fills shared static state and then shows ten character buttons. onCreate sets
 * AdConfig switches and GameData resource ids, opens shared preferences and calls GameData.init.
 * It then builds GameData.characterFrames as one frame list per character, along with the puzzle,
 * piece, red and green lists and the PumpkinMain part lists, all found by probing numbered
 * drawable names. The buttons are laid out in a two-column grid. A click writes the chosen profile
 * and its first and last frame into GameData, then opens the Start activity. The list order in
 * characterFrames must match the profile numbers that the set*Level methods write.
 */
package bradezo.halloween.parade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import bradezo.halloween.parade.pumpkin.PumpkinMain;
import data.GameData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import m3.AdConfig;
import util.AdHelper;
import util.ScreenUtil;

public class Open extends Activity
{
    /**
     * Static reference to this launch activity, assigned in onCreate.
     */
    static Activity activity;
    /**
     * Application context, assigned in onCreate and reachable statically.
     */
    public static Context appContext;
    /**
     * Ad identifiers that are passed, together with interstitialEnabled, to AdHelper.init as the
     * last step of onCreate.
     */
    public static String appId ="YOUR_GAME_ID",
            interstitialPlacement = "Interstitial_Android";
    public static Boolean interstitialEnabled = false;
    Configuration configuration;

    /**
     * Filled by View.generateViewId in onCreate before any button is created. The shared click
     * listener compares the clicked view's id against these fields to choose a level.
     */
    int batButtonId,
            cakeButtonId,
            cowButtonId,
            dollButtonId,
            ghostButtonId,
            girlButtonId,
            houseButtonId,
            otherButtonId,
            princessButtonId,
            treeButtonId;

    /**
     * Each set*Level method writes a currentProfile that must equal the position of that character's
     * list in GameData.characterFrames as built in onCreate: bat 0, cake 1, ... tree 9. Reordering
     * one without the other selects the wrong frames.
     */
    private void setTreeLevel()
    {
        GameData.currentProfile = 9;
        GameData.levelFirstFrame = R.drawable.tree_p1;
        GameData.levelLastFrame = R.drawable.tree_p2;
    }

    private void setBatLevel()
    {
        GameData.currentProfile = 0;
        GameData.levelFirstFrame = R.drawable.bat_p26;
        GameData.levelLastFrame = R.drawable.bat_p28;
    }

    private void setCakeLevel() {
        GameData.currentProfile = 1;
        GameData.levelFirstFrame = R.drawable.cake_p1;
        GameData.levelLastFrame = R.drawable.cake_p3;
    }
    private void setCowLevel() {
        GameData.currentProfile = 2;
        GameData.levelFirstFrame = R.drawable.cow_p1;
        GameData.levelLastFrame = R.drawable.cow_p2;
    }
    private void setDollLevel() {
        GameData.currentProfile = 3;
        GameData.levelFirstFrame = R.drawable.doll_p1;
        GameData.levelLastFrame = R.drawable.doll_p3;
    }

    private void setGhostLevel() {
        GameData.currentProfile = 4;
        GameData.levelFirstFrame = R.drawable.ghost_p23;
        GameData.levelLastFrame = R.drawable.ghost_p5;
    }

    private void setGirlLevel() {
        GameData.currentProfile = 5;
        GameData.levelFirstFrame = R.drawable.girl_p1;
        GameData.levelLastFrame = R.drawable.girl_p2;
    }

    private void setHouseLevel() {
        GameData.currentProfile = 6;
        GameData.levelFirstFrame = R.drawable.house_p12;
        GameData.levelLastFrame = R.drawable.house_p13;
    }

    private void setOtherLevel() {
        GameData.currentProfile = 7;
        GameData.levelFirstFrame = R.drawable.other_p41;
        GameData.levelLastFrame = R.drawable.other_p42;
    }

    private void setPrincessLevel() {
        GameData.currentProfile = 8;
        GameData.levelFirstFrame = R.drawable.princess_p6;
        GameData.levelLastFrame = R.drawable.princess_p5;
    }


    /**
     * Adds a square button, size pixels on each side, pinned by topMargin and startMargin to the
     * parent.
     */
    void addLevelButton(int buttonId,
                        ConstraintLayout layout, int imageId, int topMargin, int startMargin, int size)
    {
        // Each call creates one button with its own listener, but every listener runs the same
        // logic and dispatches on the view id.
        Button levelButton = new Button(this);
        levelButton.setId(buttonId);
        levelButton.setBackgroundResource(imageId);

        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);

        // Explicit width and height replace the WRAP_CONTENT placeholders, which makes the button
        // a square of the given size.
        lp.width = size;
        lp.height = size;
        levelButton.setLayoutParams(lp);
        // The button is added before the layout is cloned, so the ConstraintSet includes it and
        // applyTo can position it.
        layout.addView(levelButton);

        ConstraintSet constraints = new ConstraintSet();
        constraints.clone(layout);
        constraints.connect(levelButton.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, topMargin);
        constraints.connect(levelButton.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, startMargin);
        // Each call clones the layout afresh, so the constraints of buttons added earlier are
        // carried over into the set being applied.
        constraints.applyTo(layout);

        levelButton.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                // An id matching none of the ten fields leaves the GameData level state as it was,
                // and the Start activity is still launched.
                int id = v.getId();
                if (id == batButtonId)
                    setBatLevel();
                else if (id == cakeButtonId)
                    setCakeLevel();
                else if (id == cowButtonId)
                    setCowLevel();
                else if (id == dollButtonId)
                    setDollLevel();
                else if (id == ghostButtonId)
                    setGhostLevel();
                else if (id == girlButtonId)
                    setGirlLevel();
                else if (id == houseButtonId)
                    setHouseLevel();
                else if (id == otherButtonId)
                    setOtherLevel();
                else if (id == princessButtonId)
                    setPrincessLevel();
                else if (id == treeButtonId)
                    setTreeLevel();

                Intent intent = new Intent(Open.this, Start.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * Collects drawable ids named name1, name2 and so on, in order, until getIdentifier returns 0
     * for a missing name, so only an unbroken run starting at 1 is taken. For example, with
     * cake_p1 to cake_p3 present and no cake_p4, three ids are added; if name1 is missing, nothing
     * is added. Ids are appended, so a list passed in non-empty keeps its old entries. Names are
     * resolved in AdConfig.packageName, which must be set before the first call.
     */
    void loadFrames(String name, List<Integer> collection)
    {
        int i = 1;
        int frame = 0;
        while (true)
        {
            frame = getResources().getIdentifier(name + i, "drawable", AdConfig.packageName);
            if (frame == 0)
                break;
            collection.add(frame);
            i++;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait, following the sensor between upright and upside-down.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // requestWindowFeature must come before the setContentView call later in this method, or
        // the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //Remove title bar
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        System.gc();
        appContext = getApplicationContext();
        configuration = getResources().getConfiguration();
        activity = this;
        // loadFrames resolves names in this package, so this assignment must come before the first
        // loadFrames call below.
        AdConfig.packageName = "bradezo.halloween.parade";
        // Scale bounds and feature switches are written as AdConfig statics on every launch of
        // this activity, replacing any values they held.
        AdConfig.maxScale = 2f;
        AdConfig.minScale = 1f;
        AdConfig.adsDisabled = false;
        AdConfig.vibrationEnabled = true;
        AdConfig.soundEnabled = true;
        AdConfig.musicEnabled = true;
        AdConfig.tutorialEnabled = true;
        AdConfig.animationEnabled = true;
        AdConfig.hintEnabled = true;
        AdConfig.debugEnabled = false;
        AdConfig.testAdsEnabled = false;
        AdConfig.analyticsEnabled = false;
        AdConfig.crashReportEnabled = false;
        AdConfig.rateEnabled = true;
        AdConfig.shareEnabled = true;
        AdConfig.feedbackEnabled = true;
        AdConfig.moreGamesEnabled = true;
        AdConfig.privacyEnabled = true;
        AdConfig.notificationsEnabled = true;
        AdConfig.cloudSaveEnabled = true;
        AdConfig.leaderboardEnabled = true;
        AdConfig.achievementsEnabled = true;
        AdConfig.purchaseEnabled = true;
        AdConfig.restoreEnabled = true;
        AdConfig.tutorialSkipEnabled = true;
        AdConfig.fullscreenEnabled = true;

        // The editor is created once and kept in GameData, so every user of GameData.editor shares
        // the same instance.
        GameData.prefsName = "EasterGamesGamesPrefs";
        GameData.preferences = getSharedPreferences(GameData.prefsName, Context.MODE_PRIVATE);
        GameData.editor = GameData.preferences.edit();

        GameData.correctFrame = R.drawable.ramka_correct;
        GameData.incorrectFrame = R.drawable.ramka_incorrect;
        GameData.repeatIcon = R.drawable.repeat;
        GameData.soundIds = new Integer[]{
                R.raw.win,
                R.raw.excellent,
                R.raw.good_job,
                R.raw.great,
                R.raw.perfect,
                R.raw.super1,
                R.raw.well_done,
        };
        GameData.dialogLayoutResId = R.layout.show_tip;
        GameData.dialogImageResId = R.id.Image1;
        GameData.backgroundResId = R.drawable.preview;
        GameData.mcImage = R.drawable.mc;
        GameData.repeatIconSmall = R.drawable.repeat;
        GameData.backgroundImage = R.drawable.background;
        GameData.cardBack = R.drawable.card_back;
        GameData.itemImage = R.drawable.item;
        GameData.socobanBackground = R.drawable.socoban_background;
        GameData.playerImage = R.drawable.player;
        GameData.targetImage = R.drawable.target;
        GameData.blockImage = R.drawable.block;
        GameData.buttonMemory = R.drawable.button_memory;
        GameData.buttonMatch = R.drawable.button_match;
        GameData.buttonRepeat = R.drawable.button_repeat;
        GameData.buttonMahjong = R.drawable.button_mahjong;
        GameData.buttonPuzzle = R.drawable.button_puzzle;
        GameData.buttonRotatePuzzle = R.drawable.button_rotate_puzzle;
        GameData.buttonNPuzzle = R.drawable.button_npuzzle;
        GameData.buttonShape = R.drawable.button_shape;
        GameData.buttonRotate = R.drawable.button_rotate;
        GameData.buttonDot = R.drawable.button_dot;
        GameData.buttonScratch = R.drawable.button_scratch;
        GameData.buttonAttack = R.drawable.button_attack;
        GameData.buttonGomoku = R.drawable.button_gomoku;
        GameData.buttonSocoban = R.drawable.button_socoban;
        GameData.bannerImage = R.drawable.im22;
        GameData.buttonHexagon = R.drawable.button_hexagon;

        // GameData.init is called only after every GameData resource field above has been
        // assigned.
        GameData.init(this);

        // If any step in this block throws, the catch drops the partial lists and rebuilds all of
        // them from a different set of ten character prefixes.
        try
        {
            GameData.characterFrames = new ArrayList<List<Integer>>();
            GameData.puzzleImages = new ArrayList<Integer>();
            GameData.pieceImageIds = new ArrayList<Integer>();
            GameData.redFrames = new ArrayList<Integer>();
            GameData.greenFrames = new ArrayList<Integer>();
            // Lists are added in level order, so list position equals GameData.currentProfile.
            ArrayList<Integer> list = new ArrayList<Integer>();
            loadFrames("bat_p", list);
            GameData.characterFrames.add(list);
            list = new ArrayList<Integer>();
            loadFrames("cake_p", list);
            GameData.characterFrames.add(list);
            list = new ArrayList<Integer>();
            loadFrames("cow_p", list);
            GameData.characterFrames.add(list);
            list = new ArrayList<Integer>();
            loadFrames("doll_p", list);
            GameData.characterFrames.add(list);
            list = new ArrayList<Integer>();
            loadFrames("ghost_p", list);
            GameData.characterFrames.add(list);
            list = new ArrayList<Integer>();
            loadFrames("girl_p", list);
            GameData.characterFrames.add(list);
            list = new ArrayList<Integer>();
            loadFrames("house_p", list);
            GameData.characterFrames.add(list);
            list = new ArrayList<Integer>();
            loadFrames("other_p", list);
            GameData.characterFrames.add(list);
            list = new ArrayList<Integer>();
            loadFrames("princess_p", list);
            GameData.characterFrames.add(list);
            list = new ArrayList<Integer>();
            loadFrames("tree_p", list);
            GameData.characterFrames.add(list);

            // The non-character lists use the same numbered-name probing: im1.., n1.., nred1.. and
            // ngreen1...
            loadFrames("im", GameData.puzzleImages);
            loadFrames("n", GameData.pieceImageIds);
            loadFrames("nred", GameData.redFrames);
            loadFrames("ngreen", GameData.greenFrames);

        }
        catch (Exception e)
        {
            // New lists replace any that were filled before the exception, so no entries from the
            // failed attempt remain. Position i of these ten lists is what profile i selects.
            // Unlike the try block, a failure here is not caught and leaves onCreate.
            System.gc();
            GameData.characterFrames = new ArrayList<List<Integer>>();
            GameData.puzzleImages = new ArrayList<Integer>();
            GameData.pieceImageIds = new ArrayList<Integer>();
            GameData.redFrames = new ArrayList<Integer>();
            GameData.greenFrames = new ArrayList<Integer>();
            ArrayList<Integer> list = new ArrayList<Integer>();

            loadFrames("animal_p", list);
            GameData.characterFrames.add(list);

            list = new ArrayList<Integer>();
            loadFrames("flamingo_p", list);
            GameData.characterFrames.add(list);

            list = new ArrayList<Integer>();
            loadFrames("cupcake_p", list);
            GameData.characterFrames.add(list);

            list = new ArrayList<Integer>();
            loadFrames("mermaid_p", list);
            GameData.characterFrames.add(list);

            list = new ArrayList<Integer>();
            loadFrames("fish_p", list);
            GameData.characterFrames.add(list);

            list = new ArrayList<Integer>();
            loadFrames("see_p", list);
            GameData.characterFrames.add(list);

            list = new ArrayList<Integer>();
            loadFrames("fruit_p", list);
            GameData.characterFrames.add(list);

            list = new ArrayList<Integer>();
            loadFrames("surf_p", list);
            GameData.characterFrames.add(list);

            list = new ArrayList<Integer>();
            loadFrames("turtle_p", list);
            GameData.characterFrames.add(list);

            list = new ArrayList<Integer>();
            loadFrames("unicorn_p", list);
            GameData.characterFrames.add(list);

            loadFrames("im", GameData.puzzleImages);
            loadFrames("n", GameData.pieceImageIds);
            loadFrames("nred", GameData.redFrames);
            loadFrames("ngreen", GameData.greenFrames);
        }
        // The pumpkin game's parts: pumpkin1.., rot1.. (mouths), nos1.. (noses), glaza1.. (eyes).
        loadFrames("pumpkin", PumpkinMain.pumpkinImages = new ArrayList<Integer>());
        // Each list is assigned to its PumpkinMain field inside the call argument, so the field
        // and the list being filled are the same object. These calls run after the try/catch,
        // whichever branch ran.
        loadFrames("rot", PumpkinMain.rotImages = new ArrayList<Integer>());
        loadFrames("nos", PumpkinMain.nosImages = new ArrayList<Integer>());
        loadFrames("glaza", PumpkinMain.glazaImages = new ArrayList<Integer>());

        Calendar c = Calendar.getInstance();
        long now = c.getTime().getTime();

        setContentView(R.layout.open);
        DisplayMetrics dm = ScreenUtil.getDisplayMetrics(getWindowManager());
        // A width-based unit for the button grid. On a 1080 px wide screen, offset is 90, each
        // button is 360 px square, and the columns start at 90 and 630 px, so they span 90–450 and
        // 630–990 px.
        int offset = dm.widthPixels / 12;

        ConstraintLayout layout = findViewById(R.id.open_screen);

        // New ids are generated on every onCreate. They must be distinct both for the
        // ConstraintSet connections and for the click dispatch.
        batButtonId = View.generateViewId();
        cakeButtonId = View.generateViewId();
        cowButtonId = View.generateViewId();
        dollButtonId = View.generateViewId();
        ghostButtonId = View.generateViewId();
        girlButtonId = View.generateViewId();
        houseButtonId = View.generateViewId();
        otherButtonId = View.generateViewId();
        princessButtonId = View.generateViewId();
        treeButtonId = View.generateViewId();

        // Rows start 50 px from the top and step down by 4 * offset + 50, so row r, counting from
        // 0, has top margin 50 + r * (4 * offset + 50). With offset 90 that gives 50, 460, 870,
        // 1280 and 1690 px.
        addLevelButton(batButtonId, layout, R.drawable.bat_p14, 50, offset, 4 * offset);
        addLevelButton(cakeButtonId, layout, R.drawable.cake_p10, 50, 7 * offset, 4 * offset);

        addLevelButton(cowButtonId, layout, R.drawable.cow_p12, 50 + 4 * offset + 50, offset, 4 * offset);
        addLevelButton(dollButtonId, layout, R.drawable.doll_p1, 50 + 4 * offset + 50, 7 * offset, 4 * offset);

        addLevelButton(ghostButtonId, layout, R.drawable.ghost_p1, 50 + 4 * offset + 50 + 4 * offset + 50, offset, 4 * offset);
        addLevelButton(girlButtonId, layout, R.drawable.girl_p13, 50 + 4 * offset + 50 + 4 * offset + 50, 7 * offset, 4 * offset);

        addLevelButton(houseButtonId, layout, R.drawable.house_p10, 50 + 4 * offset + 50 + 4 * offset + 50 + 4 * offset + 50, offset, 4 * offset);
        addLevelButton(otherButtonId, layout, R.drawable.other_p13, 50 + 4 * offset + 50 + 4 * offset + 50 + 4 * offset + 50, 7 * offset, 4 * offset);

        addLevelButton(princessButtonId, layout, R.drawable.princess_p16, 50 + 4 * offset + 50 + 4 * offset + 50 + 4 * offset + 50 + 4 * offset + 50, offset, 4 * offset);
        addLevelButton(treeButtonId, layout, R.drawable.tree_p20, 50 + 4 * offset + 50 + 4 * offset + 50 + 4 * offset + 50 + 4 * offset + 50, 7 * offset, 4 * offset);

        // Ads are set up last, after the screen is built, using the static id, placement and
        // enabled flag.
        AdHelper.init(this, Open.interstitialPlacement, Open.appId, Open.interstitialEnabled);
    }
}
