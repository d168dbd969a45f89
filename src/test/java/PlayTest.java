/*
 * Checks clearing a level, losing a ball, losing the last life and retrying, and pausing, each
 * starting from a launched ball.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class PlayTest {
	@Test
	public void clearsALevelAndReachesTheNext() {
		Phone.intoPlay();
		int level = GameCanvas.currentLevel;
		assertTrue(LevelGrid.activeTileCount > 0);
		Phone.clearLevel();
		Phone.waitPastDialogs(50);
		Phone.waitPastDialogs(15);
		long credits = GameCanvas.credits;
		Phone.press(Phone.SELECT);
		assertTrue(GameCanvas.credits >= credits);
		Phone.waitForState(5);
		assertEquals(level + 1, GameCanvas.currentLevel);
	}

	@Test
	public void losesABallThenTheLastLifeAndRetries() {
		Phone.intoPlay();
		int lives = GameCanvas.lives;
		// 22528 is 88 px, below the player's 72 px line, so the ball is lost; state 49 comes
		// before play resumes.
		GameCanvas.balls[0].y = 22528;
		Phone.waitForState(49);
		Phone.waitForState(5);
		assertEquals(lives - 1, GameCanvas.lives);
		Phone.intoPlay();
		assertTrue(GameCanvas.player.heldBall == null);
		// With one life left, losing the ball leads to state 8; SELECT retries with 10 lives.
		GameCanvas.lives = 1;
		GameCanvas.balls[0].y = 22528;
		Phone.waitForState(8);
		Phone.press(Phone.SELECT);
		Phone.waitForState(5);
		assertEquals(10, GameCanvas.lives);
	}

	@Test
	public void pausesAndResumes() {
		Phone.intoPlay();
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(7, GameCanvas.state);
		Phone.press(Phone.SELECT);
		assertEquals(5, GameCanvas.state);
	}
}
