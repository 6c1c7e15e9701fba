package bradezo.halloween.parade.math_expression;

import android.app.Activity;

/**
 * Math expression screen, started directly from the menu.
 */
public class MathExpressionActivity extends Activity {
}
