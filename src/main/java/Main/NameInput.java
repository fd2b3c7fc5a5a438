package Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The name typed for a new high score, on the phone keypad: a key types its first letter, and the same key
 * again within a second turns that letter into the key's next one.
 */
final class NameInput {

	private static final String[] LETTERS = { " ", ".", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };
	/** as many letters as the input frame holds */
	static final int MAX_LENGTH = 6;
	private static final StringBuffer name = new StringBuffer();
	private static int lastKey = -1;
	private static int press;
	/** where the letter being typed stands; past the end once a new letter is awaited */
	static int cursor;
	/** when the last key was typed: the cursor blinks from then on */
	static long blinkStart;

	static void typeDigit(int key) {
		// key must be a digit key from 0 to 9. Key 0 types a space and key 1 a dot.
		String letters = LETTERS[key - Canvas.KEY_NUM0];
		// A repeat counts only while the cursor still stands on the last letter. Once text() has
		// moved it past, the same key starts a new letter.
		if (key == lastKey && cursor == text().length()) {
			// The letters cycle round: key 2 pressed four times gives A, B, C, then A.
			press = (press + 1) % letters.length();
			name.setCharAt(cursor - 1, letters.charAt(press));
		} else if (name.length() < MAX_LENGTH) {
			press = 0;
			name.append(letters.charAt(0));
			lastKey = key;
		} else {
			return;
		}
		cursor = name.length();
		blinkStart = System.currentTimeMillis();
	}

	/** the name so far; a letter left alone for a second is done, and the cursor moves past it */
	static String text() {
		if (cursor == name.length() && System.currentTimeMillis() - blinkStart > 1000) {
			cursor++;
		}
		return name.toString();
	}

	static void clear() {
		name.setLength(0);
		cursor = 0;
		lastKey = -1;
		blinkStart = System.currentTimeMillis();
	}

	static void draw(Graphics g, String s, int x, int y) {
		g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
	}
}
