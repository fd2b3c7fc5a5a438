/*
 * Opens the photo choice from the main menu before each test, then plays the sliding puzzle with
 * keys. It reads and plants the private tiles and empty cell by reflection to check shuffling,
 * sliding, winning, running out of time and pausing.
 */
package Main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class PuzzleTest extends Emulator {

	/**
	 * Each cell holds its own tile; 8, the last, is the empty one.
	 */
	static final int[] SOLVED = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };

	@Before
	public void photoChoice() throws Exception {
		atTheMainMenu();
		press(-2, -5); // Puzzle
		assertEquals(14, canvas.state);
		assertEquals(10, canvas.mode);
	}

	int[] tiles() throws Exception {
		return (int[]) get(canvas.game, "tiles");
	}

	@Test
	public void thePhotoChoiceStartsAShuffledGameWithTheClockRunning() throws Exception {
		// chosenPhoto starts at 1, so the menu loaded indices (1 + 3) % 5 = 4, then 0 and 1.
		assertNotNull(canvas.photos[4]); // photo 5, 1 and 2 around the chosen photo 1
		assertNotNull(canvas.photos[0]);
		assertNotNull(canvas.photos[1]);
		press(-4, -4, -3); // photo 2
		assertEquals(2, canvas.chosenPhoto);
		assertNotNull(canvas.photos[2]);
		assertNull(canvas.photos[3]);
		press(-5);
		assertEquals(10, canvas.state);
		assertEquals(2, canvas.game.level);
		assertFalse(Arrays.equals(SOLVED, tiles()));
		waitFor(() -> canvas.game.remainingSeconds == 179);
		press(-7);
	}

	@Test
	public void arrowKeysSlideTheTileBesideTheEmptyCellIntoIt() throws Exception {
		press(-5);
		int[] tiles = tiles();
		int empty = (Integer) get(canvas.game, "empty");
		// A gap in the top row (cells 0 to 2) has no tile above it, only one below at empty+3;
		// anywhere else the tile above, at empty-3, exists.
		int key = empty < 3 ? -2 : -1; // the tile below, else the one above
		int cell = empty < 3 ? empty + 3 : empty - 3;
		int tile = tiles[cell];
		press(key);
		// tiles is the game's own array, so the slide shows in it without reading the field again.
		assertEquals(tile, tiles[empty]);
		assertEquals(8, tiles[cell]);
		press(-7);
	}

	@Test
	public void solvingItShowsTheWinThenTheNextPhotoStarts() throws Exception {
		press(-5);
		int level = canvas.game.level;
		set(canvas.game, "tiles", new int[] { 0, 1, 2, 3, 4, 5, 6, 8, 7 });
		set(canvas.game, "empty", 7);
		press(-4);
		assertArrayEquals(SOLVED, tiles());
		assertTrue(canvas.game.paused);
		assertTrue(canvas.game.deadline > System.currentTimeMillis());
		press(-7); // the win is still shown: nothing
		assertEquals(level, canvas.game.level);
		// Backdating the deadline takes the place of waiting three seconds.
		canvas.game.deadline = System.currentTimeMillis() - 1; // the win shown long enough
		press(-7);
		assertEquals(level % 5 + 1, canvas.game.level);
		assertFalse(canvas.game.paused);
		assertFalse(Arrays.equals(SOLVED, tiles()));
		press(-7);
	}

	@Test
	public void theClockRunningOutLosesTheGame() throws Exception {
		press(-5);
		// Moving the clock's start back by 180 s makes the next tick count 0 or less, clamp the
		// time to 0 and mark the game lost.
		canvas.game.accumulatedTime -= 180000;
		waitFor(() -> canvas.game.lost);
		assertEquals(0, canvas.game.remainingSeconds);
		press(-2);
		assertEquals(8, tiles()[(Integer) get(canvas.game, "empty")]); // no more moves
		press(-7);
	}

	@Test
	public void timeInThePauseMenuIsNotCounted() throws Exception {
		press(-5, -6);
		assertEquals(1, canvas.state);
		// accumulatedTime moves on by the time spent paused, so after 2.5 s in the pause menu the
		// count is still 180. Waiting for a newer displayTime makes sure a tick has run since the
		// game resumed.
		Thread.sleep(2500);
		long resumed = System.currentTimeMillis();
		press(-7);
		waitFor(() -> canvas.game.displayTime > resumed); // counted again since
		assertEquals(180, canvas.game.remainingSeconds);
		press(-7);
	}

	@Test
	public void aPhotoChosenFromThePauseMenuLeavesNoWayBackAtTheNextChoiceFromTheMenu() throws Exception {
		press(-5, -6, -5); // a game, its pause menu, choose the photo
		assertEquals(14, canvas.state);
		press(-5, -7); // a new game with it, then the main menu
		atTheMainMenu();
		press(-2, -5, -7); // the photo choice from the menu has no game to go back to
		assertEquals(14, canvas.state);
		press(-5, -7);
	}
}
