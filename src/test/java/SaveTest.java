/*
 * Checks saved progress. Continue gives back the money of the last save, and exiting the game and
 * starting it again in the emulator restores credits, a gift, flags and a high score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

@RunWith(InPhone.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	@Test
	public void continueAfterLeavingALevelGivesBackTheSavedMoney() {
		Phone.intoPlay();
		// 4290 is saved and 7790 is not, so Continue must restore 4290.
		GameCanvas.credits = 4290;
		GameCanvas.introShown = true;
		GameCanvas.saveRecords();
		GameCanvas.credits = 7790;
		Phone.toMainMenu();
		Phone.menu(1);
		assertEquals(4290, GameCanvas.credits);
		Phone.intoPlay();
		Phone.toMainMenu();
	}

	@Test
	public void exitsAfterConfirmingAndGetsTheProgressBackAtTheNextStart() throws Exception {
		Phone.waitForState(20);
		GameCanvas.credits = 12345;
		GameCanvas.giftFound[7] = true;
		// Bit 0x10 is added here; the restart expects 0x13.
		GameCanvas.flags |= 0x10;
		GameCanvas.highScores[0] = 999;
		Phone.menu(2);
		Phone.press(Phone.SOFT_LEFT);
		Phone.menu(6);
		assertEquals(40, GameCanvas.state);
		Phone.press(Phone.LEFT);
		// no frame follows the last one: the game loop ends
		cMIDlet.instance.canvas.keyPressed(Phone.SELECT);
		long end = System.currentTimeMillis() + 10000;
		// Waits for state -1 and for the host bridge to stop reporting this MIDlet.
		while (GameCanvas.state != -1 || Phone.bridge("getCurrentMIDlet") instanceof cMIDlet) {
			Phone.pause(end, "the MIDlet to close");
		}

		Object emulator = Phone.bridge("getMicroEmulator");
		// The restarted MIDlet has a new class loader, so its GameCanvas is another class and its
		// statics are read through field().
		emulator.getClass().getMethod("initMIDlet", boolean.class).invoke(emulator, true);
		Object next = Phone.bridge("getCurrentMIDlet");
		while (next == null || !next.getClass().getName().equals("cMIDlet")) {
			Phone.pause(end, "the next start");
			next = Phone.bridge("getCurrentMIDlet");
		}
		Class<?> game = next.getClass().getClassLoader().loadClass("GameCanvas");
		assertTrue(game != GameCanvas.class);
		while ((Integer) field(game, "state") != 20) {
			Phone.pause(end, "the main menu of the next start");
		}
		assertEquals(12345L, field(game, "credits"));
		assertTrue(((boolean[]) field(game, "giftFound"))[7]);
		assertEquals(0x13, field(game, "flags"));
		assertEquals(999L, ((long[]) field(game, "highScores"))[0]);
	}

	// a static of the next start's game, which lives in another class loader
	static Object field(Class<?> game, String name) throws Exception {
		java.lang.reflect.Field field = game.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}
}
