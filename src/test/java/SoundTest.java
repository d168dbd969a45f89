/*
 * Two tests run in name order under the InPhone runner and share GameCanvas's static fields, so
 * the first puts keepPlaying back before it ends. The first checks that a DOWN press at state 20
 * starts song 7, that the song ends by itself within ten seconds, and that no song starts with
 * keepPlaying off. The second enters play and pauses the MIDlet while the display shows another
 * screen. It then checks that frames stop and that resuming with SELECT reaches state 5 without
 * the boss timer gaining more than the hidden time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

@RunWith(InPhone.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
	@Test
	public void a_playsASongOnAnEventAndStopsItAfterItsTimeButNoneWithSoundOff() throws Exception {
		Phone.waitForState(20);
		Phone.press(Phone.DOWN);
		assertEquals(7, currentSong());
		long end = System.currentTimeMillis() + 10000;
		while (currentSong() != -1) {
			Phone.pause(end, "the song to stop");
		}
		// The song must have run for at least 1000 ms since songStartTime, so it was not cut off
		// at once.
		assertTrue(System.currentTimeMillis() - GameCanvas.songStartTime >= 1000);
		GameCanvas.keepPlaying = false;
		Phone.press(Phone.DOWN);
		assertEquals(-1, currentSong());
		// Turning the flag back on keeps the sound-off case from leaking into the next test.
		GameCanvas.keepPlaying = true;
	}

	@Test
	public void b_hidingTheGameInPlayOpensThePauseMenuAndThePhonesPauseStopsTheLoop() throws Exception {
		Phone.intoPlay();
		cMIDlet.instance.canvas.keyPressed(Phone.RIGHT); // the paddle moving
		Phone.frames(2);
		// The boss timer and the wall clock are taken together, and the last assertion compares
		// how far each has moved.
		long now = GameCanvas.nextBossHitTime, hiddenAt = System.currentTimeMillis();
		// a call: the phone pauses the MIDlet and hides the game
		platform("pauseApp");
		assertTrue(GameCanvas.paused);
		int frame = GameCanvas.blinkCounter;
		Display display = Display.getDisplay(cMIDlet.instance);
		display.setCurrent(new Form("call"));
		Phone.waitForState(7);
		cMIDlet.instance.canvas.keyReleased(Phone.RIGHT);
		Thread.sleep(300);
		// An unchanged blinkCounter 300 ms later shows that no frames ran while paused.
		assertEquals(frame, GameCanvas.blinkCounter);
		assertEquals(0, GameCanvas.menuIndex); // the menu's cursor on "resume"
		platform("startApp");
		assertFalse(GameCanvas.paused);
		Phone.press(Phone.SELECT);
		assertEquals(5, GameCanvas.state);
		assertTrue(GameCanvas.nextBossHitTime - now <= System.currentTimeMillis() - hiddenAt);
	}

	// the phone pauses or starts the MIDlet, as its host does
	static void platform(String method) throws Exception {
		// The class is loaded by name through the system class loader, and the named no-argument
		// method is invoked on the object that Phone.bridge returns.
		Class<?> access = ClassLoader.getSystemClassLoader().loadClass("org.microemu.MIDletAccess");
		access.getMethod(method).invoke(Phone.bridge("getMIDletAccess"));
	}

	static int currentSong() throws Exception {
		Field song = GameCanvas.class.getDeclaredField("currentSong");
		song.setAccessible(true);
		// The argument is null because the field is static; -1 is the value the tests read as no
		// song playing.
		return song.getInt(null);
	}
}
