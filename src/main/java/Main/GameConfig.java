package Main;

import javax.microedition.lcdui.Font;

/** The settings the canvas and the boards share: the screen they are laid out for, the font and the music. */
final class GameConfig {

	/**
	 * The fixed screen size the layout is computed for. The canvas's actual size is not used for
	 * positions.
	 */
	static final int screenWidth = 240;
	static final int screenHeight = 320;
	static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	/** how far the pause menu's labels stand right of centre, leaving room for the arrow */
	static final int menuOffset = 10;
	/** the background music, told its volume in percent (0 stops it) */
	static final Music music = new Music();
}
