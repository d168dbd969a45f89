/*
 * Plays from the intro story through dialogs, a level 49 clear, a world 4 boss stage and the
 * closing screens, until endingSeen is true.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class StoryTest {
	@Test
	public void tellsTheIntroStoryTheDialogsTheFinalTextAndTheEnding() {
		Phone.menu(1);
		assertEquals(34, GameCanvas.state);
		Phone.pressUntil(Phone.KEY_5, 14);
		Phone.waitForState(33);
		assertEquals(GameCanvas.labels[52], GameCanvas.dialogLines[0]);
		Phone.pressUntil(Phone.SELECT, 5);

		Phone.intoPlay();
		Phone.toMainMenu();
		// Setting bit 6 and a million credits directly lets map slot 6 be chosen without playing
		// up to it.
		GameCanvas.flags |= 1 << 6;
		GameCanvas.credits = 1000000;
		Phone.menu(0);
		Phone.mapSlot(6);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SELECT);
		Phone.intoPlay();
		assertEquals(40, GameCanvas.currentLevel);
		GameCanvas.currentLevel = 49;
		// Marking the gifts for levels 40 through 49 as found comes before clearing level 49.
		for (int level = 40; level < 50; level++) {
			GameCanvas.giftFound[level] = true;
		}
		Phone.clearLevel();
		Phone.waitForState(53);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitPastDialogs(15);
		Phone.press(Phone.SELECT);
		Phone.intoPlay();
		assertEquals(4, GameCanvas.world);
		assertTrue(GameCanvas.bossStage);
		GameCanvas.stageScore = 4;
		long end = System.currentTimeMillis() + 30000;
		while (Phone.playing(end)) {
			// The ball is held at y 900 each frame until Phone.playing returns false or the
			// 30-second deadline passes.
			GameCanvas.balls[0].y = 900;
			Phone.frames(1);
		}
		Phone.waitForState(44);
		Phone.pressUntil(Phone.SELECT, 21);
		assertTrue(GameCanvas.endingSeen);
	}
}
