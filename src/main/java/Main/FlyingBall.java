package Main;

/** A popped bubble flying off the board; it links itself at the tail of its board's list. */
final class FlyingBall {

	final BubbleBoard board;
	/** position and speed in thousandths of a pixel */
	int x, y, vx, vy;
	final int color;
	FlyingBall prev, next;
	boolean removed;

	FlyingBall(BubbleBoard board, int x, int y, int vx, int vy, int color) {
		this.board = board;
		this.x = x;
		this.y = y;
		this.vx = vx;
		this.vy = vy;
		this.color = color;
		prev = board.fallingTail;
		if (prev == null) {
			board.fallingHead = this;
		} else {
			prev.next = this;
		}
		board.fallingTail = this;
		board.fallingCount++;
	}
}
