package bradezo.halloween.parade.sokoban;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import a5.LevelData;
import data.GameData;
import bradezo.halloween.parade.R;
import bradezo.halloween.parade.levels;

import util.AdHelper;

/**
 * Sokoban screen, started from the levels grid with levelIndex set. The board is held in static
 * fields so that SokobanView can read it. Open's art: socobanBackground is the floor behind the
 * whole board, blockImage a wall, itemImage a box (drawn over targetImage when the box stands on
 * a target), playerImage the player.
 */
public class SokobanMain extends Activity {
    public static int levelIndex;
    public static int[] unlockedLevels;
    /** The fixed part of the level, indexed [row][column]: '#' wall, '.' target, ' ' floor. */
    public static char[][] cells;
    public static boolean[][] boxes;
    public static int playerRow;
    public static int playerColumn;
    /** Set when every box stands on a target; the next level follows a second later. */
    public static boolean won;
    public static int headerHeight;
    public static Paint textPaint;
    public static Bitmap backgroundBitmap;
    public static Bitmap wallBitmap;
    public static Bitmap targetBitmap;
    public static Bitmap boxBitmap;
    public static Bitmap playerBitmap;
    SokobanView boardView;
    final Handler handler = new Handler(Looper.getMainLooper());

    /** Reads LevelData's rows of levelIndex into cells, boxes and the player's cell. */
    public static void loadLevel() {
        // Rows use these characters: '#' wall, '.' target, '$' box, '*' box on a target, '@'
        // player, '+' player on a target. Shorter rows are padded with floor up to the longest
        // row.
        String[] rows = LevelData.levels.get(levelIndex);
        int columns = 0;
        for (String row : rows)
            columns = Math.max(columns, row.length());
        cells = new char[rows.length][columns];
        boxes = new boolean[rows.length][columns];
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < columns; c++) {
                char ch = c < rows[r].length() ? rows[r].charAt(c) : ' ';
                // Boxes and the player are kept outside cells, so '$' and '@' become floor here.
                // Any other character is floor too.
                cells[r][c] = ch == '#' ? '#' : (ch == '.' || ch == '*' || ch == '+') ? '.' : ' ';
                boxes[r][c] = ch == '$' || ch == '*';
                // If a level has no '@' or '+', the player keeps the previous level's cell.
                if (ch == '@' || ch == '+') {
                    playerRow = r;
                    playerColumn = c;
                }
            }
        won = false;
    }

    /**
     * Moves the player one cell. A box ahead is pushed when the cell beyond it is neither a wall
     * nor another box; otherwise, and into a wall, the player stays.
     */
    public void move(int rowStep, int columnStep) {
        if (won)
            return;
        int r = playerRow + rowStep;
        int c = playerColumn + columnStep;
        // There is no bounds check. Levels must be closed by walls so that a step or a push never
        // leaves the arrays.
        if (cells[r][c] == '#')
            return;
        if (boxes[r][c]) {
            if (cells[r + rowStep][c + columnStep] == '#' || boxes[r + rowStep][c + columnStep])
                return;
            boxes[r][c] = false;
            boxes[r + rowStep][c + columnStep] = true;
        }
        playerRow = r;
        playerColumn = c;
        // The win is checked after every completed move, so a level with no boxes is won on its
        // first move.
        won = true;
        for (int i = 0; i < cells.length; i++)
            for (int j = 0; j < cells[i].length; j++)
                if (boxes[i][j] && cells[i][j] != '.')
                    won = false;
        if (won)
            handler.postDelayed(this::nextLevel, 1000);
        boardView.invalidate();
    }

    /** After the win picture: the next level, unlocked if it is new; after the last level the grid. */
    void nextLevel() {
        AdHelper.showAd(this);
        // After the last level the activity finishes, and unlockedLevels does not change.
        if (levelIndex + 1 == LevelData.levels.size()) {
            finish();
            return;
        }
        levelIndex++;
        // unlockedLevels holds, per profile, the highest level index opened, and it only grows.
        if (levelIndex > unlockedLevels[GameData.currentProfile]) {
            unlockedLevels[GameData.currentProfile] = levelIndex;
            levels.needsRefresh = true;
        }
        loadLevel();
        boardView.invalidate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        headerHeight = (int) (30 * getResources().getDisplayMetrics().density);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(25 * getResources().getDisplayMetrics().density);
        textPaint.setColor(Color.WHITE);
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), GameData.socobanBackground);
        wallBitmap = BitmapFactory.decodeResource(getResources(), GameData.blockImage);
        targetBitmap = BitmapFactory.decodeResource(getResources(), GameData.targetImage);
        boxBitmap = BitmapFactory.decodeResource(getResources(), GameData.itemImage);
        playerBitmap = BitmapFactory.decodeResource(getResources(), GameData.playerImage);
        // The level is loaded before setContentView, so the view finds cells set on its first
        // draw.
        loadLevel();
        setContentView(R.layout.game_sokoban);
        boardView = findViewById(R.id.sokoban_board);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        try {
            // Saves the current profile's highest unlocked level. If the editor or unlockedLevels
            // is not set, nothing is saved.
            GameData.editor.putInt("SokobanLastOpenLevel" + GameData.currentProfile, unlockedLevels[GameData.currentProfile]);
            GameData.editor.commit();
        } catch (NullPointerException ignored) {
        }
    }
}
