import com.siemens.mp.media.MediaException;
import com.siemens.mp.media.Player;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	protected void keyPressed(final int p0) {
		GameCanvas.keysHeld |= getKeyFlag(p0);
	}

	protected void keyRepeated(final int p0) {
	}

	protected void keyReleased(final int p0) {
		// a key released before its press was seen in paint is cleared one frame later
		if ((GameCanvas.keyState & getKeyFlag(p0)) != 0x0) {
			GameCanvas.keysHeld &= ~getKeyFlag(p0);
		} else {
			GameCanvas.pendingReleases |= getKeyFlag(p0);
		}
	}

	// maps a device key code to its bit in the key masks
	private static int getKeyFlag(final int n) {
		int n2;
		if (n == -59) {
			n2 = 1;
		} else if (n == -60) {
			n2 = 2;
		} else if (n == -61) {
			n2 = 4;
		} else if (n == -62) {
			n2 = 8;
		} else if (n == -5) {
			n2 = 16;
		} else if (n == -1) {
			n2 = 4194304;
		} else if (n == -3) {
			n2 = 4194304;
		} else if (n == -4) {
			n2 = 2097152;
		} else if (n == -10) {
			n2 = 64;
		} else if (n == -11) {
			n2 = 128;
		} else if (n == 49) {
			n2 = 256;
		} else if (n == 50) {
			n2 = 512;
		} else if (n == 51) {
			n2 = 1024;
		} else if (n == 52) {
			n2 = 2048;
		} else if (n == 53) {
			n2 = 4096;
		} else if (n == 54) {
			n2 = 8192;
		} else if (n == 55) {
			n2 = 16384;
		} else if (n == 56) {
			n2 = 32768;
		} else if (n == 57) {
			n2 = 65536;
		} else if (n == 48) {
			n2 = 131072;
		} else if (n == 42) {
			n2 = 262144;
		} else {
			n2 = 0;
			if (n == 35) {
				n2 = 524288;
			}
		}
		return n2;
	}

	GameCanvas() {
		Display.getDisplay(cMIDlet.instance).setCurrent(this);
		new Thread(this).start();
	}

	public void pause() {
		GameCanvas.pauseSignal = 1;
		GameCanvas.paused = true;
	}

	public void resume() {
		if (GameCanvas.paused) {
			GameCanvas.paused = false;
			Display.getDisplay(cMIDlet.instance).setCurrent(this);
		}
		((Canvas) this).repaint();
	}

	public void onDestroy() {
	}

	public void run() {
		while (GameCanvas.state != -1) {
			final long currentTimeMillis = System.currentTimeMillis();
			if (GameCanvas.currentSound >= 0) {
				if (currentTimeMillis > GameCanvas.soundStartTime + GameCanvas.soundDurations[GameCanvas.currentSound]) {
					try {
						GameCanvas.players[GameCanvas.currentSound].stop();
						GameCanvas.currentSound = -1;
					} catch (MediaException ex) {}
				}
			}
			final long frameStartMillis = currentTimeMillis;
			if (GameCanvas.resumed) {
				int n = (int) (currentTimeMillis - GameCanvas.lastFrameTime);
				if (GameCanvas.lastFrameTime == 0L) {
					n = 0;
					GameCanvas.lastFrameTime = System.currentTimeMillis();
				}
				GameCanvas.elapsedTime -= n;
				if (GameCanvas.elapsedTime < 0L) {
					GameCanvas.elapsedTime = 0L;
				}
				GameCanvas.resumed = false;
			}
			GameCanvas.lastFrameTime = currentTimeMillis;
			if (!GameCanvas.paused) {
				((Canvas) this).repaint();
				((Canvas) this).serviceRepaints();
			}
			while (System.currentTimeMillis() - frameStartMillis < GameCanvas.frameDelay) {
				Thread.yield();
			}
		}
		cMIDlet.instance.destroyApp(true);
	}

	public synchronized void paint(final Graphics g) {
		GameCanvas.keysPressedThisFrame = (~GameCanvas.keyState & GameCanvas.keysHeld);
		GameCanvas.keysReleasedThisFrame = (GameCanvas.keyState & ~GameCanvas.keysHeld);
		GameCanvas.keyState = GameCanvas.keysHeld;
		if (GameCanvas.paused) {
			return;
		}
		if (!painting_busy) {
			painting_busy = true;
			drawScreen(g);
			if (labels != null) {
				if (state == 43 || state == 34 || state == 44) {
					setFontColor(0xFF000000);
				} else {
					setFontColor(0xFFFFFFFF);
				}
				g.setClip(0, 0, 101, 80);
				final int n = 78;
				if (leftLabel >= 0 && leftLabel < labels.length) {
					if (highlighted) {
						setColor(0xFF0000FF);
						drawLabel(labels[leftLabel].toLowerCase(), 4, n, 36);
					} else {
						drawText(labels[leftLabel].toLowerCase(), 4, n, 36);
					}
				}
				if (rightLabel >= 0 && rightLabel < labels.length) {
					if (highlighted) {
						setColor(0xFF0000FF);
						drawLabel(labels[rightLabel].toLowerCase(), 98, n, 40);
					} else {
						drawText(labels[rightLabel].toLowerCase(), 98, n, 40);
					}
				}
			}
			painting_busy = false;
		}
		GameCanvas.keysHeld &= ~GameCanvas.pendingReleases;
		GameCanvas.pendingReleases = 0;
		g.setClip(0, 0, 200, 200);
		g.setColor(-1);
		g.drawRect(-1, -1, 102, 81);
	}

	static Random random = new Random();
	static int choiceIndex = 0;
	static Font font = Font.getFont(0, 1, 8);
	static Image bufferImage;
	static Graphics bufferGraphics;
	static Image backImage;
	static Graphics backGraphics;
	static Graphics screenGraphics;
	static int timeWidth;
	static Image[] images = new Image[3];
	static int loadedIndex = -1;
	static int boxes;
	static String[] texts;
	static String[] hintTexts;
	static Image splashImage;
	static Image logoImage;
	static int[] speedTable = { 15, 19, 22, 26, 30 };
	static int[][] spawnPoints = { { 48, 13 }, { 12, 10 }, { 33, 28 }, { 2, 29 }, { 17, 51 }, { 50, 51 }, { 78, 44 }, { 81, 18 } };
	static int[][] boxPositions = { { 48, 55 }, { 83, 42 }, { 68, 11 }, { 28, 11 }, { 13, 43 } };
	static String[] labels;
	static Resources levelLayer;
	static Resources menuScreen;
	static Resources screenSprite;
	static int scrollX;
	static int scrollY;
	static int scrollDirX = 1;
	static int phase;
	static int counter;
	static boolean started;
	static boolean blinking;
	static boolean levelActive;
	static int frameVariant;
	static Resources bossLayer;
	static Resources activeState;
	static Resources brickSprite;
	static Resources homeSprite;
	static Resources enemyLayer;
	static Resources cursorSprite;
	static long nextSpawnTime;
	static int animFrame;
	static int hitCount;
	static int[] letterWidths;
	static boolean showIntro = true;
	static boolean optionFlag = true;
	static boolean resumed = true;
	static int selectedOption;
	static int cursorOffset;
	static boolean canPurchase = true;
	static boolean newGame = true;
	static int nextState;
	static int confirmReturn;
	static int pendingKey = -1;
	static String message;
	static long messageTimeout;
	static long animTick;
	static boolean confirmYes = true;
	static int group;
	static int levelIndex;
	static boolean introShown;
	static boolean levelFinished;
	static boolean achievementShown;
	static boolean awaitingAck;
	static int bestLevel;
	static boolean secondary;
	static String[] choiceLabels;
	static int choiceSlot;
	static int reward;
	static int activeBonusCount;
	static boolean done;
	static long elapsedTime;
	static long stageTime;
	static int[] slotValues = new int[5];
	static int[] slotTimers = new int[5];
	static int[] slotHits = new int[5];
	static int[] slotGroups = new int[5];
	static int nextFreeSlot;
	static int alignment;
	static Resources animator;
	static Dialog[] dialogs;
	static int dialogCount;
	static boolean[] unlockFlags;
	static Dialog[] ballSprites;
	static int activeDialog;
	static Dialog[] dialogSlots = new Dialog[3];
	static boolean[] cleared;
	static boolean[] collected;
	static boolean[] unlocked;
	static Image panelImage;
	static Image frameImage;
	static Image iconImage;
	static int playerX;
	static int playerY;
	static Resources effectSprite;
	static int mapX;
	static int mapY;
	static LevelGrid levelMap;
	static int currentLevel;
	static int levelCount;
	static boolean visible = true;
	static SoundResource soundResource;
	static SoundResource explosionSound;
	static int[] levelTimeLimits = { 384, 384, 400, 400, 450 };
	static int[] levelRows = { 8, 7, 7, 6, 6 };
	static int[] levelSpeeds = { 512, 768, 1024, 1280, 1536 };
	static int ballSpeed;
	static boolean autoMove;
	static int cameraY;
	static int frameCount;
	static boolean clamped;
	static boolean facingRight = true;
	static boolean bonusMode;
	static int gameMode;
	static boolean finished;
	static int bestScore;
	static int frameCounter;
	static Ball[] balls;
	static int spawnTimer;
	static int flags;
	static boolean bossDefeated;
	static Dialog currentDialog;
	static int paddlePos;
	static int gravity;
	static int keyCount;
	static int restartCount;
	static int gapCount;
	static int spawnPhase;
	static Image digitImage;
	static Image multiplierImage;
	static Image logoImage2;
	static int bricksDestroyed;
	static long frameStart;
	static long[] highScores;
	static int multiplier = 1;
	static boolean soundOn = true;
	static int unlockedLevels;
	static int[] levelTimes;
	static boolean waiting;
	static boolean hasBonus;
	static int cooldown;
	static int lifeCount = 5;
	static int score;
	static int bonus;
	static String[] menuLabels = new String[3];
	static int lastTime;
	static int lastCounter;
	static Image popupImage;
	static boolean needRepaint;
	static int levelFrame;
	static long lastMultiplier;
	static int nextLane;
	static int laneTarget;
	static String popupText;
	static boolean ballLaunched;
	static int leftLabel = -1;
	static int rightLabel = -1;
	static boolean highlighted;
	static long pauseStartTime;
	static int resultType;
	static int soundOffset;
	static int eventCount;
	static int savedState;
	static boolean cameraFollow;
	static boolean loading;
	static int playingState;
	static boolean clearScreen = true;
	static int[][] colorPalettes = { { 3182832, 53488, 15790320, 53488, 3182832 }, { 61552, 11595824, 15790288, 11595824, 61552 },
			{ 12644352, 15790112, 15790288, 15790112, 12644352 }, { 61552, 11595824, 15790288, 11595824, 61552 } };
	static int circleCentreX;
	static int circleCentreY;
	static StringBuffer[] lines = new StringBuffer[7];
	static int lineOffset;
	static Resources[] sprites;
	static int lastTick;
	static int exitTime;
	static int spawnCounter;
	static int paddleX2;
	static int dragDir;
	static boolean bossIntro;
	static boolean resultPending;
	static long levelStartTime;
	static int volume;
	static long frameStart2;
	static int hintShowTime;
	static boolean pausedFlag;
	static boolean scoreBonusOn;
	static boolean levelRetry;
	static Image backdrop;
	static boolean firstRun = true;
	static boolean bonusLevelActive;
	static boolean collectedThisFrame;
	static boolean usedHardMode;
	static boolean gameWasPaused;
	static boolean backgroundLoaded;
	static int keyState;
	static int keysPressedThisFrame;
	static int keysReleasedThisFrame;
	static int keysHeld;
	static int pendingReleases;
	static int pauseSignal;
	static int state = 10;
	static int sessionTick;
	static int musicChannel;
	static boolean paused;
	static int frameDelay = 55;
	static boolean hasWrenches;
	static long lastFrameTime;
	static boolean painting_busy;
	static int textWidth;
	static int textHeight;
	static int scale = 1;
	static String statusText = "";
	static Image fontImage;
	static int[] labelOffsets = { -3, 22, 42, 59, 10 };
	static long hintTimer;
	static int lastDrawnLevel = -1;
	static int[] gradientColors = { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };
	static int[] starPositions = new int[320];
	static int starCount;
	static String resourcePath;
	static int resourceIndex;
	static int[] dataOffsets;
	static int baseOffset;
	static int[] entryLengths;
	static byte[] dataBuffer;
	static int dataPos;
	static int dataNext;
	static boolean needsReset = true;
	static Image smallFont;
	static Image subtitleImage;
	static int hoverIndex = -1;
	static String hintText;
	static int clipX;
	static int clipY;
	static int clipWidth;
	static int clipHeight;
	static Image glyphImage;
	static Image glyphImageSmall;
	static Image glyphImageBold;
	static Image accentImage;

	static byte[] glyphWidths;
	static byte[] accentWidths;
	static short[] accentOffsets;

	static {
		GameCanvas.glyphWidths = new byte[] { 1, 3, 5, 4, 6, 5, 1, 2, 2, 5, 3, 1, 4, 1, 5, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 1, 1, 0, 0, 0, 4, 7, 3, 3, 3, 3, 3, 3, 3, 3, 1, 3, 3, 2, 5, 3, 3, 3, 3, 3, 3, 3, 3, 3, 5, 3, 3, 3, 0, 0, 0, 0, 0, 0, 3, 3, 3, 3, 3, 2, 3, 3, 1, 2, 3, 2, 5, 3, 4, 3, 3, 3, 3, 2, 3, 3, 5, 3, 3, 3 };
		GameCanvas.accentWidths = new byte[] { 3, 3, 3, 3, 4, 3, 3 };
		GameCanvas.accentOffsets = new short[] { 0, 3, 6, 9, 12, 16, 19 };
	}

	static short[] glyphOffsets;
	static int hintIndex;
	static int amplitude;
	static Player[] players = new Player[15];
	static long soundStartTime;
	static int[] soundDurations = { 1000, 2000, 1000, 3000, 1000, 5000, 1000, 1000, 3000, 1000, 1000, 1000, 1000, 7000, 15000 };
	private static int currentSound = -1;
	static int musicId;
	static int[] soundFlags = new int[15];
	static Image nextIcon;
	static Image homeIcon;
	static boolean musicOn;
	static int spawnDelay;
	static int musicState = 1;
}
