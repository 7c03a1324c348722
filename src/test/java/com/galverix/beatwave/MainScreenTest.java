/*
 * Drives the main beat screen through the activity set up by AppTestBase and checks each action
 * three ways: the colour of the grid cells, the shared Song model, and the notes the native engine
 * writes when it saves. A cell counts as lit when its blue channel is above 150 and as dark when
 * it is below 50. Other tests cover start and stop with the moving playhead, the two-press exit,
 * receiver registration across pause and resume, dialogs restored from a saved Bundle, the rating
 * dialog counted by launches, and what a new install has bought.
 */
package com.galverix.beatwave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.galverix.beatwave.jni.JniWrapper;
import com.galverix.beatwave.model.Pattern;
import com.galverix.beatwave.model.Song;
import com.galverix.beatwave.ui.BeatwaveActivity;
import com.galverix.beatwave.ui.HorizontalPicker;
import com.galverix.beatwave.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class MainScreenTest extends AppTestBase {
	/**
	 * The application holds a single Song, and both the screen and these assertions read and
	 * change that same object.
	 */
	private Song song() {
		return ((BeatwaveApp) activity.getApplication()).getSong();
	}

	/** The notes the engine holds, as its saved song file lists them. */
	private String engineNotes() throws Exception {
		// Saving to a new temp file and keeping only the trimmed note lines gives one string to
		// compare. The order of the notes is the order the engine writes them in, not the order of
		// the taps.
		File file = File.createTempFile("engine", ".h2song");
		JniWrapper.saveSong(file.getAbsolutePath());
		StringBuilder notes = new StringBuilder();
		for (String line : Files.readAllLines(file.toPath())) {
			if (line.contains("<note")) {
				notes.append(line.trim());
			}
		}
		return notes.toString();
	}

	/**
	 * Returns the resource id that the image view's current drawable was created from, as
	 * Robolectric's shadow records it. This is how the tests tell active icons from idle ones.
	 */
	private int resourceOf(int imageViewId) {
		return shadowOf(((ImageView) activity.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startShowsTheEmptyGridLabelsKitsAndTools() {
		for (int row = 0; row < 18; row++) {
			// OR-ing in full alpha makes the check ignore transparency. Each diagonal cell must
			// therefore have zero red, green and blue, which means the grid starts empty.
			assertEquals(Color.BLACK, cellColor(row, row) | 0xFF000000);
		}
		assertEquals(R.drawable.icon_active_grid, resourceOf(R.id.grid_0));
		// The label view keeps its instrument names in a private field, so the names are read by
		// reflection. Index 0 and index 17 are the first and last grid rows.
		List<String> labels = ReflectionHelpers.getField(activity.findViewById(R.id.tone_matrix_label), "instrumentNames");
		assertEquals(18, labels.size());
		assertEquals("Kick Long", labels.get(0));
		assertEquals("Snare", labels.get(17));
		HorizontalPicker picker = (HorizontalPicker) activity.findViewById(R.id.instrument_picker);
		assertEquals("GMkit", picker.getSelectedValue());
		assertEquals(2, picker.getChildCount());
		for (int id : new int[] { R.id.tool_setting, R.id.tool_export, R.id.tool_mixer, R.id.tool_song }) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
	}

	@Test
	public void tappingACellTogglesItsNoteOnScreenInTheSongAndInTheEngine() throws Exception {
		// Grid row 16 is saved as engine row 19, while row 2 stays row 2. The expected string
		// lists row 2 first even though (16,3) was tapped first.
		tapCell(16, 3);
		tapCell(2, 5);
		assertTrue(Color.blue(cellColor(16, 3)) > 150);
		// getState takes the part, then the row, then the column.
		assertEquals(Pattern.CellState.SELECTED, song().getPattern(0).getState(0, 16, 3));
		assertEquals("<note pattern=\"0\" row=\"2\" col=\"5\"/><note pattern=\"0\" row=\"19\" col=\"3\"/>", engineNotes());
		tapCell(16, 3);
		// Tapping a lit cell a second time removes the note from the screen, the model and the
		// engine together.
		assertTrue(Color.blue(cellColor(16, 3)) < 50);
		assertEquals(Pattern.CellState.EMPTY, song().getPattern(0).getState(0, 16, 3));
		assertEquals("<note pattern=\"0\" row=\"2\" col=\"5\"/>", engineNotes());
	}

	@Test
	public void partStripShowsAnotherPartAndKeepsTheOthers() throws Exception {
		tapCell(1, 1);
		// After switching to part 2, cell (1,1) shows dark, because the note tapped on part 0 is
		// not shown on this part.
		tapPart(2);
		assertTrue(Color.blue(cellColor(1, 1)) < 50);
		tapCell(4, 4);
		assertEquals(Pattern.CellState.SELECTED, song().getPattern(0).getState(2, 4, 4));
		// Part 2, column 4 is saved as column 40, that is 2 × 18 + 4, so each part covers 18
		// consecutive song columns. The part 0 note at (1,1) is still saved.
		assertEquals("<note pattern=\"0\" row=\"1\" col=\"1\"/><note pattern=\"0\" row=\"4\" col=\"40\"/>", engineNotes());
		tapPart(0);
		assertTrue(Color.blue(cellColor(1, 1)) > 150);
		assertTrue(Color.blue(cellColor(4, 4)) < 50);
	}

	@Test
	public void gridButtonsSwitchThePatternAndMarkTheActiveOne() throws Exception {
		tapCell(0, 0);
		// The grid buttons choose the pattern index. The grid_N icon turns active and grid_0 turns
		// idle.
		tap(R.id.grid_2);
		assertEquals(2, song().getSelectedPatIdx());
		assertEquals(R.drawable.icon_active_grid, resourceOf(R.id.grid_2));
		assertEquals(R.drawable.icon_idle_grid, resourceOf(R.id.grid_0));
		assertTrue(Color.blue(cellColor(0, 0)) < 50);
		tapCell(3, 3);
		// The notes of both patterns are kept in the engine, each tagged with its own pattern
		// number.
		assertEquals("<note pattern=\"0\" row=\"0\" col=\"0\"/><note pattern=\"2\" row=\"3\" col=\"3\"/>", engineNotes());
		tap(R.id.grid_0);
		assertTrue(Color.blue(cellColor(0, 0)) > 150);
	}

	@Test
	public void resetAsksThenClearsTheCurrentPartOnlyOnOk() throws Exception {
		// Part 0 gets (5,5) and part 1 gets (6,6). The reset dialog is first cancelled, which must
		// keep (6,6), and then confirmed.
		tapCell(5, 5);
		tapPart(1);
		tapCell(6, 6);
		tap(R.id.btn_reset);
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(Color.blue(cellColor(6, 6)) > 150);
		tap(R.id.btn_reset);
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(Color.blue(cellColor(6, 6)) < 50);
		// Confirming reset clears only the part on screen: the part 0 note is still in the model
		// and in the engine.
		assertEquals(Pattern.CellState.SELECTED, song().getPattern(0).getState(0, 5, 5));
		assertEquals("<note pattern=\"0\" row=\"5\" col=\"5\"/>", engineNotes());
	}

	/** The grid column that shows the playhead in an empty row, or -1. */
	private int playhead() {
		// Row 9 holds no notes in these tests, so a blue cell in it can only be the playhead. The
		// first such column is returned.
		for (int col = 0; col < 18; col++) {
			if (Color.blue(cellColor(9, col)) > 150) {
				return col;
			}
		}
		return -1;
	}

	@Test
	public void startPlaysWithAMovingPlayheadAndStopHidesTheIndicators() {
		assertEquals(-1, playhead());
		tap(R.id.btn_start);
		assertEquals(R.drawable.icon_pause, resourceOf(R.id.btn_start));
		// 260 ms of simulated time is expected to be enough for the playhead to appear. A further
		// 500 ms must move it to a later column.
		passTime(260);
		int column = playhead();
		assertTrue(column >= 0);
		// While the song plays, only the indicator for pattern 0 is visible.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pat_indic_0).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.pat_indic_1).getVisibility());
		passTime(500);
		assertTrue(playhead() > column);
		tap(R.id.btn_start);
		assertEquals(R.drawable.icon_play, resourceOf(R.id.btn_start));
		// Stopping leaves the engine reporting no playing pattern (-1) and hides the pattern
		// indicators.
		assertEquals(-1, JniWrapper.getFirstPlayingPattern());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.pat_indic_0).getVisibility());
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() {
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.press_back_twice), ShadowToast.getTextOfLatestToast());
		// 2100 ms is longer than the two-second window. The next press therefore only shows the
		// hint again, and the press after it, with no time passed, finishes the activity.
		passTime(2100);
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void eventReceiversStayOnceAndBearAnEventWithNoExtras() {
		// An event broadcast that carries no extras must be handled without failing.
		activity.sendBroadcast(new Intent("com.galverix.beatwave.EVENT"));
		idle();
		Instrumentation instrumentation = new Instrumentation();
		// Two pause and resume cycles would register a receiver twice if resuming added one that
		// pausing did not remove.
		for (int i = 0; i < 2; i++) {
			instrumentation.callActivityOnPause(activity);
			instrumentation.callActivityOnResume(activity);
		}
		List<BroadcastReceiver> receivers = shadowOf(activity.getApplication())
				.getReceiversForIntent(new Intent("com.galverix.beatwave.EVENT"));
		// A set drops repeated entries, so equal sizes mean no receiver is listed twice for this
		// action.
		assertEquals(new HashSet<>(receivers).size(), receivers.size());
	}

	@Test
	public void openDialogsComeBackWhenTheAppIsRestored() {
		for (int tool : new int[] { R.id.tool_export, R.id.tool_mixer, R.id.tool_song }) {
			tap(tool);
		}
		// Tapping the picker's GMkit item opens the drum kit dialog, the fourth dialog checked
		// below.
		tap(pickerItem("GMkit"));
		Bundle state = new Bundle();
		new Instrumentation().callActivityOnSaveInstanceState(activity, state);
		// A new activity is built from the saved Bundle. Each dialog fragment must be found by its
		// tag and be showing again.
		BeatwaveActivity restored = Robolectric.buildActivity(BeatwaveActivity.class).setup(state).get();
		idle();
		for (String tag : new String[] { "DLG_EXPORT_SONG", "DLG_MIXER", "DLG_SONG_SESSION", "DLG_DRUMKITS" }) {
			assertTrue(tag, ((DialogFragment) restored.getFragmentManager().findFragmentByTag(tag)).getDialog().isShowing());
		}
	}

	@Test
	public void ratingDialogShowsOnEveryFifthLaunchAndActsOnTheRating() {
		assertNull(latestDialog());
		BeatwaveActivity launch = activity;
		// The activity built by the base class is launch 1. This loop makes launches 2 to 5, and
		// launch 5 is expected to show the rating dialog. launch keeps the newest activity because
		// started intents are recorded on it.
		for (int i = 2; i <= 5; i++) {
			assertNull(latestDialog());
			launch = Robolectric.buildActivity(BeatwaveActivity.class).setup().get();
		}
		android.app.Dialog rating = latestDialog();
		assertTrue(rating.isShowing());
		((RatingBar) rating.findViewById(R.id.dialog_rating_rating_bar)).setRating(4);
		Intent store = shadowOf(launch).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().endsWith("com.galverix.beatwave"));

		// Five more launches, 6 to 10, bring the rating dialog back.
		for (int i = 1; i <= 5; i++) {
			launch = Robolectric.buildActivity(BeatwaveActivity.class).setup().get();
		}
		rating = latestDialog();
		((RatingBar) rating.findViewById(R.id.dialog_rating_rating_bar)).setRating(2);
		// A low rating of 2 shows the feedback field instead of opening the store.
		EditText feedback = (EditText) rating.findViewById(R.id.dialog_rating_feedback);
		assertEquals(View.VISIBLE, feedback.getVisibility());
		feedback.setText("louder kicks");
		rating.findViewById(R.id.dialog_rating_button_positive).performClick();
		Intent chooser = shadowOf(launch).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("louder kicks", mail.getStringExtra(Intent.EXTRA_TEXT));
		// The expected recipients are the feedback_mail string split on ';', and they must match
		// element by element.
		assertArrayEquals(activity.getString(R.string.feedback_mail).split(";"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void freshInstallHasNothingBoughtAndShowsNoAd() {
		for (String sku : Arrays.asList(Constants.SKU_NO_ADS, Constants.SKU_EXPORT_SONG, Constants.SKU_5_USD)) {
			assertFalse(activity.isPurchased(sku));
		}
		// After 11 s of simulated time with nothing bought, no dialog has appeared and no activity
		// has been started.
		passTime(11000);
		assertNull(latestDialog());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
