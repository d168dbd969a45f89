import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    static Random random = new Random();
    static int bonusRoll = 0;
    static Font bigFont = Font.getFont(0, 1, 8);
    static Image backgroundImage;
    static Graphics backgroundGraphics;
    static Graphics overlayGraphics;
    static Image[] frameImages = new Image[3];
    static String[] textLines;
    static String[] menuItems;
    static Image splashImage;
    static Image softkeyImage;
    static int[] paddleWidths = {15, 19, 22, 26, 30};
    static int[][] glintPositions = {{48, 13}, {12, 10}, {33, 28}, {2, 29}, {17, 51}, {50, 51}, {78, 44}, {81, 18}};
    static int[][] worldIconPositions = {{48, 55}, {83, 42}, {68, 11}, {28, 11}, {13, 43}};
    static String[] texts;
    static Sprite bossSprite;
    static Sprite effectSprite;
    static Sprite titleSprite;
    static int bossX;
    static int bossY;
    static int directionX = 1;
    static int bossPhase;
    static int bossTimer;
    static boolean bossVisible;
    static boolean bossHitByBall;
    static boolean bossActive;
    static int bossFrame;
    static Sprite slotSprite;
    static Sprite menuSprite;
    static Sprite iconSprite;
    static Sprite reelSprite;
    static Sprite fontSprite;
    static long bossHitCooldownUntil;
    static int slotFrame;
    static int reelSpinCount;
    static int[] reelSymbols;
    static boolean hudDirty = true;
    static int selectedIndex = -1;
    static String statusText;
    static boolean soundEnabled;
    static boolean progressChanged;
    static boolean finalLevelNotified;
    static String[] bonusTexts;
    static int bonusTextIndex;
    static int bonusMoney;
    static long timerMillis;
    static long stateTimer;
    static Sprite cursorSprite;
    static int activeDrops;
    static boolean[] levelCleared;
    static boolean[] worldHintShown;
    static boolean[] worldCompleted;
    static int fallingItem;
    static int paddleVelocity;
    static int frameCounter;
    static Board board;
    static int level;
    static int levelCode;
    static Paddle paddle;
    static Paddle rivalPaddle;
    static int[] rivalSpeeds = {384, 384, 400, 400, 450};
    static int[] rivalDelays = {8, 7, 7, 6, 6};
    static int[] rivalOffsets = {512, 768, 1024, 1280, 1536};
    static int difficulty;
    static boolean allWorldsUnlocked;
    static int rivalDelay;
    static int world;
    static boolean rivalAimLeft = true;
    static boolean challengeMode;
    static int challengePrize;
    static boolean tournamentMode;
    static int stageCounter;
    static int stageScore;
    static Ball[] balls;
    static int ballCount;
    static int achievements;
    static boolean playerTouchedLast;
    static Animation targetAnimation;
    static int targetX;
    static int targetY;
    static int targetState;
    static int targetDirX;
    static int directionY;
    static int targetSize;
    static int lives;
    static long money;
    static boolean showingBonus;
    static boolean bonusActive;
    static int startPhase;
    static int messageRepeat = 5;
    static String[] messageLines = new String[3];
    static boolean levelActive;
    static long launchCount;
    static int hintLevel;
    static int tickInterval;
    static boolean barrierActive;
    static int leftSoftkey = -1;
    static int rightSoftkey = -1;
    static int bossMode;
    static boolean screenChanged;
    static boolean lifeLostThisLevel;
    static int gapColumn;
    static int exitColumn;
    static int lastScore;
    static int respawnSpeed;
    static int respawnOffset;
    static int scoreAtRespawn;
    static boolean respawning;
    static boolean forceSpeedUpdate;
    static long respawnTimer;
    static int respawnFrame;
    static int resultType;
    static boolean paddleOnLeft;
    static boolean levelEndShown;
    static boolean ballsFrozen;
    static boolean firstFrame = true;
    static boolean finalMessageShown;
    static boolean rowPending;
    static boolean timerRunning;
    static int keysHeld;
    static int keysPressed;
    static int redrawFlag;
    static int nextScreen = 10;
    static boolean messageVisible;
    static int blinkCounter;
    static int lifeCost = 1;
    static String floatingText;
    static int floatingTextTime;
    static int throwVx;
    static int throwVy;
    static boolean magnetActive;
    static int scoreMultiplier = 1;

    static void playFrame(Graphics graphics) {
        int launched = 0;
        frameCounter++;
        // the score changed or a respawn is pending: recompute the speed of free balls
        if (lastScore != Board.score || respawning || forceSpeedUpdate) {
            lastScore = Board.score;
            if (Board.score > Board.highScore) {
                Board.highScore = Board.score;
            }
            for (int index = 0; index < ballCount; index++) {
                if (balls[index] != paddle.heldBall && !balls[index].caught && balls[index] != null) {
                    balls[index].speed = ballSpeed();
                }
            }
        }
        firstFrame = false;
        if (redrawFlag > 0) {
            screenChanged = true;
        }
        if (startPhase != 0 || messageVisible) {
            redrawFlag = 1;
        }
        int redraw = redrawFlag > 0 ? 1 : 0;
        if (redrawFlag > 0) {
            redrawFlag = 0;
        }
        leftSoftkey = -1;
        rightSoftkey = -1;
        Object spare = null;
        int spareCount = 0;
        if (redraw != 0) {
            graphics.drawImage(backgroundImage, 0, 0, 0);
            prepareRedraw();
            Board.draw(graphics);
        }
        // introductory hint at the start of each world
        if (level < 56 && !challengeMode && !Progress.gameFinished && level % 10 == 0 && hintLevel < 1) {
            messageVisible = true;
            switch (world) {
                case 0:
                    openMessage(2);
                    messageLines[0] = texts[52];
                    messageLines[1] = texts[53];
                    break;
                case 1:
                    openMessage(2);
                    messageLines[0] = texts[54];
                    messageLines[1] = texts[55];
                    break;
                case 2:
                    openMessage(2);
                    messageLines[0] = texts[56];
                    messageLines[1] = texts[57];
                    break;
                case 3:
                    openMessage(3);
                    messageLines[0] = texts[58];
                    messageLines[1] = texts[59];
                    messageLines[2] = texts[60];
                    break;
                case 4:
                    openMessage(2);
                    messageLines[0] = texts[61];
                    messageLines[1] = texts[62];
                    break;
                default:
                    break;
            }
            redrawFlag = 1;
            nextScreen = 33;
        }
        if (Board.autoScroll && startPhase > 1 && frameCounter % tickInterval == 0) {
            Board.scroll(17);
        }
        if (Board.needsReset) {
            Board.reset();
        }
        if (floatingText != null && floatingTextTime != 0) {
            if (blinkCounter % 4 >= 2) {
                // '*' splits the text into two lines
                int indexOf = floatingText.indexOf(42, 0);
                if (indexOf < 0) {
                    drawText(floatingText, 36, 60, 1);
                } else {
                    drawText(floatingText.substring(0, indexOf), 36, 52, 1);
                    drawText(floatingText.substring(indexOf + 1), 36, 60, 1);
                }
            }
            floatingTextTime--;
        }
        if (startPhase == 0 && !messageVisible) {
            if (world > 4 && !allWorldsUnlocked) {
                world = 4;
            }
            if (Progress.gameFinished) {
                if (redraw != 0) {
                    redrawFlag = 0;
                    int textY = 5 + drawBox(2, 0, 80, 26);
                    setTextColor(-5110836);
                    drawText(texts[3], 53, textY, 1);
                    textY += 8;
                    drawText(texts[128] + "$" + money, 53, textY, 1);
                }
                if (keysPressed != 0) {
                    screenChanged = true;
                    startPhase++;
                    showingBonus = false;
                }
            } else if (challengeMode) {
                if (world > 4) {
                    challengePrize = (difficulty + 1) * 10000;
                    bonusActive = false;
                    leftSoftkey = -1;
                    rightSoftkey = 156;
                    if (redraw != 0) {
                        redrawFlag = 0;
                        int boxWidth = textWidth(texts[236]) + 10;
                        int boxHeight = 39;
                        int boxX = (101 - boxWidth) / 2;
                        int boxY = (80 - boxHeight) / 2;
                        graphics.setColor(26, 40, 105);
                        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                        graphics.setColor(1245183);
                        graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
                        boxY += 7;
                        setTextStyle(-1);
                        drawText(texts[236], 51, boxY, 1);
                        boxY += 9;
                        drawText(texts[35] + " " + (world - 4), 51, boxY, 1);
                        boxY += 9;
                        drawText(texts[237] + " $" + challengePrize, 51, boxY, 1);
                    }
                    if (keysPressed != 0) {
                        screenChanged = true;
                        startPhase++;
                        showingBonus = false;
                    }
                } else {
                    startPhase++;
                }
            } else if (!showingBonus) {
                bonusActive = false;
                leftSoftkey = -1;
                rightSoftkey = 156;
                if (redraw != 0) {
                    redrawFlag = 0;
                    String moneyText = texts[128] + "$" + money;
                    int boxWidth = 80;
                    int moneyWidth = 2 + textWidth(moneyText);
                    if (boxWidth < moneyWidth) {
                        boxWidth = moneyWidth;
                    }
                    int titleWidth = 2 + textWidth(texts[25 + worldTitleIndex(world)]);
                    if (boxWidth < titleWidth) {
                        boxWidth = titleWidth;
                    }
                    int boxTop = drawBox(2, 0, boxWidth, 32);
                    setTextColor(-5110836);
                    drawText(texts[25 + worldTitleIndex(world)], 53, boxTop + 5, 1);
                    setTextColor(-15897092);
                    drawText(texts[35] + " " + (level % 10 + 1), 53, boxTop + 5 + 8, 1);
                    drawText(moneyText, 53, boxTop + 5 + 16, 1);
                }
                if (keysPressed != 0) {
                    redrawFlag = 1;
                    screenChanged = true;
                    if (!challengeMode) {
                        // one chance in three of a bonus screen before the level
                        bonusRoll = Math.abs(random.nextInt() % 3);
                        if (bonusRoll == 1) {
                            showingBonus = true;
                            bonusActive = true;
                            if (bonusTexts == null) {
                                bonusTexts = new String[4];
                                bonusTexts[0] = texts[206];
                                bonusTexts[1] = texts[207];
                                bonusTexts[2] = texts[208];
                            }
                            bonusTextIndex = Math.abs(random.nextInt() % 3);
                        } else {
                            startPhase++;
                        }
                    } else {
                        startPhase++;
                    }
                }
            } else {
                leftSoftkey = -1;
                rightSoftkey = 156;
                if (redraw != 0) {
                    redrawFlag = 0;
                    int textY = 6 + drawBox(0, 0, 90, 40);
                    setTextColor(-5110836);
                    drawText(texts[209], 50, textY, 1);
                    textY += 8;
                    bonusMoney = 500 + 100 * (level + world * 10);
                    textY += 4;
                    drawText(bonusTexts[bonusTextIndex], 50, textY, 1);
                    textY += 12;
                    drawText(texts[210] + "$" + bonusMoney, 50, textY, 1);
                }
                if (keysPressed != 0) {
                    screenChanged = true;
                    startPhase++;
                    redrawFlag = 1;
                    showingBonus = false;
                }
            }
            return;
        }
        if (startPhase == 1) {
            if (redraw != 0) {
                redrawFlag = 0;
                setTextColor(-65314);
                graphics.setFont(bigFont);
                drawBigText(texts[36], 36, 55, 1);
            }
            if ((keysPressed & 0x201010) != 0) {
                launched = 1;
                launchCount += 1L;
                startPhase++;
                screenChanged = true;
            }
        }
        if (startPhase > 1) {
            hudDirty = true;
            if (redraw != 0) {
                if (softkeyImage == null) {
                    softkeyImage = loadImage(28);
                }
                graphics.drawImage(softkeyImage, 95, 77, 40);
            }
            timerRunning = timerMillis > 0;
        }
        if (Board.targetOffset != Board.currentOffset) {
            Board.updateOffset();
        }
        if ((paddle.state & 0x2000) == 0) {
            if ((keysHeld & 0x804) != 0) {
                paddle.move(false);
            } else if ((keysHeld & 0x2008) != 0) {
                paddle.move(true);
            }
            if ((keysPressed & 0x1000) != 0 || launched != 0) {
                Paddle.fireRequested = true;
                paddle.fire();
                if (paddle.heldBall != null) {
                    playerTouchedLast = true;
                    paddle.releaseBall();
                }
            }
        } else if (paddle.animTimer == 0) {
            if ((paddle.state & 0x2000) != 0) {
                balls[ballCount] = new Ball(9216, 17408, 256, 768);
                paddle.heldBall = balls[ballCount++];
            }
            paddle.state = 1;
            paddle.nextState = 1;
            paddle.x = 9216;
        }
        paddleVelocity = paddle.velocity;
        paddle.update();
        drawScene(graphics, true);
        drawEffects(graphics);
        drawItems(graphics);
        Board.update();
        Board.updateDrops();
        if (!ballsFrozen) {
            for (int index = 0; index < ballCount; index++) {
                if (balls[index] != paddle.heldBall) {
                    int oldX = balls[index].x;
                    int oldY = balls[index].y;
                    balls[index].move();
                    board.collide(balls[index]);
                    balls[index].belowPaddle |= balls[index].y + balls[index].radius > paddle.top;
                    if (balls[index].hits(paddle)) {
                        rivalAimLeft = !rivalAimLeft;
                        rivalDelay = rivalDelays[difficulty];
                        if (balls[index].y - balls[index].hitMargin > paddle.top) {
                            if (!balls[index].belowPaddle && balls[index].vy > 0) {
                                balls[index].belowPaddle = true;
                                balls[index].vx = -balls[index].vx;
                            }
                        } else if ((paddle.state & 2) != 0 && paddle.heldBall == null && (keysHeld & 0x1000) == 0) {
                            // sticky paddle catches the ball
                            paddle.heldBall = balls[index];
                            balls[index].vx = balls[index].x - paddle.x;
                            balls[index].vy = 0;
                        } else {
                            balls[index].belowPaddle = false;
                            if (balls[index].bounce((balls[index].x - paddle.x) * 2 * balls[index].speed / paddle.width, paddleVelocity >> 1, true)) {
                                paddle.bouncing = true;
                                if (index == 0) {
                                    playerTouchedLast = true;
                                }
                                paddle.bounceOffset = -3;
                                paddle.bounceDir = 1;
                            }
                        }
                    } else if (barrierActive && balls[index].y + balls[index].radius > 19968) {
                        barrierActive = false;
                        balls[index].vy = -Math.abs(balls[index].vy);
                    }
                    if (redraw != 0 && balls[index] != null) {
                        balls[index].draw(graphics);
                    }
                    // the ball fell out of the screen
                    if (balls[index].y - balls[index].radius > 21760) {
                        if (challengeMode && index == 0) {
                            for (int other = 1; other < ballCount; other++) {
                                balls[other] = null;
                            }
                            ballCount = 0;
                            stageCounter++;
                        } else {
                            if (--ballCount <= 0) {
                                if (Board.bricksLeft > 0) {
                                    money -= 1000;
                                }
                                if (money < 0) {
                                    money = 0L;
                                }
                                break;
                            }
                            balls[index] = balls[ballCount];
                            balls[ballCount] = null;
                            index--;
                        }
                    }
                } else {
                    // keep the held ball on the paddle
                    int minX = paddle.x - (paddleWidths[paddle.sizeIndex] / 2 << 8);
                    int maxX = paddle.x + (paddleWidths[paddle.sizeIndex] / 2 << 8);
                    if (balls[index].x < minX) {
                        balls[index].x = minX;
                    }
                    if (balls[index].x > maxX) {
                        balls[index].x = maxX;
                    }
                    if (redraw != 0) {
                        balls[index].draw(graphics);
                    }
                }
            }
        }
        stageLogic: {
            if (challengeMode) {
                if (level == 49 && !finalMessageShown && !allWorldsUnlocked) {
                    finalMessageShown = true;
                    openMessage(1);
                    messageLines[0] = texts[78];
                    redrawFlag = 1;
                    nextScreen = 33;
                    messageRepeat = 5;
                    finalLevelNotified = true;
                }
                switch (world) {
                    case 0:
                        {
                            if (targetState != 3) {
                                if (targetAnimation == null) {
                                    targetAnimation = new Animation(Sprite.library[0]);
                                    targetAnimation.play(0);
                                    targetSize = 2;
                                    targetX = 2048;
                                    targetY = 3840;
                                    targetDirX = 0;
                                    directionY = 0;
                                    targetState = 0;
                                }
                                drawBoss(0);
                            }
                            int column = targetX / 1536;
                            int row = targetY / 768;
                            int startX = targetX;
                            switch (targetState) {
                                case 0:
                                    setTextColor(-16777216);
                                    if ((keysPressed & 0x1010) != 0) {
                                        targetState = 4;
                                    }
                                    break;
                                case 1:
                                    targetAnimation.play(1);
                                    if (frameCounter >= 10) {
                                        if (row >= Board.tiles[0].length + 5) {
                                            stopMusic();
                                            redrawFlag = 1;
                                            paddleVelocity = 0;
                                            nextScreen = 29;
                                            startPhase = 0;
                                            break;
                                        }
                                        Board.tiles[column - 1][row - 5] = 1;
                                        Board.dirty = true;
                                        targetState = 4;
                                    }
                                    break;
                                case 2:
                                    targetAnimation.play(2);
                                    if (frameCounter >= 20) {
                                        targetState = 4;
                                    }
                                    break;
                                case 3:
                                    if (frameCounter == 6) {
                                        spawnExplosion(1, targetX + 768, targetY + 768);
                                        break;
                                    }
                                    if (frameCounter == 10) {
                                        spawnExplosion(2, targetX + 768, targetY + 768);
                                        break;
                                    }
                                    if (frameCounter >= 30) {
                                        changeState(5, 1);
                                        paddleVelocity = 0;
                                        if (!tournamentMode) {
                                            money += 0;
                                        }
                                        resultType = 1;
                                        stateTimer = 0L;
                                        redrawFlag = 1;
                                        nextScreen = 50;
                                    }
                                    break;
                                case 4:
                                    {
                                        if (stageCounter > 0) {
                                            changeState(4, 1);
                                            paddleVelocity = 0;
                                            levelActive = false;
                                            targetAnimation = null;
                                            redrawFlag = 1;
                                            nextScreen = 29;
                                            return;
                                        }
                                        targetAnimation.play(0);
                                        if (targetDirX == 0) {
                                            targetX += 128;
                                        } else if (targetDirX == 1) {
                                            targetX -= 128;
                                        } else if (directionY == 0) {
                                            targetY += 256;
                                        } else if (directionY == 1) {
                                            targetY -= 256;
                                        }
                                        int newColumn = targetX / 1536;
                                        int newRow = targetY / 768;
                                        int cellX = targetX / 1536 * 1536;
                                        // the target is near the middle of a cell: it may turn
                                        if (cellX + 704 <= targetX && cellX + 832 > targetX) {
                                            if (targetDirX == 2 && directionY == 1 && targetY == row * 768) {
                                                targetDirX = column == 1 ? 0 : 1;
                                            }
                                            if (targetDirX == 0 && column >= 9) {
                                                targetDirX = 2;
                                            }
                                            if (targetDirX == 1 && column <= 1) {
                                                targetDirX = 2;
                                            }
                                            if (targetDirX == 2 && directionY == 0 && row != targetY / 768) {
                                                targetDirX = column == 1 ? 0 : 1;
                                            }
                                            if (directionY == 0 && row >= 15) {
                                                directionY = 1;
                                            }
                                            if (targetDirX < 2 && directionY == 1 && row == 5) {
                                                directionY = 0;
                                            }
                                            if (Board.tileAt(newColumn, newRow) == 0) {
                                                targetState = 1;
                                                frameCounter = 0;
                                            }
                                        }
                                        if (ballCount == 0) {
                                            paddle.setState(8192);
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            if (Board.ballInRect(balls[0], targetX - 1664, targetY - 3584, 3328, 3584) && targetState != 2 && targetState != 3) {
                                stageScore++;
                                if (stageScore >= 10) {
                                    targetState = 3;
                                    stopMusic();
                                } else {
                                    targetState = 2;
                                }
                                frameCounter = 2;
                            }
                            frameCounter++;
                            break stageLogic;
                        }
                    case 1:
                        if (startPhase == 1) {
                            if (bossSprite == null) {
                                bossSprite = Sprite.library[1];
                            }
                            bossActive = true;
                            bossX = 9216;
                            bossY = 5632;
                            directionX = 1;
                            bossPhase = 0;
                            directionY = 1;
                            stageScore = 0;
                            bossMode = 1;
                            bossHitByBall = false;
                        }
                        if (bossVisible && redraw != 0) {
                            int shadowY = (bossY >> 8) + 34;
                            int shadowFrame = 0;
                            if ((bossTimer & 1) == 0) {
                                shadowY += 2;
                                shadowFrame++;
                            }
                            drawBoss(0);
                        } else {
                            bossVisible = true;
                        }
                        bossTimer++;
                        switch (bossPhase) {
                            case 0:
                                if ((bossTimer & 1) == 0) {
                                    bossFrame = 0;
                                } else {
                                    bossFrame = 1;
                                }
                                bossX += 128 * directionX;
                                bossY += 256 * directionY;
                                if (directionX == 1 && bossX >= 13824) {
                                    directionX = -1;
                                } else if (directionX == -1 && bossX <= 4608) {
                                    directionX = 1;
                                }
                                if (directionY == 1 && bossY >= 8960) {
                                    directionY = -1;
                                } else if (directionY == -1 && bossY <= 4352) {
                                    directionY = 1;
                                }
                                if (ballCount == 0) {
                                    paddle.setState(8192);
                                    bossTimer = 0;
                                    bossPhase = 3;
                                    stopMusic();
                                    playMusic(29);
                                }
                                if (balls[0] != paddle.heldBall) {
                                    if (isNear(bossX, bossY, balls[0].x + 512, balls[0].y + 512, 2816)) {
                                        if (!balls[0].caught) {
                                            bossFrame = 2;
                                            balls[0].vx = 0;
                                            balls[0].vy = 0;
                                            balls[0].caught = true;
                                            bossTimer = 0;
                                            stageScore++;
                                            bossHitByBall = true;
                                            if (stageScore >= 10) {
                                                bossPhase = 2;
                                                spawnExplosion(0, bossX, bossY);
                                            } else {
                                                bossPhase = 1;
                                            }
                                        }
                                    } else if (isNear(bossX, bossY, balls[0].x + 512, balls[0].y + 512, 2816)) {
                                        if (!balls[0].caught) {
                                            balls[0].vx = 0;
                                            balls[0].vy = 0;
                                            balls[0].caught = true;
                                            bossTimer = 0;
                                            bossHitByBall = false;
                                            bossPhase = 1;
                                        }
                                    } else {
                                        balls[0].caught = false;
                                    }
                                    if (balls[0].caught) {
                                        // the boss throws the ball back in one of three directions
                                        switch ((int) Math.abs(random.nextLong() % 3)) {
                                            case 0:
                                                balls[0].x = bossX - 2304 + 256;
                                                balls[0].y = bossY + 2048 - 512;
                                                throwVx = -543;
                                                throwVy = 543;
                                                break;
                                            case 1:
                                                balls[0].x = bossX + 0;
                                                balls[0].y = bossY + 2816 - 512;
                                                throwVx = 0;
                                                throwVy = 767;
                                                break;
                                            case 2:
                                                balls[0].x = bossX + 2304;
                                                balls[0].y = bossY + 2048 - 512;
                                                throwVx = 543;
                                                throwVy = 543;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                break;
                            case 1:
                                if (redraw == 0) {
                                    break;
                                }
                                if (bossTimer >= 30 && bossTimer < 45) {
                                    shakeScreen();
                                }
                                drawBoss(1);
                                if (bossTimer >= 55) {
                                    balls[0].vx = throwVx;
                                    balls[0].vy = throwVy;
                                    bossPhase = 0;
                                }
                                balls[0].draw(graphics);
                                graphics.setClip(0, 0, 101, 80);
                                break;
                            case 2:
                                bossVisible = false;
                                if (bossTimer == 3) {
                                    spawnExplosion(1, bossX, bossY);
                                    break;
                                }
                                if (bossTimer == 5) {
                                    spawnExplosion(2, bossX, bossY);
                                    break;
                                }
                                if (bossTimer >= 15) {
                                    stopMusic();
                                    stateTimer = 0L;
                                    resultType = 1;
                                    redrawFlag = 1;
                                    nextScreen = 50;
                                }
                                break;
                            case 3:
                                if (bossTimer == 5) {
                                    stopMusic();
                                    playMusic(29);
                                    startPhase = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break stageLogic;
                    case 2:
                        if (startPhase <= 2) {
                            stageCounter = 120;
                        }
                        if (startPhase <= 1) {
                            stageScore = 0;
                            bossMode = 1;
                            if (frameCounter != 2) {
                                break stageLogic;
                            }
                        }
                        if (!rowPending) {
                            rowPending = (frameCounter + 2) % stageCounter == 0 || frameCounter == 2;
                        }
                        if (rowPending && balls[0].y > 13824) {
                            rowPending = false;
                            stageScore++;
                            stageCounter -= 3;
                            // shift every row down by one
                            for (int row = Board.rows - 1; row > 0; row--) {
                                for (int column = 0; column < Board.columns; column++) {
                                    Board.tiles[column][row] = Board.tiles[column][row - 1];
                                    Board.tileHits[column][row] = Board.tileHits[column][row - 1];
                                }
                            }
                            Board.dirty = true;
                            Board.shiftCount++;
                            if (stageScore < 20) {
                                for (int column = 0; column < Board.columns; column++) {
                                    Board.tiles[column][0] = 4;
                                    Board.tileHits[column][0] = 0;
                                }
                                int previousGap = gapColumn;
                                gapColumn = (int) Math.abs(random.nextLong() % Board.columns);
                                if (stageScore % 4 == 0) {
                                    Board.tiles[gapColumn][0] = 9;
                                    Board.tileHits[gapColumn][0] = 4;
                                }
                                exitColumn = gapColumn;
                                while (exitColumn == gapColumn || Math.abs(exitColumn - previousGap) < 2) {
                                    exitColumn = (int) Math.abs(random.nextLong() % Board.columns);
                                }
                                Board.tiles[exitColumn][0] = 24;
                            } else {
                                for (int column = 0; column < Board.columns; column++) {
                                    Board.tiles[column][0] = 0;
                                    Board.tileHits[column][0] = 0;
                                }
                            }
                            Board.dirty = true;
                        }
                        if (ballCount == 0 || Board.tiles[0][Board.rows - 1] != 0) {
                            paddle.setState(8192);
                            changeState(4, 1);
                            paddleVelocity = 0;
                            levelActive = false;
                            redrawFlag = 1;
                            nextScreen = 8;
                            money -= 10000;
                            if (money < 0) {
                                money = 0L;
                            }
                        }
                        if (stageScore >= 20 && Board.bricksLeft == 0 && activeDrops == 0 && fallingItem == -1) {
                            changeState(5, 1);
                            money += 0;
                            paddleVelocity = 0;
                            resultType = 1;
                            stateTimer = 0L;
                            redrawFlag = 1;
                            nextScreen = 50;
                        }
                        break stageLogic;
                    case 3:
                        if (startPhase == 1) {
                            if (slotSprite == null) {
                                slotSprite = Sprite.library[2];
                                reelSprite = Sprite.library[3];
                            }
                            stageScore = 0;
                            bossMode = 1;
                            bossActive = true;
                            bossX = 9216;
                            bossY = 7168;
                            bossPhase = 0;
                            directionX = 1;
                            bossFrame = 0;
                            slotFrame = 0;
                            reelSpinCount = 0;
                            reelSymbols = new int[3];
                            reelSymbols[0] = 2;
                            reelSymbols[1] = 2;
                            reelSymbols[2] = 2;
                        }
                        drawBoss(0);
                        bossTimer++;
                        switch (bossPhase) {
                            case 0:
                                if (bossTimer % 4 < 2) {
                                    slotFrame = 0;
                                } else {
                                    slotFrame = 1;
                                }
                                bossX += 256 * directionX;
                                if (directionX == 1 && bossX >= 13312) {
                                    directionX = -1;
                                    break;
                                }
                                if (directionX == -1 && bossX <= 5120) {
                                    directionX = 1;
                                }
                                break;
                            case 1:
                                if (bossTimer % 3 == 0) {
                                    reelSpinCount++;
                                }
                                if (reelSpinCount > 2 && reelSpinCount < 8) {
                                    for (int reel = 0; reel < 3; reel++) {
                                        reelSymbols[reel] = (reelSymbols[reel] + reel + 1) % 4;
                                    }
                                    break;
                                }
                                if (reelSpinCount == 8) {
                                    int roll = Math.abs(random.nextInt() % 100);
                                    if (roll < 10) {
                                        reelSymbols[0] = 2;
                                        reelSymbols[1] = 0;
                                        reelSymbols[2] = 2;
                                        showSlotResult(7);
                                    } else if (roll < 25) {
                                        reelSymbols[0] = 2;
                                        reelSymbols[1] = 2;
                                        reelSymbols[2] = 2;
                                        showSlotResult(9);
                                    } else if (roll < 50) {
                                        reelSymbols[0] = 0;
                                        reelSymbols[1] = 0;
                                        reelSymbols[2] = 0;
                                        showSlotResult(11);
                                    } else if (roll < 75) {
                                        reelSymbols[0] = 0;
                                        reelSymbols[1] = 0;
                                        reelSymbols[2] = 2;
                                        showSlotResult(5);
                                    } else {
                                        reelSymbols[0] = 0;
                                        reelSymbols[1] = 2;
                                        reelSymbols[2] = 0;
                                        showSlotResult(2);
                                    }
                                    reelSpinCount = 0;
                                    bossPhase = 0;
                                }
                                break;
                            case 2:
                                if (bossTimer == 1) {
                                    showSlotResult(12);
                                }
                                if (bossTimer % 4 < 2) {
                                    bossFrame = 0;
                                } else {
                                    bossFrame = 1;
                                }
                                if (bossTimer > 20) {
                                    bossFrame = 0;
                                    bossPhase = 0;
                                }
                                break;
                            case 3:
                                if (bossTimer == 3) {
                                    spawnExplosion(1, bossX, bossY);
                                    break;
                                }
                                if (bossTimer == 5) {
                                    spawnExplosion(2, bossX, bossY);
                                    break;
                                }
                                if (bossTimer > 15) {
                                    changeState(5, 1);
                                    paddleVelocity = 0;
                                    stopMusic();
                                    if (!tournamentMode) {
                                        money += 0;
                                    }
                                    resultType = 1;
                                    stateTimer = 0L;
                                    redrawFlag = 1;
                                    nextScreen = 50;
                                }
                                break;
                            default:
                                break;
                        }
                        // hits count at most once every three seconds
                        if (Board.ballInRect(balls[0], bossX - 2176 - 768, bossY - 3072 - 768, 4352, 6144) && bossHitCooldownUntil < System.currentTimeMillis()) {
                            bossHitCooldownUntil = System.currentTimeMillis() + 3000;
                            stageScore++;
                            if (stageScore >= 10) {
                                bossPhase = 3;
                                bossTimer = 0;
                                spawnExplosion(0, bossX, bossY);
                            } else {
                                bossPhase = 1;
                            }
                        }
                        if (ballCount == 0) {
                            paddleVelocity = 0;
                            startPhase = 0;
                            stopMusic();
                            redrawFlag = 1;
                            nextScreen = 29;
                        }
                        break stageLogic;
                    case 4:
                        if (stageScore > stageCounter) {
                            difficulty = 3 + stageScore / 3;
                            if (difficulty > 4) {
                                difficulty = 4;
                            }
                        }
                        if (startPhase == 1) {
                            difficulty = 3;
                        }
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        break;
                    default:
                        break stageLogic;
                }
                // versus stages against a computer paddle at the top
                if (rivalPaddle != null) {
                    if (rivalPaddle.animTimer == 0 && rivalPaddle.state == 8192) {
                        balls[ballCount] = new Ball(9216, 17408, 256, 768);
                        paddle.heldBall = balls[ballCount++];
                        rivalPaddle.state = rivalPaddle.nextState = 1;
                        rivalPaddle.x = 9216;
                    }
                    rivalPaddle.update();
                    if (rivalDelay <= 0) {
                        if (rivalPaddle.state != 8192) {
                            int offset = 0;
                            int aimX = rivalAimLeft ? rivalPaddle.x - rivalOffsets[difficulty] : rivalPaddle.x + rivalOffsets[difficulty];
                            if (aimX - balls[0].x > 512) {
                                rivalPaddle.velocity = -rivalSpeeds[difficulty];
                            } else if (aimX - balls[0].x < -512) {
                                rivalPaddle.velocity = rivalSpeeds[difficulty];
                            }
                        }
                    } else {
                        rivalDelay--;
                    }
                    rivalPaddle.draw(graphics, true);
                    if (ballCount > 0 && balls[0].vy < 0 && balls[0].hits(rivalPaddle)
                            && balls[0].bounce((balls[0].x - rivalPaddle.x) * 2 * balls[0].speed / paddle.width, paddleVelocity >> 1, false)) {
                        playerTouchedLast = false;
                        rivalPaddle.bouncing = true;
                        rivalPaddle.bounceOffset = 3;
                        rivalPaddle.bounceDir = -1;
                    }
                }
                // the ball got past the rival paddle
                if (ballCount > 0 && balls[0].y - balls[0].radius < 1024) {
                    for (int index = 1; index < ballCount; index++) {
                        balls[index] = null;
                    }
                    ballCount = 0;
                    stageScore++;
                    rivalPaddle.setState(8192);
                    return;
                }
                if (ballCount == 0) {
                    if (rivalPaddle.nextState == 8192) {
                        paddle.x = 9216;
                    } else {
                        paddle.setState(8192);
                    }
                }
                if (stageScore >= 5) {
                    changeState(5, 1);
                    paddleVelocity = 0;
                    if (!tournamentMode) {
                        stateTimer = 0L;
                        resultType = 1;
                        redrawFlag = 1;
                        nextScreen = 50;
                    } else {
                        if (world < 9) {
                            world++;
                            difficulty++;
                            levelCode = 50 + world;
                            paddleVelocity = 0;
                            nextScreen = 14;
                        } else {
                            resultType = 2;
                            stateTimer = 0L;
                            nextScreen = 50;
                        }
                        money += challengePrize;
                    }
                } else if (stageCounter >= 5) {
                    changeState(4, 1);
                    money -= 10000;
                    if (money < 0) {
                        money = 0L;
                    }
                    paddleVelocity = 0;
                    levelActive = false;
                    redrawFlag = 1;
                    nextScreen = 29;
                }
            }
        }
        graphics.setClip(0, 0, 72, 80);
        if (redraw != 0) {
            paddle.draw(graphics, false);
        }
        if (redraw != 0 && barrierActive) {
            drawBarrier(graphics);
        }
        // level cleared
        if (Board.bricksLeft == 0 && activeDrops == 0 && fallingItem == -1 && !challengeMode && Board.activeBonus < 0) {
            if (level % 10 == 4 && hintLevel < 1) {
                switch (world) {
                    case 0:
                        openMessage(1);
                        messageLines[0] = texts[63];
                        break;
                    case 1:
                        openMessage(2);
                        messageLines[0] = texts[64];
                        messageLines[1] = texts[65];
                        break;
                    case 2:
                        openMessage(2);
                        messageLines[0] = texts[66];
                        messageLines[1] = texts[67];
                        break;
                    case 3:
                        openMessage(1);
                        messageLines[0] = texts[68];
                        break;
                    case 4:
                        openMessage(1);
                        messageLines[0] = texts[69];
                        break;
                    default:
                        break;
                }
                redrawFlag = 1;
                nextScreen = 33;
            } else if (level % 10 == 2 && hintLevel < 1) {
                openMessage(1);
                messageLines[0] = texts[261 + world * 3];
                redrawFlag = 1;
                nextScreen = 33;
            } else if (level % 10 == 6 && hintLevel < 1) {
                openMessage(1);
                messageLines[0] = texts[261 + world * 3 + 1];
                redrawFlag = 1;
                nextScreen = 33;
            } else if (level % 10 == 8 && hintLevel < 1) {
                openMessage(1);
                messageLines[0] = texts[261 + world * 3 + 2];
                redrawFlag = 1;
                nextScreen = 33;
            } else if (level < 50 && !levelEndShown) {
                ballsFrozen = true;
                levelEndShown = true;
                if (!challengeMode && levelCleared[level] && hintLevel < 2) {
                    boolean allCleared = true;
                    for (int index = 0; index < 10; index++) {
                        allCleared &= levelCleared[index + world * 10];
                    }
                    progressChanged = true;
                    if (allCleared) {
                        if (!worldCompleted[world]) {
                            worldCompleted[world] = true;
                            int remaining = 5;
                            for (int index = 0; index < 5; index++) {
                                if (worldCompleted[index]) {
                                    remaining--;
                                }
                            }
                            if (remaining == 0) {
                                achievements |= 8;
                            }
                            if (world != 4) {
                                openMessage(1);
                                messageLines[0] = texts[90] + texts[79 + world];
                                redrawFlag = 1;
                                nextScreen = 33;
                                progressChanged = true;
                                saveProgress();
                            } else {
                                messageRepeat = 5;
                                redrawFlag = 1;
                                nextScreen = 53;
                            }
                        }
                    } else if (!worldHintShown[world]) {
                        openMessage(1);
                        messageLines[0] = texts[84 + world];
                        redrawFlag = 1;
                        nextScreen = 33;
                        progressChanged = true;
                        worldHintShown[world] = true;
                        saveProgress();
                    }
                }
            } else {
                levelEndShown = false;
                stateTimer = 0L;
                changeState(5, 1);
                if (!lifeLostThisLevel) {
                    money += 2000;
                }
                resultType = 0;
                redrawFlag = 1;
                nextScreen = 50;
                if (paddle.x > 9216) {
                    paddleOnLeft = false;
                } else {
                    paddleOnLeft = true;
                }
                for (int index = 0; index < 4; index++) {
                    Paddle.bulletX[index] = -1;
                    Paddle.bulletY[index] = -1;
                }
                stateTimer = 0L;
                leftSoftkey = -1;
                rightSoftkey = -1;
            }
        }
        // all balls lost
        if (ballCount == 0 && (paddle.nextState & 0x2000) == 0) {
            changeState(4, 1);
            activeDrops = 0;
            if (!challengeMode) {
                if (Board.bricksLeft != 0) {
                    lives -= lifeCost;
                    respawnFrame = 0;
                    respawnSpeed = ballSpeed();
                    respawning = true;
                    respawnOffset = 416;
                    scoreAtRespawn = Board.score;
                    respawnTimer = 0L;
                }
                floatingText = null;
                Paddle.sticky = false;
                paddle.sizeIndex = 2;
                magnetActive = false;
                scoreMultiplier = 1;
                lifeLostThisLevel = true;
                barrierActive = false;
                for (int index = 0; index < 4; index++) {
                    Paddle.bulletX[index] = -1;
                    Paddle.bulletY[index] = -1;
                }
                playMusic(5);
            }
        }
        if (lives == 0) {
            changeState(4, 1);
            paddleVelocity = 0;
            redrawFlag = 1;
            nextScreen = 8;
            onGameOver();
        }
        if (launched == 0 && startPhase > 1 && (keysPressed & 0x200000) != 0) {
            pause(true);
        }
    }
}
