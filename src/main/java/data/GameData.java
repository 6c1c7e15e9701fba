package data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.util.List;

import bradezo.halloween.parade.R;

/**
 * Values shared by the menu and the games: Open sets the resource ids and picture lists, Start the
 * settings and bitmaps; init sets the ones no other line sets.
 */
public class GameData {
    /** Character (book) chosen in Open, 0..9. */
    public static int currentProfile;
    /** Number of characters; the length of every per-character progress array. */
    public static int profileCount;

    public static String prefsName;
    public static SharedPreferences preferences;
    /**
     * SokobanMain's onDestroy writes "SokobanLastOpenLevel" + currentProfile through this editor.
     */
    public static SharedPreferences.Editor editor;

    /** Music on/off ("SoundIsOn"). */
    public static boolean soundOn;
    /** Sound effects on/off ("EffectIsOn"). */
    public static boolean effectOn;

    /** Pictures per character (index = currentProfile). */
    public static List<List<Integer>> characterFrames;
    /** The im1, im2, ... pictures of the picture puzzles and Scratch. */
    public static List<Integer> puzzleImages;
    /** Dot's numbered pieces: normal (n*), lit (ngreen*), hint (nred*). */
    public static List<Integer> pieceImageIds;
    public static List<Integer> greenFrames;
    public static List<Integer> redFrames;

    /** Win sounds, played in turn. */
    public static Integer[] soundIds;
    public static int dialogLayoutResId;
    public static int dialogImageResId;
    /** Background of the puzzles' "show picture" button. */
    public static int backgroundResId;
    public static int cardBack;
    public static int backgroundImage;
    public static int correctFrame;
    public static int incorrectFrame;
    public static int repeatIcon;
    public static int repeatIconSmall;
    /** Shape's colour button. */
    public static int mcImage;
    /**
     * Sokoban art: itemImage is a box, socobanBackground the floor behind the board, playerImage
     * the player, targetImage a target and blockImage a wall.
     */
    public static int itemImage;
    public static int socobanBackground;
    public static int playerImage;
    public static int targetImage;
    public static int blockImage;
    public static int bannerImage;
    public static int levelFirstFrame;
    public static int levelLastFrame;

    public static int buttonMemory;
    public static int buttonMatch;
    public static int buttonRepeat;
    public static int buttonMahjong;
    public static int buttonPuzzle;
    public static int buttonRotatePuzzle;
    public static int buttonNPuzzle;
    public static int buttonShape;
    public static int buttonRotate;
    public static int buttonDot;
    public static int buttonScratch;
    public static int buttonAttack;
    public static int buttonGomoku;
    public static int buttonSocoban;
    public static int buttonHexagon;
    public static int sumGameBackground;
    public static int mathExpressionBackground;
    public static int puzzle2248Background;

    /**
     * Drawn centred over the Sokoban board while a level is won.
     */
    public static Bitmap winBitmap;
    public static Bitmap gameOverBitmap;

    /** Raw sound the music service loops. */
    public static int backgroundMusicId;

    /** State of a Hexagon board cell. */
    public enum CellState {
        INVISIBLE, GONE, STATE_HAS_COLOR, STATE_TEMP_COLOR, STATE_NEED_ELIMINATE
    }

    /** Called by Open after it has set its values. */
    public static void init(Context context) {
        // Matches currentProfile's range 0..9. Every per-character array needs this many entries.
        profileCount = 10;
        // These are set after Open's values, so they overwrite anything Open gave these fields.
        backgroundMusicId = R.raw.background_music;
        sumGameBackground = R.drawable.button_sum_game;
        mathExpressionBackground = R.drawable.button_math_expression;
        puzzle2248Background = R.drawable.button_puzzle2248;
    }
}
