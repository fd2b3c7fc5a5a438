package Main;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator, in the test class's own JVM, and sends it keys as the emulator's keypad does. */
public abstract class Emulator {

	static PuzzleCanvas canvas;
	static HighScoreTable menu;

	@BeforeClass
	public static void start() throws Exception {
		// --usesystemclassloader loads the MIDlet through the test's class loader. The static
		// fields the tests read are then the game's own.
		Headless.main(new String[] { "--usesystemclassloader", "--device", "org/microemu/device/large/device.xml",
				"Main.PuzzleMIDlet" });
		// Keys sent before the canvas is shown would not reach it.
		waitFor(() -> PuzzleMIDlet.instance != null && PuzzleMIDlet.instance.canvas.isShown());
		canvas = PuzzleMIDlet.instance.canvas;
		menu = (HighScoreTable) get(canvas, "menu");
	}

	static void atTheMainMenu() throws Exception {
		waitFor(() -> canvas.state == 0 && menu.menuState == 20);
	}

	/** each key pressed and released on the emulator's display, which hands it to the canvas; returns once handled */
	static void press(int... keys) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		for (int key : keys) {
			display.keyPressed(key);
			display.keyReleased(key);
		}
		// callSerially runs after the display's pending events. Its count-down therefore means the
		// keys were handled.
		CountDownLatch handled = new CountDownLatch(1);
		display.getDisplay().callSerially(handled::countDown);
		assertTrue("keys not handled", handled.await(5, TimeUnit.SECONDS));
	}

	static void waitFor(Condition condition) throws Exception {
		// Polls every 20 ms for up to five seconds, then fails.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.holds()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** a private member of the game's classes */
	static Object get(Object owner, String name) throws Exception {
		// getDeclaredField searches only the owner's own class, not its superclasses.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	interface Condition {
		boolean holds() throws Exception;
	}
}
