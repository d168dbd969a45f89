// Random levels of map slot 7 (custom mode): generate() fills an 11 x 18 grid with tile and item codes.
class RandomLevel {
	static boolean customMode;
	static boolean loaded;
	/**
	 * 198 cells: 11 columns by 18 rows, stored row after row.
	 */
	static short[] items = new short[198];
	static short[] tiles = new short[198];
	// tiles a random level may hold: no armoured (4), switch (18/19), multiball (28) or paddle (29) tiles
	static short[] tileCodes = { 1, 1, 1, 9, 2, 23, 11, 6, 3, 12, 13, 14, 15, 17, 20, 24, 25 };

	static void generate() {
		// nextInt() % 5 lies in -4..4, so density runs from 3 to 7, and a cell is a brick with
		// chance density in 10.
		int density = 3 + Math.abs(GameCanvas.random.nextInt() % 5);
		for (int i = 0; i < tiles.length; i++) {
			int roll = Math.abs(GameCanvas.random.nextInt() % 10);
			tiles[i] = roll < density ? tileCodes[Math.abs(GameCanvas.random.nextInt() % tileCodes.length)] : 0;
			// one brick in ten holds a random pickup
			items[i] = (short) (tiles[i] != 0 && roll == 0 ? 20 : 0);
		}
	}
}
