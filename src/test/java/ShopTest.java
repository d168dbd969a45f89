/*
 * Goes through the shop (state 37): a life and a gift are bought and refused for lack of money,
 * all gifts of world 0 give its word, and random levels are unlocked and played from map slot 7.
 * The methods run in name order because each continues in the screen the last one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

@RunWith(InPhone.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
	@Test
	public void a_shopSellsALifeAndAGiftAndRefusesWithoutMoney() {
		Phone.menu(0);
		Phone.mapSlot(1);
		Phone.press(Phone.SELECT);
		assertEquals(37, GameCanvas.state);
		// 100 credits are refused with message 188; 20000 credits buy a life for 10000.
		GameCanvas.credits = 100;
		Phone.press(Phone.SELECT);
		assertEquals(GameCanvas.labels[188], GameCanvas.message);
		Phone.press(Phone.SELECT);
		GameCanvas.credits = 20000;
		int lives = GameCanvas.lives;
		Phone.press(Phone.SELECT);
		assertEquals(lives + 1, GameCanvas.lives);
		assertEquals(10000, GameCanvas.credits);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);
		assertEquals(39, GameCanvas.state);
		Phone.press(Phone.SELECT);
		assertEquals(40, GameCanvas.state);
		// LEFT then SELECT confirms; the gift costs 1500.
		Phone.press(Phone.LEFT);
		Phone.press(Phone.SELECT);
		assertTrue(GameCanvas.giftFound[0]);
		assertEquals(10000 - 1500, GameCanvas.credits);
		Phone.waitForState(38);
		Phone.press(Phone.SELECT);
		assertEquals(39, GameCanvas.state);
	}

	@Test
	public void b_allGiftsOfAWorldGiveItsWordInADialog() {
		GameCanvas.credits = 100000;
		// With gifts 0 to 8 found, buying entry 9 opens the dialog (state 41) and marks world 0's
		// word found.
		for (int i = 0; i < 9; i++) {
			GameCanvas.giftFound[i] = true;
		}
		Phone.press(Phone.DOWN, 9);
		assertEquals(9, GameCanvas.giftIndex);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.SELECT);
		assertEquals(41, GameCanvas.state);
		assertTrue(GameCanvas.worldWordFound[0]);
		Phone.pressUntil(Phone.SELECT, 39);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(37, GameCanvas.state);
	}

	@Test
	public void c_randomLevelsAreUnlockedAndPlayedFromSlotSeven() {
		// The unlock costs 1,500,000 (3,600,000 less the 2,100,000 left) and sets flag 0x80.
		GameCanvas.credits = 3600000;
		Phone.press(Phone.DOWN);
		assertEquals(2, GameCanvas.selectedOption);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.SELECT);
		assertEquals(GameCanvas.labels[189], GameCanvas.message);
		assertTrue((GameCanvas.flags & 0x80) != 0);
		Phone.press(Phone.SELECT);
		// sold once: a second try is refused and costs nothing
		Phone.press(Phone.SELECT);
		assertEquals(GameCanvas.labels[190], GameCanvas.message);
		assertEquals(2100000, GameCanvas.credits);
		Phone.press(Phone.SELECT);
		Phone.press(Phone.SOFT_LEFT);
		Phone.mapSlot(7);
		LevelGrid.offsetX = 1; // as the first boss stage leaves it
		Phone.press(Phone.SELECT);
		Phone.waitForState(5);
		// the generated layout stands as it was made, row by row: tiles[col][row]
		for (int i = 0; i < 198; i++) {
			assertEquals(RandomLevel.tiles[i], LevelGrid.tiles[i % 11][i / 11]);
			assertEquals(RandomLevel.items[i], LevelGrid.items[i % 11][i / 11]);
		}
		Phone.intoPlay();
		assertTrue(RandomLevel.customMode);
		// Once in play the level is drawn at offset 0 with 18 rows, whatever offset the boss stage
		// left.
		assertEquals(0, LevelGrid.offsetX);
		assertEquals(18, LevelGrid.mapHeight);
		assertTrue(LevelGrid.activeTileCount > 0);
	}
}
