package bradezo.halloween.parade.sokoban;

import android.app.Activity;

/**
 * Sokoban screen, started from the levels grid with levelIndex set.
 */
public class SokobanMain extends Activity {
    public static int levelIndex;
    public static int[] unlockedLevels;
}
