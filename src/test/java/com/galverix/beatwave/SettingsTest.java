/*
 * Tests the settings dialog against the default SharedPreferences. It checks that the dialog shows
 * the stored colour, shape and switch values, that Cancel stores nothing, that OK stores all five
 * keys and redraws the grid and labels, and that the donate dialog sends a purchase request only
 * for a chosen amount. The grid and labels are drawn to bitmaps to check colour, cell shape and
 * whether label pixels are present.
 */
package com.galverix.beatwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.galverix.beatwave.ui.ColorPickerSwatch;
import com.galverix.beatwave.ui.ShapePickerSwatch;
import com.galverix.beatwave.utils.Constants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsTest extends AppTestBase {
	@Test
	public void dialogShowsStoredValuesAndChecksOneSwatch() {
		// Stores banana as the colour, shape index 2, and both the touch and label switches off.
		// PREF_RESTORE_LAST_SONG is left unset.
		prefs().edit().putInt("PREF_COLOR", activity.getColor(R.color.banana)).putInt("PREF_SHAPE", 2)
				.putBoolean("PREF_PLAY_ON_TOUCH", false).putBoolean("DRAW_INSTRUMENT_LABEL", false).commit();
		DialogFragment dlg = openSettings();
		ViewGroup colors = swatches(dlg, R.id.color_container);
		ViewGroup shapes = swatches(dlg, R.id.shape_container);
		assertEquals(8, colors.getChildCount());
		// Exactly one of the eight colour swatches is checked, and it is the one holding the
		// stored colour.
		assertEquals(activity.getColor(R.color.banana), ((ColorPickerSwatch) colors.getChildAt(checked(colors))).getColor());
		List<Integer> shapeIds = new ArrayList<>();
		for (int i = 0; i < shapes.getChildCount(); i++) {
			shapeIds.add(((ShapePickerSwatch) shapes.getChildAt(i)).getShape());
		}
		// The shape swatches are listed as square, rounded square, circle, so the stored index 2
		// checks the circle.
		assertEquals(Arrays.asList(R.drawable.shape_square, R.drawable.shape_rounded_square, R.drawable.shape_circle), shapeIds);
		assertEquals(2, checked(shapes));
		assertFalse(sw(dlg, R.id.sw_touch).isChecked());
		// The restore switch has no stored value and is expected to show as on.
		assertTrue(sw(dlg, R.id.sw_restore).isChecked());
		assertFalse(sw(dlg, R.id.sw_draw_label).isChecked());

		// Tapping a swatch moves the single check mark to it.
		tap(colors.getChildAt(4));
		assertEquals(4, checked(colors));
		tap(shapes.getChildAt(0));
		assertEquals(0, checked(shapes));
	}

	@Test
	public void okStoresEveryValueAndRedrawsTheScreen() {
		int red = activity.getColor(R.color.red);
		View label = activity.findViewById(R.id.tone_matrix_label);
		tapCell(0, 0);
		// Before any settings are saved, a lit cell is drawn in the default cyan and the labels
		// draw some visible pixels.
		assertSameColor(activity.getColor(R.color.cyan), cellColor(0, 0));
		assertTrue(labelPixels(label) > 0);

		DialogFragment dlg = openSettings();
		tap(swatches(dlg, R.id.color_container).getChildAt(0));
		tap(swatches(dlg, R.id.shape_container).getChildAt(0));
		tap(sw(dlg, R.id.sw_draw_label));
		// Cancelling closes the dialog after colour, shape and label were all changed. None of the
		// five keys may be stored, and the grid keeps cyan and its default shape.
		dlg.getDialog().cancel();
		assertNull(dialog("DLG_SETTINGS"));
		// stored() reads the raw map, so null here means a key was never written, not that it was
		// false.
		assertEquals(Arrays.asList(null, null, null, null, null), stored());
		assertSameColor(activity.getColor(R.color.cyan), cellColor(0, 0));
		assertFalse(cornerFilled(1, 1));

		dlg = openSettings();
		tap(swatches(dlg, R.id.color_container).getChildAt(0));
		ok(dlg);
		// Only the colour was changed, yet OK writes every key. Swatch 0 is red, the shape index
		// stays 1, and all three switches are stored as shown.
		assertEquals(Arrays.asList(red, 1, true, true, true), stored());
		assertSameColor(red, cellColor(0, 0));
		// With shape index 1, the pixel one in from the cell corner stays light.
		assertFalse(cornerFilled(1, 1));

		// Drawing the label view first clears its dirty flag, so isDirty afterwards shows whether
		// OK invalidated it.
		draw(label);
		dlg = openSettings();
		tap(sw(dlg, R.id.sw_draw_label));
		ok(dlg);
		assertEquals(false, prefs().getBoolean("DRAW_INSTRUMENT_LABEL", true));
		assertTrue(label.isDirty());
		assertEquals(0, labelPixels(label));

		draw(label);
		dlg = openSettings();
		tap(swatches(dlg, R.id.shape_container).getChildAt(0));
		tap(sw(dlg, R.id.sw_touch));
		tap(sw(dlg, R.id.sw_restore));
		tap(sw(dlg, R.id.sw_draw_label));
		ok(dlg);
		// After shape 0 and all three switches are toggled, the stored values become red, 0,
		// false, false, true, because the label switch is turned back on.
		assertEquals(Arrays.asList(red, 0, false, false, true), stored());
		// Shape index 0 fills the corner pixel, unlike index 1.
		assertTrue(cornerFilled(1, 1));
		assertSameColor(red, cellColor(0, 0));
		assertTrue("labels not redrawn when the shape changes too", label.isDirty());
		assertTrue(labelPixels(label) > 0);
	}

	@Test
	public void donateAsksForThePurchaseOfTheChosenAmount() {
		DialogFragment dlg = openSettings();
		tap(dlg.getDialog().findViewById(R.id.btn_donate));
		AlertDialog donate = (AlertDialog) latestDialog();
		RadioGroup amounts = (RadioGroup) donate.findViewById(R.id.radioDonate);
		List<String> skus = new ArrayList<>();
		for (int i = 0; i < amounts.getChildCount(); i++) {
			// The resource entry name of each radio button is expected to equal its purchase SKU,
			// in increasing order of amount.
			skus.add(activity.getResources().getResourceEntryName(amounts.getChildAt(i).getId()));
		}
		assertEquals(Arrays.asList(Constants.SKU_2_USD, Constants.SKU_5_USD, Constants.SKU_10_USD,
				Constants.SKU_20_USD, Constants.SKU_50_USD), skus);
		tap(donate.getButton(DialogInterface.BUTTON_POSITIVE));
		assertFalse(donate.isShowing());
		// OK with no amount chosen closes the dialog and broadcasts no purchase request.
		assertEquals(new ArrayList<String>(), purchaseRequests());

		tap(dlg.getDialog().findViewById(R.id.btn_donate));
		donate = (AlertDialog) latestDialog();
		tap(((RadioGroup) donate.findViewById(R.id.radioDonate)).getChildAt(1));
		tap(donate.getButton(DialogInterface.BUTTON_POSITIVE));
		assertFalse(donate.isShowing());
		assertEquals(Arrays.asList("com.galverix.beatwave.donate.five_dolar"), purchaseRequests());
		// A purchase request does not by itself make the SKU count as bought.
		assertFalse(activity.isPurchased("com.galverix.beatwave.donate.five_dolar"));
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	private List<Object> stored() {
		List<Object> values = new ArrayList<>();
		for (String key : new String[] { "PREF_COLOR", "PREF_SHAPE", "PREF_PLAY_ON_TOUCH", "PREF_RESTORE_LAST_SONG",
				"DRAW_INSTRUMENT_LABEL" }) {
			// getAll returns only keys that were written, so a missing key gives null instead of a
			// default.
			values.add(prefs().getAll().get(key));
		}
		return values;
	}

	private DialogFragment openSettings() {
		tap(R.id.tool_setting);
		return dialog("DLG_SETTINGS");
	}

	private void ok(DialogFragment dlg) {
		// OK must close the dialog, so no fragment with the settings tag may remain.
		tap(dlg.getDialog().findViewById(R.id.btn_confirm));
		assertNull(dialog("DLG_SETTINGS"));
	}

	private static ViewGroup swatches(DialogFragment dlg, int container) {
		// The swatches sit in the first child of each container, not in the container itself.
		return (ViewGroup) ((ViewGroup) dlg.getDialog().findViewById(container)).getChildAt(0);
	}

	private static Switch sw(DialogFragment dlg, int id) {
		return (Switch) dlg.getDialog().findViewById(id);
	}

	/** The index of the one swatch with a coloured (checked) background. */
	private static int checked(ViewGroup swatches) {
		// Fails if more than one swatch has a non-transparent background. Returns -1 if no swatch
		// is checked.
		int checked = -1;
		for (int i = 0; i < swatches.getChildCount(); i++) {
			ColorDrawable bg = (ColorDrawable) swatches.getChildAt(i).getBackground();
			if (Color.alpha(bg.getColor()) != 0) {
				assertEquals(-1, checked);
				checked = i;
			}
		}
		return checked;
	}

	/** Whether the cell's painted shape reaches 1 px into its top-left corner (grid gaps are lighter). */
	private boolean cornerFilled(int row, int col) {
		// Samples the grid bitmap one pixel inside the cell's top-left corner. A red channel below
		// 10 counts as painted by the cell's shape.
		int pixel = draw(grid).getPixel((int) (col * cellPitch()) + 1, (int) (row * cellPitch()) + 1);
		return Color.red(pixel) < 10;
	}

	private static int labelPixels(View label) {
		Bitmap bitmap = draw(label);
		int count = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				// Counts every pixel with nonzero alpha. Zero means the labels are not drawn.
				count += Color.alpha(bitmap.getPixel(x, y)) != 0 ? 1 : 0;
			}
		}
		return count;
	}

	private static void assertSameColor(int expected, int actual) {
		// Allows each colour channel to differ by up to 3, so small drawing differences still
		// match. The actual colour is shown in hex when the check fails.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 4
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 4
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 4);
	}

	private static List<String> purchaseRequests() {
		List<String> skus = new ArrayList<>();
		// Purchase requests are broadcasts sent by the application. Only those whose SUB_ACTION
		// marks the purchase view are collected, in the order they were sent.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("SHOW_PURCHARSE_VIEW".equals(intent.getStringExtra("SUB_ACTION"))) {
				skus.add(intent.getStringExtra("PURCHARSE_SKU"));
			}
		}
		return skus;
	}
}
