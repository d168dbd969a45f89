// Random levels of map slot 7 (custom mode): generate() fills an 11 x 18 grid with tile and item codes.
class Levels {
	static boolean customMode;
	static boolean loaded;
	static short[] shortBuffer = new short[198];
	static short[] entityCodes = new short[198];
	// tiles a random level may hold: no armoured (4), switch (18/19), multiball (28) or paddle (29) tiles
	static short[] tileCodes = { 1, 1, 1, 9, 2, 23, 11, 6, 3, 12, 13, 14, 15, 17, 20, 24, 25 };

	static void generate() {
		int density = 3 + Math.abs(GameCanvas.random.nextInt() % 5);
		for (int i = 0; i < entityCodes.length; i++) {
			int roll = Math.abs(GameCanvas.random.nextInt() % 10);
			entityCodes[i] = roll < density ? tileCodes[Math.abs(GameCanvas.random.nextInt() % tileCodes.length)] : 0;
			// one brick in ten holds a random pickup
			shortBuffer[i] = (short) (entityCodes[i] != 0 && roll == 0 ? 20 : 0);
		}
	}
}
