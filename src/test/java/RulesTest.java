/*
 * Checks the ball against the paddle, the hits a brick code takes, explosions, pickups and the
 * second boss's beam on the live game. The methods run in name order because a_ is the one that
 * enters play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

@RunWith(InPhone.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
	@Test
	public void b_bricksTakeTheHitsTheirCodeSays() {
		GameCanvas.levelComplete = true;
		// Code 2 goes 6 then 0; code 23 goes 11, 6, 0; a fire hit breaks code 2 at once; code 12
		// stands against quadrant 1 but breaks from quadrant 0; 18 becomes 19; code 4 with 2 hit
		// points lasts two hits.
		assertHits(new int[] { 6, 0 }, hits(2, 2, false, 0));
		assertHits(new int[] { 11, 6, 0 }, hits(23, 3, false, 0));
		assertHits(new int[] { 0 }, hits(2, 1, true, 0));
		assertHits(new int[] { 12 }, hits(12, 1, false, 1));
		assertHits(new int[] { 0 }, hits(12, 1, false, 0));
		assertHits(new int[] { 19 }, hits(18, 1, false, 0));
		LevelGrid.hitPoints[0][0] = 2;
		assertHits(new int[] { 4, 0 }, hits(4, 2, false, 0));
	}

	@Test
	public void c_anExplosiveBrickTakesItsNeighboursAndOtherExplosivesAlong() {
		byte[][] tiles = LevelGrid.tiles;
		clear();
		// Explosives at (0,0) and (0,1): (1,0) is next to the first and (1,2) is diagonal to the
		// second, while (3,0) is two columns away and must stay.
		tiles[0][0] = 3;
		tiles[1][0] = 1;
		tiles[0][1] = 3;
		tiles[1][2] = 1;
		tiles[3][0] = 1;
		// hitTile takes level coordinates, so the offsets address grid cell 0,0; six frames let
		// the blast spread.
		LevelGrid.hitTile(LevelGrid.offsetX, LevelGrid.offsetY, false, 0, false);
		Phone.frames(6);
		assertEquals(0, tiles[1][0]);
		assertEquals(0, tiles[0][1]);
		assertEquals(0, tiles[1][2]);
		assertEquals(1, tiles[3][0]);
	}

	@Test
	public void d_caughtPickupsGiveALifeAndTheLaserThatBreaksBricksAndTheGiftIsKept() {
		Paddle player = GameCanvas.player;
		int lives = GameCanvas.lives;
		catchPickup(1);
		assertEquals(lives + 1, GameCanvas.lives);
		catchPickup(9);
		assertTrue(Paddle.hasLaser);
		GameCanvas.giftFound[GameCanvas.currentLevel] = false;
		// The gift falls onto the paddle; fallY back at -1 marks it caught.
		GameCanvas.spawnBonus(29, player.x - 1024, player.getTop() - 2048);
		long end = System.currentTimeMillis() + 10000;
		while (GameCanvas.fallY != -1) {
			Phone.pause(end, "the gift to be caught");
		}
		assertTrue(GameCanvas.giftFound[GameCanvas.currentLevel]);
		// The column under the paddle's centre, converted as Paddle converts its bullets; KEY_5
		// fires, and 30 frames let the bullet reach the bottom row.
		int col = (player.x - 768) / 1536 - LevelGrid.offsetX;
		int row = LevelGrid.mapHeight - 1;
		clear();
		LevelGrid.tiles[col][row] = 1;
		Phone.press(Phone.KEY_5);
		Phone.frames(30);
		assertEquals(0, LevelGrid.tiles[col][row]);
	}

	@Test
	public void a_thePaddleBouncesAFallingBallBackUpAndTheBallFallsPastItElsewhere() {
		Phone.intoPlay();
		Ball ball = GameCanvas.balls[0];
		Paddle player = GameCanvas.player;
		GameCanvas.levelComplete = true;
		// The ball starts 8 px above the paddle's top, moving down; after 8 frames it must be
		// going up.
		ball.x = player.x;
		ball.y = player.getTop() - 2048;
		ball.dy = Math.abs(ball.dy);
		GameCanvas.levelComplete = false;
		Phone.frames(8);
		assertTrue(ball.dy < 0);
		int lives = GameCanvas.lives;
		// 8 px past the right edge unless that passes x 17000, otherwise past the left edge.
		ball.x = player.getRight() + 2048 < 17000 ? player.getRight() + 2048 : player.getLeft() - 2048;
		ball.dx = 0;
		ball.dy = Math.abs(ball.dy);
		Phone.waitForState(49);
		Phone.waitForState(5);
		assertEquals(lives - 1, GameCanvas.lives);
		Phone.intoPlay();
	}

	@Test
	public void e_theBeamOfTheSecondWorldsBossTakesThePaddleBeneathIt() {
		GameCanvas.world = 1;
		GameCanvas.currentLevel = 9;
		Phone.clearLevel();
		Phone.waitPastDialogs(15);
		Phone.press(Phone.SELECT);
		Phone.intoPlay();
		assertTrue(GameCanvas.bossStage);
		// Forces the boss into phase 1 with its timer at 29, and holds the paddle under the boss
		// until play ends in state 29.
		GameCanvas.bossPhase = 1;
		GameCanvas.bossTimer = 29;
		long end = System.currentTimeMillis() + 30000;
		while (Phone.playing(end)) {
			GameCanvas.player.x = GameCanvas.bossX;
			Phone.frames(1);
		}
		Phone.waitForState(29);
	}

	// sets a tile at the level's top left corner, hits it n times and returns the tile after each hit
	static int[] hits(int tile, int n, boolean fire, int quadrant) {
		LevelGrid.tiles[0][0] = (byte) tile;
		int[] after = new int[n];
		for (int i = 0; i < n; i++) {
			LevelGrid.hitTile(LevelGrid.offsetX, LevelGrid.offsetY, fire, quadrant, false);
			after[i] = LevelGrid.tiles[0][0];
		}
		return after;
	}

	static void assertHits(int[] expected, int[] actual) {
		org.junit.Assert.assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(actual));
	}

	/**
	 * Leaves only one code 4 tile at the top right, so the grid is never fully empty.
	 */
	static void clear() {
		for (int col = 0; col < LevelGrid.mapWidth; col++) {
			for (int row = 0; row < LevelGrid.mapHeight; row++) {
				LevelGrid.tiles[col][row] = row == 0 && col == LevelGrid.mapWidth - 1 ? (byte) 4 : 0;
			}
		}
		LevelGrid.needsRedraw = true;
	}

	// drops a pickup of item code n onto the paddle and waits until it is caught
	static void catchPickup(int item) {
		GameCanvas.spawnBonus(item, GameCanvas.player.x - 1024, GameCanvas.player.getTop() - 2048);
		long end = System.currentTimeMillis() + 10000;
		// bonusCount at 0 marks the pickup caught; two more frames let its effect apply.
		while (GameCanvas.bonusCount > 0) {
			Phone.pause(end, "the pickup to be caught");
		}
		Phone.frames(2);
	}
}
