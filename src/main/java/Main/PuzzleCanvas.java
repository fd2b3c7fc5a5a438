/*
 * Full-screen canvas hosting two games: a photo puzzle on PuzzleGame, moved in four directions
 * under a countdown, and a board on BubbleBoard where the player aims an angle and fires a shot.
 * Around them sit the main menu, a pause menu, a volume screen, photo and level pickers, and
 * high-score name entry. The int field state picks the screen (0 main menu, 1 pause menu, 13
 * volume, 14 photo picker, 15 level picker, 10 puzzle, 11 board), and mode remembers which game
 * the pause menu belongs to. keyPressed handles discrete key events by changing state and calling
 * into the game objects. The thread started in the constructor loops in run(), polling held keys
 * for aiming, advancing the active game, redrawing the whole screen and flushing it, so both
 * threads read and write the same fields. hideNotify and showNotify replay the pause and resume
 * keys when the canvas is hidden and shown again.
 */
package Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class PuzzleCanvas extends GameCanvas implements Runnable {

	/**
	 * backdrop is the centred panel behind the pause menu; it is a different image from
	 * menu.backdrop, which fills the screen behind every non-menu state.
	 */
	private Image backdrop, frameImage, menuImage, winImage, loseImage,
			puzzleFrame, timeFrame, timeImage;
	/**
	 * Sheet of 11 equal cells, digits 0 to 9 at cell d and the time separator at cell 10; a cell
	 * is shown by clipping to one cell width and drawing the sheet shifted left by index times
	 * that width.
	 */
	static Image digitSheet;
	/**
	 * Slot n-1 holds photo n; the photo picker keeps the chosen photo and its two neighbours
	 * loaded and nulls a slot when it leaves that window.
	 */
	Image[] photos;
	private int screenWidth, screenHeight;
	/**
	 * Game the pause menu belongs to, 10 for the puzzle or 11 for the board; resuming sets state
	 * back to this value.
	 */
	int mode;
	int state;
	/**
	 * Highlighted pause-menu row, 0 to 3, wrapping at both ends; pauseGame resets it to 0.
	 */
	private int index;
	private HighScoreTable menu;
	/**
	 * pauseStartTime is stamped by pauseGame; on resume the time since then is stored in
	 * elapsedTime and added to the active game's clock fields.
	 */
	private long elapsedTime, pauseStartTime;
	PuzzleGame game;
	BubbleBoard board;
	/**
	 * 1 to 5, wrapping; when the puzzle starts it also becomes game.level.
	 */
	int chosenPhoto;
	/**
	 * 1 to 7, clamped rather than wrapped.
	 */
	private int selectedLevel;
	/**
	 * True only while the photo picker was opened from the pause menu; only then does -7 return to
	 * the pause menu and the right soft-key label appear.
	 */
	private boolean fromPauseMenu = false;

	protected PuzzleCanvas(boolean suppressKeys) {
		// false means key events are not suppressed, so keyPressed keeps receiving events while
		// run() also polls getKeyStates.
		super(false);
		photos = new Image[5];
		screenWidth = GameConfig.screenWidth;
		screenHeight = GameConfig.screenHeight;
		index = 0;
		menu = new HighScoreTable(this);
		elapsedTime = -1;
		pauseStartTime = -1;
		chosenPhoto = 1;
		selectedLevel = 1;
		setFullScreenMode(true);
		// Only the menu images are loaded here; the puzzle screen also draws timeFrame, timeImage,
		// puzzleFrame and winImage, which need loadGameImages first.
		loadMenuImages();
		state = 0;
		this.menu.menuState = 21;
		// Started last so every field above is set before run() begins reading them.
		new Thread(this).start();
	}

	final void loadMenuImages() {
		backdrop = Resources.load("/back2.png");
		frameImage = Resources.load("/back3.png");
		menuImage = Resources.load("/gamemenu.png");
		loseImage = Resources.load("/lose.png");
		digitSheet = Resources.load("/numB.png");
	}

	/**
	 * Calls loadMenuImages first, so after this every image field and digitSheet is loaded.
	 */
	final void loadGameImages() {
		loadMenuImages();
		timeFrame = Resources.load("/timeF.png");
		timeImage = Resources.load("/time.png");
		puzzleFrame = Resources.load("/puzzleF.png");
		winImage = Resources.load("/win.png");
	}

	/**
	 * After this, drawing dereferences these fields directly, so images must be reloaded before
	 * run() draws a screen that uses them.
	 */
	final void releaseImages() {
		backdrop = null;
		frameImage = null;
		menuImage = null;
		winImage = null;
		loseImage = null;
		puzzleFrame = null;
		timeFrame = null;
		timeImage = null;
		digitSheet = null;
	}

	/**
	 * Dispatches on state; most branches only change state and game fields, and run() picks up the
	 * change on its next frame.
	 */
	protected final void keyPressed(int key) {
		switch (state) {
		case 0:
			menu.handleKey(key);
			break;

		case 1:
			switch (key) {
			// Up and down wrap the row: up from 0 gives 3, down from 3 gives 0.
			case -1:
			case Canvas.KEY_NUM2:
				if (index > 0) {
					index--;
				} else {
					index = 3;
				}
				break;
			case -2:
			case Canvas.KEY_NUM8:
				if (index < 3) {
					index++;
				} else {
					index = 0;
				}
				break;
			case -5:
			case -6:
			case Canvas.KEY_NUM5:
				// Row 1 opens the volume screen, row 2 restarts the current game, row 3 returns to
				// the main menu, row 0 opens the picker for the current mode.
				if (index == 1) {
					menu.menuState = 2;
					state = 13;
				} else if (index == 2) {
					if(mode == 10){
						game.start();
						state = 10;
					}else{
						board = new BubbleBoard();
						state = 11;
					}
					// Volume is scaled to a percentage with integer division, e.g. volume 3 of
					// maxVolume 5 gives 100 * 3 / 5 = 60.
					GameConfig.music.setVolume(100 * menu.volume / menu.maxVolume);
				} else if (index == 3) {
					menu.menuState = 20;
					menu.selection = 0;
					state = 0;
				} else if (index == 0) {
					if (mode == 10) {
						state = 14;
						fromPauseMenu = true;
					} else if (mode == 11) {
						state = 15;
					}
				}
				break;
			// Resume: the pause length is added to board.lastTickTime or game.accumulatedTime, so
			// the game's time measured from those fields skips the paused span.
			case -7:
				state = mode;
				elapsedTime = System.currentTimeMillis()- pauseStartTime;
				if (state == 11) {
					board.lastTickTime += elapsedTime;
				} else if (state == 10) {
					game.accumulatedTime += elapsedTime;
					game.displayTime = game.accumulatedTime;
				}
				GameConfig.music.setVolume(100 * menu.volume / menu.maxVolume);
				break;
			}
			break;

		case 13:
			switch (key) {
			case -3:
				if (menu.volume > 0)
					menu.volume--;
				break;

			case -4:
				if (menu.volume < menu.maxVolume)
					menu.volume++;
				break;

			case -6:
				state = 1;
				break;
			}
			// Returns instead of breaking; nothing follows the outer switch, so the effect is the
			// same.
			return;

		case 14:
			switch (key) {
			case -7:
				if (fromPauseMenu) {
					state = 1;
					fromPauseMenu = false;
				}
				break;
			case -3:
			case Canvas.KEY_NUM4:
				// Moving left nulls the slot of the old next photo, then loads the new previous
				// photo. Trace from chosenPhoto 1: slot 1 (photo 2) is nulled, chosenPhoto wraps
				// to 5, and slot (5+3)%5 = 3 gets photo 4, leaving photos 4, 5 and 1 loaded.
				photos[chosenPhoto % 5] = null;
				if (chosenPhoto > 1) {
					chosenPhoto--;
				} else {
					chosenPhoto = 5;
				}
				photos[(chosenPhoto + 3) % 5] = Resources.load("/photo"
						+ ((chosenPhoto + 3) % 5 + 1) + ".png");
				break;
			case -4:
			case Canvas.KEY_NUM6:
				// Mirror of the left move. From chosenPhoto 5: slot 3 (photo 4) is nulled,
				// chosenPhoto wraps to 1, and slot 1 gets photo 2, leaving photos 5, 1 and 2
				// loaded.
				photos[(chosenPhoto + 3) % 5] = null;
				if (chosenPhoto < 5) {
					chosenPhoto++;
				} else {
					chosenPhoto = 1;
				}
				photos[chosenPhoto % 5] = Resources.load("/photo"
						+ (chosenPhoto % 5 + 1) + ".png");
				break;

			case Canvas.KEY_NUM5:
			case -5:
			case -6:
				// The chosen photo number doubles as the puzzle level passed to game.start().
				game.level = chosenPhoto;
				game.start();
				fromPauseMenu = false;
				GameConfig.music.setVolume(100 * menu.volume / menu.maxVolume);
				state = 10;
				break;
			}
			break;

		case 15:
			switch (key) {
			case -4:
			case Canvas.KEY_NUM6:
				if (selectedLevel < 7) {
					selectedLevel++;
				}
				break;
			case -3:
			case Canvas.KEY_NUM4:
				if (selectedLevel > 1) {
					selectedLevel--;
				}
				break;

			case -5:
			case Canvas.KEY_NUM5:
			case -6:
				// Resets the board one row taller than its current rowCount, then sets board.level
				// one below the chosen level before calling levelUp().
				board.resetBoard(board.rowCount + 1, board.columnCount, 3);
				board.level = selectedLevel - 1;
				board.elapsedSeconds = 0;
				board.levelUp();
				GameConfig.music.setVolume(100 * menu.volume / menu.maxVolume);
				state = 11;
				break;

			case -7:
				state = 1;
				break;
			}
			break;

		case 10:
			switch (key) {
			case -6:
				// Pauses only while game.paused is false; while it is true the key is ignored.
				if (!game.paused) {
					pauseGame();
				}
				break;
			case -7:
				// While game.paused is set, -7 does nothing until game.deadline has passed and
				// then calls game.finish(); otherwise it leaves to the main menu with music muted.
				if (game.paused) {
					if (game.deadline < System.currentTimeMillis()) {
						game.finish();
					}
				} else {
					GameConfig.music.setVolume(0);
					menu.menuState = 20;
					menu.selection = 0;
					state = 0;
				}
				break;
			case -1:
			case Canvas.KEY_NUM2:
				// Direction codes passed to game.move: 0 up, 1 left, 2 down, 3 right.
				game.move(0);
				break;
			case -2:
			case Canvas.KEY_NUM8:
				game.move(2);
				break;

			case -4:
			case Canvas.KEY_NUM6:
				game.move(3);
				break;

			case -3:
			case Canvas.KEY_NUM4:
				game.move(1);
				break;
			}
			break;

		case 11:
			// Name entry is active only after game over with a high-score row pending; otherwise
			// keys go to aiming and firing.
			if (board.gameOver && board.pendingRow != -1) {
				switch (key) {
				case -7:
				case -8:
					NameInput.clear();
					break;
				case -5:
				case -6:
					// An empty name is not accepted, so the player stays on the entry screen until
					// something is typed.
					if (!NameInput.text().equals("")) {
						HighScoreTable.names[board.pendingRow] = NameInput
								.text();
						GameConfig.music.setVolume(0);
						menu.menuState = 20;
						menu.selection = 0;
						state = 0;
					}
					break;
				case Canvas.KEY_NUM0:
				case Canvas.KEY_NUM1:
				case Canvas.KEY_NUM2:
				case Canvas.KEY_NUM3:
				case Canvas.KEY_NUM4:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_NUM6:
				case Canvas.KEY_NUM7:
				case Canvas.KEY_NUM8:
				case Canvas.KEY_NUM9:
					NameInput.typeDigit(key);
					break;
				default:
					break;
				}
			} else {
				switch (key) {
				case Canvas.KEY_NUM5:
				case -5:
					// A shot starts only while shotVelocityY is 0, so no second shot starts while
					// the current one has vertical speed.
					if (board.shotVelocityY == 0 && board.gameOver != true) {
						// aimAngle is in degrees, converted to radians and scaled by shotSpeed *
						// 1000 and truncated to int. At 90 the X part is 0; at 45 both parts are
						// about 0.707 * shotSpeed * 1000, with X negated.
						board.shotVelocityY = (int) (Math.sin(board.aimAngle
								* Math.PI / 180) * board.shotSpeed * 1000);
						board.shotVelocityX = (int) -(Math.cos(board.aimAngle
								* Math.PI / 180) * board.shotSpeed * 1000);
					}
					break;

				// Aiming is done by polling held keys in run(), which repeats every frame, so
				// single key events are ignored here.
				case Canvas.KEY_NUM4:
				case -3:
				case Canvas.KEY_NUM6:
				case -4:
				case Canvas.KEY_NUM2:
				case -1:
				case Canvas.KEY_NUM8:
				case -2:
					// direction keys do nothing here
					break;

				case -6:
					pauseGame();
					break;
				case -7:
					GameConfig.music.setVolume(0);
					menu.menuState = 20;
					menu.selection = 0;
					state = 0;
					break;
				}
			}
			break;

		}
	}

	/**
	 * Records when the pause began so resuming can shift the game clock, mutes music, and opens
	 * the pause menu on row 0.
	 */
	private void pauseGame() {
		index = 0;
		pauseStartTime = System.currentTimeMillis();
		GameConfig.music.setVolume(0);
		state = 1;
	}

	public final void run() {
		int keyStates;
		Graphics g;
		while (true) {
			// Each pass clears the whole canvas to black, then either shows the orientation notice
			// or advances and draws one frame.
			g = getGraphics();
			g.setColor(0x000000);
			g.setClip(0, 0, getWidth(), getHeight());
			g.fillRect(0, 0, getWidth(), getHeight());
			// Clip uses the stored dimensions swapped, matching the rotated layout of the notice
			// below.
			g.setClip(0, 0, screenHeight, screenWidth);

			// Landscape: the notice is laid out with the stored dimensions swapped
			if (screenHeight > screenWidth && getHeight() <= screenWidth) {
				g.setFont(GameConfig.font);
				g.setColor(0xffffff);
				String warningText1 = "This game doesn\u2019t support horizontal screen mode,";
				String warningText2 = "please change to vertical screen mode.";
				// The notice is shown when the stored size is portrait but the canvas is now no
				// taller than the stored width. Lines are centred across screenHeight, which is
				// the horizontal extent in this orientation.
				int warningX = (screenHeight - GameConfig.font
						.stringWidth(warningText1)) / 2;
				// The block is three font heights tall, centred vertically; the second line sits
				// two heights below the first, leaving a blank line between them.
				int warningY = (screenWidth - GameConfig.font.getHeight() * 3) / 2;
				g.drawString(warningText1, warningX, warningY,
						Graphics.LEFT | Graphics.TOP);
				g.drawString(
						warningText2,
						(screenHeight - GameConfig.font.stringWidth(warningText2)) / 2,
						warningY + (GameConfig.font.getHeight() << 1),
						Graphics.LEFT | Graphics.TOP);
				flushGraphics();
				// No game logic runs in this branch, so the active game stays frozen while the
				// notice is shown.
				Resources.pause(100L);
			} else {
				// Held-key bits are read once per frame and used for continuous aiming and menu
				// updates.
				keyStates = getKeyStates();
				if (state == 11 && !board.gameOver) {
					if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
						// Left and right stop one step past the bounds: left stops at 19 and right
						// at 161.
						if (board.aimAngle >= 20) {
							board.aimAngle--;
						}
					}
					if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
						if (board.aimAngle <= 160) {
							board.aimAngle++;
						}
					}
					/* Move on the way to up */
					if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
						// Up moves the angle one step toward 90 from either side, e.g. 100 becomes
						// 99 and 80 becomes 81.
						if (board.aimAngle <= 160
								&& board.aimAngle > 90) {
							board.aimAngle--;
						}
						if (board.aimAngle >= 20
								&& board.aimAngle < 90) {
							board.aimAngle++;
						}
					}
					/* Move on the way down */
					if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
						// Down moves one step away from 90; at exactly 90 neither branch matches,
						// so down leaves the angle unchanged.
						if (board.aimAngle <= 160
								&& board.aimAngle > 90) {
							board.aimAngle++;
						}
						if (board.aimAngle >= 20
								&& board.aimAngle < 90) {
							board.aimAngle--;
						}
					}
					// Logic
					board.update();
				}else if (state == 10) {
					// The puzzle advances only while state is 10; the pause menu and pickers
					// freeze it.
					game.tick();
				} else if (state == 0) {
					menu.update(keyStates);
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				// White fill covers the canvas before the state's layers are drawn over it.
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (state == 0) {
					menu.paint(g);
					menu.paintHud(g);
					menu.paintBar(g);
				} else {
					// Repaint the backdrop
					try {
						g.setClip(0, 0, screenWidth, screenHeight);
						g.drawImage(menu.backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
						switch (state) {
						case 1:
							// State is displaying the game menu
							int menuWidth = backdrop.getWidth();
							int menuHeight = backdrop.getHeight();
							int menuX = (screenWidth - menuWidth) / 2;
							int menuY = (screenHeight - menuHeight) / 2;
							g.setClip(menuX, menuY, menuWidth, menuHeight);
							g.drawImage(backdrop, menuX, menuY,
									Graphics.LEFT | Graphics.TOP);
							// menuImage is a grid two cells wide and five tall; the left column is
							// drawn for normal rows, and the selected row is drawn shifted one
							// cell left so the right column shows.
							int perMenuWidth = menuImage.getWidth() / 2;
							int perMenuHeight = menuImage.getHeight() / 5;
							int perMenuX = (screenWidth - perMenuWidth) / 2 + GameConfig.menuOffset;
							int perMenuY = menuY + menuHeight / 8;
							for (int i = 0; i < 4; i++) {
								if (i == index) {
									// indicate the currently selected menu
									g.setClip(perMenuX, perMenuY, perMenuWidth, perMenuHeight);
									// Row 0's cell depends on mode (cell row 4 for the board, 3
									// for the puzzle); rows 1 to 3 use cell rows 0 to 2.
									if (i == 0 && mode == 11) {
										g.drawImage(menuImage, perMenuX - perMenuWidth, perMenuY - perMenuHeight * 4, Graphics.LEFT | Graphics.TOP);
									} else if (i == 0 && mode == 10) {
										g.drawImage(menuImage, perMenuX - perMenuWidth, perMenuY - perMenuHeight * 3, Graphics.LEFT | Graphics.TOP);
									} else {
										g.drawImage(menuImage, perMenuX - perMenuWidth, perMenuY - (i - 1) * perMenuHeight, Graphics.LEFT | Graphics.TOP);
									}
									// draw an arrow
									g.setClip(perMenuX - menu.arrow.getWidth() * 3 / 2, perMenuY + (perMenuHeight - menu.arrow.getHeight()) / 2, menu.arrow.getWidth(), menu.arrow.getHeight());
									// Arrow sits one and a half arrow widths left of the selected
									// item, centred on its height.
									g.drawImage(menu.arrow, perMenuX - menu.arrow.getWidth() * 3 / 2, perMenuY + (perMenuHeight - menu.arrow.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
								} else {
									g.setClip(perMenuX, perMenuY, perMenuWidth, perMenuHeight);
									if (i == 0 && mode == 11) {
										g.drawImage(menuImage, perMenuX, perMenuY - perMenuHeight * 4, Graphics.LEFT | Graphics.TOP);
									} else if (i == 0 && mode == 10) {
										g.drawImage(menuImage, perMenuX, perMenuY - perMenuHeight * 3, Graphics.LEFT | Graphics.TOP);
									} else {
										g.drawImage(menuImage, perMenuX, perMenuY - (i - 1) * perMenuHeight, Graphics.LEFT | Graphics.TOP);
									}
								}
								// Items start one eighth into the panel and step by menuHeight/4 -
								// perMenuHeight/2, e.g. panel 200 and item 30 give a start of 25
								// and steps of 35.
								perMenuY += menuHeight / 4 - perMenuHeight / 2;
							}
							break;

						case 11:
							board.paint(g);
							if (board.gameOver) {
								if(board.pendingRow != -1){
									int scoreboardWidth = board.scoreboardImage.getWidth();
									// Extra quarter of height reserved below the scoreboard image
									// before the input frame; both are centred on the board grid
									// and clamped at 0.
									int scoreboardHeight = board.scoreboardImage.getHeight() * 5 / 4;
									int scoreboardX = (board.gridWidth - scoreboardWidth) / 2;
									if (scoreboardX < 0)
										scoreboardX = 0;
									int scoreboardY = (board.gridHeight - scoreboardHeight - board.inputFrameImage.getHeight()) / 2;
									if (scoreboardY < 0)
										scoreboardY = 0;
									g.setClip(scoreboardX, scoreboardY, scoreboardWidth, scoreboardHeight);
									g.drawImage(board.scoreboardImage, scoreboardX, scoreboardY, Graphics.LEFT | Graphics.TOP);

									scoreboardY += scoreboardHeight;
									scoreboardWidth = board.inputFrameImage.getWidth();
									scoreboardHeight = board.inputFrameImage.getHeight();
									scoreboardX = (board.gridWidth - scoreboardWidth) / 2;
									if (scoreboardX < 0)
										scoreboardX = 0;
									g.setClip(scoreboardX, scoreboardY, scoreboardWidth, scoreboardHeight);
									g.drawImage(board.inputFrameImage, scoreboardX, scoreboardY, Graphics.LEFT | Graphics.TOP);
									
									scoreboardX += scoreboardWidth * 2 / 5;
									scoreboardY += scoreboardHeight / 4;
									
									g.setColor(0x000000);
									g.setFont(GameConfig.font);
									
									// Underscore cursor shows during every other 700 ms window
									// since NameInput.blinkStart, and only when NameInput.cursor
									// is past the end of the text.
									if ((System.currentTimeMillis() - NameInput.blinkStart) / 700 % 2 == 1 && NameInput.cursor > NameInput.text().length()) {
										NameInput.draw(g, NameInput.text() + "_", scoreboardX, scoreboardY);
									} else {
										NameInput.draw(g, NameInput.text(), scoreboardX, scoreboardY);
									}
									
									scoreboardY += scoreboardHeight / 3;
									scoreboardX += scoreboardWidth / 10;
									// Score digits start one third of the frame height lower and a
									// tenth of its width further right than the name.
									perMenuWidth = digitSheet.getWidth() / 11;
									perMenuHeight = digitSheet.getHeight();
									// Thousands are always drawn, zero-padded; the ten-thousands
									// cell only when score is at least 10000. Score 12345 draws
									// 1,2,3,4,5; score 345 draws 0,3,4,5.
									int thousand = board.score % 10000 / 1000;
									if (board.score >= 10000) {
										g.setClip(scoreboardX, scoreboardY, perMenuWidth, perMenuHeight);
										g.drawImage(digitSheet, scoreboardX - board.score / 10000 * perMenuWidth, scoreboardY, Graphics.LEFT | Graphics.TOP);
										scoreboardX += perMenuWidth;
									}
									g.setClip(scoreboardX, scoreboardY, perMenuWidth, perMenuHeight);
									g.drawImage(digitSheet, scoreboardX - thousand * perMenuWidth, scoreboardY, Graphics.LEFT | Graphics.TOP);
									scoreboardX += perMenuWidth;
									int hundred = board.score % 1000 / 100;
									g.setClip(scoreboardX, scoreboardY, perMenuWidth, perMenuHeight);
									g.drawImage(digitSheet, scoreboardX - hundred * perMenuWidth, scoreboardY, Graphics.LEFT | Graphics.TOP);
									scoreboardX += perMenuWidth;
									int ten = board.score % 100 / 10;
									g.setClip(scoreboardX, scoreboardY, perMenuWidth, perMenuHeight);
									g.drawImage(digitSheet, scoreboardX - ten * perMenuWidth, scoreboardY, Graphics.LEFT | Graphics.TOP);// 当前分数的十位
									scoreboardX += perMenuWidth;
									int unit = board.score % 10;
									g.setClip(scoreboardX, scoreboardY, perMenuWidth, perMenuHeight);
									g.drawImage(digitSheet, scoreboardX - unit * perMenuWidth, scoreboardY, Graphics.LEFT | Graphics.TOP);
								}else{
									// Display the lose image
									int loseWidth = loseImage.getWidth();
									int loseHeight = loseImage.getHeight();
									// Lose image is centred on the board grid; X is clamped at 0,
									// Y is not.
									int loseX = (board.gridWidth - loseWidth) / 2;
									if (loseX < 0)
										loseX = 0;
									int loseY = (board.gridHeight - loseHeight) / 2;
									g.setClip(loseX, loseY, loseWidth, loseHeight);
									g.drawImage(loseImage, loseX, loseY,
											Graphics.LEFT | Graphics.TOP);
								}
							}
							break;

						case 10:
							perMenuWidth = timeFrame.getWidth();
							perMenuHeight = timeFrame.getHeight();
							int timeFrameX = (screenWidth - perMenuWidth) / 2;
							// Height left after the timer frame, the puzzle frame and a fifth of
							// bottomBar is split into three equal gaps: above the timer, between
							// the frames, and below.
							int gap = (screenHeight - menu.bottomBar.getHeight() / 5 - perMenuHeight - puzzleFrame.getHeight()) / 3;
							int timeFrameY = gap;
							g.setClip(timeFrameX, timeFrameY, perMenuWidth, perMenuHeight);
							g.drawImage(timeFrame, timeFrameX, timeFrameY, Graphics.LEFT | Graphics.TOP);
							// Centres the label plus five digit cells (five elevenths of the sheet
							// width) inside the timer frame.
							timeFrameX += (perMenuWidth - timeImage.getWidth() - digitSheet.getWidth() * 5 /11) / 2;
							timeFrameY += (perMenuHeight - timeImage.getHeight()) / 2;
							int timeImageWidth = timeImage.getWidth();
							int timeImageHeight = timeImage.getHeight();
							g.setClip(timeFrameX, timeFrameY, timeImageWidth,timeImageHeight);
							g.drawImage(timeImage, timeFrameX, timeFrameY, Graphics.LEFT | Graphics.TOP);
							timeFrameX += timeImageWidth;
							int digitWidth = digitSheet.getWidth() / 11;
							int digitHeight = digitSheet.getHeight();
							timeFrameY += (timeImage.getHeight() - digitHeight) / 2;
							timeFrameX += digitWidth / 3;	
							g.setClip(timeFrameX, timeFrameY, digitWidth, digitHeight);
							// Draws cell 0 unshifted, a fixed leading zero, so the time reads as
							// 0M:SS; e.g. remainingSeconds 125 shows 02:05.
							g.drawImage(digitSheet, timeFrameX, timeFrameY, Graphics.LEFT | Graphics.TOP);
							timeFrameX += digitWidth;
							int minutes = game.remainingSeconds / 60;
							g.setClip(timeFrameX, timeFrameY, digitWidth, digitHeight);
							g.drawImage(digitSheet, timeFrameX- minutes * digitWidth, timeFrameY, Graphics.LEFT | Graphics.TOP); // Remaining minutes
							timeFrameX += digitWidth;
							int separator = 10;
							g.setClip(timeFrameX, timeFrameY, digitWidth, digitHeight);
							g.drawImage(digitSheet, timeFrameX - separator * digitWidth, timeFrameY, Graphics.LEFT | Graphics.TOP);// Separator glyph
							timeFrameX += digitWidth;
							int seconds = (game.remainingSeconds % 60) / 10;
							g.setClip(timeFrameX, timeFrameY, digitWidth, digitHeight);
							g.drawImage(digitSheet, timeFrameX - seconds * digitWidth, timeFrameY, Graphics.LEFT | Graphics.TOP);// Remaining seconds (tens place)
							timeFrameX += digitWidth;
							int second = game.remainingSeconds % 10;
							g.setClip(timeFrameX, timeFrameY, digitWidth, digitHeight);
							g.drawImage(digitSheet, timeFrameX - second * digitWidth, timeFrameY, Graphics.LEFT | Graphics.TOP);// Remaining seconds (ones place)
							perMenuWidth = puzzleFrame.getWidth();
							perMenuHeight = puzzleFrame.getHeight();
							int imageFrameX = (screenWidth - perMenuWidth) / 2;
							int imageFrameY = gap + timeFrame.getHeight() + gap;
							g.setClip(imageFrameX, imageFrameY, perMenuWidth, perMenuHeight);
							g.drawImage(puzzleFrame, imageFrameX, imageFrameY, Graphics.LEFT | Graphics.TOP);
							// Image placement is computed only while game.imageY is negative; once
							// set, later frames keep it.
							if (game.imageY < 0) {
								game.imageX = (screenWidth - game.image.getWidth()) / 2;
								game.imageY = imageFrameY
										+ (perMenuHeight - game.image.getHeight()) / 2;
							}
							game.paint(g);
							g.setClip(0, 0, screenWidth, screenHeight);
							// While game.paused is set, winImage shows until game.deadline; lost
							// shows loseImage only when not paused.
							if (game.paused) {
								if (game.deadline > System.currentTimeMillis()) {
									g.drawImage(winImage,
											(screenWidth - winImage.getWidth()) / 2,
											(screenHeight - winImage.getHeight()) / 2,
											Graphics.LEFT | Graphics.TOP);
								}
							} else if (game.lost == true) {
								g.drawImage(loseImage,
										(screenWidth - loseImage.getWidth()) / 2,
										(screenHeight - loseImage.getHeight()) / 2,
										Graphics.LEFT | Graphics.TOP);
							}
							break;
						case 13:
							menu.paintHud(g);
							break;
						case 15:
							// Level selection screen
							int setWidth = frameImage.getWidth();
							int setHeight = frameImage.getHeight();
							int setX = (screenWidth - setWidth) / 2;
							int setY = (screenHeight - setHeight) / 2;
							g.setClip(setX, setY, setWidth, setHeight);
							g.drawImage(frameImage, setX, setY,
									Graphics.LEFT | Graphics.TOP);
							// permenu arrow, half size
							int halfArrowWidth = (menu.arrowFrame.getWidth() / 2);
							int arrowHeight = menu.arrowFrame.getHeight();
							// Row width is four half-arrows plus one digit cell: left arrow, half
							// gap, digit, half gap, right arrow; the digit's own centring lands
							// exactly between them.
							int leftArrowX = (screenWidth - halfArrowWidth * 4
									- digitSheet.getWidth() / 11) / 2;
							int leftArrowY = (screenHeight - arrowHeight) / 2;
							g.setClip(leftArrowX, leftArrowY, halfArrowWidth, arrowHeight);
							// The arrow toward an unavailable level is hidden, at 1 on the left
							// and at 7 on the right.
							if (selectedLevel != 1) {
								g.drawImage(menu.arrowFrame, leftArrowX, leftArrowY,Graphics.LEFT | Graphics.TOP);
							}
							int rightArrowX = leftArrowX
									+ (halfArrowWidth
											* 3 + digitSheet.getWidth() / 11);
							g.setClip(rightArrowX, leftArrowY, halfArrowWidth, arrowHeight);
							if (selectedLevel != 7) {
								// arrowFrame holds two halves; drawing shifted left by one half
								// shows the right-pointing half in the clip.
								g.drawImage(menu.arrowFrame, rightArrowX
										- halfArrowWidth, leftArrowY, Graphics.LEFT
										| Graphics.TOP);
							}
							// selectedLevel
							digitWidth = digitSheet.getWidth() / 11;
							digitHeight = digitSheet.getHeight();
							int digitX = (screenWidth - digitWidth) / 2;
							int digitY = (screenHeight - digitHeight) / 2;
							g.setClip(digitX, digitY, digitWidth, digitHeight);
							g.drawImage(digitSheet, digitX - selectedLevel
									* digitWidth, digitY, Graphics.LEFT | Graphics.TOP);
							break;
						case 14:
							// Photo selection screen
							int photoWidth = frameImage.getWidth();
							int photoHeight = frameImage.getHeight();
							int photoX = (screenWidth - photoWidth) / 2;
							int photoY = (screenHeight - photoHeight) / 2;
							g.setClip(photoX, photoY, photoWidth, photoHeight);
							g.drawImage(frameImage, photoX, photoY,
									Graphics.LEFT | Graphics.TOP);
							// permenu arrow, half size
							halfArrowWidth = (menu.arrowFrame
									.getWidth() / 2);
							arrowHeight = menu.arrowFrame.getHeight();
							// Arrows sit half an arrow width outside each side of the frame.
							leftArrowX = photoX
									- halfArrowWidth
									* 2;
							leftArrowY = (screenHeight - arrowHeight) / 2;
							g.setClip(leftArrowX, leftArrowY, halfArrowWidth,arrowHeight);
							g.drawImage(menu.arrowFrame, leftArrowX, leftArrowY,
									Graphics.LEFT | Graphics.TOP);
							rightArrowX = leftArrowX
									+ (halfArrowWidth
											* 3 + frameImage.getWidth());
							g.setClip(rightArrowX, leftArrowY, halfArrowWidth,
									arrowHeight);
							g.drawImage(menu.arrowFrame, rightArrowX
									- halfArrowWidth, leftArrowY, Graphics.LEFT
									| Graphics.TOP);

							// Draw the chosen photo
							photoWidth = photos[this.chosenPhoto - 1].getWidth();
							// photos[chosenPhoto - 1] must already be loaded when this screen is
							// drawn; the picker keys load only neighbours, never the slot itself.
							photoHeight = photos[this.chosenPhoto - 1].getHeight();
							photoX = (screenWidth - photoWidth) / 2;
							photoY = (screenHeight - photoHeight) / 2;
							g.setClip(photoX, photoY, photoWidth, photoHeight);
							g.drawImage(photos[this.chosenPhoto - 1], photoX, photoY,
									Graphics.LEFT | Graphics.TOP);
							break;
						}
						// Left soft-key label
						int perMenuWidth = menu.bottomBar.getWidth();
						// bottomBar is six rows of labels; each soft-key area shows one row by
						// clipping to it and shifting the sheet up.
						int perMenuHeight = menu.bottomBar.getHeight() / 6;
						int perMenuY = screenHeight - perMenuHeight;
						g.setClip(0, perMenuY, perMenuWidth, perMenuHeight);
						// Left label: row 2 for menus, pickers and name entry; row 1 during play;
						// nothing while the puzzle is paused.
						switch (state) {
						case 1:
						case 13:
						case 14:
						case 15:
							g.drawImage(menu.bottomBar, 0,
									perMenuY - 2 * perMenuHeight,
									Graphics.LEFT | Graphics.TOP);
							break;
						case 10:
							if (!game.paused) {
								g.drawImage(menu.bottomBar, 0,
										perMenuY - perMenuHeight,
										Graphics.LEFT | Graphics.TOP);
							}
							break;
						case 11:
							if(board.gameOver && board.pendingRow != -1){
								g.drawImage(menu.bottomBar, 0, perMenuY - 2 * perMenuHeight, Graphics.LEFT | Graphics.TOP);
							}else{
								g.drawImage(menu.bottomBar, 0,perMenuY - perMenuHeight,Graphics.LEFT | Graphics.TOP);
							}
							break;
						}
						// Right soft-key label
						int perMenuX = this.screenWidth - perMenuWidth;
						g.setClip(perMenuX, perMenuY, perMenuWidth, perMenuHeight);
						// Right label: row 3 by default, row 4 during name entry, row 5 after a
						// paused puzzle's deadline; states 13 and 14 (unless opened from the pause
						// menu) get none.
						switch (state) {
						case 1:
						case 15:
							g.drawImage(menu.bottomBar, perMenuX,
									perMenuY - perMenuHeight * 3,
									Graphics.LEFT | Graphics.TOP);
							break;
						case 10:
							if (game.paused) {
								if (game.deadline < System.currentTimeMillis()) {
									g.drawImage(menu.bottomBar, perMenuX,
											perMenuY - perMenuHeight * 5,
											Graphics.LEFT | Graphics.TOP);
								}
							} else {
								g.drawImage(menu.bottomBar, perMenuX,
										perMenuY - perMenuHeight * 3,
										Graphics.LEFT | Graphics.TOP);
							}
							break;
						case 11:
							if(board.gameOver && board.pendingRow != -1){
								g.drawImage(menu.bottomBar, perMenuX,
										perMenuY - perMenuHeight * 4,
										Graphics.LEFT | Graphics.TOP);
							}else{
								g.drawImage(menu.bottomBar, perMenuX,
										perMenuY - perMenuHeight * 3,
										Graphics.LEFT | Graphics.TOP);
							}
							break;
						case 14:
							if (fromPauseMenu) {
								g.drawImage(menu.bottomBar, perMenuX,
										perMenuY - perMenuHeight * 3,
										Graphics.LEFT | Graphics.TOP);
							}
							break;
						}
					} catch (Exception e) {
						// Any exception while drawing skips the rest of this frame's layers, but
						// the frame is still flushed and the loop keeps going.
						e.printStackTrace();
					}
				}
				flushGraphics();
				// The board state waits 10 per frame instead of 30, giving it more frames for
				// aiming and shot movement.
				if (state != 11) {
					Resources.pause(30L);
				} else {
					Resources.pause(10L);
				}
			}
		}
	}
	
	/**
	 * Set only when hideNotify sent a pause key, so showNotify resumes only what it paused.
	 */
	private boolean wasPaused = false;
	protected final void hideNotify() {
		// Reads as (board running and not over) or puzzle running; a finished board is not paused.
		if(state == 11 && !board.gameOver || state==10){
			keyPressed(-6); // pause the running game
			wasPaused = true;
		}
	}
	protected final void showNotify() {
		if(wasPaused){
			// -7 is handled by whatever state is current; from the pause menu it resumes the game
			// in mode.
			keyPressed(-7); // resume the paused game
			wasPaused = false;
		}
	}
}
