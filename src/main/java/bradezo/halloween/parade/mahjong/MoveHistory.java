/*
 * Undo and redo stack of tile-pair removals on the board held by MahjongMain. push records a
 * removed pair and drops any redo chain. undo writes the saved values back into game.grid, and
 * redo writes -4 into both cells again. Both end with clearSelection and checkState. count is the
 * top of the stack and redoCount is how many entries above it can be redone.
 */
package bradezo.halloween.parade.mahjong;

/**
 * Tracks moves made by the player
 */
class MoveHistory {
	/**
	 * push writes at moves[count] with no bound check, so a 73rd push without a reset throws
	 * ArrayIndexOutOfBoundsException; isFull reports this limit.
	 */
	private final MahjongMove[] moves = new MahjongMove[72];
	private final MahjongMain game;
	private int count = 0;
	private int redoCount = 0;

	MoveHistory(MahjongMain context) {
		game = context;
	}

	/**
	 * Re-applies a move that undo stepped back over: it clears the tiles again and advances count.
	 */
	void redo() {
		if (redoCount > 0) {
			game.clearSelection();
			// moves[count] is still the entry that undo last restored, because undo only lowers
			// count and never nulls the slot.
			moves[count].clear();
			redoCount--;
			count++;
			game.checkState();
		}
	}

	/**
	 * Nulls every slot and zeroes both counters, so undo and redo do nothing until the next push.
	 */
	void reset(boolean isUndo) {
		redoCount = 0;
		count = 0;
		for (int i = 0; i < moves.length; ++i) {
			moves[i] = null;
		}
	}

	void undo() {
		if (count > 0) {
			game.clearSelection();
			moves[--count].restore();
			redoCount++;
			game.checkState();
		}
	}

	void push(int valueFirst, int layerFirst, int c1, int r1, int valueSecond,
	          int layerSecond, int c2, int r2) {
		moves[count] =
				new MahjongMove(valueFirst, layerFirst, c1, r1, valueSecond, layerSecond, c2, r2);
		count++;
		// A new move overwrote the slot that redo would use next, so the whole redo chain is
		// dropped.
		if (redoCount > 0) {
			redoCount = 0;
		}
	}

	void discardRedo() {
		redoCount = 0;
	}

	int size() {
		return count;
	}

	boolean isFull() {
		return count == moves.length;
	}

	/**
	 * Container class representing one move in the history
	 */
	private class MahjongMove {
		final int valueFirst;
		final int layerFirst;
		final int valueSecond;
		final int layerSecond;
		final int c1;
		final int r1;
		final int c2;
		final int r2;

		MahjongMove(int firstValue, int firstLayer, int firstCol, int firstRow, int secondValue,
		            int secondLayer, int secondCol, int secondRow) {
			this.valueFirst = firstValue;
			this.layerFirst = firstLayer;
			this.c1 = firstCol;
			this.r1 = firstRow;
			this.valueSecond = secondValue;
			this.layerSecond = secondLayer;
			this.c2 = secondCol;
			this.r2 = secondRow;
		}

		void clear() {
			// Writes the same marker, -4, into both cells of the pair; restore puts the saved
			// values back.
			game.grid[layerFirst][r1][c1] = -4;
			game.grid[layerSecond][r2][c2] = -4;
		}

		void restore() {
			game.grid[layerFirst][r1][c1] = valueFirst;
			game.grid[layerSecond][r2][c2] = valueSecond;
		}
	}
}
