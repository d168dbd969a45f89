// The paddle: the player's at the bottom, or the computer rival's at the top (versus stages).
import javax.microedition.lcdui.Graphics;

/**
 * One paddle per side, positions in 8.8 fixed point, so x 9216 is 36 px. Each frame update()
 * applies pending flags, moves the paddle and counts timers, and draw() shows it. The statics are
 * shared and are written only by the player's paddle.
 */
class Paddle {

    /**
     * All four arrays are read with four slots, so at most four laser bullets fly at once.
     */
    static int[] bulletX, bulletY, slotState, slotTimer; // laser bullets, -1 = free (allocated by GameCanvas)
    static boolean hasLaser;      // laser owned
    static boolean fireRequested; // set by the gameplay just before fire()
    static int turboTimer;        // turbo ball (bit 16384) frames left
    static boolean frozen, dying; // player paddle is dead/respawning
    static int steelBallTimer;    // steel ball (bit 8) frames left

    int x, y;                     // centre, fixed point
    int velocity;
    int sizeIndex;                // index into GameCanvas.paddleWidths
    int width;
    /**
     * Bits seen here: 0x2000 dead, 16 laser, 8 steel ball, 16384 turbo. setState only writes
     * nextStateFlags, which update() copies in, so a flag takes effect on the next update.
     */
    int stateFlags, nextStateFlags;
    int animTimer;                // death/respawn animation
    Ball heldBall;                // ball lying on the paddle
    int targetX;
    boolean bouncing;
    int bounceOffset, bounceDir;  // recoil in pixels

    private boolean isRival;
    private boolean flipped;
    private Animation sprite;

    Paddle(boolean rival) {
        isRival = rival;
        x = 9216;
        y = homeY();
        sizeIndex = 2;
        width = GameCanvas.paddleWidths[sizeIndex] << 8;
        stateFlags = nextStateFlags = 1;
    }

    private int homeY() {
        return isRival ? 2048 : 18432;
    }

    void setState(int flag) {
        // A death replaces every pending flag, which also drops the power bits; any other flag is
        // added to the ones already pending.
        if (flag == 0x2000) nextStateFlags = 0x2000;
        else nextStateFlags |= flag;
    }

    /**
     * The flags are copied before anything else, so death, the timers and the fire bit all see
     * this frame's state.
     */
    void update() {
        boolean wasDead = (stateFlags & 0x2000) != 0;
        stateFlags = nextStateFlags;
        width = GameCanvas.paddleWidths[sizeIndex] << 8;
        boolean dead = (stateFlags & 0x2000) != 0;
        // Only on the frame the paddle dies: it gets a 20-update animation, stops, and lets go of
        // any held ball.
        if (dead && !wasDead) {
            animTimer = 20;
            velocity = 0;
            heldBall = null;
        }
        if (dead && animTimer > 0) { // rise back to the home line
            // Moves a 1/animTimer share of the distance left, so the last step (timer 1) lands
            // exactly on homeY; for example, y 20480 with home 18432 and timer 20 moves 2048/20 =
            // 102.
            y -= (y - homeY()) / animTimer;
            animTimer--;
        }
        // The rival skips this so it cannot overwrite the player's statics.
        if (!isRival) { // the statics belong to the player's paddle
            dying = frozen = dead;
            steelBallTimer = powerTimer(8, steelBallTimer);
            turboTimer = powerTimer(16384, turboTimer);
        }

        if (!dead) {
            x += velocity;
            int half = width >> 1;
            // Keeps the paddle's edges within 768..17664 (3..69 px), and hitting a wall kills the
            // speed.
            if (x - half < 768) {
                x = 768 + half;
                velocity = 0;
            } else if (x + half > 17664) {
                x = 17664 - half;
                velocity = 0;
            }
            // Friction takes a quarter each frame (768, 576, 432, ...); under 4 the quarter rounds
            // to 0, so the speed is zeroed or it would never stop.
            velocity -= velocity / 4;
            if (velocity > -4 && velocity < 4) velocity = 0;
        }
        if (heldBall != null) {
            heldBall.x = x + heldBall.dx;
            heldBall.y = getTop() - heldBall.radius;
        }
        if (bouncing) {
            // The recoil ends only when the offset comes back to exactly 0.
            bounceOffset += bounceDir;
            if (bounceOffset == 0) bouncing = false;
        }
        if (isRival) return;
        for (int i = 0; i < 4; i++) { // laser bullets
            if (bulletX[i] == -1) continue;
            // A bullet rises 3 px per frame and is freed once it is above 3 px.
            bulletY[i] -= 768;
            if (bulletY[i] < 768) {
                bulletX[i] = bulletY[i] = -1;
                continue;
            }
            // Grid cells are 6 px wide and 3 px high from a 3 px origin; bulletX 9216 gives column
            // (9216-768)/1536 = 5.
            int cx = (bulletX[i] - 768) / 1536;
            int cy = (bulletY[i] - 768) / 768;
            if (LevelGrid.tileAt(cx, cy) != 0) {
                LevelGrid.hitTile(cx, cy, false, 0, true);
                bulletX[i] = bulletY[i] = -1;
            }
        }
    }

    // timer of a timed power bit: starts when the bit appears, removes the bit when it runs out
    private int powerTimer(int bit, int timer) {
        // With the bit clear the timer rests at 0, so the next time the bit appears the timer
        // starts again at 300. On the last count the bit is cleared from both flag words, or the
        // next copy would bring it back.
        if ((stateFlags & bit) == 0) return 0;
        if (timer == 0) return 300;
        if (--timer == 0) {
            stateFlags &= ~bit;
            nextStateFlags &= ~bit;
        }
        return timer;
    }

    void move(boolean right) {
        // Ignored while dead; each press adds 0.75 px per frame, up to 3 px per frame.
        if ((stateFlags & 0x2000) != 0) return;
        velocity += right ? 192 : -192;
        if (velocity > 768) velocity = 768;
        if (velocity < -768) velocity = -768;
    }

    void fire() {
        // The request is used up even when there is no laser bit or no free slot; the bullet goes
        // into the first free slot at the paddle's top.
        if (!fireRequested) return;
        fireRequested = false;
        if ((stateFlags & 16) == 0) return;
        for (int i = 0; i < 4; i++) {
            if (bulletX[i] == -1) {
                bulletX[i] = x;
                bulletY[i] = getTop();
                return;
            }
        }
    }

    void releaseBall() {
        if (heldBall == null) return;
        // Launches the ball straight up.
        heldBall.dy = -768;
        heldBall.normalizeSpeed();
        heldBall = null;
    }

    int getLeft() {
        // Half the width (width << 7) from the table, not from the width field, so it is right
        // even before update() refreshes width.
        return x - (GameCanvas.paddleWidths[sizeIndex] << 7);
    }

    int getRight() {
        return x + (GameCanvas.paddleWidths[sizeIndex] << 7);
    }

    int getTop() {
        // The hit box spans 2 px above and below the centre.
        return y - 512;
    }

    int getBottom() {
        return y + 512;
    }

    void draw(Graphics g, boolean rival) {
        // The sprite is made on the first draw. Its frame is the size index, the recoil is shifted
        // from pixels into fixed point, and with animate false the frame never advances.
        if (sprite == null) sprite = new Animation(SpriteSet.sets[8]);
        sprite.setFrame(sizeIndex);
        sprite.setPosition(x, y + (bounceOffset << 8));
        sprite.draw(g, 0, 0, 0, false, flipped);
        // Bullets are drawn as 1x2 white rectangles, only for the player and only once the arrays
        // exist.
        if (rival || bulletX == null) return;
        g.setColor(0xFFFFFF);
        for (int i = 0; i < 4; i++) {
            if (bulletX[i] != -1) g.fillRect(bulletX[i] >> 8, bulletY[i] >> 8, 1, 2);
        }
    }

    void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }
}
