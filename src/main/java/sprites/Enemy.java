package sprites;

import java.util.List;
import java.util.Random;

import bradezo.halloween.parade.halloween_attack.HalloweenAttackMain;

/**
 * One sprite of Halloween Attack: it drifts until an active sprite touches it, then turns
 * active itself for a while (drawn large) and sets off the sprites it touches in turn.
 */
public class Enemy {
    // How long an active sprite stays on screen. It catches the sprites that drift into it
    // meanwhile, so with the speed and reach below a chain started where the enemies gather can
    // clear level 1 within its nine steps.
    private static final long ACTIVE_MS = 5000;
    private static final Random random = new Random();

    public float x;
    public float y;
    public boolean userPlaced; // placed by the player, not one of the level's enemies
    public boolean active; // exploding: drawn large, sets off the sprites it touches
    public boolean triggered; // touched by an active sprite, turns active on its next update
    public boolean finished; // done exploding, to be removed
    public int spriteIndex;

    private float speedX; // pixels per second
    private float speedY;
    private int areaWidth;
    private int areaHeight;
    private long activeUntil;
    private long lastUpdate;

    /**
     * A level enemy at a random place in the play area, drifting in a random direction.
     */
    public Enemy(int screenWidth, int screenHeight, int spriteSize) {
        this();
        areaWidth = screenWidth;
        areaHeight = screenHeight;
        // Centres lie from spriteSize/2 to screenWidth - spriteSize/2, so a sprite starts wholly
        // inside. Example: width 1000 and sprite 80 give 40..960. With a screen narrower than a
        // sprite, the max pins it at spriteSize/2.
        x = spriteSize / 2f + random.nextFloat() * Math.max(0, screenWidth - spriteSize);
        y = spriteSize / 2f + random.nextFloat() * Math.max(0, screenHeight - spriteSize);
        // spawnRate is set in pixels like spriteSize (doubled on wide screens); each axis gets up
        // to 12 times it per second, 240 px/s at level 1 on a wide screen.
        float speed = HalloweenAttackMain.spawnRate * 12f;
        // Each axis gets its own speed in -speed..speed, so the direction and pace both vary.
        speedX = (random.nextFloat() * 2f - 1f) * speed;
        speedY = (random.nextFloat() * 2f - 1f) * speed;
    }

    /**
     * A sprite the player places; the caller sets its position.
     */
    public Enemy() {
        spriteIndex = random.nextInt(HalloweenAttackMain.largeSprites.length);
        lastUpdate = System.currentTimeMillis();
    }

    public void activate() {
        active = true;
        triggered = false;
        activeUntil = System.currentTimeMillis() + ACTIVE_MS;
    }

    public void update(List enemies) {
        long now = System.currentTimeMillis();
        // The clock advances on every call, finished sprites included, so a move covers only the
        // time since the previous update.
        float seconds = (now - lastUpdate) / 1000f;
        lastUpdate = now;

        if (finished) {
            return;
        }
        if (triggered) {
            // A touched sprite activates on its own update, so its ACTIVE_MS counts from here
            // rather than from the touch.
            activate();
        }
        if (!active) {
            move(seconds);
            return;
        }

        // Touching: the distance of the centres is below half a large plus a whole small sprite.
        // The large sprite is a square, so a small one touches it from 5/8 of spriteSize apart
        // side on to about 7/8 corner to corner; 3/4 lies between the two.
        float reach = HalloweenAttackMain.spriteSize / 2f + HalloweenAttackMain.spriteSize / 4f;
        for (Object object : enemies) {
            Enemy other = (Enemy) object;
            // Sprites already on their way are skipped, so each is triggered and taken off
            // enemiesLeft only once.
            if (other.active || other.triggered || other.finished) {
                continue;
            }
            if (Math.hypot(other.x - x, other.y - y) < reach) {
                other.triggered = true;
                HalloweenAttackMain.enemiesLeft--;
            }
        }

        // Checked after the touch scan, so a sprite still sets off its neighbours on its last
        // update.
        if (now >= activeUntil) {
            finished = true;
        }
    }

    private void move(float seconds) {
        x += speedX * seconds;
        y += speedY * seconds;
        // Bounce off the edges of the play area.
        if ((x < 0 && speedX < 0) || (x > areaWidth && speedX > 0)) {
            // It flips only when moving outward, so a sprite that a long step leaves past the edge
            // turns once and comes back in. Edges are tested on the centre.
            speedX = -speedX;
        }
        if ((y < 0 && speedY < 0) || (y > areaHeight && speedY > 0)) {
            speedY = -speedY;
        }
    }
}
