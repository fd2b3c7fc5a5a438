package Main;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Emulator {

	@Test
	public void exitInTheMainMenuEndsTheMidlet() throws Exception {
		atTheMainMenu();
		press(-1); // up from the first item is Exit
		// press would wait on a display that is already gone, so only the key press is sent.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-5); // the display goes with the MIDlet
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != PuzzleMIDlet.instance); // the emulator's launcher
	}
}
