import javax.microedition.midlet.MIDlet;

// The MIDlet that the phone starts: it creates the game canvas and hands pause and resume on to it.
public class cMIDlet extends MIDlet {
	static cMIDlet instance;
	GameCanvas canvas;

	public cMIDlet() {
		instance = this;
	}

	protected void startApp() {
		// startApp runs again after every pause. The canvas is made only on the first start; later
		// starts resume it.
		if (canvas == null) {
			canvas = new GameCanvas();
		} else {
			canvas.resume();
		}
	}

	protected void pauseApp() {
		canvas.pause();
	}

	protected void destroyApp(boolean unconditional) {
		canvas.onDestroy();
		notifyDestroyed();
	}
}
