/*
 * Runs the main menu's pages and keeps the high-score table. handleKey moves the selection, steps
 * the volume or returns to the menu. Through choose, it either opens a page or switches the canvas
 * into a game by setting its mode and state and giving it a new board or puzzle. update ends the
 * opening screen once a frame count passes 60. paint, paintHud and paintBar draw the current page
 * in three layers: the backdrop and text, the volume boxes, then the soft-key labels.
 */
package Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main menu with its pages, the opening screen (menuState 21), the menu itself (20), the high-score
 * table (22) and the sound volume (2), and the high-score table itself, best first.
 */
final class HighScoreTable {

	/**
	 * Static, so every instance and the tests share one table; paint lists all five rows in index
	 * order.
	 */
	static int[] scores = new int[5];
	static String[] names = { "---", "---", "---", "---", "---" };

	private static final String[] ITEMS = { "Bubbles", "Puzzle", "High scores", "Sound", "Exit" };

	final Image backdrop = Resources.load("/back1.png");
	final Image arrow = Resources.load("/arrow.png");
	final Image arrowFrame = Resources.load("/arrowFrame.png");
	final Image bottomBar = Resources.load("/bottomBar.png");
	int menuState;
	int selection;
	/** the sound volume, in steps from 0 to maxVolume */
	int volume = 3;
	final int maxVolume = 6;
	private final PuzzleCanvas canvas;
	private int frames;

	HighScoreTable(PuzzleCanvas canvas) {
		this.canvas = canvas;
	}

	final void handleKey(int key) {
		switch (menuState) {
		case 20:
			if (key == -1 || key == Canvas.KEY_NUM2) {
				// Adding the length keeps the remainder non-negative: from item 0, (0 + 5 - 1) % 5
				// = 4, which is Exit.
				selection = (selection + ITEMS.length - 1) % ITEMS.length;
			} else if (key == -2 || key == Canvas.KEY_NUM8) {
				selection = (selection + 1) % ITEMS.length;
			} else if (key == -5 || key == -6 || key == Canvas.KEY_NUM5) {
				choose();
			}
			break;
		case 2:
			// Left and right step the volume within 0 to maxVolume; the music is given the new
			// value when Bubbles is chosen.
			if (key == -3 && volume > 0) {
				volume--;
			} else if (key == -4 && volume < maxVolume) {
				volume++;
			} else if (key == -5 || key == -6 || key == -7 || key == Canvas.KEY_NUM5) {
				menuState = 20;
			}
			break;
		// Any key on the opening screen or the table page returns to the menu.
		default:
			menuState = 20;
			break;
		}
	}

	private void choose() {
		switch (selection) {
		case 0:
			canvas.mode = 11;
			canvas.board = new BubbleBoard();
			canvas.state = 11;
			// Volume steps become a percent by integer division: 5 of 6 gives 500 / 6 = 83.
			GameConfig.music.setVolume(100 * volume / maxVolume);
			break;
		case 1:
			canvas.mode = 10;
			canvas.game = new PuzzleGame();
			canvas.loadGameImages();
			// the chosen photo and its two neighbours, as the photo choice keeps them
			for (int i = 3; i <= 5; i++) {
				// With chosenPhoto 1 this loads indices 4, 0 and 1; index k holds the image named
				// photo k+1.
				int photo = (canvas.chosenPhoto + i) % 5;
				canvas.photos[photo] = Resources.load("/photo" + (photo + 1) + ".png");
			}
			canvas.state = 14;
			break;
		case 2:
			menuState = 22;
			break;
		case 3:
			menuState = 2;
			break;
		default:
			canvas.releaseImages();
			PuzzleMIDlet.instance.notifyDestroyed();
			break;
		}
	}

	final void update(int keyStates) {
		// the opening screen moves on by itself after about two seconds
		if (menuState == 21 && ++frames > 60) {
			menuState = 20;
		}
	}

	final void paint(Graphics g) {
		g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setFont(GameConfig.font);
		g.setColor(0x000000);
		// Lines are one and a half font heights apart and start a quarter of the way down, 80 px
		// on a 320 px screen.
		int lineHeight = GameConfig.font.getHeight() * 3 / 2;
		int y = GameConfig.screenHeight / 4;
		switch (menuState) {
		case 21:
			drawCentered(g, "Puzzle & Bubbles", y);
			drawCentered(g, "press any key", y + 3 * lineHeight);
			break;
		case 20:
			for (int i = 0; i < ITEMS.length; i++) {
				drawCentered(g, ITEMS[i], y + i * lineHeight);
			}
			// The arrow stands one and a half arrow widths left of the selected label's left edge
			// and is centred on the label's height.
			g.drawImage(arrow, (GameConfig.screenWidth - GameConfig.font.stringWidth(ITEMS[selection])) / 2
					- arrow.getWidth() * 3 / 2, y + selection * lineHeight + (GameConfig.font.getHeight()
					- arrow.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			break;
		case 22:
			drawCentered(g, "High scores", y);
			for (int i = 0; i < scores.length; i++) {
				y += lineHeight;
				// Names are left-aligned at a fifth of the width and scores right-aligned at four
				// fifths, so the digits line up.
				g.drawString(names[i], GameConfig.screenWidth / 5, y, Graphics.TOP | Graphics.LEFT);
				g.drawString(String.valueOf(scores[i]), GameConfig.screenWidth * 4 / 5, y,
						Graphics.TOP | Graphics.RIGHT);
			}
			break;
		}
	}

	/** the sound volume bar, on the menu's sound page and the pause menu's */
	final void paintHud(Graphics g) {
		if (menuState == 2) {
			// Six boxes of 24 px each, centred on the screen: x starts at (240 - 144) / 2 = 48.
			int size = GameConfig.screenWidth / 10;
			int x = (GameConfig.screenWidth - maxVolume * size) / 2;
			int y = GameConfig.screenHeight / 2;
			g.setFont(GameConfig.font);
			g.setColor(0x000000);
			drawCentered(g, "Sound", y - 2 * size);
			for (int i = 0; i < maxVolume; i++) {
				if (i < volume) {
					g.fillRect(x + i * size + 2, y, size - 4, size);
				} else {
					// drawRect covers width+1 by height+1 pixels, so size-5 by size-1 outlines the
					// same area as the filled size-4 by size box.
					g.drawRect(x + i * size + 2, y, size - 5, size - 1);
				}
			}
		}
	}

	/** the soft-key labels: OK on the left, Back on the right */
	final void paintBar(Graphics g) {
		int width = bottomBar.getWidth();
		// The bar image stacks six strips of equal height; clipping to one strip's area and
		// shifting the image up by n strips shows strip n.
		int height = bottomBar.getHeight() / 6;
		int y = GameConfig.screenHeight - height;
		if (menuState == 20 || menuState == 2) {
			g.setClip(0, y, width, height);
			// Strip 2 is the left label, shown on the menu and on the sound page.
			g.drawImage(bottomBar, 0, y - 2 * height, Graphics.LEFT | Graphics.TOP);
		}
		if (menuState == 2 || menuState == 22) {
			int x = GameConfig.screenWidth - width;
			g.setClip(x, y, width, height);
			// Strip 3 is drawn against the right edge, on the sound page and the table page.
			g.drawImage(bottomBar, x, y - 3 * height, Graphics.LEFT | Graphics.TOP);
		}
	}

	private static void drawCentered(Graphics g, String text, int y) {
		g.drawString(text, GameConfig.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
	}
}
