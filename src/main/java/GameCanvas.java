/*
 * Runs a ball-and-paddle game against a grid of tiles on a 101×80 pixel screen. A loop thread
 * paints roughly every 55 ms. Each paint first turns the bitmask of held keys into pressed and
 * released edges, then dispatches on the integer state to draw one screen and handle its keys.
 * Almost all data are static fields shared by those screens: dirty asks a screen to redraw, and
 * menuIndex, page, dialog and confirm fields carry choices from one state to the next. Play
 * positions are fixed point with 256 units per pixel in a 72-pixel field, with the HUD in the
 * column to its right. Images, texts, levels and sprite data come from packed resources, progress
 * is saved as one record, and songs are played on media players and stopped after fixed durations.
 */
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.MediaException;
import com.siemens.mp.media.Player;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static, so every instance would share the same screens, key masks and game
 * data; only the Canvas callbacks, the constructor and run() belong to the instance.
 */
public class GameCanvas extends Canvas implements Runnable {
	/**
	 * Only sets the key's bit in keysHeld. paint later derives keysPressed from the change, so a
	 * press is reported once per frame however many key events arrive in between.
	 */
	protected void keyPressed(int keyCode) {
		keysHeld |= getKeyFlag(keyCode);
	}

	protected void keyRepeated(int keyCode) {
	}

	/**
	 * When paint has already copied the press into keyState, the bit is cleared at once. Otherwise
	 * the release waits in pendingReleases, so the press still yields one keysPressed edge before
	 * it disappears.
	 */
	protected void keyReleased(int keyCode) {
		// a key released before its press was seen in paint is cleared one frame later
		if ((keyState & getKeyFlag(keyCode)) != 0x0) {
			keysHeld &= ~getKeyFlag(keyCode);
		} else {
			pendingReleases |= getKeyFlag(keyCode);
		}
	}

	// maps a device key code to its bit in the key masks
	private static int getKeyFlag(final int n) {
		// Digit keys arrive as their character codes 48-57, as with the Canvas KEY_NUM constants,
		// star as 42 and pound as 35. Digits 1-9 map to bits 256 through 65536 in order and 0 maps
		// to 131072. Codes -1 and -3 share bit 0x400000, so the screens cannot tell them apart.
		// Any other code yields 0 and leaves the masks unchanged.
		int flag;
		if (n == -59) {
			flag = 1;
		} else if (n == -60) {
			flag = 2;
		} else if (n == -61) {
			flag = 4;
		} else if (n == -62) {
			flag = 8;
		} else if (n == -5) {
			flag = 16;
		} else if (n == -1) {
			flag = 4194304;
		} else if (n == -3) {
			flag = 4194304;
		} else if (n == -4) {
			flag = 2097152;
		} else if (n == -10) {
			flag = 64;
		} else if (n == -11) {
			flag = 128;
		} else if (n == 49) {
			flag = 256;
		} else if (n == 50) {
			flag = 512;
		} else if (n == 51) {
			flag = 1024;
		} else if (n == 52) {
			flag = 2048;
		} else if (n == 53) {
			flag = 4096;
		} else if (n == 54) {
			flag = 8192;
		} else if (n == 55) {
			flag = 16384;
		} else if (n == 56) {
			flag = 32768;
		} else if (n == 57) {
			flag = 65536;
		} else if (n == 48) {
			flag = 131072;
		} else if (n == 42) {
			flag = 262144;
		} else {
			flag = 0;
			if (n == 35) {
				flag = 524288;
			}
		}
		// Masks tested by the screens follow from this table: 0x201010 is -4, 5 or -5; 0x804 is
		// -61 or 4; 0x2008 is -62 or 6; 0x201 is -59 or 2; 0x8002 is -60 or 8; 0x420000 is -1, -3
		// or 0; 0x1000 alone is 5.
		return flag;
	}

	/**
	 * cMIDlet.instance must be set before construction, because the canvas is made current on that
	 * MIDlet's display at once. run() then starts on a new thread and draws state 10, the startup
	 * screen, first.
	 */
	GameCanvas() {
		Display.getDisplay(cMIDlet.instance).setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * paused makes run() stop requesting repaints and makes paint() return right after its key
	 * bookkeeping. pauseSignal is written here and nowhere else in this class.
	 */
	public void pause() {
		pauseSignal = 1;
		paused = true;
	}

	/**
	 * The canvas is shown again only if pause() ran since the last resume. A repaint is requested
	 * in either case so the screen is refreshed.
	 */
	public void resume() {
		if (paused) {
			paused = false;
			Display.getDisplay(cMIDlet.instance).setCurrent(this);
		}
		repaint();
	}

	public void onDestroy() {
	}

	/**
	 * Each pass stops a song whose time is up, charges elapsed time to the level timer, paints
	 * synchronously and then waits out the rest of frameDelay. Setting state to -1 from any screen
	 * ends the loop, and the MIDlet is then destroyed.
	 */
	public void run() {
		while (state != -1) {
			final long currentTimeMillis = System.currentTimeMillis();
			// This block holds the same class monitor as the static synchronized playSong, so a
			// song cannot be swapped between the duration check and stop(). Example: song 13 lasts
			// soundDurations[13] = 7000 ms, so it is stopped on the first pass more than 7 s after
			// songStartTime.
			synchronized (GameCanvas.class) {
				if (currentSong >= 0) {
					if (currentTimeMillis > songStartTime + soundDurations[currentSong]) {
						try {
							musicPlayers[currentSong].stop();
							currentSong = -1;
						} catch (MediaException ex) {}
					}
				}
			}
			// drawGameplay sets tickTimer on each play frame and this block clears it, so timeLeft
			// shrinks only by the time since the previous pass, and only after a play frame. On
			// the very first pass lastFrameTime is 0 and nothing is subtracted.
			if (tickTimer) {
				int n = (int) (currentTimeMillis - lastFrameTime);
				if (lastFrameTime == 0L) {
					n = 0;
					lastFrameTime = System.currentTimeMillis();
				}
				timeLeft -= n;
				if (timeLeft < 0L) {
					timeLeft = 0L;
				}
				tickTimer = false;
			}
			// This runs on every pass, so the time spent in menus is never charged when play
			// resumes; only the gap since the last pass counts.
			lastFrameTime = currentTimeMillis;
			if (!paused) {
				repaint();
				serviceRepaints();
			}
			// The wait yields instead of sleeping. A frame that took longer than 55 ms is followed
			// at once by the next one, with no catch-up.
			while (System.currentTimeMillis() - currentTimeMillis < frameDelay) {
				Thread.yield();
			}
		}
		cMIDlet.instance.destroyApp(true);
	}

	/**
	 * Key edges are computed first: keysPressed holds the bits held now but not at the previous
	 * paint, and keysReleasedThisFrame holds the reverse. keyState then records the held set. This
	 * happens even while paused, so a press made during a pause is used up there.
	 */
	public synchronized void paint(final Graphics g) {
		keysPressed = (~keyState & keysHeld);
		keysReleasedThisFrame = (keyState & ~keysHeld);
		keyState = keysHeld;
		if (paused) {
			return;
		}
		// paintingBusy stops drawScreen from starting again before a previous call has finished.
		if (!paintingBusy) {
			paintingBusy = true;
			drawScreen(g);
			// Softkey captions are drawn over the screen just painted. States 43, 34 and 44 use
			// drawBackground's light background, so their captions use the black glyph strip.
			if (labels != null) {
				if (state == 43 || state == 34 || state == 44) {
					setFontColor(0xFF000000);
				} else {
					setFontColor(0xFFFFFFFF);
				}
				// Captions are bottom-aligned at y 78. Anchor 36 is BOTTOM|LEFT at x 4 and anchor
				// 40 is BOTTOM|RIGHT at x 98, and drawText lifts BOTTOM text by 7 pixels, so the
				// glyphs start at y 71.
				g.setClip(0, 0, 101, 80);
				final int n = 78;
				if (leftSoftkey >= 0 && leftSoftkey < labels.length) {
					// highlighted is set only by the pause screen (state 7) and cleared by its
					// resume and menu entries. While it is set, each caption gets a filled blue
					// box from drawLabel.
					if (highlighted) {
						setColor(0xFF0000FF);
						drawLabel(labels[leftSoftkey].toLowerCase(), 4, n, 36);
					} else {
						drawText(labels[leftSoftkey].toLowerCase(), 4, n, 36);
					}
				}
				if (rightSoftkey >= 0 && rightSoftkey < labels.length) {
					if (highlighted) {
						setColor(0xFF0000FF);
						drawLabel(labels[rightSoftkey].toLowerCase(), 98, n, 40);
					} else {
						drawText(labels[rightSoftkey].toLowerCase(), 98, n, 40);
					}
				}
			}
			paintingBusy = false;
		}
		// Releases that came before their press was painted are applied now, after keysPressed has
		// recorded the press. A tap shorter than one frame therefore still counts once.
		keysHeld &= ~pendingReleases;
		pendingReleases = 0;
		// drawRect(-1, -1, 102, 81) spans x -1..101 and y -1..80, so on a larger display only
		// column 101 and row 80 of this white frame are visible.
		g.setClip(0, 0, 200, 200);
		g.setColor(-1);
		g.drawRect(-1, -1, 102, 81);
	}

	/**
	 * One generator shared by the level logic and the effects. Its getClass() also serves to look
	 * up resources.
	 */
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
	/**
	 * Pixel positions of the eight world-map icons, indexed by map slot, used by drawWorldMap.
	 */
	static int[][] spawnPoints = { { 48, 13 }, { 12, 10 }, { 33, 28 }, { 2, 29 }, { 17, 51 }, { 50, 51 }, { 78, 44 }, { 81, 18 } };
	static int[][] boxPositions = { { 48, 55 }, { 83, 42 }, { 68, 11 }, { 28, 11 }, { 13, 43 } };
	/**
	 * Every string from /strings.str, loaded in startup step 8. Screens refer to them by fixed
	 * index, so the order of the file is part of the code.
	 */
	static String[] labels;
	static SpriteSet bossSprite;
	static SpriteSet menuScreen;
	static SpriteSet screenSprite;
	static int bossX;
	static int bossY;
	/**
	 * +1 or -1: the horizontal direction of the moving bosses of worlds 1 and 3.
	 */
	static int bossDirX = 1;
	/**
	 * Sub-state of the world 1 and world 3 bosses. drawGameplay switches on it and drawBoss reads
	 * it to skip drawing.
	 */
	static int bossPhase;
	static int bossTimer;
	static boolean started;
	static boolean bossHitByBall;
	static boolean levelActive;
	static int bossFrame;
	static SpriteSet slotSprite;
	static SpriteSet activeState;
	static SpriteSet brickSprite;
	static SpriteSet ballSprite;
	static SpriteSet reelSprite;
	static SpriteSet cursorSprite;
	static long nextSpawnTime;
	static int animFrame;
	static int reelSpinCount;
	static int[] letterWidths;
	static boolean showIntro = true;
	static boolean optionFlag = true;
	/**
	 * Set on each play frame and cleared by run() after it charges the elapsed time against
	 * timeLeft.
	 */
	static boolean tickTimer = true;
	static int selectedOption;
	static int cursorOffset;
	static boolean newGame = true;
	/**
	 * State that the message screen (38) moves to when it closes.
	 */
	static int nextState;
	/**
	 * State that opened the confirm screen (40) and gets control back. For 20, 7 and 47 the
	 * confirm screen acts on the answer itself.
	 */
	static int confirmReturn;
	/**
	 * -1 means no confirmation is pending. State 40 sets it to 0 on select, so the calling screen
	 * runs its purchase branch again and reads confirmYes.
	 */
	static int pendingKey = -1;
	static String message;
	/**
	 * System time at which the message screen closes by itself; 0 means it waits for a key.
	 */
	static long messageTimeout;
	static long animTick;
	static boolean confirmYes = true;
	static int giftWorld;
	/**
	 * Selected gift 0-49 in the gift list; giftIndex / 10 is the gift's world.
	 */
	static int giftIndex;
	static boolean introShown;
	static boolean levelFinished;
	static boolean achievementShown;
	static boolean awaitingAck;
	/**
	 * Highest regular level reached. loadLevelStep raises it for levels below 50, the dialog
	 * screen raises it after a hint, and it is saved with the records.
	 */
	static int bestLevel;
	static boolean secondary;
	static String[] choiceLabels;
	/**
	 * Which of three bonus conditions was rolled before the level. State 42 checks it: 0 no life
	 * lost, 1 more than 90 s left, 2 all pickups collected.
	 */
	static int choiceSlot;
	static int reward;
	/**
	 * Pickups spawned this level minus those caught. State 42 treats 0 as every pickup collected.
	 */
	static int activeBonusCount;
	/**
	 * Set by drawSecretWords once all five hidden words are found. It enables the versus start on
	 * screen 48 and is saved.
	 */
	static boolean done;
	/**
	 * Remaining level time in milliseconds; loadLevelStep sets 180000 (3 minutes).
	 */
	static long timeLeft;
	static long stageTime;
	static int[] slotValues = new int[5];
	static int[] slotTimers = new int[5];
	static int[] slotHits = new int[5];
	static int[] slotGroups = new int[5];
	static int nextFreeSlot;
	static int alignment;
	static Animation[] dialogs;
	static int dialogCount;
	/**
	 * 23 entries, of which 0-13 are saved. A set entry stops the name popup when that pickup type
	 * is caught.
	 */
	static boolean[] unlockFlags;
	static Animation[] effects;
	static int activeDialog;
	static Animation[] dialogSlots = new Animation[3];
	static boolean[] giftFound;
	static boolean[] giftHintShown;
	static boolean[] unlocked;
	static Image panelImage;
	static Image frameImage;
	static Image iconImage;
	static int playerX;
	static int playerY;
	static SpriteSet effectSprite;
	static int targetX;
	static int targetY;
	static LevelGrid levelMap;
	/**
	 * 0-49 are the regular levels, ten per world. Boss stages load as 50 + world, and
	 * loadLevelStep also accepts 56-65.
	 */
	static int currentLevel;
	static int levelCount;
	static boolean visible = true;
	static Paddle soundResource;
	static Paddle explosionSound;
	static int[] levelTimeLimits = { 384, 384, 400, 400, 450 };
	static int[] levelRows = { 8, 7, 7, 6, 6 };
	static int[] levelSpeeds = { 512, 768, 1024, 1280, 1536 };
	/**
	 * One 25th of the gap between the base speed and the target speed. During the ramp after a
	 * lost ball, the speed rises by this much per second.
	 */
	static int speedStep;
	static boolean speedRampUp;
	/**
	 * Cursor of the active menu. drawGameplay also stores the paddle velocity here every frame, so
	 * each screen entered from play sets it before use.
	 */
	static int menuIndex;
	static int frameCount;
	/**
	 * Set when ballSpeed limits a rise. While it is set, drawGameplay recomputes the speed of free
	 * balls every frame.
	 */
	static boolean speedCapped;
	static boolean facingRight = true;
	static boolean bossStage;
	static int gameMode;
	/**
	 * Versus run started from the hidden-word screen or resumed from the menu. Each win moves to
	 * the next opponent and pays challengePrize.
	 */
	static boolean tournamentMode;
	/**
	 * Current world 0-4, or 5-9 for versus opponents. drawGiftInfo also rewrites it while the map
	 * cursor moves over world slots.
	 */
	static int world;
	/**
	 * Points in special stages: ten hits end the world 0, 1 and 3 bosses, twenty rows end world 2,
	 * and five points win a versus stage.
	 */
	static int stageScore;
	/**
	 * Array of 9 balls. Entries 0..ballCount-1 are live and are kept packed by swap-with-last
	 * removal.
	 */
	static Ball[] balls;
	static int spawnTimer;
	/**
	 * Bit n unlocks map slot n (0-7) and is saved with the records. resetGame opens slots 0 and 1,
	 * and other screens set bits 3, 6 and 7 and the world slots.
	 */
	static int flags;
	static boolean bossDefeated;
	static Animation currentDialog;
	static int paddlePos;
	static int gravity;
	static int keyCount;
	static int restartCount;
	static int gapCount;
	static int lastSpeed;
	static Image lifeIcon;
	static Image moneyIcon;
	static Image clockIcon;
	static int lives;
	static long frameStart;
	/**
	 * Ten scores in descending order, maintained by updateHighScores.
	 */
	static long[] highScores;
	static int multiplier = 1;
	static boolean soundOn = true;
	static int unlockedLevels;
	/**
	 * One 32-bit value per level, read from /levels.dat.
	 */
	static int[] levelTimes;
	static boolean waiting;
	static boolean bonusOffered;
	static int cooldown;
	static int lifeCount = 5;
	static int score;
	static int bonus;
	static String[] menuLabels = new String[3];
	static int shownSeconds;
	static int shownLives;
	static Image popupImage;
	/**
	 * Makes drawHud repaint all of its boxes instead of only the values that changed.
	 */
	static boolean needRepaint;
	static int levelFrame;
	/**
	 * Last credit value drawn by drawHud. In versus stages drawHud stores stageCounter here
	 * instead.
	 */
	static long shownCredits;
	static int nextLane;
	static int laneTarget;
	/**
	 * Pickup or gift text blinked over the field while popupTicks counts down; a '*' splits it
	 * into two lines.
	 */
	static String popupText;
	static boolean lifeLost;
	/**
	 * Label indices of the softkey captions drawn by paint, or -1 for no caption.
	 */
	static int leftSoftkey = -1;
	static int rightSoftkey = -1;
	static boolean highlighted;
	static long pauseStartTime;
	/**
	 * Chooses what state 50 shows and where it continues: 0 level cleared (to 42), 1 boss won (to
	 * 27), 2 last versus won (to 21).
	 */
	static int resultType;
	static int soundOffset;
	static int eventCount;
	static int savedState;
	static boolean paddleOnLeft;
	static boolean loading;
	static int playingState;
	static boolean noGameStarted = true;
	static int[][] colorPalettes = { { 3182832, 53488, 15790320, 53488, 3182832 }, { 61552, 11595824, 15790288, 11595824, 61552 },
			{ 12644352, 15790112, 15790288, 15790112, 12644352 }, { 61552, 11595824, 15790288, 11595824, 61552 } };
	static int circleCentreX;
	static int circleCentreY;
	/**
	 * Text buffers filled by wrapText, one per slot. The slot is wrapText's last argument, and
	 * screens read the result back with new String(lines[slot]).
	 */
	static StringBuffer[] lines = new StringBuffer[7];
	/**
	 * Height in pixels of the text last wrapped, 8 per line.
	 */
	static int lineOffset;
	/**
	 * The eight world-map icon sets, loaded once by loadSprites.
	 */
	static SpriteSet[] sprites;
	static int lastTick;
	static int exitTime;
	static int spawnCounter;
	static int paddleX2;
	/**
	 * Speed-up pickups minus slow-down pickups. Each step adds 128 to the speed ballSpeed
	 * computes, within its limits.
	 */
	static int speedLevel;
	static boolean bossIntro;
	static boolean resultPending;
	static long levelStartTime;
	static int volume;
	static long frameStart2;
	static int hintShowTime;
	static boolean pausedFlag;
	/**
	 * True during play while time remains. Pickups pay credits only then.
	 */
	static boolean timerRunning;
	static boolean levelRetry;
	static Image backdrop;
	static boolean firstRun = true;
	static boolean bonusLevelActive;
	static boolean collectedThisFrame;
	static boolean usedHardMode;
	static boolean gameWasPaused;
	static boolean backgroundLoaded;
	/**
	 * Key bitmasks built from the getKeyFlag bits. keysHeld changes on key events; keyState is
	 * keysHeld as of the previous paint; keysPressed and keysReleasedThisFrame are the edges
	 * computed in each paint.
	 */
	static int keyState;
	static int keysPressed;
	static int keysReleasedThisFrame;
	static int keysHeld;
	static int pendingReleases;
	static int pauseSignal;
	/**
	 * Current screen of the drawScreen state machine; -1 ends run().
	 */
	static int state = 10;
	static int sessionTick;
	static int musicChannel;
	static boolean paused;
	/**
	 * Minimum milliseconds per pass of run().
	 */
	static int frameDelay = 55;
	static boolean hasWrenches;
	static long lastFrameTime;
	static boolean paintingBusy;
	static int textWidth;
	static int textHeight;
	static int scale = 1;
	static String statusText = "";
	static Image fontImage;
	/**
	 * X offsets of the five hidden words on the secret-word screen, added to 20; word 0 therefore
	 * starts at x 17.
	 */
	static int[] labelOffsets = { -3, 22, 42, 59, 10 };
	static long hintTimer;
	/**
	 * menuIndex last painted by drawLevelSelect, so the main menu redraws only when the cursor has
	 * moved.
	 */
	static int lastDrawnLevel = -1;
	/**
	 * One line color for each group of star lines in drawStars.
	 */
	static int[] gradientColors = { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };
	/**
	 * Eight groups of 20 lines with two values each, 320 in all, filled by initStars.
	 */
	static int[] starPositions = new int[320];
	static int starCount;
	/**
	 * Name, offset table, header size and entry lengths of the packed resource last opened by
	 * loadResource. dataBuffer, dataPos and dataNext walk its sprite data during loading.
	 */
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
		// glyphWidths has one width for each character from '!' to 'z' (codes 33-122, 90 entries).
		// accentWidths and accentOffsets give the width and strip position of Ä, Ö, Ü, ä, ö, ü and
		// ß in that order, each offset being the sum of the widths before it: 0, 3, 6, 9, 12, 16,
		// 19.
		glyphWidths = new byte[] { 1, 3, 5, 4, 6, 5, 1, 2, 2, 5, 3, 1, 4, 1, 5, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 1, 1, 0, 0, 0, 4, 7, 3, 3, 3, 3, 3, 3, 3, 3, 1, 3, 3, 2, 5, 3, 3, 3, 3, 3, 3, 3, 3, 3, 5, 3, 3, 3, 0, 0, 0, 0, 0, 0, 3, 3, 3, 3, 3, 2, 3, 3, 1, 2, 3, 2, 5, 3, 4, 3, 3, 3, 3, 2, 3, 3, 5, 3, 3, 3 };
		accentWidths = new byte[] { 3, 3, 3, 3, 4, 3, 3 };
		accentOffsets = new short[] { 0, 3, 6, 9, 12, 16, 19 };
	}

	/**
	 * Built on the first drawText as prefix sums of glyphWidths; entry i is the x of glyph i in
	 * the font strip images.
	 */
	static short[] glyphOffsets;
	static int hintIndex;
	static int amplitude;
	static Player[] musicPlayers = new Player[15];
	static long songStartTime;
	/**
	 * Milliseconds after which run() stops each of the 15 songs.
	 */
	static int[] soundDurations = { 1000, 2000, 1000, 3000, 1000, 5000, 1000, 1000, 3000, 1000, 1000, 1000, 1000, 7000, 15000 };
	/**
	 * Index of the playing song, or -1. It is read and written only under the class monitor.
	 */
	private static int currentSong = -1;
	static int musicId;
	static int[] soundFlags = new int[15];
	static Image nextIcon;
	static Image homeIcon;
	static boolean enteredFromMap;
	static int spawnDelay;
	static int scoreMultiplier = 1;
	static int hitFlag;

   /**
    * bufferSmall (72×63) and backdropImage (72×80) hold the playfield backdrop; frontGraphics and
    * bufferLargeGraphics draw into them.
    */
   static Image bufferSmall;
   static Graphics frontGraphics;
   static Image backdropImage;
   static Graphics bufferLargeGraphics;
   /**
    * Startup step counter. It is -1 before the first loading frame, and the loading state
    * increments it before use.
    */
   static int loadStep = -1;
   static int frameTick;
   static String menuEntries[];
   static Image downArrow;
   /**
    * Paddle width in pixels for each sizeIndex 0-4. drawGameplay halves it and shifts by 8 to get
    * fixed-point extents.
    */
   static int paddleWidths[] = {
      15, 19, 22, 26, 30
   };
   static SpriteSet currentScreen;
   static boolean endingSeen;
   static long stateTimer;
   static int selectionTick;
   static int cursor;
   static SpriteSet bonusSource;
   /**
    * Falling pickups, at most 19 live, kept packed like balls.
    */
   static Animation bonusSprites[];
   static int bonusCount;
   static boolean worldWordFound[];
   static Image fallingImage;
   static Image background;
   static Image titleImage;
   /**
    * Fixed-point position of the falling gift; fallY -1 means no gift is falling.
    */
   static int fallX;
   static int fallY;
   /**
    * Level that state 14 loads. -1 lets state 14 choose 50 + world in boss stages, or currentLevel
    * otherwise.
    */
   static int levelCode;
   static Paddle player;
   /**
    * Frames the rival paddle waits after each player hit before it moves, per rivalLevel.
    */
   static int rivalDelays[] = {
      8, 7, 7, 6, 6
   };
   static int rivalLevel;
   static boolean extraLifeGiven;
   static int ballCount;
   /**
    * Money. drawScreen clamps it to 99,999,999 every frame.
    */
   static long credits;
   /**
    * Sound switch: playSong returns at once when it is false. It is saved with the records.
    */
   static boolean keepPlaying = true;
   /**
    * Level progress: 0 shows the start panels, 1 waits for the launch key, 2 and above is play.
    */
   static int startPhase;
   /**
    * State to resume after dialog screen 33; it goes back to 5 after each use.
    */
   static int afterDialogState = 5;
   static int streak;
   static String dialogLines[] = new String[3];
   static int dialogStep;
   static int dialogTarget;
   static Image portrait;
   static boolean returnToMenu;
   static int hintsShown;
   static String currentMessage;
   static boolean barrierActive;
   /**
    * Positive when the current screen must redraw. Screens clear it after drawing and set it on
    * input or on a change of state.
    */
   static int dirty;
   static int stateAfterDeath;
   static boolean dialogOpen;
   static int blinkCounter;
   static Image hatImage;
   /**
    * Intro animation frame; it starts at -1, so the first frame is 0.
    */
   static int animStage;
   static int page;
   /**
    * For text page p, the index in the source text where page p+1 begins, as returned by wrapText.
    */
   static int pageStarts[];
   static {
      state = 10;
      animStage = -1;
      pageStarts = new int[15];
      scoreMultiplier = 1;
   }

   /**
    * Renders the screen for state into backGraphics and applies that screen's key handling. A
    * screen that changes state takes effect from the next frame, except where a case falls
    * through.
    */
   static void drawScreen(Graphics graphics) {
      backGraphics = graphics;
      // blinkCounter cycles through 0-255 and paces blinking and particle spawning.
      blinkCounter = blinkCounter + 1 & 0xff;
      if (credits > 0x5f5e0ffL)
         credits = 0x5f5e0ffL;
      if (lives > 99)
         lives = 99;
      // On every 129th frame the dx of each ball that is not held grows by 64.
      if (++frameTick > 128) {
         for (int i = 0; i < ballCount; i++)
            if (player != null && balls[i] != player.heldBall)
               balls[i].dx += 64;

         frameTick = 0;
      }
      switch (state) {
      default:
         break;

      // Startup: a white screen, the level table and intro image 10, then a fall-through into the
      // animation state in the same frame.
      case 10:
         graphics.setClip(0, 0, 101, 80);
         graphics.setColor(0xffffff);
         graphics.fillRect(0, 0, 101, 80);
         loadLevels();
         hatImage = loadImage(10);
         state = 36;
         // fall through
      case 36:
         animStage++;
         drawAnim();
         // animStage reaches 44 on the 45th frame, about 2.5 s at 55 ms per frame. The image is
         // then released and loading begins.
         if (animStage > 43) {
            hatImage = null;
            System.gc();
            state = 12;
         }
         break;

      case 12:
      {
         // Loading runs one step per frame so the progress bar is shown between slow reads. Step 0
         // falls into step 1, and steps 3-7 only advance the bar.
         loadStep++;
         int i = 16;
         switch (loadStep) {
         case 0:
            Paddle.bulletX = new int[4];
            Paddle.bulletY = new int[4];
            Paddle.slotState = new int[4];
            Paddle.slotTimer = new int[4];
            // Width of a "0:00" clock in the system font, plus 7.
            timeWidth = font.stringWidth("0:00") + 7;
            initStars();
            bufferSmall = Image.createImage(72, 63);
            backdropImage = Image.createImage(72, 80);
            frontGraphics = bufferSmall.getGraphics();
            bufferLargeGraphics = backdropImage.getGraphics();
            giftFound = new boolean[50];
            giftHintShown = new boolean[5];
            worldWordFound = new boolean[5];
            for (int gift = 0; gift < 50; gift++)
               giftFound[gift] = false;
            loadSongs();

            // fall through
         case 1:
            loadLevels();
            unlockFlags = new boolean[23];
            highScores = new long[10];
            loadRecords();
            // Song 14 lasts 15000 ms according to soundDurations.
            playSong(14, 1);
            break;

         case 2:
            SpriteSet.load("/ss");
            break;

         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
            break;

         case 8:
            loadTexts("/strings.str");
            menuEntries = new String[7];
            menuEntries[0] = labels[0];
            // Entry 1 shows labels[1] before any game has started and labels[2] afterwards.
            menuEntries[1] = noGameStarted ? labels[1] : labels[2];
            menuEntries[2] = labels[228];
            menuEntries[3] = labels[8];
            menuEntries[4] = labels[9];
            menuEntries[5] = labels[140];
            menuEntries[6] = labels[10];
            hintTexts = new String[4];
            hintTexts[0] = labels[142];
            hintTexts[1] = labels[143];
            hintTexts[2] = labels[144];
            hintTexts[3] = labels[145];
            menuIndex = 0;
            break;

         case 9:
            levelMap = null;
            break;

         case 10:
            SpriteSet.sets = new SpriteSet[12];
            for (int set = 0; set < 12; set++)
               SpriteSet.sets[set] = new SpriteSet(set);

            System.gc();
            break;

         case 11:
            // Reads only the offset table of /s; the data itself is read in the next step.
            loadResource("/s");
            break;

         case 12:
            // Adds up both parts of each of the 12 sprite sets (entries 0-23), skips to entry 0
            // and reads all of it into one buffer, so the following steps unpack without further
            // I/O. Any exception is caught and ignored.
            int k = 0;
            try {
               for (int j = 0; j < 12; j++)
                  k += entryLengths[2 * j] + entryLengths[2 * j + 1];

               DataInputStream inputstream = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
               inputstream.skip(dataOffsets[0] + baseOffset);
               System.gc();
               dataNext = entryLengths[0];
               dataBuffer = new byte[k];
               inputstream.readFully(dataBuffer);
               inputstream.close();
               inputstream = null;
               System.gc();
            } catch (Exception _ex) {
            }
            break;

         default:
            // Steps 13-24 unpack sets 0-11. For set j, dataPos is the start of its first part and
            // dataNext the start of its second. Example: if entries 0 and 1 are 100 and 40 bytes,
            // set 0 reads from 0 and 100, and set 1 starts at 140.
            int j = loadStep - 13;
            if (j < 12) {
               SpriteSet.sets[j].unpack(dataBuffer, dataPos, dataNext, entryLengths[2 * j + 1]);
               dataPos = dataPos + entryLengths[2 * j] + entryLengths[2 * j + 1];
               dataNext = dataPos + entryLengths[2 * (j + 1)];
               break;
            }
            // The later steps: 25 frees the buffer, 27 chooses the shared sets and icons, 28 loads
            // the map icons and opens map slots 0 and 1, and 29 ends loading. Step 26 does
            // nothing.
            j -= 12;
            if (j == 0) {
               dataBuffer = null;
               System.gc();
               break;
            }
            if (j == 2) {
               System.gc();
               bonusSource = SpriteSet.sets[10];
               ballSprite = SpriteSet.sets[6];
               lives = 10;
               homeIcon = loadImage(13);
               nextIcon = loadImage(14);
               SpriteSet.prepare();
               break;
            }
            if (j == 3) {
               loadSprites();
               flags |= 1;
               flags |= 2;
               break;
            }
            if (j == 4) {
               dirty = 1;
               state = 20;
            }
            break;
         }
         // The bar assumes 32 steps; the final step, 29, shows 100·29/32 = 90 %.
         drawProgressBar(graphics, 100 * loadStep / 32, 77);
         if (state == 20) {
            images[0] = null;
            images[1] = null;
            images[2] = null;
            System.gc();
         }
         break;
      }

      // Pass-through state used by screens that return to the main menu.
      case 13:
         state = 20;
         break;

      // Loads a level over six frames with a progress bar, then starts play in state 5.
      case 14:
         leftSoftkey = -1;
         rightSoftkey = -1;
         graphics.setColor(0);
         graphics.clipRect(0, 0, 101, 80);
         graphics.fillRect(0, 0, 101, 80);
         // levelCode -1 means 50 + world in a boss stage, otherwise currentLevel.
         if (levelCode < 0)
            levelCode = bossStage ? 50 + world : currentLevel;
         if (menuIndex == 0) {
            drawProgressBar(graphics, 5, 46);
            loadLevelStep(levelCode, 0);
            menuIndex++;
         } else
         if (menuIndex == 1) {
            drawProgressBar(graphics, 25, 46);
            loadLevelStep(levelCode, 1);
            menuIndex++;
         } else
         if (menuIndex == 2) {
            drawProgressBar(graphics, 45, 46);
            loadLevelStep(levelCode, 2);
            menuIndex++;
         } else
         if (menuIndex == 3) {
            drawProgressBar(graphics, 65, 46);
            loadLevelStep(levelCode, 3);
            menuIndex++;
         } else
         if (menuIndex == 4) {
            bonusSource = SpriteSet.sets[10];
            ballSprite = SpriteSet.sets[6];
            drawProgressBar(graphics, 85, 46);
            loadLevelStep(levelCode, 4);
            menuIndex++;
         } else
         if (menuIndex == 5) {
            System.gc();
            loadLevelStep(levelCode, 5);
            state = 5;
            needRepaint = true;
            menuIndex = 0;
            drawProgressBar(graphics, 100, 46);
            // Progress is saved before song 13 starts for the new level.
            saveRecords();
            playSong(13, 1);
         }
         break;

      case 5:
         drawGameplay(graphics);
         break;

      // Pause menu over the frozen play scene.
      case 7:
         highlighted = true;
         if (frameCount % 10 == 0)
            System.gc();
         rightSoftkey = 154;
         pendingKey = -1;
         // The frozen scene and the entry text are drawn only when dirty. On other frames only the
         // keys are watched.
         if (dirty > 0) {
            dirty = 0;
            needRepaint = true;
            graphics.drawImage(backdropImage, 0, 0, 0);
            drawHud();
            LevelGrid.render(graphics);
            for (int i = 0; i < ballCount; i++)
               balls[i].paint(graphics);

            for (int i = 0; i < bonusCount; i++)
               if (bonusSprites != null)
                  bonusSprites[i].draw(graphics, false);

            if (fallY > -1 && fallingImage != null)
               graphics.drawImage(fallingImage, fallX >> 8, fallY >> 8, 0);
            if (bossStage) {
               drawBoss(0);
               drawBoss(1);
            }
            if (balls[0] != null && balls[0].active)
               balls[0].paint(graphics);
            player.draw(graphics, false);
            if (barrierActive)
               drawGroundLines(graphics);
            frameCount++;
            String suffix = "";
            // Entry 1 shows the sound setting as a suffix to its text.
            if (menuIndex == 1)
               suffix = keepPlaying ? labels[202] : labels[203];
            if (logoImage == null)
               logoImage = loadImage(27);
            if (downArrow == null)
               downArrow = loadImage(28);
            backGraphics.drawImage(logoImage, 35, 54, 33);
            backGraphics.drawImage(downArrow, 35, 63, 17);
            if (menuIndex >= 0 && menuIndex <= 3) {
               setColor(-1303574);
               drawLabel((new StringBuilder()).append(hintTexts[menuIndex]).append(suffix).toString(), 36, 55, 1);
            } else {
               menuIndex = 0;
            }
         }
         if (frameCount % 4 < 2) {
            int blink = 3;
         } else {
            int blink = 0;
         }
         // handleSelection(4) wraps the cursor over four entries and returns true for select and
         // back keys. A back key forces entry 0, which resumes play.
         if (handleSelection(4)) {
            dirty = 1;
            if ((keysPressed & 0x400000) != 0)
               menuIndex = 0;
            switch (menuIndex) {
            case 0:
               needRepaint = true;
               highlighted = false;
               // setPaused(false) restores stateBeforePause and moves the speed and boss-hit
               // timers past the pause.
               setPaused(false);
               break;

            case 1:
               keepPlaying = !keepPlaying;
               break;

            case 2:
               highlighted = false;
               // Leaves for the main menu through state 13.
               showLoading();
               menuEntries[1] = noGameStarted ? labels[1] : labels[2];
               menuIndex = 1;
               dirty = 1;
               state = 13;
               break;

            case 3:
               // Asks for confirmation; with confirmReturn 7, a "yes" ends the program.
               if (pendingKey == -1) {
                  confirmYes = false;
                  dirty = 1;
                  state = 40;
                  confirmReturn = 7;
               }
               break;
            }
         }
         if ((keysPressed & 0x400000) != 0)
            setPaused(false);
         break;

      // Two-choice prompt after the last life is lost or a stage is failed.
      case 8:
         if (dirty > 0) {
            dirty = 0;
            LevelGrid.render(graphics);
            // The panel is 18 pixels taller when returnToMenu adds the money line.
            int top = drawPanel(0, 0, 80, 40 + (returnToMenu ? 18 : 0));
            top += 8;
            graphics.setFont(font);
            if (returnToMenu) {
               drawText(labels[212], 50, top, 1);
               drawText(String.valueOf(credits), 50, top + 8, 1);
               top += 18;
            }
            drawText(labels[37], 50, top, 1);
            drawText(labels[38], 50, top + 8, 1);
            setColor(-14256908);
            setFontColor(-1);
            if (menuIndex == 0) {
               drawLabel(labels[39], 40, top + 16, 8);
               drawText(labels[40], 60, top + 16, 4);
            } else {
               drawText(labels[39], 40, top + 16, 8);
               drawLabel(labels[40], 60, top + 16, 4);
            }
         }
         // The left keys and the right keys both only toggle between the two choices.
         if ((keysPressed & 0x804) != 0) {
            playSong(7, 1);
            dirty = 1;
            if (menuIndex == 1)
               menuIndex = 0;
            else
               menuIndex = 1;
         }
         if ((keysPressed & 0x2008) != 0) {
            playSong(7, 1);
            dirty = 1;
            if (menuIndex == 1)
               menuIndex = 0;
            else
               menuIndex = 1;
         }
         // Choice 1 returns to the menu. Choice 0 restores 10 lives and reloads the level with
         // levelCode -1.
         if ((keysPressed & 0x201010) != 0) {
            playSong(8, 1);
            dirty = 1;
            if (menuIndex == 1) {
               state = 13;
            } else {
               lives = 10;
               levelCode = -1;
               menuIndex = 0;
               state = 14;
            }
            saveRecords();
         }
         break;

      case 15:
         rightSoftkey = 253;
         // The text is drawn during the first 3 s after stateTimer. The block height is summed
         // first so the text can be centred vertically.
         if (System.currentTimeMillis() - stateTimer > 0L && System.currentTimeMillis() - stateTimer <= 3000L && dirty > 0) {
            dirty = 0;
            drawPanel(0, 0, 97, 76);
            // Example: no life lost, no bonus and the gift found gives 16 + 8 + 24 = 48, so the
            // text starts at 2 + (80 − 48) / 2 = 18.
            int top = 16 + (!lifeLost ? 8 : 0) + (reward == 0 && bonusOffered ? 8 : 0);
            if (currentLevel <= 50) {
               if (giftFound[currentLevel])
                  top += 24;
               else
                  top += 8;
            }
            top = 2 + (80 - top) / 2;
            drawText(labels[148], 51, top, 1);
            top += 8;
            if (!lifeLost) {
               drawText(labels[150], 51, top, 1);
               top += 8;
            }
            drawText((new StringBuilder()).append(labels[205]).append("$").append(credits).toString(), 51, top, 1);
            top += 8;
            if (reward == 0 && bonusOffered) {
               drawText(labels[146], 51, top, 1);
               top += 8;
            }
            if (currentLevel <= 50 && !RandomLevel.customMode) {
               if (giftFound[currentLevel]) {
                  drawText(labels[151], 51, top, 1);
                  top += 8;
                  drawText(currentMessage, 51, top, 1);
                  top += 8;
                  graphics.drawImage(fallingImage, (101 - fallingImage.getWidth()) / 2, top, 0);
                  top += fallingImage.getHeight() + 1;
               } else {
                  drawText(labels[152], 51, top, 1);
                  top += 8;
               }
            }
         }
         // From 3 s to 7 s, each frame turns 10 s of remaining time into 100 credits, and a last
         // partial 10 s at 10 credits per second. Example: 95 s left gives nine frames of +100 and
         // then +50.
         if (System.currentTimeMillis() - stateTimer > 3000L && System.currentTimeMillis() - stateTimer <= 7000L) {
            if ((int)(System.currentTimeMillis() - stateTimer) > 0) {
               int step = 10000;
               if (timeLeft - step >= 0L) {
                  timeLeft -= step;
                  credits += 100L;
               } else {
                  int seconds = (int)(timeLeft / 1000L);
                  credits += 10 * seconds;
                  timeLeft = 0L;
               }
            }
         } else
         if (System.currentTimeMillis() - stateTimer > 7000L) {
            credits += (timeLeft / 10000L) * 100L;
            timeLeft = 0L;
         }
         if (dirty > 0) {
            dirty = 0;
            LevelGrid.render(graphics);
            drawPanel(0, 0, 97, 76);
            int top = 16 + (!lifeLost ? 8 : 0) + (reward == 0 && bonusOffered ? 8 : 0);
            if (currentLevel <= 50) {
               if (giftFound[currentLevel])
                  top += 24;
               else
                  top += 8;
            }
            top = 2 + (80 - top) / 2;
            drawText(labels[148], 50, top, 1);
            top += 8;
            if (!lifeLost) {
               drawText(labels[150], 50, top, 1);
               top += 8;
            }
            drawText((new StringBuilder()).append(labels[205]).append(credits).toString(), 50, top, 1);
            top += 8;
            if (reward == 0 && bonusOffered) {
               drawText(labels[146], 50, top, 1);
               top += 8;
            }
            if (currentLevel <= 50) {
               if (giftFound[currentLevel]) {
                  drawText(labels[151], 50, top, 1);
                  top += 8;
                  drawText(currentMessage, 50, top, 1);
                  top += 8;
                  graphics.drawImage(fallingImage, 45, top, 0);
                  top += 12;
               } else {
                  drawText(labels[152], 50, top, 1);
                  top += 8;
               }
            }
         }
         // Select pays what remains at 10 credits per second and moves to state 52, which picks
         // the next level.
         if ((keysPressed & 0x201010) != 0) {
            int seconds = (int)(timeLeft / 1000L);
            credits += 10 * seconds;
            timeLeft = 0L;
            showLoading();
            state = 52;
         }
         break;

      // Main menu; drawLevelSelect paints menuEntries[menuIndex].
      case 20:
         pendingKey = -1;
         if (keysPressed != 0);
         leftSoftkey = -1;
         rightSoftkey = 154;
         drawLevelSelect();
         if (handleSelection(7)) {
            // A back key only returns the cursor to entry 0.
            if ((keysPressed & 0x400000) != 0) {
               menuIndex = 0;
            } else {
               sessionTick = 0;
               backdrop = null;
               logoImage = null;
               downArrow = null;
               switch (menuIndex) {
               // Entry 0 opens the world map with timeLeft 0x2bf20, which is 180000 ms.
               case 0:
                  menuIndex = 0;
                  bossStage = false;
                  RandomLevel.customMode = false;
                  selectionTick = -1;
                  dirty = 1;
                  state = 21;
                  showLoading();
                  timeLeft = 0x2bf20L;
                  scoreMultiplier = 1;
                  break;

               case 4:
                  menuIndex = 0;
                  dirty = 1;
                  state = 24;
                  showLoading();
                  break;

               case 3:
                  page = -1;
                  dirty = 1;
                  state = 23;
                  showLoading();
                  break;

               case 5:
                  page = -1;
                  dirty = 1;
                  state = 43;
                  showLoading();
                  break;

               case 2:
                  menuIndex = 0;
                  dirty = 1;
                  state = 47;
                  showLoading();
                  break;

               case 6:
                  if (pendingKey == -1) {
                     confirmYes = false;
                     dirty = 1;
                     state = 40;
                     confirmReturn = 20;
                  }
                  break;

               // Loads the saved progress. A saved world above 4 resumes the versus run with
               // cursor 3, so loadLevelStep uses the rival's backdrop. The intro pages are shown
               // once, before the first level.
               case 1:
                  RandomLevel.customMode = false;
                  tournamentMode = false;
                  loadRecords();
                  if (world > 4) {
                     rivalLevel = world - 5;
                     bossStage = true;
                     tournamentMode = true;
                     enteredFromMap = true;
                     cursor = 3;
                  }
                  if (!introShown) {
                     page = -1;
                     dirty = 1;
                     state = 34;
                     introShown = true;
                     saveRecords();
                     showLoading();
                     break;
                  }
                  levelCode = -1;
                  menuIndex = 0;
                  state = 14;
                  break;
               }
            }
            // The keys are used up so that nothing else in this frame reacts to them.
            keysPressed = 0;
         }
         break;

      // level select
      case 21:
      {
         // World map: eight slots, the cursor wrapping from 0 to 7.
         leftSoftkey = 153;
         rightSoftkey = 154;
         selectionTick++;
         if (cursor < 0)
            cursor = 7;
         else if (cursor > 7)
            cursor = 0;
         drawWorldMap(selectionTick);
         graphics.setClip(0, 0, 101, 80);
         // drawGiftInfo also sets world from the slot under the cursor, which the select branch
         // below relies on.
         drawGiftInfo();
         if ((keysPressed & 0x201010) != 0) {
            // Only unlocked slots respond: slot 1 opens the buy screen, 7 a random-level game, 3
            // the hidden-word screen, and the others the world card (state 51).
            if ((flags & 1 << cursor) != 0) {
               if (cursor == 1) {
                  dirty = 1;
                  state = 37;
                  showIntro = true;
                  optionFlag = false;
                  drawBackdrop(0, 2);
                  break;
               }
               if (cursor == 7) {
                  bossStage = false;
                  RandomLevel.customMode = true;
                  tournamentMode = false;
                  levelCode = -1;
                  menuIndex = 0;
                  state = 14;
                  break;
               }
               if (cursor == 3) {
                  dirty = 1;
                  state = 48;
                  enteredFromMap = true;
                  break;
               }
               playSong(8, 1);
               background = null;
               menuIndex = 0;
               tournamentMode = false;
               bossStage = false;
               enteredFromMap = true;
               RandomLevel.customMode = false;
               // world was set by drawGiftInfo. Example: cursor 4 gives world 2 and level 20.
               currentLevel = world * 10;
               dirty = 1;
               state = 51;
               // Entering world 4 for the first time costs 1,000,000 credits (0xf4240). Setting
               // bestLevel to 40 records the payment.
               if (currentLevel == 40 && bestLevel < 40) {
                  if (credits < 0xf4240L) {
                     message = labels[260];
                     nextState = 21;
                     dirty = 1;
                     state = 38;
                     break;
                  }
                  bestLevel = 40;
                  credits -= 0xf4240L;
                  message = labels[193];
                  nextState = 51;
                  dirty = 1;
                  state = 38;
                  break;
               }
               showLoading();
            }
            break;
         }
         if ((keysPressed & 0x804) != 0) {
            playSong(7, 1);
            cursor--;
         }
         if ((keysPressed & 0x2008) != 0) {
            playSong(7, 1);
            cursor++;
         }
         if ((keysPressed & 0x400000) != 0) {
            playSong(8, 1);
            showLoading();
            menuIndex = 1;
            dirty = 1;
            state = 20;
            background = null;
         }
         break;
      }

      case 23:
         if (page < 0) {
            page = 0;
            dirty = 1;
            // Page 0 wraps labels[245] into lines[0], 95 pixels wide and 62 high: seven lines at
            // offsets 0-48.
            pageStarts[page] = wrapText(labels[245], 0, 95, 62, 0);
         }
         if ((keysPressed & 0x201000) != 0) {
            // The next page starts where the previous one ended. wrapText returns -1 when fewer
            // than two characters remain, which closes the text.
            page++;
            dirty = 1;
            pageStarts[page] = wrapText(labels[245], pageStarts[page - 1], 95, 62, 0);
            if (pageStarts[page] < 0) {
               showLoading();
               menuIndex = 1;
               dirty = 1;
               state = 20;
               keysPressed = 0;
               break;
            }
         } else
         if ((keysPressed & 0x400000) != 0) {
            dirty = 1;
            if (page <= 0) {
               showLoading();
               menuIndex = 1;
               dirty = 1;
               state = 20;
               return;
            }
            // Going back re-wraps the page from the start index stored for the page before it.
            page--;
            if (page == 0)
               pageStarts[page] = wrapText(labels[245], 0, 95, 62, 0);
            else
               pageStarts[page] = wrapText(labels[245], pageStarts[page - 1], 95, 62, 0);
         }
         leftSoftkey = 153;
         rightSoftkey = page != 2 ? 253 : 10;
         if (dirty > 0) {
            dirty = 0;
            graphics.setClip(0, 0, 101, 80);
            graphics.setColor(-6539108);
            graphics.fillRect(0, 0, 101, 80);
            setColor(-14067201);
            drawLabel(labels[7], 50, 2, 1);
            setFontColor(-1);
            drawWrappedText(new String(lines[0]), 50, 12, 1);
         }
         break;

      // Four fixed pages. Any key steps forward, back keys step back, and leaving either end
      // returns to the menu.
      case 24:
         leftSoftkey = 153;
         if (menuIndex < 3)
            rightSoftkey = 253;
         else
            rightSoftkey = 10;
         if (dirty > 0) {
            dirty = 0;
            graphics.setColor(-6539108);
            graphics.fillRect(0, 0, 101, 80);
            if (menuIndex == 0) {
               setColor(0xff0000ff);
               drawLabel(labels[157], 50, 10, 1);
               drawText(labels[158], 50, 18, 1);
               drawText(labels[159], 50, 26, 1);
               drawText(labels[160], 50, 39, 1);
               // The version comes from the MIDlet-Version application property.
               drawText((new StringBuilder()).append(labels[161]).append(" ").append(((MIDlet) cMIDlet.instance).getAppProperty("MIDlet-Version")).toString(), 50, 47, 1);
               drawText(labels[162], 50, 55, 1);
            } else
            if (menuIndex == 1) {
               setColor(0xff0000ff);
               drawLabel(labels[163], 50, 3, 1);
               drawText(labels[164], 50, 12, 1);
               drawText(labels[165], 50, 20, 1);
               drawText(labels[166], 50, 28, 1);
               drawLabel(labels[167], 50, 41, 1);
               drawText(labels[168], 50, 50, 1);
               drawText(labels[230], 50, 58, 1);
               drawText(labels[231], 50, 66, 1);
            } else
            if (menuIndex == 2) {
               setColor(0xff0000ff);
               drawLabel(labels[169], 50, 3, 1);
               drawText(labels[170], 50, 12, 1);
               drawText(labels[243], 50, 20, 1);
               drawText(labels[244], 50, 28, 1);
               drawLabel(labels[171], 50, 41, 1);
               drawText(labels[172], 50, 50, 1);
               drawText(labels[233], 50, 58, 1);
            } else
            if (menuIndex == 3) {
               setColor(0xff0000ff);
               drawLabel(labels[173], 50, 3, 1);
               drawText(labels[174], 50, 12, 1);
               int y = 24;
               setColor(0xff0000ff);
               drawLabel(labels[234], 50, y, 1);
               y += 9;
               drawText(labels[248], 50, y, 1);
               y += 8;
               drawText(labels[249], 50, y, 1);
               y += 8;
               drawText(labels[250], 50, y, 1);
               y += 8;
               drawText(labels[254], 50, y, 1);
               y += 8;
               drawText(labels[255], 50, y, 1);
               y += 8;
            }
         }
         if (keysPressed != 0) {
            dirty = 1;
            if ((keysPressed & 0x400000) != 0)
               menuIndex--;
            else
               menuIndex++;
            if (menuIndex == 4 || menuIndex == -1) {
               showLoading();
               menuIndex = 1;
               dirty = 1;
               state = 20;
               keysPressed = 0;
            }
         }
         break;

      case 27:
         leftSoftkey = -1;
         rightSoftkey = 156;
         // Versus result: choose between continuing with the next opponent and returning to the
         // menu.
         if (tournamentMode) {
            if (dirty > 0 && !resultPending) {
               dirty = 0;
               LevelGrid.render(graphics);
               int y = 3 + drawPanel(0, 0, 90, 40);
               drawText((new StringBuilder()).append(labels[214]).append("!!!").toString(), 50, y, 1);
               y += 13;
               drawText(labels[215], 50, y, 1);
               setColor(-578561);
               if (menuIndex == 0) {
                  drawLabel(labels[39], 40, y + 8, 8);
                  drawText(labels[40], 60, y + 8, 4);
               } else {
                  drawText(labels[39], 40, y + 8, 8);
                  drawLabel(labels[40], 60, y + 8, 4);
               }
            }
            if ((keysPressed & 0x804) != 0) {
               dirty = 1;
               playSong(7, 1);
               menuIndex = 0;
            }
            if ((keysPressed & 0x2008) != 0) {
               dirty = 1;
               playSong(7, 1);
               menuIndex = 1;
            }
            // resultPending, set when state 50 hands over, makes this branch run without a key
            // press.
            if ((keysPressed & 0x201010) != 0 || resultPending) {
               leftSoftkey = -1;
               rightSoftkey = -1;
               dirty = 1;
               playSong(8, 1);
               if (menuIndex == 1) {
                  state = 13;
                  break;
               }
               levelCode = 50 + world;
               menuIndex = 0;
               state = 14;
            }
            break;
         }
         if (world != 4) {
            if (dirty > 0 && !resultPending) {
               dirty = 0;
               LevelGrid.render(graphics);
               int y = 15 + drawPanel(0, 0, 86, 36);
               drawText((new StringBuilder()).append(labels[214]).append("!").toString(), 50, y, 1);
            }
            if ((keysPressed & 0x201010) != 0 || resultPending) {
               leftSoftkey = -1;
               rightSoftkey = -1;
               resultPending = false;
               // slot is the map slot of the next world: 2, 4, 5 or 6 for worlds 0-3.
               int slot = 2;
               if (world == 0)
                  slot = 2;
               else
               if (world == 1)
                  slot = 4;
               else
               if (world == 2)
                  slot = 5;
               else
               if (world == 3)
                  slot = 6;
               else
               if (world == 4)
                  slot = 7;
               // Clearing world 1's boss also sets bit 3, the hidden-word slot.
               if (slot == 4)
                  flags |= 8;
               // First clear of a world: two dialog lines (labels 70 + 2·world and the next), then
               // the unlock screen 28. The slot bit is set at once.
               if ((flags & 1 << slot) == 0) {
                  if (world < 4) {
                     openDialog(2);
                     dialogLines[0] = labels[70 + world * 2];
                     dialogLines[1] = labels[70 + world * 2 + 1];
                     dirty = 1;
                     state = 33;
                     afterDialogState = 28;
                     awaitingAck = true;
                     flags |= 1 << slot;
                  } else {
                     dirty = 1;
                     state = 28;
                  }
               } else
               if (world < 4) {
                  bossStage = false;
                  world++;
                  RandomLevel.customMode = false;
                  levelCode = currentLevel + 1;
                  menuIndex = 0;
                  state = 14;
               } else {
                  dirty = 1;
                  state = 44;
               }
               saveRecords();
               break;
            }
            break;
         }
         // World 4's boss doubles the credits once, guarded by extraLifeGiven, and then the ending
         // pages run.
         if (world == 4 && !extraLifeGiven) {
            credits *= 2L;
            extraLifeGiven = true;
         }
         leftSoftkey = -1;
         rightSoftkey = -1;
         page = -1;
         dirty = 1;
         state = 44;
         break;

      case 28:
         leftSoftkey = -1;
         rightSoftkey = 156;
         if (dirty > 0) {
            dirty = 0;
            LevelGrid.render(graphics);
            graphics.setColor(-8050563);
            graphics.fillRect(0, 0, 101, 80);
            int y = drawPanel(0, 0, 90, 40);
            y += 12;
            drawText(labels[216], 51, y, 1);
            // labels[25 + slot] is the map slot's name, the same text drawGiftInfo shows.
            drawText(labels[25 + worldToSlot(world + 1)], 50, y + 8, 1);
         }
         cursor = worldToSlot(world + 1);
         // Select moves on to the new world's first level and back to the map with that world's
         // icons.
         if ((keysPressed & 0x201010) != 0) {
            playSong(8, 1);
            bossStage = false;
            world++;
            currentLevel = world * 10;
            RandomLevel.customMode = false;
            loadSprites();
            fallingImage = null;
            drawBackdrop(5, 1);
            state = 21;
            saveRecords();
         }
         break;

      case 29:
         LevelGrid.render(graphics);
         if (dirty > 0) {
            dirty = 0;
            int top = drawPanel(0, 0, 80, 40);
            setFontColor(-1);
            drawText(labels[213], 50, top + 16, 1);
         }
         if ((keysPressed & 0x201010) != 0) {
            dirty = 1;
            state = 8;
         }
         break;

      case 33:
      {
         // lastOpenWorld is the highest world whose map slot is unlocked.
         int levelWorld = currentLevel / 10;
         int lastOpenWorld = 0;
         for (int w = 0; w < 5; w++) {
            int slot = worldToSlot(w);
            if ((flags & 1 << slot) != 0)
               lastOpenWorld = w;
         }

         // On a replay of a level the player has already passed, with no achievement pending, hint
         // dialogs of levels inside a world are skipped at once. First levels of a world show only
         // labels[238 + world] instead.
         if (!achievementShown && (lastOpenWorld > levelWorld && bestLevel != currentLevel || (lastOpenWorld == levelWorld && bestLevel > currentLevel))) {
            if (currentLevel % 10 != 0) {
               state = afterDialogState;
               dialogOpen = false;
               afterDialogState = 5;
               dialogStep += 2;
               hintsShown++;
               return;
            }
            dialogTarget = 1;
            dialogLines[0] = new String(labels[238 + currentLevel / 10]);
         }
         leftSoftkey = -1;
         rightSoftkey = 253;
         if (dirty > 0) {
            dirty = 0;
            graphics.setColor(-8050563);
            graphics.fillRect(0, 0, 101, 80);
            drawPortraitDialog();
         }
         // Any key advances once frameCount reaches 10 (about half a second), so a key held from
         // play does not skip the text. Key -4 (0x200000) advances at once.
         if (keysPressed != 0 && frameCount >= 10 || (keysPressed & 0x200000) != 0) {
            dialogStep++;
            dirty = 1;
            if (dialogStep == dialogTarget) {
               hintsShown++;
               awaitingAck = false;
               dialogOpen = false;
               // bestLevel is raised only when this level belongs to the highest open world.
               if (lastOpenWorld == levelWorld && currentLevel > bestLevel) {
                  bestLevel = currentLevel;
                  saveRecords();
               }
               if (achievementShown)
                  achievementShown = false;
               if (afterDialogState == 5)
                  needRepaint = true;
               state = afterDialogState;
               streak = 0;
               // Passing level 28 in world 2 while slot 6 is still locked costs 250,000 credits
               // (0x3d090), clamped at 0, and shows labels[192] first.
               if (world == 2 && currentLevel > 28 && (flags & 0x40) == 0) {
                  state = 38;
                  message = labels[192];
                  credits -= 0x3d090L;
                  if (credits < 0L)
                     credits = 0L;
                  nextState = afterDialogState;
               }
               afterDialogState = 5;
            }
         }
         frameCount++;
         break;
      }

      case 34:
         if (page < 0) {
            page = 0;
            // The first page fits three lines (28 pixels high) below a heading; later pages are 44
            // high, five lines.
            pageStarts[page] = wrapText(labels[129], 0, 95, 28, 0);
         }
         if ((keysPressed & 0x400000) != 0) {
            dirty = 1;
            if (page <= 0) {
               showLoading();
               dirty = 1;
               state = 20;
               return;
            }
            page--;
            if (page == 0)
               pageStarts[page] = wrapText(labels[129], 0, 95, 28, 0);
            else
               pageStarts[page] = wrapText(labels[129], pageStarts[page - 1], 95, 44, 0);
         } else
         if ((keysPressed & 0x201000) != 0) {
            dirty = 1;
            page++;
            pageStarts[page] = wrapText(labels[129], pageStarts[page - 1], 95, 44, 0);
            if (pageStarts[page] < 0) {
               titleImage = null;
               levelCode = -1;
               menuIndex = 0;
               state = 14;
               break;
            }
         }
         if (dirty > 0) {
            dirty = 0;
            drawBackground();
            // The text area is clipped to 97×44 pixels from (2, 31), below the title image.
            graphics.setClip(2, 31, 97, 44);
            if (page == 0) {
               backGraphics.setFont(font);
               setColor(-12822795);
               drawLabel("BlockBreaker!", 3, 32, 4);
               setFontColor(-16777216);
               drawWrappedText(new String(lines[0]), 2, 46, 4);
            } else {
               setFontColor(-16777216);
               drawWrappedText(new String(lines[0]), 2, 31, 4);
            }
         }
         leftSoftkey = 153;
         rightSoftkey = page != 4 ? 253 : 145;
         break;

      // Buy screen with three options: a life, the gift list, and an item that unlocks map slot 7.
      case 37:
      {
         Image image = null;
         String s = "";
         int price = -1;
         leftSoftkey = 153;
         rightSoftkey = 154;
         if (selectedOption == 0) {
            s = labels[181];
            price = 10000;
            if (lifeIcon == null)
               lifeIcon = loadImage(15);
            image = lifeIcon;
         }
         if (selectedOption == 1) {
            s = labels[182];
            if (dirty > 0)
               image = SpriteSet.getImage(1, 0, 2);
         }
         if (selectedOption == 2) {
            s = labels[183];
            price = 1500000;
            if (dirty > 0)
               image = SpriteSet.getImage(14, 0, 0);
         }
         if (dirty > 0) {
            dirty = 0;
            graphics.setColor(-8050563);
            graphics.fillRect(0, 0, 101, 80);
            drawFrame(4, 9, 92, 60);
            setColor(-1);
            drawText((new StringBuilder()).append("$").append(credits).toString(), 50, 0, 1);
            labels[180].indexOf("*");
            setColor(-16218369);
            drawText(labels[181], 50, 17, 1);
            drawText(labels[182], 50, 25, 1);
            drawText(labels[183], 50, 33, 1);
            drawFrame(16, 48, 16, 15);
            if (image != null)
               graphics.drawImage(image, 16 + ((16 - image.getWidth()) / 2 + 1), 48 + ((15 - image.getHeight()) / 2 + 1), 0);
            drawText(price >= 0 ? (new StringBuilder()).append("$").append(price).toString() : labels[185], 64, 55, 3);
         }
         // The selection frame is white on every fifth frame and a second color otherwise.
         if ((animTick += 1L) % 5L == 0L)
            graphics.setColor(-1);
         else
            graphics.setColor(-52745);
         price = 4 + textWidth(s);
         // Boxes the selected entry: rows are 8 pixels apart from y 16, and the box is centred on
         // the 101-pixel width.
         graphics.drawRect((101 - price) / 2 - 1, 16 + selectedOption * 8, price, 8);
         // A pending confirmation (pendingKey 0, set by state 40) enters the same branch as a
         // select key.
         if ((keysPressed & 0x201010) != 0 || pendingKey != -1)
            switch (selectedOption) {
            case 0:
               // A life costs 10000 credits. The message screen then returns here.
               if (credits >= 10000L) {
                  credits -= 10000L;
                  lives++;
                  playSong(8, 0);
                  message = labels[187];
                  nextState = 37;
                  dirty = 1;
                  state = 38;
                  saveRecords();
               } else {
                  message = labels[188];
                  nextState = 37;
                  state = 38;
               }
               break;

            case 1:
               animTick = 0L;
               dirty = 1;
               state = 39;
               break;

            case 2:
               // Option 2 costs 1,500,000 (0x16e360) and sets flag bit 7, the map slot of random
               // levels. It can be bought once and goes through the confirm screen first.
               if (credits >= 0x16e360L) {
                  if ((flags & 0x80) == 0) {
                     if (pendingKey == -1) {
                        confirmYes = false;
                        dirty = 1;
                        state = 40;
                        confirmReturn = 37;
                        break;
                     }
                     pendingKey = -1;
                     if (confirmYes) {
                        newGame = false;
                        credits -= 0x16e360L;
                        playSong(8, 0);
                        message = labels[189];
                        nextState = 37;
                        dirty = 1;
                        state = 38;
                        flags |= 0x80;
                        saveRecords();
                     }
                  } else {
                     message = labels[190];
                     nextState = 37;
                     state = 38;
                  }
               } else {
                  message = labels[188];
                  nextState = 37;
                  state = 38;
               }
               break;
            }
         // Up and down move through the three options and wrap around.
         if ((keysPressed & 0x201) != 0) {
            dirty = 1;
            if (selectedOption > 0)
               selectedOption--;
            else
               selectedOption = 2;
         }
         if ((keysPressed & 0x8002) != 0) {
            dirty = 1;
            if (selectedOption < 2)
               selectedOption++;
            else
               selectedOption = 0;
         }
         if ((keysPressed & 0x420000) != 0) {
            dirty = 1;
            state = 21;
            menuIndex = menuIndex;
         }
         break;
      }

      // Message box. Select closes it; a back key closes it only while a left softkey is shown; a
      // timeout closes it when one is set.
      case 38:
         drawMessage(message);
         if ((keysPressed & 0x201010) != 0 || (leftSoftkey != -1 && (keysPressed & 0x400000) != 0)) {
            dirty = 1;
            state = nextState;
            messageTimeout = 0L;
         }
         if (messageTimeout != 0L && messageTimeout < System.currentTimeMillis()) {
            messageTimeout = 0L;
            dirty = 1;
            state = nextState;
         }
         break;

      case 39:
      {
         leftSoftkey = 153;
         rightSoftkey = 154;
         int oldGiftIndex = giftIndex;
         // Prices rise with the index: gift 12 costs 1500 × 13 = 19500.
         int price = 1500 * (giftIndex + 1);
         // A gift can be bought only when the map slot of its world is open.
         int slot = worldToSlot(giftIndex / 10);
         if (dirty > 0) {
            dirty = 0;
            graphics.setColor(-8050563);
            graphics.fillRect(0, 0, 101, 80);
            drawFrame(4, 9, 92, 60);
            graphics.setFont(font);
            drawText((new StringBuilder()).append("$").append(credits).toString(), 50, 0, 1);
            setColor(-15897092);
            drawText(labels[42], 50, 10, 1);
            int last;
            int k;
            // Shows a window of three names around giftIndex. cursorOffset is the row of the
            // highlight: 0 for gift 0, 2 for gift 49, 1 otherwise.
            if (giftIndex <= 0) {
               k = 0;
               last = 2;
               cursorOffset = giftIndex - 0;
            } else
            if (giftIndex >= 49) {
               k = 47;
               last = 49;
               cursorOffset = giftIndex - 47;
            } else {
               k = giftIndex - 1;
               last = giftIndex + 1;
               cursorOffset = 1;
            }
            int line = 0;
            for (int j = k; j <= last; j++) {
               drawText(labels[317 + j], 50, 22 + line * 8, 1);
               line++;
            }

            if (logoImage == null)
               logoImage = loadImage(27);
            if (downArrow == null)
               downArrow = loadImage(28);
            // The arrows show when more names lie above or below the window.
            if (k > 0)
               backGraphics.drawImage(logoImage, 50, 21, 33);
            if (last < 49)
               backGraphics.drawImage(downArrow, 50, 46, 17);
            drawFrame(16, 48, 16, 15);
            graphics.setColor(6684792);
            graphics.fillRect(16, 48, 16, 15);
            // fallingImage doubles as the preview of the selected gift.
            if (animTick == 1L || fallingImage == null)
               fallingImage = SpriteSet.getImage(1 + giftIndex / 10, 0, giftIndex % 10);
            graphics.drawImage(fallingImage, 16 + (16 - fallingImage.getWidth()) / 2 + 1, 48 + (15 - fallingImage.getHeight()) / 2, 0);
            String status;
            if ((flags & 1 << slot) == 0)
               status = labels[195];
            else
            if (giftFound[giftIndex])
               status = labels[196];
            else
               status = labels[197];
            setColor(-5110836);
            drawText((new StringBuilder()).append("$").append(price).toString(), 68, 52, 1);
            drawText(status, 68, 60, 1);
         }
         if ((animTick += 1L) % 5L == 0L)
            graphics.setColor(-1);
         else
            graphics.setColor(-52745);
         int barWidth = 4 + textWidth(labels[317 + giftIndex]);
         graphics.drawRect((101 - barWidth) / 2 - 1, 21 + cursorOffset * 8, barWidth, 8);
         // levelRetry, set by state 41, shows the purchase message once the word dialog has
         // closed.
         if (levelRetry) {
            levelRetry = false;
            nextState = 39;
            state = 38;
         }
         if (keysPressed != 0)
            dirty = 1;
         if ((keysPressed & 0x201) != 0 && giftIndex > 0) {
            fallingImage = null;
            giftIndex--;
         }
         if ((keysPressed & 0x8002) != 0 && giftIndex < 49) {
            fallingImage = null;
            giftIndex++;
         }
         if ((keysPressed & 0x420000) != 0) {
            state = 37;
            keysPressed = 0;
         }
         giftWorld = giftIndex / 10;
         // Buying goes through state 40; the confirmed case comes back with pendingKey 0.
         if ((keysPressed & 0x201010) != 0 || pendingKey != -1)
            if ((flags & 1 << slot) != 0) {
               if (credits >= price) {
                  if (giftFound[giftIndex]) {
                     message = labels[198];
                     nextState = 39;
                     state = 38;
                  } else
                  if (pendingKey == -1) {
                     confirmYes = false;
                     dirty = 1;
                     state = 40;
                     confirmReturn = 39;
                  } else {
                     pendingKey = -1;
                     if (confirmYes) {
                        giftFound[giftIndex] = true;
                        credits -= price;
                        message = (new StringBuilder()).append(labels[199]).append(labels[317 + giftIndex]).toString();
                        // Messages wider than 95 pixels get a '*' so that drawMessage splits them
                        // into two lines.
                        if (textWidth((new StringBuilder()).append(message).append(labels[200]).toString()) > 95)
                           message = (new StringBuilder()).append(message).append("*").append(labels[200]).toString();
                        else
                           message = (new StringBuilder()).append(message).append(labels[200]).toString();
                        playSong(8, 0);
                        nextState = 39;
                        state = 38;
                        boolean allFound = true;
                        for (int level = 0; level < 10; level++)
                           allFound &= giftFound[level + giftWorld * 10];

                        // Buying the last gift of a world reveals its hidden word. World 4 shows
                        // text page 53 after the message; the other worlds open a dialog in state
                        // 41.
                        if (allFound && !worldWordFound[giftWorld]) {
                           if (giftWorld == 4) {
                              afterDialogState = 39;
                              dirty = 1;
                              nextState = 53;
                              state = 38;
                              worldWordFound[giftWorld] = true;
                           } else {
                              openDialog(1);
                              achievementShown = true;
                              dirty = 1;
                              state = 41;
                              int unlockedGroup = giftWorld;
                              // The dialog line is labels[90] plus the word label, with the word's
                              // last character repeated once.
                              dialogLines[0] = (new StringBuilder()).append(labels[90]).append(labels[79 + unlockedGroup]).append(labels[79 + unlockedGroup].charAt(labels[79 + unlockedGroup].length() - 1)).toString();
                              worldWordFound[giftWorld] = true;
                              // world jumps to the gift's world, and streak keeps the difference
                              // from the previous world.
                              streak = world - giftWorld;
                              world = giftWorld;
                           }
                        }
                        saveRecords();
                     }
                  }
               } else {
                  message = (new StringBuilder()).append(labels[188]).append("!").toString();
                  if (giftFound[giftIndex])
                     message = labels[198];
                  nextState = 39;
                  state = 38;
               }
            } else {
               message = labels[201];
               nextState = 39;
               state = 38;
            }
         if (giftIndex != oldGiftIndex)
            fallingImage = SpriteSet.getImage(1 + giftIndex / 10, 0, giftIndex % 10);
         break;
      }

      case 40:
         if (dirty > 0) {
            dirty = 0;
            int y = 5 + drawPanel(0, 0, 90, 40);
            // Confirmations from the main menu and the pause screen (returns 20 and 7) show a
            // second line.
            if (confirmReturn == 20 || confirmReturn == 7) {
               drawText(labels[175], 50, y, 1);
               drawText(labels[235], 50, y + 8, 1);
            } else {
               drawText(labels[175], 50, y + 4, 1);
            }
            setColor(-14011396);
            if (confirmYes) {
               drawLabel(labels[176], 40, y + 5 + 16, 8);
               drawText(labels[177], 60, y + 5 + 16, 4);
            } else {
               drawText(labels[176], 40, y + 5 + 16, 8);
               drawLabel(labels[177], 60, y + 5 + 16, 4);
            }
         }
         // Left and right keys (4, 6, -61, -62) flip the answer.
         if ((keysPressed & 0x280c) != 0) {
            dirty = 1;
            confirmYes = !confirmYes;
         }
         if ((keysPressed & 0x201010) != 0) {
            dirty = 1;
            if (confirmReturn == 20 || confirmReturn == 7 || confirmReturn == 47) {
               if (confirmYes) {
                  dirty = 1;
                  if (confirmReturn == 47) {
                     noGameStarted = true;
                     resetGame();
                     saveRecords();
                     message = labels[252];
                     nextState = confirmReturn;
                     messageTimeout = System.currentTimeMillis() + 2000L;
                     state = 38;
                  } else {
                     // State -1 makes run() leave its loop and destroy the MIDlet.
                     state = -1;
                  }
               } else {
                  if (confirmReturn == 20) {
                     dirty = 1;
                     state = 20;
                  } else {
                     dirty = 1;
                     state = 7;
                  }
                  if (confirmReturn == 47) {
                     dirty = 1;
                     state = confirmReturn;
                  }
               }
            } else {
               // Other callers get control back with pendingKey 0 and read confirmYes themselves.
               dirty = 1;
               state = confirmReturn;
            }
            pendingKey = 0;
         }
         break;

      case 41:
         leftSoftkey = -1;
         rightSoftkey = 253;
         if (dirty > 0) {
            dirty = 0;
            graphics.setColor(-8050563);
            graphics.fillRect(0, 0, 101, 80);
            drawPortraitDialog();
         }
         if (keysPressed != 0 && frameCount >= 10 || (keysPressed & 0x200000) != 0) {
            dirty = 1;
            dialogStep++;
            if (dialogStep == dialogTarget) {
               hintsShown++;
               animTick = 0L;
               dirty = 1;
               state = 39;
               // levelRetry makes state 39 show the pending purchase message once the dialog
               // closes.
               levelRetry = true;
            }
         }
         frameCount++;
         break;

      case 42:
         // reward stays 0 unless the condition rolled in choiceSlot was met; all three pay 500 +
         // 100·(currentLevel + world·10). Example: level 12 in world 1 gives 500 + 100·22 = 2700.
         if (bonusOffered) {
            reward = 0;
            if (choiceSlot == 0) {
               if (!lifeLost)
                  reward = 500 + 100 * (currentLevel + world * 10);
            } else
            if (choiceSlot == 1) {
               if (timeLeft > 90000L)
                  reward = 500 + 100 * (currentLevel + world * 10);
            } else
            if (choiceSlot == 2 && activeBonusCount == 0)
               reward = 500 + 100 * (currentLevel + world * 10);
         }
         // The reward is added only after the panel is confirmed. Without a reward, state 15
         // follows at once.
         if (bonusOffered && reward != 0) {
            leftSoftkey = -1;
            rightSoftkey = 156;
            if (dirty > 0) {
               dirty = 0;
               needRepaint = true;
               drawHud();
               int y = 6 + drawPanel(0, 0, 90, 40);
               if (reward == 0)
                  drawText(labels[146], 50, y, 1);
               else
                  drawText(labels[147], 50, y, 1);
               y += 8;
               drawText(choiceLabels[choiceSlot], 50, y, 1);
               y += 8;
               drawText((new StringBuilder()).append(labels[210]).append(" $").append(reward).toString(), 50, y + 4, 1);
            }
            if ((keysPressed & 0x201010) != 0) {
               resultType = 0;
               dirty = 1;
               state = 15;
               stateTimer = System.currentTimeMillis();
               credits += reward;
            }
            break;
         }
         resultType = 0;
         dirty = 1;
         state = 15;
         stateTimer = System.currentTimeMillis();
         break;

      case 43:
         if (page < 0) {
            page = 0;
            // Three lines per page (27 pixels high), 93 pixels wide, in slot 5.
            pageStarts[page] = wrapText(labels[133], 0, 93, 27, 5);
         }
         if ((keysPressed & 0x420000) != 0) {
            dirty = 1;
            if (page <= 0) {
               showLoading();
               menuIndex = 1;
               dirty = 1;
               state = 20;
               titleImage = null;
               return;
            }
            page--;
            if (page == 0)
               pageStarts[page] = wrapText(labels[133], 0, 93, 27, 5);
            else
               pageStarts[page] = wrapText(labels[133], pageStarts[page - 1], 93, 27, 5);
         }
         if ((keysPressed & 0x201000) != 0) {
            page++;
            dirty = 1;
            pageStarts[page] = wrapText(labels[133], pageStarts[page - 1], 93, 27, 5);
            if (pageStarts[page] < 0) {
               showLoading();
               menuIndex = 1;
               dirty = 1;
               state = 20;
               keysPressed = 0;
               break;
            }
         }
         if (dirty > 0) {
            dirty = 0;
            setFontColor(-16777216);
            drawBackground();
            drawText(labels[132], 50, 30, 1);
            drawWrappedText(new String(lines[5]), 4, 40, 4);
            if (page == 2) {
               setFontColor(-1);
               setColor(-388552);
               drawLabel((new StringBuilder()).append("$").append(credits).toString(), 50, 55, 3);
            }
         }
         leftSoftkey = 153;
         rightSoftkey = page != 2 ? 184 : 145;
         break;

      case 44:
      {
         // Two pages: text first, then the credits. Once endingSeen is set, entering this state
         // leaves at once for the map.
         if (!endingSeen) {
            leftSoftkey = -1;
            rightSoftkey = 155;
            if (dirty > 0) {
               dirty = 0;
               drawBackground();
               if (page < 0) {
                  page = 0;
                  pageStarts[page] = wrapText(labels[131], 0, 97, 32, 6);
               }
               if (page == 1) {
                  setColor(-13729036);
                  drawLabel((new StringBuilder()).append("$").append(credits).toString(), 50, 40, 1);
               } else {
                  setColor(-13729036);
                  drawLabel(labels[130], 50, 30, 1);
                  setFontColor(-16777216);
                  drawWrappedText(new String(lines[6]), 2, 40, 4);
               }
            }
         }
         if ((keysPressed & 0x201010) != 0 || endingSeen) {
            boolean leave = true;
            if (!endingSeen) {
               page++;
               dirty = 1;
               leave = page > 1;
            }
            if (leave) {
               endingSeen = true;
               saveRecords();
               state = 21;
               titleImage = null;
               loadSprites();
               fallingImage = null;
               drawBackdrop(5, 0);
               // Copies the small buffer back into the top 63 rows of the backdrop image.
               bufferLargeGraphics.drawImage(bufferSmall, 0, 0, 0);
            }
         }
         break;
      }

      case 47:
         leftSoftkey = 153;
         rightSoftkey = 154;
         pendingKey = -1;
         // Entries 0 and 1 are borrowed for this screen and restored when it is left.
         menuEntries[0] = labels[143];
         menuEntries[1] = labels[227];
         if (dirty > 0) {
            dirty = 0;
            graphics.setClip(0, 0, 101, 80);
            graphics.setColor(-6539108);
            graphics.fillRect(0, 0, 101, 80);
            setColor(-14067201);
            drawLabel(labels[228], 51, 2, 1);
            for (int i = 0; i < 2; i++) {
               String suffix = "";
               if (i == 0)
                  suffix = keepPlaying ? labels[5] : labels[6];
               if (menuIndex == i) {
                  setColors(-1303574, -1);
                  drawLabel((new StringBuilder()).append(menuEntries[i]).append(suffix).toString(), 51, 36 + i * 8, 33);
                  continue;
               }
               setColors(-11578178, -16711681);
               drawText((new StringBuilder()).append(menuEntries[i]).append(suffix).toString(), 51, 36 + i * 8, 33);
            }
         }
         if (keysPressed != 0)
            dirty = 1;
         if ((keysPressed & 0x420000) != 0) {
            dirty = 1;
            state = 20;
            showLoading();
            menuEntries[0] = labels[0];
            menuEntries[1] = noGameStarted ? labels[1] : labels[2];
            menuEntries[2] = labels[228];
            saveRecords();
            menuIndex = 1;
         }
         if ((keysPressed & 0x8002) != 0)
            if (menuIndex < 1)
               menuIndex++;
            else
               menuIndex = 0;
         if ((keysPressed & 0x201) != 0)
            if (menuIndex > 0)
               menuIndex--;
            else
               menuIndex = 1;
         // Entry 0 toggles the sound. Entry 1 asks to reset all progress through state 40 with
         // confirmReturn 47.
         if ((keysPressed & 0x201010) != 0)
            if (menuIndex == 0) {
               keepPlaying = !keepPlaying;
            } else
            if (menuIndex == 1 && pendingKey == -1) {
               confirmYes = false;
               dirty = 1;
               state = 40;
               confirmReturn = 47;
            }
         break;

      case 48:
         drawSecretWords();
         leftSoftkey = 153;
         if (done)
            rightSoftkey = 155;
         else
            rightSoftkey = -1;
         if ((keysPressed & 0x420000) != 0) {
            dirty = 1;
            state = 21;
            menuIndex = 0;
         }
         // Once all words are found, select starts the versus run with opponent 0 as world 5.
         if ((keysPressed & 0x201010) != 0 && done) {
            rivalLevel = 0;
            world = 5 + rivalLevel;
            bossStage = true;
            RandomLevel.customMode = false;
            tournamentMode = true;
            dirty = 1;
            levelCode = -1;
            menuIndex = 0;
            state = 14;
         }
         break;

      case 49:
         graphics.drawImage(backdropImage, 0, 0, 0);
         LevelGrid.render(graphics);
         if (bossStage) {
            drawBoss(0);
            drawBoss(1);
         }
         player.draw(graphics, false);
         // On every other frame a particle appears within ±10 pixels of the sinking paddle.
         if (blinkCounter % 2 == 0) {
            Animation sprite = new Animation(SpriteSet.sets[9]);
            sprite.setPosition(player.x - 1024 + random.nextInt() % 2560, player.y + random.nextInt() % 1024);
            addSprite(sprite);
         }
         player.velocity = 0;
         // The paddle sinks 0.5 pixel per frame until y 84 (21504), below the screen, then state
         // goes to stateAfterDeath. Returning to play sets startPhase 1, so the new ball waits for
         // the launch key.
         if (player.y < 21504)
            player.y += 128;
         else {
            dirty = 1;
            state = stateAfterDeath;
            if (state == 5)
               startPhase = 1;
            player.x = 9216;
         }
         drawSprites(graphics);
         break;

      case 50:
      {
         rightSoftkey = -1;
         leftSoftkey = -1;
         int panelY = 20;
         dirty = 1;
         // The result popup is drawn once into its own 91×41 image, and later frames only copy it.
         if (popupImage == null) {
            dirty = 0;
            popupImage = Image.createImage(91, 41);
            backGraphics = popupImage.getGraphics();
            // Translating by (−5, −20) puts drawPanel's centred 90×40 box, which starts at (5, 20)
            // on screen, at the image's origin.
            backGraphics.translate(-5, -panelY);
            graphics.setColor(-65314);
            graphics.fillRect(71, 69, 30, 11);
            int y = drawPanel(0, 0, 90, 40);
            y += 12;
            switch (resultType) {
            case 0:
               drawText(labels[303], 50, y, 1);
               drawText(labels[148], 50, y + 8, 1);
               break;

            case 1:
               drawText((new StringBuilder()).append(labels[214]).append("!").toString(), 50, y + 3, 1);
               break;

            case 2:
               drawText(labels[303], 50, y, 1);
               drawText(labels[149], 50, y + 8, 1);
               break;
            }
            panelY = 20;
            backGraphics.translate(0, 0);
            backGraphics = graphics;
            // Clears bit 0x4000, the paddle state set by pickup type 10, before the paddle returns
            // to state 1.
            player.stateFlags &= 0xffffbfff;
            player.nextStateFlags &= 0xffffbfff;
            player.setState(1);
         }
         // stateTimer first works as a counter, starting at 0 here. Each frame clears one tile of
         // the lowest row that still has one and adds a particle; when no tile is left, it is set
         // to the current time.
         if (stateTimer < 1000L) {
            boolean noneCleared = true;
            for (int row = LevelGrid.mapHeight - 1; row >= 0; row--) {
               if (!noneCleared)
                  continue;
               for (int col = 0; col < LevelGrid.mapWidth; col++)
                  if (LevelGrid.tiles[col][row] != 0) {
                     noneCleared = false;
                     LevelGrid.needsRedraw = true;
                     LevelGrid.tiles[col][row] = 0;
                     Animation scoreSprite = new Animation(SpriteSet.sets[9]);
                     scoreSprite.setPosition((col + LevelGrid.offsetX) * 1536 + 768, (row + LevelGrid.offsetY) * 768 + 768);
                     addSprite(scoreSprite);
                     break;
                  }

            }

            if (noneCleared)
               stateTimer = System.currentTimeMillis();
            LevelGrid.render(graphics);
            player.draw(graphics, false);
         } else
         if (System.currentTimeMillis() - stateTimer < 4000L) {
            graphics.drawImage(backdropImage, 0, 0, 0);
            LevelGrid.render(graphics);
            stateTimer++;
            if (blinkCounter % 6 == 0) {
               Animation confetti = new Animation(SpriteSet.sets[9]);
               int y = random.nextInt() % 20;
               if (y > 0)
                  y += 60;
               else
                  y += 20;
               confetti.setPosition(9216 + random.nextInt() % 6400, y * 256);
               addSprite(confetti);
            }
            player.velocity = 0;
            player.draw(graphics, false);
         } else
         if (player.getLeft() < 768 || player.getRight() > 17664) {
            graphics.setClip(0, 0, 101, 80);
            dirty = 1;
            switch (resultType) {
            case 0:
               state = 42;
               break;

            case 1:
               resultPending = true;
               state = 27;
               break;

            case 2:
               state = 21;
               loadSprites();
               playSong(8, 1);
               break;
            }
            stateTimer = System.currentTimeMillis();
         } else {
            boolean mirrored = false;
            int width = paddleWidths[player.sizeIndex] << 8;
            graphics.setClip(3, 0, 66, 80);
            graphics.drawImage(backdropImage, 0, 0, 0);
            LevelGrid.render(graphics);
            stateTimer++;
            if (stateTimer < 4L) {
               player.setFlipped(!paddleOnLeft);
               if (paddleOnLeft) {
                  player.x -= 768;
                  if (player.x - width > 768) {
                     player.x = 768 + width;
                     player.velocity = 0;
                  }
               } else {
                  player.x += 768;
                  if (player.x + width < 17664) {
                     player.x = 17664 - width;
                     player.velocity = 0;
                  }
               }
            } else if (stateTimer < 10L) {
               player.setFlipped(!mirrored);
            } else {
               player.setFlipped(paddleOnLeft);
               if (!paddleOnLeft)
                  player.x -= 1280;
               else
                  player.x += 1280;
            }
            player.draw(graphics, false);
         }
         drawSprites(graphics);
         // Anchor 17 is TOP|HCENTER, so the popup is centred at x 50 with its top at y 20.
         graphics.drawImage(popupImage, 50, panelY, 17);
         // The popup image is freed on the frame the state changes, so the next result builds a
         // fresh one.
         if (state != 50)
            popupImage = null;
         graphics.setClip(0, 0, 101, 80);
         break;
      }

      case 51:
         leftSoftkey = 153;
         rightSoftkey = 253;
         if (dirty > 0) {
            dirty = 0;
            graphics.setClip(0, 0, 101, 80);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 101, 80);
            int x = 4;
            int y = drawFrame(x, 4, 93, 64);
            graphics.setColor(255);
            graphics.fillRect(x, 4, 93, 64);
            x += 3;
            y++;
            setColor(0xffff0000);
            drawLabel(labels[25 + worldToSlot(world)], x + 1, y, 20);
            y += 8;
            int shift = world == 1 ? -1 : 0;
            // A '*' (code 42) in the description splits it into two lines. Without one, the whole
            // text goes on the first line.
            int split = labels[276 + world * 2].indexOf(42);
            int textLength = labels[276 + world * 2].length();
            if (split < 1)
               split = textLength;
            drawText(labels[276 + world * 2].substring(0, split), x + shift, y, 4);
            y += 9;
            if (split < textLength)
               drawText(labels[276 + world * 2].substring(split + 1, textLength), x + shift, y, 4);
            int face = world;
            // Worlds above 5 reuse portrait image 5.
            if (face > 5)
               face = 5;
            portrait = loadImage(0 + face);
            int frameW = portrait.getWidth() + 1;
            int frameH = portrait.getHeight() - 7;
            int portraitY = 68 - frameH - 8;
            graphics.setColor(0xffffff);
            graphics.drawRect(95 - frameW, portraitY - 1, frameW, frameH + 1);
            graphics.setClip(95 - frameW, portraitY, frameW, frameH);
            graphics.drawImage(portrait, 95, portraitY, 24);
            graphics.setClip(0, 0, 101, 80);
            int rank = 0;
            int found = 0;
            for (int i = 0; i < 10; i++)
               if (giftFound[world * 10 + i])
                  found++;

            // Rank 3 for all ten gifts found; otherwise it comes from bestLevel within the world.
            // Example: world 1 with bestLevel 17 gives 17 − 10 = 7 > 5, so rank 1.
            if (found == 10)
               rank = 3;
            else
            if (bestLevel - world * 10 > 10)
               rank = 2;
            else
            if (bestLevel - world * 10 > 5)
               rank = 1;
            y += 8;
            drawText((new StringBuilder()).append(labels[287]).append(labels[299 + rank]).toString(), x, y + 1, 4);
            y += 11;
            drawText((new StringBuilder()).append(labels[286]).append(": ").append(found).toString(), x, y, 4);
            y += 8;
            // One square per gift, 5 pixels apart, light when found.
            for (int i = 0; i < 10; i++) {
               if (giftFound[world * 10 + i])
                  graphics.setColor(0xffffff);
               else
                  graphics.setColor(-11579569);
               graphics.fillRect(x + 5 * i, y, 3, 4);
            }

            y += 11;
            drawText(labels[294 + face], x, y, 4);
            portrait = null;
         }
         if ((keysPressed & 0x201010) != 0) {
            portrait = null;
            dirty = 1;
            levelCode = -1;
            menuIndex = 0;
            state = 14;
         }
         if ((keysPressed & 0x420000) != 0) {
            portrait = null;
            dirty = 1;
            state = 21;
         }
         break;

      case 52:
         // Below 56, reaching a multiple of 10 outside random mode loads the world's boss stage
         // (level 19 leads to 51). Otherwise the next level is (currentLevel + 1) % 50, and random
         // mode repeats the same level.
         if (currentLevel < 56) {
            if (!RandomLevel.customMode && (currentLevel + 1) % 10 == 0) {
               bossStage = true;
               levelCode = 50 + world;
               menuIndex = 0;
               state = 14;
               break;
            }
            levelCode = (currentLevel + (RandomLevel.customMode ? 0 : 1)) % 50;
            menuIndex = 0;
            state = 14;
            break;
         }
         levelCode = currentLevel + 1;
         menuIndex = 0;
         state = 14;
         break;

      case 53:
         leftSoftkey = -1;
         rightSoftkey = 253;
         if (dirty > 0) {
            dirty = 0;
            graphics.setColor(-8050563);
            graphics.fillRect(0, 0, 101, 80);
            drawFrame(6, 10, 89, 40);
            // Slot 4 receives up to nine lines of labels[91], 85 pixels wide. Only key -4
            // (0x200000) closes the page.
            wrapText(labels[91], 0, 85, 77, 4);
            setColor(-16777216);
            drawWrappedText(new String(lines[4]), 10, 18, 4);
         }
         if ((keysPressed & 0x200000) != 0) {
            if (afterDialogState == 5)
               needRepaint = true;
            dirty = 1;
            state = afterDialogState;
         }
         frameCount++;
         break;
      }
   }

    static int bonusRoll = 0;
    static Graphics backgroundGraphics;
    static Graphics overlayGraphics;
    static Image[] frameImages = new Image[3];
    static String[] textLines;
    static String[] menuItems;
    static int[][] glintPositions = {{48, 13}, {12, 10}, {33, 28}, {2, 29}, {17, 51}, {50, 51}, {78, 44}, {81, 18}};
    static int[][] worldIconPositions = {{48, 55}, {83, 42}, {68, 11}, {28, 11}, {13, 43}};
    static SpriteSet titleSprite;
    static boolean bossVisible;
    static boolean bossActive;
    static SpriteSet menuSprite;
    static SpriteSet iconSprite;
    static SpriteSet fontSprite;
    static long nextBossHitTime;
    static int slotFrame;
    static int[] reelSymbols;
    static int selectedIndex = -1;
    static boolean soundEnabled;
    static boolean finalLevelNotified;
    static Paddle rivalPaddle;
    static int[] rivalSpeeds = {384, 384, 400, 400, 450};
    static int[] rivalOffsets = {512, 768, 1024, 1280, 1536};
    static int rivalDelay;
    static boolean rivalAimLeft = true;
    static int challengePrize;
    static int stageCounter;
    static boolean playerTurn;
    static Animation targetAnimation;
    static int targetState;
    static int targetDirX;
    static int directionY;
    static int targetSize;
    static boolean showingBonus;
    static long launchCount;
    static int periodicTick;
    static int bossMode;
    static int gapColumn;
    static int exitColumn;
    static int lastScore;
    static int respawnSpeed;
    static int scoreAtRespawn;
    static long speedTime;
    static boolean levelEndShown;
    static boolean levelComplete;
    static boolean finalMessageShown;
    static boolean rowPending;
    static int lifeCost = 1;
    static int popupTicks;
    static int throwVx;
    static int throwVy;
    static boolean magnetActive;

    /**
     * One play frame. Speeds and the redraw decision come first; startPhase 0 shows the start
     * panels and returns. Later phases move the paddle, balls, pickups and effects, run the
     * boss-stage logic in stageLogic, then check for a cleared board, lost balls, no lives left
     * and the pause key.
     */
    static void drawGameplay(Graphics graphics) {
        int launched = 0;
        frameCount++;
        // the score changed or a respawn is pending: recompute the speed of free balls
        if (lastScore != LevelGrid.nonEmptyCount || speedRampUp || speedCapped) {
            lastScore = LevelGrid.nonEmptyCount;
            // totalTileCount only grows, so ballSpeed measures progress against the largest count
            // seen this level.
            if (LevelGrid.nonEmptyCount > LevelGrid.totalTileCount) {
                LevelGrid.totalTileCount = LevelGrid.nonEmptyCount;
            }
            for (int index = 0; index < ballCount; index++) {
                // Only balls that are not held and whose active flag is clear get the new speed.
                if (balls[index] != player.heldBall && !balls[index].active && balls[index] != null) {
                    balls[index].speed = ballSpeed();
                }
            }
        }
        // From now on menu entry 1 shows labels[2] instead of labels[1].
        noGameStarted = false;
        if (dirty > 0) {
            needRepaint = true;
        }
        // The start panels and open dialogs redraw on every frame.
        if (startPhase != 0 || dialogOpen) {
            dirty = 1;
        }
        // redraw keeps this frame's decision, because the panels below reset dirty.
        int redraw = dirty > 0 ? 1 : 0;
        if (dirty > 0) {
            dirty = 0;
        }
        leftSoftkey = -1;
        rightSoftkey = -1;
        Object spare = null;
        int spareCount = 0;
        if (redraw != 0) {
            graphics.drawImage(backdropImage, 0, 0, 0);
            drawHud();
            LevelGrid.render(graphics);
        }
        // introductory hint at the start of each world
        if (currentLevel < 56 && !bossStage && !RandomLevel.customMode && currentLevel % 10 == 0 && hintsShown < 1) {
            // hintsShown is reset by loadLevelStep, so a world's opening dialog appears once per
            // load of its first level; world 3 has three lines.
            dialogOpen = true;
            switch (world) {
                case 0:
                    openDialog(2);
                    dialogLines[0] = labels[52];
                    dialogLines[1] = labels[53];
                    break;
                case 1:
                    openDialog(2);
                    dialogLines[0] = labels[54];
                    dialogLines[1] = labels[55];
                    break;
                case 2:
                    openDialog(2);
                    dialogLines[0] = labels[56];
                    dialogLines[1] = labels[57];
                    break;
                case 3:
                    openDialog(3);
                    dialogLines[0] = labels[58];
                    dialogLines[1] = labels[59];
                    dialogLines[2] = labels[60];
                    break;
                case 4:
                    openDialog(2);
                    dialogLines[0] = labels[61];
                    dialogLines[1] = labels[62];
                    break;
                default:
                    break;
            }
            dirty = 1;
            state = 33;
        }
        // With the bonus tile present, a tile of kind 17 is added every periodicTick frames during
        // play.
        if (LevelGrid.hasBonusTile && startPhase > 1 && frameCount % periodicTick == 0) {
            LevelGrid.spawnTile(17);
        }
        if (LevelGrid.readyToExit) {
            LevelGrid.handleBonusPhase();
        }
        if (popupText != null && popupTicks != 0) {
            // The text shows on two frames out of four while popupTicks counts down. Example: 20
            // ticks give five blinks over about 1.1 s.
            if (blinkCounter % 4 >= 2) {
                // '*' splits the text into two lines
                int indexOf = popupText.indexOf(42, 0);
                if (indexOf < 0) {
                    drawText(popupText, 36, 60, 1);
                } else {
                    drawText(popupText.substring(0, indexOf), 36, 52, 1);
                    drawText(popupText.substring(indexOf + 1), 36, 60, 1);
                }
            }
            popupTicks--;
        }
        if (startPhase == 0 && !dialogOpen) {
            // When enteredFromMap is false, a world above 4 is set back to 4.
            if (world > 4 && !enteredFromMap) {
                world = 4;
            }
            if (RandomLevel.customMode) {
                if (redraw != 0) {
                    dirty = 0;
                    int textY = 5 + drawPanel(2, 0, 80, 26);
                    setColor(-5110836);
                    drawText(labels[3], 53, textY, 1);
                    textY += 8;
                    drawText(labels[128] + "$" + credits, 53, textY, 1);
                }
                if (keysPressed != 0) {
                    needRepaint = true;
                    startPhase++;
                    showingBonus = false;
                }
            } else if (bossStage) {
                if (world > 4) {
                    // The prize is 10000 × (rivalLevel + 1), for example 30000 against the third
                    // opponent.
                    challengePrize = (rivalLevel + 1) * 10000;
                    bonusOffered = false;
                    leftSoftkey = -1;
                    rightSoftkey = 156;
                    if (redraw != 0) {
                        dirty = 0;
                        int boxWidth = textWidth(labels[236]) + 10;
                        int boxHeight = 39;
                        int boxX = (101 - boxWidth) / 2;
                        int boxY = (80 - boxHeight) / 2;
                        graphics.setColor(26, 40, 105);
                        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                        graphics.setColor(1245183);
                        graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
                        boxY += 7;
                        setFontColor(-1);
                        drawText(labels[236], 51, boxY, 1);
                        boxY += 9;
                        drawText(labels[35] + " " + (world - 4), 51, boxY, 1);
                        boxY += 9;
                        drawText(labels[237] + " $" + challengePrize, 51, boxY, 1);
                    }
                    if (keysPressed != 0) {
                        needRepaint = true;
                        startPhase++;
                        showingBonus = false;
                    }
                } else {
                    // Boss stages of worlds 0-4 skip the start panel.
                    startPhase++;
                }
            } else if (!showingBonus) {
                bonusOffered = false;
                leftSoftkey = -1;
                rightSoftkey = 156;
                if (redraw != 0) {
                    dirty = 0;
                    String moneyText = labels[128] + "$" + credits;
                    // The panel widens to fit the longer of the money line and the world name.
                    int boxWidth = 80;
                    int moneyWidth = 2 + textWidth(moneyText);
                    if (boxWidth < moneyWidth) {
                        boxWidth = moneyWidth;
                    }
                    int titleWidth = 2 + textWidth(labels[25 + worldToSlot(world)]);
                    if (boxWidth < titleWidth) {
                        boxWidth = titleWidth;
                    }
                    int boxTop = drawPanel(2, 0, boxWidth, 32);
                    setColor(-5110836);
                    drawText(labels[25 + worldToSlot(world)], 53, boxTop + 5, 1);
                    setColor(-15897092);
                    // Level number within the world, 1-10: currentLevel 23 shows 4.
                    drawText(labels[35] + " " + (currentLevel % 10 + 1), 53, boxTop + 5 + 8, 1);
                    drawText(moneyText, 53, boxTop + 5 + 16, 1);
                }
                if (keysPressed != 0) {
                    dirty = 1;
                    needRepaint = true;
                    if (!bossStage) {
                        // one chance in three of a bonus screen before the level
                        bonusRoll = Math.abs(random.nextInt() % 3);
                        // A bonus offer sets showingBonus, so the next frames show the offer
                        // panel. choiceSlot picks which of three conditions state 42 checks after
                        // the level.
                        if (bonusRoll == 1) {
                            showingBonus = true;
                            bonusOffered = true;
                            if (choiceLabels == null) {
                                choiceLabels = new String[4];
                                choiceLabels[0] = labels[206];
                                choiceLabels[1] = labels[207];
                                choiceLabels[2] = labels[208];
                            }
                            choiceSlot = Math.abs(random.nextInt() % 3);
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
                    dirty = 0;
                    int textY = 6 + drawPanel(0, 0, 90, 40);
                    setColor(-5110836);
                    drawText(labels[209], 50, textY, 1);
                    textY += 8;
                    // reward example: level 30 in world 3 gives 500 + 100·60 = 6500.
                    reward = 500 + 100 * (currentLevel + world * 10);
                    textY += 4;
                    drawText(choiceLabels[choiceSlot], 50, textY, 1);
                    textY += 12;
                    drawText(labels[210] + "$" + reward, 50, textY, 1);
                }
                if (keysPressed != 0) {
                    needRepaint = true;
                    startPhase++;
                    dirty = 1;
                    showingBonus = false;
                }
            }
            // Nothing else runs until startPhase leaves 0.
            return;
        }
        if (startPhase == 1) {
            if (redraw != 0) {
                dirty = 0;
                setColor(-65314);
                graphics.setFont(font);
                drawLabel(labels[36], 36, 55, 1);
            }
            // The launch frame sets launched, so the fire branch below releases the ball in the
            // same frame and the pause check at the end ignores this -4 press.
            if ((keysPressed & 0x201010) != 0) {
                launched = 1;
                launchCount += 1L;
                startPhase++;
                needRepaint = true;
            }
        }
        if (startPhase > 1) {
            // Each play frame lets run() charge elapsed time against timeLeft.
            tickTimer = true;
            if (redraw != 0) {
                if (downArrow == null) {
                    downArrow = loadImage(28);
                }
                // The arrow is anchored BOTTOM|RIGHT (40) at the lower right corner.
                graphics.drawImage(downArrow, 95, 77, 40);
            }
            timerRunning = timeLeft > 0;
        }
        // Grid events queued by LevelGrid are processed whenever head and tail differ.
        if (LevelGrid.queueTail != LevelGrid.queueHead) {
            LevelGrid.processQueue();
        }
        if ((player.stateFlags & 0x2000) == 0) {
            // Keys 4 and -61 call move(false); keys 6 and -62 call move(true). While flag 0x2000
            // is set, the paddle takes no input.
            if ((keysHeld & 0x804) != 0) {
                player.move(false);
            } else if ((keysHeld & 0x2008) != 0) {
                player.move(true);
            }
            // Key 5 or the launch frame fires and releases a held ball, which makes this the
            // player's turn.
            if ((keysPressed & 0x1000) != 0 || launched != 0) {
                Paddle.fireRequested = true;
                player.fire();
                if (player.heldBall != null) {
                    playerTurn = true;
                    player.releaseBall();
                }
            }
        } else if (player.animTimer == 0) {
            // When the loss animation ends (animTimer 0), a new held ball is created at 36, 68
            // pixels and the paddle returns to state 1 at the centre.
            if ((player.stateFlags & 0x2000) != 0) {
                balls[ballCount] = new Ball(9216, 17408, 256, 768);
                player.heldBall = balls[ballCount++];
            }
            player.stateFlags = 1;
            player.nextStateFlags = 1;
            player.x = 9216;
        }
        // The paddle velocity is parked in menuIndex; its half is passed to ball launches below.
        menuIndex = player.velocity;
        player.update();
        updateBonuses(graphics, true);
        drawSprites(graphics);
        drawFallingItem(graphics);
        LevelGrid.expandBlast();
        LevelGrid.updateEntities();
        if (!levelComplete) {
            for (int index = 0; index < ballCount; index++) {
                if (balls[index] != player.heldBall) {
                    int oldX = balls[index].x;
                    int oldY = balls[index].y;
                    balls[index].update();
                    levelMap.collideWithTiles(balls[index]);
                    // stuck is set once the ball's bottom passes the paddle's top.
                    balls[index].stuck |= balls[index].y + balls[index].radius > player.getTop();
                    if (balls[index].collidesWith(player)) {
                        rivalAimLeft = !rivalAimLeft;
                        rivalDelay = rivalDelays[rivalLevel];
                        // A hit below the paddle's top edge is a side hit. dx is reversed once,
                        // while the ball still moves down.
                        if (balls[index].y - balls[index].hitMargin > player.getTop()) {
                            if (!balls[index].stuck && balls[index].dy > 0) {
                                balls[index].stuck = true;
                                balls[index].dx = -balls[index].dx;
                            }
                        } else if ((player.stateFlags & 2) != 0 && player.heldBall == null && (keysHeld & 0x1000) == 0) {
                            // sticky player catches the ball
                            player.heldBall = balls[index];
                            // dx now holds the ball's offset from the paddle centre and dy is
                            // zeroed, so the ball rides with the paddle.
                            balls[index].dx = balls[index].x - player.x;
                            balls[index].dy = 0;
                        } else {
                            balls[index].stuck = false;
                            // Passes (ball x − paddle x)·2·speed/paddle width and half the paddle
                            // velocity. When launch returns true, the paddle plays its bounce, and
                            // ball 0 marks the player's turn.
                            if (balls[index].launch((balls[index].x - player.x) * 2 * balls[index].speed / player.width, menuIndex >> 1, true)) {
                                player.bouncing = true;
                                if (index == 0) {
                                    playerTurn = true;
                                }
                                player.bounceOffset = -3;
                                player.bounceDir = 1;
                            }
                        }
                    } else if (barrierActive && balls[index].y + balls[index].radius > 19968) {
                        // Once the ball's bottom passes 78 pixels (19968), the barrier turns it
                        // upward a single time and disappears.
                        barrierActive = false;
                        balls[index].dy = -Math.abs(balls[index].dy);
                    }
                    if (redraw != 0 && balls[index] != null) {
                        balls[index].paint(graphics);
                    }
                    // the ball fell out of the screen
                    if (balls[index].y - balls[index].radius > 21760) {
                        // In boss stages, losing ball 0 drops every ball and counts a point
                        // against the player in stageCounter.
                        if (bossStage && index == 0) {
                            for (int other = 1; other < ballCount; other++) {
                                balls[other] = null;
                            }
                            ballCount = 0;
                            stageCounter++;
                        } else {
                            // Otherwise the last live ball takes this slot and the index is
                            // checked again. With no balls left, 1000 credits are lost if tiles
                            // remain, and the loop stops.
                            if (--ballCount <= 0) {
                                if (LevelGrid.activeTileCount > 0) {
                                    credits -= 1000;
                                }
                                if (credits < 0) {
                                    credits = 0L;
                                }
                                break;
                            }
                            balls[index] = balls[ballCount];
                            balls[ballCount] = null;
                            index--;
                        }
                    }
                } else {
                    // keep the held ball on the player
                    int minX = player.x - (paddleWidths[player.sizeIndex] / 2 << 8);
                    int maxX = player.x + (paddleWidths[player.sizeIndex] / 2 << 8);
                    if (balls[index].x < minX) {
                        balls[index].x = minX;
                    }
                    if (balls[index].x > maxX) {
                        balls[index].x = maxX;
                    }
                    if (redraw != 0) {
                        balls[index].paint(graphics);
                    }
                }
            }
        }
        // Logic for boss stages. Worlds 0-3 leave through break stageLogic; worlds 4-9 fall
        // through to the shared versus code below the switch.
        stageLogic: {
            if (bossStage) {
                // Level 49's boss, when not entered from the map, first shows labels[78] once.
                if (currentLevel == 49 && !finalMessageShown && !enteredFromMap) {
                    finalMessageShown = true;
                    openDialog(1);
                    dialogLines[0] = labels[78];
                    dirty = 1;
                    state = 33;
                    afterDialogState = 5;
                    finalLevelNotified = true;
                }
                switch (world) {
                    case 0:
                        {
                            if (targetState != 3) {
                                if (targetAnimation == null) {
                                    targetAnimation = new Animation(SpriteSet.sets[0]);
                                    targetAnimation.setFrame(0);
                                    targetSize = 2;
                                    targetX = 2048;
                                    targetY = 3840;
                                    targetDirX = 0;
                                    directionY = 0;
                                    targetState = 0;
                                }
                                drawBoss(0);
                            }
                            // Grid cell of the target: cells are 1536 by 768 units, 6 by 3 pixels.
                            int column = targetX / 1536;
                            int row = targetY / 768;
                            int startX = targetX;
                            switch (targetState) {
                                case 0:
                                    setColor(-16777216);
                                    // The target waits for key 5 or -5 (0x1010) before it starts
                                    // moving.
                                    if ((keysPressed & 0x1010) != 0) {
                                        targetState = 4;
                                    }
                                    break;
                                case 1:
                                    targetAnimation.setFrame(1);
                                    // After 10 frames on an empty cell, it fills grid cell (column
                                    // − 1, row − 5) with tile 1 and moves on. If its row is past
                                    // the grid height plus 5, the stage is failed instead.
                                    if (frameCount >= 10) {
                                        if (row >= LevelGrid.tiles[0].length + 5) {
                                            removeBoss();
                                            dirty = 1;
                                            menuIndex = 0;
                                            state = 29;
                                            startPhase = 0;
                                            break;
                                        }
                                        LevelGrid.tiles[column - 1][row - 5] = 1;
                                        LevelGrid.needsRedraw = true;
                                        targetState = 4;
                                    }
                                    break;
                                case 2:
                                    targetAnimation.setFrame(2);
                                    if (frameCount >= 20) {
                                        targetState = 4;
                                    }
                                    break;
                                case 3:
                                    // The explosion has bursts at frames 6 and 10, then the win
                                    // screen follows at frame 30.
                                    if (frameCount == 6) {
                                        spawnExplosion(1, targetX + 768, targetY + 768);
                                        break;
                                    }
                                    if (frameCount == 10) {
                                        spawnExplosion(2, targetX + 768, targetY + 768);
                                        break;
                                    }
                                    if (frameCount >= 30) {
                                        playSong(5, 1);
                                        menuIndex = 0;
                                        if (!tournamentMode) {
                                            credits += 0;
                                        }
                                        resultType = 1;
                                        stateTimer = 0L;
                                        dirty = 1;
                                        state = 50;
                                    }
                                    break;
                                case 4:
                                    {
                                        // A ball lost in this stage (stageCounter above 0) fails
                                        // the stage at once.
                                        if (stageCounter > 0) {
                                            playSong(4, 1);
                                            menuIndex = 0;
                                            levelActive = false;
                                            targetAnimation = null;
                                            dirty = 1;
                                            state = 29;
                                            return;
                                        }
                                        targetAnimation.setFrame(0);
                                        // Direction 0 moves right and 1 moves left, by half a
                                        // pixel each; direction 2 moves vertically by a pixel,
                                        // down for directionY 0 and up for 1.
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
                                            // The window 704-831 within a cell holds exactly one
                                            // multiple of 128 (768), so at 128-unit steps each
                                            // cell gives one turning frame. Runs turn vertical at
                                            // column 9 moving right or column 1 moving left;
                                            // vertical runs reverse at row 15 and row 5.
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
                                            // Reaching an empty cell switches to state 1 with
                                            // frameCount reset, which starts the 10-frame wait.
                                            if (LevelGrid.tileAt(newColumn, newRow) == 0) {
                                                targetState = 1;
                                                frameCount = 0;
                                            }
                                        }
                                        if (ballCount == 0) {
                                            player.setState(8192);
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // A ball bounce inside the 13 × 14 pixel box above the target counts a
                            // hit (state 2 for 20 frames); the tenth hit destroys it (state 3).
                            // frameCount 2 restarts the state timers.
                            if (LevelGrid.bounceInRect(balls[0], targetX - 1664, targetY - 3584, 3328, 3584) && targetState != 2 && targetState != 3) {
                                stageScore++;
                                if (stageScore >= 10) {
                                    targetState = 3;
                                    removeBoss();
                                } else {
                                    targetState = 2;
                                }
                                frameCount = 2;
                            }
                            frameCount++;
                            break stageLogic;
                        }
                    case 1:
                        // Set up when the launch prompt shows: boss at 36, 22 pixels and ten hits
                        // to go.
                        if (startPhase == 1) {
                            if (bossSprite == null) {
                                bossSprite = SpriteSet.sets[1];
                            }
                            bossActive = true;
                            bossX = 9216;
                            bossY = 5632;
                            bossDirX = 1;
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
                        // Phase 0: the boss moves half a pixel across and one pixel down or up per
                        // frame, bouncing within x 18-54 and y 17-35 pixels.
                        switch (bossPhase) {
                            case 0:
                                if ((bossTimer & 1) == 0) {
                                    bossFrame = 0;
                                } else {
                                    bossFrame = 1;
                                }
                                bossX += 128 * bossDirX;
                                bossY += 256 * directionY;
                                if (bossDirX == 1 && bossX >= 13824) {
                                    bossDirX = -1;
                                } else if (bossDirX == -1 && bossX <= 4608) {
                                    bossDirX = 1;
                                }
                                if (directionY == 1 && bossY >= 8960) {
                                    directionY = -1;
                                } else if (directionY == -1 && bossY <= 4352) {
                                    directionY = 1;
                                }
                                // Losing every ball sends the boss to phase 3 and starts the
                                // paddle loss, which returns to failure screen 29.
                                if (ballCount == 0) {
                                    player.setState(8192);
                                    bossTimer = 0;
                                    bossPhase = 3;
                                    removeBoss();
                                    losePaddle(29);
                                }
                                if (balls[0] != player.heldBall) {
                                    // Catches ball 0 when the point 2 pixels right of and below
                                    // the ball's position lies within 11 pixels (2816) of the
                                    // boss. The ball stops, counts a hit, and the tenth hit starts
                                    // phase 2.
                                    if (withinRadius(bossX, bossY, balls[0].x + 512, balls[0].y + 512, 2816)) {
                                        if (!balls[0].active) {
                                            bossFrame = 2;
                                            balls[0].dx = 0;
                                            balls[0].dy = 0;
                                            balls[0].active = true;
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
                                    } else if (withinRadius(bossX, bossY, balls[0].x + 512, balls[0].y + 512, 2816)) {
                                        if (!balls[0].active) {
                                            balls[0].dx = 0;
                                            balls[0].dy = 0;
                                            balls[0].active = true;
                                            bossTimer = 0;
                                            bossHitByBall = false;
                                            bossPhase = 1;
                                        }
                                    } else {
                                        balls[0].active = false;
                                    }
                                    if (balls[0].active) {
                                        // the boss throws the ball back in one of three directions
                                        switch ((int) Math.abs(random.nextLong() % 3)) {
                                            // The diagonal throws use 543 on both axes: 543² × 2 =
                                            // 589,698, close to 767² = 588,289, so all three
                                            // directions give about the same speed.
                                            case 0:
                                                balls[0].x = bossX - 2304 + 256;
                                                balls[0].y = bossY + 2048 - 512;
                                                throwVx = -543;
                                                throwVy = 543;
                                                break;
                                            case 1:
                                                balls[0].x = bossX;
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
                            // Runs only on redraw frames. bossTimer 30-44 is the beam in which
                            // checkPaddleHit can hit the paddle, and at 55 the caught ball is
                            // thrown with the stored velocity.
                            case 1:
                                if (redraw == 0) {
                                    break;
                                }
                                if (bossTimer >= 30 && bossTimer < 45) {
                                    checkPaddleHit();
                                }
                                drawBoss(1);
                                if (bossTimer >= 55) {
                                    balls[0].dx = throwVx;
                                    balls[0].dy = throwVy;
                                    bossPhase = 0;
                                }
                                balls[0].paint(graphics);
                                graphics.setClip(0, 0, 101, 80);
                                break;
                            case 2:
                                bossVisible = false;
                                // Bursts at bossTimer 3 and 5, then the win screen (state 50,
                                // resultType 1) from 15 on.
                                if (bossTimer == 3) {
                                    spawnExplosion(1, bossX, bossY);
                                    break;
                                }
                                if (bossTimer == 5) {
                                    spawnExplosion(2, bossX, bossY);
                                    break;
                                }
                                if (bossTimer >= 15) {
                                    removeBoss();
                                    stateTimer = 0L;
                                    resultType = 1;
                                    dirty = 1;
                                    state = 50;
                                }
                                break;
                            case 3:
                                // Five frames after the paddle is hit, the boss is removed and the
                                // stage fails into screen 29.
                                if (bossTimer == 5) {
                                    removeBoss();
                                    losePaddle(29);
                                    startPhase = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break stageLogic;
                    case 2:
                        if (startPhase <= 2) {
                            // stageCounter holds the row interval in frames; it is reset to 120
                            // until play has begun.
                            stageCounter = 120;
                        }
                        if (startPhase <= 1) {
                            stageScore = 0;
                            bossMode = 1;
                            if (frameCount != 2) {
                                break stageLogic;
                            }
                        }
                        if (!rowPending) {
                            // A new row is due every stageCounter frames, 3 fewer after each row:
                            // 90 frames, about 5 s, after ten rows.
                            rowPending = (frameCount + 2) % stageCounter == 0 || frameCount == 2;
                        }
                        // The row is added only once ball 0 is below 54 pixels (13824).
                        if (rowPending && balls[0].y > 13824) {
                            rowPending = false;
                            stageScore++;
                            stageCounter -= 3;
                            // shift every row down by one
                            for (int row = LevelGrid.mapHeight - 1; row > 0; row--) {
                                for (int column = 0; column < LevelGrid.mapWidth; column++) {
                                    LevelGrid.tiles[column][row] = LevelGrid.tiles[column][row - 1];
                                    LevelGrid.items[column][row] = LevelGrid.items[column][row - 1];
                                }
                            }
                            LevelGrid.needsRedraw = true;
                            LevelGrid.shiftCount++;
                            // The first 19 rows are solid tile 4 with an opening at exitColumn.
                            // Every fourth row also gets tile 9 carrying item 4 at gapColumn. Rows
                            // after that are empty.
                            if (stageScore < 20) {
                                for (int column = 0; column < LevelGrid.mapWidth; column++) {
                                    LevelGrid.tiles[column][0] = 4;
                                    LevelGrid.items[column][0] = 0;
                                }
                                int previousGap = gapColumn;
                                gapColumn = (int) Math.abs(random.nextLong() % LevelGrid.mapWidth);
                                if (stageScore % 4 == 0) {
                                    LevelGrid.tiles[gapColumn][0] = 9;
                                    LevelGrid.items[gapColumn][0] = 4;
                                }
                                exitColumn = gapColumn;
                                // exitColumn differs from this row's gapColumn and lies at least
                                // two columns from the previous row's gap.
                                while (exitColumn == gapColumn || Math.abs(exitColumn - previousGap) < 2) {
                                    exitColumn = (int) Math.abs(random.nextLong() % LevelGrid.mapWidth);
                                }
                                LevelGrid.tiles[exitColumn][0] = 24;
                            } else {
                                for (int column = 0; column < LevelGrid.mapWidth; column++) {
                                    LevelGrid.tiles[column][0] = 0;
                                    LevelGrid.items[column][0] = 0;
                                }
                            }
                            LevelGrid.needsRedraw = true;
                        }
                        // Losing every ball, or tiles reaching the bottom-left cell, fails the
                        // stage at a cost of 10000 credits.
                        if (ballCount == 0 || LevelGrid.tiles[0][LevelGrid.mapHeight - 1] != 0) {
                            player.setState(8192);
                            playSong(4, 1);
                            menuIndex = 0;
                            levelActive = false;
                            dirty = 1;
                            state = 8;
                            credits -= 10000;
                            if (credits < 0) {
                                credits = 0L;
                            }
                        }
                        // Won once 20 rows have passed and the board, pickups and falling gift are
                        // all gone.
                        if (stageScore >= 20 && LevelGrid.activeTileCount == 0 && bonusCount == 0 && fallY == -1) {
                            playSong(5, 1);
                            credits += 0;
                            menuIndex = 0;
                            resultType = 1;
                            stateTimer = 0L;
                            dirty = 1;
                            state = 50;
                        }
                        break stageLogic;
                    case 3:
                        // Set up when the launch prompt shows: boss at 36, 28 pixels, reels reset
                        // to symbol 2.
                        if (startPhase == 1) {
                            if (slotSprite == null) {
                                slotSprite = SpriteSet.sets[2];
                                reelSprite = SpriteSet.sets[3];
                            }
                            stageScore = 0;
                            bossMode = 1;
                            bossActive = true;
                            bossX = 9216;
                            bossY = 7168;
                            bossPhase = 0;
                            bossDirX = 1;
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
                                // Phase 0: the boss moves 1 pixel per frame between 20 and 52
                                // pixels, switching its frame every 2 frames.
                                if (bossTimer % 4 < 2) {
                                    slotFrame = 0;
                                } else {
                                    slotFrame = 1;
                                }
                                bossX += 256 * bossDirX;
                                if (bossDirX == 1 && bossX >= 13312) {
                                    bossDirX = -1;
                                    break;
                                }
                                if (bossDirX == -1 && bossX <= 5120) {
                                    bossDirX = 1;
                                }
                                break;
                            case 1:
                                // The spin count rises every third frame; counts 3-7 step the
                                // reels, and 8 settles the outcome.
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
                                    // Outcome odds: 10 % prize 7, 15 % prize 9, 25 % prize 11, 25
                                    // % prize 5 and 25 % prize 2. dropPrizes subtracts 1 in
                                    // spawnBonus to get the pickup type.
                                    int roll = Math.abs(random.nextInt() % 100);
                                    if (roll < 10) {
                                        reelSymbols[0] = 2;
                                        reelSymbols[1] = 0;
                                        reelSymbols[2] = 2;
                                        dropPrizes(7);
                                    } else if (roll < 25) {
                                        reelSymbols[0] = 2;
                                        reelSymbols[1] = 2;
                                        reelSymbols[2] = 2;
                                        dropPrizes(9);
                                    } else if (roll < 50) {
                                        reelSymbols[0] = 0;
                                        reelSymbols[1] = 0;
                                        reelSymbols[2] = 0;
                                        dropPrizes(11);
                                    } else if (roll < 75) {
                                        reelSymbols[0] = 0;
                                        reelSymbols[1] = 0;
                                        reelSymbols[2] = 2;
                                        dropPrizes(5);
                                    } else {
                                        reelSymbols[0] = 0;
                                        reelSymbols[1] = 2;
                                        reelSymbols[2] = 0;
                                        dropPrizes(2);
                                    }
                                    reelSpinCount = 0;
                                    bossPhase = 0;
                                }
                                break;
                            case 2:
                                if (bossTimer == 1) {
                                    dropPrizes(12);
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
                                    playSong(5, 1);
                                    menuIndex = 0;
                                    removeBoss();
                                    if (!tournamentMode) {
                                        credits += 0;
                                    }
                                    resultType = 1;
                                    stateTimer = 0L;
                                    dirty = 1;
                                    state = 50;
                                }
                                break;
                            default:
                                break;
                        }
                        // hits count at most once every three seconds
                        if (LevelGrid.bounceInRect(balls[0], bossX - 2176 - 768, bossY - 3072 - 768, 4352, 6144) && nextBossHitTime < System.currentTimeMillis()) {
                            // Each counted hit sets a 3 s cooldown; setPaused moves it forward by
                            // the paused time.
                            nextBossHitTime = System.currentTimeMillis() + 3000;
                            stageScore++;
                            if (stageScore >= 10) {
                                bossPhase = 3;
                                bossTimer = 0;
                                spawnExplosion(0, bossX, bossY);
                            } else {
                                bossPhase = 1;
                            }
                        }
                        // Losing every ball fails the stage.
                        if (ballCount == 0) {
                            menuIndex = 0;
                            startPhase = 0;
                            removeBoss();
                            dirty = 1;
                            state = 29;
                        }
                        break stageLogic;
                    case 4:
                        // Once the player's points pass the rival's, rivalLevel rises by one for
                        // every three points, up to 4. It starts at 3 when the launch prompt
                        // shows.
                        if (stageScore > stageCounter) {
                            rivalLevel = 3 + stageScore / 3;
                            if (rivalLevel > 4) {
                                rivalLevel = 4;
                            }
                        }
                        if (startPhase == 1) {
                            rivalLevel = 3;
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
                // versus stages against a computer player at the top
                if (rivalPaddle != null) {
                    // After the rival's loss animation, the player gets a new held ball at the
                    // centre and the rival is reset.
                    if (rivalPaddle.animTimer == 0 && rivalPaddle.stateFlags == 8192) {
                        balls[ballCount] = new Ball(9216, 17408, 256, 768);
                        player.heldBall = balls[ballCount++];
                        rivalPaddle.stateFlags = rivalPaddle.nextStateFlags = 1;
                        rivalPaddle.x = 9216;
                    }
                    rivalPaddle.update();
                    // After its reaction delay, the rival steers so that the ball meets it
                    // rivalOffsets[rivalLevel] off its centre, on the side set by rivalAimLeft. It
                    // moves only when that point is more than 2 pixels away.
                    if (rivalDelay <= 0) {
                        if (rivalPaddle.stateFlags != 8192) {
                            int offset = 0;
                            int aimX = rivalAimLeft ? rivalPaddle.x - rivalOffsets[rivalLevel] : rivalPaddle.x + rivalOffsets[rivalLevel];
                            if (aimX - balls[0].x > 512) {
                                rivalPaddle.velocity = -rivalSpeeds[rivalLevel];
                            } else if (aimX - balls[0].x < -512) {
                                rivalPaddle.velocity = rivalSpeeds[rivalLevel];
                            }
                        }
                    } else {
                        rivalDelay--;
                    }
                    rivalPaddle.draw(graphics, true);
                    // The rival returns the ball only while it moves up (dy < 0); a successful
                    // launch hands the turn to the rival.
                    if (ballCount > 0 && balls[0].dy < 0 && balls[0].collidesWith(rivalPaddle)
                            && balls[0].launch((balls[0].x - rivalPaddle.x) * 2 * balls[0].speed / player.width, menuIndex >> 1, false)) {
                        playerTurn = false;
                        rivalPaddle.bouncing = true;
                        rivalPaddle.bounceOffset = 3;
                        rivalPaddle.bounceDir = -1;
                    }
                }
                // the ball got past the rival player
                if (ballCount > 0 && balls[0].y - balls[0].radius < 1024) {
                    for (int index = 1; index < ballCount; index++) {
                        balls[index] = null;
                    }
                    ballCount = 0;
                    stageScore++;
                    rivalPaddle.setState(8192);
                    return;
                }
                // With no ball left, either the paddle is re-centred after the rival's loss or the
                // player's paddle starts its own loss.
                if (ballCount == 0) {
                    if (rivalPaddle.nextStateFlags == 8192) {
                        player.x = 9216;
                    } else {
                        player.setState(8192);
                    }
                }
                // Five points win. Outside a tournament the result screen follows; in one, the
                // next opponent loads until world 9, whose win ends the run with resultType 2.
                // Each tournament win pays challengePrize.
                if (stageScore >= 5) {
                    playSong(5, 1);
                    menuIndex = 0;
                    if (!tournamentMode) {
                        stateTimer = 0L;
                        resultType = 1;
                        dirty = 1;
                        state = 50;
                    } else {
                        if (world < 9) {
                            world++;
                            rivalLevel++;
                            levelCode = 50 + world;
                            menuIndex = 0;
                            state = 14;
                        } else {
                            resultType = 2;
                            stateTimer = 0L;
                            state = 50;
                        }
                        credits += challengePrize;
                    }
                } else if (stageCounter >= 5) {
                    playSong(4, 1);
                    credits -= 10000;
                    if (credits < 0) {
                        credits = 0L;
                    }
                    menuIndex = 0;
                    levelActive = false;
                    dirty = 1;
                    state = 29;
                }
            }
        }
        // Later drawing is limited to the 72-pixel play field.
        graphics.setClip(0, 0, 72, 80);
        if (redraw != 0) {
            player.draw(graphics, false);
        }
        if (redraw != 0 && barrierActive) {
            drawGroundLines(graphics);
        }
        // level cleared
        if (LevelGrid.activeTileCount == 0 && bonusCount == 0 && fallY == -1 && !bossStage && LevelGrid.blastType < 0) {
            // Levels ending in 4, 2, 6 and 8 first show a world-specific hint, once per load.
            if (currentLevel % 10 == 4 && hintsShown < 1) {
                switch (world) {
                    case 0:
                        openDialog(1);
                        dialogLines[0] = labels[63];
                        break;
                    case 1:
                        openDialog(2);
                        dialogLines[0] = labels[64];
                        dialogLines[1] = labels[65];
                        break;
                    case 2:
                        openDialog(2);
                        dialogLines[0] = labels[66];
                        dialogLines[1] = labels[67];
                        break;
                    case 3:
                        openDialog(1);
                        dialogLines[0] = labels[68];
                        break;
                    case 4:
                        openDialog(1);
                        dialogLines[0] = labels[69];
                        break;
                    default:
                        break;
                }
                dirty = 1;
                state = 33;
            } else if (currentLevel % 10 == 2 && hintsShown < 1) {
                openDialog(1);
                dialogLines[0] = labels[261 + world * 3];
                dirty = 1;
                state = 33;
            } else if (currentLevel % 10 == 6 && hintsShown < 1) {
                openDialog(1);
                dialogLines[0] = labels[261 + world * 3 + 1];
                dirty = 1;
                state = 33;
            } else if (currentLevel % 10 == 8 && hintsShown < 1) {
                openDialog(1);
                dialogLines[0] = labels[261 + world * 3 + 2];
                dirty = 1;
                state = 33;
            } else if (currentLevel < 50 && !levelEndShown) {
                levelComplete = true;
                levelEndShown = true;
                // A caught gift that completes the world's ten reveals its word. Otherwise a hint
                // about the missing gifts is shown once per world.
                if (!bossStage && giftFound[currentLevel] && hintsShown < 2) {
                    boolean allCleared = true;
                    for (int index = 0; index < 10; index++) {
                        allCleared &= giftFound[index + world * 10];
                    }
                    achievementShown = true;
                    if (allCleared) {
                        if (!worldWordFound[world]) {
                            worldWordFound[world] = true;
                            int remaining = 5;
                            for (int index = 0; index < 5; index++) {
                                if (worldWordFound[index]) {
                                    remaining--;
                                }
                            }
                            // Finding all five words sets bit 3, the map slot of the hidden-word
                            // screen.
                            if (remaining == 0) {
                                flags |= 8;
                            }
                            if (world != 4) {
                                openDialog(1);
                                dialogLines[0] = labels[90] + labels[79 + world];
                                dirty = 1;
                                state = 33;
                                achievementShown = true;
                                saveRecords();
                            } else {
                                afterDialogState = 5;
                                dirty = 1;
                                state = 53;
                            }
                        }
                    } else if (!giftHintShown[world]) {
                        openDialog(1);
                        dialogLines[0] = labels[84 + world];
                        dirty = 1;
                        state = 33;
                        achievementShown = true;
                        giftHintShown[world] = true;
                        saveRecords();
                    }
                }
            } else {
                levelEndShown = false;
                stateTimer = 0L;
                playSong(5, 1);
                if (!lifeLost) {
                    // A level cleared without losing a ball pays 2000 credits.
                    credits += 2000;
                }
                resultType = 0;
                dirty = 1;
                state = 50;
                // The side the paddle is on decides which way it drives off in state 50.
                if (player.x > 9216) {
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
        if (ballCount == 0 && (player.nextStateFlags & 0x2000) == 0) {
            // All balls lost outside boss stages: lifeCost lives are lost if tiles remain, the
            // speed ramp restarts from the base value, pickup effects are reset, and the paddle
            // loss returns to play (state 5).
            playSong(4, 1);
            bonusCount = 0;
            if (!bossStage) {
                if (LevelGrid.activeTileCount != 0) {
                    lives -= lifeCost;
                    speedLevel = 0;
                    respawnSpeed = ballSpeed();
                    speedRampUp = true;
                    // 416 is ballSpeed's base at level 0.
                    lastSpeed = 416;
                    scoreAtRespawn = LevelGrid.nonEmptyCount;
                    speedTime = 0L;
                }
                popupText = null;
                Paddle.hasLaser = false;
                player.sizeIndex = 2;
                magnetActive = false;
                scoreMultiplier = 1;
                lifeLost = true;
                barrierActive = false;
                for (int index = 0; index < 4; index++) {
                    Paddle.bulletX[index] = -1;
                    Paddle.bulletY[index] = -1;
                }
                losePaddle(5);
            }
        }
        // With no lives left, the score goes to the high-score table and the two-choice screen 8
        // follows.
        if (lives == 0) {
            playSong(4, 1);
            menuIndex = 0;
            dirty = 1;
            state = 8;
            updateHighScores();
        }
        // Key -4 pauses play, except on the frame it launched the ball.
        if (launched == 0 && startPhase > 1 && (keysPressed & 0x200000) != 0) {
            setPaused(true);
        }
    }

	static SpriteSet screenH;
	
	static int[] values;
	
	static boolean active=true;
	
	static SpriteSet extraSprite;
	
	static int lastScreen;
	static int shownStageScore;
	
	/**
	 * Four palettes of five colors; drawGroundLines uses entries 1-3 of the selected one.
	 */
	static int[][] shadeColors={{0x3090F0,0xD0F0,0xF0F0F0,0xD0F0,0x3090F0},
			{0xF070,0xB0F030,0xF0F0D0,0xB0F030,0xF070},{0xC0F000,0xF0F020,0xF0F0D0,
			0xF0F020,0xC0F000},{0xF070,0xB0F030,0xF0F0D0,0xB0F030,0xF070}};
	/**
	 * State restored when the pause menu closes. handleSelection plays its select sound only when
	 * this is not 5.
	 */
	static int stateBeforePause;
	
	static long frameCounter2;
	
	static int entryCount;

/**
 * Draws the current world's boss into backGraphics: part 0 is the body and part 1 the world 1
 * beam. Worlds 4-9 draw the rival paddle.
 */
static void drawBoss(int part)
{
	Graphics g = backGraphics;
	switch (world)
	{
		case 0:
			if (part != 0) return;
			if (targetAnimation != null)
			{
				targetAnimation.setPosition(targetX + 768, targetY + 768 + 512);
				targetAnimation.draw(g, 0, 0, 0, state == 5, false);
			}
			return;
		case 1:
			if (bossSprite == null) return;
			if (part == 0)
			{
				if (bossPhase == 2) return;
				bossSprite.setFrame(bossFrame);
				// Anchor 3 is HCENTER|VCENTER, so the sprite is centred on the boss position.
				g.drawImage(bossSprite.getFrame(0), bossX >> 8, bossY >> 8, 3);
				if (bossPhase == 1)
				{
					if (bossTimer > 10) return;
				}
				return;
			}
			else if (part == 1)
			{
				g.setClip(3, 3, 66, 77);
				final int LW = 200;
				// The beam fades from light to green over bossTimer 2-14 and again over 15-29,
				// then flashes white and red on alternate frames over 30-44. Example: bossTimer 10
				// gives (160, 255, 160).
				if (bossTimer >= 2 && bossTimer < 15)
				{
					g.setColor(bossTimer * 16, 255, bossTimer * 16);
				}
				else if (bossTimer >= 15 && bossTimer < 30)
				{
					if (bossHitByBall) bossFrame = 3;
					g.setColor((bossTimer - 15) * 16, 255, (bossTimer - 15) * 16);
				}
				else if (bossTimer >= 30 && bossTimer < 45)
				{
					g.setColor((bossTimer % 2 == 0) ? 0xFFFFFF : 0xFF0000);
				}
				// The beam is a 4-pixel bar 160 pixels long (8·200/10) under the sprite, plus two
				// diagonal fans of five lines, each reaching 200 pixels out at 45°.
				if (bossTimer >= 2 && bossTimer < 45)
				{
					// a bar below the sprite and two diagonal beams to its sides
					g.fillRect((bossX >> 8) - 2,
							   (bossY >> 8) + 11, 4, 8 * LW / 10);
					for (int k = 0; k < 5; k++)
					{
						g.drawLine((bossX >> 8) + 9 - 18 + k / 2 - 1,
								   (bossY >> 8) + 8 + (k + 1) / 2 - 1,
								   (bossX >> 8) + 9 - 18 - LW + k / 2 - 1,
								   (bossY >> 8) + 8 + LW + (k + 1) / 2 - 1);
						g.drawLine((bossX >> 8) + 9 + k / 2 - 1,
								   (bossY >> 8) + 8 - (k + 1) / 2 - 1,
								   (bossX >> 8) + 9 + LW + k / 2 - 1,
								   (bossY >> 8) + 8 + LW - (k + 1) / 2 - 1);
					}
				}
				return;
			}
			return;
		case 3:
			if (part != 0) return;
			if (bossPhase == 3) return;
			slotSprite.setFrame(bossFrame);
			g.drawImage(slotSprite.getFrame(0), (bossX >> 8), (bossY >> 8), 3);
			// Reel frame from the spin count halved, capped at frame 2.
			int swap = (reelSpinCount >> 1);
			if (swap > 2) swap = 2;
			g.drawImage(reelSprite.getFrame(swap), (bossX >> 8) + 9, (bossY >> 8) - 3, 3);
			return;
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			if (part != 0) return;
			if (rivalPaddle == null) return;
			rivalPaddle.draw(g, true);
			return;
	}
}

static void losePaddle(int target)
{
	// Clears bits 2 and 8 from both flag sets, the states given by pickups 3 and 13. Then it
	// starts the loss animation in state 49, which returns to target.
	dirty = 1;
	menuIndex = 0;
	stateTimer = 0;
	player.stateFlags &= ~0x02;
	player.stateFlags &= ~0x08;
	player.nextStateFlags &= ~0x02;
	player.nextStateFlags &= ~0x08;
	player.setState(0x2000);
	state = 49;
	stateAfterDeath = target;
}

static void removeBoss()
{
	// Each world's branch bursts an explosion at the boss and drops that boss's sprite references
	// before garbage collection.
	if (world == 0)
	{
		targetAnimation=null;
		spawnExplosion(0,targetX+768,targetY+768);
	}
	else if (world==4)
	{
		if (rivalPaddle!=null)
		{
			spawnExplosion(0,rivalPaddle.x,rivalPaddle.y);
		}
		rivalPaddle=null;
	}
	else if (world==3)
	{
		spawnExplosion(0,bossX,bossY);
		slotSprite=null;
		activeState=null;
		brickSprite=null;
		reelSprite=null;
		screenH=null;
		cursorSprite=null;
	}
	
	else if (world==1)
	{
		spawnExplosion(0,bossX,bossY);
		bossSprite=null;
		menuScreen=null;
		currentScreen=null;
	}
	System.gc();
}

static void drawGroundLines(Graphics g)
{
	// The palette changes every two frames, cycling through four, for the three lines at y 77-79
	// across the field.
	int ani = (blinkCounter>>1)&3;
	g.setColor(shadeColors[ani][1]);
	g.drawLine(3,65+12,68,65+12);
	g.setColor(shadeColors[ani][2]);
	g.drawLine(3,65+13,68,65+13);
	g.setColor(shadeColors[ani][3]);
	g.drawLine(3,65+14,68,65+14);
}

/**
 * Shared menu input. It moves menuIndex and wraps it into 0..count−1, then returns true for select
 * keys and for back keys, which also set secondary.
 */
static boolean handleSelection(int count)
{
	if ((keysPressed & 0xa05)!=0) // previous entry
	{
		dirty=1;
		playSong(7,1);
		menuIndex--;
	}
	if ((keysPressed & 0xa00a)!=0) // next entry
	{
		dirty=1;
		playSong(7,1);
		menuIndex++;
	}
	if (menuIndex<0)
	{
		menuIndex=count-1;
	}
	if (menuIndex==count)
	{
		menuIndex=0;
	}
	// Select keys are -4, 5 and -5. Back keys (-1, -3, 0) also count as a selection.
	boolean select=(keysPressed&0x201010)!=0;
	secondary=false;
	if ((keysPressed & 0x420000)!=0)
	{
		select=true;
		secondary=true;
	}
	if (select&&stateBeforePause!=5)
	{
		playSong(8,1);
	}
	return select;
}

static void drawProgressBar(Graphics g,int progress,int y)
{
	// The bar is 40 pixels wide from x 30. Example: 45 % fills 18 pixels. The text sits above it,
	// anchored BOTTOM|HCENTER.
	int width=40;
	g.setColor(-65536);
	g.drawRect((101-width)/2,y-1,width+1,3);
	g.fillRect((101-width)/2,y,progress*width/100,2);
	setColor(-1);
	drawText("lädt",50,y-2,32|1);
}

static int drawFrame(int x, int y, int w, int h) {
    // center if coords are -1,-1
    if (x == -1 && y == -1) {
        x = (101 - w) / 2;
        y = (80 - h) / 2;
    }
    // outer border
    backGraphics.setColor(-65314);
    backGraphics.drawRect(x - 2, y - 2, w + 4, h + 4);
    // white border
    backGraphics.setColor(-1);
    backGraphics.drawRect(x - 1, y - 1, w + 2, h + 2);
    // inner border
    backGraphics.setColor(-39425);
    backGraphics.drawRect(x, y, w, h);
	return y;
}

/**
 * top and left are added as x and y offsets to a contentW×contentH box centred on the 101×80
 * screen; the box's y is returned. Example: drawPanel(0, 0, 90, 40) fills x 5-94 and y 20-59 and
 * returns 20.
 */
static int drawPanel(int top, int left, int contentW, int contentH) {
    top += (101 - contentW) / 2;
    left += (80 - contentH) / 2;
    int w = contentW;
    int h = contentH;
    // fill
    backGraphics.setColor(-12320678);
    backGraphics.fillRect(top, left, w, h);
    // outer border
    backGraphics.setColor(-8781588);
    backGraphics.drawRect(top - 2, left - 2, w + 4, h + 4);
    // middle border
    backGraphics.setColor(-13053185);
    backGraphics.drawRect(top - 1, left - 1, w + 2, h + 2);
    // inner border
    backGraphics.setColor(-14011396);
    backGraphics.drawRect(top, left, w, h);
	return left;
}

static void drawSecretWords()
{
	// Repaints only when dirty. labels[134] is split at its '*', and its last character is left
	// out.
	if (dirty>0)
	{
		dirty=0;
		backGraphics.setColor(-8050563);
		backGraphics.fillRect(0,0,101,80);
		int top=drawFrame(3,5,94,64);
		int idx17=labels[134].indexOf("*");
		drawText(labels[134].substring(0,idx17),77-25,top+2,1);
		drawText(labels[134].substring(idx17+1,labels[134].length()-1),77-25,top+2+8,1);
		drawText(labels[135],77-27,top+3+2*8,1);
		// Dotted placeholders mark where the words appear, anchored at their bottom.
		drawText("........... .......  ....... ....",34-17,top+12+3*8,32);
		drawText(".....................",45-15,top+13+4*8,32);
		int num=5;
		for (int i=0; i<5; i++)
		{
			if (worldWordFound[i])
			{
				// Word i is drawn at x 20 + labelOffsets[i]; the fifth goes 9 pixels lower, on the
				// second dotted line.
				drawText(labels[79+i],20+labelOffsets[i],top+10+3*8+
						((i>=4)?9:0),32);
				num--;
			}
		}
		// Counts the words still missing; none missing sets done, which unlocks the versus start
		// on screen 48.
		if (num!=0)
		{
			drawText(labels[136],77-25,top+16+4*8,1);
			drawText(String.valueOf(new StringBuffer(String.valueOf(num)).append(" ").append(labels[137]))
					,77-25,top+24+4*8,1);
		}
		else
		{
			drawText(labels[138],77-25,top+24+4*8,1);
			done=true;
		}
	}
}

static void drawHud()
{
	// Draws into the column at x 72-100. Each box is repainted only when its value changed or
	// needRepaint is set.
	setFontColor(-1);
	
	if (needRepaint)
	{
		backGraphics.setColor(-65314);
		backGraphics.fillRect(72,0,29,80);
	}
	
	if (!bossStage)
	{
		// Shown as m:ss with the tens digit padded. Example: 125 s shows 2:05.
		int seconds=(int)timeLeft/1000;
		if (lives!=shownLives||needRepaint)
		{
			backGraphics.setColor(-65314);
			backGraphics.fillRect(72,5,29,20);
			backGraphics.setColor(-1);
			backGraphics.drawRoundRect(75,10,23,10,3,3);
			drawText(String.valueOf(lives),96,12,16|8);
			if (lifeIcon==null) lifeIcon=loadImage(15);
			backGraphics.drawImage(lifeIcon,76,7,0);
			shownLives=lives;
		}
		if (credits!=shownCredits||needRepaint)
		{
			backGraphics.setColor(-65314);
			backGraphics.fillRect(72,25,29,20);
			backGraphics.setColor(-1);
			backGraphics.drawRoundRect(75,30,23,10,3,3);
			// Money is shown in thousands: 25,400 credits show 25 above "x1000".
			drawText(String.valueOf(credits/1000),96,32,16|8);
			drawText("x1000",98,32+8,16|8);
			if (moneyIcon==null) moneyIcon=loadImage(29);
			backGraphics.drawImage(moneyIcon,76,25,0);
			shownCredits=credits;
		}
		if (seconds!=shownSeconds||needRepaint)
		{
			backGraphics.setColor(-65314);
			backGraphics.fillRect(72,50,29,20);
			backGraphics.setColor(-1);
			backGraphics.drawRoundRect(75,55,23,10,3,3);
			drawText(String.valueOf(new StringBuffer("").append(seconds/60).append((seconds%60>=10)?":":":0").append(seconds%60)),96,57,16|8);
			if (clockIcon==null) clockIcon=loadImage(30);
			backGraphics.drawImage(clockIcon,76,51,0);
			shownSeconds=seconds;
		}
	}
	else if (world!=2)
	{
		if (world>=4)
		{
			// Versus stages show "points - points against" and store stageCounter in shownCredits
			// to detect changes.
			if (stageScore!=shownStageScore||shownCredits!=stageCounter||needRepaint)
			{
				backGraphics.setColor(-65314);
				backGraphics.fillRect(72,25,29,20);
				drawText(String.valueOf(new StringBuffer("").append(stageScore).append(" - ").append(stageCounter)),96,32,16|8);
				shownStageScore=stageScore;
				shownCredits=stageCounter;
			}
		}
		else
		{
			if (stageScore!=shownStageScore||needRepaint)
			{
				backGraphics.setColor(-65314);
				backGraphics.fillRect(72,0,29,80);
				if (lifeIcon==null)
					lifeIcon=loadImage(15);
				// Bosses of worlds 1 and 3 show one icon per remaining hit (10 − stageScore) in
				// two columns.
				for (int i=0; i<10-stageScore; i++)
				{
					backGraphics.drawImage(lifeIcon,77+1+i%2*(lifeIcon.getHeight()+1),13+i/2*(lifeIcon.getHeight()+1),0);
				}
				shownStageScore=stageScore;
			}
		}
	}
	
	// Only the first frame after a full repaint request redraws all boxes.
	needRepaint=false;
}

/**
 * Wraps text from start into lines[slot] and returns the index where the next page begins, or -1
 * when fewer than two characters remain. Lines break at spaces or at '\', 8 pixels apart. Example:
 * maxHeight 62 holds seven lines, because the line at offset 56 would need 63.
 */
static int wrapText(String text,int start,int maxWidth,int maxHeight,int slot)
{
	boolean spaceFound=false;
	try
	{
		// Leading spaces are skipped, so a page never begins with a blank.
		for (int i=start; i<text.length()&&text.charAt(i)==' '; i++)
		{
			start++;
			spaceFound=true;
		}
	}
	catch (Exception ex) {}
	int len=text.length()-start;
	if (len<=1)
	{
		return -1;
	}
	lines[slot]=new StringBuffer(text.substring(start));
	lineOffset=0;
	int pos;
	int lineWidth=0,lastSpace=0;
	for (pos=0; pos<len; pos++)
	{
		char ch=(char)lines[slot].charAt(pos);
		if (ch==' ')
		{
			spaceFound=true;
			lastSpace=pos;
		}
		// Once the next line would not fit, the buffer is cut at the last space or break.
		if (lineOffset+7>maxHeight)
		{
			lines[slot].setLength(lastSpace);
			break;
		}
		// '\' in the source is a forced line break and a valid cut point.
		if (ch=='\\' /*newline*/)
		{
			lastSpace=pos+1;
			lineWidth=0;
			lineOffset+=8;
		}
		else
		{
			// Widths follow textWidth: 1 + glyph width per glyph, 3 per space.
			if (ch>' '&&ch<='z')
			{
				lineWidth+=1+glyphWidths[(int)(ch-33)];
			}
			else if (ch==' ')
			{
				lineWidth+=3;
			}
			// A line that grows too wide turns its last space into '\', and measuring restarts
			// after that space.
			if (lineWidth>maxWidth&&ch!=' ')
			{
				if (spaceFound)
				{
					lines[slot].setCharAt(lastSpace,'\\' /*newline*/);
				}
				lineWidth=0;
				pos=lastSpace+1;
				lineOffset+=8;
			}
		}
	}
	lineOffset+=8;
	// Either the whole rest fitted (start + len), or the next page begins at the cut space.
	if (pos>=len)
	{
		return start+len;
	}
	else
	{
		return start+lastSpace;
	}
}

static void drawWrappedText(String text,int top, int left,int dir)
{
	int offset=0,line=0;
	backGraphics.setFont(font);
	for (int i=0; i<text.length(); i++)
	{
		if (text.charAt(i)=='\\' /*newline*/)
		{
			drawText(text.substring(offset,i),top,left+line*8,
					dir);
			offset=i+1;
			line++;
		}
	}
	drawText(text.substring(offset),top,left+line*8,dir);
}

static void drawMessage(String text)
{
	// Repaints every fifth frame so the text color can alternate.
	frameCounter2++;
	if (frameCounter2%5==0)
	{
		dirty=1;
	}
	if (dirty>0)
	{
		dirty=0;
		int w=0,h=0,j;
		int lines=0,pos=0;
		// First pass: '*' separates lines; width is the widest line plus 10 and height 8 per line
		// plus 6. Example: "ab*cd" gives height 22 and a box top at (80 − 22) / 2 = 29.
		while (pos<=text.length())
		{
			int newPos=text.indexOf('*',pos);
			if (newPos<0)
			{
				newPos=text.length();
			}
			if (w<(j=textWidth(text.substring(pos,newPos))))
			{
				w=j;
			}
			pos=newPos+1;
			h+=8;
		}
		w+=8+2;
		h+=6;
		int height=(80-h)/2;
		backGraphics.setColor(0x85287D);
		backGraphics.fillRect((101-w)/2,height,w+1,h);
		backGraphics.setColor(0xFFFF00);
		backGraphics.drawRect((101-w)/2,height,w+1,h);
		// The text swaps between the black and non-black glyph strips every five frames.
		if (frameCounter2%10>=5)
		{
			setFontColor(-256);
		}
		else
		{
			setFontColor(0x000000);
		}
		int offset=3;
		lines=0;pos=0;
		while (pos<=text.length())
		{
			int newPos=text.indexOf('*',pos);
			if (newPos<0)
			{
				newPos=text.length();
			}
			drawText(text.substring(pos,newPos),51,height+offset,1);
			pos=newPos+1;
			offset+=8;
		}
	}
}

static void drawBackground()
{
	// Light full-screen background with a black border and title image 11, which stays cached
	// until a screen clears titleImage.
	backGraphics.setClip(0,0,101,80);
	backGraphics.setColor(-2040398);
	backGraphics.fillRect(0,0,101,80);
	backGraphics.setColor(0x000000);
	backGraphics.drawRect(0,0,101-1,80-1);
	if (titleImage==null)
		titleImage=loadImage(11);
	backGraphics.drawImage(titleImage,0,0,0);
}

static void drawPortraitDialog()
{
	// The portrait is reloaded only when the world has changed; worlds above 5 use image 5.
	if (lastScreen!=world&&portrait!=null)
	{
		portrait=null;
	}
	int screen=world;
	if (portrait==null)
	{
		int index=world;
		if (index>5) index=5;
		portrait=loadImage(0+index); // index of face
		lastScreen=world;
	}
	int width=portrait.getWidth()+2;
	int top=101-width+4;
	int imgTop=101-width;
	// The text column ends left of the portrait, 14 pixels before the box edge; level 36 gets 4
	// pixels more.
	int maxWidth=top-12-2;
	if (currentLevel==36) maxWidth+=4;
	wrapText(dialogLines[dialogStep],0,maxWidth+5,77,4);
	// lineOffset is the wrapped height plus 4. Six or more lines (48 and up) start at the top;
	// shorter text starts level with the portrait's top.
	lineOffset+=4;
	backGraphics.setColor(-11388755);
	backGraphics.fillRect(1,1,top,77);
	backGraphics.setColor(-256);
	backGraphics.drawRect(1,1,top,77);
	setColor(-16777216);
	String dlgText=new String(lines[4]);
	int startX=5;
	if (lineOffset>=48)
		drawWrappedText(dlgText,startX,4,4);
	else
		drawWrappedText(dlgText,startX,(80-portrait.getHeight())/2,4);
	// Anchor 6 is VCENTER|LEFT, centring the portrait on y 40.
	backGraphics.drawImage(portrait,imgTop,40,6);
		// face image
	backGraphics.setColor(-9400071);
	backGraphics.drawRect(imgTop,(80-portrait.getHeight())/2,
			portrait.getWidth(), portrait.getHeight());
}

static void initStars()
{
	// 8 groups × 20 lines × 2 values fill all 320 entries. Each value is random 0-49, plus 20 per
	// group, plus (j − 10)², so the middle lines are shortest.
	int pos=0;
	starCount=0;
	for (int i=0; i<8; i++)
	{
		for (int j=0; j<20; j++)
		{
			int val=j-10;
			if (val<0) val=-val;
			val*=val;
			starPositions[pos++]=Math.abs(random.nextInt()%(101/2))+i*(101/5)+val;
			starPositions[pos++]=Math.abs(random.nextInt()%(101/2))+i*(101/5)+val;
		}
	}
}

/**
 * For each of count groups, draws 20 horizontal lines at y 30-49 from starPositions − 10·amount to
 * 101 − starPositions + 10·amount, skipping lines whose ends have crossed.
 */
static void drawStars(int count,int amount)
{
	int index=0;
	for (int i=0; i<count; i++)
	{
		backGraphics.setColor(gradientColors[i]);
		for (int line=0; line<20; line++)
		{
			int x1=starPositions[index++]-amount*(101/10);
			int x2=101-starPositions[index++]+amount*(101/10);
			if (x1<x2)
				backGraphics.drawLine(x1,25+5+line,x2,25+5+line);
		}
	}
}

static void drawAnim()
{
	// Frames 10-19 form the visible part of the animation; frames 20-43 only hold the last
	// picture.
	if (animStage==10) // reset
	{
		backGraphics.setColor(0x000000);
		backGraphics.fillRect(0,0,101,80);
	}
	if (animStage==10) // initialize stars
	{
		initStars();
	}
	if (animStage>=11&&animStage<=19) // black band
	{
		backGraphics.setColor(0x000000);
		backGraphics.fillRect(0,80/4,101,80/2);
	}
	// Frames 11-14 draw 2, 4, 6 and 8 line groups; frames 15-18 redraw them with a growing spread.
	if (animStage>=11&&animStage<=14)
	{
		int amount=(animStage-10)*2;
		drawStars(amount,9-amount);
	}
	if (animStage>=15&&animStage<=18)
	{
		int amount=(animStage-14)*2;
		drawStars(amount,amount);
	}
	// Frame 19 shows the top half of the intro image, clipped at y 30.
	if (animStage==19) // upper half of the image
	{
		backGraphics.setClip((101-hatImage.getWidth())/2,25+5,
				hatImage.getWidth(),hatImage.getHeight()/2);
		backGraphics.drawImage(hatImage,(101-hatImage.getWidth())/2,25+5,0);
	}
}

/**
 * Reads a pack's header: a little-endian 16-bit entry count, then a 32-bit offset per entry
 * relative to the end of the header. Example: 30 entries give a 122-byte header (baseOffset).
 * Returns false on any error.
 */
static boolean loadResource(String path)
{
	resourcePath=path;
	try
	{
		InputStream stream=random.getClass().getResourceAsStream(path);
		System.gc();
		entryCount=(stream.read()&0xFF);
		entryCount+=((stream.read()&0xFF)<<8);
		baseOffset = 2 + 4 * entryCount;
		dataOffsets = new int[entryCount];
		entryLengths = new int[entryCount];
		// little-endian offset table; each entry's length is the gap to the next offset
		for(int i=0;i<entryCount;i++)
		{
			   dataOffsets[i] =  (stream.read() & 0xFF);
			   dataOffsets[i] += ((stream.read() & 0xFF)<<8);
			   dataOffsets[i] += ((stream.read() & 0xFF)<<16);
			   dataOffsets[i] += ((stream.read() & 0xFF)<<24);
			// The last entry's length stays 0, because no offset follows it.
			if (i != 0) entryLengths[i-1] =
				dataOffsets[i] - dataOffsets[i-1];
		}
		stream.close();
		Object released=null;
		System.gc();
		return true;
	}
	catch (Exception ex)
	{
		return false;
	}
}

	static String captions[];
	static int effectCount;
	static int difficulty=1;
	static int lastFireTick;
	static boolean bossLanding;
	static boolean hiddenFlag;
	static int popupColor;

	// The pack "/i" starts with a table of 16-bit offsets; an image spans from its offset to the next one.
	static Image loadImage(int idx)
	{
		// The first byte of /i is skipped. Entry idx's 16-bit start and the next entry's start are
		// read; the rest of the skip lands on the absolute start, so the image's length is the
		// difference. Any failure returns null.
		DataInputStream is = null;
		byte[] data = null;
		int start = 0;
		int end = 0;
		try
		{
			is = new DataInputStream(random.getClass().getResourceAsStream("/i"));
			is.skip(1L + idx * 2);
			start = (is.read() + is.read() * 256);
			int nextStart = (is.read() + is.read() * 256);
			is.skip(start - (1L + idx * 2) - 4);
			end = nextStart - start;
			data = new byte[end];
			is.readFully(data);
			is.close();
			is = null;
		} catch(Exception e)
		{}
		Image img = null;
		try
		{
			img = Image.createImage(data, 0, end);
		} catch(Exception e)
		{}
		data = null;
		System.gc();
		return img;
	}

	static void drawLevelSelect()
	{
		// Draws the main-menu backdrop and the entry at menuIndex, with arrow images above and
		// below it.
		if(backdrop == null)
			backdrop = loadImage(20);
		if(subtitleImage == null)
			subtitleImage = loadImage(21);
		// On the first call, any empty entry gets a fixed text.
		if(firstRun)
		{
			for(int i = 0;i < 7;i++)
				if(menuEntries[i] == null)
					menuEntries[i] = "levels tester";
			setFontColor(0xffffffff);
			lastDrawnLevel = -1;
			firstRun = false;
		}
		// Repaints only when the cursor moved or dirty is set.
		if(menuIndex != lastDrawnLevel || dirty > 0)
		{
			dirty = 0;
			backGraphics.setClip(0, 0, 101, 80);
			backGraphics.drawImage(backdrop, 0, 0, 0);
			backGraphics.drawImage(subtitleImage, 3, 79, 36);
			backGraphics.setColor(0xff000000);
			backGraphics.fillRect(0, backdrop.getHeight(), 101, 80 - backdrop.getHeight());
			backGraphics.fillRect(backdrop.getWidth(), 0, 101 - backdrop.getWidth(), 80);
			setColor(0xffef42f7);
			setFontColor(0xffffffff);
			drawLabel(menuEntries[menuIndex].toLowerCase(), 70, 55, 33);
			if(logoImage == null)
				logoImage = loadImage(27);
			if(downArrow == null)
				downArrow = loadImage(28);
			backGraphics.drawImage(logoImage, 69, 47, 33);
			backGraphics.drawImage(downArrow, 69, 56, 17);
			lastDrawnLevel = menuIndex;
		}
	}

	static void setPaused(boolean paused)
	{
		// Pausing records the time and the current state, unless the pause menu (7) is already
		// shown. Resuming restores that state and moves speedTime and nextBossHitTime forward by
		// the paused time, so the speed ramp and the boss cooldown ignore the pause.
		if(paused)
		{
			if(state != 7)
			{
				pauseStartTime = System.currentTimeMillis();
				stateBeforePause = state;
				dirty = 1;
				state = 7;
				menuIndex = 0;
			}
		} else
		{
			dirty = 1;
			state = stateBeforePause;
			speedTime += System.currentTimeMillis() - pauseStartTime;
			nextBossHitTime += System.currentTimeMillis() - pauseStartTime;
		}
	}

	/**
	 * Saves whenever the canvas is hidden, and pauses play in state 5.
	 */
	protected void hideNotify()
	{
		saveRecords();
		if(state == 5)
		{
			hiddenFlag = true;
			setPaused(true);
		}
	}

	protected void showNotify()
	{
		// Forces the current screen to redraw when it is shown again.
		hiddenFlag = false;
		dirty = 1;
	}

	public static void loadLevels()
	{
		// /levels.dat holds a little-endian 16-bit count, then one little-endian 32-bit value per
		// level. On any error, levelCount keeps its value.
		try
		{
			DataInputStream is = new DataInputStream(random.getClass().getResourceAsStream("/levels.dat"));
			byte[] b = new byte[2];
			is.readFully(b);
			levelCount = readUnsignedShort(b);
			levelTimes = new int[levelCount];
			b = new byte[4];
			for(int i = 0; i < levelCount; i++)
			{
				is.readFully(b);
				levelTimes[i] = readInt(b);
			}

			is.close();
		} catch(Exception e)
		{
			levelCount = levelCount;
		}
	}

	// Runs one loading step (0 to 5) for the given level, or all of them when the step is -1.
	protected static void loadLevelStep(int level, int step)
	{
		if(step == 0 || step == -1)
		{
			// Step 0 drops all effects and raises bestLevel for regular levels. Levels of 50 or
			// more outside boss stages return early unless they fall in 56-66.
			needsReset = true;
			if(effects != null)
			{
				for(int i = 0; i < effectCount; i++)
					effects[i] = null;

			}
			effectCount = 0;
			targetAnimation = null;
			if(level > bestLevel && level < 50)
			{
				bestLevel = level;
				saveRecords();
			}
			if(level >= 50 && !bossStage)
				if(level < 56 || level > 66)
					return;
		}
		if(step == 1 || step == -1)
		{
			// Step 1 resets the per-level state, including the 3-minute timer (180000 ms) and
			// every power-up.
			levelComplete = false;
			speedRampUp = false;
			speedLevel = 0;
			hintsShown = 0;
			Paddle.hasLaser = false;
			popupText = null;
			bonusCount = 0;
			ballCount = 0;
			barrierActive = false;
			bossLanding = false;
			timeLeft = 180000L;
			lifeLost = false;
			activeBonusCount = 0;
			gameWasPaused = false;
			spawnCounter = 0;
			System.gc();
		}
		if(step == 2 || step == -1)
		{
			// Step 2 picks the backdrop. Versus stages entered with cursor 3 use the rival's
			// backdrop, and level becomes 55 + rivalLevel for the later steps of the same call.
			if(level < 50 || level >= 56 && level < 66)
				currentLevel = level;
			if(bossStage)
			{
				if(cursor == 3)
				{
					drawBackdrop(rivalLevel, 0);
					level = 55 + rivalLevel;
				} else
				{
					drawBackdrop(level - 50, 0);
				}
				stageCounter = 0;
				stageScore = 0;
			} else
			if(level >= 56 && level < 66)
				drawBackdrop(0, 1);
			else
				drawBackdrop(level / 10, 1);
		}
		if(step == 3 || step == -1)
		{
			levelMap = new LevelGrid();
			LevelGrid.loadLevel(level);
		}
		if(step == 4 || step == -1)
		{
			// Step 4 builds the paddle and one held ball at 68 pixels height. The rival paddle is
			// created only once and kept while it exists.
			player = new Paddle(false);
			balls = new Ball[9];
			effects = new Animation[200];
			bonusSprites = new Animation[20];
			balls[ballCount] = new Ball(player.x, 17408, 256, 768);
			player.heldBall = balls[ballCount++];
			startPhase = 0;
			frameCount = 0;
			if(bossStage)
			{
				if(rivalPaddle == null)
				{
					rivalPaddle = new Paddle(true);
					rivalPaddle.targetX = 1024;
					rivalPaddle.setState(1);
				}
			}
			// -1 values mark the HUD and falling gift as unset, so drawHud repaints everything.
			fallY = -1;
			shownStageScore = -1;
			lastFireTick = -1;
			shownCredits = -1L;
			shownStageScore = -1;
		}
		if(step == 5 || step == -1)
		{
			int imgIdx = 0;
			if(level >= 56 && level < 66)
				imgIdx = 0;
			else
				imgIdx = currentLevel / 10;
			// Step 5 selects the level's gift image and its name, labels[317 + level], or gift 0
			// for special levels.
			fallingImage = SpriteSet.getImage(1 + imgIdx, 0, currentLevel % 10);
			currentMessage = labels[317 + (level < 50 ? level : 0)];
		}
		dirty = 1;
	}

	static void showLoading()
	{
		// Black screen with labels[126] and "..." while the next state loads.
		leftSoftkey = -1;
		rightSoftkey = -1;
		backGraphics.setClip(0, 0, 101, 80);
		backGraphics.setColor(0xff000000);
		backGraphics.fillRect(0, 0, 101, 80);
		setFontColor(0xffffffff);
		drawText(labels[126].concat("..."), 51, 40, 3);
	}

	public static void drawBackdrop(int index, int mode)
	{
		// Mode 2 leaves the backdrop unchanged.
		if(mode == 2)
			return;

		// Paints backdrop image 5 + index with three borders into backdropImage (72×80), then
		// copies its top 63 rows into bufferSmall.
		bufferLargeGraphics.setColor(0xff85287d);
		bufferLargeGraphics.fillRect(0, 0, 101, 80);
		bufferLargeGraphics.drawImage(loadImage(5 + index), 3, 3, 0);
		bufferLargeGraphics.setColor(0xffff65ff);
		bufferLargeGraphics.drawRect(2, 2, 67, 80);
		bufferLargeGraphics.setColor(0xffffffff);
		bufferLargeGraphics.drawRect(1, 1, 69, 80);
		bufferLargeGraphics.setColor(0xffff00de);
		bufferLargeGraphics.drawRect(0, 0, 71, 80);
		System.gc();
		frontGraphics.drawImage(backdropImage, 0, 0, 0);
	}

	static void addSprite(Animation sprite)
	{
		int i = 0;
		int width = 0;
		// Once more than 50 effects exist, new ones are dropped, so at most 51 of the 200 slots
		// are used.
		if(effectCount > 50)
            return;
		sprite.active = true;
		effects[effectCount++] = sprite;
	}

	static void drawSprites(Graphics g)
	{
		// Effects are clipped to the play field. Finished ones are removed by moving the last one
		// into their slot and checking that slot again.
		g.setClip(3, 3, 66, 77);
		for(int i = 0; i < effectCount; i++)
		{
			if(!effects[i].finished)
			{
				if(effects[i] != null)
					effects[i].draw(g, 0, 0, 0, true, false);
				continue;
			}
			if(--effectCount <= 0)
				break;
			effects[i] = effects[effectCount];
			effects[effectCount] = null;
			i--;
		}

		g.setClip(0, 0, 101, 80);
	}

    static void spawnBonus(int index, int posX, int posY)
	{
		// Kinds 0, 21 and 30 or more spawn nothing.
		if(index == 0 || index >= 30 || index == 21)
			return;

		// x is pulled in so the pickup stays inside the field: for example, 1500 becomes 768.
		if((posX - 1280) < 768)
			posX = 768;

		if((posX + 2560) >= 17664)
			posX = 14848;
		// Kind 29 is the level's falling gift rather than a pickup.
		if(index == 29)
		{
			fallX = posX;
			fallY = posY;
			return;
		}
		// At most 19 pickups fall at once; kind 20 picks a random type 1-13, and other kinds give
		// type = kind − 1.
		if(bonusCount >= 19)
			return;
		Animation pickup = new Animation(bonusSource);
		if(index != 20)
			pickup.type = index - 1;
		else
			pickup.type = 1 + (random.nextInt() & 0xfff) % 13;
		pickup.setFrame(pickup.type);
		pickup.x = posX;
		pickup.y = posY;
		bonusSprites[bonusCount++] = pickup;
		activeBonusCount++;
	}

	static void drawFallingItem(Graphics g)
	{
		if(fallY > -1)
		{
			// The gift falls 350 units, about 1.4 pixels, per frame. It is lost when the paddle is
			// in its loss animation or the gift passes the paddle's bottom.
			fallY += 350;
			if((player.stateFlags & 0x2000) != 0 || fallY >= player.getBottom())
			{
				fallY = -1;
			} else
			{
				int iw = fallingImage.getWidth();
				int ih = fallingImage.getHeight();
				// Caught when the horizontal spans overlap and the gift's bottom is below the
				// paddle's top. The catch marks the gift found and pays 1500 × scoreMultiplier.
				if(fallX < player.getRight() && fallX + (iw << 8) > player.getLeft() && fallY + (ih << 8) > player.getTop())
				{
					playSong(0, 1);
					if(currentLevel < 50)
						giftFound[currentLevel] = true;
					fallY = -1;
					popupText = currentMessage;
					popupColor = 0x80a010a0;
					popupTicks = 20;
					credits += 1500 * scoreMultiplier;
				}
			}
		}
		if(fallY > -1)
			g.drawImage(fallingImage, fallX >> 8, fallY >> 8, 0);
	}

	static void updateBonuses(Graphics g, boolean paused)
	{
		for(int i = 0; i < bonusCount; i++)
		{
			// Pickups more than 8 pixels below y 80 are dropped.
			if(bonusSprites[i].y - 2048 > 20480)
			{
				if(--bonusCount <= 0)
					return;
				bonusSprites[i] = bonusSprites[bonusCount];
				bonusSprites[bonusCount] = null;
				i--;
			} else
			if((player.stateFlags & 0x2000) == 0 && bonusSprites[i].hits(player))
			{
				playSong(0, 1);
				// The pickup's name flashes unless its unlockFlags entry is set; credits are paid
				// only while the timer runs.
				if(!unlockFlags[bonusSprites[i].type])
				{
					popupText = labels[11 + bonusSprites[i].type];
					popupColor = 0x80000000;
					popupTicks = 20;
				}
				if(timerRunning)
					credits += 300 * scoreMultiplier;
				activeBonusCount--;
				switch(bonusSprites[i].type)
				{
				// Types: 0 life, 1 and 2 faster or slower balls, 3 catching paddle, 4 and 6
				// smaller or larger size index, 5 two extra balls, 7 and 12 big ball types, 8
				// laser, 9 barrier, 10 and 13 other paddle states, 11 +500 credits.
				case 0:
					lives++;
					break;
				case 1:
					for(int j = 0; j < ballCount; j++)
					{
						balls[j].speed += 128;
						balls[j].normalizeSpeed();
					}
					speedLevel++;
					break;
				case 2:
					for(int j = 0; j < ballCount; j++)
					{
						balls[j].speed -= 128;
						balls[j].normalizeSpeed();
					}
					speedLevel--;
					break;
				case 3:
					player.setState(2);
					break;
				case 4:
					slowDown(player);
					break;
				case 5:
					if(player.heldBall != null)
						player.releaseBall();
					spawnBalls(2, false);
					break;
				case 6:
					speedUp(player);
					break;
				case 7:
					for(int j = 0; j < ballCount; j++)
					{
						balls[j].type = 1536;
						balls[j].radius = 768;
					}

					break;
				case 8:
					player.setState(16);
					Paddle.hasLaser = true;
					popupText = labels[204];
					popupTicks = 80;
					break;
				case 9:
					barrierActive = true;
					dirty = 1;
					break;
				case 10:
					player.setState(16384);
					break;
				case 11:
					if(timerRunning)
						credits += 500;
					break;
				case 12:
					for(int j = 0; j < ballCount; j++)
					{
						balls[j].type = 1537;
						balls[j].radius = 768;
					}

					break;
				case 13:
					player.setState(8);
					break;
				}
				// A caught pickup is replaced by the last one, and its slot is checked again.
				if(bonusCount > 0)
				{
					bonusSprites[i] = bonusSprites[--bonusCount];
					bonusSprites[bonusCount] = null;
					i--;
				}
			} else
			{
				bonusSprites[i].update(g, paused);
			}
		}

	}

	static void loadTexts(String file)
	{
		DataInputStream is = null;
		byte[] b;
		int count;
		try
		{
			is = new DataInputStream(file.getClass().getResourceAsStream(file));
			b = new byte[2];
			is.readFully(b);
			count = readUnsignedShort(b);
			labels = new String[count];
			for(int i = 0; i < count; i++)
			{
				b = new byte[2];
				is.readFully(b);
				int length = readUnsignedShortAt(b, 0);
				b = new byte[length];
				is.readFully(b);
				StringBuffer sb = new StringBuffer();
				sb.setLength(length);
				for(int j = 0; j < length; j++)
					sb.setCharAt(j, (char)(b[j] & 0xff));

				labels[i] = sb.toString();
			}

			is.close();
		} catch(Exception e)
		{}
		is = null;
		file = null;
	}

	static void updateHighScores()
	{
		// Only a score above the current tenth enters. It replaces the tenth and swaps upward
		// while the entry above is smaller. Example: 850 against 900, 800, ... stops at index 1.
		if(credits <= highScores[9])
			return;
		boolean inserted = true;
		int k = 9;
		highScores[k] = credits;
		for(; inserted && k > 0; k--)
		{
			inserted = false;
			if(highScores[k - 1] < highScores[k])
			{
				long i = highScores[k - 1];
				highScores[k - 1] = highScores[k];
				highScores[k] = i;
				inserted = true;
			}
		}

	}

	static int integerSqrt(int x)
	{
		// Recursive: the root of x is twice the root of x/4, or that plus 1. Example: 10 gives 2·1
		// + 1 = 3, since 9 ≤ 10; 8 gives 2, since 9 > 8.
		if(x == 0)
			return 0;
		int y = integerSqrt(x >> 2) << 1;
		y++;
		if(x < y * y)
			y--;
		return y;
	}

	static void loadRecords()
	{
		// The record starts with version byte 2; any other value resets all progress. Multi-byte
		// values are little-endian, in the order saveRecords writes them.
		byte[] bytes = new byte[500];
		try
		{
			RecordStore rs = RecordStore.openRecordStore("BlockBreaker",true);
			if(rs.getNumRecords() > 0)
			{
				rs.getRecord(1, bytes, 0);
				int pos = 0;
				if(bytes[pos++] != 2)
				{
					rs.closeRecordStore();
					resetGame();
					return;
				}
				currentLevel = bytes[pos++];
				difficulty = bytes[pos++];
				keepPlaying = bytes[pos++] != 0;
				flags = 0;
				for(int i = 0; i < 4; i++)
					flags |= (bytes[pos++] & 0xff) << 8 * i;

				credits = 0;
				for(int i = 0; i < 4; i++)
					credits |= (bytes[pos++] & 0xff) << 8 * i;

				// Only unlockFlags 0-13 are stored.
				for(int i = 0; i <= 13; i++)
                    unlockFlags[i] = bytes[pos++] != 0;

				for(int i = 0; i < 10; i++)
					highScores[i] = 0L;

				// Scores are stored low byte first.
				for(int i = 0; i < 10; i++)
				{
					for(int j = 0; j < 4; j++)
						highScores[i] |= (long)(bytes[pos++] & 0xff) << 8 * j;

				}

				for(int i = 0; i < 50; i++)
					giftFound[i] = bytes[pos++] != 0;

				newGame = bytes[pos++] != 0;
				noGameStarted = bytes[pos++] != 0;
				for(int i = 0; i < 5; i++)
				{
					giftHintShown[i] = bytes[pos++] != 0;
					worldWordFound[i] = bytes[pos++] != 0;
				}

				done = bytes[pos++] != 0;
				introShown = bytes[pos++] != 0;
				endingSeen = bytes[pos++] != 0;
				bestLevel = 0;
				for(int i = 0; i < 4; i++)
					bestLevel |= (bytes[pos++] & 0xff) << 8 * i;

				bossStage = bytes[pos++] != 0;
				extraLifeGiven = bytes[pos++] != 0;
				lives = 0;
				for(int i = 0; i < 4; i++)
					lives |= (bytes[pos++] & 0xff) << 8 * i;

				world = 0;
				for(int i = 0; i < 4; i++)
					world |= (bytes[pos++] & 0xff) << 8 * i;

				RandomLevel.loaded = bytes[pos++] != 0;
			}
			rs.closeRecordStore();
		}
		catch(Exception e)
		{}
	}

	static void saveRecords()
	{
		// Writes 146 bytes into record 1, adding the record when the store is empty: version,
		// level, difficulty, sound, flags, credits, 14 unlock flags, 10 scores, 50 gifts, two
		// flags, 5 hint/word pairs, three flags, bestLevel, two flags, lives, world and the
		// random-level flag.
		byte[] bytes = new byte[500];
		int pos = 0;
    	long value = credits;
		int flagBits = flags;
		int bestLevelBits = bestLevel;

		bytes[pos++] = 2;
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("BlockBreaker", true);
			bytes[pos++] = (byte)currentLevel;
			bytes[pos++] = (byte)difficulty;
			bytes[pos++] = (byte)(keepPlaying ? 1 : 0);
			for(int i = 0; i < 4; i++)
			{
				bytes[pos++] = (byte)(flagBits & 0xff);
				flagBits >>= 8;
			}

			for(int i = 0; i < 4; i++)
			{
				bytes[pos++] = (byte)(value & 255L);
				value >>= 8;
			}

			for(int i = 0; i <= 13; i++)
				bytes[pos++] = (byte)(unlockFlags[i] ? 1 : 0);

			for(int i = 0; i < 10; i++)
			{
				long score = highScores[i];
				for(int j = 0; j < 4; j++)
				{
					bytes[pos++] = (byte)(score & 255L);
					score >>= 8;
				}

			}

			for(int i = 0; i < 50; i++)
				bytes[pos++] = (byte)(giftFound[i] ? 1 : 0);

			bytes[pos++] = (byte)(newGame ? 1 : 0);
			bytes[pos++] = (byte)(noGameStarted ? 1 : 0);
			for(int i = 0; i < 5; i++)
			{
				bytes[pos++] = (byte)(giftHintShown[i] ? 1 : 0);
				bytes[pos++] = (byte)(worldWordFound[i] ? 1 : 0);
			}

			bytes[pos++] = (byte)(done ? 1 : 0);
			bytes[pos++] = (byte)(introShown ? 1 : 0);
			bytes[pos++] = (byte)(endingSeen ? 1 : 0);
			for(int i = 0; i < 4; i++)
			{
				bytes[pos++] = (byte)(bestLevelBits & 0xff);
				bestLevelBits >>= 8;
			}

			bytes[pos++] = (byte)(bossStage ? 1 : 0);
			bytes[pos++] = (byte)(extraLifeGiven ? 1 : 0);
			int livesBits = lives;
			for(int i = 0; i < 4; i++)
			{
				bytes[pos++] = (byte)(livesBits & 0xff);
				livesBits >>= 8;
			}

			value = world;
			for(int i = 0; i < 4; i++)
			{
				bytes[pos++] = (byte)(value & 255L);
				value >>= 8;
			}

			bytes[pos++] = (byte)(RandomLevel.loaded ? 1 : 0);
			if(rs.getNumRecords() == 0)
				rs.addRecord(bytes, 0, pos);
			else
				rs.setRecord(1, bytes, 0, pos);
			rs.closeRecordStore();
		}
		catch(Exception e)
		{
			// On failure the store is closed if it had been opened.
			try
			{
				rs.closeRecordStore();
			} catch(Exception e2)
			{}
		}
	}

    static int selectedItem = -1;
    static int drawCount;
    static int rampSpeed;
    static int color;
    static int fontColor;
    static Image fontImageHi;
    static Image fontImageLo;

    /**
     * color fills drawLabel's boxes. fontColor only decides whether drawText uses the black glyph
     * strips (RGB 0) or the others.
     */
    public static void setColors(int bg, int fg) {
        color = bg;
        fontColor = fg;
    }

    /**
     * Also resets fontColor to -1, so later text uses the non-black strips until setFontColor.
     */
    public static void setColor(int bg) {
        color = bg;
        fontColor = -1;
    }

    public static void setFontColor(int fg) {
        fontColor = fg;
    }

    /**
     * Sums 1 + width for each glyph from '!' to 'z', 3 for a space, and 1 + width for the seven
     * accented letters. Example: three spaces measure 9.
     */
    static int textWidth(String s) {
        int w = 0;
        int accentIdx = -1;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c > ' ' && c <= 'z') {
                w += 1 + glyphWidths[c - 32 - 1];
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
        // The caller's clip is saved and restored at the end, because each glyph sets its own
        // clip.
        int clipX = backGraphics.getClipX();
        int clipTop = backGraphics.getClipY();
        int clipW = backGraphics.getClipWidth();
        int clipH = backGraphics.getClipHeight();
        int accentIdx = -1;
        int pad = 0;
        int len = s.length();
        // BOTTOM lifts the text by its 7-pixel height and VCENTER by 3. RIGHT and HCENTER shift it
        // left by all or half of textWidth.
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
                glyphOffsets[i] = (short) (glyphOffsets[i - 1] + glyphWidths[i - 1]);
            }
        }
        // All four glyph strips are loaded on the first call: images 22 and 23 for plain glyphs,
        // 31 and 32 for accented ones.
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
                // Each glyph is drawn by clipping a 7-pixel-high box of the glyph's width and
                // shifting the whole strip left by the glyph's offset.
                backGraphics.setClip(x, y,
                    accentIdx == -1 ? (int) glyphWidths[c] : accentWidths[accentIdx], 7);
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
                x += 1 + (accentIdx == -1 ? glyphWidths[c] : accentWidths[accentIdx]);
            }
        }
        backGraphics.setClip(clipX, clipTop, clipW, clipH);
    }

    public static void drawLabel(String s, int x, int y, int flags) {
        // The box spans the text width plus 2 pixels of margin. Its top and bottom rows are 1
        // pixel shorter on each side, which rounds the corners; the text is then drawn at the
        // adjusted position.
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
        // Compares squared distances, so no root is needed. The squares stay within int range for
        // the 2816 radius used here, whose square is 7,929,856.
        int dx = x1 - x2;
        int dy = y1 - y2;
        return dx * dx + dy * dy <= radius * radius;
    }
    static SpriteSet effectLayer;

    static void resetGame() {
        // Deletes the saved record and restores the starting values: slots 0 and 1 open, 100
        // credits, 10 lives, world 0. It runs when the confirm screen resets progress or the saved
        // version byte is not 2.
        try {
            RecordStore.deleteRecordStore("BlockBreaker");
            currentLevel = 0;
            difficulty = 0;
            flags = 0;
            flags |= 1;
            flags |= 2;
            credits = 100L;
            menuIndex = 0;
            bossStage = false;
            extraLifeGiven = false;
            noGameStarted = true;
            lives = 10;
            world = 0;
            for (int i = 0; i <= 13; i++) {
                unlockFlags[i] = false;
            }
            for (int i = 0; i < 50; i++) {
                giftFound[i] = false;
            }
            newGame = false;
            for (int i = 0; i < 5; i++) {
                giftHintShown[i] = false;
                worldWordFound[i] = false;
            }
            done = false;
            introShown = false;
            endingSeen = false;
            bestLevel = 0;
            currentLevel = 0;
            RandomLevel.loaded = false;
            cursor = worldToSlot(world);
        } catch (Exception e) {
            // ignored
        }
    }

    public static final int sign(int a) {
        // Zero counts as positive.
        return a >= 0 ? 1 : -1;
    }

    public static final int readUnsignedShort(byte[] buffer) {
        // Little-endian: bytes {0x34, 0x12} give 0x1234.
        return (buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8;
    }

    public static final int readUnsignedShortAt(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF) | (buffer[offset + 1] & 0xFF) << 8;
    }

    public static final int readInt(byte[] buffer) {
        // Little-endian 32-bit; a top byte of 0x80 or more yields a negative int.
        return (buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF) << 16 | (buffer[3] & 0xFF) << 24;
    }

    /**
     * Loads all 15 MIDI files (/0.mid to /14.mid) into players.
     * Missing files are quietly skipped.
     */
    static void loadSongs() {
        for (int i = 0; i < 15; i++) {
            try {
                // Looked up by absolute name through String's class. A player that stays null is
                // skipped by playSong's null check.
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
     * Plays the given song (0..14).
     * Stops the song that is playing, then starts the new one.
     *
     * @param songId  number 0-14
     * @param unused  has no effect
     */
    public static synchronized void playSong(int songId, int unused) {
        // Holding the class lock shares the monitor with run()'s duration check, which uses
        // songStartTime to stop the song after soundDurations[songId] ms. With keepPlaying false,
        // the current song is not stopped either.
        if (!keepPlaying) {
            return;
        }
        try {
            // stop the song that is playing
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

    static void drawWorldMap(int frame) {
        if (background == null) {
            background = loadImage(19);
        }
        // The map image sits 6 pixels down, with bands at the top and bottom for the slot texts.
        backGraphics.drawImage(background, 0, 6, 0);
        backGraphics.setColor(-9172847);
        backGraphics.fillRect(0, 0, 101, 8);
        backGraphics.fillRect(0, 70, 101, 10);
        drawCount = 0;
        for (int i = 0; i < 8; i++) {
            boolean visible = true;
            // Frame 0 marks an unlocked slot and 1 a locked one. Under the cursor, an unlocked
            // slot alternates frames 0 and 2 every two frames, and a locked one blinks off.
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
                backGraphics.drawImage(sprites[i].getFrame(0), px, py, 0);
            }
        }
    }

    static void openDialog(int target) {
        // Resets the dialog's step counter and its 10-frame key guard, then opens dialog screen 33
        // for target lines. The caller fills dialogLines afterwards.
        frameCount = 0;
        dialogStep = 0;
        dialogTarget = target;
        dirty = 1;
        state = 33;
    }

    /** Maps a world to its slot on the map. */
    static int worldToSlot(int level) {
        // Worlds 0-4 map to slots 0, 2, 4, 5 and 6; any other value maps to 0. giftGroup maps
        // these slots back.
        if (level == 0) return 0;
        if (level == 1) return 2;
        if (level == 2) return 4;
        if (level == 3) return 5;
        if (level == 4) return 6;
        return 0;
    }

    static void spawnExplosion(int kind, int ox, int oy) {
        // The centre moves up to 7 pixels up and left, and each of five particles lands within ±10
        // pixels of it.
        int x = ox - ((random.nextInt() % 8) << 8);
        int y = oy - ((random.nextInt() % 8) << 8);
        for (int i = 0; i < 5; i++) {
            Animation dlg = new Animation(SpriteSet.sets[9]);
            dlg.setPosition(x - 1280 + random.nextInt() % 2560, y - 1280 + random.nextInt() % 2560);
            addSprite(dlg);
        }
    }

    /**
     * Computes the ball speed, between 416+5*level and 848, from the bricks left.
     * In boss stages, tournaments and with the bonus tile it is the base value 768.
     * After a lost ball it ramps up again for up to 15 seconds.
     */
    static int ballSpeed() {
        // Base speed 416 plus 5 per level: level 20 gives 516.
        int startX = 416 + currentLevel * 5;
        if (!bossStage && !tournamentMode && !LevelGrid.hasBonusTile) {
            // normal play
            int blockFrac = LevelGrid.nonEmptyCount;
            // Once tiles are gone, 60 % of the removed count is also subtracted from the fraction,
            // so speed rises faster than the plain share of tiles left.
            if (blockFrac == LevelGrid.totalTileCount) {
                blockFrac = LevelGrid.nonEmptyCount;
            } else {
                blockFrac = LevelGrid.nonEmptyCount
                          - (LevelGrid.totalTileCount - LevelGrid.nonEmptyCount) * 6 / 10;
            }
            // Example: 40 tiles with 30 left at level 20 gives 30 − 6 = 24 and 848 − 332·24/40 =
            // 649.
            int maxX = 848 - (848 - startX) * blockFrac / LevelGrid.totalTileCount;
            if (maxX > 848) {
                maxX = 848;
            }
            // limit the rise per call
            if (maxX - lastSpeed > (848 - startX) / LevelGrid.totalTileCount && !speedRampUp) {
                maxX = lastSpeed + (848 - startX) / LevelGrid.totalTileCount;
                speedCapped = true;
            }
            int edgeDist = maxX - startX;
            speedStep = edgeDist / 25;
            if (!speedRampUp) {
                // recompute at most every 350 ms
                if (System.currentTimeMillis() - speedTime <= 350 && speedTime != 0) {
                    if (lastSpeed < startX) {
                        lastSpeed = startX;
                    }
                    return lastSpeed;
                }
                speedTime = System.currentTimeMillis();
                if (speedLevel != 0) {
                    maxX += speedLevel * 128;
                    if (maxX < startX) {
                        maxX = startX;
                    }
                    if (maxX > 848) {
                        maxX = 848;
                    }
                }
                lastSpeed = maxX;
                return maxX;
            }
            // ramping up after a lost ball
            if (speedTime == 0) {
                return startX;
            }
            int seconds = 1;
            if (speedTime != 0) {
                seconds = (int)((System.currentTimeMillis() - speedTime) / 1000L);
            }
            // During the ramp the speed is base plus speedStep per whole second. After 15 s the
            // ramp ends and normal computation resumes.
            if (seconds <= 15) {
                rampSpeed = seconds * speedStep + startX;
                lastSpeed = rampSpeed;
            } else {
                speedRampUp = false;
                speedTime = System.currentTimeMillis();
            }
            return rampSpeed;
        } else {
            // otherwise the fixed base value 768
            int fixedX = 768;
            if (speedLevel != 0) {
                fixedX += speedLevel * 128;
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

        sprites = new SpriteSet[8];
        loadResource("/ss");

        // Read sprite data from the “ss” resource file
        int bufferPos = 0;
        // Sprite sets 7-14 of /ss come from entries 14 onward, read in one block. For set k the
        // parts are entries 2k and 2k+1, so the first second part begins entryLengths[14] bytes
        // in.
        int diskPos   = entryLengths[14];
        int totalSize = 0;
        try {
            for (int i = 7; i <= 14; i++) totalSize += entryLengths[2 * i] + entryLengths[2 * i + 1];
            DataInputStream is = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
            is.skip(dataOffsets[14] + baseOffset);
            System.gc();
            dataBuffer = new byte[totalSize];
            is.readFully(dataBuffer);
            is.close();
            System.gc();
        } catch (Exception ex) {
            // ignored
        }

        // Each set's next start is its first part plus its second part; the buffer is released
        // afterwards.
        for (int i = 0; i <= 7; i++) {
            sprites[i] = new SpriteSet(7 + i);
            sprites[i].unpack(dataBuffer, bufferPos, diskPos, entryLengths[2 * (i + 7) + 1]);
            bufferPos += entryLengths[2 * (i + 7)] + entryLengths[2 * (i + 7) + 1];
            diskPos    = bufferPos + entryLengths[2 * (i + 7 + 1)];
        }
        dataBuffer = null;
        System.gc();
    }

    /** Maps a map slot (0-7) to its gift group index. */
    static int giftGroup(int slot) {
        // Slots 0, 2, 4, 5 and 6 map back to worlds 0-4. Slots 1, 3 and 7 give 5, 6 and 7, which
        // drawGiftInfo does not use for counting gifts; anything else gives 5.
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
        // Shows the slot name labels[25 + slot]. For world slots it also sets world through
        // giftGroup and counts that world's found gifts. Locked slots show fixed text and
        // labels[34].
        if ((flags & 1 << cursor) != 0) {
            setColor(-1097225);
            drawLabel(labels[25 + cursor], 50, 1, Graphics.HCENTER);
            if (cursor != 1 && cursor != 3 && cursor != 7) {
                int count = 0;
                world = giftGroup(cursor);
                for (int i = 0; i < 10; i++) {
                    if (giftFound[i + world * 10]) count++;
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

    /** Spawns three objects of the given type below the boss. */
    static void dropPrizes(int type) {
        // Kinds are passed to spawnBonus, which turns kind n into pickup type n − 1. The three
        // land 10 pixels left of, at, and 8 pixels right of the boss, at staggered heights below
        // it.
        spawnBonus(type, bossX - 2560, bossY + 3072 + 1024);
        spawnBonus(type, bossX,        bossY + 3072);
        spawnBonus(type, bossX + 2048, bossY + 3072 + 1792);
    }

    /**
     * Checks whether the paddle covers one of the beam's three positions (middle, left, right);
     * then it is hit (state 8192) and the boss goes to phase 3.
     */
    static void checkPaddleHit() {
        // The side beams are 45° diagonals: their x spread grows by the paddle's distance below
        // bossY + 2048. Example: a distance of 10 pixels (2560) puts them at bossX ± 19 pixels.
        int leftEdge  = bossX - 2304 - (player.y + 512 - (bossY + 2048));
        int rightEdge = bossX + 2304 + (player.y + 512 - (bossY + 2048));
        if (player.getLeft() <= bossX
                && player.getRight() >= bossX
            || player.getLeft() <= leftEdge
                && player.getRight() >= leftEdge
            || player.getLeft() <= rightEdge
                && player.getRight() >= rightEdge) {
            player.setState(8192);
            ballCount = 0;
            bossTimer = 0;
            bossPhase = 3;
        }
    }

    /** Spawns up to `count` extra balls copied from ball 0, at most 9 in total. */
    static void spawnBalls(int count, boolean attached) {
        // Clones ball 0 while fewer than 9 balls exist. Each clone gets dx jittered by −767 to 768
        // and an upward dy. Example: with 8 balls and count 2, only one is added.
        int maxBalls = 9;
        for (int i = 0; i < count && ballCount < maxBalls; i++) {
            balls[ballCount] = new Ball(balls[0]);
            balls[ballCount].dx = balls[0].dx + (768 - ((random.nextInt() & 4095) % 1536));
            balls[ballCount].dy = -Math.abs(balls[0].dy);
            balls[ballCount].normalizeSpeed();
            balls[ballCount].attached = attached;
            ballCount++;
        }
    }

    /** Raises the speed level (max 4) and applies the matching effect. */
    static void speedUp(Paddle p) {
        // sizeIndex also picks the paddle's width from paddleWidths, so index 4 means 30 pixels.
        // Each index sets its own paddle state.
        if (p.sizeIndex < 4) p.sizeIndex++;
        if (p.sizeIndex == 1) {
            p.setState(4096);
        } else if (p.sizeIndex == 2) {
            p.setState(128);
        } else if (p.sizeIndex == 3) {
            p.setState(1024);
        } else if (p.sizeIndex == 4) {
            p.setState(512);
        }
    }

    /** Lowers the speed level (min 0) and applies the matching effect. */
    static void slowDown(Paddle p) {
        // A decrement cannot produce 4, so only indices 0-3 set a state; at 0 the index stays 0
        // and state 32 is set again.
        if (p.sizeIndex > 0) p.sizeIndex--;
        switch (p.sizeIndex) {
            case 0: p.setState(32);   break;
            case 1: p.setState(64);   break;
            case 2: p.setState(2048); break;
            case 3: p.setState(256);  break;
        }
    }

    /** Speeds up one paddle and slows the other, depending on playerTurn. */
    static void updatePaddles() {
        // playerTurn is true after the player's paddle last returned the ball and false after the
        // rival's.
        if (playerTurn) {
            speedUp(player);
            slowDown(rivalPaddle);
        } else {
            speedUp(rivalPaddle);
            slowDown(player);
        }
    }

}
