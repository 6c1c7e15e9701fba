package bradezo.halloween.parade.match;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import data.GameData;

/**
 * Draws the Match board from MatchMain's static state and turns taps into picks. Face-down cards
 * are turned up one by one; three of one picture are removed, and a card that differs from the
 * first turns the open cards back. Either way the open cards stay up for a second, and each such
 * attempt adds one to the score. A pick is stored as (row << 8) + column.
 */
public class MatchView extends View {
    /**
     * Eight bits of column allow columns 0 to 255.
     */
    private final int[] picks = new int[3];
    private int pickCount;
    /**
     * One Runnable instance, so that removeCallbacks finds the one postDelayed posted.
     */
    private final Runnable settle = this::settlePicks;

    public MatchView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** Clears the picks of the last board and starts play on the new one. */
    public void initBoard() {
        release();
        MatchMain.state = MatchMain.GameState.PLAY;
    }

    /** Drops a pending settle so that nothing draws with recycled bitmaps. */
    public void release() {
        removeCallbacks(settle);
        pickCount = 0;
    }

    private int pictureAt(int pick) {
        return MatchMain.cardPositions[pick >> 8][pick & 0xff];
    }

    /** True once the open cards are three of one picture or hold a picture that differs. */
    private boolean decided() {
        // Pictures A, A, B decide at the second pick after the first. A, A does not decide yet; A,
        // A, A does.
        for (int i = 1; i < pickCount; i++) {
            if (pictureAt(picks[i]) != pictureAt(picks[0])) return true;
        }
        return pickCount == 3;
    }

    private void settlePicks() {
        // An early settle from a tap cancels the pending one, which would otherwise settle the
        // next picks too soon.
        removeCallbacks(settle);
        // Only three equal pictures count as found; a mismatch turns all open cards back to SHIRT.
        boolean found = pickCount == 3 && pictureAt(picks[1]) == pictureAt(picks[0]) && pictureAt(picks[2]) == pictureAt(picks[0]);
        for (int i = 0; i < pickCount; i++) {
            MatchMain.cardFaces[picks[i] >> 8][picks[i] & 0xff] = found ? MatchMain.CardFace.NON_VISIBLE : MatchMain.CardFace.SHIRT;
        }
        if (found) MatchMain.remainingTiles -= 3;
        pickCount = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        try {
            String header = "Score: " + MatchMain.score + "  Level: " + (MatchMain.levelIndex + 1);
            // Zero means the level has not been completed yet, so no best score is shown.
            if (MatchMain.bestScores[GameData.currentProfile][MatchMain.levelIndex] != 0) {
                header = header + "  Best: " + MatchMain.bestScores[GameData.currentProfile][MatchMain.levelIndex];
            }
            canvas.drawText(header, 0, MatchMain.headerHeight - 3, MatchMain.textPaint);
            for (int row = 0; row < MatchMain.rows; row++) {
                for (int col = 0; col < MatchMain.cols; col++) {
                    float x = col * MatchMain.cardWidth;
                    float y = row * MatchMain.cardHeight + MatchMain.headerHeight;
                    if (MatchMain.cardFaces[row][col] == MatchMain.CardFace.SHIRT) {
                        canvas.drawBitmap(MatchMain.background, x, y, null);
                    } else if (MatchMain.cardFaces[row][col] == MatchMain.CardFace.FACE) {
                        // Faces are 3/4 of the card height and, on wide cards, cardHeight wide:
                        // shifted to the middle of the card.
                        if (MatchMain.cardWidth >= MatchMain.cardHeight) x += (MatchMain.cardWidth - MatchMain.cardHeight) / 2f;
                        // A face is 3/4 of the card high, so an offset of cardHeight / 8 leaves
                        // equal margins above and below.
                        canvas.drawBitmap(MatchMain.cardBitmaps[MatchMain.cardPositions[row][col]], x, y + MatchMain.cardHeight / 8f, null);
                    }
                }
            }
        } catch (NullPointerException ignored) {
            // the board is built one second after the screen opens
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // A size of zero means the board is not built yet and would divide by zero.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP && MatchMain.cardWidth > 0 && MatchMain.cardHeight > 0) {
            int y = (int) motionEvent.getY() - MatchMain.headerHeight;
            int col = (int) motionEvent.getX() / MatchMain.cardWidth;
            int row = y / MatchMain.cardHeight;
            // y >= 0 is checked because a tap in the header gives a negative y, which integer
            // division turns into row 0.
            if (y >= 0 && row < MatchMain.rows && col < MatchMain.cols
                    && MatchMain.cardFaces[row][col] == MatchMain.CardFace.SHIRT) {
                // a tap while the last attempt is still shown settles it at once
                if (decided()) settlePicks();
                // pickCount never passes 3: an attempt is decided by the third pick at the latest
                // and settled before the next one.
                picks[pickCount++] = (row << 8) + col;
                MatchMain.cardFaces[row][col] = MatchMain.CardFace.FACE;
                if (decided()) {
                    // Each decided attempt scores one, whether found or not.
                    MatchMain.score++;
                    postDelayed(settle, 1000);
                }
            }
            invalidate();
        }
        return true;
    }
}
