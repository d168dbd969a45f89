import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs a test class inside the phone: starts the game's MIDlet in MicroEmulator's headless host, as the phone
// starts it, and runs the test methods on the test class as the MIDlet's class loader loads it, so that the test
// sees the game's own statics.
public class InPhone extends BlockJUnit4ClassRunner {
	private final Class<?> inPhone;

	public InPhone(Class<?> test) throws InitializationError {
		super(test);
		// The paths are relative to the working directory, so tests run from the project root.
		final String path = "target/classes" + File.pathSeparator + "target/test-classes";
		new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] { "--appclasspath", path, "cMIDlet" });
			}
		}).start();
		try {
			// Waits up to 30 s (3000 waits of 10 ms) for the MIDlet to start.
			for (int i = 0; i < 3000 && MIDletBridge.getCurrentMIDlet() == null; i++) {
				Thread.sleep(10);
			}
			// The same class loaded through the MIDlet's loader sees the running game's statics.
			// JUnit's copy would see another, unstarted GameCanvas.
			inPhone = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(test.getName());
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}

	protected Object createTest() throws Exception {
		// The instance comes from the phone's copy of the class, not JUnit's.
		return inPhone.getConstructor().newInstance();
	}

	protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
		return new Statement() {
			public void evaluate() throws Throwable {
				try {
					// The method is looked up by name because the FrameworkMethod belongs to
					// JUnit's copy. Unwrapping the cause lets assertion failures report as
					// themselves.
					inPhone.getMethod(method.getName()).invoke(test);
				} catch (InvocationTargetException e) {
					// The exception thrown inside the test method is rethrown as it is.
					throw e.getCause();
				}
			}
		};
	}
}
