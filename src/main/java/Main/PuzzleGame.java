package Main;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The sliding photo puzzle: the photo cut into 3x3 tiles, one cell empty, shuffled, against the clock. */
final class PuzzleGame {

	private static final int SIZE = 3;
	private static final int TIME_LIMIT = 180; // seconds
	// the cell beside the empty one for each direction: up, left, down, right
	private static final int[] STEP_X = { 0, -1, 0, 1 };
	private static final int[] STEP_Y = { -1, 0, 1, 0 };
	private static final Random random = new Random();

	int level = 1;
	Image image;
	int imageX, imageY;
	boolean paused, lost;
	long deadline;
	int remainingSeconds;
	/** when the clock started, moved on by the time spent in the pause menu */
	long accumulatedTime;
	/** when the shown time was last counted */
	long displayTime;
	// tiles[cell] is the tile in that cell; the last tile is the empty one
	private final int[] tiles = new int[SIZE * SIZE];
	private int empty;

	final void start() {
		image = Resources.load("/photo" + level + ".png");
		for (int i = 0; i < tiles.length; i++) {
			tiles[i] = i;
		}
		empty = tiles.length - 1;
		while (solved()) {
			for (int i = 0; i < 100; i++) {
				slide(random.nextInt(4));
			}
		}
		imageY = -1;
		paused = false;
		lost = false;
		remainingSeconds = TIME_LIMIT;
		accumulatedTime = displayTime = System.currentTimeMillis();
	}

	final void tick() {
		if (paused || lost) {
			return;
		}
		displayTime = System.currentTimeMillis();
		remainingSeconds = TIME_LIMIT - (int) ((displayTime - accumulatedTime) / 1000);
		if (remainingSeconds <= 0) {
			remainingSeconds = 0;
			lost = true;
		}
	}

	final void move(int dir) {
		if (paused || lost || !slide(dir)) {
			return;
		}
		if (solved()) {
			paused = true;
			deadline = System.currentTimeMillis() + 3000;
		}
	}

	/** the next photo, started */
	final void finish() {
		level = level % 5 + 1;
		start();
	}

	final void paint(Graphics g) {
		int width = image.getWidth() / SIZE;
		int height = image.getHeight() / SIZE;
		boolean whole = solved();
		for (int i = 0; i < tiles.length; i++) {
			if (i != empty || whole) {
				int x = imageX + i % SIZE * width;
				int y = imageY + i / SIZE * height;
				g.setClip(x, y, width, height);
				g.drawImage(image, x - tiles[i] % SIZE * width, y - tiles[i] / SIZE * height,
						Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	// slides the tile beside the empty cell in that direction into it
	private boolean slide(int dir) {
		int x = empty % SIZE + STEP_X[dir];
		int y = empty / SIZE + STEP_Y[dir];
		if (x < 0 || x >= SIZE || y < 0 || y >= SIZE) {
			return false;
		}
		int cell = y * SIZE + x;
		tiles[empty] = tiles[cell];
		tiles[cell] = tiles.length - 1;
		empty = cell;
		return true;
	}

	private boolean solved() {
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i] != i) {
				return false;
			}
		}
		return true;
	}
}
