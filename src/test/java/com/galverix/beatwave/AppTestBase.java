package com.galverix.beatwave;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galverix.beatwave.jni.JniWrapper;
import com.galverix.beatwave.ui.BeatwaveActivity;
import com.galverix.beatwave.ui.MatrixView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Starts Beatwave as the start command does and drives it as a user would: taps on views, the
 * grid and dialogs, with app time passing on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {
	protected BeatwaveActivity activity;
	protected MatrixView grid;

	@Before
	public void startApp() {
		activity = Robolectric.buildActivity(BeatwaveActivity.class).setup().get();
		grid = (MatrixView) activity.findViewById(R.id.tone_matrix);
		idle();
	}

	protected void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void passTime(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected void tap(int id) {
		tap(activity.findViewById(id));
	}

	protected static void tap(View view) {
		view.performClick();
		idle();
	}

	/** The drumkit picker's item that shows name. */
	protected View pickerItem(String name) {
		ViewGroup picker = (ViewGroup) activity.findViewById(R.id.instrument_picker);
		for (int i = 0; i < picker.getChildCount(); i++) {
			if (name.contentEquals(((TextView) picker.getChildAt(i)).getText())) {
				return picker.getChildAt(i);
			}
		}
		throw new AssertionError("no kit " + name);
	}

	/** The dialog fragment shown under the tag, once its transaction has run. */
	@SuppressWarnings("unchecked")
	protected <T extends DialogFragment> T dialog(String tag) {
		activity.getFragmentManager().executePendingTransactions();
		idle();
		return (T) activity.getFragmentManager().findFragmentByTag(tag);
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Pixel size of one cell plus its gap, as MatrixView lays out 18 columns. */
	protected float cellPitch() {
		return (grid.getWidth() - 17 * 2f) / 18 + 2f;
	}

	/** Taps the grid's cell at (row, col) of the part on screen. */
	protected void tapCell(int row, int col) {
		touch(col * cellPitch() + cellPitch() / 3, row * cellPitch() + cellPitch() / 3);
	}

	/** Taps part strip number part under the grid. */
	protected void tapPart(int part) {
		draw(grid);
		float partWidth = grid.getWidth() / 5f;
		touch(part * partWidth + partWidth / 2, 18 * cellPitch() + cellPitch() / 2);
	}

	private void touch(float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
		grid.dispatchTouchEvent(up);
		up.recycle();
		idle();
	}

	/** The colour that the grid shows at the centre of the cell (row, col). */
	protected int cellColor(int row, int col) {
		Bitmap bitmap = draw(grid);
		return bitmap.getPixel((int) (col * cellPitch() + cellPitch() / 3), (int) (row * cellPitch() + cellPitch() / 3));
	}

	protected static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The names of the engine's 21 instrument slots. */
	protected static String[] engineInstruments() {
		return JniWrapper.getLstInstruments(0);
	}
}
