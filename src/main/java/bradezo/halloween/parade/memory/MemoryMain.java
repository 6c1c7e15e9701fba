/*
 * Runs the memory card screen. It takes a grid layout for the current level, builds a face-down
 * board of card pairs with scaled bitmaps, and leaves drawing and taps to the MemoryView in its
 * layout. Board state lives in static fields shared with MemoryView, which flips cards and lowers
 * cardsLeft as pairs match. A 500 ms repeating ticker watches cardsLeft, records the best try
 * count, then unlocks and builds the next level. onCreate posts the first setupBoard one second
 * late so the insets listener can set the usable height first; onDestroy saves progress.
 */
package bradezo.halloween.parade.memory;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import data.GameData;

import java.util.Random;

import bradezo.halloween.parade.R;
import bradezo.halloween.parade.Start;
import bradezo.halloween.parade.levels;

import util.AdHelper;
import util.ImageLoader;
import util.RepeatTimer;
import util.ScreenUtil;

public class MemoryMain extends Activity {


    /**
     * Used by shuffleCards; created anew in each onCreate.
     */
    static Random random;
    public static int tries;
    /**
     * Cards still on the board. MemoryView subtracts two per matched pair. The ticker treats 0 as
     * a cleared board and then sets it to -1, so the completion step runs once.
     */
    public static int cardsLeft;
    public static int topOffset;
    Configuration configuration;
    public Context appContext;
    public static int rows;
    public static int columns;
    /**
     * Pixel size of one grid cell, set by setupBoard; MemoryView divides touch coordinates by
     * these to find the tapped cell.
     */
    public static int cellWidth;
    public static int cellHeight;
    /**
     * Height of the text strip above the grid; card rows and touch rows are both offset by it.
     */
    public static int headerHeight;
    /**
     * Indexed [row][column]; allocated at 13 by 13 so every layout fits without reallocating.
     */
    public static CardState[][] cards;
    /**
     * Face number per cell; both cells of a pair hold the same index into faceBitmaps.
     */
    public static int[][] faceIndexes;
    /**
     * Holds the view only for the thread that called setViewHolder.
     */
    public static final ThreadLocal<MemoryView> viewHolder = new ThreadLocal<>();
    public static int maxColumns = 13;
    public static int maxRows = 13;
    /**
     * Each entry is {columns, rows} for one level, in level order, from 2 by 2 up to 12 by 12.
     * Every entry has an even card count, so the board always splits into pairs.
     */
    public static int[][] levelLayouts = {{2,2},{3,2},{2,3},{2,4},{4,2},{4,3},{3,4},{4,4},{5,4},{4,5},{6,4},{4,6},{6,5},{5,6},{6,6},
    {7,6},{6,7},{8,6},{6,8},{8,7},{7,8},{6,9},{9,6},{8,8},{8,9},{9,8},{7,10},{10,7},{8,10},{10,8},{9,10},
    {10,9},{10,10},{11,8},{8,11},{10,11},{11,10},{10,12},{12,10},{10,13},{13,10},{11,12},{12,11},{12,12}};
    public static int level;
    public static int[] unlockedLevels;
    /**
     * Indexed [profile][level]; 0 means no finished game yet, otherwise the fewest tries.
     */
    public static int[][] bestTries;
    RepeatTimer ticker;
    public enum GamePhase{
        PLAY, COMPLETE, FINISHED
    }
    /**
     * Read by the ticker; MemoryView.resetPicks sets it back to PLAY.
     */
    public static GamePhase state;
    /**
     * SHIRT is face down and tappable, FACE is turned up, and NON_VISIBLE is a matched card that
     * is no longer drawn.
     */
    public enum CardState{
        SHIRT, FACE, NON_VISIBLE
    }
    public static Bitmap[] faceBitmaps;
    public static Bitmap shirtBitmap;
    public static Paint textPaint;
    static MemoryView gameView;

    /**
     * Visits every cell in row order and swaps its face index with a randomly chosen cell. Only
     * whole indexes move, so each face still appears exactly twice.
     */
    public void shuffleCards(){
        int sourceX;
        int sourceY;
        int targetX;
        int targetY;
        int temp;
        for(int row=0; row<rows; row++) {
            for (int i = 0; i < columns; i++) {
                sourceX = i;
                sourceY = row;
                targetX = random.nextInt(columns);
                targetY = random.nextInt(rows);
                temp = faceIndexes[sourceY][sourceX];
                faceIndexes[sourceY][sourceX] = faceIndexes[targetY][targetX];
                faceIndexes[targetY][targetX] = temp;
            }
        }
    }
    /**
     * Builds the board for the current columns and rows. Cell size comes from Start.usableHeight,
     * so the usable height must already be known when this runs.
     */
    public void setupBoard(){
        int x;
        int y;
        tries=0;
        cardsLeft=rows*columns;
        // use more suitable sized bitmaps according to actual card size
        headerHeight=(int)(30*(ScreenUtil.getDisplayMetrics(getWindowManager()).density));
        cellWidth=ScreenUtil.getDisplayMetrics(getWindowManager()).widthPixels/columns;
        // Example: usableHeight 1800 at density 3 gives headerHeight 90; with 4 rows, (1800 - 90 -
        // 0) / 4 = 427 px per row after integer division.
        cellHeight=(Start.usableHeight- headerHeight - topOffset)/rows;
        shirtBitmap=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), GameData.cardBack), cellWidth, cellHeight, true);
        int mirrorX;
        int mirrorY;
        // Face i goes to linear position i and its twin to i + numCards. With 3 columns and 2
        // rows, numCards is 3: face 0 lands at (0,0) and (0,1), and face 2 at (2,0) and (2,1).
        int numCards=(columns*rows)/2;
        faceBitmaps=new Bitmap[numCards];
        for(int i=0;i<numCards;i++){
            x=(i%columns);
            y=((i/columns));
            mirrorX=((i+numCards)%columns);
            mirrorY=((i+numCards)/columns);
            cards[y][x]=cards[mirrorY][mirrorX]=CardState.SHIRT;
            // A face is three quarters of the cell height tall. It takes the cell width when the
            // cell is narrower than tall, otherwise a width equal to the cell height: a 120 by 160
            // cell gets 120 by 120, and a 200 by 160 cell gets 160 by 120.
            if (cellWidth<cellHeight) {
                faceBitmaps[i] = Bitmap.createScaledBitmap(
                        ImageLoader.loadBitmap(getResources(),GameData.characterFrames.get(GameData.currentProfile).get(i), cellWidth, cellHeight * 3 / 4), cellWidth, cellHeight * 3 / 4, true);
            }
            else{
                faceBitmaps[i] = Bitmap.createScaledBitmap(ImageLoader.loadBitmap(getResources(),GameData.characterFrames.get(GameData.currentProfile).get(i), cellHeight, cellHeight * 3 / 4), cellHeight, cellHeight * 3 / 4, true);
            }

            faceIndexes[y][x]=faceIndexes[mirrorY][mirrorX]=i;
        }
        // Shuffled only after all pairs are placed, so the two halves of each pair end up apart.
        shuffleCards();
        tries=0;
        cardsLeft=rows*columns;
    }
    /**
     * Ends the game from the back key. It stops the view's flip timers and the ticker, recycles
     * every card bitmap and closes with RESULT_OK. Clearing ticker lets onPause and onResume skip
     * it afterwards.
     */
    public void cleanup () {
        textPaint=null;
        if(gameView!=null) {
            gameView.cancelTimers();
            gameView=null;

        }
        if(shirtBitmap!=null){
            shirtBitmap.recycle();
        }
        shirtBitmap=null;
        if(faceBitmaps!=null) {
            for(int i=0;i<faceBitmaps.length;i++) {
                if(faceBitmaps[i]!=null) {
                    faceBitmaps[i].recycle();
                    faceBitmaps[i]=null;
                }
            }
            faceBitmaps=null;
        }
        if(ticker!=null) {
            ticker.stop();
            ticker=null;
        }
        setResult(RESULT_OK);
        super.finish();
    }
    private void initView () {
        setContentView(R.layout.game_memory_admob_noad);
        // An offset of 0 puts the grid directly under the header.
        topOffset=0;
    }

    public void setViewHolder(MemoryView view){
        viewHolder.set(view);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any NullPointerException during setup abandons the screen with RESULT_OK.
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            configuration=this.getResources().getConfiguration();
            random = new Random();
            System.gc();
            // level is static, so the layout follows whatever value it holds when the screen
            // opens.
            columns=levelLayouts[level][0];
            rows=levelLayouts[level][1];
            // Counted here already, so ticks before the delayed setupBoard see no cleared board.
            cardsLeft=rows*columns;
            // Sized to the largest grid, so every later level reuses the same arrays.
            cards=new CardState[maxColumns][maxRows];
            faceIndexes=new int[maxColumns][maxRows];
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(25 * this.getResources().getDisplayMetrics().density);
            textPaint.setColor(Color.WHITE);
            // Runs every 500 ms. A cleared board takes two ticks. The first marks COMPLETE,
            // records the score and moves to FINISHED. The second frees the faces and builds the
            // next level, so the solved board stays up for one interval.
            ticker=new RepeatTimer(500, () -> {
                try {
                    if (cardsLeft == 0) {
                        state = GamePhase.COMPLETE;
                        cardsLeft = -1;
                    }
                    if (state == GamePhase.COMPLETE) {
                        state=GamePhase.FINISHED;
                        // Zero means no score yet, so the first result is always kept; after that
                        // only fewer tries replace it.
                        if(bestTries[GameData.currentProfile][level]==0){
                            bestTries[GameData.currentProfile][level]=tries;
                        }
                        else {
                            if(tries<bestTries[GameData.currentProfile][level]){
                                bestTries[GameData.currentProfile][level]=tries;
                            }
                        }
                        gameView.invalidate();

                    }
                    else if (state == GamePhase.FINISHED) {
                        // Frees the old faces before setupBoard creates new ones sized for the new
                        // layout.
                        for(int i=0;i<(rows*columns)/2;i++){
                            faceBitmaps[i].recycle();
                            faceBitmaps[i]=null;
                        }
                        faceBitmaps=null;
                        // After the last level the game goes on at level 0. A level is unlocked
                        // only if it is higher than any reached before.
                        if(++level==levelLayouts.length) level=0;
                        // levels.needsRefresh tells the level list to redraw.
                        if(level>unlockedLevels[GameData.currentProfile]){
                            unlockedLevels[GameData.currentProfile]=level;
                            levels.needsRefresh =true;
                        }
                        columns=levelLayouts[level][0];
                        rows=levelLayouts[level][1];
                        AdHelper.showAd(this);
                        // setupBoard resets tries and cardsLeft, and resetPicks returns state to
                        // PLAY, so later ticks do nothing until the new board is cleared.
                        setupBoard();
                        gameView.resetPicks();
                        state = GamePhase.PLAY;
                        gameView.invalidate();
                    }
                } catch (Exception ignored) {

                }
            });
            ticker.postDelayed(500);
            ticker.start();
            initView();
            View rootView = findViewById(R.id.RootView);
            // The full display height is the fallback until the insets listener subtracts the
            // system bars.
            Start.usableHeight=ScreenUtil.getDisplayMetrics(getWindowManager()).heightPixels;
            rootView.addOnAttachStateChangeListener(new InsetsAttachListener(this, rootView));
            gameView=findViewById(R.id.puzzle);
            setViewHolder(gameView);
            appContext=this.getApplicationContext();
            Handler handler = new Handler(Looper.getMainLooper());
            // Delayed by one second so that the insets callback has a chance to set
            // Start.usableHeight before cell sizes are computed.
            // Back within that second has already closed the game, so the board is not built.
            handler.postDelayed(() -> {
                if(isFinishing()) return;
                setupBoard();
                gameView.resetPicks();
                gameView.invalidate();
            }, 1000);
        }catch (NullPointerException exc){
            setResult(RESULT_OK);
            finish();
        }
    }
    @Override
    public void onDestroy() {
        // storing best scores for all levels
        super.onDestroy();
        try {
            // The unlock key carries the category. Best-score keys are numbered from 1 and carry
            // the category too.
            GameData.editor.putInt("LastOpenLevel"+GameData.currentProfile, unlockedLevels[GameData.currentProfile]);
            for (int i = 0; i < levelLayouts.length; i++) {
                // Example: for profile 2, the first level (index 0) is saved under
                // BestScoreLevel1_2.
                GameData.editor.putInt("BestScoreLevel" + (i + 1) + "_" + GameData.currentProfile, bestTries[GameData.currentProfile][i]);

            }
            GameData.editor.commit();
            System.gc();
        }catch (NullPointerException ignored){
        }
    }
    /**
     * Back is consumed: returning true skips the default back handling, and cleanup finishes the
     * activity itself. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
            AdHelper.showAd(this);
            cleanup();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onPause() {
        // The ticker only runs while the screen is in the foreground; the null check covers the
        // time after cleanup.
        super.onPause();
        if(ticker!=null) ticker.stop();

    }
    @Override
    public void onResume() {
        super.onResume();
        if(ticker!=null) ticker.start();
    }
}
