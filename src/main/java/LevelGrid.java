/*
 * Keeps the brick grid of the current level in static state and drives everything that happens to
 * it. loadLevel fills tiles and items from the levels.dat resource or from RandomLevel.
 * collideWithTiles and bounceInRect turn ball overlap into corner bit masks and deflections, and
 * hitTile applies each tile kind's effect, score and sound. Cells are indexed [col][row] in local
 * grid coordinates, while callers pass world tile coordinates that differ by offsetX and offsetY;
 * one tile spans 1536 by 768 fixed-point units, which render draws as 6 by 3 pixels. Chain
 * reactions run through the actionQueue ring in processQueue, blasts grow one step per expandBlast
 * call, and flickering 25–27 tiles advance in updateEntities. The methods that change cells after
 * loading set needsRedraw, and render then repaints only cells that differ from its snapshot,
 * after a full draw on its first call following loadLevel.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

class LevelGrid {
   /**
    * Set by each method here that changes a cell after loading; render clears it once it has
    * repainted the changed cells.
    */
   static boolean needsRedraw;
   /**
    * False after loadLevel; the next render call draws the whole grid and sets it.
    */
   static boolean mapBuilt;
   /**
    * Counts handleBonusPhase calls within one run of that phase.
    */
   static int cycleCounter;
   /**
    * World tile coordinates of the grid's top-left cell; callers pass world coordinates and
    * subtract these to index tiles and items.
    */
   static int offsetX;
   static int offsetY;
   static int mapWidth;
   static int mapHeight;
   static int parTime;
   /**
    * Four-bit corner mask from the last collision test: 8 top-left, 4 top-right, 2 bottom-left, 1
    * bottom-right.
    */
   static byte collisionMask;
   static short[] shortBuffer = new short[1];
   /**
    * What render last drew in each cell, compared against tiles to repaint only cells that
    * changed.
    */
   static byte[][] renderedTiles;
   /**
    * Tile codes indexed [col][row] in local grid coordinates; 0 is empty.
    */
   static byte[][] tiles;
   /**
    * Per-cell item codes in the same layout, dropped as bonuses when a cell is destroyed or read
    * by expandBlast as hidden tiles.
    */
   static byte[][] items;
   /**
    * Local cell coordinates for up to 15 flickering 25–27 tiles; a timer of -1 marks a free slot.
    */
   static int[][] entityPositions;
   static int[] entityTimers;
   /**
    * Triples hold world tile coordinates; a triple whose x is -1 ends a wave.
    */
   static byte[] actionQueue;
   /**
    * processQueue starts reading at queueHead and enqueue writes at queueTail; both stay within
    * 0–255.
    */
   static int queueHead;
   static int queueTail;
   /**
    * Render calls left before tile 28 may spawn balls again.
    */
   static int cooldown;
   static boolean hasBonusTile;
   static boolean readyToExit;
   static SpriteSet baseSprites;
   static Animation tileRenderer;
   /**
    * -1 when no blast is running, otherwise 0, 1, 2 or 4, taken from tiles 20, 21, 22 and 24.
    */
   static byte blastType;
   static byte blastRadius;
   /**
    * Blast centre in local grid coordinates.
    */
   static byte blastY;
   static byte blastX;
   /**
    * Recounted by render; loadLevel sets activeTileCount to 1 so it is not zero before the first
    * draw.
    */
   static int activeTileCount;
   static int nonEmptyCount;
   static int totalTileCount = 0;
   static int shiftCount;
   /**
    * Remaining hit points per cell, used only by tile 4.
    */
   static byte[][] hitPoints;
   /**
    * Scratch for collideWithTiles: the tile, column and row under each of the four ball corners,
    * in the order of collisionMask bits 8, 4, 2, 1.
    */
   static byte[] cornerTiles = new byte[4];
   static int[] cornerX = new int[4];
   static int[] cornerY = new int[4];
   static int[] cornerWork = new int[4];
   static int[] cornerWork2 = new int[4];
   static byte[] cornerFlags = new byte[4];
   static byte[] neighbourTiles = new byte[9];
   static int[] neighbourX = new int[9];
   static int[] neighbourY = new int[9];
   static byte[] cornerTableA = new byte[]{(byte)0, (byte)1, (byte)3, (byte)4};
   static byte[] cornerTableB = new byte[]{(byte)2, (byte)1, (byte)5, (byte)4};
   static byte[] cornerTableC = new byte[]{(byte)6, (byte)7, (byte)3, (byte)4};
   static byte[] cornerTableD = new byte[]{(byte)8, (byte)5, (byte)7, (byte)4};
   static int[] defaultPriorities = new int[]{256, 0, 0};

   /**
    * Binds the tile sprite set and creates the shared tileRenderer, so an instance must exist
    * before render draws. The queue array is 3 bytes longer than the 256-byte ring because enqueue
    * writes queueTail, queueTail+1 and queueTail+2 without masking, and queueTail can be as high
    * as 255.
    */
   LevelGrid() {  
      baseSprites = SpriteSet.sets[7];
      tileRenderer = new Animation(baseSprites);
      // ring buffer of (x, y, delay) triples
      actionQueue = new byte[259];
   }

   /**
    * Resets per-level state and builds tiles, items and hitPoints for the given level. Entity
    * slots are recreated with timer -1, meaning free, and the four paddle bullets are parked at
    * -1. A read failure leaves tiles null instead of throwing, and clearing mapBuilt makes the
    * next render call do a full draw.
    */
   static void loadLevel(int level) {
      for(int i = 0; i < 4; ++i) {
         Paddle.bulletX[i] = Paddle.bulletY[i] = -1;
      }

      activeTileCount = 1;
      blastType = -1;
      hasBonusTile = false;
      readyToExit = false;
      cycleCounter = 0;
      mapBuilt = false;
      System.gc();
      entityPositions = new int[15][2];
      entityTimers = new int[15];
      GameCanvas.periodicTick = 100;

      for(int i = 0; i < 15; ++i) {
         entityTimers[i] = -1;
      }

      if(!RandomLevel.customMode) {
         try {
            byte[] header = new byte[5];
            DataInputStream in = new DataInputStream(GameCanvas.random.getClass().getResourceAsStream("/levels.dat"));
            // Skips a 2-byte prefix, four bytes per level and then the level's own byte offset
            // from GameCanvas.levelTimes, landing on that level's 5-byte header.
            in.skip((long) (2 + GameCanvas.levelCount * 4 + GameCanvas.levelTimes[level]));
            in.readFully(header);
            // Masking with 255 reads each header byte as unsigned, so values 128–255 stay
            // positive.
            offsetX = header[0] & 255;
            offsetY = header[1] & 255;
            mapWidth = header[2] & 255;
            mapHeight = header[3] & 255;
            parTime = header[4] & 255;
            // One buffer of width*height bytes is reused for both layers, tiles first and items
            // second.
            byte[] layer = new byte[mapWidth * mapHeight];
            in.readFully(layer);
            tiles = new byte[mapWidth][mapHeight];
            hitPoints = new byte[mapWidth][mapHeight];
            totalTileCount = 0;

            int row;
            int col;
            for(row = 0; row < mapHeight; ++row) {
               for(col = 0; col < mapWidth; ++col) {
                  // Layers are stored row by row while the arrays are [col][row]; with a width of
                  // 11 the byte at index 25 becomes column 3 of row 2.
                  tiles[col][row] = layer[col + row * mapWidth];
                  if(tiles[col][row] != 0) {
                     ++totalTileCount;
                  }

                  // Tile 4 starts with 25 hit points, which hitTile counts down; every other cell
                  // gets 0.
                  if(tiles[col][row] == 4) {
                     hitPoints[col][row] = 25;
                  } else {
                     hitPoints[col][row] = 0;
                  }
               }
            }

            in.readFully(layer);
            items = new byte[mapWidth][mapHeight];

            for(row = 0; row < mapHeight; ++row) {
               for(col = 0; col < mapWidth; ++col) {
                  items[col][row] = layer[col + row * mapWidth];
                  if(items[col][row] != 0) {
                     ++totalTileCount;
                  }

                  // Each item 21 marks the level as having a bonus tile and lowers periodicTick by
                  // 10 while it is above 20, so 100 drops to 70 with three of them and never goes
                  // below 20.
                  if(items[col][row] == 21) {
                     hasBonusTile = true;
                     if(GameCanvas.periodicTick > 20) {
                        GameCanvas.periodicTick -= 10;
                     }
                  }
               }
            }

            in.close();
         } catch (Exception e) {
            tiles = (byte[][])null;
         }
      } else {
         // Random levels are 11 columns by 18 rows at world origin 0,0; the arrays are 18 by 18
         // but only the first 11 columns are filled.
         mapWidth = 11;
         mapHeight = 18;
         offsetX = offsetY = 0;
         tiles = new byte[18][18];
         items = new byte[18][18];
         short filledCount = 0;

         // regenerate until the layout holds at least 30 tiles
         while(filledCount < 30) {
            // Each attempt restarts the count, the bonus flag and periodicTick so nothing carries
            // over from a rejected layout.
            filledCount = 0;
            hasBonusTile = false;
            GameCanvas.periodicTick = 100;
            RandomLevel.generate();

            for(int row = 0; row < mapHeight; ++row) {
               for(int col = 0; col < mapWidth; ++col) {
                  // RandomLevel arrays are row-major with a fixed stride of 11.
                  items[col][row] = (byte)RandomLevel.items[row * 11 + col];
                  if(items[col][row] == 21) {
                     hasBonusTile = true;
                     if(GameCanvas.periodicTick > 20) {
                        GameCanvas.periodicTick -= 10;
                     }
                  }
               }
            }

            for(int row = 0; row < mapHeight; ++row) {
               for(int col = 0; col < mapWidth; ++col) {
                  tiles[col][row] = (byte)RandomLevel.tiles[row * 11 + col];
                  // Only positive tile values count toward the 30-tile minimum; items are not
                  // counted, and totalTileCount is left for render's first draw to recompute.
                  filledCount += tiles[col][row] > 0 ? 1 : 0;
               }
            }
         }
      }

      System.gc();
   }

   /**
    * Queues each non-empty cell other than tile 4 in a square of side 2*range+1 around world tile
    * x,y, clipped to the grid. Returns true only if at least one cell was new to the queue, which
    * processQueue uses to decide whether another wave follows.
    */
   static boolean queueAround(int x, int y, int range) {
      boolean queued = false;
      x -= offsetX;
      y -= offsetY;

      for(int dy = -range; dy <= range; ++dy) {
         for(int dx = -range; dx <= range; ++dx) {
            if(x + dx >= 0 && x + dx < mapWidth && y + dy >= 0 && y + dy < mapHeight && tiles[x + dx][y + dy] != 0 && tiles[x + dx][y + dy] != 4) {
               queued |= enqueue(x + dx + offsetX, y + dy + offsetY);
            }
         }
      }

      return queued;
   }

   /**
    * Appends a triple with delay 2 and returns true, or returns false when the same x,y is already
    * pending between queueHead and queueTail. Passing x = -1 appends the wave terminator that
    * processQueue stops at, bypassing the duplicate check.
    */
   static boolean enqueue(int x, int y) {
      boolean result;
      // An empty ring, with head equal to tail, has nothing to compare against.
      if(x != -1 && queueHead != queueTail) {
         int index;
         if(queueHead < queueTail) {
            // Unwrapped case: pending entries lie contiguously from head up to tail.
            for(index = queueHead; index < queueTail; index += 3) {
               if(actionQueue[index] == x && actionQueue[index + 1] == y) {
                  result = false;
                  return result;
               }
            }
         } else {
            // Wrapped case: the index runs past 255 and is masked back, covering head to 255 and
            // then 0 up to tail.
            for(index = queueHead; index <= 255 + queueTail; index += 3) {
               if(actionQueue[index & 255] == x && actionQueue[index + 1 & 255] == y) {
                  result = false;
                  return result;
               }
            }
         }
      }

      actionQueue[queueTail] = (byte)x;
      actionQueue[queueTail + 1] = (byte)y;
      actionQueue[queueTail + 2] = 2;
      // Masking with 255 wraps the tail into the ring; from 255 it moves to 2.
      queueTail = queueTail + 3 & 255;
      result = true;
      return result;
   }

   /**
    * Handles one wave of a chain reaction: walks triples from queueHead to the -1 terminator,
    * destroying each cell, then moves queueHead past that terminator. Cells queued during the walk
    * land after the old terminator and form the next wave. Each destroyed cell loses its tile and
    * item, drops the item as a bonus, spawns an explosion and scores 150 times the multiplier
    * while the timer runs.
    */
   static void processQueue() {
      int index = queueHead;
      int expired = 0;
      boolean chained = false;

      while(actionQueue[index] != -1) {
         // Only entries still at their initial delay of 2 take effect; the delay is decremented
         // below on every visit.
         if(actionQueue[index + 2] == 2) {
            byte x = actionQueue[index];
            byte y = actionQueue[index + 1];
            // A tile 3 queues its 3×3 neighbourhood through queueAround once per tile-3 cell in
            // that square, the centre included; repeat calls add nothing because enqueue rejects
            // cells already pending.
            if(tiles[x - offsetX][y - offsetY] == 3) {
               for(int dy = -1; dy <= 1; ++dy) {
                  for(int dx = -1; dx <= 1; ++dx) {
                     if(x + dx - offsetX >= 0 && x + dx - offsetX < mapWidth && y + dy - offsetY >= 0 && y + dy - offsetY < mapHeight && tiles[x + dx - offsetX][y + dy - offsetY] == 3) {
                        chained |= queueAround(x, y, 1);
                     }
                  }
               }
            }

            // Tiles 20–22 destroyed in a chain start a blast of type 0–2 centred on the cell,
            // which expandBlast then grows.
            if(tiles[x - offsetX][y - offsetY] == 20 || tiles[x - offsetX][y - offsetY] == 21 || tiles[x - offsetX][y - offsetY] == 22) {
               blastType = (byte)(tiles[x - offsetX][y - offsetY] - 20);
               blastX = (byte)((x - offsetX));
               blastY = (byte)((y - offsetY));
               blastRadius = 1;
            }

            tiles[x - offsetX][y - offsetY] = 0;
            needsRedraw = true;
            // The bonus starts 1280 units right of the explosion's x and one row, 768 units, below
            // its y.
            GameCanvas.spawnBonus(items[x - offsetX][y - offsetY], x * 1536 + 768 + 1280, (y + 1) * 768 + 768);
            Animation explosion = new Animation(SpriteSet.sets[9]);
            explosion.setPosition(x * 1536 + 768, y * 768 + 768);
            GameCanvas.addSprite(explosion);
            if(GameCanvas.timerRunning) {
               GameCanvas.credits += 150 * GameCanvas.scoreMultiplier;
            }

            items[x - offsetX][y - offsetY] = 0;
         }

         --actionQueue[index + 2];
         expired |= actionQueue[index + 2] == 0?1:0;
         index = index + 3 & 255;
      }

      // index stops on the terminator, so adding 3 skips it and the next call starts on the first
      // cell queued during this wave.
      queueHead = index + 3 & 255;
      // Closes the next wave only when this wave queued new cells through queueAround.
      if(chained) {
         enqueue(-1, -1);
      }

   }

   /**
    * Reads a cell by world tile coordinates, returning 0 outside the grid so probes past the edges
    * see empty space.
    */
   static byte tileAt(int x, int y) {
      int col = x - offsetX;
      int row = y - offsetY;
      return col >= 0 && col < mapWidth && row >= 0 && row < mapHeight? tiles[col][row]:0;
   }

   /**
    * Applies one ball hit to world tile tx,ty and returns a weight the caller adds to bounceCount:
    * 1 for tiles 1, 2, 3, 6, 9, 11, 16, 17 and 23, 4 for tile 4 and for a directional tile 12–15
    * that holds, and 0 otherwise. quadrant gives the side the ball came from, and quiet suppresses
    * the effects of tiles 28 and 29.
    */
   static int hitTile(int tx, int ty, boolean forced, int quadrant, boolean quiet) {
      // breakWall is 1 when forced, when the first ball's type is at least 1536, or while the
      // steel-ball timer is positive; it lets tiles 2, 11, 23, 4 and 12–15 break at once.
      int breakWall = !forced && GameCanvas.balls[0].type < 1536 && Paddle.steelBallTimer <= 0?0:1;
      int hits = 0;
      Animation popup;
      switch(tiles[tx - offsetX][ty - offsetY]) {
      // Tile 6 scores 600 here and falls into the shared removal path, which adds 300 more, for
      // 900 times the multiplier while the timer runs.
      case 6:
         if(GameCanvas.timerRunning) {
            GameCanvas.credits += 600 * GameCanvas.scoreMultiplier;
         }
         // falls through
      case 1:
      case 9:
      case 16:
      case 17:
         // Tile 16 places a new 16 in an empty cell before this one is cleared, so this cell
         // cannot be picked; its 15 credits are added even when the timer is stopped.
         if(tiles[tx - offsetX][ty - offsetY] == 16) {
            spawnTile(16);
            GameCanvas.credits += 15L;
         } else if(tiles[tx - offsetX][ty - offsetY] == 17) {
            if(GameCanvas.timerRunning) {
               GameCanvas.credits += 15L;
            }
         } else if(GameCanvas.timerRunning) {
            GameCanvas.credits += 300 * GameCanvas.scoreMultiplier;
         }

         GameCanvas.spawnBonus(items[tx - offsetX][ty - offsetY], tx * 1536 + 768 + 1280, (ty + 1) * 768 + 768);
         tiles[tx - offsetX][ty - offsetY] = 0;
         items[tx - offsetX][ty - offsetY] = 0;
         needsRedraw = true;
         popup = new Animation(baseSprites);
         popup.setFrame(4);
         popup.setPosition(tx * 1536 + 768, ty * 768 + 768);
         GameCanvas.addSprite(popup);
         ++hits;
         GameCanvas.playSong(11, 1);
         break;
      // Without breakWall these tiles degrade: 23 becomes 11, 11 and 2 become 6, and the next hit
      // on 6 removes it, so a 23 takes three ordinary hits and a 2 takes two.
      case 2:
      case 11:
      case 23:
         if(breakWall != 0) {
            if(tiles[tx - offsetX][ty - offsetY] == 2) {
               if(GameCanvas.timerRunning) {
                  GameCanvas.credits += 600 * GameCanvas.scoreMultiplier;
               }
            } else if(GameCanvas.timerRunning) {
               GameCanvas.credits += 900 * GameCanvas.scoreMultiplier;
            }

            GameCanvas.spawnBonus(items[tx - offsetX][ty - offsetY], tx * 1536 + 768 + 1280, (ty + 1) * 768 + 768);
            items[tx - offsetX][ty - offsetY] = 0;
            tiles[tx - offsetX][ty - offsetY] = 0;
            needsRedraw = true;
            popup = new Animation(baseSprites);
            popup.setFrame(4);
            popup.setPosition(tx * 1536 + 768, ty * 768 + 768);
            GameCanvas.addSprite(popup);
            ++hits;
            GameCanvas.playSong(11, 1);
         } else {
            if(tiles[tx - offsetX][ty - offsetY] == 23) {
               tiles[tx - offsetX][ty - offsetY] = 11;
            } else {
               tiles[tx - offsetX][ty - offsetY] = 6;
            }

            needsRedraw = true;
            ++hits;
            GameCanvas.playSong(9, 1);
         }
         break;
      // Tile 3 is only queued here, followed by a terminator closing the wave; processQueue
      // destroys it and its chain later.
      case 3:
         enqueue(tx, ty);
         enqueue(-1, -1);
         ++hits;
         break;
      // Tile 4 reports 4 per hit and loses one hit point; from the loaded 25 it breaks on the 25th
      // ordinary hit, but in a boss stage only breakWall breaks it.
      case 4:
         hits += 4;
         --hitPoints[tx - offsetX][ty - offsetY];
         // && binds tighter than ||, so the hit-point and boss-stage tests apply together and only
         // matter when breakWall is 0.
         if(breakWall != 0 || hitPoints[tx - offsetX][ty - offsetY] <= 0 && !GameCanvas.bossStage) {
            GameCanvas.spawnBonus(items[tx - offsetX][ty - offsetY], tx * 1536 + 768 + 1280, (ty + 1) * 768 + 768);
            popup = new Animation(SpriteSet.sets[9]);
            popup.setFrame(0);
            popup.setPosition(tx * 1536 + 768, ty * 768 + 768);
            GameCanvas.addSprite(popup);
            tiles[tx - offsetX][ty - offsetY] = 0;
            items[tx - offsetX][ty - offsetY] = 0;
            needsRedraw = true;
            if(GameCanvas.timerRunning) {
               GameCanvas.credits += 900 * GameCanvas.scoreMultiplier;
            }
         } else {
            popup = new Animation(baseSprites);
            popup.setFrame(6);
            popup.setPosition(tx * 1536 + 768, ty * 768 + 768);
            GameCanvas.addSprite(popup);
         }

         GameCanvas.playSong(10, 1);
         break;
      // Without breakWall a directional tile breaks from one side only, with quadrant bit 0
      // meaning right of centre and bit 1 below: 12 breaks from the left, 13 from the right, 14
      // from above and 15 from below. Quadrant 3, below and right, breaks 13 and 15 but bounces
      // off 12 and 14 with a weight of 4.
      case 12:
      case 13:
      case 14:
      case 15:
         if(breakWall == 0 && (tiles[tx - offsetX][ty - offsetY] != 12 || (quadrant & 1) != 0) && (tiles[tx - offsetX][ty - offsetY] != 13 || (quadrant & 1) == 0) && (tiles[tx - offsetX][ty - offsetY] != 14 || quadrant >= 2) && (tiles[tx - offsetX][ty - offsetY] != 15 || quadrant <= 1)) {
            hits += 4;
         } else {
            GameCanvas.spawnBonus(items[tx - offsetX][ty - offsetY], tx * 1536 + 768 + 1280, (ty + 1) * 768 + 768);
            popup = new Animation(baseSprites);
            popup.setFrame(4);
            popup.setPosition(tx * 1536 + 768, ty * 768 + 768);
            GameCanvas.addSprite(popup);
            tiles[tx - offsetX][ty - offsetY] = 0;
            items[tx - offsetX][ty - offsetY] = 0;
            needsRedraw = true;
            if(GameCanvas.timerRunning) {
               GameCanvas.credits += 750 * GameCanvas.scoreMultiplier;
            }
         }

         GameCanvas.playSong(9, 1);
         break;
      // Tile 18 turns into 19 without scoring; render sets readyToExit once a 19 exists and no 18
      // is left.
      case 18:
         tiles[tx - offsetX][ty - offsetY] = 19;
         needsRedraw = true;
         GameCanvas.playSong(11, 1);
         break;
      // Tiles 20, 21, 22 and 24 start blast types 0, 1, 2 and 4; type 4 sweeps the row while the
      // others reveal hidden items, both driven by expandBlast.
      case 20:
      case 21:
      case 22:
      case 24:
         blastType = (byte)(tiles[tx - offsetX][ty - offsetY] - 20);
         blastX = (byte)(tx - offsetX);
         blastY = (byte)(ty - offsetY);
         blastRadius = 1;
         GameCanvas.spawnBonus(items[tx - offsetX][ty - offsetY], tx * 1536 + 768 + 1280, (ty + 1) * 768 + 768);
         tiles[tx - offsetX][ty - offsetY] = 0;
         needsRedraw = true;
         popup = new Animation(baseSprites);
         popup.setFrame(4);
         popup.setPosition(tx * 1536 + 768, ty * 768 + 768);
         GameCanvas.addSprite(popup);
         tiles[tx - offsetX][ty - offsetY] = 0;
         items[tx - offsetX][ty - offsetY] = 0;
         needsRedraw = true;
         GameCanvas.playSong(3, 1);
         if(GameCanvas.timerRunning) {
            GameCanvas.credits += 300 * GameCanvas.scoreMultiplier;
         }
         break;
      // Tiles 25–27 claim a free entity slot unless one already tracks this cell; with all 15
      // slots busy the hit is ignored. updateEntities then flickers and resolves the cell.
      case 25:
      case 26:
      case 27:
         int slot;
         for(slot = 0; slot < 15; ++slot) {
            if(entityTimers[slot] >= 0 && entityPositions[slot][0] == tx - offsetX && entityPositions[slot][1] == ty - offsetY)
               return hits;
         }

         for(slot = 0; slot < 15; ++slot) {
            if(entityTimers[slot] < 0) {
               entityTimers[slot] = 0;
               entityPositions[slot][0] = tx - offsetX;
               entityPositions[slot][1] = ty - offsetY;
               break;
            }
         }
         break;
      // cooldown, lowered once per render call, limits tile 28 to one three-ball spawn per 10
      // calls.
      case 28:
         if(cooldown == 0 && !quiet) {
            GameCanvas.spawnBalls(3, true);
            cooldown = 10;
         }
         break;
      case 29:
         if(!quiet) {
            GameCanvas.updatePaddles();
         }
         break;
      default:
         break;
      }

      return hits;
   }

   /**
    * Grows the active blast by one step per call and does nothing while blastType is -1. The blast
    * ends once its radius exceeds both grid width and height.
    */
   static void expandBlast() {
      if(blastType >= 0) {
         GameCanvas.playSong(3, 1);
         int row;
         int col;
         // Type 4 clears two cells on each side of the blast row per step without touching items
         // or score: at radius 1 it clears columns blastX±1 and ±2, then radius becomes 3 and the
         // next step clears ±3 and ±4.
         if(blastType == 4) {
            if(blastX - blastRadius >= 0) {
               tiles[blastX - blastRadius][blastY] = 0;
            }

            if(blastX - blastRadius - 1 >= 0) {
               tiles[blastX - blastRadius - 1][blastY] = 0;
            }

            if(blastX + blastRadius < mapWidth) {
               tiles[blastX + blastRadius][blastY] = 0;
            }

            if(blastX + blastRadius + 1 < mapWidth) {
               tiles[blastX + blastRadius + 1][blastY] = 0;
            }

            needsRedraw = true;
            blastRadius = (byte)(blastRadius + 2);
         } else {
            // Other types scan the square of Chebyshev radius blastRadius around the blast cell;
            // cells handled in earlier steps no longer match because their items were replaced.
            for(row = 0; row < mapHeight; ++row) {
               for(col = 0; col < mapWidth; ++col) {
                  if(Math.abs(blastX - col) <= blastRadius && Math.abs(blastY - row) <= blastRadius) {
                     // Items 30+10*type to 39+10*type hold a hidden tile: codes 0–7 reveal tiles
                     // 1, 2, 23, 3, 12, 13, 14 and 15, and 8 empties the cell. With blastType 1,
                     // item 43 has code 3 and becomes tile 3; the item is cleared either way.
                     if(items[col][row] >= 30 + 10 * blastType && items[col][row] < 30 + 10 * (blastType + 1)) {
                        int code = items[col][row] - (30 + 10 * blastType);
                        if(code == 0) {
                           tiles[col][row] = 1;
                        } else if(code == 1) {
                           tiles[col][row] = 2;
                        } else if(code == 2) {
                           tiles[col][row] = 23;
                        } else if(code == 3) {
                           tiles[col][row] = 3;
                        } else if(code == 4) {
                           tiles[col][row] = 12;
                        } else if(code == 5) {
                           tiles[col][row] = 13;
                        } else if(code == 6) {
                           tiles[col][row] = 14;
                        } else if(code == 7) {
                           tiles[col][row] = 15;
                        } else if(code == 8) {
                           tiles[col][row] = 0;
                        }

                        items[col][row] = 0;
                        needsRedraw = true;
                     } else if(items[col][row] >= 60 + 10 * blastType && items[col][row] < 60 + 10 * (blastType + 1)) {
                        int variant = items[col][row] - (60 + 10 * blastType);
                        if(variant == 0) {
                           tiles[col][row] = 9;
                           items[col][row] = 14;
                        } else if(variant == 1) {
                           tiles[col][row] = 9;
                           items[col][row] = 13;
                        } else if(variant == 2) {
                           tiles[col][row] = 9;
                           items[col][row] = 8;
                        } else if(variant == 3) {
                           tiles[col][row] = 9;
                           items[col][row] = 6;
                        }

                        needsRedraw = true;
                     }
                  }
               }
            }

            ++blastRadius;
         }

         // On an 11×18 grid a type 0–2 blast stops once its radius reaches 19.
         if(blastRadius > mapWidth && blastRadius > mapHeight) {
            blastType = -1;
         }

      }
   }

   /**
    * Encodes which quarter of a cell a point lies in: 2 is added below the centre and 1 right of
    * it, so 0 is upper left and 3 lower right; points on a centre line count as upper or left.
    */
   static int quadrantBits(int x, int y, int centerX, int centerY) {
      int quadrant = 0;
      if(y > centerY) {
         quadrant += 2;
      }

      if(x > centerX) {
         ++quadrant;
      }

      return quadrant;
   }

   /**
    * Tests a ball against any rectangle in world units and, on contact, deflects it by the same
    * four-corner mask as collideWithTiles, storing the mask in collisionMask. Returns false when
    * the ball box misses the rectangle or no corner lies inside it.
    */
   static boolean bounceInRect(Ball ball, int tx, int ty, int tw, int th) {
      // The probes below use x+256 as the near edge and x+ball.type as the far edge of the ball
      // box, and likewise for y.
      int x = ball.x - ball.radius - 768;
      int y = ball.y - ball.radius - 768;
      int overlap = 0;
      if(x + ball.type < tx || x + 256 >= tx + tw || y + 256 + ball.type < ty || y >= ty + th)
         return false;

      int bottomLeftHit;
      int withinX;
      int withinTop;
      int withinRect;
      int cornerHit;
      int topRightHit;
      int probeX, probeY;

      // Each corner counts when it lies inside the rectangle, edges included, and sets its bit in
      // collisionMask.
      probeX = x + 256;
      probeY = y + 256;
      if(probeX >= tx) {
         withinX = probeX <= tx + tw?1:0;
         withinTop = withinX != 0 && probeY >= ty?1:0;
         withinRect = withinTop != 0 && probeY <= ty + th?1:0;
         cornerHit = withinRect;
      } else {
         cornerHit = 0;
      }

      collisionMask = (byte)(cornerHit != 0?8:0);
      probeX = x + ball.type;
      probeY = y + 256;
      if(probeX >= tx) {
         withinX = probeX <= tx + tw?1:0;
         withinTop = withinX != 0 && probeY >= ty?1:0;
         withinRect = withinTop != 0 && probeY <= ty + th?1:0;
         topRightHit = withinRect;
      } else {
         topRightHit = 0;
      }

      collisionMask |= (byte)(topRightHit != 0?4:0);
      probeX = x + 256;
      probeY = y + ball.type;
      if(probeX >= tx) {
         withinX = probeX <= tx + tw?1:0;
         withinTop = withinX != 0 && probeY >= ty?1:0;
         withinRect = withinTop != 0 && probeY <= ty + th?1:0;
         bottomLeftHit = withinRect;
      } else {
         bottomLeftHit = 0;
      }

      collisionMask |= (byte)(bottomLeftHit != 0?2:0);
      probeX = x + ball.type;
      probeY = y + ball.type;
      if(probeX >= tx) {
         withinX = probeX <= tx + tw?1:0;
         withinTop = withinX != 0 && probeY >= ty?1:0;
         withinRect = withinTop != 0 && probeY <= ty + th?1:0;
         cornerHit = withinRect;
      } else {
         cornerHit = 0;
      }

      collisionMask |= (byte)(cornerHit != 0?1:0);
      if(collisionMask == 0)
         return false;

      // With all four corners inside there is no edge to bounce from, so the ball backs off 256
      // units along its direction of travel and is tested again until the mask is no longer 15.
      if(collisionMask == 15) {
         int speed = GameCanvas.integerSqrt(ball.dx * ball.dx + ball.dy * ball.dy);
         int maxSteps = speed / 256;
         // Velocity normalised to length 256: for dx 512 and dy 0, speed is 512 and the step is
         // 256 in x and 0 in y.
         int stepX = (int)((long)(ball.dx << 8) / (long)speed);
         int stepY = (int)((long)(ball.dy << 8) / (long)speed);

         ball.x -= stepX;
         ball.y -= stepY;

         bounceInRect(ball, tx, ty, tw, th);
         return true;
      }

      ball.deflect(collisionMask, tw, th);
      return true;
   }

   /**
    * Checks the ball's four box corners against the grid, hits each distinct non-empty cell they
    * fall in through hitTile, then deflects the ball by the corner mask. Returns false when no
    * corner is on a tile.
    */
   boolean collideWithTiles(Ball b)
   {
      int[] quadrants = new int[4];

      int speed;
      byte tile;
      byte mask;

      // calculate top left corner of the ball
      final int ox = b.x - b.radius - 768;
      final int oy = b.y - b.radius - 768;

      // Rejects early when the ball box lies wholly left, right, above or below the grid, dividing
      // world units by 1536 horizontally and 768 vertically to get tiles.
      if ((ox + b.type) / 1536 < offsetX) return false;
      if ((ox + 256) / 1536 >= offsetX + mapWidth) return false;

      if ((oy + 256 + b.type) / 768 < offsetY) return false;
      if (oy / 768 >= offsetY + mapHeight) return false;

      final int obw = ox + b.type;
      final int obh = oy + b.type;
      final int orit_w = ox + 256;
      final int orit_h = oy + 256;
      // check each corner of the ball against the tile map and store the results
      cornerX[0] = orit_w / 1536;
      cornerY[0] = orit_h / 768;
      tile = tileAt(cornerX[0], cornerY[0]);
      cornerTiles[0] = tile;
      collisionMask = tile != 0?(byte)8:0;
      if (tile != 0)
      {
         // The quadrant uses the corner's previous position, current minus velocity, against the
         // cell centre at cx*1536+768, cy*768+384, so it reflects the side the ball came from.
         quadrants[0] = quadrantBits(ox - b.dx + 256, oy - b.dy + 256, cornerX[0] * 1536 + 768, cornerY[0] * 768 + 384);
      }
      cornerX[1] = obw / 1536;
      cornerY[1] = orit_h / 768;
      tile = tileAt(cornerX[1], cornerY[1]);
      cornerTiles[1] = tile;
      mask = collisionMask;
      collisionMask = (byte)(mask | (tile != 0?4:0));
      if (tile != 0)
      {
         quadrants[1] = quadrantBits(ox - b.dx + b.type, oy - b.dy + 256, cornerX[1] * 1536 + 768, cornerY[1] * 768 + 384);
      }
      cornerX[2] = orit_w / 1536;
      cornerY[2] = obh / 768;

      tile = tileAt(cornerX[2], cornerY[2]);
      cornerTiles[2] = tile;
      mask = collisionMask;
      collisionMask = (byte) (mask | (tile != 0?2:0));

      if(tile != 0) {
         quadrants[2] = quadrantBits(ox - b.dx + 256, oy - b.dy + b.type, cornerX[2] * 1536 + 768, cornerY[2] * 768 + 384);
      }

      cornerX[3] = obw / 1536;
      cornerY[3] = obh / 768;
      tile = tileAt(cornerX[3], cornerY[3]);
      cornerTiles[3] = tile;
      mask = collisionMask;
      collisionMask = (byte)(mask | (tile != 0?1:0));
      if (tile != 0)
      {
         quadrants[3] = quadrantBits(ox - b.dx + b.type, oy - b.dy + b.type, cornerX[3] * 1536 + 768, cornerY[3] * 768 + 384);
      }

      if(collisionMask == 0)
         return false;

      // All four corners on tiles: back the ball off one 256-unit step along its velocity and
      // retry; a ball of type 1537 skips this and hits the tiles directly.
      if(collisionMask == 15 && b.type != 1537) {

         speed = GameCanvas.integerSqrt(b.dx * b.dx + b.dy * b.dy);
         int maxSteps = speed / 256;

         int normalDx = (int)((long)(b.dx << 8) / (long)speed);
         int normalDy = (int)((long)(b.dy << 8) / (long)speed);

         b.x -= 1 * normalDx;
         b.y -= 1 * normalDy;

         // resolve collision recursively
         collideWithTiles(b);
         return true;
      }
      // Corners sharing a cell hit it once: corners 1 and 2 are compared with corner 0, and corner
      // 3 with corners 1 and 2, so a top edge lying inside one cell hits that cell once although
      // two corners report it.
      if(cornerTiles[0] > 0)
      {
         b.bounceCount += hitTile(cornerX[0], cornerY[0], b.type >= 1536, quadrants[0], b.attached);
      }
      if(cornerTiles[1] > 0 && (cornerX[0] != cornerX[1] || cornerY[0] != cornerY[1]))
      {
         b.bounceCount += hitTile(cornerX[1], cornerY[1], b.type >= 1536, quadrants[1], b.attached);
      }
      if(cornerTiles[2] > 0 && (cornerX[0] != cornerX[2] || cornerY[0] != cornerY[2]))
      {
         b.bounceCount += hitTile(cornerX[2], cornerY[2], b.type >= 1536, quadrants[2], b.attached);
      }
      if(cornerTiles[3] > 0 && (cornerX[1] != cornerX[3] || cornerY[1] != cornerY[3]) && (cornerX[2] != cornerX[3] || cornerY[2] != cornerY[3]))
      {
         b.bounceCount += hitTile(cornerX[3], cornerY[3], b.type >= 1536, quadrants[3], b.attached);
      }
      // Deflection uses the whole mask, including corners whose cells were skipped as duplicates.
      b.deflect(collisionMask, 1536, 768);
      return true;
   }

   /**
    * Places tile into an empty cell near a random start, widening a square search by one cell per
    * pass; within a pass the first empty cell in row order wins, not necessarily the nearest. If
    * no empty cell is found for radii below the smaller grid dimension, nothing is placed.
    */
   static void spawnTile(int tile) {
      // The remainder lies between -(mapWidth-1) and mapWidth-1, so its absolute value is a valid
      // column.
      int startX = Math.abs(GameCanvas.random.nextInt() % mapWidth);
      int startY = Math.abs(GameCanvas.random.nextInt() % mapHeight);

      // search outward from a random cell for the nearest empty one
      for(int radius = 0; radius < Math.min(mapHeight, mapWidth); ++radius) {
         for(int row = 0; row < mapHeight; ++row) {
            for(int col = 0; col < mapWidth; ++col) {
               if(Math.abs(startX - col) <= radius && Math.abs(startY - row) <= radius && tiles[col][row] == 0) {
                  tiles[col][row] = (byte)tile;
                  needsRedraw = true;
                  return;
               }
            }
         }
      }

   }

   /**
    * Keeps the level layer of GameCanvas.bufferLargeGraphics in step with tiles and refreshes the
    * tile counters. The first call after loadLevel draws every cell and snapshots it in
    * renderedTiles; later calls work only when needsRedraw is set, repainting cells that differ
    * from the snapshot. It also ticks the tile-28 cooldown and sets readyToExit when a tile 19
    * exists and no tile 18 remains.
    */
   static void render(Graphics graphics) {
      int pendingCount = 0;
      int triggeredCount = 0;
      int counter = 0;
      if(cooldown > 0) {
         --cooldown;
      }

      // One tile is 6 by 3 pixels, which is 1536 by 768 world units at 256 units per pixel, and
      // the grid origin is shifted by 3 pixels on each axis.
      int originX = offsetX * 6 + 3;
      int originY = offsetY * 3 + 3;
      if(!mapBuilt) {
         mapBuilt = true;
         renderedTiles = new byte[mapWidth][mapHeight];
         activeTileCount = 0;
         nonEmptyCount = 0;
         totalTileCount = 0;

         int row;
         int col;
         int tile;
         for(row = 0; row < mapHeight; ++row) {
            for(col = 0; col < mapWidth; ++col) {
               tile = tiles[col][row] & 255;
               renderedTiles[col][row] = (byte)tile;
               // Tiles 4, 16 and 17 are left out of the counts.
               if(tile > 0 && tile != 4 && tile != 17 && tile != 16) {
                  ++activeTileCount;
                  ++nonEmptyCount;
                  ++totalTileCount;
               }

               // Tile codes map to sprite frames before drawing: 20, 21, 22 and 24 use the tile-10
               // frame, 23 the tile-2 frame, 25–27 the 20–22 frames and 28–29 the tile-9 frame;
               // the frame index is the code minus 1.
               if(tile != 20 && tile != 21 && tile != 22 && tile != 24) {
                  if(tile == 23) {
                     tile = 2;
                  } else if(tile != 25 && tile != 26 && tile != 27) {
                     if(tile == 28 || tile == 29) {
                        tile = 9;
                     }
                  } else {
                     tile -= 5;
                  }
               } else {
                  tile = 10;
               }

               if(tile > 0 || tile == 9 || tile == 10 || tile == 11) {
                  tileRenderer.setFrame(tile - 1);
                  tileRenderer.draw(GameCanvas.bufferLargeGraphics, -(col * 6 + originX), -(row * 3 + originY), 0, false, false);
               }
            }
         }

         needsRedraw = false;
      } else if(needsRedraw) {
         activeTileCount = 0;
         nonEmptyCount = 0;

         for(int row = 0; row < mapHeight; ++row) {
            for(int col = 0; col < mapWidth; ++col) {
               int tile = tiles[col][row] & 255;
               int drawn = renderedTiles[col][row] & 255;
               if(tile > 0) {
                  ++nonEmptyCount;
                  if(tile != 4 && tile != 17 && tile != 16) {
                     ++activeTileCount;
                  }
               }

               // Tiles 18 and 19 are counted only on this path, so readyToExit can change only in
               // a call that rescans the grid.
               if(tile == 19) {
                  ++triggeredCount;
               } else if(tile == 18) {
                  ++pendingCount;
               }

               if(tile != drawn) {
                  renderedTiles[col][row] = (byte)tile;
                  // A cleared cell is repainted by copying bufferSmall through a 6×3 clip at the
                  // cell, then the clip goes back to 101×80.
                  if(tile == 0) {
                     GameCanvas.bufferLargeGraphics.setClip(originX + col * 6 - 0, originY + row * 3 + 1 - 0, 6, 3);
                     GameCanvas.bufferLargeGraphics.drawImage(GameCanvas.bufferSmall, 0, 0, 0);
                     GameCanvas.bufferLargeGraphics.setClip(0, 0, 101, 80);
                  } else {
                     if(tile != 20 && tile != 21 && tile != 22 && tile != 24) {
                        if(tile == 23) {
                           tile = 2;
                        } else if(tile == 25 || tile == 26 || tile == 27) {
                           tile -= 5;
                        }
                     } else {
                        tile = 10;
                     }

                     tileRenderer.setFrame(tile - 1);
                     tileRenderer.draw(GameCanvas.bufferLargeGraphics, -(col * 6 + originX), -(row * 3 + originY), 0, true, false);
                  }
               }
            }

            needsRedraw = false;
         }
      }

      if(triggeredCount > 0 && pendingCount == 0) {
         readyToExit = true;
      }

   }

   /**
    * Removes tile-19 cells over 18 calls: the first places a marker sprite on each 19, calls 2–17
    * do nothing, and the 18th destroys every 19 with an explosion and 300 credits each while the
    * timer runs. It then clears readyToExit and resets cycleCounter so a new run can start.
    */
   static void handleBonusPhase() {
      ++cycleCounter;
      if(cycleCounter == 1) {
         for(int row = 0; row < mapHeight; ++row) {
            for(int col = 0; col < mapWidth; ++col) {
               if(tiles[col][row] == 19) {
                  Animation marker = new Animation(baseSprites);
                  marker.setFrame(22);
                  marker.setPosition((col + offsetX) * 1536 + 768, (row + offsetY) * 768 + 768);
                  GameCanvas.addSprite(marker);
               }
            }
         }
      } else if(cycleCounter >= 18) {
         for(int row = 0; row < mapHeight; ++row) {
            for(int col = 0; col < mapWidth; ++col) {
               if(tiles[col][row] == 19) {
                  tiles[col][row] = 0;
                  needsRedraw = true;
                  Animation explosion = new Animation(SpriteSet.sets[9]);
                  explosion.setPosition((col + offsetX) * 1536 + 768, (row + offsetY) * 768 + 768);
                  GameCanvas.addSprite(explosion);
                  if(GameCanvas.timerRunning) {
                     GameCanvas.credits += 300L;
                  }
               }
            }
         }

         readyToExit = false;
         cycleCounter = 0;
      }

   }

   /**
    * Advances each busy slot by one tick; its cell is re-rolled among tiles 25–27 every 2 ticks
    * below 20, every 4 below 40, every 6 below 60 and every 10 below 80. When the timer reaches 80
    * the slot is freed, and the cell is destroyed with a bonus, an explosion and 1500 credits only
    * if it shows tile 27 at that moment.
    */
   static void updateEntities() {
      for(int slot = 0; slot < 15; ++slot) {
         if(entityTimers[slot] >= 0) {
            ++entityTimers[slot];
            if(entityTimers[slot] < 20) {
               cycleEntityTile(slot, 2);
            } else if(entityTimers[slot] >= 20 && entityTimers[slot] < 40) {
               cycleEntityTile(slot, 4);
            } else if(entityTimers[slot] >= 40 && entityTimers[slot] < 60) {
               cycleEntityTile(slot, 6);
            } else if(entityTimers[slot] >= 60 && entityTimers[slot] < 80) {
               cycleEntityTile(slot, 10);
            } else {
               entityTimers[slot] = -1;
               if(tiles[entityPositions[slot][0]][entityPositions[slot][1]] == 27) {
                  GameCanvas.spawnBonus(items[entityPositions[slot][0]][entityPositions[slot][1]], (entityPositions[slot][0] + offsetX) * 1536 + 768 + 1280, (entityPositions[slot][1] + offsetY + 1) * 768 + 768);
                  tiles[entityPositions[slot][0]][entityPositions[slot][1]] = 0;
                  items[entityPositions[slot][0]][entityPositions[slot][1]] = 0;
                  needsRedraw = true;
                  Animation explosion = new Animation(SpriteSet.sets[9]);
                  explosion.setPosition((entityPositions[slot][0] + offsetX) * 1536 + 768, (entityPositions[slot][1] + offsetY) * 768 + 768);
                  GameCanvas.addSprite(explosion);
                  if(GameCanvas.timerRunning) {
                     GameCanvas.credits += 1500L;
                  }
               }
            }
         }
      }

   }

   /**
    * Re-rolls the slot's cell to a random tile 25–27 when its timer is a multiple of period; a
    * roll equal to the current tile moves to the next value in the cycle, so the tile always
    * changes, e.g. 26 becomes 27 and 27 becomes 25.
    */
   static void cycleEntityTile(int slot, int period) {
      if(entityTimers[slot] % period == 0) {
         byte current = tiles[entityPositions[slot][0]][entityPositions[slot][1]];
         int next = 25 + Math.abs(GameCanvas.random.nextInt() % 3);
         if(next == current) {
            next = 25 + Math.abs((next - 25 + 1) % 3);
         }

         tiles[entityPositions[slot][0]][entityPositions[slot][1]] = (byte)next;
         needsRedraw = true;
      }

   }
}
