/*
 * Runs the help, about and info pages, the options, and the world map from the main menu (state
 * 20). The methods run in name order because each one starts from the screen the previous one
 * left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

@RunWith(InPhone.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@Test
	public void a_helpAboutAndInfoPagesLeadBackToTheMenu() {
		Phone.menu(3);
		assertEquals(23, GameCanvas.state);
		// Two KEY_5 presses reach page 2; more presses then lead back to the menu.
		Phone.press(Phone.KEY_5, 2);
		assertEquals(2, GameCanvas.page);
		Phone.pressUntil(Phone.KEY_5, 20);
		Phone.menu(4);
		assertEquals(24, GameCanvas.state);
		Phone.press(Phone.SELECT, 3);
		assertEquals(3, GameCanvas.menuIndex);
		Phone.press(Phone.SELECT);
		assertEquals(20, GameCanvas.state);
		Phone.menu(5);
		assertEquals(43, GameCanvas.state);
		Phone.pressUntil(Phone.KEY_5, 20);
	}

	@Test
	public void b_optionsSwitchSoundAndResetProgressAfterConfirming() {
		// Credits and a gift are preset so the reset shows: after confirming there are 100 credits
		// and gift 3 is gone.
		GameCanvas.credits = 5000;
		GameCanvas.giftFound[3] = true;
		Phone.menu(2);
		assertEquals(47, GameCanvas.state);
		// Each SELECT on the first option toggles keepPlaying.
		Phone.press(Phone.SELECT);
		assertFalse(GameCanvas.keepPlaying);
		Phone.press(Phone.SELECT);
		assertTrue(GameCanvas.keepPlaying);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertEquals(40, GameCanvas.state);
		// In the confirm screen (state 40), LEFT then SELECT confirms, as in the exit and shop
		// tests.
		Phone.press(Phone.LEFT);
		Phone.press(Phone.SELECT);
		assertEquals(38, GameCanvas.state);
		assertEquals(GameCanvas.labels[252], GameCanvas.message);
		assertEquals(100, GameCanvas.credits);
		assertFalse(GameCanvas.giftFound[3]);
		Phone.waitForState(47);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(20, GameCanvas.state);
	}

	@Test
	public void c_worldMapOpensUnlockedSlotsAndChargesForTheFifthWorld() {
		Phone.menu(0);
		Phone.mapSlot(2);
		Phone.press(Phone.SELECT);
		assertEquals(21, GameCanvas.state);
		Phone.mapSlot(0);
		Phone.press(Phone.SELECT);
		assertEquals(51, GameCanvas.state);
		Phone.press(Phone.SOFT_LEFT);
		// With flag bit 6 set, slot 6 is world 4. 100 credits are refused with message 260, while
		// 1,500,000 credits pay 1,000,000 and open the world.
		GameCanvas.flags |= 1 << 6;
		GameCanvas.credits = 100;
		Phone.mapSlot(6);
		assertEquals(4, GameCanvas.world);
		Phone.press(Phone.SELECT);
		assertEquals(GameCanvas.labels[260], GameCanvas.message);
		Phone.press(Phone.SELECT);
		assertEquals(21, GameCanvas.state);
		GameCanvas.credits = 1500000;
		Phone.press(Phone.SELECT);
		assertEquals(GameCanvas.labels[193], GameCanvas.message);
		assertEquals(500000, GameCanvas.credits);
		Phone.press(Phone.SELECT);
		assertEquals(51, GameCanvas.state);
		Phone.press(Phone.SOFT_LEFT);
		Phone.mapSlot(0);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(20, GameCanvas.state);
	}
}
