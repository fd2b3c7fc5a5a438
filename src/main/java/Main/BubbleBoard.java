/*
 * Runs a hexagonal bubble-shooter board drawn through a MIDP Graphics object. The constructor
 * loads the sprite sheets, derives cell, row and layout sizes from them and fills the grid through
 * resetBoard; after that, update advances one tick and paint draws the current state. The grid
 * holds 0 for empty, 1 to 5 for colours, 6 to 10 for colours marked during a match search, and -1
 * in column 0 of rows drawn half a cell to the left. update moves the shot in thousandths of a
 * pixel and passes each position to advanceShot, which snaps it to a cell and calls placeBall;
 * placeBall pops groups of three or more as FlyingBall objects and drops whatever no longer hangs
 * from the top row. Timers in update push new rows down, count seconds, raise the level and end
 * the game when the last counted row holds a bubble, writing the score into HighScoreTable.
 */
package Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BubbleBoard {

    /**
     * Sprite sheet of five colour columns and two rows; colour c is column c - 1, and the lower
     * row is drawn once gameOver is set.
     */
    Image ballImage;

    Image lineImage;

    Image bubbleFrameImage;

    Image bubbleStripImage;

    Image inputFrameImage;

    Image scoreboardImage;

    Image levelFrameImage;

    Image numFrameImage;

    /**
     * Three frames stacked vertically, picked in paint by aimAngle; one fifth of its height also
     * sets dangerOffset.
     */
    Image arrowFrameImage;

    /**
     * Holds 24 arrow frames side by side, each arrowWidth wide.
     */
    Image arrowHeadImage;

    Image arrowHeadMirrorImage;

    Image arrowOutlineImage;

    private int gridX = 0;

    private int gridY = 0;

    int gridWidth = 162;

    int gridHeight = 248;

    int cellWidth;

    int cellHeight;

    private int rowHeight;

    int rowCount = 10;

    int columnCount = 6;

    /**
     * Allocated with rowCount + 1 rows, so the extra row keeps index rowCount readable by
     * isNearBall and centerPos, whose bound checks let n equal rowCount.
     */
    private int[][] grid;

    private int colorCount = 3;

    /**
     * Top-left corner of the shot in thousandths of a pixel, so that velocities smaller than one
     * pixel per tick still add up; divide by 1000 for screen use.
     */
    private int shotBubbleX1000;

    private int shotBubbleY1000;

    private int currentBall;

    /**
     * -1 while the launcher is empty; update fills it from spareBall once the flying shot rises
     * above dangerY, and placeBall moves it into currentBall.
     */
    private int nextBall;

    private int launcherX;

    private int launcherY;

    int shotVelocityX;

    int shotVelocityY;

    private int arrowWidth;

    private int arrowHeight;

    /**
     * Degrees, with 90 straight up; in the aiming guide, angles above 90 run toward the right
     * wall.
     */
    int aimAngle;

    private int levelBoxX;

    private int levelBoxY;

    private int spareBall;

    private int dangerOffset;

    /**
     * Screen y of the danger line, dangerOffset above the launcher; rows down to this line make up
     * rowCount.
     */
    int dangerY;

    int level;

    int score;

    private int scoreTarget;

    int elapsedSeconds;

    /**
     * Index in HighScoreTable where the final score was inserted, or -1 if it did not enter the
     * table.
     */
    int pendingRow;

    /**
     * Speeds are scaled from a 240-pixel-wide layout, e.g. on a 176-pixel screen shotSpeed is 18 *
     * 176 / 240 = 13.
     */
    final int shotSpeed;

    final int gravity;

    private int popSpeed;

    /**
     * Time in milliseconds at which the next row is pushed in; reset by resetBoard, levelUp and
     * shiftRowsDown.
     */
    private long dropDeadline;

    private int dropDelay;

    long lastTickTime;

    boolean gameOver;

    /**
     * Running sums of the centres of the cells marked by countMatches; placeBall divides them by
     * the group size to get the group centre.
     */
    private int popSumY;

    private int popSumX;

    /**
     * Set during the last 4 seconds before dropDeadline; paint then jitters the grid by one pixel.
     */
    private boolean shaking;

    private int fallVelocity;

    /**
     * Vertical offset of the detached bubbles in thousandths of a pixel; 0 means no fall
     * animation, and placeBall sets 1 to start one.
     */
    private int fallOffset;

    /**
     * Scratch copy of the grid used by placeBall to find detached bubbles; after that search it
     * holds only the detached ones (plus -1 markers), which paint draws falling.
     */
    private int[][] gridCopy;

    /**
     * Doubly linked list of popped bubbles, with fallingCount kept equal to its length; update
     * unlinks each one that leaves the screen.
     */
    FlyingBall fallingHead;

    FlyingBall fallingTail;

    int fallingCount;

    BubbleBoard() {
        this.fallingCount = 0;
        this.fallVelocity = 0;
        this.fallOffset = 0;

        this.elapsedSeconds = 0;
        this.level = 0;
        this.score = 0;
        this.scoreTarget = 500;

        this.shotVelocityX = 0;
        this.shotVelocityY = 0;

        this.pendingRow = -1;

        this.shotSpeed = 18 * GameConfig.screenWidth / 240;
        this.gravity = 1300 * GameConfig.screenWidth / 240;
        this.popSpeed = 230 * GameConfig.screenWidth / 240;
        this.dropDeadline = 0L;
        this.dropDelay = 20000;

        this.lastTickTime = -1L;
        this.gameOver = false;

        this.popSumY = 0;
        this.popSumX = 0;
        this.shaking = false;
        this.nextBall = -1;

        // ballImage is an instance field that starts null, so the images are loaded on every
        // construction before any size is derived from them.
        if (ballImage == null) {
            loadImages();
        }

        // Cell size comes from the ball sheet: five columns wide, two rows high.
        cellWidth = ballImage.getWidth() / 5;
        cellHeight = ballImage.getHeight() / 2;
        // Rows in a hexagonal packing sit sqrt(3)/2 of a cell apart, e.g. a 24-pixel cell gives
        // (int) 20.78 = 20 pixels per row.
        rowHeight = (int) (cellHeight * Math.sqrt(3.0) / 2.0);
        columnCount = bubbleFrameImage.getWidth() / cellHeight;

        arrowWidth = arrowHeadImage.getWidth() / 24;
        arrowHeight = arrowHeadImage.getHeight();
        aimAngle = 90;

        gridWidth = columnCount * cellWidth;
        // The horizontal margin that centres the grid in the frame is reused as the top margin.
        gridY = gridX = (bubbleFrameImage.getWidth() - gridWidth) / 2;
        gridHeight = bubbleFrameImage.getHeight();

        this.launcherX = gridX + (gridWidth - arrowOutlineImage.getWidth()) / 2;
        this.launcherY = this.gridY + this.gridHeight - (arrowOutlineImage.getHeight() + this.cellHeight) / 2;

        this.levelBoxX = (GameConfig.screenWidth + gridX + gridWidth - levelFrameImage.getWidth()) / 2;
        this.levelBoxY = this.launcherY - this.cellHeight;

        dangerOffset = arrowFrameImage.getHeight() / 5;

        dangerY = this.launcherY - this.dangerOffset;
        // Counts how many rows fit between the grid top and the danger line, e.g. a 200-pixel gap
        // with 20-pixel rows gives 200 / 20 + 1 = 11.
        rowCount = (dangerY - gridY) / rowHeight + 1;
        // One row more than rowCount is allocated; see the grid field.
        resetBoard(rowCount + 1, columnCount, 3);
    }

    final void update() {

        if (gameOver) {
            return;
        }

        int i;

        // move the shot bubble and bounce it off the side walls
        if (shotVelocityY > 0) {
            // A shot crossing a wall is mirrored about it: with gridX 3 and x 2500, x becomes 6000
            // - 2500 = 3500 and the horizontal velocity flips.
            shotBubbleX1000 += shotVelocityX;
            if ((shotBubbleX1000 / 1000) < gridX) {
                shotBubbleX1000 = gridX * 2000 - shotBubbleX1000;
                shotVelocityX = -shotVelocityX;
            } else if ((shotBubbleX1000 / 1000) > gridX + gridWidth - cellWidth) {
                shotBubbleX1000 = (gridX + gridWidth - cellWidth) * 2000 - shotBubbleX1000;
                shotVelocityX = -shotVelocityX;
            }
            shotBubbleY1000 -= shotVelocityY;
            // Loading the launcher only after the shot passes the danger line keeps a single ball
            // in the launcher and draws a fresh spare each time.
            if ((shotBubbleY1000 / 1000) < dangerY && nextBall == -1) {
                nextBall = spareBall;
                spareBall = Resources.randomColor(1, colorCount);
            }
            advanceShot(shotBubbleX1000 / 1000, shotBubbleY1000 / 1000);
        }

        // Rows are pushed in only while no shot is flying, so the grid does not shift under a
        // moving bubble.
        if (shotVelocityY <= 0) {

            // an empty top row pushes a new row in and gives a bonus
            boolean depleted = true;

            for (i = 0; i < columnCount; i++) {
                if (grid[0][i] > 0) {
                    depleted = false;
                    break;
                }
            }

            if (depleted) {
                shiftRowsDown();
                score += 1000;
                // The target rises by the same 1000 as the bonus, so the bonus alone does not
                // trigger levelUp.
                scoreTarget += 1000;
            }

            if (dropDeadline < System.currentTimeMillis()) {
                shiftRowsDown();
            } else if (dropDeadline - 4000 < System.currentTimeMillis()) {
                shaking = true;
            }
        }

        if (System.currentTimeMillis() - lastTickTime > 1000) {
            // Advancing by exactly one second instead of to the current time keeps the count from
            // drifting; a lag is caught up one second per call.
            lastTickTime += 1000;
            elapsedSeconds++;
        }

        //
        //  掉落动画
        //
        if (fallOffset > 0) {
            fallOffset += fallVelocity;
            fallVelocity += gravity;

            // The animation stops once the whole block is below the screen; paint stops drawing
            // gridCopy at that point.
            if (fallOffset / 1000 > GameConfig.screenHeight) { //  全部离开屏幕
                fallOffset = 0;
                fallVelocity = 0;
            }
        }

        // move the popped bubbles
        for (FlyingBall ball = fallingHead; ball != null; ball = ball.next) {
            if (!ball.removed) {
                //  within the screen
                if ((ball.x / 1000 + ball.board.cellWidth) >= 0
                        && ball.x / 1000 <= GameConfig.screenWidth
                        && ball.y / 1000 <= GameConfig.screenHeight) {
                    ball.x += ball.vx;
                    ball.y += ball.vy;
                    ball.vy += ball.board.gravity;
                } else { //  不可视离开屏幕
                    // Unlinking handles the only, head, tail and middle cases separately so that
                    // fallingHead, fallingTail and the neighbours' links stay consistent.
                    if (ball.board.fallingCount == 1) {
                        ball.board.fallingHead = null;
                        ball.board.fallingTail = null;
                    } else if (ball == ball.board.fallingHead) {
                        ball.board.fallingHead = ball.next;
                        ball.next = null;
                        ball.board.fallingHead.prev = null;
                    } else if (ball == ball.board.fallingTail) {
                        ball.board.fallingTail = ball.prev;
                        ball.prev = null;
                        ball.board.fallingTail.next = null;
                    } else {
                        ball.prev.next = ball.next;
                        ball.next.prev = ball.prev;
                    }
                    ball.board.fallingCount--;
                    ball.removed = true;
                }
            }

        }
        if (score >= scoreTarget) {
            levelUp();
        }

        for (i = 0; i < columnCount; i++) {
            if (grid[rowCount - 1][i] > 0) {
                gameOver = true;

                // insert the score into the high score table
                pendingRow = -1;
                // Assumes the table is sorted from high to low and walks it from the bottom,
                // shifting each lower entry down one place; e.g. scores 900, 500, 300 and score
                // 600 end as 900, 600, 500 with pendingRow 1, and the name at the new row still
                // has to be written elsewhere.
                for (int k = HighScoreTable.scores.length - 1; k >= 0; k--) {
                    // A tie does not displace an existing entry, and the last entry falls off when
                    // everything shifts.
                    if (score <= HighScoreTable.scores[k]) {
                        break;
                    } else {
                        if (k < HighScoreTable.scores.length - 1) {
                            HighScoreTable.scores[k + 1] = HighScoreTable.scores[k];
                            HighScoreTable.names[k + 1] = HighScoreTable.names[k];
                        }
                        HighScoreTable.scores[k] = score;
                        pendingRow = k;
                    }
                }
                return;
            }
        }
    }

    /**
     * Before level 5 each step adds a colour (up to five) and sets the row delay to 22000 - 2000 *
     * level, e.g. 18000 ms at level 2; after that the delay is 16000 - 1000 * level only while it
     * is above 8000, and the target grows by 300 or 400 times level + 1.
     */
    final void levelUp() {
        if (level < 5) {
            if (colorCount < 5) {
                colorCount++;
            }
            level++;
            dropDelay = 22000 - level * 2000;
            scoreTarget += 300 * (level + 1);
        } else {
            colorCount = 5;
            level++;
            if (dropDelay > 8000) {
                dropDelay = 16000 - level * 1000;
            }
            scoreTarget += 400 * (level + 1);
        }
        dropDeadline = System.currentTimeMillis() + dropDelay;
    }

    private void shiftRowsDown() {
        int k, n;

        // Copying from the bottom up keeps each row from being overwritten before it is moved; the
        // old last counted row is lost.
        for (k = rowCount - 1; k > 0; k--) {
            for (n = 0; n < columnCount; n++) {
                grid[k][n] = grid[k - 1][n];
            }
        }

        for (n = 0; n < columnCount; n++) {
            grid[0][n] = Resources.randomColor(1, colorCount);
        }

        // If the row that was on top is a normal row, the new top row becomes an offset row, so
        // offset and normal rows keep alternating.
        if (grid[1][0] != -1) {
            grid[0][0] = -1;  // alternate the offset rows
        }

        dropDeadline = System.currentTimeMillis() + dropDelay;
        shaking = false;
    }

    /**
     * Takes the shot's top-left pixel, finds the grid cell under its centre, and attaches the shot
     * there when a neighbouring bubble is close enough or when it reaches the ceiling.
     */
    private void advanceShot(int x, int y) {

        int n, m;

        while (true) {

            // Row index from the shot centre, with a small correction for the gap between cell
            // height and row height; a result past the last counted row means the shot is still
            // below the grid.
            n = (y + cellHeight / 2 - gridY - (cellHeight - rowHeight) / 4) / rowHeight;
            if (n > rowCount - 1) {
                return;
            }

            // Offset rows are drawn half a cell to the left, so their columns are rounded
            // differently; with x at or right of gridX the offset-row result is at least 1, which
            // avoids the -1 marker in column 0.
            if (grid[n][0] == -1) {
                m = (x - gridX) / cellWidth + 1;
            } else {
                // For a normal row with cellWidth 24 and gridX 3, x 40 gives (40 - 3 + 12) / 24 =
                // 2.
                m = (x - gridX + cellWidth / 2) / cellWidth;
            }
            if (m >= columnCount) {
                m = columnCount - 1;
            }

            if (grid[n][m] == 0 || shotVelocityY <= 0) {
                break;
            }
            // cell is occupied: step the shot back
            shotBubbleX1000 -= shotVelocityX / 3;
            if ((shotBubbleX1000 / 1000) < gridX) {
                shotBubbleX1000 = gridX * 2000 - shotBubbleX1000;
                shotVelocityX = -shotVelocityX;
            } else if ((shotBubbleX1000 / 1000) > gridX + gridWidth - cellWidth) {
                shotBubbleX1000 = (gridX + gridWidth - cellWidth) * 2000 - shotBubbleX1000;
                shotVelocityX = -shotVelocityX;
            }
            shotBubbleY1000 += shotVelocityY / 3;
            x = shotBubbleX1000 / 1000;
            y = shotBubbleY1000 / 1000;
        }

        if (n > 0) {   // n = row, m = column
            // The two upper neighbours differ by row parity: an offset row touches columns m - 1
            // and m above it, and a normal row touches m and m + 1.
            if (grid[n][0] == -1) {
                if (isNearBall(n - 1, m - 1, x + cellWidth / 2, y + cellHeight / 2)
                        || isNearBall(n - 1, m, x + cellWidth / 2, y + cellHeight / 2)
                        || isNearBall(n, m - 1, x + cellWidth / 2, y + cellHeight / 2)
                        || isNearBall(n, m + 1, x + cellWidth / 2, y + cellHeight / 2)) {
                    placeBall(n, m, currentBall);
                    return;
                }
            } else if (isNearBall(n - 1, m, x + cellWidth / 2, y + cellHeight / 2)
                    || isNearBall(n - 1, m + 1, x + cellWidth / 2, y + cellHeight / 2)
                    || isNearBall(n, m - 1, x + cellWidth / 2, y + cellHeight / 2)
                    || isNearBall(n, m + 1, x + cellWidth / 2, y + cellHeight / 2)) {
                placeBall(n, m, currentBall);
                return;
            }
        } else {
            if (isNearBall(n, m - 1, x + cellWidth / 2, y + cellHeight / 2)
                    || isNearBall(n, m + 1, x + cellWidth / 2, y + cellHeight / 2)) {
                placeBall(n, m, currentBall);
                return;
            }
            // In the top row a shot with no side neighbour still sticks once its top edge reaches
            // y 0.
            if (y <= 0) {
                placeBall(n, m, currentBall);
            }
        }
    }

    /**
     * True when cell (n, m) holds a colour and its centre is closer than one cell width to the
     * point (xx, yy); empty cells, markers and out-of-range indexes give false.
     */
    private boolean isNearBall(int n, int m, int xx, int yy) {

        if (n < 0 || n > rowCount || m < 0 || m > columnCount - 1) {
            return false;
        } else if (grid[n][m] <= 0) {
            return false;
        } else {
            int[] centerCoord = centerPos(m, n);
            double distance =
                    Math.sqrt((xx - centerCoord[0]) * (xx - centerCoord[0])
                            + (yy - centerCoord[1]) * (yy - centerCoord[1]));
            return (distance < cellWidth);
        }
    }

    /**
     * Takes column first and row second, and returns the pixel centre of that cell, or -1, -1 when
     * it is out of range.
     */
    private int[] centerPos(int m, int n) {
        int[] result = new int[2];

        if (n < 0 || n > rowCount || m < 0 || m > columnCount - 1) {
            result[0] = result[1] = -1;
        } else {
            result[1] = gridY + n * rowHeight + cellHeight / 2;
            if (grid[n][0] == -1) {
                result[0] = gridX + m * cellWidth;
            } else {
                result[0] = gridX + m * cellWidth + cellWidth / 2;
            }
        }

        return result;
    }

    /**
     * Writes colour b into the cell, then either pops the group and drops detached bubbles or
     * undoes the marks, and finally reloads the shot from nextBall at the launcher.
     */
    private void placeBall(int n, int m, int b) {
        grid[n][m] = b;
        popSumY = 0;
        popSumX = 0;

        int count;
        // countMatches marks the group and fills popSumX and popSumY; three or more bubbles pop
        // and score 10 each, e.g. four give 40.
        if ((count = countMatches(n, m, b)) > 2) {
            score += count * 10;
            popSumY /= count;
            popSumX /= count;  // center of the popped group

            // The placed cell now holds b + 5, so spawnFallingBubbles follows exactly the cells
            // just marked and clears them.
            spawnFallingBubbles(n, m, grid[n][m]);

            // update board
            for (n = 0; n < rowCount; n++) {
                for (m = 0; m < columnCount; m++) {
                    gridCopy[n][m] = grid[n][m];
                }
            }

            // clear everything still attached to the top row
            for (m = 0; m < columnCount; m++) {
                markDetached(0, m, 0);
            }

            // what is left is detached and drops
            boolean detached = false;
            for (n = 0; n < rowCount; n++) {
                for (m = 0; m < columnCount; m++) {
                    if (gridCopy[n][m] > 0) {
                        // Only positive cells are cleared, so the -1 row markers stay in both
                        // grids.
                        grid[n][m] = 0;
                        detached = true;
                    }
                }
            }

            if (detached) {
                fallOffset = 1;
            } else {
                fallOffset = 0;
            }

        } else {
            // Called with the marked value b + 5, countMatches visits only the marked cells and
            // turns each back into its colour.
            countMatches(n, m, grid[n][m]);  // undo the match marks
        }
        shotBubbleX1000 = launcherX + (arrowOutlineImage.getWidth() - cellWidth) / 2;
        shotBubbleX1000 *= 1000;
        shotBubbleY1000 = launcherY + (arrowOutlineImage.getHeight() - cellHeight) / 2;
        shotBubbleY1000 *= 1000;
        currentBall = nextBall;
        nextBall = -1;
        shotVelocityY = 0;
        shotVelocityX = 0;
    }

    /**
     * Rows 0 to 2 get random colours, odd rows get the -1 marker in column 0, and the rest is
     * empty; the third parameter is not read.
     */
    final void resetBoard(int rows, int cols, int filledRows) {
        int m, n;

        grid = new int[rows][cols];
        gridCopy = new int[rows][cols];

        for (n = 0; n < rows; n++) {
            for (m = 0; m < cols; m++) {
                if (m == 0 && (n % 2) == 1) {
                    grid[n][m] = -1;
                } else if (n >= 3) {
                    grid[n][m] = 0;
                } else {
                    grid[n][m] = Resources.randomColor(1, colorCount);
                }
            }
        }

        // reset variables
        gameOver = false;
        score = 0;
        scoreTarget = 500;
        level = 1;

        dropDelay = 20000;
        shaking = false;
        lastTickTime = System.currentTimeMillis();
        dropDeadline = System.currentTimeMillis() + dropDelay;

        shotBubbleX1000 = 1000 * (launcherX + (arrowOutlineImage.getWidth() - cellWidth) / 2);
        shotBubbleY1000 = 1000 * (launcherY + (arrowOutlineImage.getHeight() - cellHeight) / 2);
        currentBall = Resources.randomColor(1, colorCount);
        spareBall = Resources.randomColor(1, colorCount);

        fallOffset = 0;
    }

    /**
     * Draws the board, aiming aids, bubbles, launcher, preview box, score, time, level and flying
     * bubbles, in that order; each sprite frame is picked by clipping to its size and offsetting
     * the whole sheet.
     */
    final void paint(Graphics g) {

        int i, j, m, n, p, q;

        // board background
        g.setClip(0, 0, bubbleFrameImage.getWidth(), bubbleFrameImage.getHeight());
        g.drawImage(bubbleFrameImage, 0, 0, 0);

        // danger line
        i = lineImage.getWidth();
        j = lineImage.getHeight();
        m = gridX + (gridWidth - i) / 2;
        n = dangerY - j / 2;
        g.setClip(m, n, i, j);
        g.drawImage(lineImage, m, n, 0);

        // direction indicator
        p = arrowFrameImage.getWidth();
        q = arrowFrameImage.getHeight() / 3;
        i = launcherX + (arrowOutlineImage.getWidth() - arrowFrameImage.getWidth()) / 2;
        j = dangerY + lineImage.getHeight();
        g.setClip(i, j, p, q);
        // Frame 0 is used for angles from 80 to 100, frame 1 above 100 and frame 2 below 80.
        if (aimAngle > 100) {
            g.drawImage(arrowFrameImage, i, j - q, 0);
        } else {
            if (aimAngle < 80) {
                g.drawImage(arrowFrameImage, i, j - (q * 2), 0);
            } else {
                g.drawImage(arrowFrameImage, i, j, 0);
            }
        }

        // aiming guide with wall reflections on the first levels
        if (level <= 2) {
            int px1 = launcherX + arrowOutlineImage.getWidth() / 2;
            int py1 = launcherY + arrowOutlineImage.getHeight() / 2;
            int px2 = px1, py2;

            if (aimAngle > 90) {
                px2 = px1 + (gridWidth / 2 - cellWidth / 2);
            } else if (aimAngle < 90) {
                px2 = px1 - (gridWidth / 2 - cellWidth / 2);
            }
            if (aimAngle == 90) {
                py2 = gridY - 2;
            } else {
                py2 = (int) (py1 + (px2 - px1) * (Math.sin(aimAngle * Math.PI / 180) / Math.cos(aimAngle * Math.PI / 180)));
            }

            g.setColor(0xFF0000);
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.drawLine(px1, py1, px2, py2);

            // The first bounce crosses the full width, which is twice the first run, so both the x
            // span and the rise are doubled.
            if (py2 > gridY) {
                int tempX = px1;
                px1 = px2;
                px2 += (tempX - px1) << 1;
                int tempY = py2;
                py2 -= (py1 - py2) << 1;
                py1 = tempY;
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                g.drawLine(px1, py1, px2, py2);
            }
            // Each later bounce swaps the wall x values and rises by the same amount, until the
            // line is above the grid top.
            while (py2 > gridY) {
                int tempX = px1;
                px1 = px2;
                px2 = tempX;
                int tempY = py2;
                py2 -= py1 - py2;
                py1 = tempY;
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                g.drawLine(px1, py1, px2, py2);
            }
            g.setStrokeStyle(Graphics.SOLID);
        }

        // bubbles, shaking shortly before a new row drops
        int skewX = 0, skewY = 0;

        if (shaking) {
            // Every 100 ms the grid moves to another of four diagonal one-pixel offsets.
            switch ((int) ((System.currentTimeMillis() / 100) % 4)) {
                case 0:
                    skewX = 1;
                    skewY = 1;
                    break;
                case 1:
                    skewX = -1;
                    skewY = -1;
                    break;
                case 2:
                    skewX = 1;
                    skewY = -1;
                    break;
                case 3:
                    skewX = -1;
                    skewY = 1;
                    break;
                default:
                    break;
            }
        }
        i = gridX - skewX;
        j = gridY - skewY;
        m = cellWidth;
        n = cellHeight;

        for (int k = 0; k < rowCount; k++) {
            if (grid[k][0] == -1) {
                // Offset rows start half a cell to the left, which matches the centres used by
                // centerPos and advanceShot.
                i -= cellWidth / 2;
            }

            for (int t = 0; t < columnCount; t++) {
                if (grid[k][t] > 0) {
                    g.setClip(i, j, m, n);
                    if (gameOver) {
                        // After game over the lower row of the ball sheet is shown.
                        g.drawImage(ballImage, i - (grid[k][t] - 1) * m, j - n, 0);
                    } else {
                        g.drawImage(ballImage, i - (grid[k][t] - 1) * m, j, 0);
                    }
                }
                i += cellWidth;
            }

            i = gridX - skewX;
            j += rowHeight;
        }

        // detached bubbles falling down
        if (fallOffset > 0) {
            // The falling block is drawn without the shake offset, moved down by fallOffset.
            j = gridY + fallOffset / 1000;
            i = gridX;

            for (int k = 0; k < rowCount; k++) {
                if (gridCopy[k][0] == -1) {
                    i -= cellWidth / 2;
                }

                for (int t = 0; t < columnCount; t++) {
                    if (gridCopy[k][t] > 0) {
                        g.setClip(i, j, m, n);
                        g.drawImage(ballImage, i - (gridCopy[k][t] - 1) * m, j, 0);
                    }
                    i += cellWidth;
                }
                i = gridX;
                j += rowHeight;
            }
        }

        // launcher
        i = arrowOutlineImage.getWidth();
        j = arrowOutlineImage.getHeight();
        m = launcherX;
        n = launcherY;
        g.setClip(m, n, i, j);
        g.drawImage(arrowOutlineImage, m, n, 0);
        i = arrowWidth;
        j = arrowHeight;
        // arrow frame for the current angle
        m = launcherX + arrowOutlineImage.getWidth() / 2;
        // The arrow frame is centred on the launcher and raised by three quarters of its height.
        n = launcherY + arrowOutlineImage.getHeight() / 2 - j * 3 / 4;
        if (aimAngle > 90) {
            m = m - i / 4;
            g.setClip(m, n, i, j);
            // The mirrored sheet reverses frame order, so frame (159 - aimAngle) / 3 mirrors frame
            // (90 - a) / 3 of the original: aimAngle 120 picks mirrored frame 13, the mirror of
            // frame 10 used at 60.
            g.drawImage(arrowHeadMirrorImage, m - ((168 - 9 - aimAngle) / 3) * i, n, 0);
        } else {
            m = m - i * 3 / 4;
            g.setClip(m, n, i, j);
            g.drawImage(arrowHeadImage, m - (90 - aimAngle) / 3 * i, n, 0);
        }
        // current ball
        m = shotBubbleX1000 / 1000;
        n = shotBubbleY1000 / 1000;
        i = m;
        j = n;
        q = cellWidth;
        g.setClip(i, j, q, cellHeight);
        g.drawImage(ballImage, i - (currentBall - 1) * q, j, 0);

        // nextBall is drawn at the launcher only after update has filled it while a shot is in
        // flight.
        if (nextBall > 0) {
            i = launcherX + (arrowOutlineImage.getWidth() - cellWidth) / 2;
            j = launcherY + (arrowOutlineImage.getHeight() - cellHeight) / 2;
            q = cellWidth;
            g.setClip(i, j, q, cellHeight);
            g.drawImage(ballImage, i - (nextBall - 1) * q, j, 0);
        }

        // preview box with the spare ball
        i = levelFrameImage.getWidth();
        j = levelFrameImage.getHeight();
        m = levelBoxX;
        n = levelBoxY;
        g.setClip(m, n, i, j);
        g.drawImage(levelFrameImage, m, n, 0);
        i = m + (i - cellWidth) / 2;
        j = n + (j - cellHeight) / 2;
        g.setClip(i, j, cellWidth, cellHeight);
        g.drawImage(ballImage, i - (spareBall - 1) * cellWidth, j, 0);

        // The three counter panels are spaced a quarter of the height between the grid top and the
        // danger line.
        int height = (dangerY - gridY) / 4;

        // score
        i = numFrameImage.getWidth();
        j = numFrameImage.getHeight();
        m = GameConfig.screenWidth - i;
        n = gridX + height;
        g.setClip(m, n - j / 2, i, j);
        g.drawImage(numFrameImage, m, n - j / 2, 0);

        i = bubbleStripImage.getWidth();
        // The label strip has three bands: score, time and level; the drawing y picks the band
        // that lands in the clip.
        j = bubbleStripImage.getHeight() / 3;
        m = m + ((numFrameImage.getWidth() - i) / 2 + numFrameImage.getWidth() / 20);
        g.setClip(m, n - j, i, j);
        g.drawImage(bubbleStripImage, m, n - j, 0);

        // The digit sheet has 11 glyphs, digits 0 to 9 followed by the separator at index 10.
        i = PuzzleCanvas.digitSheet.getWidth() / 11;
        j = PuzzleCanvas.digitSheet.getHeight();

        m = m + (bubbleStripImage.getWidth() - i * 4) / 2;

        // Four digits are always drawn, with a fifth to their left from 10000 up; e.g. 12345 shows
        // 1, 2, 3, 4, 5.
        if (score >= 10000) {
            g.setClip(m - i, n, i, j);
            g.drawImage(PuzzleCanvas.digitSheet, m - i - (score / 10000) * i, n, 0);
        }
        g.setClip(m, n, i, j);
        g.drawImage(PuzzleCanvas.digitSheet, m - ((score % 10000 / 1000)) * i, n, 0);
        m += i;
        g.setClip(m, n, i, j);
        g.drawImage(PuzzleCanvas.digitSheet, m - ((score % 1000 / 100)) * i, n, 0);
        m += i;
        g.setClip(m, n, i, j);
        g.drawImage(PuzzleCanvas.digitSheet, m - ((score % 100 / 10)) * i, n, 0);
        m += i;
        g.setClip(m, n, i, j);
        g.drawImage(PuzzleCanvas.digitSheet, m - ((score % 10)) * i, n, 0);

        //time
        n += height;
        i = numFrameImage.getWidth();
        j = numFrameImage.getHeight();
        m = GameConfig.screenWidth - i;

        g.setClip(m, n - j / 2, i, j);
        g.drawImage(numFrameImage, m, n - j / 2, 0);

        i = bubbleStripImage.getWidth();
        j = bubbleStripImage.getHeight() / 3;
        m = m + ((numFrameImage.getWidth() - i) / 2 + numFrameImage.getWidth() / 20);
        g.setClip(m, n - j, i, j);
        g.drawImage(bubbleStripImage, m, n - j * 2, 0);

        i = PuzzleCanvas.digitSheet.getWidth() / 11;
        j = PuzzleCanvas.digitSheet.getHeight();

        // Time is shown as minutes and seconds; 754 seconds gives 1, 2, separator, 3, 4, i.e.
        // 12:34, and the minutes wrap after 100.
        m = m + (bubbleStripImage.getWidth() - i * 5) / 2;
        g.setClip(m, n, i, j);
        g.drawImage(PuzzleCanvas.digitSheet, m - (((elapsedSeconds % 6000) / 600)) * i, n, 0);
        m += i;
        g.setClip(m, n, i, j);
        g.drawImage(PuzzleCanvas.digitSheet, m - (((elapsedSeconds % 600) / 60)) * i, n, 0);
        m += i;
        // separator glyph
        g.setClip(m, n, i, j);
        g.drawImage(PuzzleCanvas.digitSheet, m - 10 * i, n, 0);
        m += i;
        g.setClip(m, n, i, j);
        g.drawImage(PuzzleCanvas.digitSheet, m - ((elapsedSeconds % 60) / 10) * i, n, 0);
        m += i;
        g.setClip(m, n, i, j);
        g.drawImage(PuzzleCanvas.digitSheet, m - ((elapsedSeconds % 10)) * i, n, 0);

        // level
        n += height;
        i = numFrameImage.getWidth();
        j = numFrameImage.getHeight();
        m = GameConfig.screenWidth - i;
        g.setClip(m, n - j / 2, i, j);
        g.drawImage(numFrameImage, m, n - j / 2, 0);

        i = bubbleStripImage.getWidth();
        j = bubbleStripImage.getHeight() / 3;
        m = m + ((numFrameImage.getWidth() - i) / 2 + numFrameImage.getWidth() / 20);
        g.setClip(m, n - j, i, j);
        g.drawImage(bubbleStripImage, m, n - j * 3, 0);

        // level
        i = PuzzleCanvas.digitSheet.getWidth() / 11;
        j = PuzzleCanvas.digitSheet.getHeight();
        m = m + (bubbleStripImage.getWidth() - i) / 2;
        g.setClip(m, n, i, j);
        g.drawImage(PuzzleCanvas.digitSheet, m - level * i, n, 0);

        // popped bubbles
        for (FlyingBall ball = fallingHead; ball != null; ball = ball.next) {
            g.setClip(ball.x / 1000, ball.y / 1000, ball.board.cellWidth, ball.board.cellHeight);
            g.drawImage(ball.board.ballImage, ball.x / 1000 - (ball.color - 1) * ball.board.cellWidth, ball.y / 1000, 0);
        }
    }

    // turns the connected group of color b at (n, m) into flying bubbles
    private void spawnFallingBubbles(int n, int m, int b) {
        int x, y;

        if (n < 0 || n >= rowCount || m < 0 || m >= columnCount) {
            return;
        }
        if (b != grid[n][m]) {
            return;
        }

        y = gridY + n * rowHeight;
        if (grid[n][0] == -1) {
            x = gridX + m * cellWidth;
        } else {
            x = gridX + m * cellWidth + cellWidth / 2;
        }
        // fly away from the center of the group
        int vx = (x - popSumX) * popSpeed;
        int vy = (y - popSumY) * popSpeed;

        // Recovers the plain colour from a marked value, e.g. 7 gives (7 - 1) % 5 + 1 = 2.
        int colorIndex = (grid[n][m] - 1) % 5;
        new FlyingBall(this, (x - cellWidth / 2) * 1000, (y - cellHeight / 2) * 1000, vx, vy, colorIndex + 1);

        grid[n][m] = 0;

        if (n > 0) {
            if (grid[n][0] == -1) {
                spawnFallingBubbles(n - 1, m - 1, b);
                spawnFallingBubbles(n - 1, m, b);
            } else {
                spawnFallingBubbles(n - 1, m, b);
                spawnFallingBubbles(n - 1, m + 1, b);
            }
        }
        if (m > 0) {
            spawnFallingBubbles(n, m - 1, b);
        }
        if (m < columnCount - 1) {
            spawnFallingBubbles(n, m + 1, b);
        }
        if (n < rowCount - 1) {
            if (grid[n][0] == -1) {
                spawnFallingBubbles(n + 1, m - 1, b);
                spawnFallingBubbles(n + 1, m, b);
            } else {
                spawnFallingBubbles(n + 1, m, b);
                spawnFallingBubbles(n + 1, m + 1, b);
            }
        }
    }

    // counts the connected bubbles of one color; marks them (+5) or unmarks marked ones
    private int countMatches(int n, int m, int color) {
        int amount = 0;

        if (n < 0 || n >= rowCount) {
            return 0;
        }
        if (m < 0 || m >= columnCount) {
            return 0;
        }
        if (color != grid[n][m]) {
            return 0;
        }

        amount++;

        if (grid[n][m] > 5) {
            grid[n][m] = (grid[n][m] - 1) % 5 + 1;
        } else {
            grid[n][m] += 5;
            popSumY += gridY + n * rowHeight + cellHeight / 2;
            if (grid[n][0] == -1) {
                popSumX += gridX + m * cellWidth;
            } else {
                popSumX += gridX + m * cellWidth + cellWidth / 2;
            }
        }

        if (n > 0) {
            if (grid[n][0] == -1) {
                amount += countMatches(n - 1, m - 1, color);
                amount += countMatches(n - 1, m, color);
            } else {
                amount += countMatches(n - 1, m, color);
                amount += countMatches(n - 1, m + 1, color);
            }
        }
        if (m > 0) {
            amount += countMatches(n, m - 1, color);
        }
        if (m < columnCount - 1) {
            amount += countMatches(n, m + 1, color);
        }
        if (n < rowCount - 1) {
            if (grid[n][0] == -1) {
                amount += countMatches(n + 1, m - 1, color);
                amount += countMatches(n + 1, m, color);
            } else {
                amount += countMatches(n + 1, m, color);
                amount += countMatches(n + 1, m + 1, color);
            }
        }

        return amount;
    }

    // sets every bubble connected to (n, m) in gridCopy to flag
    private void markDetached(int n, int m, int flag) {
        for (; n >= 0 && n < rowCount; n++) {
            for (; m >= 0 && m < columnCount; m++) {
                if (gridCopy[n][m] <= 0) {
                    return;
                }

                gridCopy[n][m] = flag;

                if (n > 0) {
                    if (gridCopy[n][0] == -1) {
                        markDetached(n - 1, m - 1, flag);
                        markDetached(n - 1, m, flag);
                    } else {
                        markDetached(n - 1, m, flag);
                        markDetached(n - 1, m + 1, flag);
                    }
                }
                if (m > 0) {
                    markDetached(n, m - 1, flag);
                }
                if (m < columnCount - 1) {
                    markDetached(n, m + 1, flag);
                }
                if (n < rowCount - 1) {
                    if (gridCopy[n][0] == -1) {
                        markDetached(n + 1, m - 1, flag);
                        markDetached(n + 1, m, flag);
                    } else {
                        markDetached(n + 1, m, flag);
                        markDetached(n + 1, m + 1, flag);
                    }

                }
                break;
            }
            break;
        }
    }

    final void loadImages() {
        ballImage = Resources.load("/balls.png");
        lineImage = Resources.load("/bline.png");
        bubbleFrameImage = Resources.load("/bubbleF.png");
        bubbleStripImage = Resources.load("/bubbleStr.png");
        inputFrameImage = Resources.load("/inputF.png");
        levelFrameImage = Resources.load("/levelF.png");
        scoreboardImage = Resources.load("/scoreboard.png");
        numFrameImage = Resources.load("/numF.png");
        arrowFrameImage = Resources.load("/arrowF.png");
        arrowHeadImage = Resources.load("/arrowH.png");
        // The mirrored copy flips the whole strip, so its frames appear in reverse order; paint
        // relies on this to pick frames for angles above 90.
        arrowHeadMirrorImage = Image.createImage(arrowHeadImage, 0, 0, arrowHeadImage.getWidth(), arrowHeadImage.getHeight(), Sprite.TRANS_MIRROR);
        arrowOutlineImage = Resources.load("/arrowO.png");
    }
}
