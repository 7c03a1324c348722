/*
 * Draws one part of a drum pattern as a grid of square, rounded or circular cells on an offscreen
 * bitmap, with a strip of part selectors below it, and turns taps into note changes sent to the
 * native engine. A per-cell dirty array, isChanged, lets onDraw repaint only cells whose state,
 * colour or playhead status has changed. changePattern, changePart, updateIndicator, touches and
 * preference broadcasts set these flags and then call invalidate. changePattern must run before
 * touches or indicator updates, since both index the pattern and the array, and destroyApp must be
 * called to unregister the receiver the constructor registers.
 */
package com.galverix.beatwave.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galverix.beatwave.BeatwaveApp;
import com.galverix.beatwave.R;
import com.galverix.beatwave.jni.JniWrapper;
import com.galverix.beatwave.model.Pattern;
import com.galverix.beatwave.utils.Constants;
import com.galverix.beatwave.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MatrixView extends View {
	// user preferences
	private SharedPreferences pref;
	/**
	 * Drawable resource id returned by Utils.getShape; onDraw compares it with the three shape
	 * drawables to choose how each cell is drawn.
	 */
	private int cellShape;
	/**
	 * Set by the receiver on a shape broadcast; makes onDraw clear the bitmap and repaint every
	 * cell.
	 */
	private boolean shapeChanged;
	private int selectedColor;
	/**
	 * Fill for unselected cells in the playhead column: selectedColor blended 65% of the way
	 * toward white by lighterColor.
	 */
	private int indicatorColor;
	private boolean colorChanged;

	// CELL DRAWING OBJECTS
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Paint vPaint;
	/**
	 * Playhead column within the shown part, or -1 when the tick lies in another part or another
	 * pattern is playing.
	 */
	private int curTick;
	private float cellSize;
	private float cellPadding;
	private float partSize;
	private float partPadding;
	private int gridWidth;
	private int gridHeight;
	private float gridPadding;
	/**
	 * Index of the part shown in the grid; reset to 0 whenever a new pattern is loaded.
	 */
	private int curPartIdx;

	private int totalRow;
	private int totalColumn;
	private int totalPart;
	private Pattern pattern;
	/**
	 * -1 until changePattern supplies the index used for native calls and for matching the playing
	 * pattern.
	 */
	private int patternIdx;
	private BeatwaveApp app;
	private MatrixReceiver receiver;
	/**
	 * Dirty flag per row and column of the shown part, sized from the pattern in changePattern and
	 * null before it; onDraw clears each flag after painting that cell.
	 */
	private boolean[][] isChanged;
	/**
	 * Part that holds the playhead, marked by a dot in the selector strip, or -1 when this pattern
	 * is not the first one playing.
	 */
	private int playingPartIdx;

	public MatrixView(Context context, android.util.AttributeSet attrs) {
		super(context, attrs);
		TypedArray patternMatrix = context.obtainStyledAttributes(attrs,
				R.styleable.ToneMatrixView);
		totalRow = patternMatrix.getInt(R.styleable.ToneMatrixView_rows, Constants.DEF_TOTAL_ROWS);
		totalColumn = patternMatrix.getInt(R.styleable.ToneMatrixView_cols, Constants.DEF_TOTAL_COLS);
		totalPart = patternMatrix.getInt(R.styleable.ToneMatrixView_subparts, Constants.DEF_TOTAL_PARTS);
		patternMatrix.recycle();
		// The cast requires the view to be inflated with an Activity context.
		app = (BeatwaveApp) ((Activity) context).getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(context);

		IntentFilter filter = new IntentFilter("com.galverix.beatwave.EVENT");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MatrixReceiver();
		// Stays registered until destroyApp is called.
		context.registerReceiver(receiver, filter);
		pattern = null;
		patternIdx = -1;
		curPartIdx = 0;
		playingPartIdx = -1;
		isChanged = null;

		curTick = -1;
		cellPadding = Constants.GRID_CELL_PADDING;
		gridPadding = 0f;
		selectedColor = pref.getInt("PREF_COLOR",
				ContextCompat.getColor(getContext(), R.color.cyan));
		indicatorColor = lighterColor(selectedColor, 0.65f);
		colorChanged = false;

		cellShape = pref.getInt("PREF_SHAPE", Constants.SHAPE_ROUNDED);
		// Maps the stored preference value to a shape drawable id.
		cellShape = Utils.getShape(cellShape);
		shapeChanged = false;
		setupWorld();
	}

	public void destroyApp() {
		getContext().unregisterReceiver(receiver);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		int widthWithoutPadding = width - getPaddingLeft() - getPaddingRight();
		int heigthWithoutPadding = height - getPaddingTop()
				- getPaddingBottom();
		int size = widthWithoutPadding;
		if (widthWithoutPadding > heigthWithoutPadding) {
			size = heigthWithoutPadding;
		}
		gridWidth = size;
		// With a 1000 px side, 16 columns and a padding of 4, cellSize is (1000 - 15 * 4) / 16 =
		// 58.75 and the padding recomputed below is (1000 - 940) / 15 = 4; together they make
		// cells and gaps fill the width exactly.
		cellSize = (size - gridPadding * 2 - (totalColumn - 1) * cellPadding)
				/ totalColumn;
		cellPadding = (size - gridPadding * 2 - totalColumn * cellSize)
				/ (totalColumn - 1);
		// grid rows plus the part selector strip below them
		gridHeight = (int) (gridPadding * 2 + totalRow * cellSize
				+ (totalRow - 1) * cellPadding + cellSize * 1.2f + cellPadding
				* 3);
		// Width uses the smaller padded side, while height adds the selector strip; with 8 rows of
		// the cells above, the height is 470 + 28 + 70.5 + 12 = 580 px.
		setMeasuredDimension(gridWidth + getPaddingLeft() + getPaddingRight(),
				gridHeight + getPaddingTop() + getPaddingBottom());
	}

	private void setupWorld() {
		mBitmap = null;
		mCanvas = null;
		vPaint = new Paint();
		// Anti-aliasing is on only for circle cells, so square edges stay sharp.
		vPaint.setAntiAlias(cellShape == R.drawable.shape_circle);
		vPaint.setDither(true);
		vPaint.setStrokeWidth(0f);
		vPaint.setStyle(Paint.Style.FILL);
		vPaint.setColor(Color.WHITE);
	}

	public int updateIndicator() {
		// The tick counts columns across all parts of the playing pattern, so tick 37 with 16
		// columns means part 2, column 5.
		int currTick = JniWrapper.getTickColumn();
		int currPlayingPattern = JniWrapper.getFirstPlayingPattern();
		int tempPlayingPartIdx = -1;
		if (currPlayingPattern == patternIdx) {
			tempPlayingPartIdx = currTick / totalColumn;
		}
		int tempTick = -1;
		// The column is shown only when this pattern is playing and the tick falls inside the part
		// on screen.
		if (currPlayingPattern == patternIdx
				&& (currTick >= curPartIdx * totalColumn && currTick < (curPartIdx + 1)
						* totalColumn)) {
			tempTick = currTick % totalColumn;
		}
		// When the playhead moves, the whole old column is marked dirty to drop the indicator
		// colour, and the whole new column is marked dirty to take it.
		if (tempTick != curTick) {
			if (tempTick < 0 && curTick >= 0) {
				for (int i = 0; i < isChanged.length; i++) {
					isChanged[i][curTick] = true;
				}
			} else if (tempTick >= 0 && curTick >= 0) {
				for (int i = 0; i < isChanged.length; i++) {
					isChanged[i][curTick] = true;
					isChanged[i][tempTick] = true;
				}
			} else if (tempTick >= 0 && curTick < 0) {
				for (int i = 0; i < isChanged.length; i++) {
					isChanged[i][tempTick] = true;
				}
			}
			curTick = tempTick;
			playingPartIdx = tempPlayingPartIdx;
			invalidate();
		} else {
			// Same column but a different playing part still needs a redraw to move the selector
			// dot.
			if (playingPartIdx != tempPlayingPartIdx) {
				playingPartIdx = tempPlayingPartIdx;
				invalidate();
			}
		}
		// Returns the index the native engine reports as the first playing pattern.
		return currPlayingPattern;
	}

	public void changePattern(int patternIdx, Pattern newPattern) {
		changePattern(patternIdx, newPattern, false);
	}

	public void changePattern(int patternIdx, Pattern newPattern,
			boolean forceChange) {
		// Patterns are compared by identity, so passing the same object again is ignored unless
		// forceChange is set.
		if (!forceChange && pattern == newPattern) {
			return;
		}
		pattern = newPattern;
		this.patternIdx = patternIdx;
		curPartIdx = 0;
		playingPartIdx = -1;
		totalRow = pattern.getTotalRows();
		totalColumn = pattern.getTotalCols();
		isChanged = new boolean[pattern.getTotalRows()][pattern.getTotalCols()];
		for (int i = 0; i < pattern.getTotalRows(); i++) {
			for (int j = 0; j < pattern.getTotalCols(); j++) {
				isChanged[i][j] = true;
			}
		}
		// mCanvas exists only after the first onDraw, so no redraw is requested before then.
		if (mCanvas != null) {
			invalidate();
		}
	}

	public void clearCurrentPart() {
		List<Integer> lstRows = new ArrayList<>();
		List<Integer> lstCols = new ArrayList<>();
		// clearPart fills the lists with the rows and columns of the cleared cells, with columns
		// counted across all parts; that is why they are tested against this part's range and
		// reduced modulo totalColumn.
		pattern.clearPart(curPartIdx, lstRows, lstCols);
		if (!lstRows.isEmpty()) {
			int[] arrRows = new int[lstRows.size()];
			int[] arrCols = new int[lstCols.size()];
			int leftRange = curPartIdx * totalColumn;
			int rightRange = (curPartIdx + 1) * totalColumn;
			for (int i = 0; i < lstRows.size(); i++) {
				int curRow = lstRows.get(i);
				int curCol = lstCols.get(i);
				arrRows[i] = curRow;
				arrCols[i] = curCol;
				if (curCol >= leftRange && curCol < rightRange) {
					isChanged[lstRows.get(i)][lstCols.get(i) % totalColumn] = true;
				}
			}
			// The cleared cells go to the native engine together with the song's max selected
			// column for this pattern index, which is read after clearPart has run, and the
			// play-on-touch preference, which defaults to true.
			JniWrapper.addOrDeleteNotes(patternIdx, app.getSong()
					.getPattern(patternIdx).getMaxSelectedCol(), arrRows,
					arrCols, "drumkit_name",
					pref.getBoolean("PREF_PLAY_ON_TOUCH", true));
			invalidate();
		}
	}

	private void changePart(int newPartIdx) {
		curPartIdx = newPartIdx;
		// Every cell can differ in a new part, so all of them are marked dirty.
		for (int i = 0; i < pattern.getTotalRows(); i++) {
			for (int j = 0; j < pattern.getTotalCols(); j++) {
				isChanged[i][j] = true;
			}
		}
		invalidate();
	}

	public void setSizes() {
		// The bitmap is created once, at the size from the latest measure; later measures do not
		// resize it.
		if (mBitmap == null) {
			mBitmap = Bitmap.createBitmap(gridWidth, gridHeight,
					Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			mCanvas.drawColor(Constants.GRID_BACKGROUND_COLOR);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onDraw(Canvas canvas) {
		if (mBitmap == null) {
			setSizes();
		}
		if (pattern == null) {
			return;
		}
		Pattern.CellState[][] part = pattern.getPart(curPartIdx);
		// A new outline can leave old pixels outside it, so the bitmap is cleared and every cell
		// is repainted.
		if (shapeChanged) {
			if (cellShape == R.drawable.shape_circle) {
				vPaint.setAntiAlias(true);
			} else {
				vPaint.setAntiAlias(false);
			}
			for (int i = 0; i < totalRow; i++) {
				for (int j = 0; j < totalColumn; j++) {
					isChanged[i][j] = true;
				}
			}
			mCanvas.drawColor(Constants.GRID_BACKGROUND_COLOR);
		} else if (colorChanged) {
			for (int i = 0; i < totalRow; i++) {
				for (int j = 0; j < totalColumn; j++) {
					if (part[i][j] == Pattern.CellState.SELECTED) {
						isChanged[i][j] = true;
					}
				}
			}
		}
		float matrixBottom = 0;
		for (int i = 0; i < totalRow; i++) {
			for (int j = 0; j < totalColumn; j++) {
				if (isChanged[i][j]) {
					int color;
					// Selected cells take the chosen colour; empty cells are black, or the lighter
					// indicator colour in the playhead column.
					if (part[i][j] == Pattern.CellState.SELECTED) {
						color = selectedColor;
					} else {
						if (j != curTick) {
							color = Color.BLACK;
						} else {
							color = indicatorColor;
						}
					}
					float left = gridPadding + j * (cellPadding + cellSize);
					float top = gridPadding + i * (cellPadding + cellSize);
					float right = left + cellSize;
					float bottom = top + cellSize;
					// matrixBottom ends as the bottom edge of the last row, whether or not that
					// row was repainted, and positions the strip below.
					matrixBottom = bottom;
					vPaint.setColor(color);
					if (cellShape == R.drawable.shape_square) {
						mCanvas.drawRect(left, top, right, bottom, vPaint);
					} else if (cellShape == R.drawable.shape_circle) {
						if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
							mCanvas.drawRoundRect(left, top, right, bottom,
									16.0f, 16.0f, vPaint);
						} else {
							// The float overload of drawRoundRect needs API 21, so older platforms
							// fall back to the pill drawn by drawRoundedRect.
							drawRoundedRect(mCanvas, left, top, right, bottom,
									vPaint);
						}
					} else if (cellShape == R.drawable.shape_rounded_square) {
						if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
							mCanvas.drawRoundRect(left, top, right, bottom,
									6.0f, 6.0f, vPaint);
						} else {
							drawRoundedRect(mCanvas, left, top, right, bottom,
									vPaint);
						}
					}
					isChanged[i][j] = false;
				} else {
					matrixBottom = gridPadding + i * (cellPadding + cellSize)
							+ cellSize;
				}
			}
		}
		// The parts are split by a gap three times the cell padding; with a width of 1000, 4 parts
		// and a padding of 4, partSize is (1000 - 36) / 4 = 241 and partPadding is 12.
		partSize = (gridWidth - gridPadding * 2 - (totalPart - 1) * 3
				* cellPadding)
				/ totalPart;
		partPadding = (gridWidth - gridPadding * 2 - totalPart * partSize)
				/ (totalPart - 1);
		// The strip starts three paddings below the grid and is 1.2 cells tall.
		matrixBottom += cellPadding * 3;
		for (int i = 0; i < totalPart; i++) {
			float left = gridPadding + i * (partPadding + partSize);
			float top = matrixBottom;
			float right = left + partSize;
			float bottom = top + cellSize * 1.2f;
			if (i == curPartIdx) {
				vPaint.setColor(ContextCompat.getColor(getContext(),
						R.color.selected_pattern_part));
			} else {
				vPaint.setColor(Color.BLACK);
			}
			mCanvas.drawRect(left, top, right, bottom, vPaint);
			if (playingPartIdx == i) {
				// A 16 px dot centred horizontally in the part and at 0.6 cellSize, the middle of
				// the strip's height.
				float indiLeft = left + partSize / 2 - 8;
				float indiTop = top + cellSize * 0.6f - 8;

				vPaint.setColor(Color.CYAN);
				vPaint.setAntiAlias(true);
				mCanvas.drawOval(new RectF(indiLeft, indiTop, indiLeft + 16, indiTop + 16),
						vPaint);
				// Restores the anti-alias setting that the cell shapes rely on.
				vPaint.setAntiAlias(cellShape == R.drawable.shape_circle);
			}
		}
		// This alpha applies only to copying the bitmap to the screen; the next setColor replaces
		// it.
		vPaint.setAlpha(200);
		canvas.drawBitmap(mBitmap, getPaddingLeft(), getPaddingTop(), vPaint);
	}

	/**
	 * Draws a pill whose radius is half the height: one circle at each end joined by a rectangle.
	 * On a square cell both circles coincide, so circle and rounded-square cells both come out as
	 * circles on older platforms.
	 */
	private void drawRoundedRect(Canvas canvas, float left, float top,
			float right, float bottom, Paint mainPaint) {
		float radius = (bottom - top) / 2;
		canvas.drawCircle(left + radius, top + radius, radius, mainPaint);
		canvas.drawCircle(right - radius, top + radius, radius, mainPaint);
		canvas.drawRect(left + radius, top, right - radius, bottom, mainPaint);
	}

	/**
	 * Moves each channel a fraction of the way toward 255; with fraction 0.65, red 0 becomes 165
	 * and 100 becomes 200, while alpha is kept.
	 */
	private int lighterColor(int color, float fraction) {
		int red = (int) ((Color.red(color) * (1 - fraction) / 255 + fraction) * 255);
		int green = (int) ((Color.green(color) * (1 - fraction) / 255 + fraction) * 255);
		int blue = (int) ((Color.blue(color) * (1 - fraction) / 255 + fraction) * 255);
		return Color.argb(Color.alpha(color), red, green, blue);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		int action = event.getAction();
		// Only the release acts, so one tap toggles a cell once.
		if (action == MotionEvent.ACTION_UP) {
			// Touches above the last row's lower gap hit the grid; anything below hits the part
			// strip.
			if (y < gridPadding + totalRow * (cellSize + cellPadding)) {
				// Cells are found by integer division by the cell pitch; with 58.75 px cells and a
				// padding of 4, x = 130 gives 130 / 62.75 → column 2.
				int curX = (int) ((x - gridPadding) / (cellSize + cellPadding));
				int curY = (int) ((y - gridPadding) / (cellSize + cellPadding));
				if (curX >= 0 && curX < totalColumn && curY >= 0
						&& curY < totalRow) {
					pattern.toogleState(curPartIdx, curY, curX);
					int[] arrRows = new int[] { curY };
					// The native side takes the column counted across all parts, not the column
					// within this part.
					int[] arrCols = new int[] { curPartIdx * totalColumn + curX };
					JniWrapper.addOrDeleteNotes(patternIdx, app.getSong()
							.getPattern(patternIdx).getMaxSelectedCol(),
							arrRows, arrCols, "drumkit_name",
							pref.getBoolean("PREF_PLAY_ON_TOUCH", true));
					isChanged[curY][curX] = true;
					// The whole playhead column is repainted as well as the touched cell.
					if (curTick >= 0) {
						for (int i = 0; i < isChanged.length; i++) {
							isChanged[i][curTick] = true;
						}
					}
					invalidate();
				}
			} else {
				// partSize and partPadding come from the last onDraw, and touching the part
				// already shown does nothing.
				int curX = (int) ((x - gridPadding) / (partSize + partPadding));
				if (curX >= 0 && curX < totalPart && curX != curPartIdx) {
					changePart(curX);
					invalidate();
				}
			}
		}
		// Returning true keeps the view receiving the rest of the gesture, including ACTION_UP.
		return true;
	}

	/**
	 * Handles preference broadcasts by updating the drawing settings and asking for a redraw.
	 */
	private class MatrixReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras == null) {
				return;
			}
			String event = extras.getString("SUB_ACTION");
			if ("CHANGE_SHAPE".equals(event)) {
				// A shape change also reloads the colour, because both flags lead to a repaint.
				cellShape = pref.getInt("PREF_SHAPE", Constants.SHAPE_ROUNDED);
				cellShape = Utils.getShape(cellShape);
				selectedColor = pref.getInt("PREF_COLOR", ContextCompat
						.getColor(context, R.color.cyan));
				indicatorColor = lighterColor(selectedColor, 0.65f);
				shapeChanged = true;
				invalidate();
			} else if ("CHANGE_COLOR".equals(event)) {
				selectedColor = pref.getInt("PREF_COLOR", ContextCompat
						.getColor(context, R.color.cyan));
				indicatorColor = lighterColor(selectedColor, 0.65f);
				colorChanged = true;
				invalidate();
			}
		}
	}
}
