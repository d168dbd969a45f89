import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class BossTest {
	@Test
	public void winsTheFirstBossAfterTheTenthLevelAndReachesTheNextWorld() {
		Phone.intoPlay();
		GameCanvas.currentLevel = 9;
		Phone.clearLevel();
		Phone.waitPastDialogs(15);
		Phone.press(Phone.SELECT);
		Phone.waitForState(5);
		assertTrue(GameCanvas.bonusMode);
		Phone.intoPlay();
		Phone.press(Phone.KEY_5);
		GameCanvas.frameCounter = 9;
		while (GameCanvas.state == 5) {
			GameCanvas.balls[0].x = GameCanvas.mapX + 1280;
			GameCanvas.balls[0].y = GameCanvas.mapY - 512;
			Phone.frames(1);
		}
		assertEquals(10, GameCanvas.frameCounter);
		Phone.waitPastDialogs(28);
		Phone.press(Phone.SELECT);
		assertEquals(21, GameCanvas.state);
		assertEquals(1, GameCanvas.bestScore);
		assertTrue((GameCanvas.flags & 1 << 2) != 0);
	}
}
