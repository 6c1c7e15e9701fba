/*
 * Runs a sum puzzle on a surface view. The player drags through neighbouring numbered dots so that
 * their values add up to a target. resetGame runs when the surface is ready: it lays out the grid,
 * deals values for target 1 and loads the best score. onTouchEvent grows or trims the selected
 * chain and scores it on release, which raises the target and deals again. drawFrame paints lines,
 * dots, score and target from the same fields that the touch handler changes.
 */
package bradezo.halloween.parade.sum_game;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import m3.GameConfig;

import com.bradezo.framework_library.views.BaseSurfaceViewFPS;

import java.util.concurrent.CopyOnWriteArrayList;

import data.GameData;

import bradezo.halloween.parade.R;

import shapes.ShapeUtils;

public class GameView extends BaseSurfaceViewFPS {

	/**
	 * The chain's total, rebuilt at the start of every touch event; it stays 0 while fewer than
	 * two dots are selected.
	 */
	private long currentSum = 0;
	/**
	 * Indexed as [row][column], matching the row and column stored in each Dot.
	 */
	private Dot[][] dots;
	/**
	 * Defaults that only the size-taking constructor overrides.
	 */
	private int columns = GameConfig.gridSize[0];
	/**
	 * The end of the chain; a new dot joins only if it touches this one.
	 */
	private Dot lastDot = null;
	private int rows = GameConfig.gridSize[1];
	private int targetSum = 1;
	private int score = 0;
	private int bestScore = 0;
	/**
	 * Selection order matters: drawLines joins consecutive entries and the touch handler trims
	 * from the end.
	 */
	private final CopyOnWriteArrayList<Dot> selectedDots = new CopyOnWriteArrayList<>();

	public GameView(Context context, int gridSizeX, int gridSizeY) {
		super(context);
		columns = gridSizeX;
		rows = gridSizeY;
	}

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void drawDots(Canvas canvas, Paint paint) {
		// Draw dots
		if (isGridInvalid()) return;

		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				Dot currentDot = dots[y][x];

				// Default style
				if (currentDot.getValue() > 0)
				{
					currentDot.setFillColor(getResources().getColor(R.color.colorDotBg));
					currentDot.setTextColor(getResources().getColor(R.color.bgDefaultColor));
				}
				else
				{
					currentDot.setFillColor(getResources().getColor(R.color.colorDotBg_));
					currentDot.setTextColor(getResources().getColor(R.color.bgDefaultColor));
				}

				// Selected style
				if (currentDot.isSelected()) {
					currentDot.setFillColor(getResources().getColor(R.color.colorSelectedDotBg));
					currentDot.setTextColor(getResources().getColor(R.color.colorSelectedDotText));
				}

				// Finally, draw
				dots[y][x].draw(canvas, paint);
			}
		}
	}

	private void drawLines(Canvas canvas, Paint paint) {
		// Draw connecting lines
		if (selectedDots.size() >= 2) {
			paint.setStrokeWidth(screenWidth * 0.02f);
			paint.setColor(getResources().getColor(R.color.colorLine));

			for (int i = 0; i < selectedDots.size() - 1; i++) {
				Dot dot1 = selectedDots.get(i);
				Dot dot2 = selectedDots.get(i + 1);
				canvas.drawLine(dot1.getX(), dot1.getY(), dot2.getX(), dot2.getY(), paint);
			}
		}
	}

	private void drawScore(Canvas canvas, Paint paint) {
		// Draw score
		paint.setColor(getResources().getColor(R.color.colorDotBg_));
		paint.setTextSize(screenHeight * 0.03f);
		canvas.drawText("Score: " + score + "  Best score: " + bestScore, screenWidth * 0.5f, screenHeight * 0.95f, paint);
	}

	private void drawTarget(Canvas canvas, Paint paint) {
		// Draw target
		paint.setColor(getResources().getColor(R.color.color_red));
		paint.setTextSize(screenHeight * 0.05f);

		String targetText = String.valueOf(currentSum);
		// Once two dots are chained the running sum replaces the target text.
		if (selectedDots.size() < 2)
		{
			targetText = getResources().getString(R.string.sum_target) + " " + targetSum;
		}
		canvas.drawText(targetText, screenWidth * 0.5f, screenHeight * 0.8f, paint);
	}

	private void layoutGrid() {
		float margin = screenWidth * 0.04f;
		// Reserves 80 and 120 density-independent pixels, converted to pixels, for the UI above
		// and below the grid.
		float topUi = 80f * Resources.getSystem().getDisplayMetrics().density;
		float bottomUi = 120f * Resources.getSystem().getDisplayMetrics().density;

		float availableWidth = screenWidth - 2 * margin;
		float availableHeight = screenHeight - topUi - bottomUi;
		// Square cells limited by the tighter side. For a 1080 by 1920 screen at density 3 with 5
		// columns and 6 rows: margin 43.2, width 993.6/5 = 198.72, height 1320/6 = 220, so cells
		// are 198.72 and the leftover height is split above and below.
		float cellSize = Math.min(availableWidth / columns, availableHeight / rows);

		float offsetX = margin + (screenWidth - 2 * margin - columns * cellSize) * 0.5f;
		float offsetY = topUi + (screenHeight - topUi - bottomUi - rows * cellSize) * 0.5f;

		// Builds fresh Dot objects, dropping earlier values and selection, so values must be dealt
		// after each layout.
		dots = new Dot[rows][columns];
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				float cx = offsetX + (x + 0.5f) * cellSize;
				float cy = offsetY + (y + 0.5f) * cellSize;

				dots[y][x] = (Dot) new Dot.DotBuilder()
						.setColumn(x)
						.setRow(y)
						.setWidth(cellSize * 0.6f)
						.setHeight(cellSize * 0.6f)
						.setPosition(cx, cy)
						.build();
			}
		}
	}

	private boolean isGridInvalid() {
		// Catches both an unbuilt grid and one built for a different size.
		return dots == null || dots.length != rows || dots[0].length != columns;
	}

	private boolean isAdjacent(Dot dot1, Dot dot2) {
		if (dot1 == null || dot2 == null) return false;
		// Diagonal neighbours count too; a dot counts as adjacent to itself, which the touch
		// handler excludes by testing dot != lastDot first.
		return (Math.abs(dot1.getColumn() - dot2.getColumn()) <= 1
				&& Math.abs(dot1.getRow() - dot2.getRow()) <= 1);
	}

	/**
	 * Each dot gets a random magnitude from 1 to target+5, negated 30% of the time, and restarts
	 * its grow animation. Then one pair of neighbours is set so that they add up to the target.
	 * For target 1, 1 + random*6 truncates to 1 through 6.
	 */
	private void setupDotGridNumber(long target) {
		// Initialize grid - Generate ary[n][m]
		if (isGridInvalid()) return;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				Dot dot = dots[y][x];
				dot.setFrameCount(0);

				long newValue =  (long) (1 + Math.random() * (target + 5));
				if (Math.random() < 0.3) {
					newValue = -newValue;
				}
				dot.setValue(newValue);
			}
		}

		// Random times (count - 1) keeps the first cell off the last column and row, so the cell
		// to the right and the cell below always exist.
		int firstColumn = (int) (Math.random() * (columns - 1));
		int firstRow = (int) (Math.random() * (rows - 1));
		// Picks one step right and/or down, so secondDot is a neighbour of the first cell and never
		// that cell: the same column takes the row below.
		int secondColumn = (int) (firstColumn + Math.random() * 2);
		int secondRow = (int) (firstRow + (secondColumn == firstColumn ? 1 : Math.random() * 2));
		Dot secondDot = dots[secondRow][secondColumn];
		long firstValue = dots[firstRow][firstColumn].getValue();

		// Writing target minus the first value into secondDot makes a two-dot path that hits the
		// target, e.g. target 4 and value 7 give -3.
		long result = target - firstValue;

		// A first value equal to the target would need a zero partner, and a one-dot chain never
		// scores. Instead the cell below is given minus the cell to the right: with target 3,
		// first 3 and right 5, below becomes -5, and the chain right, first, below sums to 3.
		if (result == 0) {
			dots[firstRow + 1][firstColumn].setValue(-dots[firstRow][firstColumn + 1].getValue());
		} else {
			secondDot.setValue(result);
		}
	}

	@Override
	public void drawFrame() {
		// Lines are drawn first so the dots paint over them.
		drawLines(canvas, paint);
		drawDots(canvas, paint);
		drawScore(canvas, paint);
		drawTarget(canvas, paint);
	}

	@Override
	protected void onSurfaceReady() {
		resetGame();
	}

	@Override
	protected void updateFrame() {
	}
	
	public void resetGame() {
	    layoutGrid();
		// Reset before dealing, so a restart deals for the target of 1 that it shows.
		targetSum = 1;
		setupDotGridNumber(targetSum);
		score = 0;
		// Read under the same key that onTouchEvent writes when the score beats it.
		bestScore = GameData.preferences.getInt("SumGameBestScore", 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // The sum uses the selection as it stood before this event, so on release it covers every
	    // dot chosen by earlier moves. One dot alone counts as 0.
	    if (selectedDots.size() <=1){
	    	currentSum = 0;
	    }else{
			currentSum = 0;
		    for (int i = 0; i < selectedDots.size(); i++) {
		    	currentSum += selectedDots.get(i).getValue();
			}
		}

		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();

		// Selection finished
		if (action == MotionEvent.ACTION_UP) {
			// Check for sum
			if (currentSum == targetSum)
			{
				// Longer chains pay more: target 4 reached with 3 dots adds 12.
				score += targetSum * selectedDots.size();
				if (bestScore < score) {
					bestScore = score;
					// Saved only when beaten; commit writes synchronously on this thread.
					GameData.editor.putInt("SumGameBestScore", score);
					GameData.editor.commit();
				}
				targetSum++;
				setupDotGridNumber(targetSum);
			}
			currentSum = 0;
			lastDot = null;
			// A release clears the chain whether or not it scored.
			for (Dot dot : selectedDots) {
				dot.setSelected(false);
			}
			selectedDots.clear();
			return true;
		}

		// If still selecting
		for (int j = 0; j < rows; j++) {
			for (int i = 0; i < columns; i++) {
				Dot dot = dots[j][i];
				// Only the first dot found under the touch point handles the event.
				if (ShapeUtils.contains(dot, x, y)) {

					// First selection
					if (lastDot == null)
					{
						lastDot = dot;
						dot.setSelected(true);
						selectedDots.add(dot);
					}
					else
					{
						// If selected new
						if (dot != lastDot)
						{
							// Moving back onto a chained dot only trims when it is the
							// second-to-last, undoing one step: in chain A, B, C, touching B gives
							// firstRemoved 2, equal to size - 1, so C is dropped. Touching A does
							// nothing.
							if (selectedDots.contains(dot)) {
								// Un-select erasing line
								int firstRemoved = selectedDots.indexOf(dot) + 1;

								if (firstRemoved == selectedDots.size()-1) {
										int selectedSize = selectedDots.size();
										for (int k = firstRemoved; k < selectedSize; k++) {
											// Always reads index firstRemoved, because each removal moves
											// the next dot into that slot.
											Dot currDot = selectedDots.get(firstRemoved);
											currDot.setSelected(false);
											selectedDots.remove(currDot);
										}
									lastDot = dot;
								}
							}
							else {
								// Non-adjacent dots are ignored, so the chain stays connected.
								if (isAdjacent(dot, lastDot)) {
									lastDot = dot;
									dot.setSelected(true);
									selectedDots.add(dot);
								}
							}
						}
					}
					return true;
				}
			}
		}

		// Touches outside every dot are consumed as well, so the gesture stream keeps coming to
		// this view.
		return true;
	}
}
