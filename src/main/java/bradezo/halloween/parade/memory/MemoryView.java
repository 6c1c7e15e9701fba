/*
 * Draws the memory board from MemoryMain's static state and turns taps into card flips. A tap on a
 * face-down card turns it up. The second card of a pair counts a try, and one second later a Timer
 * task posts to FlipHandler, which removes a matching pair or turns both back down. A tap while a
 * pair is still waiting settles that pair at once. Pick positions and the match flag are static
 * and shared by the touch path and the handler; the timer task and handleMessage hold a common
 * lock.
 */
package bradezo.halloween.parade.memory;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import data.GameData;

import java.util.Timer;
import java.util.TimerTask;

public class MemoryView extends View {
    /**
     * Created without a Looper argument, so its messages are handled on the thread that built the
     * view.
     */
    private FlipHandler handler;
    private static final Object lock = new Object();
    private static final ThreadLocal<Context> contextHolder = new ThreadLocal<>();
    Timer flipTimer;
    TimerTask flipTask;
    /**
     * Set when the two turned cards share a face index; settlePicks reads and clears it.
     */
    static boolean matched = false;
    /**
     * -1 means no card picked yet.
     */
    private static int firstPick = -1;
    private static int secondPick = -1;

    public MemoryView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setFocusable(true);
        setFocusableInTouchMode(true);
        handler = new FlipHandler();
        resetPicks();
    }

    /**
     * Draws one cell at its grid position below the header; NON_VISIBLE cells draw nothing. Cells
     * stay null until setupBoard fills them, so drawing before that throws the
     * NullPointerException caught below.
     */
    private void drawCell(Canvas canvas, int cellX, int cellY){
        int x=cellX*MemoryMain.cellWidth;
        int y=cellY*MemoryMain.cellHeight;
        try {
            switch (MemoryMain.cards[cellY][cellX]) {
                case SHIRT:
                    canvas.drawBitmap(MemoryMain.shirtBitmap, x, y + MemoryMain.headerHeight, null);
                    break;
                case FACE:
                    // The offsets match setupBoard's face sizes. A cellHeight/8 top margin centres
                    // a 3/4-height face, and (cellWidth - cellHeight)/2 centres a face as wide as
                    // the cell is tall; a 200 by 160 cell gives 20 px each way.
                    if (MemoryMain.cellWidth<MemoryMain.cellHeight) {
                        canvas.drawBitmap(MemoryMain.faceBitmaps[MemoryMain.faceIndexes[cellY][cellX]], x,
                                y + MemoryMain.headerHeight + MemoryMain.cellHeight / 8f, null);
                    }
                    else{
                        canvas.drawBitmap(MemoryMain.faceBitmaps[MemoryMain.faceIndexes[cellY][cellX]],
                                x+(MemoryMain.cellWidth-MemoryMain.cellHeight)/2f,
                                y + MemoryMain.headerHeight + MemoryMain.cellHeight / 8f, null);
                    }
                    break;

            }
        }
        catch(NullPointerException exc){
            Log.d("Error","Ups");
        }
    }
    /**
     * Also puts the game back into PLAY, so it is called each time a new board is laid out.
     */
    public void resetPicks(){
        firstPick=-1;
        secondPick=-1;
        MemoryMain.state = MemoryMain.GamePhase.PLAY;
    }
    /**
     * Called from MemoryMain.cleanup; dropping the handler and cancelling the timer stops a
     * pending flip from settling after the board is released.
     */
    public void cancelTimers(){
        handler=null;
        if(flipTask!=null){
            flipTask.cancel();
            flipTask=null;
        }
        if(flipTimer!=null){
            flipTimer.cancel();
            flipTimer=null;
        }
    }
    @Override
    protected void onDraw(Canvas canvas) {
        if(canvas!=null) {
            try {
                canvas.drawColor(Color.BLACK);
                String header = "Tries: " + MemoryMain.tries+"  "+"Level: "+(MemoryMain.level+1);
                if(MemoryMain.bestTries[GameData.currentProfile][MemoryMain.level]!=0){
                    header=header+"  "+"Best: "+MemoryMain.bestTries[GameData.currentProfile][MemoryMain.level];
                }
                // A baseline 3 px above headerHeight keeps the text inside the header strip.
                canvas.drawText(header, 0, MemoryMain.headerHeight - 3, MemoryMain.textPaint);
                for (int i = 0; i < MemoryMain.rows; i++) {
                    for (int j = 0; j < MemoryMain.columns; j++) {
                        drawCell(canvas, j, i);
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        int cellX;
        int cellY;
        // Only lifts are acted on. Every event still returns true, so the view keeps receiving the
        // rest of the gesture.
        if (action == MotionEvent.ACTION_UP) {
            cellX = ((int) motionEvent.getX());
            cellY = ((int) motionEvent.getY())-MemoryMain.headerHeight;
            // picks are stored as (row << 8) + column
            try {
                // A negative cellY is a tap on the header. Example: with 120 by 160 cells and a 90
                // px header, a lift at (250, 500) gives cellY 410, which is row 2, column 2,
                // stored as 514. Cells that are not SHIRT are ignored. Taps past the arrays or
                // before cell sizes exist throw exceptions caught below.
                if (cellY >= 0 && MemoryMain.cards[cellY / MemoryMain.cellHeight][cellX / MemoryMain.cellWidth] == MemoryMain.CardState.SHIRT) {
                    if (firstPick != -1 && secondPick != -1) {
                        // should happen only if a card is clicked fast with the "back" timer still active
                        FlipHandler.settlePicks();
                    }
                    if (firstPick == -1) {
                        firstPick = ((cellY / MemoryMain.cellHeight) << 8) + (cellX / MemoryMain.cellWidth);
                        MemoryMain.cards[cellY / MemoryMain.cellHeight][cellX / MemoryMain.cellWidth] = MemoryMain.CardState.FACE;
                    } else {
                        if (secondPick == -1) {
                            secondPick = ((cellY / MemoryMain.cellHeight) << 8) + (cellX / MemoryMain.cellWidth);
                            if (firstPick!=secondPick) {
                                // A try is counted for every second card, matched or not.
                                MemoryMain.tries++;
                                MemoryMain.cards[cellY / MemoryMain.cellHeight][cellX / MemoryMain.cellWidth] = MemoryMain.CardState.FACE;
                                if (MemoryMain.faceIndexes[firstPick >> 8][firstPick & 0xff] == MemoryMain.faceIndexes[secondPick >> 8][secondPick & 0xff]) {
                                    matched = true;
                                }
                                // Runs on the Timer's thread and only posts a message, so
                                // settlePicks itself runs on the handler's thread.
                                flipTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        try {
                                            synchronized (lock) {
                                                handler.sendEmptyMessage(0);
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    }
                                };
                                // The timer of an earlier pair, settled by this tap, must not settle this one.
                                if(flipTimer!=null) flipTimer.cancel();
                                flipTimer = new Timer(false);
                                flipTimer.schedule(flipTask, 1000);
                            }
                            else{
                                secondPick=-1;
                            }
                        }
                    }
                }
            }
            catch(ArrayIndexOutOfBoundsException | ArithmeticException ignored){}
            invalidate();
        }
        return true;
    }

    public void setContext(Context context){
        contextHolder.set(context);
    }

    static class FlipHandler extends Handler {

        /**
         * Resolves the current pair. Matched cards become NON_VISIBLE and cardsLeft drops by 2,
         * which the MemoryMain ticker picks up at 0. Otherwise two turned cards go back to SHIRT.
         * With no full pair and no match it only redraws.
         */
        public static void settlePicks(){
            try {
                if (matched) {
                    matched = false;
                    MemoryMain.cards[firstPick >> 8][firstPick & 0xff] = MemoryMain.CardState.NON_VISIBLE;
                    MemoryMain.cards[secondPick >> 8][secondPick & 0xff] = MemoryMain.CardState.NON_VISIBLE;
                    firstPick = -1;
                    secondPick = -1;
                    MemoryMain.cardsLeft = MemoryMain.cardsLeft - 2;
                } else if (firstPick != -1 && secondPick != -1) {
                    MemoryMain.cards[firstPick >> 8][firstPick & 0xff] = MemoryMain.CardState.SHIRT;
                    MemoryMain.cards[secondPick >> 8][secondPick & 0xff] = MemoryMain.CardState.SHIRT;
                    firstPick = -1;
                    secondPick = -1;
                }
                // gameView is null after cleanup; the exception this throws is swallowed below.
                MemoryMain.gameView.invalidate();

            } catch (Exception ignored) {
            }
        }
        @Override
        public void handleMessage(Message msg){
            synchronized (lock){
                settlePicks();
            }
        }
    }
}
