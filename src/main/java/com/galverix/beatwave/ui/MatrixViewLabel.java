/*
 * Draws one instrument name per grid row onto a transparent offscreen bitmap, measured by the same
 * rules as the matrix grid so the text lines up with the rows. Names arrive through
 * updateInstruments. Row and column counts come from the layout attributes and later from
 * changePattern. A broadcast receiver registered in the constructor triggers redraws until
 * destroyApp unregisters it, and each onDraw clears the bitmap and writes every label again.
 */
package com.galverix.beatwave.ui;

import android.annotation.SuppressLint;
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
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.galverix.beatwave.R;
import com.galverix.beatwave.model.Pattern;
import com.galverix.beatwave.utils.Constants;
import com.galverix.beatwave.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class MatrixViewLabel extends View {
	private Paint vPaint;
	private int totalRow;
	private int totalColumn;
	private float cellPadding;
	private int gridWidth;
	private int gridHeight;
	private float gridPadding;
	private List<String> instrumentNames;
	private Pattern pattern;
	/**
	 * Reused bounds of the sample text "INS", measured on each draw to centre labels vertically.
	 */
	Rect result;
	// user preferences
	private SharedPreferences pref;

	// CELL DRAWING OBJECTS
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private float cellSize;

	// RECEIVER
	private MatrixLabelReceiver receiver;

	public MatrixViewLabel(Context context, android.util.AttributeSet attrs) {
		super(context, attrs);
		LogUtils.d("draw label: init");
		TypedArray patternMatrix = context.obtainStyledAttributes(attrs,
				R.styleable.ToneMatrixView);
		totalRow = patternMatrix.getInt(R.styleable.ToneMatrixView_rows, Constants.DEF_TOTAL_ROWS);
		totalColumn = patternMatrix.getInt(R.styleable.ToneMatrixView_cols, Constants.DEF_TOTAL_COLS);
		// The subparts attribute is read but not stored; this view draws no part strip.
		patternMatrix.getInt(R.styleable.ToneMatrixView_subparts, Constants.DEF_TOTAL_PARTS);
		patternMatrix.recycle();
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		IntentFilter filter = new IntentFilter("com.galverix.beatwave.EVENT");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new MatrixLabelReceiver();
		context.registerReceiver(receiver, filter);
		pattern = null;
		cellPadding = Constants.GRID_CELL_PADDING;
		gridPadding = 0f;
		instrumentNames = new ArrayList<>();
		setupWorld();
	}

	public void destroyApp() {
		getContext().unregisterReceiver(receiver);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		LogUtils.d("draw label: measure");
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		int widthWithoutPadding = width - getPaddingLeft() - getPaddingRight();
		int heigthWithoutPadding = height - getPaddingTop()
				- getPaddingBottom();
		int size = widthWithoutPadding;
		// Uses the smaller padded side, as the matrix does, so both views size their cells the
		// same way.
		if (widthWithoutPadding > heigthWithoutPadding) {
			size = heigthWithoutPadding;
		}
		gridWidth = size;
		cellSize = (size - gridPadding * 2 - (totalColumn - 1) * cellPadding)
				/ totalColumn;
		cellPadding = (size - gridPadding * 2 - totalColumn * cellSize)
				/ (totalColumn - 1);
		// The strip allowance here is one cellSize, where the matrix uses 1.2.
		gridHeight = (int) (gridPadding * 2 + totalRow * cellSize
				+ (totalRow - 1) * cellPadding + cellSize + cellPadding * 3);
		setMeasuredDimension(gridWidth + getPaddingLeft() + getPaddingRight(),
				gridHeight + getPaddingTop() + getPaddingBottom());
	}

	public void updateInstruments(String[] lstInstru) {
		instrumentNames.clear();
		for (String instru : lstInstru) {
			// Entries named "New instrument" are skipped, so the names that follow move up one
			// row.
			if (!"New instrument".equals(instru)) {
				instrumentNames.add(instru);
			}
		}
		invalidate();
	}

	private void setupWorld() {
		LogUtils.d("draw label: setup");
		mBitmap = null;
		mCanvas = null;
		vPaint = new Paint();
		vPaint.setAntiAlias(true);
		vPaint.setDither(true);
		vPaint.setStrokeWidth(0f);
		vPaint.setStyle(Paint.Style.FILL);
		vPaint.setColor(Color.WHITE);
		// Text is drawn at twice the paint's default size.
		vPaint.setTextSize(vPaint.getTextSize() * 2);
		result = new Rect();
	}

	public void changePattern(int patternIdx, Pattern newPattern) {
		changePattern(patternIdx, newPattern, false);
	}

	public void changePattern(int patternIdx, Pattern newPattern,
			boolean forceChange) {
		// Identity comparison; only the row and column counts are taken from the pattern.
		if (!forceChange && pattern == newPattern) {
			return;
		}
		pattern = newPattern;
		totalRow = pattern.getTotalRows();
		totalColumn = pattern.getTotalCols();
		if (mCanvas != null) {
			invalidate();
		}
	}

	public void setSizes() {
		if (mBitmap == null) {
			mBitmap = Bitmap.createBitmap(gridWidth, gridHeight,
					Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			// Starts fully transparent so only the text covers the grid beneath.
			mCanvas.drawColor(Color.TRANSPARENT);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onDraw(Canvas canvas) {
		LogUtils.d("draw label: ondraw");
		if (mBitmap == null) {
			setSizes();
		}
		// CLEAR mode erases the previous labels, which drawing transparent colour in the default
		// blend mode would leave in place.
		mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		vPaint.getTextBounds("INS", 0, "INS".length(), result);
		// Height of the sample text, used to centre each label in its row.
		float heightText = result.height();
		for (int i = 0; i < totalRow; i++) {

			float left = gridPadding * (cellPadding + cellSize);
			float top = gridPadding + i * (cellPadding + cellSize);
			float right = left + cellSize;
			float bottom = top + cellSize;
			vPaint.setColor(Color.WHITE);
			vPaint.setAlpha(110);
			String text = "";
			// A row gets a name only if one exists for it and the label preference, which defaults
			// to true, allows it.
			if (i < instrumentNames.size()
					&& pref.getBoolean("DRAW_INSTRUMENT_LABEL", true)) {
				text = instrumentNames.get(i);
			}
			// Text starts a third of a cell in; the baseline sits half the spare height above the
			// cell bottom, less three paddings.
			mCanvas.drawText(text, (right - left) / 3, bottom - cellPadding * 3
					- (cellSize - heightText) / 2, vPaint);
		}
		// The paint still carries alpha 110 from the last row when the bitmap is copied to the
		// screen.
		canvas.drawBitmap(mBitmap, getPaddingLeft(), getPaddingTop(), vPaint);
	}

	private class MatrixLabelReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras == null) {
				return;
			}
			String event = extras.getString("SUB_ACTION");
			// A shape or colour change sent in place of the label event redraws the labels too.
			if ("REDRAW_INSTRU_LABEL".equals(event) || "CHANGE_SHAPE".equals(event)
					|| "CHANGE_COLOR".equals(event)) {
				invalidate();
			}
		}
	}
}
