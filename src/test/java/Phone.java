// Presses the phone's keys (Siemens key codes) and waits for the game loop, from a test running InPhone.
class Phone {
	/**
	 * Negative codes are the Siemens arrow, select and soft keys. KEY_5 is the character code of
	 * '5'.
	 */
	static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -5, SOFT_LEFT = -1, SOFT_RIGHT = -4, KEY_5 = '5';

	static void press(int key) {
		cMIDlet.instance.canvas.keyPressed(key);
		frames(1);
		// The key is released a frame later, so the game sees it held for one frame.
		cMIDlet.instance.canvas.keyReleased(key);
		frames(1);
	}

	static void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	// presses a key until the game reaches a state (a page screen's last page, say)
	static void pressUntil(int key, int state) {
		for (int i = 0; GameCanvas.state != state; i++) {
			if (i == 20) {
				throw new AssertionError("still in state " + GameCanvas.state + " after 20 presses");
			}
			press(key);
		}
	}

	// waits until the game loop has drawn n more frames
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			// blinkCounter counts drawn frames. Each frame is awaited for at most 10 s.
			int frame = GameCanvas.blinkCounter;
			long end = System.currentTimeMillis() + 10000;
			while (GameCanvas.blinkCounter == frame) {
				pause(end, "a frame");
			}
			// paint holds the canvas' lock until the frame is drawn
			synchronized (cMIDlet.instance.canvas) {
			}
		}
	}

	// picks entry n of the main menu (0 map, 1 continue, 2 options, 3 help, 4 about, 5 info, 6 exit)
	static void menu(int entry) {
		waitForState(20);
		while (GameCanvas.menuIndex != entry) {
			press(DOWN);
		}
		press(SELECT);
	}

	// moves the world map's cursor to slot n
	static void mapSlot(int slot) {
		waitForState(21);
		while (GameCanvas.cursor != slot) {
			press(RIGHT);
		}
	}

	// from the main menu or a level's start: on until the ball is launched in a level
	static void intoPlay() {
		long end = System.currentTimeMillis() + 30000;
		// menuEntries stays null until the loading is done.
		while (GameCanvas.menuEntries == null) {
			pause(end, "the loading");
		}
		if (GameCanvas.state == 20) {
			menu(0);
		}
		// Play proper is state 5 with startPhase at least 2.
		while (GameCanvas.state != 5 || GameCanvas.startPhase < 2) {
			press(SELECT);
			pause(end, "a launched ball");
		}
		// after a lost ball the new one comes when the paddle is back; 5 launches it
		while ((GameCanvas.player.stateFlags & 0x2000) != 0) {
			pause(end, "the paddle");
		}
		if (GameCanvas.player.heldBall != null) {
			press(KEY_5);
		}
	}

	// from play through the pause menu's "main menu"
	static void toMainMenu() {
		press(SOFT_RIGHT);
		press(DOWN, 2);
		press(SELECT);
	}

	// breaks every brick of the level in play
	static void clearLevel() {
		for (int col = 0; col < LevelGrid.mapWidth; col++) {
			for (int row = 0; row < LevelGrid.mapHeight; row++) {
				// Tiles are indexed [column][row].
				LevelGrid.tiles[col][row] = 0;
			}
		}
		// Without needsRedraw, the screen keeps showing the broken bricks.
		LevelGrid.needsRedraw = true;
	}

	// waits for a state, reading on through the dialogs (33), messages (38) and the bonus result (42) that come first
	static void waitPastDialogs(int state) {
		long end = System.currentTimeMillis() + 30000;
		while (GameCanvas.state != state) {
			// Other states in between are only waited out.
			if (GameCanvas.state == 33 || GameCanvas.state == 38 || GameCanvas.state == 42) {
				press(SELECT);
			}
			pause(end, "state " + state);
		}
	}

	// true while a level is played; fails once the time is up
	static boolean playing(long end) {
		if (GameCanvas.state != 5) {
			return false;
		}
		// Each call waits 2 ms, so the loop calling it polls about every 2 ms.
		pause(end, "the end of the level");
		return true;
	}

	static void waitForState(int state) {
		long end = System.currentTimeMillis() + 30000;
		while (GameCanvas.state != state) {
			pause(end, "state " + state);
		}
	}

	static void pause(long end, String what) {
		if (System.currentTimeMillis() > end) {
			// The message names the state reached, to show where the game stopped.
			throw new AssertionError("timed out waiting for " + what + " in state " + GameCanvas.state);
		}
		try {
			Thread.sleep(2);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	// the host's own MIDletBridge: the one the MIDlet's class loader gives a test is another copy
	static Object bridge(String method) throws Exception {
		// Only the system loader's MIDletBridge holds the emulator's current MIDlet.
		return ClassLoader.getSystemClassLoader().loadClass("org.microemu.MIDletBridge").getMethod(method).invoke(null);
	}
}
