// Presses the phone's keys (Siemens key codes) and waits for the game loop, from a test running InPhone.
class Phone {
	static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -5, SOFT_LEFT = -1, SOFT_RIGHT = -4;

	static void press(int key) {
		cMIDlet.instance.canvas.keyPressed(key);
		frames(1);
		cMIDlet.instance.canvas.keyReleased(key);
		frames(1);
	}

	static void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	// waits until the game loop has drawn n more frames
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			int frame = GameCanvas.animFrame2;
			long end = System.currentTimeMillis() + 10000;
			while (GameCanvas.animFrame2 == frame) {
				pause(end, "a frame");
			}
		}
	}

	static void waitForState(int state) {
		long end = System.currentTimeMillis() + 30000;
		while (GameCanvas.state != state) {
			pause(end, "state " + state);
		}
	}

	static void pause(long end, String what) {
		if (System.currentTimeMillis() > end) {
			throw new AssertionError("timed out waiting for " + what + " in state " + GameCanvas.state);
		}
		try {
			Thread.sleep(2);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
