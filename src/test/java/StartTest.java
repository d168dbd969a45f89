/*
 * Checks that start-up reaches state 20 with 367 labels, with the first menu entry equal to the
 * first label and DOWN moving the cursor.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class StartTest {
	@Test
	public void passesIntroAndLoadingToTheMainMenu() {
		Phone.waitForState(20);
		assertEquals(367, GameCanvas.labels.length);
		assertEquals(GameCanvas.labels[0], GameCanvas.menuEntries[0]);
		assertEquals(0, GameCanvas.menuIndex);
		Phone.press(Phone.DOWN);
		assertEquals(1, GameCanvas.menuIndex);
	}
}
