/*
 * Callbacks a game reports to: each new score, and game over.
 */
package app.hexagon;

public interface GameListener {
    void onScoreChanged(int score);

    void onGameOver();
}
