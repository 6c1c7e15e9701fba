package bradezo.halloween.parade.math_expression;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import bradezo.halloween.parade.R;

/**
 * Math expression screen, started directly from the menu: a sum or difference of two numbers from
 * 0 to 10 and four answer buttons. The right answer scores a point and deals the next expression; a
 * wrong one is shown as wrong and the expression stays.
 */
public class MathExpressionActivity extends Activity {
    Random random;
    int answer;
    int score;
    TextView expressionText;
    TextView scoreText;
    TextView resultText;
    final Button[] answerButtons = new Button[4];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.game_math_expression);
        random = new Random();
        expressionText = findViewById(R.id.math_expression);
        scoreText = findViewById(R.id.math_score);
        resultText = findViewById(R.id.math_result);
        int[] ids = {R.id.math_answer1, R.id.math_answer2, R.id.math_answer3, R.id.math_answer4};
        for (int i = 0; i < ids.length; i++) {
            answerButtons[i] = findViewById(ids[i]);
            answerButtons[i].setOnClickListener(v -> choose((Button) v));
        }
        scoreText.setText(getString(R.string.math_score, score));
        deal();
    }

    /** Shows a new expression; a subtraction takes the smaller number from the larger. */
    void deal() {
        // Both numbers are 0 to 10.
        int first = random.nextInt(11);
        int second = random.nextInt(11);
        if (random.nextBoolean()) {
            answer = first + second;
            expressionText.setText(first + " + " + second + " = ?");
        } else {
            // A subtraction is never negative: 3 and 8 show "8 - 3", answer 5.
            answer = Math.max(first, second) - Math.min(first, second);
            expressionText.setText(Math.max(first, second) + " - " + Math.min(first, second) + " = ?");
        }
        // The right answer goes on a random button, the others get different numbers near it, none
        // below zero.
        int right = random.nextInt(answerButtons.length);
        List<Integer> shown = new ArrayList<>();
        shown.add(answer);
        for (int i = 0; i < answerButtons.length; i++) {
            // value starts at the answer, which is already in shown, so each wrong button draws at
            // least once.
            int value = answer;
            if (i != right) {
                while (shown.contains(value)) {
                    // Draws range from max(0, answer - 5) to answer + 5. That is at least six
                    // values even for answer 0, enough for three distinct wrong answers.
                    value = Math.max(0, answer + random.nextInt(11) - 5);
                }
                shown.add(value);
            }
            answerButtons[i].setText(String.valueOf(value));
        }
        resultText.setText("");
    }

    void choose(Button button) {
        // The button texts are only numbers set by deal, which runs in onCreate before any click.
        if (Integer.parseInt(button.getText().toString()) == answer) {
            score++;
            scoreText.setText(getString(R.string.math_score, score));
            deal();
        } else {
            // A wrong answer keeps the score and the expression.
            resultText.setText(R.string.math_wrong);
        }
    }
}
