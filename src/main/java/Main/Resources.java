package Main;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/** Images from the jar, the game thread's sleep and random bubble colours. */
final class Resources {

	private static final Random random = new Random();

	static Image load(String name) {
		try {
			return Image.createImage(name);
		} catch (IOException e) {
			throw new RuntimeException("cannot load " + name);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/** a colour number from lo to hi, both included */
	static int randomColor(int lo, int hi) {
		return lo + random.nextInt(hi - lo + 1);
	}
}
