import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable
{
	/* Engine variables */
	static Random random = new Random();
	static Graphics frontGraphics;
	static Image bufferImage;
	static Graphics bufferLargeGraphics;
	static Graphics backGraphics;
	static Image images[] = new Image[3];
	static String labels[];
	static String captions[];
	static Image logoImage;
	static Image downArrow;
	static int[] lanePositions =
	{
		15, 19, 22, 26, 30
	};
	static String texts[];
	
	/* Menu variables */
	static Resources currentScreen;
	static Resources activeState;
	static long now;
	static boolean newGame = true;
	
	static boolean introShown;
	static boolean finished2;
	static boolean awaitingAck;
	static int bestLevel;
	static int activeBonusCount;
	static boolean done;
	static long timeLeft;
	static int cursor;
	
	/* Game variables */
	static Resources bonusSource;
	static Bonus[] bonusSprites;
	static int bonusCount;
	
	static boolean useBonusImage[];
	static Bonus[] ballSprites;
	static int ballCount;
	static boolean cleared[];
	static boolean collected[];
	static boolean cleared2[];
	static Image fallingImage;
	static Image background;
	static int fallX;
	static int fallY;
	static int menuIndex;
	static int levelCounter;
	static LevelGrid levelMap;
	static int currentLevel;
	static boolean needsReset=true;
	static Player2 player;
	static Player2 secondPlayer;
	static int difficulty2;
    static int bestScore;
	static boolean extraLifeGiven;
	static boolean bonusMode;
	static int bestScore2;
	static int frameCounter;
	static Ball[] balls;
	static int ballCount2;
	static int flags;
	static Bonus animator;
	static int extraLives;
	static long credits;
	static long highScores[];
	static int difficulty=1;
	static boolean keepPlaying=true;
	static int levelCount;
	static int[] levelTimes;
	static int keyCode;
	static int comboCount;
	static String currentMessage;	
    static boolean bonusActive;
	static int lastKey=-1;
	static int lastSelected=-1;
	static long lastMultiplier;
	static int lastLives;
	static int lastFireTick;
	static boolean ballLaunched;
	static boolean autoMove;
	static long lastTime2;
    static int speedLevel;
	static long pauseStartTime;
	static boolean levelComplete;
	static boolean clearFrame = true;
	static boolean bossLanding;
	static boolean scoreBonusOn;
	static int dirty;
	static int state = 10;
	static int menuMode;
	static boolean hiddenFlag;
	static boolean firstRun = true;
	static Image backdrop;
	static Image subtitleImage;
	static int lastDrawnLevel = -1;
	static String popupText;
	static int popupTicks;
	static int popupColor;
	static boolean gameWasPaused;
	static int spawnCounter;
	static int musicState = 1;

	// The pack "/i" starts with a table of 16-bit offsets; an image spans from its offset to the next one.
	static Image loadImage(int idx)
	{
		InputStream is = null;
		byte[] data = null;
		int start = 0;
		int end = 0;
		try
		{
			is = random.getClass().getResourceAsStream("/i");
			is.skip(1L + idx * 2);
			start = (is.read() + is.read() * 256);
			int nextStart = (is.read() + is.read() * 256);
			is.skip(start - (1L + idx * 2) - 4);
			end = nextStart - start;
			data = new byte[end];
			is.read(data);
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
		if(backdrop == null)
			backdrop = loadImage(20);
		if(subtitleImage == null)
			subtitleImage = loadImage(21);
		if(firstRun)
		{
			for(int i = 0;i < 7;i++)
				if(labels[i] == null)
					labels[i] = "levels tester";
			setFontColor(0xffffffff);
			lastDrawnLevel = -1;
			firstRun = false;
		}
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
			drawLabel(labels[menuIndex].toLowerCase(), 70, 55, 33);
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
		if(paused)
		{
			if(state != 7)
			{
				pauseStartTime = System.currentTimeMillis();
				menuMode = state;
				dirty = 1;
				state = 7;
				menuIndex = 0;
			}
		} else
		{
			dirty = 1;
			state = menuMode;
			lastTime2 += System.currentTimeMillis() - pauseStartTime;
			now += System.currentTimeMillis() - pauseStartTime;
		}
	}

	protected void hideNotify()
	{
		saveRecords();
		if(state == 5)
		{
			menuMode = state;
			hiddenFlag = true;
			dirty = 1;
			state = 7;
		}
	}

	protected void showNotify()
	{
		hiddenFlag = false;
		dirty = 1;
	}

	public static void loadLevels()
	{
		try
		{
			InputStream is = random.getClass().getResourceAsStream("/levels.dat");
			byte[] b = new byte[2];
			is.read(b);
			levelCount = readUnsignedShort(b);
			levelTimes = new int[levelCount];
			b = new byte[4];
			for(int i = 0; i < levelCount; i++)
			{
				is.read(b);
				levelTimes[i] = readInt(b);
			}

			is.close();
		} catch(Exception e)
		{
			levelCount = levelCount;
		}
	}

	// Runs one loading step (0 to 5) for the given level, or all of them when the step is -1.
	protected static void setGameState(int id, int level)
	{
		if(level == 0 || level == -1)
		{
			needsReset = true;
			if(ballSprites != null)
			{
				for(int i = 0; i < ballCount; i++)
					ballSprites[i] = null;

			}
			ballCount = 0;
			animator = null;
			if(id > bestLevel && id < 50)
			{
				bestLevel = id;
				saveRecords();
			}
			if(id >= 50 && !bonusMode)
				if(id < 56 || id > 66)
					return;
		}
		if(level == 1 || level == -1)
		{
			levelComplete = false;
			autoMove = false;
			speedLevel = 0;
			comboCount = 0;
			Player2.powerMode = false;
			popupText = null;
			bonusCount = 0;
			ballCount2 = 0;
			bonusActive = false;
			bossLanding = false;
			timeLeft = 180000L;
			ballLaunched = false;
			activeBonusCount = 0;
			gameWasPaused = false;
			spawnCounter = 0;
			System.gc();
		}
		if(level == 2 || level == -1)
		{
			if(id < 50 || id >= 56 && id < 66)
				currentLevel = id;
			if(bonusMode)
			{
				if(cursor == 3)
				{
					drawLevelThumb(difficulty2, 0);
					id = 55 + difficulty2;
				} else
				{
					drawLevelThumb(id - 50, 0);
				}
				bestScore2 = 0;
				frameCounter = 0;
			} else
			if(id >= 56 && id < 66)
				drawLevelThumb(0, 1);
			else
				drawLevelThumb(id / 10, 1);
		}
		if(level == 3 || level == -1)
		{
			levelMap = new LevelGrid();
			LevelGrid.loadLevel(id);
		}
		if(level == 4 || level == -1)
		{
			player = new Player2(false);
			balls = new Ball[9];
			ballSprites = new Bonus[200];
			bonusSprites = new Bonus[20];
			balls[ballCount2] = new Ball(player.x, 17408, 256, 768);
			player.heldBall = balls[ballCount2++];
			keyCode = 0;
			levelCounter = 0;
			if(bonusMode)
			{
				if(secondPlayer == null)
				{
					secondPlayer = new Player2(true);
					secondPlayer.targetX = 1024;
					secondPlayer.addEffect(1);
				}
			}
			fallY = -1;
			lastLives = -1;
			lastFireTick = -1;
			lastMultiplier = -1L;
			lastLives = -1;
		}
		if(level == 5 || level == -1)
		{
			int imgIdx = 0;
			if(id >= 56 && id < 66)
				imgIdx = 0;
			else
				imgIdx = currentLevel / 10;
			fallingImage = Resources.getImage(1 + imgIdx, 0, currentLevel % 10);
			currentMessage = texts[317 + (id < 50 ? id : 0)];
		}
		dirty = 1;
	}

	static void showLoading()
	{
		lastKey = -1;
		lastSelected = -1;
		backGraphics.setClip(0, 0, 101, 80);
		backGraphics.setColor(0xff000000);
		backGraphics.fillRect(0, 0, 101, 80);
		setFontColor(0xffffffff);
		drawText(String.valueOf(String.valueOf(texts[126])).concat("..."), 51, 40, 3);
	}

	public static void drawLevelThumb(int level, int state)
	{
		if(state == 2)
			return;

		bufferLargeGraphics.setColor(0xff85287d);
		bufferLargeGraphics.fillRect(0, 0, 101, 80);
		bufferLargeGraphics.drawImage(loadImage(5 + level), 3, 3, 0);
		bufferLargeGraphics.setColor(0xffff65ff);
		bufferLargeGraphics.drawRect(2, 2, 67, 80);
		bufferLargeGraphics.setColor(0xffffffff);
		bufferLargeGraphics.drawRect(1, 1, 69, 80);
		bufferLargeGraphics.setColor(0xffff00de);
		bufferLargeGraphics.drawRect(0, 0, 71, 80);
		System.gc();
		frontGraphics.drawImage(bufferImage, 0, 0, 0);
	}


	static void addSprite(Bonus sprite)
	{
		int i = 0;
		int width = 0;
		if(ballCount > 50)
            return;
		sprite.active = true;
		ballSprites[ballCount++] = sprite;
	}

	static void drawSprites(Graphics g)
	{
		g.setClip(3, 3, 66, 77);
		for(int i = 0; i < ballCount; i++)
		{
			if(!ballSprites[i].finished)
			{
				if(ballSprites[i] != null)
					ballSprites[i].draw(g, 0, 0, 0, true, false);
				continue;
			}
			if(--ballCount <= 0)
				break;
			ballSprites[i] = ballSprites[ballCount];
			ballSprites[ballCount] = null;
			i--;
		}

		g.setClip(0, 0, 101, 80);
	}

    static void spawnBonus(int index, int posX, int posY)
	{
		if(index == 0 || index >= 30 || index == 21)
			return;

		if((posX - 1280) < 768)
			posX = 768;

		if((posX + 2560) >= 17664)
			posX = 14848;
		if(index == 29)
		{
			fallX = posX;
			fallY = posY;
			return;
		}
		if(bonusCount >= 19)
			return;
		Bonus pickup = new Bonus(bonusSource);
		if(index != 20)
			pickup.type = index - 1;
		else
			pickup.type = 1 + (random.nextInt() & 0xfff) % 13;
		pickup.setImageIndex(pickup.type);
		pickup.x = posX;
		pickup.y = posY;
		bonusSprites[bonusCount++] = pickup;
		activeBonusCount++;
	}

	static void drawFallingItem(Graphics g)
	{
		if(fallY > -1)
		{
			fallY += 350;
			if((player.status & 0x2000) != 0 || fallY >= player.getBottom())
			{
				fallY = -1;
			} else
			{
				int iw = fallingImage.getWidth();
				int ih = fallingImage.getHeight();
				if(fallX < player.getRight() && fallX + (iw << 8) > player.getLeft() && fallY + (ih << 8) > player.getTop())
				{
					playSong(0, 1);
					if(currentLevel < 50)
						cleared[currentLevel] = true;
					fallY = -1;
					popupText = currentMessage;
					popupColor = 0x80a010a0;
					popupTicks = 20;
					credits += 1500 * musicState;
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
			if(bonusSprites[i].y - 2048 > 20480)
			{
				if(--bonusCount <= 0)
					return;
				bonusSprites[i] = bonusSprites[bonusCount];
				bonusSprites[bonusCount] = null;
				i--;
			} else
			if((player.status & 0x2000) == 0 && bonusSprites[i].hits(player))
			{
				playSong(0, 1);
				if(!useBonusImage[bonusSprites[i].type])
				{
					popupText = texts[11 + bonusSprites[i].type];
					popupColor = 0x80000000;
					popupTicks = 20;
				}
				if(scoreBonusOn)
					credits += 300 * musicState;
				activeBonusCount--;
				switch(bonusSprites[i].type)
				{
				case 0:
					extraLives++;
					break;
				case 1:
					for(int j = 0; j < ballCount2; j++)
					{
						balls[j].speed += 128;
						balls[j].updateVelocity();
					}
					speedLevel++;
					break;
				case 2:
					for(int j = 0; j < ballCount2; j++)
					{
						balls[j].speed -= 128;
						balls[j].updateVelocity();
					}
					speedLevel--;
					break;
				case 3:
					player.addEffect(2);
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
					for(int j = 0; j < ballCount2; j++)
					{
						balls[j].effect = 1536;
						balls[j].effectTime = 768;
					}

					break;
				case 8:
					player.addEffect(16);
					Player2.powerMode = true;
					popupText = texts[204];
					popupTicks = 80;
					break;
				case 9:
					bonusActive = true;
					dirty = 1;
					break;
				case 10:
					player.addEffect(16384);
					break;
				case 11:
					if(scoreBonusOn)
						credits += 500;
					break;
				case 12:
					for(int j = 0; j < ballCount2; j++)
					{
						balls[j].effect = 1537;
						balls[j].effectTime = 768;
					}

					break;
				case 13:
					player.addEffect(8);
					break;
				}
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
		InputStream is = null;
		byte[] b;
		int count;
		try
		{
			is = file.getClass().getResourceAsStream(file);
			b = new byte[2];
			is.read(b);
			count = readUnsignedShort(b);
			texts = new String[count];
			for(int i = 0; i < count; i++)
			{
				b = new byte[2];
				is.read(b);
				int length = readUnsignedShortAt(b, 0);
				b = new byte[length];
				is.read(b);
				StringBuffer sb = new StringBuffer();
				sb.setLength(length);
				for(int j = 0; j < length; j++)
					sb.setCharAt(j, (char)(b[j] & 0xff));

				texts[i] = sb.toString();
			}

			is.close();
		} catch(Exception e)
		{}
		is = null;
		file = null;
	}

	static void updateHighScores()
	{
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
		byte[] bytes = new byte[500];
		try
		{
			RecordStore rs = RecordStore.openRecordStore("BlockBreaker",true);
			if(rs.getNumRecords() > 0)
			{
				rs.getRecord(1, bytes, 0);
				int i2 = 0;
				if(bytes[i2++] != 2)
				{
					rs.closeRecordStore();
					resetGame();
					return;
				}
				currentLevel = bytes[i2++];
				difficulty = bytes[i2++];
				keepPlaying = bytes[i2++] != 0;
				flags = 0;
				for(int i = 0; i < 4; i++)
					flags |= (bytes[i2++] & 0xff) << 8 * i;

				for(int i = 0; i < 4; i++)
					credits |= (bytes[i2++] & 0xff) << 8 * i;

				for(int i = 0; i <= 13; i++)
                    useBonusImage[i] = bytes[i2++] != 0;

				for(int i = 0; i < 10; i++)
					highScores[i] = 0L;

				// Scores are stored low byte first.
				for(int i = 0; i < 10; i++)
				{
					for(int j = 0; j < 4; j++)
						highScores[i] |= (long)(bytes[i2++] & 0xff) << 8 * j;

				}

				for(int i = 0; i < 50; i++)
					cleared[i] = bytes[i2++] != 0;

				newGame = bytes[i2++] != 0;
				clearFrame = bytes[i2++] != 0;
				for(int i = 0; i < 5; i++)
				{
					collected[i] = bytes[i2++] != 0;
					cleared2[i] = bytes[i2++] != 0;
				}

				done = bytes[i2++] != 0;
				introShown = bytes[i2++] != 0;
				finished2 = bytes[i2++] != 0;
				bestLevel = 0;
				for(int i = 0; i < 4; i++)
					bestLevel |= (bytes[i2++] & 0xff) << 8 * i;

				bonusMode = bytes[i2++] != 0;
				extraLifeGiven = bytes[i2++] != 0;
				extraLives = 0;
				for(int i = 0; i < 4; i++)
					extraLives |= (bytes[i2++] & 0xff) << 8 * i;

				bestScore = 0;
				for(int i = 0; i < 4; i++)
					bestScore |= (bytes[i2++] & 0xff) << 8 * i;

				LevelsFlag.unlocked = bytes[i2++] != 0;
			}
			rs.closeRecordStore();
		}
		catch(Exception e)
		{}
	}

	static void saveRecords()
	{
		byte[] bytes = new byte[500];
		int i2 = 0;
    	long l = credits;
		int flags3 = flags;
		int bestLevel3 = bestLevel;

		bytes[i2++] = 2;
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("BlockBreaker", true);
			bytes[i2++] = (byte)currentLevel;
			bytes[i2++] = (byte)difficulty;
			bytes[i2++] = (byte)(keepPlaying ? 1 : 0);
			for(int i = 0; i < 4; i++)
			{
				bytes[i2++] = (byte)(flags3 & 0xff);
				flags3 >>= 8;
			}

			for(int i = 0; i < 4; i++)
			{
				bytes[i2++] = (byte)(int)(l & 255L);
				l >>= 8;
			}

			for(int i = 0; i <= 13; i++)
				bytes[i2++] = (byte)(useBonusImage[i] ? 1 : 0);

			for(int i = 0; i < 10; i++)
			{
				long l2 = highScores[i];
				for(int j = 0; j < 4; j++)
				{
					bytes[i2++] = (byte)(int)(l2 & 255L);
					l2 >>= 8;
				}

			}

			for(int i = 0; i < 50; i++)
				bytes[i2++] = (byte)(cleared[i] ? 1 : 0);

			bytes[i2++] = (byte)(newGame ? 1 : 0);
			bytes[i2++] = (byte)(clearFrame ? 1 : 0);
			for(int i = 0; i < 5; i++)
			{
				bytes[i2++] = (byte)(collected[i] ? 1 : 0);
				bytes[i2++] = (byte)(cleared2[i] ? 1 : 0);
			}

			bytes[i2++] = (byte)(done ? 1 : 0);
			bytes[i2++] = (byte)(introShown ? 1 : 0);
			bytes[i2++] = (byte)(finished2 ? 1 : 0);
			for(int i = 0; i < 4; i++)
			{
				bytes[i2++] = (byte)(bestLevel3 & 0xff);
				bestLevel3 >>= 8;
			}

			bytes[i2++] = (byte)(bonusMode ? 1 : 0);
			bytes[i2++] = (byte)(extraLifeGiven ? 1 : 0);
			int bp4 = extraLives;
			for(int i = 0; i < 4; i++)
			{
				bytes[i2++] = (byte)(bp4 & 0xff);
				bp4 >>= 8;
			}

			l = bestScore;
			for(int i = 0; i < 4; i++)
			{
				bytes[i2++] = (byte)(int)(l & 255L);
				l >>= 8;
			}

			bytes[i2++] = (byte)(LevelsFlag.unlocked ? 1 : 0);
			if(rs.getNumRecords() == 0)
				rs.addRecord(bytes, 0, i2);
			else
				rs.setRecord(1, bytes, 0, i2);
			rs.closeRecordStore();
		}
		catch(Exception e)
		{}
	}

}
