package Main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class BubbleTest extends Emulator {

	BubbleBoard board;
	int[][] grid;

	/** a bubble game chosen in the main menu, held in the pause menu so that the test can lay out its board */
	@Before
	public void pausedBubbleGame() throws Exception {
		atTheMainMenu();
		// -5 chooses Bubbles and -6 opens the pause menu (state 1). There the board stays still
		// while the test rewrites it.
		press(-5, -6);
		assertEquals(1, canvas.state);
		board = canvas.board;
		grid = (int[][]) get(board, "grid");
		for (int n = 0; n < grid.length; n++) {
			for (int m = 0; m < grid[n].length; m++) {
				grid[n][m] = m == 0 && n % 2 == 1 ? -1 : 0; // odd rows are offset by half a bubble
			}
		}
	}

	@Test
	public void aShotMakingThreeOfOneColourPopsThemForThirtyAndDropsWhatHungOnThem() throws Exception {
		// The two 2s at (0, 2) and (0, 3) become three with the shot ball at (1, 3).
		grid[0] = new int[] { 1, 1, 2, 2, 0, 1 };
		grid[1][4] = 3; // hangs on (0, 3) only
		set(board, "currentBall", 2);
		press(-7, -5); // resume, shoot straight up: the ball stops at (1, 3)
		waitFor(() -> board.shotVelocityY == 0);
		// Three bubbles popped at 10 each.
		assertEquals(30, board.score);
		assertEquals(3, board.fallingCount); // the popped ones fly off
		assertArrayEquals(new int[] { 1, 1, 0, 0, 0, 1 }, grid[0]);
		assertEquals(0, grid[1][3]);
		assertEquals(0, grid[1][4]);
		assertEquals(3, ((int[][]) get(board, "gridCopy"))[1][4]); // falling
		press(-7);
	}

	@Test
	public void aGameOverThatMakesTheTableTakesAKeypadNameButNotAnEmptyOne() throws Exception {
		grid[0][2] = 1;
		// A bubble on the last row ends the game once it resumes.
		grid[board.rowCount - 1][2] = 1;
		board.score = 250;
		press(-7);
		waitFor(() -> board.gameOver);
		assertEquals(0, board.pendingRow);
		assertEquals(250, HighScoreTable.scores[0]);
		press(-5);
		assertEquals(11, canvas.state);
		// Key code 50 is KEY_NUM2, so two presses cycle A to B. After the pause, the next 2 starts
		// a new A.
		press(50, 50); // B
		Thread.sleep(1100); // done with that letter
		press(50, -5);
		assertEquals("BA", HighScoreTable.names[0]);
		assertEquals(0, canvas.state);
	}

	@Test
	public void aLevelChosenInThePauseMenuGivesABoardThatKeepsRunning() throws Exception {
		press(-5, -4, -4, -5); // choose level, up to level 3
		assertEquals(11, canvas.state);
		assertEquals(3, board.level);
		waitFor(() -> board.elapsedSeconds == 1);
		assertTrue(!board.gameOver);
		press(-7);
	}

	@Test
	public void aClearedTopRowBringsANewRowAndTheBonus() throws Exception {
		grid[2][2] = 1;
		press(-7);
		// The bubble set in row 2 ends in row 3, because the new row pushes everything down one.
		waitFor(() -> board.score == 1000);
		assertTrue(grid[0][2] > 0);
		assertEquals(1, grid[3][2]);
		press(-7);
	}
}
