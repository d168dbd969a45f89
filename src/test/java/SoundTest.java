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
		assertTrue(System.currentTimeMillis() - GameCanvas.songStartTime >= 1000);
		GameCanvas.keepPlaying = false;
		Phone.press(Phone.DOWN);
		assertEquals(-1, currentSong());
		GameCanvas.keepPlaying = true;
	}

	@Test
	public void b_hidingTheGameInPlayOpensThePauseMenuAndThePhonesPauseStopsTheLoop() throws Exception {
		Phone.intoPlay();
		Display display = Display.getDisplay(cMIDlet.instance);
		display.setCurrent(new Form("call"));
		Phone.waitForState(7);
		display.setCurrent(cMIDlet.instance.canvas);
		Phone.press(Phone.SELECT);
		assertEquals(5, GameCanvas.state);

		platform("pauseApp");
		assertTrue(GameCanvas.paused);
		int frame = GameCanvas.animFrame2;
		Thread.sleep(300);
		assertEquals(frame, GameCanvas.animFrame2);
		platform("startApp");
		assertFalse(GameCanvas.paused);
		Phone.frames(2);
	}

	// the phone pauses or starts the MIDlet, as its host does
	static void platform(String method) throws Exception {
		Class<?> access = ClassLoader.getSystemClassLoader().loadClass("org.microemu.MIDletAccess");
		access.getMethod(method).invoke(Phone.bridge("getMIDletAccess"));
	}

	static int currentSong() throws Exception {
		Field song = GameCanvas.class.getDeclaredField("currentSong");
		song.setAccessible(true);
		return song.getInt(null);
	}
}
