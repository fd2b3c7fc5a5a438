/*
 * Checks that the MIDlet's canvas is the current display, starting in state 0, and that it reaches
 * the main menu.
 */
package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest extends Emulator {

	@Test
	public void theMidletShowsTheCanvasWhoseLoopLeavesTheOpeningScreen() throws Exception {
		assertSame(canvas, Display.getDisplay(PuzzleMIDlet.instance).getCurrent());
		assertEquals(0, canvas.state);
		atTheMainMenu();
	}
}
