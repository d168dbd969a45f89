/*
 * Models one ball whose position, velocity and speed are kept as scaled integers. The constructor
 * picks a starting speed from shared game state. Launching, corner deflection and wall bounces
 * each raise speed. Launching and wall bounces then call normalizeSpeed, which rescales dx and dy
 * so their length matches that speed. update picks the sprite frame, moves the ball and bounces it
 * off the left, right and top walls, while collidesWith tests overlap with the paddle. Static
 * fields in GameCanvas and Paddle (hitFlag, rivalDelay, needsReset, turboTimer) are shared with
 * the rest of the game.
 */
import javax.microedition.lcdui.Graphics;

class Ball {
   
    int type;
    // 1024 = normal ball
    // 1536 = fireball
    // 1537 = weak fireball
    
    int radius;
    /**
     * x and y are the centre; edges are tested as x±radius and y±radius.
     */
    int x;
    int y;
    /**
     * dx and dy are added each update; normalizeSpeed rescales them to length speed, or speed+128
     * for fireballs.
     */
    int dx;
    int dy;
    /**
     * Raised to at least 320 in normalizeSpeed and capped at 832 in update.
     */
    int speed;
    
    Animation sprite;    // for animating the ball
    boolean active;
    boolean stuck;
    int hitMargin = 1024; // a ball deeper than this below the paddle's top hits its side
    int bounceCount;
    /**
     * Counts down from 6: frame 4 at 6, frame 3 at 3, and frame 0 once it reaches 0.
     */
    int animStep; // for the bounce animation
    
    boolean attached;
    
    int startX; // position the ball was created at
    int startY;
    
    /**
     * Speed is 768 on boss or bonus stages. Otherwise, if needsReset is set, it is 416+5*level
     * (level 4 gives 436), and the flag is cleared so only the first ball after a reset gets it. A
     * zero direction skips normalizing, because normalizeSpeed would turn dy=0 into 768 and set
     * the ball moving.
     */
    Ball (int newX, int newY, int direction, int yDirection) {
        x = newX; y = newY;
        dx = direction;
        dy = yDirection;
        startX = x; startY = y;
        type = 1024;
        radius = type / 2;
        if (GameCanvas.bossStage || LevelGrid.hasBonusTile) {
            speed = 768;
        } else if (GameCanvas.needsReset) {
            speed = 416 + 5 * GameCanvas.currentLevel;
            GameCanvas.needsReset = false;
        } else speed = GameCanvas.ballSpeed();
        attached = false;
        if (dx != 0 || dy != 0){
             normalizeSpeed();
        }
        sprite = new Animation(GameCanvas.ballSprite);
    }
    
    /**
     * The start point becomes the other ball's current position, and a fresh Animation keeps
     * frames independent. Fields not assigned here (active, stuck, attached, animStep) take Java's
     * defaults of false and 0.
     */
    Ball (Ball other){
        this.x = other.x; this.y = other.y;
        this.dx = other.dx; this.dy = other.dy;
        this.startX = other.x; this.startY = other.y;
        this.type = other.type;
        radius = other.radius;
        speed = other.speed;
        this.sprite = new Animation(GameCanvas.ballSprite);
    }
    
    /**
     * Returns false when the tap does not match the vertical travel; dy of 0 passes both checks.
     * Speed grows by 12+level/2, so level 6 adds 15.
     */
    boolean launch(int direction, int level, boolean down){ // launch the ball off the paddle
        if (dy < 0 && down) return false; // ball is flying up and you tapped down
        if (dy > 0 && !down) return false; // ball is flying down and you tapped up
        dx = direction;
        dy = -dy;
        // Raises hitFlag only from 0, so any non-zero value is left as it is.
        if (GameCanvas.hitFlag == 0) GameCanvas.hitFlag = 1;
        speed += 12 + GameCanvas.currentLevel / 2;
        normalizeSpeed();
        return true;
    }
    
    void deflect (int corner, int cornerTileXSize, int cornerTileYSize) {
        // deflects the ball off of a corner based on the direction it enters
        if (type == 1537) return; // weak fireball passes through corners
        
        // Codes from getDirection: 1 is dx>0,dy>0; 2 is dx<=0,dy>0; 4 is dx>0,dy<=0; 8 is
        // dx<=0,dy<=0.
        byte direction = getDirection(); // direction you're traveling in
        // The position is shifted for the tile-offset modulo tests below and restored after the
        // switch.
        x -= 768; y -= 768;
        bounceCount = 0; animStep = 6;
        if (GameCanvas.hitFlag == 0) GameCanvas.hitFlag = 1;
        // Speed rises here, but dx and dy are not rescaled until a later normalizeSpeed call.
        speed += 16 + GameCanvas.currentLevel / 2;

        // Corners 6, 7, 9, 11, 13 and 14 reverse both axes, while the others flip one axis chosen
        // by direction. Corner values not listed leave the velocity unchanged.
        switch (corner) {
            case 5:
                if (direction == 8) dy = -dy;
                else if (direction == 2) dy = -dy;
                else if (direction == 1) dx = -dx;
                else if(direction == 4) dx = -dx;
                break;
                
            case 11:
            case 9:
            case 7:
                dx = -dx; dy = -dy;
                break;
                
            case 13:
                dx = -dx; dy = -dy;
                break;
                
            case 14:
            case 6:
                dx = -dx; dy = -dy;
                break;
            
            case 10:
                if(direction == 1) dy = -dy;
                else if(direction == 4) dy = -dy;
                else if(direction == 8) dx = -dx;
                else if(direction == 2) dx = -dx;
                break;
                
            case 12:
                if(direction == 1) dx = -dx;
                else if(direction == 2) dx = -dx;
                else if(direction == 4) dy = -dy;
                else if(direction == 8) dy = -dy;
                break;
                
            case 1:
                if(direction == 1) {
                    // The ball's offsets inside the tile on each axis are compared. For example,
                    // an x offset of 300 against a y offset of 200 flips dx; otherwise dy flips.
                    if((x - radius) % cornerTileXSize >= (y - radius) % cornerTileYSize) {
                        dx = -dx;
                    } else {
                        dy = -dy;
                    }
                }
                else if(direction == 2) dy = -dy;
                else if(direction == 4) dx = -dx;
                break;
            case 2:
                if(direction == 1) {
                    dy = -dy;
                }
                else if(direction == 2) {
                    if((x + radius) % cornerTileXSize >= (y - radius) % cornerTileYSize) {
                        dx = -dx;
                    } else {
                        dy = -dy;
                    }
                }
                else if(direction == 8) dx = -dx;
                break;
            case 8:
                if(direction == 2) dx = -dx;
                else if(direction == 4) dy = -dy;
                else if(direction == 8) {
                    if((x + radius) % cornerTileXSize >= (y + radius) % cornerTileYSize) {
                        dx = -dx;
                    } else {
                        dy = -dy;
                    }
                }
                break;
            case 4:
                if(direction == 1) {
                    dx = -dx;
                }
                else if(direction == 4) {
                    if((x - radius) % cornerTileXSize >= (y + radius) % cornerTileYSize) {
                        dx = -dx;
                    } else {
                        dy = -dy;
                    }
                }
                else if(direction == 8) dy = -dy;
                break;
            case 3:
                if(direction == 4) dx = -dx;
                else if(direction == 8) dx = -dx;
                else if(direction == 1) dy = -dy;
                else if(direction == 2) dy = -dy;
                break;
        }
        x += 768; y += 768;
    }
    
    /**
     * A zero dy is replaced so the ratio division cannot fail. |dx/dy| is capped at 1.5 (384/256):
     * dx=1000, dy=500 gives a ratio of 512, so dx becomes 750. With speed 400 the root is about
     * 901, which gives dx≈332 and dy≈221.
     */
    void normalizeSpeed(){ // make the dx and dy so the ball moves at a constant speed
        int root;
        if (speed < 320) speed = 320; // minimum speed
        
        if (dy == 0) dy = 768;
        if (Math.abs((dx << 8)/dy) > 384) dx = GameCanvas.sign(dx) * (Math.abs(dy) * 384 >> 8);

        // it divides both by the square root of the sum of their squares
        root = GameCanvas.integerSqrt(dx*dx + dy*dy);
        
        if(type == 1536 || type == 1537) { // fireballs move faster
            dx = dx * (speed + 128) / root;
            dy = dy * (speed + 128) / root;
        }else{ // normal balls
            dx = dx * speed / root;
            dy = dy * speed / root;
        }
    }
    
    void update() {
        // While turbo or frozen, the ball shows frame 5 if the paddle is dying, or frame 1
        // otherwise. The held ball gets the same frame, and the bounce animation is cancelled.
        if(Paddle.turboTimer > 0 || Paddle.frozen){
            if(Paddle.dying) {
                sprite.setFrame(5);
                if (GameCanvas.player.heldBall != null) {
                    GameCanvas.player.heldBall.sprite.setFrame(5); // the player's other ball, too
                }
            } else {
                sprite.setFrame(1);
                if (GameCanvas.player.heldBall != null) {
                    GameCanvas.player.heldBall.sprite.setFrame(1); // the player's other ball, too
                }
            }
            animStep = 0;
        } else {
            Paddle.frozen = false;
            if(type == 1536 || type == 1537) {
                if(type == 1536) {
                    sprite.setFrame(2); // strong fireball
                } else {
                    sprite.setFrame(6); // weak fireball
                }
                animStep = 0;
            } else if (attached) {
                sprite.setFrame(7);
                animStep = 0;
            } else if (animStep == 0) { // normal ball
                sprite.setFrame(0);
            } else {
                if (animStep == 6) { // on bounce
                    sprite.setFrame(4);
                    
                } else if (animStep == 3) { // half way through bounce animation
                    sprite.setFrame(3);
                }
                animStep--;
            }
        }
        
        // Frame selection above has already run, so a ball at rest still updates its sprite.
        if(dy == 0) return; // don't move without vertical speed
        
        // During turbo the speed is forced to 832 on every update, whatever it was before.
        if(speed > 832 || // cap the ball speed
           Paddle.turboTimer > 0) speed = 832;
        
        x += GameCanvas.sign(x) * dx;
        y += GameCanvas.sign(y) * dy;
        // bounce off left & right
        if(x - radius <= 768) {
            animStep = 6;
            x = 768 + radius;
            dx = -dx;
            speed += 12 + GameCanvas.currentLevel / 2;
            
            // The rival's delay is reset from the table for its current level only when the ball
            // is not attached.
            if(!attached) GameCanvas.rivalDelay = GameCanvas.rivalDelays[GameCanvas.rivalLevel];
            normalizeSpeed();
        }
        // With radius 512 the ball is clamped to x=17152.
        if(x + radius >= 17664) {
            animStep = 6;
            x = 17664 - radius;
            dx = -dx;
            speed += 12 + GameCanvas.currentLevel / 2;
            if (GameCanvas.hitFlag == 0) GameCanvas.hitFlag = 1;
            if(!attached) GameCanvas.rivalDelay = GameCanvas.rivalDelays[GameCanvas.rivalLevel];
            normalizeSpeed();
        }

        // rebound off of the top
        if(y - radius <= 768) {
            animStep = 6;
            y = 768 + radius;
            dy = -dy;
            speed += 12 + GameCanvas.currentLevel / 2;
            if (GameCanvas.hitFlag == 0) GameCanvas.hitFlag = 1;
            if(!attached) GameCanvas.rivalDelay = GameCanvas.rivalDelays[GameCanvas.rivalLevel];
            normalizeSpeed();
        }
    }

    
    void paint(Graphics g) {
        // Balls at y 20480 or below are not drawn.
        if(y < 20480) {
            sprite.setPosition(x, y);
            sprite.draw(g, 0, 0, 0, true, false);
        }
    }

    /**
     * A zero dx counts as leftward and a zero dy as upward.
     */
    public final byte getDirection() {
        if(dx > 0){
            if(dy > 0) return 1;
            else return 4;
        } else {
            if(dy > 0) return 2;
            else return 8;
        }
    }
    
/**
 * The ball's box is intersected with the paddle's box shrunk by 512 at top and bottom, and an
 * empty intersection returns false. Every overlapping test calls playSong, so calling this once
 * per frame replays it.
 */
public boolean collidesWith(Paddle paddle) {
        int left, right, top, bottom;
        left = Math.max(this.x - radius, paddle.getLeft());
        top = Math.max(this.y - radius, paddle.getTop() + 512);
        right = Math.min(this.x + radius, paddle.getRight());
        bottom = Math.min(this.y + radius, paddle.getBottom() - 512);
        if(left > right) return false;
        if(top > bottom) return false;
        GameCanvas.playSong(12, 1);
        return true;
    }

}
