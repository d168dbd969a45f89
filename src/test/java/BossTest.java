/*
 * Plays through worlds 0 to 3 from the world map. Each pass enters the world's first level, jumps
 * to its level 9, clears it to reach the boss stage, and then keeps placing the ball where that
 * boss counts a hit until the stage ends. It then checks that the map (state 21) shows the next
 * world.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class BossTest {
	@Test
	public void beatsTheBossesOfWorldsZeroToThreeAndReachesEachNextWorld() {
		Phone.menu(0);
		for (int world = 0; world < 4; world++) {
			Phone.press(Phone.SELECT);
			Phone.waitForState(51);
			Phone.intoPlay();
			assertEquals(world * 10, GameCanvas.currentLevel);
			// Set during play, so clearing the level leads to the world's boss stage in state 5.
			GameCanvas.currentLevel = world * 10 + 9;
			Phone.clearLevel();
			Phone.waitPastDialogs(15);
			Phone.press(Phone.SELECT);
			Phone.waitForState(5);
			assertTrue(GameCanvas.bossStage);
			Phone.intoPlay();
			Phone.press(Phone.KEY_5);
			GameCanvas.stageScore = world == 2 ? 20 : 9;
			long end = System.currentTimeMillis() + 30000;
			while (Phone.playing(end)) {
				hitTheBoss(world);
				Phone.frames(1);
			}
			Phone.waitPastDialogs(28);
			Phone.press(Phone.SELECT);
			assertEquals(21, GameCanvas.state);
			assertEquals(world + 1, GameCanvas.world);
		}
	}

	// puts the ball where each world's boss counts a hit
	static void hitTheBoss(int world) {
		// These positions are offsets from the target or boss coordinates. World 2 instead clears
		// the level and drops the ball to y 10000 (39 px).
		Ball ball = GameCanvas.balls[0];
		if (world == 0) {
			ball.x = GameCanvas.targetX + 1280;
			ball.y = GameCanvas.targetY - 512;
		} else if (world == 1) {
			ball.x = GameCanvas.bossX - 512;
			ball.y = GameCanvas.bossY - 512;
		} else if (world == 2) {
			Phone.clearLevel();
			ball.y = 10000;
		} else {
			ball.x = GameCanvas.bossX;
			ball.y = GameCanvas.bossY - 1024;
		}
	}
}
