/*
 * Runs the app's launcher menu: it hides the buttons of games GameConfig turns off, animates the
 * rest and sends each click to a game screen. onCreate first loads the sound flags and each game's
 * unlocked level (plus best scores for two games) for the current profile from
 * GameData.preferences into static arrays on the game classes. It then sizes the buttons from the
 * screen width, allocates the first boards and the win and game-over bitmaps. It binds
 * BackgroundSoundService and registers a screen receiver at creation and releases both in
 * onDestroy, while onStart and onStop ask for the music to start or pause. Level-based games go
 * through levels with a GameType ordinal in the "Game" extra; the rest open their own activity.
 */
package bradezo.halloween.parade;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import bradezo.halloween.parade.dot_game.DotMain;
import bradezo.halloween.parade.gomoku.GomokuMain;
import bradezo.halloween.parade.halloween_attack.HalloweenAttackMain;
import bradezo.halloween.parade.hexagon.Hexagon;
import bradezo.halloween.parade.mahjong.MahjongMain;
import bradezo.halloween.parade.match.MatchMain;
import bradezo.halloween.parade.math_expression.MathExpressionActivity;
import bradezo.halloween.parade.memory.MemoryMain;
import bradezo.halloween.parade.pumpkin.PumpkinMain;
import bradezo.halloween.parade.puzzle.PuzzleMain;
import bradezo.halloween.parade.puzzle2248.Puzzle2248Activity;
import bradezo.halloween.parade.puzzle8.Puzzle8Main;
import bradezo.halloween.parade.repeat.RepeatMain;
import bradezo.halloween.parade.rotate.RotateMain;
import bradezo.halloween.parade.rotate_puzzle.RotatePuzzleMain;
import bradezo.halloween.parade.scratch.ScratchMain;
import bradezo.halloween.parade.shape.ShapeMain;
import bradezo.halloween.parade.sokoban.SokobanMain;
import bradezo.halloween.parade.sum_game.SumActivity;

import data.GameData;
import i4.ActivityTracker;
import m3.AdConfig;
import util.AdHelper;
import m3.GameConfig;
import util.ScreenUtil;

/**
 * Launcher activity that is also the click listener for every game button it wires up, so all game
 * launches pass through the one-second debounce in onClick.
 */
public class Start extends Activity implements View.OnClickListener {
    public static int usableHeight = 0;
    /**
     * Looked up once in onCreate and reused by the later background and sizing passes, which touch
     * a view only when its game's GameConfig flag is on.
     */
    View memoryButton, matchButton, repeatButton, mahjongButton,
            puzzleButton, rotatePuzzleButton, puzzleNButton,
            shapeButton, rotateButton, dotButton, socobanButton, scratchButton,
            attackButton, gomokuButton, hexagonButton, sumGameButton, mathExpressionButton, puzzle2248Button;
    /**
     * Music toggle (kept hidden) and sound-effects toggle; each background is chosen from
     * GameData.soundOn or GameData.effectOn and swapped on every tap.
     */
    private Button soundButton;
    private Button musicButton;
    RelativeLayout rootLayout;
    TextView soundText;
    ScrollView scrollView;
    Animation scaleAnim1, scaleAnim2, scaleAnim3, scaleAnim4, scaleAnim5;
    Configuration configuration;
    /**
     * Read from a resource bool in each onCreate; it picks 90 dp instead of 50 dp for the square
     * control buttons.
     */
    static boolean isTablet;
    /**
     * A single instance, so the object registered in onCreate is the same one unregisterReceiver
     * gets in onDestroy.
     */
    private final ScreenReceiver screenReceiver = new ScreenReceiver();
    // Hands the music service's messenger to ScreenReceiver.sendMessage once bound.
    private final ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The messenger and bound flag are static fields in AdConfig, so static code with no
            // reference to this activity can reach the service.
            AdConfig.serviceMessenger = new Messenger(service);
            // A null binder leaves serviceBound false, so readers of the flag can tell a usable
            // messenger from none.
            AdConfig.serviceBound = service != null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls this only when the connection is lost unexpectedly; the old
            // messenger stays in AdConfig, so serviceBound is what callers must check.
            AdConfig.serviceBound = false;
        }
    };
    /**
     * onClick puts a constant's ordinal in the "Game" extra, so inserting or reordering constants
     * changes the numbers sent to levels: MEMORY is 0, JIGSAW 1, MATCH 4, ROTATE_ONLY 10. COUNT
     * comes last, so its ordinal, 11, equals the number of constants before it; onClick never
     * sends it.
     */
    public enum GameType {
        MEMORY, JIGSAW, ROTATE,SHAPE, MATCH, REPEAT, SOCOBAN, ATTACK, MAHJONG, PUZZLE_N, ROTATE_ONLY, COUNT
    }



    @Override
    public void onClick(View v) {
        // Runs on every click, including the ones the debounce below then drops.
        System.gc();
        // Ignore clicks that come within a second of the previous one
        if (SystemClock.elapsedRealtime() - AdHelper.lastClickTime<1000)
            return;
        // Only accepted clicks move the timestamp, so the window counts from the last accepted
        // click: with the last at 4,400 ms, a click at 5,000 ms is dropped (600 < 1000) and one at
        // 5,500 ms goes through. A click on a view whose id matches no branch still resets it.
        AdHelper.lastClickTime = SystemClock.elapsedRealtime();
        Intent intent;
        int id = v.getId();
        if (id == R.id.memory_button) {
            {
                // Eleven branches differ only in the GameType ordinal they put under the "Game"
                // key for levels; a new level-based game needs a constant and a branch like this
                // one, and every branch adds FLAG_ACTIVITY_NEW_TASK.
                intent = new Intent(this, levels.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("Game", GameType.MEMORY.ordinal());
                this.startActivity(intent);
            }
        } else if (id == R.id.match_button) {
            {
                intent = new Intent(this, levels.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("Game", GameType.MATCH.ordinal());
                this.startActivity(intent);
            }
        } else if (id == R.id.repeat_button) {
            {
                intent = new Intent(this, levels.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("Game", GameType.REPEAT.ordinal());
                this.startActivity(intent);
            }
        } else if (id == R.id.mahjong_button) {
            {
                intent = new Intent(this, levels.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("Game", GameType.MAHJONG.ordinal());
                this.startActivity(intent);
            }
        } else if (id == R.id.puzzle_button) {
            {
                intent = new Intent(this, levels.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The puzzle button sends JIGSAW (ordinal 1), not a constant named after the
                // button.
                intent.putExtra("Game", GameType.JIGSAW.ordinal());
                this.startActivity(intent);
            }
        } else if (id == R.id.rotate_puzzle_button) {
            {
                intent = new Intent(this, levels.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The rotate-puzzle button sends ROTATE (2), while the plain rotate button further
                // down sends ROTATE_ONLY (10).
                intent.putExtra("Game", GameType.ROTATE.ordinal());
                this.startActivity(intent);
            }
        } else if (id == R.id.puzzleN_button) {
            {
                intent = new Intent(this, levels.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("Game", GameType.PUZZLE_N.ordinal());
                this.startActivity(intent);
            }
        } else if (id == R.id.shape_button) {
            {
                intent = new Intent(this, levels.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("Game", GameType.SHAPE.ordinal());
                this.startActivity(intent);
            }
        } else if (id == R.id.rotate_button) {
            {
                intent = new Intent(this, levels.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("Game", GameType.ROTATE_ONLY.ordinal());
                this.startActivity(intent);
            }
        } else if (id == R.id.dot_button) {
            {
                // Games started directly get no "Game" extra; their own activity is the target.
                intent = new Intent(this, DotMain.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            }
        } else if (id == R.id.scratch_button) {
            {
                intent = new Intent(this, ScratchMain.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            }
        } else if (id == R.id.pumpkin_button) {
            {
                // The pumpkin button has no field and no GameConfig gate; onCreate sets its
                // listener unconditionally.
                intent = new Intent(this, PumpkinMain.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            }
        } else if (id == R.id.attack_button) {
            {
                intent = new Intent(this, levels.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("Game", GameType.ATTACK.ordinal());
                this.startActivity(intent);
            }
        } else if (id == R.id.gomoku_button) {
            {
                intent = new Intent(this, GomokuMain.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            }
        } else if (id == R.id.socoban_button) {
            {
                intent = new Intent(this, levels.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("Game", GameType.SOCOBAN.ordinal());
                this.startActivity(intent);
            }
        } else if (id == R.id.Puzzle2248_button) {
            {
                intent = new Intent(this, Puzzle2248Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            }
        } else if (id == R.id.sumGame_button) {
            {
                intent = new Intent(this, SumActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            }
        } else if (id == R.id.mathExpression_button) {
            {
                intent = new Intent(this, MathExpressionActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            }
        } else if (id == R.id.Hexagon_button) {
            {
                intent = new Intent(this, Hexagon.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            }
        }
    }

    /**
     * Casts the context, so passing anything that is not an Activity throws ClassCastException;
     * the return value is always 0.
     */
    public static int setLayout(int ID, Context c) {
        ((Activity) c).setContentView(ID);
        return 0;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)  {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation and window flags come before setContentView; requestWindowFeature in
        // particular throws once content has been added.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Asks for a collection before the bitmaps and board arrays below are allocated.
        System.gc();
        // GameData.preferences must already be set when this runs; a missing key defaults to true,
        // so a first launch starts with music and effects on.
        GameData.soundOn = GameData.preferences.getBoolean("SoundIsOn", true);
        GameData.effectOn = GameData.preferences.getBoolean("EffectIsOn", true);
        // The music service plays while the music flag is on and an activity of the app is in
        // front; screen on and off reach it only through a receiver registered in code.
        bindService(new Intent(this, BackgroundSoundService.class), musicConnection, BIND_AUTO_CREATE);
        // All three screen broadcasts go to the one receiver; registering in code pairs with
        // unregisterReceiver in onDestroy.
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, screenFilter);
        configuration = getResources().getConfiguration();
        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.main);
        isTablet = getResources().getBoolean(R.bool.isTablet);
        {
            // Each onCreate replaces these arrays, sized by profileCount, but fills only the
            // current profile's slot: other profiles hold 0 in unlockedLevels and a null row in
            // bestTries. currentProfile must be below profileCount or this throws
            // ArrayIndexOutOfBoundsException.
            MemoryMain.bestTries = new int[GameData.profileCount][];
            MemoryMain.unlockedLevels = new int[GameData.profileCount];
            // The unlocked-level key joins prefix and profile with no separator, e.g.
            // "LastOpenLevel2" for profile 2; a missing key gives 0.
            MemoryMain.unlockedLevels[GameData.currentProfile] = GameData.preferences.getInt("LastOpenLevel"+GameData.currentProfile, 0);
            // One slot per entry of MemoryMain.levelLayouts, so the loop index matches the level
            // index used there.
            MemoryMain.bestTries[GameData.currentProfile] = new int[MemoryMain.levelLayouts.length];
            for (int i = 0; i< MemoryMain.levelLayouts.length; i++) {
                // Best-score keys use the level number counted from 1 and the profile index, so
                // index 0 of profile 2 reads "BestScoreLevel1_2".
                MemoryMain.bestTries[GameData.currentProfile][i] = GameData.preferences.getInt("BestScoreLevel" + (i + 1) + "_" + GameData.currentProfile, 0);
            }
        }
        {
            MatchMain.bestScores = new int[GameData.profileCount][];
            MatchMain.unlockedLevels = new int[GameData.profileCount];
            MatchMain.unlockedLevels[GameData.currentProfile] = GameData.preferences.getInt("MatchLastOpenLevel"+GameData.currentProfile, 0);
            MatchMain.bestScores[GameData.currentProfile] = new int[MatchMain.levelSizes.length];
            for (int i = 0; i< MatchMain.levelSizes.length; i++) {
                // Same scheme as the memory game with a "Match" prefix, for example
                // "MatchBestScoreLevel1_0" for the first level of profile 0.
                MatchMain.bestScores[GameData.currentProfile][i] = GameData.preferences.getInt("MatchBestScoreLevel" + (i + 1) + "_" + GameData.currentProfile, 0);
            }
        }

 {
            // The remaining games load only their unlocked level with the same pattern. These key
            // strings are the only link to the code that saves progress, so a renamed prefix
            // silently reads 0.
            RepeatMain.unlockedLevels = new int[GameData.profileCount];
            RepeatMain.unlockedLevels[GameData.currentProfile] = GameData.preferences.getInt("RepeatLastOpenLevel"+GameData.currentProfile, 0);
        }
        {
            MahjongMain.openLevels = new int[GameData.profileCount];
            MahjongMain.openLevels[GameData.currentProfile] = GameData.preferences.getInt("MahjongLastOpenLevel"+GameData.currentProfile, 0);
        }


        {
            // Jigsaw progress lands in PuzzleMain.openedLevels under the "Jigsaw" prefix.
            PuzzleMain.openedLevels = new int[GameData.profileCount];
            PuzzleMain.openedLevels[GameData.currentProfile] = GameData.preferences.getInt("JigsawLastOpenLevel"+GameData.currentProfile, 0);
        }

        {
            // RotatePuzzleMain reads "RotateJigsaw" while RotateMain below reads "Rotate", so the
            // two games keep separate progress.
            RotatePuzzleMain.unlockedLevels = new int[GameData.profileCount];
            RotatePuzzleMain.unlockedLevels[GameData.currentProfile] = GameData.preferences.getInt("RotateJigsawLastOpenLevel"+GameData.currentProfile, 0);
        }

        {
            ShapeMain.openedLevels = new int[GameData.profileCount];
            ShapeMain.openedLevels[GameData.currentProfile] = GameData.preferences.getInt("ShapeLastOpenLevel"+GameData.currentProfile, 0);
        }

        {
            RotateMain.levelProgress = new int[GameData.profileCount];
            RotateMain.levelProgress[GameData.currentProfile] = GameData.preferences.getInt("RotateLastOpenLevel"+GameData.currentProfile, 0);
        }

        {
            SokobanMain.unlockedLevels = new int[GameData.profileCount];
            SokobanMain.unlockedLevels[GameData.currentProfile] = GameData.preferences.getInt("SokobanLastOpenLevel"+GameData.currentProfile, 0);
        }


        {
            HalloweenAttackMain.openedLevels = new int[GameData.profileCount];
            HalloweenAttackMain.openedLevels[GameData.currentProfile] = GameData.preferences.getInt("AttackLastOpenLevel"+GameData.currentProfile, 0);
        }

        {
            // Puzzle8Main's progress is read under the "Puzzle8" prefix.
            Puzzle8Main.levelProgress = new int[GameData.profileCount];
            Puzzle8Main.levelProgress[GameData.currentProfile] = GameData.preferences.getInt("Puzzle8LastOpenLevel"+GameData.currentProfile, 0);
        }

        // Loaded once; each button below is handed one of these five in a fixed rotation, so
        // several views share one Animation instance.
        scaleAnim1 = AnimationUtils.loadAnimation(this, R.anim.scale);
        scaleAnim2 = AnimationUtils.loadAnimation(this, R.anim.scale2);
        scaleAnim3 = AnimationUtils.loadAnimation(this, R.anim.scale3);
        scaleAnim4 = AnimationUtils.loadAnimation(this, R.anim.scale4);
        scaleAnim5 = AnimationUtils.loadAnimation(this, R.anim.scale5);
        rootLayout = this.findViewById(R.id.myLayout);
        memoryButton = this.findViewById(R.id.memory_button);
        // Every game button follows this pattern: when enabled it gets this activity as listener
        // and an animation; when disabled it is set GONE so the layout closes the gap, and it
        // never gets a listener, so onClick never sees its id.
        if (GameConfig.memoryEnabled) {
            memoryButton.setOnClickListener(this);
            memoryButton.startAnimation(scaleAnim1);
        } else
            memoryButton.setVisibility(View.GONE);
        {
            matchButton = this.findViewById(R.id.match_button);
            if (GameConfig.matchEnabled) {
                matchButton.setOnClickListener(this);
                matchButton.startAnimation(scaleAnim2);
            } else
                matchButton.setVisibility(View.GONE);
            repeatButton = this.findViewById(R.id.repeat_button);
            if (GameConfig.repeatEnabled) {
                repeatButton.setOnClickListener(this);
                repeatButton.startAnimation(scaleAnim3);
            } else
                repeatButton.setVisibility(View.GONE);
        }
        mahjongButton = this.findViewById(R.id.mahjong_button);
        if (GameConfig.mahjongEnabled) {
            mahjongButton.setOnClickListener(this);
            mahjongButton.startAnimation(scaleAnim4);
        } else
            mahjongButton.setVisibility(View.GONE);
        {
            puzzleButton = this.findViewById(R.id.puzzle_button);
            if (GameConfig.puzzleEnabled) {

                puzzleButton.setOnClickListener(this);
                puzzleButton.startAnimation(scaleAnim5);
            } else
                puzzleButton.setVisibility(View.GONE);
        }
        rotatePuzzleButton = this.findViewById(R.id.rotate_puzzle_button);
        if (GameConfig.rotatePuzzleEnabled) {
            rotatePuzzleButton.setOnClickListener(this);
            rotatePuzzleButton.startAnimation(scaleAnim1);
        } else
            rotatePuzzleButton.setVisibility(View.GONE);
        {
            puzzleNButton = this.findViewById(R.id.puzzleN_button);
            if (GameConfig.puzzleNEnabled) {
                puzzleNButton.setOnClickListener(this);
                puzzleNButton.startAnimation(scaleAnim2);
            } else
                puzzleNButton.setVisibility(View.GONE);
        }
        {
            shapeButton = this.findViewById(R.id.shape_button);
            if (GameConfig.shapeEnabled) {
                shapeButton.setOnClickListener(this);
                shapeButton.startAnimation(scaleAnim3);
            } else
                shapeButton.setVisibility(View.GONE);
        }
        {
            rotateButton = this.findViewById(R.id.rotate_button);
            if (GameConfig.rotateEnabled) {
                rotateButton.setOnClickListener(this);
                rotateButton.startAnimation(scaleAnim4);
            } else
                rotateButton.setVisibility(View.GONE);
        }
        dotButton = this.findViewById(R.id.dot_button);
        if (GameConfig.dotEnabled) {
            dotButton.setOnClickListener(this);
            dotButton.startAnimation(scaleAnim5);
        } else
            dotButton.setVisibility(View.GONE);
        scratchButton = this.findViewById(R.id.scratch_button);
        if (GameConfig.scratchEnabled) {
            scratchButton.setOnClickListener(this);
            scratchButton.startAnimation(scaleAnim1);
        } else
            scratchButton.setVisibility(View.GONE);
        socobanButton = this.findViewById(R.id.socoban_button);
        if (GameConfig.socobanEnabled) {
            socobanButton.setOnClickListener(this);
            socobanButton.startAnimation(scaleAnim2);
        } else
            socobanButton.setVisibility(View.GONE);
        attackButton = this.findViewById(R.id.attack_button);
        if (GameConfig.attackEnabled) {
            attackButton.setOnClickListener(this);
            attackButton.startAnimation(scaleAnim4);
        } else
            attackButton.setVisibility(View.GONE);
        gomokuButton = this.findViewById(R.id.gomoku_button);
        if (GameConfig.gomokuEnabled) {
            gomokuButton.setOnClickListener(this);
            gomokuButton.startAnimation(scaleAnim5);
        } else
            gomokuButton.setVisibility(View.GONE);
        sumGameButton = this.findViewById(R.id.sumGame_button);
        if (GameConfig.sumGameEnabled) {
            sumGameButton.setOnClickListener(this);
            sumGameButton.startAnimation(scaleAnim5);
        } else
            sumGameButton.setVisibility(View.GONE);
        mathExpressionButton = this.findViewById(R.id.mathExpression_button);
        if (GameConfig.mathExpressionEnabled) {
            mathExpressionButton.setOnClickListener(this);
            mathExpressionButton.startAnimation(scaleAnim4);
        } else
            mathExpressionButton.setVisibility(View.GONE);


        puzzle2248Button = this.findViewById(R.id.Puzzle2248_button);
        if (GameConfig.puzzle2248Enabled) {
            puzzle2248Button.setOnClickListener(this);
            puzzle2248Button.startAnimation(scaleAnim4);
        } else
            puzzle2248Button.setVisibility(View.GONE);

        hexagonButton = this.findViewById(R.id.Hexagon_button);
        if (GameConfig.hexagonEnabled) {
            hexagonButton.setOnClickListener(this);
            hexagonButton.startAnimation(scaleAnim5);
        } else
            hexagonButton.setVisibility(View.GONE);
        // The pumpkin button gets only this listener; no GameConfig check, background or size
        // change is applied to it.
        this.findViewById(R.id.pumpkin_button).setOnClickListener(this);

        // Backgrounds come from GameData resource ids and go only to enabled buttons; disabled
        // ones keep the layout's background while hidden.
        if (GameConfig.memoryEnabled)
            memoryButton.setBackgroundResource(GameData.buttonMemory);
        if (GameConfig.matchEnabled)
            matchButton.setBackgroundResource(GameData.buttonMatch);
        if (GameConfig.repeatEnabled)
            repeatButton.setBackgroundResource(GameData.buttonRepeat);
        if (GameConfig.mahjongEnabled)
            mahjongButton.setBackgroundResource(GameData.buttonMahjong);
        if (GameConfig.puzzleEnabled)
            puzzleButton.setBackgroundResource(GameData.buttonPuzzle);
        if (GameConfig.rotatePuzzleEnabled)
            rotatePuzzleButton.setBackgroundResource(GameData.buttonRotatePuzzle);
        if (GameConfig.puzzleNEnabled)
            puzzleNButton.setBackgroundResource(GameData.buttonNPuzzle);
        if (GameConfig.shapeEnabled)
            shapeButton.setBackgroundResource(GameData.buttonShape);
        if (GameConfig.rotateEnabled)
            rotateButton.setBackgroundResource(GameData.buttonRotate);
        if (GameConfig.dotEnabled)
            dotButton.setBackgroundResource(GameData.buttonDot);
        if (GameConfig.scratchEnabled)
            scratchButton.setBackgroundResource(GameData.buttonScratch);
        if (GameConfig.attackEnabled)
            attackButton.setBackgroundResource(GameData.buttonAttack);
        if (GameConfig.gomokuEnabled)
            gomokuButton.setBackgroundResource(GameData.buttonGomoku);
        if (GameConfig.socobanEnabled)
            socobanButton.setBackgroundResource(GameData.buttonSocoban);
        // The screen background is set unconditionally from GameData.backgroundImage.
        rootLayout.setBackgroundResource(GameData.backgroundImage);
        if (GameConfig.sumGameEnabled)
            sumGameButton.setBackgroundResource(GameData.sumGameBackground);

        if (GameConfig.mathExpressionEnabled)
            mathExpressionButton.setBackgroundResource(GameData.mathExpressionBackground);

        if (GameConfig.puzzle2248Enabled)
            puzzle2248Button.setBackgroundResource(GameData.puzzle2248Background);

        if (GameConfig.hexagonEnabled)
            hexagonButton.setBackgroundResource(GameData.buttonHexagon);

        // Button sizes derive from a third of the screen width: on a 1080-pixel-wide screen width
        // is 360, and with a width scale of 0.9 a button is (int) 324.0 = 324 pixels wide; the
        // cast truncates any fraction.
        int width = ScreenUtil.getDisplayMetrics(getWindowManager()).widthPixels / 3;
        if (GameConfig.memoryEnabled) {
            // The params object is changed in place without setLayoutParams; this takes effect
            // because the first layout pass has not run yet during onCreate.
            ViewGroup.LayoutParams buttonLayoutParams = memoryButton.getLayoutParams();
            buttonLayoutParams.width = (int) (width * GameConfig.buttonWidthScale);
            buttonLayoutParams.height = (int) (width * GameConfig.buttonHeightScale);
        }
        if (GameConfig.matchEnabled) {
            ViewGroup.LayoutParams buttonLayoutParams = matchButton.getLayoutParams();
            buttonLayoutParams.width = (int) (width * GameConfig.buttonWidthScale);
            buttonLayoutParams.height = (int) (width * GameConfig.buttonHeightScale);
        }
        if (GameConfig.repeatEnabled) {
            ViewGroup.LayoutParams buttonLayoutParams = repeatButton.getLayoutParams();
            buttonLayoutParams.width = (int) (width * GameConfig.buttonWidthScale);
            buttonLayoutParams.height = (int) (width * GameConfig.buttonHeightScale);
        }
        if (GameConfig.mahjongEnabled) {
            ViewGroup.LayoutParams buttonLayoutParams = mahjongButton.getLayoutParams();
            buttonLayoutParams.width = (int) (width * GameConfig.buttonWidthScale);
            buttonLayoutParams.height = (int) (width * GameConfig.buttonHeightScale);
        }
        if (GameConfig.puzzleEnabled) {
            ViewGroup.LayoutParams buttonLayoutParams = puzzleButton.getLayoutParams();
            buttonLayoutParams.width = (int) (width * GameConfig.buttonWidthScale);
            buttonLayoutParams.height = (int) (width * GameConfig.buttonHeightScale);
        }
        if (GameConfig.rotatePuzzleEnabled) {
            ViewGroup.LayoutParams buttonLayoutParams = rotatePuzzleButton.getLayoutParams();
            buttonLayoutParams.width = (int) (width * GameConfig.buttonWidthScale);
            buttonLayoutParams.height = (int) (width * GameConfig.buttonHeightScale);
        }
        if (GameConfig.puzzleNEnabled) {
            ViewGroup.LayoutParams buttonLayoutParams = puzzleNButton.getLayoutParams();
            buttonLayoutParams.width = (int) (width * GameConfig.buttonWidthScale);
            buttonLayoutParams.height = (int) (width * GameConfig.buttonHeightScale);
        }
        if (GameConfig.shapeEnabled) {
            ViewGroup.LayoutParams buttonLayoutParams = shapeButton.getLayoutParams();
            buttonLayoutParams.width = (int) (width * GameConfig.buttonWidthScale);
            buttonLayoutParams.height = (int) (width * GameConfig.buttonHeightScale);
        }
        if (GameConfig.dotEnabled) {
            ViewGroup.LayoutParams buttonLayoutParams = dotButton.getLayoutParams();
            buttonLayoutParams.width = (int) (width * GameConfig.buttonWidthScale);
            buttonLayoutParams.height = (int) (width * GameConfig.buttonHeightScale);
        }
        if (GameConfig.rotateEnabled) {
            ViewGroup.LayoutParams buttonLayoutParams = rotateButton.getLayoutParams();
            buttonLayoutParams.width = (int) (width * GameConfig.buttonWidthScale);
            buttonLayoutParams.height = (int) (width * GameConfig.buttonHeightScale);
        }
        if (GameConfig.scratchEnabled) {
            ViewGroup.LayoutParams buttonLayoutParams = scratchButton.getLayoutParams();
            buttonLayoutParams.width = (int) (width * GameConfig.buttonWidthScale);
            buttonLayoutParams.height = (int) (width * GameConfig.buttonHeightScale);
        }
        if (GameConfig.socobanEnabled) {
            ViewGroup.LayoutParams buttonLayoutParams = socobanButton.getLayoutParams();
            buttonLayoutParams.width = (int) (width * GameConfig.buttonWidthScale);
            buttonLayoutParams.height = (int) (width * GameConfig.buttonHeightScale);
        }
        if (GameConfig.attackEnabled) {
            ViewGroup.LayoutParams buttonLayoutParams = attackButton.getLayoutParams();
            buttonLayoutParams.width = (int) (width * GameConfig.buttonWidthScale);
            buttonLayoutParams.height = (int) (width * GameConfig.buttonHeightScale);
        }
        if (GameConfig.gomokuEnabled) {
            ViewGroup.LayoutParams buttonLayoutParams = gomokuButton.getLayoutParams();
            buttonLayoutParams.width = (int) (width * GameConfig.buttonWidthScale);
            buttonLayoutParams.height = (int) (width * GameConfig.buttonHeightScale);
        }
        if (GameConfig.sumGameEnabled) {
            ViewGroup.LayoutParams buttonLayoutParams = sumGameButton.getLayoutParams();
            buttonLayoutParams.width = (int) (width * GameConfig.buttonWidthScale);
            buttonLayoutParams.height = (int) (width * GameConfig.buttonHeightScale);
        }
        if (GameConfig.mathExpressionEnabled) {
            ViewGroup.LayoutParams buttonLayoutParams = mathExpressionButton.getLayoutParams();
            buttonLayoutParams.width = (int) (width * GameConfig.buttonWidthScale);
            buttonLayoutParams.height = (int) (width * GameConfig.buttonHeightScale);
        }
        if (GameConfig.puzzle2248Enabled) {
            ViewGroup.LayoutParams buttonLayoutParams = puzzle2248Button.getLayoutParams();
            buttonLayoutParams.width = (int) (width * GameConfig.buttonWidthScale);
            buttonLayoutParams.height = (int) (width * GameConfig.buttonHeightScale);
        }
        if (GameConfig.hexagonEnabled) {
            ViewGroup.LayoutParams buttonLayoutParams = hexagonButton.getLayoutParams();
            buttonLayoutParams.width = (int) (width * GameConfig.buttonWidthScale);
            buttonLayoutParams.height = (int) (width * GameConfig.buttonHeightScale);
        }
        musicButton = this.findViewById(R.id.music);
        if (GameData.soundOn)
            musicButton.setBackgroundResource(R.drawable.music_on);
        else
            musicButton.setBackgroundResource(R.drawable.music_off);
        // Flips only the in-memory music flag: nothing is saved until onDestroy, and the music
        // itself changes only when startBackground or stopBackground next runs.
        musicButton.setOnClickListener(v -> {
            if (GameData.soundOn) {
                musicButton.setBackgroundResource(R.drawable.music_off);
                GameData.soundOn = false;
            } else {
                musicButton.setBackgroundResource(R.drawable.music_on);
                GameData.soundOn = true;
            }
        });
        ViewGroup.LayoutParams viewLayoutParamsBack = musicButton.getLayoutParams();
        // The music toggle is kept but not shown
        musicButton.setVisibility(View.GONE);
        // applyDimension converts dp to pixels: 50 dp at density 3.0 is 150 px, 90 dp on a tablet
        // at density 2.0 is 180 px; width and height get the same value, so the button is square.
        if (isTablet) {
            viewLayoutParamsBack.height = viewLayoutParamsBack.width = (int) android.util.TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    90, getResources().getDisplayMetrics());
        } else {
            viewLayoutParamsBack.height = viewLayoutParamsBack.width = (int) android.util.TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    50, getResources().getDisplayMetrics());
        }
        if (isTablet) {
            viewLayoutParamsBack.height = viewLayoutParamsBack.width = (int) android.util.TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    90, getResources().getDisplayMetrics());
        } else {
            viewLayoutParamsBack.height = viewLayoutParamsBack.width = (int) android.util.TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    50, getResources().getDisplayMetrics());
        }
        soundText = findViewById(R.id.sound_text);
        soundText.setTextColor(GameConfig.textColor);
        soundText.setTypeface(null, Typeface.BOLD);
        soundButton = this.findViewById(R.id.sound);
        if (GameData.effectOn)
            soundButton.setBackgroundResource(R.drawable.sound_on);
        else
            soundButton.setBackgroundResource(R.drawable.sound_off);
        soundButton.setOnClickListener(v -> {
            if (GameData.effectOn) {
                soundButton.setBackgroundResource(R.drawable.sound_off);
                GameData.effectOn = false;
            } else {
                soundButton.setBackgroundResource(R.drawable.sound_on);
                GameData.effectOn = true;
            }
            // Unlike the music toggle, the effects toggle saves at once with a synchronous commit,
            // so the flag survives even if onDestroy never runs.
            GameData.editor.putBoolean("EffectIsOn", GameData.effectOn);
            GameData.editor.commit();
        });
        // The effects button is sized like the music and next buttons: 90 dp on tablets, 50 dp
        // otherwise.
        ViewGroup.LayoutParams viewLayoutParams = soundButton.getLayoutParams();
        if (isTablet) {
            viewLayoutParams.height = viewLayoutParams.width = (int) android.util.TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    90, getResources().getDisplayMetrics());
        } else {
            viewLayoutParams.height = viewLayoutParams.width = (int) android.util.TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    50, getResources().getDisplayMetrics());
        }
        scrollView = findViewById(R.id.scroll_view);
        Button nextButton = this.findViewById(R.id.next);
        nextButton.setBackgroundResource(R.drawable.down);
        // Scrolls the game list by two thirds of the screen width, with the division done first: a
        // 1000-pixel width gives 1000 / 3 = 333, times 2 = 666 px.
        nextButton.setOnClickListener(v -> scrollView.scrollBy(0, ScreenUtil.getDisplayMetrics(getWindowManager()).widthPixels / 3 * 2));
        ViewGroup.LayoutParams nextButtonParams = nextButton.getLayoutParams();
        musicButton.startAnimation(scaleAnim3);
        soundButton.startAnimation(scaleAnim4);
        nextButton.startAnimation(scaleAnim1);


        if (isTablet) {
            nextButtonParams.height = nextButtonParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    90, getResources().getDisplayMetrics());
        } else {
            nextButtonParams.height = nextButtonParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    50, getResources().getDisplayMetrics());
        }
        // Board arrays are allocated from the rows and columns currently held by each game class
        // (Repeat's from its largest board), before any of those games is opened.
        try {
            // Allocated before any game screen opens; a negative size or any other Exception here
            // also skips the bitmap loading and jumps to the outer catch.
            MemoryMain.cards = new MemoryMain.CardState[MemoryMain.rows][MemoryMain.columns];
            MemoryMain.faceIndexes = new int[MemoryMain.rows][MemoryMain.columns];
            MatchMain.cardFaces = new MatchMain.CardFace[MatchMain.rows][MatchMain.cols];
            MatchMain.cardPositions = new int[MatchMain.rows][MatchMain.cols];
            RepeatMain.cellStates = new RepeatMain.CellState[RepeatMain.initialRows][RepeatMain.initialColumns];
            RepeatMain.cellIndices = new int[RepeatMain.initialRows][RepeatMain.initialColumns];
            try {
                // Both result bitmaps are squares half the screen width on a side, e.g. 540 by 540
                // on a 1080-pixel screen.
                GameData.winBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.win),
                        ScreenUtil.getDisplayMetrics(getWindowManager()).widthPixels / 2, ScreenUtil.getDisplayMetrics(getWindowManager()).widthPixels / 2, true);
                GameData.gameOverBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.fail),
                        ScreenUtil.getDisplayMetrics(getWindowManager()).widthPixels / 2, ScreenUtil.getDisplayMetrics(getWindowManager()).widthPixels / 2, true);
            } catch (java.lang.OutOfMemoryError ignored) {
                // OutOfMemoryError is an Error, not an Exception, so only this inner handler sees
                // it: collect garbage and retry once.
                System.gc();
                try {
                    GameData.winBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.win),
                            ScreenUtil.getDisplayMetrics(getWindowManager()).widthPixels / 2, ScreenUtil.getDisplayMetrics(getWindowManager()).widthPixels / 2, true);
                    GameData.gameOverBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.fail),
                            ScreenUtil.getDisplayMetrics(getWindowManager()).widthPixels / 2, ScreenUtil.getDisplayMetrics(getWindowManager()).widthPixels / 2, true);
                } catch (java.lang.OutOfMemoryError ignore) {
                    // A second failure finishes the activity; finish does not return early, but no
                    // statements follow, and the activity is torn down afterwards, which runs
                    // onDestroy.
                    finish();
                }
            }
        } catch (Exception ignore) {
            // Reached when a board allocation or bitmap step throws an Exception; the win and
            // game-over bitmaps may then be left as they were.
            System.gc();
            // Fall back to the board size of the last level
            MemoryMain.cards = new MemoryMain.CardState[MemoryMain.levelLayouts[MemoryMain.levelLayouts.length - 1][0]][MemoryMain.levelLayouts[MemoryMain.levelLayouts.length - 1][1]];
            MemoryMain.faceIndexes = new int[MemoryMain.levelLayouts[MemoryMain.levelLayouts.length - 1][0]][MemoryMain.levelLayouts[MemoryMain.levelLayouts.length - 1][1]];
            // Only Memory and Match are reallocated here; each entry of levelLayouts and
            // levelSizes holds rows at [0] and columns at [1], matching the [rows][columns] order
            // of the first attempt.
            MatchMain.cardFaces = new MatchMain.CardFace[MatchMain.levelSizes[MatchMain.levelSizes.length - 1][0]][MatchMain.levelSizes[MatchMain.levelSizes.length - 1][1]];
            MatchMain.cardPositions = new int[MatchMain.levelSizes[MatchMain.levelSizes.length - 1][0]][MatchMain.levelSizes[MatchMain.levelSizes.length - 1][1]];

        }

    }

    @Override
    public void onDestroy() {
        // Both flags are saved here with a synchronous commit; this is the only place in this
        // class where the music flag is written back.
        GameData.editor.putBoolean("SoundIsOn", GameData.soundOn);
        GameData.editor.putBoolean("EffectIsOn", GameData.effectOn);
        GameData.editor.commit();
        // Unregistering and unbinding pair with the registration and bindService call in onCreate.
        unregisterReceiver(screenReceiver);
        // Cleared here because onServiceDisconnected runs only when the connection is lost, not on
        // unbindService.
        AdConfig.serviceBound = false;
        unbindService(musicConnection);
        // super.onDestroy runs last, after the receiver and service are released.
        super.onDestroy();
    }


    /**
     * Called from onStart and onStop and by ScreenReceiver: music plays when an activity of the app
     * is in front and the music flag is on, and pauses when none is in front.
     */
    public static void startBackground() {
        if (GameData.soundOn && ActivityTracker.isForeground())
            ScreenReceiver.sendMessage("on");
    }

    public static void stopBackground() {
        // Unlike startBackground, this does not look at soundOn, so turning the flag off never
        // blocks the pause message.
        if (!ActivityTracker.isForeground())
            ScreenReceiver.sendMessage("off");
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Each time this screen becomes visible it asks for music again, so music paused by
        // stopBackground resumes here when soundOn is true.
        startBackground();
    }


    @Override
    protected void onStop() {
        super.onStop();
        stopBackground();
    }



}
