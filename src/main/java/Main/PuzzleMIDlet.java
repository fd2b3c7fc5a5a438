package Main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: shows the game's canvas, which runs the menu and both games. */
public final class PuzzleMIDlet extends MIDlet {

	/** the running MIDlet, which the menu's Exit ends */
	static PuzzleMIDlet instance;
	final PuzzleCanvas canvas;

	public PuzzleMIDlet() {
		instance = this;
		canvas = new PuzzleCanvas(false);
	}

	protected void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
