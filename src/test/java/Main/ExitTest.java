package Main;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Emulator {

	@Test
	public void exitInTheMainMenuEndsTheMidlet() throws Exception {
		atTheMainMenu();
		press(-1); // up from the first item is Exit
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-5); // the display goes with the MIDlet
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != PuzzleMIDlet.instance);
		assertNotSame(canvas, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
	}
}
