/*
 * Unlocks the tournament through flags bit value 8, then marks all five world words found and has
 * the next frame set done. It then plays world 5 against the rival paddle and expects world 6 with
 * exactly 10000 more credits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class VersusTest {
	@Test
	public void winsATournamentRoundAgainstTheRivalPaddleAndGoesOnToTheNext() {
		Phone.menu(0);
		GameCanvas.flags |= 8;
		Phone.mapSlot(3);
		Phone.press(Phone.SELECT);
		assertEquals(48, GameCanvas.state);
		Phone.press(Phone.SELECT);
		assertEquals(48, GameCanvas.state);
		for (int world = 0; world < 5; world++) {
			GameCanvas.worldWordFound[world] = true;
		}
		// Setting dirty to 1 makes the next frame recheck the words, and done must be true
		// afterwards.
		GameCanvas.dirty = 1;
		Phone.frames(1);
		assertTrue(GameCanvas.done);
		Phone.press(Phone.SELECT);
		Phone.intoPlay();
		assertEquals(5, GameCanvas.world);
		assertTrue(GameCanvas.rivalPaddle != null);
		long credits = GameCanvas.credits;
		GameCanvas.stageScore = 4;
		long end = System.currentTimeMillis() + 30000;
		while (Phone.playing(end)) {
			// The ball is held at y 900 until play ends, which must leave state 14.
			GameCanvas.balls[0].y = 900;
			Phone.frames(1);
		}
		assertEquals(14, GameCanvas.state);
		Phone.waitForState(5);
		assertEquals(6, GameCanvas.world);
		assertEquals(credits + 10000, GameCanvas.credits);
	}
}
