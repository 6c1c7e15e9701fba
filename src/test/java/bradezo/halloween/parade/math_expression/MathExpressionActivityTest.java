package bradezo.halloween.parade.math_expression;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bradezo.halloween.parade.FromMenu;
import bradezo.halloween.parade.R;

@RunWith(RobolectricTestRunner.class)
public class MathExpressionActivityTest {

    /** The value of the expression on screen, e.g. "7 - 3 = ?", worked out as a player does. */
    private static int solve(MathExpressionActivity game) {
        // Split on single spaces, "7 - 3 = ?" gives {"7", "-", "3", "=", "?"}, so the operands sit
        // at 0 and 2 and the operator at 1. Any operator but "+" is taken as minus.
        String[] parts = game.expressionText.getText().toString().split(" ");
        int first = Integer.parseInt(parts[0]);
        int second = Integer.parseInt(parts[2]);
        return parts[1].equals("+") ? first + second : first - second;
    }

    /** The one button showing the number, or a button not showing it when right is false. */
    private static Button button(MathExpressionActivity game, int number, boolean right) {
        Button found = null;
        int count = 0;
        for (Button b : game.answerButtons) {
            // Testing the match against right picks the buttons showing the number when right is
            // true, and every other button when it is false.
            if ((Integer.parseInt(b.getText().toString()) == number) == right) {
                found = b;
                count++;
            }
        }
        // Exactly one button must show the number and three must not. The found button is the last
        // one that qualified.
        assertEquals(right ? 1 : 3, count);
        return found;
    }

    /** Menu, Math button; a wrong answer leaves the expression and score, each right one scores. */
    @Test
    public void rightAnswersScoreAndAWrongOneDoesNot() {
        MathExpressionActivity game = Robolectric.buildActivity(MathExpressionActivity.class,
                FromMenu.click(FromMenu.start(), R.id.mathExpression_button)).setup().get();
        for (int round = 1; round <= 5; round++) {
            String expression = game.expressionText.getText().toString();
            int value = solve(game);
            // The wrong answer comes first in each round, so the score still reads round - 1 after
            // it.
            button(game, value, false).performClick();
            assertEquals(expression, game.expressionText.getText().toString());
            assertEquals(game.getString(R.string.math_wrong), game.resultText.getText().toString());
            assertEquals(game.getString(R.string.math_score, round - 1), game.scoreText.getText().toString());

            button(game, value, true).performClick();
            assertEquals(game.getString(R.string.math_score, round), game.scoreText.getText().toString());
            assertEquals("", game.resultText.getText().toString());
        }
    }
}
