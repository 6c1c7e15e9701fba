package bradezo.halloween.parade.puzzle2248;

import android.app.Activity;

/**
 * 2248 number puzzle screen, started directly from the menu.
 */
public class Puzzle2248Activity extends Activity {
}
