package bradezo.halloween.parade.halloween_attack;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import sprites.Enemy;
import util.AdHelper;

/**
 * This class is a separate thread that contains the game loop that runs as the game
 */
public class GameThread extends Thread implements AdHelper.ResultListener {
    private final SurfaceHolder surfaceHolder;

    private long lastFrameTime;
    private volatile boolean running = false;
    private List enemies; //enemy instances
    private Paint backgroundPaint; //paint object used to create the background
    private int screenWidth; //screen width
    private int screenHeight; //screen height

    public GameThread(SurfaceHolder holder) {
        backgroundPaint = new Paint();
        backgroundPaint.setColor((0xFFEEEEEC)); //light grey background

        surfaceHolder = holder;
    }

    /**
     * Creates all of the enemy instances for the current round
     */
    public void spawnEnemies() {
        enemies = new ArrayList();
        // The count is read from the table row for the current level, so levelIndex must be a
        // valid row here.
        for (int i = 0; i < HalloweenAttackMain.levelTable[HalloweenAttackMain.levelIndex][HalloweenAttackMain.enemyCountIndex]; i++) {
            enemies.add(new Enemy(screenWidth, screenHeight, HalloweenAttackMain.spriteSize));
        }
    }

    /**
     * This allows synchronized access to the surfaceHolder and marks the state of the game as running
     */
    public void beginLoop() {
        // Holding the surfaceHolder lock keeps the render loop and onTouch from seeing the enemy
        // list while it is replaced.
        synchronized (surfaceHolder) {

            spawnEnemies();
            lastFrameTime = System.currentTimeMillis();
            running = true;
        }
    }

    /**
     * @param message Result message from button presses
     */
    @Override
    public void onResult(String message) {
        HalloweenAttackMain.nextLevel();
    }

    /**
     * This method removes all of the instances of objects from memory
     */
    public void release() {
        backgroundPaint = null;

        //empty the enemy list
        while (enemies.size() > 0) {
            enemies.remove(0);
        }

        enemies = null;
    }

    /**
     * @param eventAction User touch action event ID
     * @param x           user touch X axis coordinate
     * @param y           user touch Y axis coordinate
     */
    public void onTouch(int eventAction, int x, int y) {

        // This takes the same lock as the render loop, so enemies are never added while the list
        // is being iterated.
        synchronized (surfaceHolder) {

            //this code gets executed only if the user still has more sprites left to draw
            if (HalloweenAttackMain.steps < HalloweenAttackMain.stepLimit) {

                // If the user lifts off of the screen store the current set of touch action data
                if (eventAction == MotionEvent.ACTION_UP) {
                    // Create new enemy
                    Enemy newEnemy = new Enemy();
                    // A placed enemy is centred on the touch point and activated at once, so it is
                    // drawn large and can trigger others.
                    newEnemy.x = x;
                    newEnemy.y = y;
                    newEnemy.activate();
                    newEnemy.userPlaced = true;
                    enemies.add(newEnemy);

                    // Increment the number of steps
                    HalloweenAttackMain.steps++;
                }
            }
        }
    }

    /**
     * @param running Set this thread state
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * @return a new, unstarted thread on the same surface and screen size
     */
    public GameThread nextThread() {
        GameThread next = new GameThread(surfaceHolder);
        next.setScreenSize(screenWidth, screenHeight);
        return next;
    }

    /**
     * @param width  Screen width
     * @param height Screen height
     */
    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * This method updates the position of the enemy instances
     */
    public void updateEnemies() {
        for (int i = 0; i < enemies.size(); i++) {
            ((Enemy) enemies.get(i)).update(enemies);
        }
    }

    /**
     * This method draws the screen for the current frame
     *
     * @param canvas This parameter is the drawing canvas
     */
    public void drawFrame(Canvas canvas) {

        //draw a full-screen rectangle as the background
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);

        //create a huge sprite counter
        int sizedSprites = 0;
        //draw the existing enemy sprites
        for (int i = 0; i < enemies.size(); i++) {

            //draw each enemy instance
            //Save a reference to the enemy instance
            Enemy enemy = (Enemy) enemies.get(i);
            //Remove the enemy instance
            if (enemy.finished) {
                // Removing inside the index loop shifts later items down one place, so i steps
                // back to draw the next enemy this frame; the removed one is not drawn.
                enemies.remove(i--);
                continue;
            }

            //draw the sprite either as a large sprite or as a small sprite
            if (!enemy.active && !enemy.triggered) {
                //draw the small sprite
                //half the sprite's size is the offset to center the box on the x and y axis
                canvas.drawBitmap(HalloweenAttackMain.smallSprites[enemy.spriteIndex], (int) enemy.x - HalloweenAttackMain.spriteSize / 8, (int) enemy.y - HalloweenAttackMain.spriteSize / 8, HalloweenAttackMain.spritePaint);
            } else {
                //draw the large sprite
                canvas.drawBitmap(HalloweenAttackMain.largeSprites[enemy.spriteIndex], (int) enemy.x - HalloweenAttackMain.spriteSize / 2, (int) enemy.y - HalloweenAttackMain.spriteSize / 2, HalloweenAttackMain.spritePaint);
                //count the large sprite
                sizedSprites++;
            }
        }
        // A level restarts only when no large sprites remain and every step has been used; while
        // any sprite is still active the round goes on.
        if (sizedSprites == 0) {
            //restart the level
            if (HalloweenAttackMain.steps >= HalloweenAttackMain.stepLimit) {
                //reload the level
                HalloweenAttackMain.loadLevel();
            }
        }

        //checking for level progress
        if (HalloweenAttackMain.enemiesLeft <= 0) {
            // This is checked on every frame while enemiesLeft is zero or below, so the call
            // repeats until the level changes.
            AdHelper.showAd(HalloweenAttackMain.activity, this);
        }

        //draw the user feedback message and the current level counter
        canvas.drawText("Enemies: " + HalloweenAttackMain.enemiesLeft + " Steps: " + HalloweenAttackMain.steps + " Level: " + HalloweenAttackMain.levelIndex,
                0, HalloweenAttackMain.textBaseline - 3, HalloweenAttackMain.textPaint);
    }

    /**
     * This method is the main game loop
     */
    @Override
    public void run() {

        Canvas canvas;
        long ticks = 0;
        int lastRate;

        while (running) {
            //Update the frame
            ticks = System.currentTimeMillis();
            canvas = null;

            try {
                //lock the canvas to prevent conflicts
                canvas = surfaceHolder.lockCanvas();

                //allow only one thread to modify the canvas
                synchronized (surfaceHolder) {
                    //update the moving sprites
                    updateEnemies();

                    //re-draw the game frame
                    drawFrame(canvas);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Only a canvas that was actually locked is posted back; lockCanvas can return
                // null when the surface is gone.
                if (canvas != null && surfaceHolder != null) {
                    //post the modified canvas image and unlock the canvas
                    try {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The time since lastFrameTime is only used to reset lastFrameTime once more than 5000
            // ms have passed; the loop itself has no frame delay.
            lastRate = (int) (ticks - lastFrameTime);

            if (lastRate > 5000) {
                lastFrameTime = System.currentTimeMillis();
            }
        }
    }
}
