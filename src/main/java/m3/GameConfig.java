package m3;

import android.graphics.Color;

/**
 * Which games the menu offers, the menu button size and text colour, and the sum game's grid.
 */
public class GameConfig {
    /**
     * The menu offers only the games whose flag is true.
     */
    public static boolean memoryEnabled = true;
    public static boolean matchEnabled = true;
    public static boolean repeatEnabled = true;
    public static boolean mahjongEnabled = true;
    public static boolean puzzleEnabled = true;
    public static boolean rotatePuzzleEnabled = true;
    public static boolean puzzleNEnabled = true;
    public static boolean shapeEnabled = true;
    public static boolean rotateEnabled = true;
    public static boolean dotEnabled = true;
    public static boolean scratchEnabled = true;
    public static boolean socobanEnabled = true;
    public static boolean attackEnabled = true;
    public static boolean gomokuEnabled = true;
    public static boolean sumGameEnabled = true;
    public static boolean mathExpressionEnabled = true;
    public static boolean puzzle2248Enabled = true;
    public static boolean hexagonEnabled = true;

    /** Menu button size as a share of a third of the screen width. */
    public static float buttonWidthScale = 0.9f;
    public static float buttonHeightScale = 0.9f;
    /** Menu text colour, dark on the light menu background. */
    public static int textColor = Color.BLACK;

    /** Sum game grid: columns, rows (each at least 2). */
    public static int[] gridSize = {5, 5};
}
