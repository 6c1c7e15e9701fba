/*
 * Hosts one hexagon game screen. It reads the mode from its arguments, shows the current and best
 * score, and puts a fresh HexagonView into the game layout with itself as that view's listener.
 * Score updates refresh both labels and store a best score per mode in shared preferences. Game
 * over first shows an ad through AdHelper. The ad result then opens a dialog that either restarts
 * with a new view or leaves the screen. The mode is handed to HexagonView as its level.
 */
package app.hexagon;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bradezo.framework_library.activity.core.BaseActivity;

import util.AdHelper;
import fragments.BaseFragment;
import data.GameData;
import bradezo.halloween.parade.R;

public class HexagonFragment extends BaseFragment implements GameListener, AdHelper.ResultListener {
    private TextView scoreView = null;
    private TextView bestScoreView = null;

    private LinearLayout gameViewLayout = null;

    private int gameMode;
    /**
     * The mode of the last createArguments call; the best-score key uses this instance's gameMode.
     */
    private static int sGameMode = 0;

    /**
     * Cached copy of the stored best score for this mode, loaded in initViews and raised in
     * onScoreChanged.
     */
    private int bestScore = 0;

    private int loadBestScore() {
        // The key carries the mode, so each mode keeps its own record, e.g. mode 6 reads
        // "HexagonBestScore6". The default is 0 when nothing has been saved yet.
        return GameData.preferences.getInt("HexagonBestScore" + gameMode, 0);
    }

    private void startGame() {
        BaseActivity activity = getBaseActivity();
        HexagonView hexagonView = new HexagonView(activity, gameMode);
        hexagonView.setGameListener(this);

        // Removing the old view first means a restart replaces the finished board instead of
        // stacking a second one under it.
        gameViewLayout.removeAllViews();
        gameViewLayout.addView(hexagonView);
    }

    /**
     * The mode is stored under "GAME_MODE", the same key initViews reads back. It is also kept in
     * the static field.
     */
    public static Bundle createArguments(Context context, int mode) {
        sGameMode = mode;
        Bundle arguments = new Bundle();
        arguments.putInt("GAME_MODE", mode);
        return arguments;
    }

    public static HexagonFragment newInstance(Bundle arguments) {
        HexagonFragment fragment = new HexagonFragment();
        if (arguments != null) {
            fragment.setArguments(arguments);
        }

        return fragment;
    }

    private void saveBestScore(int bestScore) {
        GameData.editor.putInt("HexagonBestScore" + gameMode, bestScore);
        // commit() writes the preference synchronously before returning.
        GameData.editor.commit();
    }

    // ========== 接口GameListener、AdHelper.ResultListener的实现 start ==========//
    @Override
    public void onScoreChanged(int score) {
        setScoreText(score);
        // The best score is raised and saved only when a new score beats it.
        if (score > bestScore) {
            bestScore = score;
            saveBestScore(bestScore);
        }
        setBestScoreText(bestScore);
    }

    @Override
    public void onGameOver() {
        // No dialog is shown here; it appears only once AdHelper calls back onResult, and the
        // message passed there is not used.
        AdHelper.showAd(getBaseActivity(), this);
    }

    @Override
    public void onResult(String message) {
        BaseActivity activity = getBaseActivity();
        Dialog dialog = new AlertDialog.Builder(activity)
                .setTitle(getString(R.string.game_over))
                .setMessage(getString(R.string.play_again))
                .setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    // The score label is reset because the new HexagonView starts its own score at
                    // 0. The best score and its label are kept.
                    setScoreText(0);
                    startGame();
                })
                .setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    goBack();
                })
                .create();
        // Both outside taps and back are disabled, so the player must choose restart or leave.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }
    // ========== 接口GameListener、AdHelper.ResultListener的实现 end ==========//

    @Override
    protected int getLayoutId() {
        return R.layout.activity_game;
    }

    @Override
    protected void initViews(View parentView, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing key gives mode 6. With no arguments at all, gameMode stays 0, and
            // HexagonView then computes a cell size of 0.
            gameMode = arguments.getInt("GAME_MODE", 6);
        }

        scoreView = parentView.findViewById(R.id.score);
        bestScoreView = parentView.findViewById(R.id.best_score);
        gameViewLayout = parentView.findViewById(R.id.game_view_layout);

        setScoreText(0);

        // This must follow the read of gameMode, because the preference key depends on it.
        bestScore = loadBestScore();
        setBestScoreText(bestScore);

        startGame();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected void setBestScoreText(int score) {
        // The null check skips the update if the view has not been found yet. The text is the
        // resource label, then ": ", then the number.
        if (bestScoreView != null) {
            StringBuilder sb = new StringBuilder(getResources().getText(R.string.best_score));
            sb.append(": ").append(score);

            bestScoreView.setText(sb.toString());
        }
    }

    protected void setScoreText(int score) {
        // Same format as the best-score label, using the score resource text.
        if (scoreView != null) {
            StringBuilder sb = new StringBuilder(getResources().getText(R.string.score));
            sb.append(": ").append(score);

            scoreView.setText(sb.toString());
        }
    }
}
