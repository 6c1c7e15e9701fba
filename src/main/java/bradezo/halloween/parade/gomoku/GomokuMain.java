package bradezo.halloween.parade.gomoku;

import android.app.Activity;

/**
 * Gomoku screen, started directly from the menu.
 */
public class GomokuMain extends Activity {
}
