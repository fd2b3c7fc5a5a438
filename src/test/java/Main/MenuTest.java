/*
 * Drives the main menu with emulator keys from its first item. It checks that the sound page's
 * volume reaches the bubble game's music, and that the table page draws a stored name and score.
 */
package Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MenuTest extends Emulator {

	@Before
	public void onTheFirstItem() throws Exception {
		atTheMainMenu();
		assertEquals(0, menu.selection);
	}

	@Test
	public void theVolumeSetOnTheSoundPageIsTheMusicOfTheBubbleGameChosenAndStopsInTheMenu() throws Exception {
		press(-2, -2, -2, -5); // Sound
		assertEquals(2, menu.menuState);
		// Four rights stop at 6 and one left gives 5, so the music then gets 100 * 5 / 6 = 83.
		press(-4, -4, -4, -4, -3, -5); // 3, up to 6 at most, down to 5 of 6, then OK
		assertEquals(20, menu.menuState);
		// The selection is still on Sound, item 3, so three ups reach Bubbles.
		press(-1, -1, -1, -5); // Bubbles
		assertEquals(11, canvas.state);
		assertEquals(11, canvas.mode);
		assertNotNull(canvas.board);
		assertEquals(100 * 5 / 6, GameConfig.music.level);
		press(-7); // back to the menu
		assertEquals(0, canvas.state);
		assertEquals(0, GameConfig.music.level);
	}

	@Test
	public void theTablePageShowsAStoredNameAndScore() throws Exception {
		HighScoreTable.names[1] = "ANNA";
		HighScoreTable.scores[1] = 420;
		press(-2, -2, -5); // High scores
		assertEquals(22, menu.menuState);
		StringBuffer shown = new StringBuffer();
		// This Graphics records each string drawn, followed by a bar, and ignores images, the font
		// and the colour.
		menu.paint(new Graphics() {
			public void drawString(String text, int x, int y, int anchor) {
				shown.append(text).append('|');
			}
			public void drawImage(Image image, int x, int y, int anchor) {
			}
			public void setFont(Font font) {
			}
			public void setColor(int color) {
			}
		});
		assertTrue(shown.toString(), shown.toString().contains("ANNA|420|"));
		// Any key leaves the table; two ups then bring the selection from 2 back to 0, where the
		// next test's setup expects it.
		press(-7, -1, -1);
		assertEquals(20, menu.menuState);
	}
}
