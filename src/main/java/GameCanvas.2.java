import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {

   static Random random = new Random();
   static Font font = Font.getFont(0, 1, 8);
   static Image bufferSmall;
   static Graphics frontGraphics;
   static Image backdropImage;
   static Graphics bufferLargeGraphics;
   static Graphics backGraphics;
   static int timeWidth;
   static Image images[] = new Image[3];
   static int loadStep = -1;
   static int frameTick;
   static String labels2[];
   static String hintTexts[];
   static Image logoImage;
   static Image downArrow;
   static int lanePositions[] = {
      15, 19, 22, 26, 30
   };
   static int spawnPoints[][] = {
      {
         48, 13
      }, {
         12, 10
      }, {
         33, 28
      }, {
         2, 29
      }, {
         17, 51
      }, {
         50, 51
      }, {
         78, 44
      }, {
         81, 18
      }
   };
   static int boxPositions[][] = {
      {
         48, 55
      }, {
         83, 42
      }, {
         68, 11
      }, {
         28, 11
      }, {
         13, 43
      }
   };
   static String labels[];
   static Resources currentScreen;
   static Resources activeState;
   static Resources brickSprite;
   static Resources enemyLayer;
   static Resources cursorSprite;
   static int letterWidths[];
   static boolean showIntro = true;
   static boolean optionFlag = true;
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
   static boolean finished2;
   static boolean achievementShown;
   static boolean awaitingAck;
   static int bestLevel;
   static String choiceLabels[];
   static int choiceSlot;
   static int reward;
   static int activeBonusCount;
   static boolean done;
   static long elapsedTime;
   static long elapsed;
   static int selectionTick;
   static int cursor;
   static Resources currentSprite;
   static Dialog bonusSprites[];
   static int bonusCount;
   static boolean unlockFlags[];
   static boolean cleared[];
   static boolean collected[];
   static boolean cleared2[];
   static Image fallingImage;
   static Image background;
   static Image titleImage;
   static int fallX;
   static int fallY;
   static Resources homeSprite;
   static int cameraY;
   static int frameCount;
   static LevelGrid levelMap;
   static int currentLevel;
   static int messageTimer;
   static Player2 player;
   static int bossDelays[] = {
      8, 7, 7, 6, 6
   };
   static int difficulty2;
   static boolean musicOn;
   static int bestScore;
   static boolean extraLifeGiven;
   static boolean bonusMode;
   static boolean finished;
   static Ball balls[];
   static int ballCount2;
   static int flags;
   static Image digitImage;
   static Image logoImage2;
   static int bricksDestroyed;
   static long credits;
   static long highScores[];
   static boolean keepPlaying = true;
   static boolean hasBonus;
   static int exitRequested;
   static int afterDialogState = 5;
   static int streak;
   static String dialogLines[] = new String[3];
   static int dialogStep;
   static int dialogTarget;
   static Image portrait;
   static boolean returnToMenu;
   static int comboCount;
   static String currentMessage;
   static boolean bonusActive;
   static int lastKey = -1;
   static int lastSelected = -1;
   static boolean highlighted;
   static boolean needRepaint;
   static boolean ballLaunched;
   static StringBuffer lines[] = new StringBuffer[7];
   static int resultType;
   static boolean cameraFollow;
   static Image popupImage;
   static boolean clearScreen = true;
   static boolean resultPending;
   static boolean levelRetry;
   static int keyPressed;
   static int dirty;
   static int state;
   static int menuTarget;
   static boolean dialogOpen;
   static int animFrame2;
   static int sessionTick;
   static Image hatImage;
   static int animStage;
   static String resourcePath;
   static int dataOffsets[];
   static int baseOffset;
   static int entryLengths[];
   static byte dataBuffer[];
   static int dataPos;
   static int dataNext;
   static Image backdrop;
   static int subIndex;
   static int itemCoords[];
   static Image homeIcon;
   static Image nextIcon;
   static int musicState;
   static {
      state = 10;
      animStage = -1;
      itemCoords = new int[15];
      musicState = 1;
   }

   static void drawScreen(Graphics graphics) {
      backGraphics = graphics;
      animFrame2 = animFrame2 + 1 & 0xff;
      if (credits > 0x5f5e0ffL)
         credits = 0x5f5e0ffL;
      if (bricksDestroyed > 99)
         bricksDestroyed = 99;
      if (++frameTick > 128) {
         for (int j1 = 0; j1 < ballCount2; j1++)
            if (player != null && balls[j1] != player.heldBall)
               balls[j1].dx += 64;

         frameTick = 0;
      }
      switch (state) {
      default:
         break;

      case 10: // '\n'
         graphics.setClip(0, 0, 101, 80);
         graphics.setColor(0xffffff);
         graphics.fillRect(0, 0, 101, 80);
         loadLevels();
         hatImage = loadImage(10);
         state = 36;
         // fall through
      case 36: // '$'
         animStage++;
         drawAnim();
         if (animStage > 43) {
            hatImage = null;
            System.gc();
            state = 12;
         }
         break;

      case 12: // '\f'
      {
         loadStep++;
         int i = 16;
         switch (loadStep) {
         case 0: // '\0'
            Player2.slotX = new int[4];
            Player2.slotY = new int[4];
            Player2.slotState = new int[4];
            Player2.slotTimer = new int[4];
            timeWidth = font.stringWidth("0:00") + 7;
            initStars();
            bufferSmall = Image.createImage(72, 63);
            backdropImage = Image.createImage(72, 80);
            frontGraphics = bufferSmall.getGraphics();
            bufferLargeGraphics = backdropImage.getGraphics();
            cleared = new boolean[50];
            collected = new boolean[5];
            cleared2 = new boolean[5];
            for (int l1 = 0; l1 < 50; l1++)
               cleared[l1] = false;

            // fall through
         case 1: // '\001'
            loadLevels();
            unlockFlags = new boolean[23];
            highScores = new long[10];
            loadRecords();
            playSong(14, 1);
            break;

         case 2: // '\002'
            Resources.load("/ss");
            break;

         case 3: // '\003'
         case 4: // '\004'
         case 5: // '\005'
         case 6: // '\006'
         case 7: // '\007'
            break;

         case 8: // '\b'
            loadTexts("/strings.str");
            labels2 = new String[7];
            labels2[0] = labels[0];
            labels2[1] = clearScreen ? labels[1] : labels[2];
            labels2[2] = labels[228];
            labels2[3] = labels[8];
            labels2[4] = labels[9];
            labels2[5] = labels[140];
            labels2[6] = labels[10];
            hintTexts = new String[4];
            hintTexts[0] = labels[142];
            hintTexts[1] = labels[143];
            hintTexts[2] = labels[144];
            hintTexts[3] = labels[145];
            cameraY = 0;
            break;

         case 9: // '\t'
            levelMap = null;
            break;

         case 10: // '\n'
            Resources.sets = new Resources[12];
            for (int i1 = 0; i1 < 12; i1++)
               Resources.sets[i1] = new Resources(i1);

            System.gc();
            break;

         case 11: // '\013'
            loadResource("/s");
            break;

         case 12: // '\f'
            int k = 0;
            try {
               for (int j1 = 0; j1 < 12; j1++)
                  k += entryLengths[2 * j1] + entryLengths[2 * j1 + 1];

               InputStream inputstream = resourcePath.getClass().getResourceAsStream(resourcePath);
               inputstream.skip(dataOffsets[0] + baseOffset);
               System.gc();
               dataNext = entryLengths[0];
               dataBuffer = new byte[k];
               inputstream.read(dataBuffer);
               inputstream.close();
               inputstream = null;
               System.gc();
            } catch (Exception _ex) {
            }
            break;

         default:
            int j = loadStep - 13 + 0;
            if (j < 12) {
               Resources.sets[j].unpack(dataBuffer, dataPos, dataNext, entryLengths[2 * j + 0 + 1]);
               dataPos = dataPos + entryLengths[2 * j + 0] + entryLengths[2 * j + 0 + 1];
               dataNext = dataPos + entryLengths[2 * (j + 1) + 0];
               break;
            }
            j -= 12;
            if (j == 0) {
               dataBuffer = null;
               System.gc();
               break;
            }
            if (j == 2) {
               System.gc();
               currentSprite = Resources.sets[10];
               homeSprite = Resources.sets[6];
               bricksDestroyed = 10;
               homeIcon = loadImage(13);
               nextIcon = loadImage(14);
               Resources.prepare();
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
         drawProgressBar(graphics, 100 * loadStep / 32, 77);
         if (state == 20) {
            images[0] = null;
            images[1] = null;
            images[2] = null;
            System.gc();
         }
         break;
      }

      case 13: // '\r'
         state = 20;
         break;

      case 14: // '\016'
         lastKey = -1;
         lastSelected = -1;
         graphics.setColor(0);
         graphics.clipRect(0, 0, 101, 80);
         graphics.fillRect(0, 0, 101, 80);
         if (messageTimer < 0)
            messageTimer = bonusMode ? 50 + bestScore : currentLevel;
         if (cameraY == 0) {
            drawProgressBar(graphics, 5, 46);
            setGameState(messageTimer, 0);
            cameraY++;
         } else
         if (cameraY == 1) {
            drawProgressBar(graphics, 25, 46);
            setGameState(messageTimer, 1);
            cameraY++;
         } else
         if (cameraY == 2) {
            drawProgressBar(graphics, 45, 46);
            setGameState(messageTimer, 2);
            cameraY++;
         } else
         if (cameraY == 3) {
            drawProgressBar(graphics, 65, 46);
            setGameState(messageTimer, 3);
            cameraY++;
         } else
         if (cameraY == 4) {
            currentSprite = Resources.sets[10];
            homeSprite = Resources.sets[6];
            drawProgressBar(graphics, 85, 46);
            setGameState(messageTimer, 4);
            cameraY++;
         } else
         if (cameraY == 5) {
            System.gc();
            setGameState(messageTimer, 5);
            state = 5;
            needRepaint = true;
            cameraY = 0;
            drawProgressBar(graphics, 100, 46);
            saveRecords();
            playSong(13, 1);
         }
         break;

      case 5: // '\005'
         drawGameplay(graphics);
         break;

      case 7: // '\007'
         highlighted = true;
         if (frameCount % 10 == 0)
            System.gc();
         lastSelected = 154;
         pendingKey = -1;
         if (dirty > 0) {
            dirty = 0;
            needRepaint = true;
            graphics.drawImage(backdropImage, 0, 0, 0);
            drawHud();
            LevelGrid.render(graphics);
            for (int k1 = 0; k1 < ballCount2; k1++)
               balls[k1].paint(graphics);

            for (int l1 = 0; l1 < bonusCount; l1++)
               if (bonusSprites != null)
                  bonusSprites[l1].draw(graphics, false);

            if (fallY > -1 && fallingImage != null)
               graphics.drawImage(fallingImage, fallX >> 8, fallY >> 8, 0);
            if (bonusMode) {
               paintScreen(0);
               paintScreen(1);
            }
            if (balls[0] != null && balls[0].active)
               balls[0].paint(graphics);
            player.draw(graphics, false);
            if (bonusActive)
               drawGroundLines(graphics);
            frameCount++;
            String s1 = "";
            if (cameraY == 1)
               s1 = keepPlaying ? labels[202] : labels[203];
            if (logoImage == null)
               logoImage = loadImage(27);
            if (downArrow == null)
               downArrow = loadImage(28);
            backGraphics.drawImage(logoImage, 35, 54, 33);
            backGraphics.drawImage(downArrow, 35, 63, 17);
            if (cameraY >= 0 && cameraY <= 3) {
               setColor(-1303574);
               drawLabel((new StringBuilder()).append(hintTexts[cameraY]).append(s1).toString(), 36, 55, 1);
            } else {
               cameraY = 0;
            }
         }
         if (frameCount % 4 < 2) {
            int blink = 3;
         } else {
            int blink = 0;
         }
         if (handleSelection(4)) {
            dirty = 1;
            if ((keyPressed & 0x400000) != 0)
               cameraY = 0;
            switch (cameraY) {
            case 0: // '\0'
               needRepaint = true;
               highlighted = false;
               setPaused(false);
               break;

            case 1: // '\001'
               keepPlaying = !keepPlaying;
               break;

            case 2: // '\002'
               highlighted = false;
               showLoading();
               labels2[1] = clearScreen ? labels[1] : labels[2];
               cameraY = 1;
               dirty = 1;
               state = 13;
               break;

            case 3: // '\003'
               if (pendingKey == -1) {
                  confirmYes = false;
                  dirty = 1;
                  state = 40;
                  confirmReturn = 7;
               }
               break;
            }
         }
         if ((keyPressed & 0x400000) != 0)
            setPaused(false);
         break;

      case 8: // '\b'
         if (dirty > 0) {
            dirty = 0;
            LevelGrid.render(graphics);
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
            if (cameraY == 0) {
               drawLabel(labels[39], 40, top + 16, 8);
               drawText(labels[40], 60, top + 16, 4);
            } else {
               drawText(labels[39], 40, top + 16, 8);
               drawLabel(labels[40], 60, top + 16, 4);
            }
         }
         if ((keyPressed & 0x804) != 0) {
            playSong(7, 1);
            dirty = 1;
            if (cameraY == 1)
               cameraY = 0;
            else
               cameraY = 1;
         }
         if ((keyPressed & 0x2008) != 0) {
            playSong(7, 1);
            dirty = 1;
            if (cameraY == 1)
               cameraY = 0;
            else
               cameraY = 1;
         }
         if ((keyPressed & 0x201010) != 0) {
            playSong(8, 1);
            dirty = 1;
            if (cameraY == 1) {
               state = 13;
            } else {
               bricksDestroyed = 10;
               messageTimer = -1;
               cameraY = 0;
               state = 14;
            }
            saveRecords();
         }
         break;

      case 15: // '\017'
         lastSelected = 253;
         if (System.currentTimeMillis() - elapsed > 0L && System.currentTimeMillis() - elapsed <= 3000L && dirty > 0) {
            dirty = 0;
            drawPanel(0, 0, 97, 76);
            int i2 = 16 + (!ballLaunched ? 8 : 0) + (reward == 0 && hasBonus ? 8 : 0);
            if (currentLevel <= 50) {
               if (cleared[currentLevel])
                  i2 += 24;
               else
                  i2 += 8;
            }
            i2 = 2 + (80 - i2) / 2;
            drawText(labels[148], 51, i2, 1);
            i2 += 8;
            if (!ballLaunched) {
               drawText(labels[150], 51, i2, 1);
               i2 += 8;
            }
            drawText((new StringBuilder()).append(labels[205]).append("$").append(credits).toString(), 51, i2, 1);
            i2 += 8;
            if (reward == 0 && hasBonus) {
               drawText(labels[146], 51, i2, 1);
               i2 += 8;
            }
            if (currentLevel <= 50 && !Levels.customMode) {
               if (cleared[currentLevel]) {
                  drawText(labels[151], 51, i2, 1);
                  i2 += 8;
                  drawText(currentMessage, 51, i2, 1);
                  i2 += 8;
                  graphics.drawImage(fallingImage, (101 - fallingImage.getWidth()) / 2, i2, 0);
                  i2 += fallingImage.getHeight() + 1;
               } else {
                  drawText(labels[152], 51, i2, 1);
                  i2 += 8;
               }
            }
         }
         if (System.currentTimeMillis() - elapsed > 3000L && System.currentTimeMillis() - elapsed <= 7000L) {
            if ((int)(System.currentTimeMillis() - elapsed) > 0) {
               int l2 = 10000;
               if (elapsedTime - l2 >= 0L) {
                  elapsedTime -= l2;
                  credits += 100L;
               } else {
                  int i1 = (int)(elapsedTime / 1000L);
                  credits += 10 * i1;
                  elapsedTime = 0L;
               }
            }
         } else
         if (System.currentTimeMillis() - elapsed > 7000L) {
            credits += (elapsedTime / 10000L) * 100L;
            elapsedTime = 0L;
         }
         if (dirty > 0) {
            dirty = 0;
            LevelGrid.render(graphics);
            drawPanel(0, 0, 97, 76);
            int j2 = 16 + (!ballLaunched ? 8 : 0) + (reward == 0 && hasBonus ? 8 : 0);
            if (currentLevel <= 50) {
               if (cleared[currentLevel])
                  j2 += 24;
               else
                  j2 += 8;
            }
            j2 = 2 + (80 - j2) / 2;
            drawText(labels[148], 50, j2, 1);
            j2 += 8;
            if (!ballLaunched) {
               drawText(labels[150], 50, j2, 1);
               j2 += 8;
            }
            drawText((new StringBuilder()).append(labels[205]).append(credits).toString(), 50, j2, 1);
            j2 += 8;
            if (reward == 0 && hasBonus) {
               drawText(labels[146], 50, j2, 1);
               j2 += 8;
            }
            if (currentLevel <= 50) {
               if (cleared[currentLevel]) {
                  drawText(labels[151], 50, j2, 1);
                  j2 += 8;
                  drawText(currentMessage, 50, j2, 1);
                  j2 += 8;
                  graphics.drawImage(fallingImage, 45, j2, 0);
                  j2 += 12;
               } else {
                  drawText(labels[152], 50, j2, 1);
                  j2 += 8;
               }
            }
         }
         if ((keyPressed & 0x201010) != 0) {
            int k2 = (int)(elapsedTime / 1000L);
            credits += 10 * k2;
            elapsedTime = 0L;
            showLoading();
            state = 52;
         }
         break;

      case 20: // '\024'
         pendingKey = -1;
         if (keyPressed != 0);
         lastKey = -1;
         lastSelected = 154;
         drawLevelSelect();
         if (handleSelection(7)) {
            if ((keyPressed & 0x400000) != 0) {
               cameraY = 0;
            } else {
               sessionTick = 0;
               backdrop = null;
               logoImage = null;
               downArrow = null;
               switch (cameraY) {
               case 0: // '\0'
                  cameraY = 0;
                  bonusMode = false;
                  Levels.customMode = false;
                  selectionTick = -1;
                  dirty = 1;
                  state = 21;
                  showLoading();
                  elapsedTime = 0x2bf20L;
                  musicState = 1;
                  break;

               case 4: // '\004'
                  cameraY = 0;
                  dirty = 1;
                  state = 24;
                  showLoading();
                  break;

               case 3: // '\003'
                  subIndex = -1;
                  dirty = 1;
                  state = 23;
                  showLoading();
                  break;

               case 5: // '\005'
                  subIndex = -1;
                  dirty = 1;
                  state = 43;
                  showLoading();
                  break;

               case 2: // '\002'
                  cameraY = 0;
                  dirty = 1;
                  state = 47;
                  showLoading();
                  break;

               case 6: // '\006'
                  if (pendingKey == -1) {
                     confirmYes = false;
                     dirty = 1;
                     state = 40;
                     confirmReturn = 20;
                  }
                  break;

               case 1: // '\001'
                  Levels.customMode = false;
                  finished = false;
                  loadRecords();
                  if (bestScore > 4) {
                     difficulty2 = bestScore - 5;
                     bonusMode = true;
                     finished = true;
                     musicOn = true;
                     cursor = 3;
                  }
                  if (!introShown) {
                     subIndex = -1;
                     dirty = 1;
                     state = 34;
                     introShown = true;
                     saveRecords();
                     showLoading();
                     break;
                  }
                  messageTimer = -1;
                  cameraY = 0;
                  state = 14;
                  break;
               }
            }
            keyPressed = 0;
         }
         break;

      // level select
      case 21: // '\025'
      {
         lastKey = 153;
         lastSelected = 154;
         int j3 = 0;
         selectionTick++;
         if (cursor < 0)
            cursor = 7;
         else if (cursor > 7)
            cursor = 0;
         drawLockScreen(selectionTick);
         graphics.setClip(0, 0, 101, 80);
         drawWorldMap();
         if ((keyPressed & 0x201010) != 0) {
            if ((flags & 1 << cursor) != 0) {
               if (cursor == 1) {
                  dirty = 1;
                  state = 37;
                  showIntro = true;
                  optionFlag = false;
                  drawLevelThumb(0, 2);
                  break;
               }
               if (cursor == 7) {
                  bonusMode = false;
                  Levels.customMode = true;
                  finished = false;
                  messageTimer = -1;
                  cameraY = 0;
                  state = 14;
                  break;
               }
               if (cursor == 3) {
                  dirty = 1;
                  state = 48;
                  musicOn = true;
                  break;
               }
               playSong(8, 1);
               background = null;
               cameraY = 0;
               finished = false;
               bonusMode = false;
               musicOn = true;
               Levels.customMode = false;
               currentLevel = bestScore * 10;
               dirty = 1;
               state = 51;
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
         if ((keyPressed & 0x804) != 0) {
            playSong(7, 1);
            cursor--;
         }
         if ((keyPressed & 0x2008) != 0) {
            playSong(7, 1);
            cursor++;
         }
         if ((keyPressed & 0x400000) != 0) {
            playSong(8, 1);
            showLoading();
            cameraY = 1;
            dirty = 1;
            state = 20;
            background = null;
         }
         break;
      }

      case 23: // '\027'
         if (subIndex < 0) {
            subIndex = 0;
            dirty = 1;
            itemCoords[subIndex] = layoutPage(labels[245], 0, 95, 62, 0);
         }
         if ((keyPressed & 0x201000) != 0) {
            subIndex++;
            dirty = 1;
            itemCoords[subIndex] = layoutPage(labels[245], itemCoords[subIndex - 1], 95, 62, 0);
            if (itemCoords[subIndex] < 0) {
               showLoading();
               cameraY = 1;
               dirty = 1;
               state = 20;
               keyPressed = 0;
               break;
            }
         } else
         if ((keyPressed & 0x400000) != 0) {
            dirty = 1;
            if (subIndex <= 0) {
               showLoading();
               cameraY = 1;
               dirty = 1;
               state = 20;
               return;
            }
            subIndex--;
            if (subIndex == 0)
               itemCoords[subIndex] = layoutPage(labels[245], 0, 95, 62, 0);
            else
               itemCoords[subIndex] = layoutPage(labels[245], itemCoords[subIndex - 1], 95, 62, 0);
         }
         lastKey = 153;
         lastSelected = subIndex != 2 ? 253 : 10;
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

      case 24: // '\030'
         lastKey = 153;
         if (cameraY < 3)
            lastSelected = 253;
         else
            lastSelected = 10;
         if (dirty > 0) {
            dirty = 0;
            graphics.setColor(-6539108);
            graphics.fillRect(0, 0, 101, 80);
            if (cameraY == 0) {
               setColor(0xff0000ff);
               drawLabel(labels[157], 50, 10, 1);
               drawText(labels[158], 50, 18, 1);
               drawText(labels[159], 50, 26, 1);
               drawText(labels[160], 50, 39, 1);
               drawText((new StringBuilder()).append(labels[161]).append(" ").append(((MIDlet) cMIDlet.instance).getAppProperty("MIDlet-Version")).toString(), 50, 47, 1);
               drawText(labels[162], 50, 55, 1);
            } else
            if (cameraY == 1) {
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
            if (cameraY == 2) {
               setColor(0xff0000ff);
               drawLabel(labels[169], 50, 3, 1);
               drawText(labels[170], 50, 12, 1);
               drawText(labels[243], 50, 20, 1);
               drawText(labels[244], 50, 28, 1);
               drawLabel(labels[171], 50, 41, 1);
               drawText(labels[172], 50, 50, 1);
               drawText(labels[233], 50, 58, 1);
            } else
            if (cameraY == 3) {
               setColor(0xff0000ff);
               drawLabel(labels[173], 50, 3, 1);
               drawText(labels[174], 50, 12, 1);
               int j4 = 24;
               setColor(0xff0000ff);
               drawLabel(labels[234], 50, j4, 1);
               j4 += 9;
               drawText(labels[248], 50, j4, 1);
               j4 += 8;
               drawText(labels[249], 50, j4, 1);
               j4 += 8;
               drawText(labels[250], 50, j4, 1);
               j4 += 8;
               drawText(labels[254], 50, j4, 1);
               j4 += 8;
               drawText(labels[255], 50, j4, 1);
               j4 += 8;
            }
         }
         if (keyPressed != 0) {
            dirty = 1;
            if ((keyPressed & 0x400000) != 0)
               cameraY--;
            else
               cameraY++;
            if (cameraY == 4 || cameraY == -1) {
               showLoading();
               cameraY = 1;
               dirty = 1;
               state = 20;
               keyPressed = 0;
            }
         }
         break;

      case 27: // '\033'
         lastKey = -1;
         lastSelected = 156;
         if (finished) {
            if (dirty > 0 && !resultPending) {
               dirty = 0;
               LevelGrid.render(graphics);
               int k4 = 3 + drawPanel(0, 0, 90, 40);
               drawText((new StringBuilder()).append(labels[214]).append("!!!").toString(), 50, k4, 1);
               k4 += 13;
               drawText(labels[215], 50, k4, 1);
               setColor(-578561);
               if (cameraY == 0) {
                  drawLabel(labels[39], 40, k4 + 8, 8);
                  drawText(labels[40], 60, k4 + 8, 4);
               } else {
                  drawText(labels[39], 40, k4 + 8, 8);
                  drawLabel(labels[40], 60, k4 + 8, 4);
               }
            }
            if ((keyPressed & 0x804) != 0) {
               dirty = 1;
               playSong(7, 1);
               cameraY = 0;
            }
            if ((keyPressed & 0x2008) != 0) {
               dirty = 1;
               playSong(7, 1);
               cameraY = 1;
            }
            if ((keyPressed & 0x201010) != 0 || resultPending) {
               lastKey = -1;
               lastSelected = -1;
               dirty = 1;
               playSong(8, 1);
               if (cameraY == 1) {
                  state = 13;
                  break;
               }
               messageTimer = 50 + bestScore;
               cameraY = 0;
               state = 14;
            }
            break;
         }
         if (bestScore != 4) {
            if (dirty > 0 && !resultPending) {
               dirty = 0;
               LevelGrid.render(graphics);
               int l4 = 15 + drawPanel(0, 0, 86, 36);
               drawText((new StringBuilder()).append(labels[214]).append("!").toString(), 50, l4, 1);
            }
            if (bestScore == 4 && !extraLifeGiven) {
               credits *= 2L;
               extraLifeGiven = true;
            }
            if ((keyPressed & 0x201010) != 0 || resultPending) {
               lastKey = -1;
               lastSelected = -1;
               resultPending = false;
               int slot = 2;
               if (bestScore == 0)
                  slot = 2;
               else
               if (bestScore == 1)
                  slot = 4;
               else
               if (bestScore == 2)
                  slot = 5;
               else
               if (bestScore == 3)
                  slot = 6;
               else
               if (bestScore == 4)
                  slot = 7;
               if (slot == 4)
                  flags |= 8;
               if ((flags & 1 << slot) == 0) {
                  if (bestScore < 4) {
                     initStage(2);
                     dialogLines[0] = labels[70 + bestScore * 2];
                     dialogLines[1] = labels[70 + bestScore * 2 + 1];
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
               if (bestScore < 4) {
                  bonusMode = false;
                  bestScore++;
                  Levels.customMode = false;
                  messageTimer = currentLevel + 1;
                  cameraY = 0;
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
         lastKey = -1;
         lastSelected = -1;
         subIndex = -1;
         dirty = 1;
         state = 44;
         break;

      case 28: // '\034'
         lastKey = -1;
         lastSelected = 156;
         if (dirty > 0) {
            dirty = 0;
            LevelGrid.render(graphics);
            graphics.setColor(-8050563);
            graphics.fillRect(0, 0, 101, 80);
            int i5 = drawPanel(0, 0, 90, 40);
            i5 += 12;
            drawText(labels[216], 51, i5, 1);
            drawText(labels[25 + levelToSlot(bestScore + 1)], 50, i5 + 8, 1);
         }
         cursor = levelToSlot(bestScore + 1);
         if ((keyPressed & 0x201010) != 0) {
            playSong(8, 1);
            bonusMode = false;
            bestScore++;
            currentLevel = bestScore * 10;
            Levels.customMode = false;
            loadSprites();
            fallingImage = null;
            drawLevelThumb(5, 1);
            state = 21;
            saveRecords();
         }
         break;

      case 29: // '\035'
         LevelGrid.render(graphics);
         if (dirty > 0) {
            dirty = 0;
            int j5 = drawPanel(0, 0, 80, 40);
            setFontColor(-1);
            drawText(labels[213], 50, j5 + 16, 1);
         }
         if ((keyPressed & 0x201010) != 0) {
            dirty = 1;
            state = 8;
         }
         break;

      case 33: // '!'
      {
         int k5 = currentLevel / 10;
         int k3 = 0;
         for (int i4 = 0; i4 < 5; i4++) {
            int i3 = levelToSlot(i4);
            if ((flags & 1 << i3) != 0)
               k3 = i4;
         }

         if (!achievementShown && (k3 > k5 && bestLevel != currentLevel || (k3 == k5 && bestLevel > currentLevel))) {
            if (currentLevel % 10 != 0) {
               state = afterDialogState;
               dialogOpen = false;
               afterDialogState = 5;
               dialogStep += 2;
               comboCount++;
               return;
            }
            dialogTarget = 1;
            dialogLines[0] = new String(labels[238 + currentLevel / 10]);
         }
         lastKey = -1;
         lastSelected = 253;
         if (dirty > 0) {
            dirty = 0;
            graphics.setColor(-8050563);
            graphics.fillRect(0, 0, 101, 80);
            drawDialog();
         }
         if (keyPressed != 0 && frameCount >= 10 || (keyPressed & 0x200000) != 0) {
            dialogStep++;
            dirty = 1;
            if (dialogStep == dialogTarget) {
               comboCount++;
               awaitingAck = false;
               dialogOpen = false;
               if (k3 == k5 && currentLevel > bestLevel) {
                  bestLevel = currentLevel;
                  saveRecords();
               }
               if (achievementShown)
                  achievementShown = false;
               if (afterDialogState == 5)
                  needRepaint = true;
               state = afterDialogState;
               streak = 0;
               if (bestScore == 2 && currentLevel > 28 && (flags & 0x40) == 0) {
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

      case 34: // '"'
         if (subIndex < 0) {
            subIndex = 0;
            itemCoords[subIndex] = layoutPage(labels[129], 0, 95, 28, 0);
         }
         if ((keyPressed & 0x400000) != 0) {
            dirty = 1;
            if (subIndex <= 0) {
               showLoading();
               dirty = 1;
               state = 20;
               return;
            }
            subIndex--;
            if (subIndex == 0)
               itemCoords[subIndex] = layoutPage(labels[129], 0, 95, 28, 0);
            else
               itemCoords[subIndex] = layoutPage(labels[129], itemCoords[subIndex - 1], 95, 44, 0);
         } else
         if ((keyPressed & 0x201000) != 0) {
            dirty = 1;
            subIndex++;
            itemCoords[subIndex] = layoutPage(labels[129], itemCoords[subIndex - 1], 95, 44, 0);
            if (itemCoords[subIndex] < 0) {
               titleImage = null;
               messageTimer = -1;
               cameraY = 0;
               state = 14;
               break;
            }
         }
         if (dirty > 0) {
            dirty = 0;
            drawBackground();
            graphics.setClip(2, 31, 97, 44);
            if (subIndex == 0) {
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
         lastKey = 153;
         lastSelected = subIndex != 4 ? 253 : 145;
         break;

      case 37: // '%'
      {
         Image image = null;
         String s = "";
         int l5 = -1;
         lastKey = 153;
         lastSelected = 154;
         if (selectedOption == 0) {
            s = labels[181];
            l5 = 10000;
            if (digitImage == null)
               digitImage = loadImage(15);
            image = digitImage;
         }
         if (selectedOption == 1) {
            s = labels[182];
            if (dirty > 0)
               image = Resources.getImage(1, 0, 2);
         }
         if (selectedOption == 2) {
            s = labels[183];
            l5 = 1500000;
            if (dirty > 0)
               image = Resources.getImage(14, 0, 0);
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
            drawText(l5 >= 0 ? (new StringBuilder()).append("$").append(l5).toString() : labels[185], 64, 55, 3);
         }
         if ((animTick += 1L) % 5L == 0L)
            graphics.setColor(-1);
         else
            graphics.setColor(-52745);
         l5 = 4 + textWidth(s);
         graphics.drawRect((101 - l5) / 2 - 1, 16 + selectedOption * 8, l5, 8);
         if ((keyPressed & 0x201010) != 0 || pendingKey != -1)
            switch (selectedOption) {
            case 0: // '\0'
               if (credits > 10000L) {
                  credits -= 10000L;
                  bricksDestroyed++;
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

            case 1: // '\001'
               animTick = 0L;
               dirty = 1;
               state = 39;
               break;

            case 2: // '\002'
               if (credits > 0x16e360L) {
                  if (canPurchase) {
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
         if ((keyPressed & 0x201) != 0) {
            dirty = 1;
            if (selectedOption > 0)
               selectedOption--;
            else
               selectedOption = 2;
         }
         if ((keyPressed & 0x8002) != 0) {
            dirty = 1;
            if (selectedOption < 2)
               selectedOption++;
            else
               selectedOption = 0;
         }
         if ((keyPressed & 0x420000) != 0) {
            dirty = 1;
            state = 21;
            cameraY = cameraY;
         }
         break;
      }

      case 38: // '&'
         drawMessage(message);
         if ((keyPressed & 0x201010) != 0 || (lastKey != -1 && (keyPressed & 0x400000) != 0)) {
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

      case 39: // '\''
      {
         lastKey = 153;
         lastSelected = 154;
         int l6 = levelIndex;
         int i6 = 1500 * (levelIndex + 1);
         int j3 = levelToSlot(levelIndex / 10);
         if (dirty > 0) {
            dirty = 0;
            graphics.setColor(-8050563);
            graphics.fillRect(0, 0, 101, 80);
            drawFrame(4, 9, 92, 60);
            graphics.setFont(font);
            drawText((new StringBuilder()).append("$").append(credits).toString(), 50, 0, 1);
            setColor(-15897092);
            drawText(labels[42], 50, 10, 1);
            int k6;
            int k;
            if (levelIndex <= 0) {
               k = 0;
               k6 = 2;
               cursorOffset = levelIndex - 0;
            } else
            if (levelIndex >= 49) {
               k = 47;
               k6 = 49;
               cursorOffset = levelIndex - 47;
            } else {
               k = levelIndex - 1;
               k6 = levelIndex + 1;
               cursorOffset = 1;
            }
            int j6 = 0;
            for (int j = k; j <= k6; j++) {
               drawText(labels[317 + j], 50, 22 + j6 * 8, 1);
               j6++;
            }

            if (logoImage == null)
               logoImage = loadImage(27);
            if (downArrow == null)
               downArrow = loadImage(28);
            if (k > 0)
               backGraphics.drawImage(logoImage, 50, 21, 33);
            if (k6 < 49)
               backGraphics.drawImage(downArrow, 50, 46, 17);
            drawFrame(16, 48, 16, 15);
            graphics.setColor(6684792);
            graphics.fillRect(16, 48, 16, 15);
            if (animTick == 1L || fallingImage == null)
               fallingImage = Resources.getImage(1 + levelIndex / 10, 0, levelIndex % 10);
            graphics.drawImage(fallingImage, 16 + (16 - fallingImage.getWidth()) / 2 + 1, 48 + (15 - fallingImage.getHeight()) / 2, 0);
            String s2;
            if ((flags & 1 << j3) == 0)
               s2 = labels[195];
            else
            if (cleared[levelIndex])
               s2 = labels[196];
            else
               s2 = labels[197];
            setColor(-5110836);
            drawText((new StringBuilder()).append("$").append(i6).toString(), 68, 52, 1);
            drawText(s2, 68, 60, 1);
         }
         if ((animTick += 1L) % 5L == 0L)
            graphics.setColor(-1);
         else
            graphics.setColor(-52745);
         int barWidth = 4 + textWidth(labels[317 + levelIndex]);
         graphics.drawRect((101 - barWidth) / 2 - 1, 21 + cursorOffset * 8, barWidth, 8);
         if (levelRetry) {
            levelRetry = false;
            nextState = 39;
            state = 38;
         }
         if (keyPressed != 0)
            dirty = 1;
         if ((keyPressed & 0x201) != 0 && levelIndex > 0) {
            fallingImage = null;
            levelIndex--;
         }
         if ((keyPressed & 0x8002) != 0 && levelIndex < 49) {
            fallingImage = null;
            levelIndex++;
         }
         if ((keyPressed & 0x420000) != 0) {
            state = 37;
            keyPressed = 0;
         }
         group = levelIndex / 10;
         if ((keyPressed & 0x201010) != 0 || pendingKey != -1)
            if ((flags & 1 << j3) != 0) {
               if (credits >= i6) {
                  if (cleared[levelIndex]) {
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
                        cleared[levelIndex] = true;
                        credits -= i6;
                        message = (new StringBuilder()).append(labels[199]).append(labels[317 + levelIndex]).toString();
                        if (textWidth((new StringBuilder()).append(message).append(labels[200]).toString()) > 95)
                           message = (new StringBuilder()).append(message).append("*").append(labels[200]).toString();
                        else
                           message = (new StringBuilder()).append(message).append(labels[200]).toString();
                        playSong(8, 0);
                        nextState = 39;
                        state = 38;
                        boolean flag = true;
                        for (int k5 = 0; k5 < 10; k5++)
                           flag &= cleared[k5 + group * 10];

                        if (flag && !cleared2[group]) {
                           if (group == 4) {
                              afterDialogState = 39;
                              dirty = 1;
                              state = 53;
                              state = 38;
                              cleared2[group] = true;
                           } else {
                              initStage(1);
                              achievementShown = true;
                              dirty = 1;
                              state = 41;
                              int unlockedGroup = group;
                              dialogLines[0] = (new StringBuilder()).append(labels[90]).append(labels[79 + unlockedGroup]).append(labels[79 + unlockedGroup].charAt(labels[79 + unlockedGroup].length() - 1)).toString();
                              cleared2[group] = true;
                              streak = bestScore - group;
                              bestScore = group;
                           }
                        }
                        saveRecords();
                     }
                  }
               } else {
                  message = (new StringBuilder()).append(labels[188]).append("!").toString();
                  if (cleared[levelIndex])
                     message = labels[198];
                  nextState = 39;
                  state = 38;
               }
            } else {
               message = labels[201];
               nextState = 39;
               state = 38;
            }
         if (levelIndex != l6)
            fallingImage = Resources.getImage(1 + levelIndex / 10, 0, levelIndex % 10);
         break;
      }

      case 40: // '('
         if (dirty > 0) {
            dirty = 0;
            int i7 = 5 + drawPanel(0, 0, 90, 40);
            if (confirmReturn == 20 || confirmReturn == 7) {
               drawText(labels[175], 50, i7, 1);
               drawText(labels[235], 50, i7 + 8, 1);
            } else {
               drawText(labels[175], 50, i7 + 4, 1);
            }
            setColor(-14011396);
            if (confirmYes) {
               drawLabel(labels[176], 40, i7 + 5 + 16, 8);
               drawText(labels[177], 60, i7 + 5 + 16, 4);
            } else {
               drawText(labels[176], 40, i7 + 5 + 16, 8);
               drawLabel(labels[177], 60, i7 + 5 + 16, 4);
            }
         }
         if ((keyPressed & 0x280c) != 0) {
            dirty = 1;
            confirmYes = !confirmYes;
         }
         if ((keyPressed & 0x201010) != 0) {
            dirty = 1;
            if (confirmReturn == 20 || confirmReturn == 7 || confirmReturn == 47) {
               if (confirmYes) {
                  dirty = 1;
                  if (confirmReturn == 47) {
                     clearScreen = true;
                     resetGame();
                     saveRecords();
                     message = labels[252];
                     nextState = confirmReturn;
                     messageTimeout = System.currentTimeMillis() + 2000L;
                     state = 38;
                  } else {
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
               dirty = 1;
               state = confirmReturn;
            }
            pendingKey = 0;
         }
         break;

      case 41: // ')'
         lastKey = -1;
         lastSelected = 253;
         if (dirty > 0) {
            dirty = 0;
            graphics.setColor(-8050563);
            graphics.fillRect(0, 0, 101, 80);
            drawDialog();
         }
         if (keyPressed != 0 && frameCount >= 10 || (keyPressed & 0x200000) != 0) {
            dirty = 1;
            dialogStep++;
            if (dialogStep == dialogTarget) {
               comboCount++;
               animTick = 0L;
               dirty = 1;
               state = 39;
               levelRetry = true;
            }
         }
         frameCount++;
         break;

      case 42: // '*'
         if (hasBonus) {
            reward = 0;
            if (choiceSlot == 0) {
               if (!ballLaunched)
                  reward = 500 + 100 * (currentLevel + bestScore * 10);
            } else
            if (choiceSlot == 1) {
               if (elapsedTime > 90000L)
                  reward = 500 + 100 * (currentLevel + bestScore * 10);
            } else
            if (choiceSlot == 2 && activeBonusCount == 0)
               reward = 500 + 100 * (currentLevel + bestScore * 10);
         }
         if (hasBonus && reward != 0) {
            lastKey = -1;
            lastSelected = 156;
            if (dirty > 0) {
               dirty = 0;
               needRepaint = true;
               drawHud();
               int j7 = 6 + drawPanel(0, 0, 90, 40);
               if (reward == 0)
                  drawText(labels[146], 50, j7, 1);
               else
                  drawText(labels[147], 50, j7, 1);
               j7 += 8;
               drawText(choiceLabels[choiceSlot], 50, j7, 1);
               j7 += 8;
               drawText((new StringBuilder()).append(labels[210]).append(" $").append(reward).toString(), 50, j7 + 4, 1);
            }
            if ((keyPressed & 0x201010) != 0) {
               resultType = 0;
               dirty = 1;
               state = 15;
               elapsed = System.currentTimeMillis();
               credits += reward;
            }
            break;
         }
         resultType = 0;
         dirty = 1;
         state = 15;
         elapsed = System.currentTimeMillis();
         break;

      case 43: // '+'
         if (subIndex < 0) {
            subIndex = 0;
            itemCoords[subIndex] = layoutPage(labels[133], 0, 93, 27, 5);
         }
         if ((keyPressed & 0x420000) != 0) {
            dirty = 1;
            if (subIndex <= 0) {
               showLoading();
               cameraY = 1;
               dirty = 1;
               state = 20;
               titleImage = null;
               return;
            }
            subIndex--;
            if (subIndex == 0)
               itemCoords[subIndex] = layoutPage(labels[133], 0, 93, 27, 5);
            else
               itemCoords[subIndex] = layoutPage(labels[133], itemCoords[subIndex - 1], 93, 27, 5);
         }
         if ((keyPressed & 0x201000) != 0) {
            subIndex++;
            dirty = 1;
            itemCoords[subIndex] = layoutPage(labels[133], itemCoords[subIndex - 1], 93, 27, 5);
            if (itemCoords[subIndex] < 0) {
               showLoading();
               cameraY = 1;
               dirty = 1;
               state = 20;
               keyPressed = 0;
               break;
            }
         }
         if (dirty > 0) {
            dirty = 0;
            setFontColor(-16777216);
            drawBackground();
            drawText(labels[132], 50, 30, 1);
            drawWrappedText(new String(lines[5]), 4, 40, 4);
            if (subIndex == 2) {
               setFontColor(-1);
               setColor(-388552);
               drawLabel((new StringBuilder()).append("$").append(credits).toString(), 50, 55, 3);
            }
         }
         lastKey = 153;
         lastSelected = subIndex != 2 ? 184 : 145;
         break;

      case 44: // ','
      {
         if (!finished2) {
            lastKey = -1;
            lastSelected = 155;
            if (dirty > 0) {
               dirty = 0;
               drawBackground();
               if (subIndex < 0) {
                  subIndex = 0;
                  itemCoords[subIndex] = layoutPage(labels[131], 0, 97, 32, 6);
               }
               if (subIndex == 1) {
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
         if ((keyPressed & 0x201010) != 0 || finished2) {
            boolean flag2 = true;
            if (!finished2) {
               subIndex++;
               dirty = 1;
               flag2 = subIndex > 1;
            }
            if (flag2) {
               finished2 = true;
               saveRecords();
               state = 21;
               titleImage = null;
               loadSprites();
               fallingImage = null;
               drawLevelThumb(5, 0);
               bufferLargeGraphics.drawImage(bufferSmall, 0, 0, 0);
            }
         }
         break;
      }

      case 47: // '/'
         lastKey = 153;
         lastSelected = 154;
         pendingKey = -1;
         labels2[0] = labels[143];
         labels2[1] = labels[227];
         if (dirty > 0) {
            dirty = 0;
            graphics.setClip(0, 0, 101, 80);
            graphics.setColor(-6539108);
            graphics.fillRect(0, 0, 101, 80);
            setColor(-14067201);
            drawLabel(labels[228], 51, 2, 1);
            for (int j2 = 0; j2 < 2; j2++) {
               String s1 = "";
               if (j2 == 0)
                  s1 = keepPlaying ? labels[5] : labels[6];
               if (cameraY == j2) {
                  setColors(-1303574, -1);
                  drawLabel((new StringBuilder()).append(labels2[j2]).append(s1).toString(), 51, 36 + j2 * 8, 33);
                  continue;
               }
               setColors(-11578178, -16711681);
               drawText((new StringBuilder()).append(labels2[j2]).append(s1).toString(), 51, 36 + j2 * 8, 33);
            }
         }
         if (keyPressed != 0)
            dirty = 1;
         if ((keyPressed & 0x420000) != 0) {
            dirty = 1;
            state = 20;
            showLoading();
            labels2[0] = labels[0];
            labels2[1] = clearScreen ? labels[1] : labels[2];
            labels2[2] = labels[228];
            saveRecords();
            cameraY = 1;
         }
         if ((keyPressed & 0x8002) != 0)
            if (cameraY < 1)
               cameraY++;
            else
               cameraY = 0;
         if ((keyPressed & 0x201) != 0)
            if (cameraY > 0)
               cameraY--;
            else
               cameraY = 1;
         if ((keyPressed & 0x201010) != 0)
            if (cameraY == 0) {
               keepPlaying = !keepPlaying;
            } else
            if (cameraY == 1 && pendingKey == -1) {
               confirmYes = false;
               dirty = 1;
               state = 40;
               confirmReturn = 47;
            }
         break;

      case 48: // '0'
         updatePaddles();
         lastKey = 153;
         if (done)
            lastSelected = 155;
         else
            lastSelected = -1;
         if ((keyPressed & 0x420000) != 0) {
            dirty = 1;
            state = 21;
            cameraY = 0;
         }
         if ((keyPressed & 0x201010) != 0 && done) {
            difficulty2 = 0;
            bestScore = 5 + difficulty2;
            bonusMode = true;
            Levels.customMode = false;
            finished = true;
            dirty = 1;
            messageTimer = -1;
            cameraY = 0;
            state = 14;
         }
         break;

      case 49: // '1'
         graphics.drawImage(backdropImage, 0, 0, 0);
         LevelGrid.render(graphics);
         if (bonusMode) {
            paintScreen(0);
            paintScreen(1);
         }
         player.draw(graphics, false);
         if (animFrame2 % 2 == 0) {
            Dialog sprite = new Dialog(Resources.sets[9]);
            sprite.setPosition(player.x - 1024 + random.nextInt() % 2560, player.y + random.nextInt() % 1024);
            addSprite(sprite);
         }
         player.velocity = 0;
         if (player.y < 21504)
            player.y += 128;
         else {
            dirty = 1;
            state = menuTarget;
            if (state == 5)
               exitRequested = 1;
            player.x = 9216;
         }
         drawSprites(graphics);
         break;

      case 50: // '2'
      {
         lastSelected = -1;
         lastKey = -1;
         int l1 = 20;
         dirty = 1;
         if (popupImage == null) {
            dirty = 0;
            popupImage = Image.createImage(91, 41);
            backGraphics = popupImage.getGraphics();
            backGraphics.translate(-5, -l1);
            graphics.setColor(-65314);
            graphics.fillRect(71, 69, 30, 11);
            int k2 = drawPanel(0, 0, 90, 40);
            k2 += 12;
            switch (resultType) {
            case 0: // '\0'
               drawText(labels[303], 50, k2, 1);
               drawText(labels[148], 50, k2 + 8, 1);
               break;

            case 1: // '\001'
               drawText((new StringBuilder()).append(labels[214]).append("!").toString(), 50, k2 + 3, 1);
               break;

            case 2: // '\002'
               drawText(labels[303], 50, k2, 1);
               drawText(labels[149], 50, k2 + 8, 1);
               break;
            }
            l1 = 20;
            backGraphics.translate(0, 0);
            backGraphics = graphics;
            player.stateFlags &= 0xffffbfff;
            player.nextStateFlags &= 0xffffbfff;
            player.setMode(1);
         }
         if (elapsed < 1000L) {
            boolean flag3 = true;
            for (int l3 = LevelGrid.rows - 1; l3 >= 0; l3--) {
               if (!flag3)
                  continue;
               for (int j4 = 0; j4 < LevelGrid.columns; j4++)
                  if (LevelGrid.cells[j4][l3] != 0) {
                     flag3 = false;
                     LevelGrid.changed = true;
                     LevelGrid.cells[j4][l3] = 0;
                     Dialog scoreSprite = new Dialog(Resources.sets[9]);
                     scoreSprite.setPosition((j4 + LevelGrid.offsetX) * 1536 + 768, (l3 + LevelGrid.offsetY) * 768 + 768);
                     addSprite(scoreSprite);
                     break;
                  }

            }

            if (flag3)
               elapsed = System.currentTimeMillis();
            LevelGrid.render(graphics);
            player.draw(graphics, false);
         } else
         if (System.currentTimeMillis() - elapsed < 4000L) {
            graphics.drawImage(backdropImage, 0, 0, 0);
            LevelGrid.render(graphics);
            elapsed++;
            if (animFrame2 % 6 == 0) {
               Dialog confetti = new Dialog(Resources.sets[9]);
               int l7 = random.nextInt() % 20;
               if (l7 > 0)
                  l7 += 60;
               else
                  l7 += 20;
               confetti.setPosition(9216 + random.nextInt() % 6400, l7 * 256);
               addSprite(confetti);
            }
            player.velocity = 0;
            player.draw(graphics, false);
         } else
         if (player.getLeft() < 768 || player.getRight() > 17664) {
            graphics.setClip(0, 0, 101, 80);
            dirty = 1;
            switch (resultType) {
            case 0: // '\0'
               state = 42;
               break;

            case 1: // '\001'
               resultPending = true;
               state = 27;
               break;

            case 2: // '\002'
               state = 21;
               loadSprites();
               playSong(8, 1);
               break;
            }
            elapsed = System.currentTimeMillis();
         } else {
            boolean flag4 = false;
            int k7 = lanePositions[player.sizeIndex] << 8;
            graphics.setClip(3, 0, 66, 80);
            graphics.drawImage(backdropImage, 0, 0, 0);
            LevelGrid.render(graphics);
            elapsed++;
            if (elapsed < 4L) {
               player.setFlipped(!cameraFollow);
               if (cameraFollow) {
                  player.x -= 768;
                  if (player.x - k7 > 768) {
                     player.x = 768 + k7;
                     player.velocity = 0;
                  }
               } else {
                  player.x += 768;
                  if (player.x + k7 < 17664) {
                     player.x = 17664 - k7;
                     player.velocity = 0;
                  }
               }
            } else if (elapsed < 10L) {
               player.setFlipped(!flag4);
            } else {
               player.setFlipped(cameraFollow);
               if (!cameraFollow)
                  player.x -= 1280;
               else
                  player.x += 1280;
            }
            player.draw(graphics, false);
         }
         drawSprites(graphics);
         graphics.drawImage(popupImage, 50, l1, 17);
         if (state != 50)
            popupImage = null;
         graphics.setClip(0, 0, 101, 80);
         break;
      }

      case 51: // '3'
         lastKey = 153;
         lastSelected = 253;
         if (dirty > 0) {
            dirty = 0;
            graphics.setClip(0, 0, 101, 80);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 101, 80);
            int i8 = 4;
            int k4 = drawFrame(i8, 4, 93, 64);
            graphics.setColor(255);
            graphics.fillRect(i8, 4, 93, 64);
            i8 += 3;
            k4++;
            setColor(0xffff0000);
            drawLabel(labels[25 + levelToSlot(bestScore)], i8 + 1, k4, 20);
            k4 += 8;
            int i9 = bestScore == 1 ? -1 : 0;
            int l6 = labels[276 + bestScore * 2].indexOf(42);
            int k9 = labels[276 + bestScore * 2].length();
            if (l6 < 1)
               l6 = k9;
            drawText(labels[276 + bestScore * 2].substring(0, l6), i8 + i9, k4, 4);
            k4 += 9;
            if (l6 < k9)
               drawText(labels[276 + bestScore * 2].substring(l6 + 1, k9), i8 + i9, k4, 4);
            int l9 = bestScore;
            if (l9 > 5)
               l9 = 5;
            portrait = loadImage(0 + l9);
            int frameW = portrait.getWidth() + 1;
            int frameH = portrait.getHeight() - 7;
            int j9 = 68 - frameH - 8;
            graphics.setColor(0xffffff);
            graphics.drawRect(95 - frameW, j9 - 1, frameW, frameH + 1);
            graphics.setClip(95 - frameW, j9, frameW, frameH);
            graphics.drawImage(portrait, 95, j9, 24);
            graphics.setClip(0, 0, 101, 80);
            int rank = 0;
            int l8 = 0;
            for (int i5 = 0; i5 < 10; i5++)
               if (cleared[bestScore * 10 + i5])
                  l8++;

            if (l8 == 10)
               rank = 3;
            else
            if (bestLevel - bestScore * 10 > 10)
               rank = 2;
            else
            if (bestLevel - bestScore * 10 > 5)
               rank = 1;
            k4 += 8;
            drawText((new StringBuilder()).append(labels[287]).append(labels[299 + rank]).toString(), i8, k4 + 1, 4);
            k4 += 11;
            drawText((new StringBuilder()).append(labels[286]).append(": ").append(l8).toString(), i8, k4, 4);
            k4 += 8;
            for (int j5 = 0; j5 < 10; j5++) {
               if (cleared[bestScore * 10 + j5])
                  graphics.setColor(0xffffff);
               else
                  graphics.setColor(-11579569);
               graphics.fillRect(i8 + 5 * j5, k4, 3, 4);
            }

            k4 += 11;
            drawText(labels[294 + l9], i8, k4, 4);
            portrait = null;
         }
         if ((keyPressed & 0x201010) != 0) {
            portrait = null;
            dirty = 1;
            messageTimer = -1;
            cameraY = 0;
            state = 14;
         }
         if ((keyPressed & 0x420000) != 0) {
            portrait = null;
            dirty = 1;
            state = 21;
         }
         break;

      case 52: // '4'
         if (currentLevel < 56) {
            if (!Levels.customMode && (currentLevel + 1) % 10 == 0) {
               bonusMode = true;
               messageTimer = 50 + bestScore;
               cameraY = 0;
               state = 14;
               break;
            }
            messageTimer = (currentLevel + (Levels.customMode ? 0 : 1)) % 50;
            cameraY = 0;
            state = 14;
            break;
         }
         messageTimer = currentLevel + 1;
         cameraY = 0;
         state = 14;
         break;

      case 53: // '5'
         lastKey = -1;
         lastSelected = 253;
         if (dirty > 0) {
            dirty = 0;
            graphics.setColor(-8050563);
            graphics.fillRect(0, 0, 101, 80);
            drawFrame(6, 10, 89, 40);
            layoutPage(labels[91], 0, 85, 77, 4);
            setColor(-16777216);
            drawWrappedText(new String(lines[4]), 10, 18, 4);
         }
         if ((keyPressed & 0x200000) != 0) {
            if (afterDialogState == 5)
               needRepaint = true;
            dirty = 1;
            state = afterDialogState;
         }
         frameCount++;
         break;
      }
   }
}
