import com.siemens.mp.media.Manager;
import com.siemens.mp.media.MediaException;
import com.siemens.mp.media.Player;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

    static Random random = new Random();

    static int scrollY;

    static int phase;
    static int counter;

    static Image brickSprite;

    static boolean newGame = true;

    static int selectedItem = -1;

    static String message;

    static int bestLevel;

    static boolean done;

    static Image background;
    static int cameraY;
    static int dialogTimer;
    static int currentLevel;

    static int bestScore;

    static boolean bonusMode;
    static boolean finished;

    static boolean playerTurn;
    static int bricksDestroyed;
    static long credits;
    static int difficulty = 1;
    static boolean keepPlaying = true;

    static int dialogStep;
    static int dialogTarget;
    static int drawCount;

    static Resources[] sprites;

    static int ballSpeed;
    static int spawnPhase;
    static int paddleX;
    static boolean autoMove;

    static boolean clamped;

    static long lastTime2;
    static int dragDir;
    static boolean clearScreen = true;
    static int dirty;
    static int state = 10;
    static String resourcePath;
    static int[] dataOffsets;
    static int baseOffset;
    static int[] entryLengths;
    static byte[] dataBuffer;
    static int color;
    static int fontColor;
    static Image fontImage;
    static Image smallFont;
    static Image fontImageHi;
    static Image fontImageLo;
    static byte[] accentWidths = {3, 3, 3, 3, 4, 3, 3};
    static short[] accentOffsets = {0, 3, 6, 9, 12, 16, 19};
    static short[] glyphOffsets;



    public static void setColors(int bg, int fg) {
        color = bg;
        fontColor = fg;
    }

    public static void setColor(int bg) {
        color = bg;
        fontColor = -1;
    }

    public static void setFontColor(int fg) {
        fontColor = fg;
    }

    static int textWidth(String s) {
        int w = 0;
        int accentIdx = -1;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c > ' ' && c <= 'z') {
                w += 1 + frameCodes[c - 32 - 1];
            } else if (c == ' ') {
                w += 3;
            } else {
                switch (c) {
                    case 'ä': accentIdx = 3; break;
                    case 'ö': accentIdx = 4; break;
                    case 'ü': accentIdx = 5; break;
                    case 'ß': accentIdx = 6; break;
                    case 'Ä': accentIdx = 0; break;
                    case 'Ö': accentIdx = 1; break;
                    case 'Ü': accentIdx = 2; break;
                }
                if (accentIdx != -1) {
                    w += 1 + accentWidths[accentIdx];
                }
            }
        }
        return w;
    }

    static void drawText(String s, int x, int y, int flags) {
        int clipX = backGraphics.getClipX();
        int clipTop = backGraphics.getClipY();
        int clipW = backGraphics.getClipWidth();
        int clipH = backGraphics.getClipHeight();
        int accentIdx = -1;
        int pad = 0;
        int len = s.length();
        if ((flags & Graphics.BOTTOM) != 0) {
            y -= 7;
        } else if ((flags & Graphics.VCENTER) != 0) {
            y -= 3;
        }
        if ((flags & Graphics.RIGHT) != 0) {
            x -= textWidth(s);
        } else if ((flags & Graphics.HCENTER) != 0) {
            x -= textWidth(s) / 2;
        }
        if (glyphOffsets == null) {
            // Build prefix-sum table of glyph offsets (90 glyphs)
            glyphOffsets = new short[90];
            glyphOffsets[0] = 0;
            for (int i = 1; i < 90; i++) {
                glyphOffsets[i] = (short) (glyphOffsets[i - 1] + frameCodes[i - 1]);
            }
        }
        if (fontImage == null) {
            fontImage = loadImage(22);
            smallFont = loadImage(23);
            fontImageHi = loadImage(31);
            fontImageLo = loadImage(32);
        }
        for (int idx = 0; idx < len; idx++) {
            char c = s.charAt(idx);
            if (c == ' ') {
                x += 3;
            } else {
                accentIdx = -1;
                switch (c) {
                    case 'ä': accentIdx = 3; break;
                    case 'ö': accentIdx = 4; break;
                    case 'ü': accentIdx = 5; break;
                    case 'ß': accentIdx = 6; break;
                    case 'Ä': accentIdx = 0; break;
                    case 'Ö': accentIdx = 1; break;
                    case 'Ü': accentIdx = 2; break;
                    default:
                        if (c > ' ' && c <= 'z') {
                            c -= '!';
                        }
                        break;
                }
                backGraphics.setClip(x, y,
                    accentIdx == -1 ? (int) frameCodes[c] : accentWidths[accentIdx], 7);
                if ((fontColor & 0xFFFFFF) == 0) {
                    if (accentIdx == -1) {
                        backGraphics.drawImage(smallFont, x - glyphOffsets[c], y, 0);
                    } else {
                        backGraphics.drawImage(fontImageLo, x - accentOffsets[accentIdx], y, 0);
                    }
                } else if (accentIdx == -1) {
                    backGraphics.drawImage(fontImage, x - glyphOffsets[c], y, 0);
                } else {
                    backGraphics.drawImage(fontImageHi, x - accentOffsets[accentIdx], y, 0);
                }
                x += 1 + (accentIdx == -1 ? frameCodes[c] : accentWidths[accentIdx]);
            }
        }
        backGraphics.setClip(clipX, clipTop, clipW, clipH);
    }

    public static void drawLabel(String s, int x, int y, int flags) {
        int w = textWidth(s);
        if ((flags & Graphics.BOTTOM) != 0) {
            y -= 7;
        } else if ((flags & Graphics.VCENTER) != 0) {
            y -= 3;
        }
        if ((flags & Graphics.RIGHT) != 0) {
            x -= w;
        } else if ((flags & Graphics.HCENTER) != 0) {
            x -= w / 2;
        }
        backGraphics.setColor(color);
        backGraphics.fillRect(x - 2, y, w + 2, 6);
        backGraphics.fillRect(x - 1, y - 1, w, 1);
        backGraphics.fillRect(x - 1, y + 7 - 1, w, 1);
        drawText(s, x, y, 0);
    }


    static boolean withinRadius(int x1, int y1, int x2, int y2, int radius) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        return dx * dx + dy * dy <= radius * radius;
    }


    static Player2 player;
    static Player2 bonusField;
    static int[] bossDelays = {8, 7, 7, 6, 6};
    static int flags;

    static int[] letterWidths;
    static boolean extraLifeGiven;
    static Ball[] balls;
    static int ballCount2;

    static long songStartTime;

    static Resources currentScreen;

    static int scrollX;

    static boolean introShown;
    static boolean finished2;
    static int cursor;
    static boolean[] unlockFlags;
    static boolean[] cleared;
    static boolean[] collected;
    static boolean[] cleared2;

    static Graphics frontGraphics;
    static Graphics backGraphics;
    static Image[] images = new Image[3];
    static String[] labels;
    static String[] labels2;

    static int[] lanePositions = {15, 19, 22, 26, 30};
    static int[][] spawnPoints = {
        {48, 13}, {12, 10}, {33, 28}, {2, 29},
        {17, 51}, {50, 51}, {78, 44}, {81, 18}
    };
    static int[][] boxPositions = {
        {48, 55}, {83, 42}, {68, 11}, {28, 11}, {13, 43}
    };


    static Resources activeState;
    static Resources enemyLayer;
    static Resources effectLayer;



    static void resetGame() {
        try {
            RecordStore.deleteRecordStore("BlockBreaker");
            currentLevel = 0;
            difficulty = 0;
            flags = 0;
            flags |= 1;
            flags |= 2;
            credits = 100L;
            cameraY = 0;
            bonusMode = false;
            extraLifeGiven = false;
            clearScreen = true;
            bricksDestroyed = 10;
            bestScore = 0;
            for (int i = 0; i <= 13; i++) {
                unlockFlags[i] = false;
            }
            for (int i = 0; i < 50; i++) {
                cleared[i] = false;
            }
            newGame = false;
            for (int i = 0; i < 5; i++) {
                collected[i] = false;
                cleared2[i] = false;
            }
            done = false;
            introShown = false;
            finished2 = false;
            bestLevel = 0;
            currentLevel = 0;
            Levels.loaded = false;
            cursor = levelToSlot(bestScore);
        } catch (Exception e) {
            // ignored
        }
    }



    public static final int sign(int a) {
        return a >= 0 ? 1 : -1;
    }

    public static final int readUnsignedShort(byte[] buffer) {
        return (buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8;
    }

    public static final int readUnsignedShortAt(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF) | (buffer[offset + 1] & 0xFF) << 8;
    }

    public static final int readInt(byte[] buffer) {
        return (buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF) << 16 | (buffer[3] & 0xFF) << 24;
    }

    static Player[] musicPlayers = new Player[15];
    private static int currentSong = -1;

    /**
     * Lädt alle 15 MIDI-Dateien (/0.mid bis /14.mid) in Player-Objekte.
     * Fehlende Dateien werden still ignoriert.
     */
    static void loadSongs() {
        for (int i = 0; i < 15; i++) {
            try {
                InputStream inputStream = "".getClass()
                        .getResourceAsStream(new StringBuffer("/").append(i).append(".mid").toString());
                if (inputStream != null) {
                    musicPlayers[i] = Manager.createPlayer(inputStream, "audio/x-mid");
                }
            } catch (IOException ioe) {
                // ignored
            } catch (MediaException mediaEx) {
                // ignored
            }
        }
    }

    /**
     * Spielt das angegebene Lied ab (0..14).
     * Stoppt das aktuell laufende Lied und startet dann das neue.
     *
     * @param songId  Nummer 0–14
     * @param unused  kein Effekt
     */
    public static synchronized void playSong(int songId, int unused) {
        if (!keepPlaying) {
            return;
        }
        try {
            // Aktuelles Lied stoppen
            if (currentSong >= 0) {
                musicPlayers[currentSong].stop();
                currentSong = -1;
            }
            if (songId >= 0 && songId < 15 && musicPlayers[songId] != null) {
                songStartTime = System.currentTimeMillis();
                currentSong = songId;
                musicPlayers[songId].start();
                Thread.yield();
            }
        } catch (MediaException mediaEx) {
            // ignored
        }
    }

    static void drawLockScreen(int frame) {
        if (background == null) {
            background = loadImage(19);
        }
        backGraphics.drawImage(background, 0, 6, 0);
        backGraphics.setColor(-9172847);
        backGraphics.fillRect(0, 0, 101, 8);
        backGraphics.fillRect(0, 70, 101, 10);
        drawCount = 0;
        for (int i = 0; i < 8; i++) {
            boolean visible = true;
            if ((flags & 1 << i) != 0) {
                sprites[i].setFrame(0);
            } else {
                sprites[i].setFrame(1);
            }
            int px = spawnPoints[i][0];
            int py = spawnPoints[i][1];
            if (i == cursor) {
                if ((flags & 1 << i) != 0) {
                    if (frame % 4 >= 2) {
                        sprites[i].setFrame(0);
                    } else {
                        sprites[i].setFrame(2);
                    }
                } else if (frame % 4 < 2) {
                    visible = false;
                }
            }
            if (visible) {
                backGraphics.drawImage(sprites[i].getImage(0), px, py, 0);
            }
        }
    }

    static void initStage(int target) {
        dialogTimer = 0;
        dialogStep = 0;
        dialogTarget = target;
        dirty = 1;
        state = 33;
    }

    /** Maps a level index to its slot on the map. */
    static int levelToSlot(int level) {
        if (level == 0) return 0;
        if (level == 1) return 2;
        if (level == 2) return 4;
        if (level == 3) return 5;
        if (level == 4) return 6;
        return 0;
    }

    static void spawnExplosion(int kind, int ox, int oy) {
        int x = ox - ((random.nextInt() % 8) << 8);
        int y = oy - ((random.nextInt() % 8) << 8);
        for (int i = 0; i < 5; i++) {
            Dialog dlg = new Dialog(Resources.frames[9]);
            dlg.setPosition(x - 1280 + random.nextInt() % 2560, y - 1280 + random.nextInt() % 2560);
            addSprite(dlg);
        }
    }

    /**
     * Berechnet die Schlägerposition zwischen 416+5*Level und 848.
     * Im Bonus-Modus, nach Levelende oder mit Bonusfeld gilt der Basiswert 768.
     * Im Auto-Modus wächst der Wert bis zu 15 Sekunden lang.
     */
    static int computePaddleX() {
        int startX = 416 + currentLevel * 5;
        if (!bonusMode && !finished && !LevelGrid.hasBonusTile) {
            // Normale Spielphase
            int blockFrac = LevelGrid.nonEmptyCount;
            if (blockFrac == LevelGrid.totalTileCount) {
                blockFrac = LevelGrid.nonEmptyCount;
            } else {
                blockFrac = LevelGrid.nonEmptyCount
                          - (LevelGrid.totalTileCount - LevelGrid.nonEmptyCount) * 6 / 10;
            }
            int maxX = 848 - (848 - startX) * blockFrac / LevelGrid.totalTileCount;
            if (maxX > 848) {
                maxX = 848;
            }
            // Anstieg pro Aufruf begrenzen
            if (maxX - spawnPhase > (848 - startX) / LevelGrid.totalTileCount && !autoMove) {
                maxX = spawnPhase + (848 - startX) / LevelGrid.totalTileCount;
                clamped = true;
            }
            int edgeDist = maxX - 416 + currentLevel * 5;
            ballSpeed = edgeDist / 25;
            if (!autoMove) {
                // Höchstens alle 350 ms neu berechnen
                if (System.currentTimeMillis() - lastTime2 <= 350 && lastTime2 != 0) {
                    if (spawnPhase < startX) {
                        spawnPhase = startX;
                    }
                    return spawnPhase;
                }
                lastTime2 = System.currentTimeMillis();
                if (dragDir != 0) {
                    maxX += dragDir * 128;
                    if (maxX < startX) {
                        maxX = startX;
                    }
                    if (maxX > 848) {
                        maxX = 848;
                    }
                }
                spawnPhase = maxX;
                return maxX;
            }
            // Auto-Modus
            if (lastTime2 == 0) {
                return startX;
            }
            int seconds = 1;
            if (lastTime2 != 0) {
                seconds = (int)((System.currentTimeMillis() - lastTime2) / 1000L);
            }
            if (seconds <= 15) {
                paddleX = seconds * ballSpeed + startX;
                spawnPhase = paddleX;
            } else {
                autoMove = false;
                lastTime2 = System.currentTimeMillis();
            }
            return paddleX;
        } else {
            // Sonst fester Basiswert 768
            int fixedX = 768;
            if (dragDir != 0) {
                fixedX += dragDir * 128;
                if (fixedX < startX) {
                    fixedX = startX;
                }
                if (fixedX > 848) {
                    fixedX = 848;
                }
            }
            return fixedX;
        }
    }

    static void loadSprites() {
        if (sprites != null) return; // already loaded

        sprites = new Resources[8];
        loadResource("/ss");

        // Read sprite data from the “ss” resource file
        int bufferPos = 0;
        int diskPos   = entryLengths[14];
        int totalSize = 0;
        try {
            for (int i = 7; i <= 14; i++) totalSize += entryLengths[2 * i] + entryLengths[2 * i + 1];
            java.io.InputStream is = resourcePath.getClass().getResourceAsStream(resourcePath);
            is.skip(dataOffsets[14] + baseOffset);
            System.gc();
            dataBuffer = new byte[totalSize];
            is.read(dataBuffer);
            is.close();
            System.gc();
        } catch (Exception ex) {
            // ignored
        }

        for (int i = 0; i <= 7; i++) {
            sprites[i] = new Resources(7 + i);
            sprites[i].load(dataBuffer, bufferPos, diskPos, entryLengths[2 * (i + 7) + 1]);
            bufferPos += entryLengths[2 * (i + 7)] + entryLengths[2 * (i + 7) + 1];
            diskPos    = bufferPos + entryLengths[2 * (i + 7 + 1)];
        }
        dataBuffer = null;
        System.gc();
    }

    /** Maps a map slot (0-7) to its gift group index. */
    static int mapSlot(int slot) {
        if (slot == 0) return 0;
        if (slot == 1) return 5;
        if (slot == 2) return 1;
        if (slot == 3) return 6;
        if (slot == 4) return 2;
        if (slot == 5) return 3;
        if (slot == 6) return 4;
        if (slot == 7) return 7;
        return 5;
    }

    static void drawGiftInfo() {
        if ((flags & 1 << cursor) != 0) {
            setColor(-1097225);
            drawLabel(labels[25 + cursor], 50, 1, Graphics.HCENTER);
            if (cursor != 1 && cursor != 3 && cursor != 7) {
                int count = 0;
                bestScore = mapSlot(cursor);
                for (int i = 0; i < 10; i++) {
                    if (cleared[i + bestScore * 10]) count++;
                }
                drawText(" GESCHENKE:" + String.valueOf(count),
                    50, 80, Graphics.BOTTOM | Graphics.HCENTER);
                if (cursor == 1) {
                }
            }
        } else {
            setColor(-1097225);
            drawText("GESPERRT", 50, 1, Graphics.HCENTER);
            drawText(labels[34], 50, 79,
                Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /** Spawns three objects of the given type below the scroll position. */
    static void drawWall(int type) {
        spawnBonus(type, scrollX - 2560, scrollY + 3072 + 1024);
        spawnBonus(type, scrollX,        scrollY + 3072);
        spawnBonus(type, scrollX + 2048, scrollY + 3072 + 1792);
    }

    /**
     * Prüft, ob der Schläger eine der drei Positionen (Mitte, links, rechts)
     * überdeckt; dann Effekt 8192 und Phase 3.
     */
    static void checkPaddleHit() {
        int leftEdge  = scrollX - 2304 - (player.paddleY + 512 - (scrollY + 2048));
        int rightEdge = scrollX + 2304 + (player.paddleY + 512 - (scrollY + 2048));
        if (player.getLeft() >= scrollX
                && player.getRight() <= scrollX
            || player.getLeft() >= leftEdge
                && player.getRight() <= leftEdge
            || player.getLeft() >= rightEdge
                && player.getRight() <= rightEdge) {
            player.applyEffect(8192);
            ballCount2 = 0;
            counter = 0;
            phase = 3;
        }
    }

    /** Spawns up to `count` extra balls copied from ball 0, at most 9 in total. */
    static void spawnBalls(int count, boolean attached) {
        int maxBalls = 9;
        for (int i = 0; i < count && ballCount2 < maxBalls; i++) {
            balls[ballCount2] = new Ball(balls[0]);
            balls[ballCount2].dx = balls[0].dx + (768 - ((random.nextInt() & 4095) % 1536));
            balls[ballCount2].dy = -Math.abs(balls[0].dy);
            balls[ballCount2].normalizeSpeed();
            balls[ballCount2].attached = attached;
            ballCount2++;
        }
    }

    /** Raises the speed level (max 4) and applies the matching effect. */
    static void speedUp(Player2 p) {
        if (p.speedLevel < 4) p.speedLevel++;
        if (p.speedLevel == 1) {
            p.applyEffect(4096);
        } else if (p.speedLevel == 2) {
            p.applyEffect(128);
        } else if (p.speedLevel == 3) {
            p.applyEffect(1024);
        } else if (p.speedLevel == 4) {
            p.applyEffect(512);
        }
    }

    /** Lowers the speed level (min 0) and applies the matching effect. */
    static void slowDown(Player2 p) {
        if (p.speedLevel > 0) p.speedLevel--;
        switch (p.speedLevel) {
            case 0: p.applyEffect(32);   break;
            case 1: p.applyEffect(64);   break;
            case 2: p.applyEffect(2048); break;
            case 3: p.applyEffect(256);  break;
        }
    }

    /** Speeds up one paddle and slows the other, depending on playerTurn. */
    static void updatePaddles() {
        if (playerTurn) {
            speedUp(player);
            slowDown(bonusField);
        } else {
            speedUp(bonusField);
            slowDown(player);
        }
    }

}
