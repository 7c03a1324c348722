/*
 * Drives the kit picker and the DLG_DRUMKITS and DLG_ADD_DRUMKIT dialogs with AppTestBase taps,
 * then checks three places: which picker name is cyan, the engine's slots 0..15, and the grid
 * label's private instrumentNames. The expected names are read from each kit's drumkit.xml in the
 * assets, so the tests follow the bundled data.
 */
package com.galverix.beatwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DrumkitTest extends AppTestBase {
	@Test
	public void pickerSelectsAKitAndLoadPutsItIntoSlots0To15() throws Exception {
		// GMkit is the kit picked at start.
		assertEquals("GMkit", pickedKit());
		tap(pickerItem("Electro"));
		assertEquals("Electro", pickedKit());
		// Picking a kit alone leaves the engine unchanged; only the load icon at the next step
		// loads it.
		assertEquals(kit("drumkits/GMkit"), slots0To15());
		tap(R.id.icon_load_instrument);
		assertLoaded("drumkits/Electro");
	}

	@Test
	public void drumkitsDialogMarksTheCurrentKitAndLoadsAnother() throws Exception {
		// GMkit is already picked, so this second tap on it must open the kits dialog.
		tap(pickerItem("GMkit"));
		DialogFragment dlg = dialog("DLG_DRUMKITS");
		assertEquals(Arrays.asList("Electro", "GMkit"), rowNames(dlg));
		assertEquals(View.INVISIBLE, row(dlg, 0).findViewById(R.id.drumkit_selected).getVisibility());
		assertEquals(View.VISIBLE, row(dlg, 1).findViewById(R.id.drumkit_selected).getVisibility());
		// Tapping the current kit's row leaves the dialog open and the slots as they were.
		tap(row(dlg, 1));
		assertNotNull(dialog("DLG_DRUMKITS"));
		assertEquals(kit("drumkits/GMkit"), slots0To15());

		// Tapping another kit's row closes the dialog, moves the picker to that kit and loads it.
		tap(row(dlg, 0));
		assertNull(dialog("DLG_DRUMKITS"));
		assertEquals("Electro", pickedKit());
		assertLoaded("drumkits/Electro");
		tap(pickerItem("Electro"));
		// When reopened, the dialog marks Electro's row.
		assertEquals(View.VISIBLE, row(dialog("DLG_DRUMKITS"), 0).findViewById(R.id.drumkit_selected).getVisibility());
	}

	@Test
	public void addDrumkitLoadsABundledAddOnKit() throws Exception {
		tap(R.id.icon_add_instrument);
		DialogFragment dlg = dialog("DLG_ADD_DRUMKIT");
		assertEquals(Arrays.asList("Percussion"), rowNames(dlg));
		tap(row(dlg, 0));
		assertNull(dialog("DLG_ADD_DRUMKIT"));
		assertLoaded("instruments/Percussion");
	}

	private ViewGroup picker() {
		return (ViewGroup) activity.findViewById(R.id.instrument_picker);
	}

	/** The name the picker shows as selected (cyan). */
	private String pickedKit() {
		String picked = null;
		for (int i = 0; i < picker().getChildCount(); i++) {
			TextView item = (TextView) picker().getChildAt(i);
			if (item.getCurrentTextColor() == activity.getColor(R.color.cyan)) {
				// Fails if more than one name is cyan.
				assertNull(picked);
				picked = item.getText().toString();
			}
		}
		return picked;
	}

	private static View row(DialogFragment dlg, int position) {
		return ((ListView) dlg.getDialog().findViewById(R.id.lv_drumkits)).getChildAt(position);
	}

	private static List<String> rowNames(DialogFragment dlg) {
		ListView list = (ListView) dlg.getDialog().findViewById(R.id.lv_drumkits);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// AddDrumkitDialog's click listener turns this tag back into a kit name, so the tag
			// must equal the row's position.
			assertEquals(i, list.getChildAt(i).getTag());
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.drumkit_name)).getText().toString());
		}
		return names;
	}

	private static List<String> slots0To15() {
		return Arrays.asList(engineInstruments()).subList(0, 16);
	}

	/** The kit is in slots 0..15, Kick-Snare stays in 19,20, and the labels show both. */
	private void assertLoaded(String kitPath) throws Exception {
		assertEquals(kit(kitPath), slots0To15());
		List<String> labels = new ArrayList<>(kit(kitPath));
		// The label list is the 16 kit names followed by the two instruments kept in slots 19 and
		// 20.
		labels.addAll(Arrays.asList("Kick", "Snare"));
		assertEquals(labels, ReflectionHelpers.getField(activity.findViewById(R.id.tone_matrix_label), "instrumentNames"));
	}

	/** Instrument names of a bundled kit, read from its drumkit.xml. */
	private List<String> kit(String path) throws Exception {
		List<String> names = new ArrayList<>();
		try (InputStream in = activity.getAssets().open("data/" + path + "/drumkit.xml")) {
			// Takes the text after each instrument's id, up to the next tag, as that instrument's
			// name.
			Matcher m = Pattern.compile("<instrument><id>\\d+</id><name>([^<]*)").matcher(new String(in.readAllBytes(), "UTF-8"));
			while (m.find()) {
				names.add(m.group(1));
			}
		}
		// Every bundled kit must have exactly 16 instruments.
		assertEquals(16, names.size());
		return names;
	}
}
