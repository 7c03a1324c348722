/*
 * Tests the song session dialog and the Song model. It browses saved songs and then the demo song,
 * and it covers new, save, load, random, delete and share, plus restoring the last song when the
 * app starts. Each state is compared in three places: the engine (saved to a file and loaded back
 * as encoded notes), the model (encoded the same way by modelNotes), and the drawn grid. Notes are
 * encoded as pattern × 1620 + row × 90 + song column, and the list ends with -1. writeSong
 * prepares saved songs directly through the engine and leaves it at a new song, so a test sees a
 * song's notes only after loading it.
 */
package com.galverix.beatwave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galverix.beatwave.jni.JniInterface;
import com.galverix.beatwave.jni.JniWrapper;
import com.galverix.beatwave.model.Pattern;
import com.galverix.beatwave.model.Song;
import com.galverix.beatwave.ui.BeatwaveActivity;
import com.galverix.beatwave.ui.HorizontalPicker;
import com.galverix.beatwave.ui.MatrixView;
import com.galverix.beatwave.utils.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class SongSessionTest extends AppTestBase {
	@Test
	public void listsSavedThenDemoSongsAndBrowsesThem() {
		writeSong("Alpha", "GMkit");
		writeSong("Beta", "GMkit");
		DialogFragment d = open();
		List<String> names = new ArrayList<>();
		// Two saved songs come first, then DefaultSong. The share icon is visible only for saved
		// songs. A third next stays on DefaultSong instead of wrapping around.
		for (int i = 0; i < 3; i++) {
			names.add(shown(d));
			assertEquals(i < 2 ? View.VISIBLE : View.GONE, view(d, R.id.share_icon).getVisibility());
			tap(view(d, R.id.btn_song_next));
		}
		assertEquals("DefaultSong", shown(d));
		// The two saved songs may appear in either order, so only the set of names is compared.
		assertEquals(new HashSet<>(Arrays.asList("Alpha", "Beta")), new HashSet<>(names.subList(0, 2)));
		assertEquals("DefaultSong", names.get(2));
		tap(view(d, R.id.btn_song_prev));
		assertEquals(names.get(1), shown(d));
		assertEquals(View.VISIBLE, view(d, R.id.share_icon).getVisibility());
		// A +200 px fling moves back one song. Two -200 px flings move forward and stop at
		// DefaultSong, the last entry.
		swipe(view(d, R.id.icon_disc), 200);
		assertEquals(names.get(0), shown(d));
		swipe(view(d, R.id.icon_disc), -200);
		swipe(view(d, R.id.icon_disc), -200);
		assertEquals("DefaultSong", shown(d));
		tap(view(d, R.id.btn_load_song));
		// After loading, reopening the dialog starts at the song that was loaded.
		assertEquals("DefaultSong", shown(open()));
	}

	@Test
	public void newSongClearsGridWithDefaultKits() {
		writeSong("Old", "Electro");
		tap(view(open(), R.id.btn_load_song));
		tap(view(open(), R.id.btn_new_song));
		assertEquals("New song created", toast());
		// A new song puts the GMkit sounds back in slots 0 to 15 ("Kick Long") and the Kick-Snare
		// sounds in slots 19 and 20. The song was loaded with Electro first, so this is a real
		// change.
		assertEquals("Kick Long", engineInstruments()[0]);
		assertEquals("Kick", engineInstruments()[19]);
		assertArrayEquals(new String[] { "GMkit", "Kick-Snare" }, JniWrapper.getLstDrumkits());
		assertEquals("GMkit", picker().getSelectedValue());
		// An empty song encodes as just the -1 terminator, both in the engine and in the model.
		assertArrayEquals(new short[] { -1 }, engineNotes());
		assertArrayEquals(new short[] { -1 }, modelNotes());
		assertTrue(Color.blue(cellColor(0, 1)) < 50);
	}

	@Test
	public void saveAsksForANameAndRemembersTheSong() {
		grantStorage();
		tapCell(2, 3);
		tap(view(open(), R.id.btn_save_song));
		typeName("Mine");
		File file = songFile("Mine");
		assertEquals("Song Mine saved", toast());
		assertEquals(file.getAbsolutePath(), prefs().getString("LAST_SONG", ""));
		// One tapped cell gives two entries: the note and the terminator.
		assertEquals(2, modelNotes().length);
		// Loading the saved file back gives exactly the model's notes.
		assertArrayEquals(modelNotes(), JniWrapper.loadSong(file.getPath()));
		assertEquals("Mine", JniWrapper.getSongName());
	}

	@Test
	public void saveRefusesBadNamesAndOverwritesASavedSong() {
		DialogFragment d = open();
		Dialog session = d.getDialog();
		tap(view(d, R.id.btn_save_song));
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertSame(session, latestDialog());
		grantStorage();
		tap(view(d, R.id.btn_save_song));
		AlertDialog prompt = typeName("DefaultSong");
		// A name already used by a song in the list is refused with a toast, and the prompt stays
		// open.
		assertEquals("A song named DefaultSong already exists", toast());
		assertTrue(prompt.isShowing());
		typeName("  ");
		// A name of only spaces saves nothing, so the songs folder is still empty.
		assertEquals(0, songFile("x").getParentFile().list().length);

		d = open();
		tap(view(d, R.id.btn_song_next));
		tap(view(d, R.id.btn_load_song));
		tap(view(open(), R.id.btn_save_song));
		// The loaded song is saved under the new name Copy, which also renames the engine's song.
		typeName("Copy");
		assertEquals("Copy", JniWrapper.getSongName());
		tapCell(5, 5);
		d = open();
		session = d.getDialog();
		tap(view(d, R.id.btn_save_song));
		// Once the song has a file, save writes to it again without a prompt, so the folder still
		// holds one file, now with the extra note.
		assertSame(session, latestDialog());
		assertEquals("Song Copy saved", toast());
		assertArrayEquals(modelNotes(), JniWrapper.loadSong(songFile("Copy").getPath()));
		assertEquals(1, songFile("x").getParentFile().list().length);
	}

	@Test
	public void loadShowsASavedOrDemoSong() {
		short[] groove = writeSong("Groove", "Electro");
		tap(view(open(), R.id.btn_load_song));
		assertEquals("Song Groove loaded", toast());
		// Loading replaces the model with the file's notes, redraws the grid, selects the song's
		// kit and records the file as LAST_SONG.
		assertArrayEquals(groove, modelNotes());
		assertGridShowsModel();
		assertEquals("Electro", picker().getSelectedValue());
		assertEquals("Kick", engineInstruments()[0]);
		assertEquals(songFile("Groove").getAbsolutePath(), prefs().getString("LAST_SONG", ""));

		DialogFragment d = open();
		tap(view(d, R.id.btn_song_next));
		tap(view(d, R.id.btn_load_song));
		assertEquals("Song DefaultSong loaded", toast());
		short[] demo = engineNotes();
		// The demo song holds more than 19 notes plus the terminator, and the model matches the
		// engine for it too.
		assertTrue(demo.length > 20);
		assertArrayEquals(demo, modelNotes());
		assertGridShowsModel();
		assertEquals("GMkit", picker().getSelectedValue());
		assertEquals("Kick Long", engineInstruments()[0]);
	}

	@Test
	public void randomizeFillsEveryPatternOnScreenAndInEngine() {
		HashSet<String> kits = new HashSet<>();
		// Repeats up to 20 times, stopping once both kits have been picked. The test needs both
		// kits to appear within those tries.
		for (int i = 0; i < 20 && kits.size() < 2; i++) {
			tap(view(open(), R.id.btn_random_song));
			assertEquals("Random song created", toast());
			String kit = picker().getSelectedValue();
			kits.add(kit);
			assertEquals("GMkit".equals(kit) ? "Kick Long" : "Kick", engineInstruments()[0]);
			for (int p = 0; p < 4; p++) {
				// Every one of the four patterns must have a note beyond column 0.
				assertTrue(song().getPattern(p).getMaxSelectedCol() > 0);
			}
			assertArrayEquals(modelNotes(), engineNotes());
			assertGridShowsModel();
		}
		assertEquals(2, kits.size());
	}

	@Test
	public void deleteConfirmsASavedSongAndRefusesADemo() {
		writeSong("Old", "Electro");
		tap(view(open(), R.id.btn_load_song));
		DialogFragment d = open();
		tap(view(d, R.id.btn_del_song));
		// Cancelling the confirmation keeps the file and the song on show.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(songFile("Old").exists());
		assertEquals("Old", shown(d));
		tap(view(d, R.id.btn_del_song));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(songFile("Old").exists());
		assertEquals("Song Old deleted", toast());
		assertEquals("Untitled", JniWrapper.getSongName());
		assertArrayEquals(new short[] { -1 }, engineNotes());
		assertArrayEquals(new short[] { -1 }, modelNotes());
		// LAST_SONG is set to an empty string, not removed; the null default would show if it were
		// removed.
		assertEquals("", prefs().getString("LAST_SONG", null));
		assertEquals("DefaultSong", shown(d));
		// After the delete, DefaultSong is the only song, so previous stays on it.
		tap(view(d, R.id.btn_song_prev));
		assertEquals("DefaultSong", shown(d));
		Dialog last = latestDialog();
		tap(view(d, R.id.btn_del_song));
		assertEquals("A demo song cannot be deleted", toast());
		// Deleting a demo only shows a toast and opens no confirmation, so the newest dialog is
		// unchanged.
		assertSame(last, latestDialog());
	}

	@Test
	public void shareSendsTheSongFile() {
		writeSong("Mine", "GMkit");
		tap(view(open(), R.id.share_icon));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SEND that carries the song file as an XML stream through a
		// file Uri.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/xml", send.getType());
		assertEquals(Uri.fromFile(songFile("Mine")), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void notesReachEveryPatternOfASongOfAnyLength() {
		Song three = new Song(3);
		// 2 × 1620 + 90 + 1 = 3331 decodes to pattern 2, row 1, song column 1, which is part 0,
		// column 1. A three-pattern song must still reach its last pattern.
		three.updateNotes(new short[] { 2 * 1620 + 90 + 1, -1 });
		assertEquals(Pattern.CellState.SELECTED, three.getPattern(2).getState(0, 1, 1));
		Song five = new Song(5);
		five.getPattern(4).toogleState(0, 0);
		// Applying a list with only the terminator must clear the note in pattern 4 of a
		// five-pattern song.
		five.updateNotes(new short[] { -1 });
		assertEquals(Pattern.CellState.EMPTY, five.getPattern(4).getState(0, 0, 0));
	}

	@Test
	public void removingTheSelectedLastPatternSelectsTheNewLast() {
		Song song = new Song();
		song.setSelectedPatIdx(3);
		// Removing the selected last pattern moves the selection to the pattern that is now last,
		// index 2.
		song.removePattern(3);
		assertSame(song.getPattern(2), song.getSelectedPattern());
	}

	@Test
	public void startRestoresTheLastSongUnlessTurnedOff() {
		short[] keep = writeSong("Keep", "Electro");
		prefs().edit().putString("LAST_SONG", songFile("Keep").getAbsolutePath())
				.putBoolean("PREF_RESTORE_LAST_SONG", false).commit();
		// With restore turned off, the new activity starts an untitled, empty song on GMkit, even
		// though LAST_SONG names a file.
		restart();
		assertEquals("Untitled", JniWrapper.getSongName());
		assertArrayEquals(new short[] { -1 }, engineNotes());
		assertEquals("GMkit", picker().getSelectedValue());
		prefs().edit().putBoolean("PREF_RESTORE_LAST_SONG", true).commit();
		// With restore on, the next start loads Keep with its notes and its Electro kit.
		restart();
		assertArrayEquals(keep, modelNotes());
		assertGridShowsModel();
		assertEquals("Electro", picker().getSelectedValue());
		assertEquals("Kick", engineInstruments()[0]);
	}

	private DialogFragment open() {
		tap(R.id.tool_song);
		return dialog("DLG_SONG_SESSION");
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static View view(DialogFragment d, int id) {
		// Looks up views in the fragment's content view, not in the activity.
		return d.getView().findViewById(id);
	}

	private static String shown(DialogFragment d) {
		return ((TextView) view(d, R.id.txt_song_name)).getText().toString();
	}

	/** A fling of dx pixels in 40 ms. */
	private static void swipe(View v, float dx) {
		long t = SystemClock.uptimeMillis();
		// The fling is centred on x = 200. For dx = 200 it goes from 100 to 200 at 20 ms and to
		// 300 at 40 ms, all at y = 50.
		float x = 200 - dx / 2;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, 50, 0));
		// Lets the gesture's handlers run before the caller reads the song name.
		idle();
	}

	private static AlertDialog typeName(String name) {
		// The name prompt is expected to be the newest dialog. It is returned so a caller can
		// check that it stayed open after a refused name.
		AlertDialog prompt = (AlertDialog) latestDialog();
		((EditText) prompt.findViewById(R.id.txtSongName)).setText(name);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return prompt;
	}

	private static void answer(int button) {
		((AlertDialog) latestDialog()).getButton(button).performClick();
		idle();
	}

	private HorizontalPicker picker() {
		return (HorizontalPicker) activity.findViewById(R.id.instrument_picker);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	private Song song() {
		return ((BeatwaveApp) activity.getApplication()).getSong();
	}

	private void restart() {
		// Replaces both activity and grid, so helpers such as cellColor and draw(grid) use the new
		// screen.
		activity = Robolectric.buildActivity(BeatwaveActivity.class).setup().get();
		grid = (MatrixView) activity.findViewById(R.id.tone_matrix);
		idle();
	}

	private static File songFile(String name) {
		// Saved songs are kept under the external storage directory, one .h2song file per name.
		return new File(Environment.getExternalStorageDirectory(), "beatwave/user/data/songs/" + name + ".h2song");
	}

	/** Saves a song with two notes in each pattern, returns its notes; the engine is left at a new song. */
	private short[] writeSong(String name, String kit) {
		JniWrapper.newSong();
		// The song's kit fills engine slots 0 to 15 and the Kick-Snare kit fills slots 19 and 20,
		// the same slots the grid rows use.
		JniInterface.replace_instruments(0, 16, FileUtils.getDrumkitPath(activity, kit));
		JniInterface.replace_instruments(19, 2, FileUtils.getKickSnareDrumkit());
		for (int p = 0; p < 4; p++) {
			// Adds two notes to each of the four patterns, in rows p and 17, with columns varying
			// by p so the patterns differ.
			JniWrapper.addOrDeleteNotes(p, 89, new int[] { p, 17 }, new int[] { p + 1, 20 + p }, "", false);
		}
		JniWrapper.setSongName(name);
		File file = songFile(name);
		file.getParentFile().mkdirs();
		JniWrapper.saveSong(file.getPath());
		// Loading the file back gives the engine's own encoding, so callers compare against
		// exactly what a later load returns.
		short[] notes = JniWrapper.loadSong(file.getPath());
		// Resets the engine to a new song with the default kits, so the song only shows once a
		// test loads it.
		JniWrapper.newSong();
		JniInterface.replace_instruments(0, 16, FileUtils.getDefaultDrumkit());
		JniInterface.replace_instruments(19, 2, FileUtils.getKickSnareDrumkit());
		return notes;
	}

	private static short[] engineNotes() {
		String tmp = new File(Environment.getExternalStorageDirectory(), "engine.xml").getPath();
		JniWrapper.saveSong(tmp);
		// Saving to a scratch file and loading it back returns the engine's current notes in
		// encoded form.
		return JniWrapper.loadSong(tmp);
	}

	/** The model's notes, encoded as the engine gives them. */
	private short[] modelNotes() {
		List<Short> notes = new ArrayList<>();
		for (int p = 0; p < 4; p++) {
			for (int row = 0; row < 18; row++) {
				for (int col = 0; col < 90; col++) {
					// Walks each pattern's 90 song columns: col / 18 is the part and col % 18 the
					// column inside it. The notes come out ordered by pattern, row and column.
					if (song().getPattern(p).getState(col / 18, row, col % 18) == Pattern.CellState.SELECTED) {
						// For example, pattern 1, row 2, part 3, column 4 is song column 58, which
						// encodes as 1620 + 180 + 58 = 1858.
						notes.add((short) (p * 1620 + row * 90 + col));
					}
				}
			}
		}
		notes.add((short) -1);
		short[] result = new short[notes.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = notes.get(i);
		}
		return result;
	}

	/** Each cell of the part on screen is lit iff the model holds its note. */
	private void assertGridShowsModel() {
		// Compares part 0 of the selected pattern with the drawn grid.
		Pattern pattern = song().getSelectedPattern();
		Bitmap bitmap = draw(grid);
		float pitch = cellPitch();
		for (int row = 0; row < 18; row++) {
			for (int col = 0; col < 18; col++) {
				// Samples one third of the way into each cell, which lies inside the cell's shape.
				// A lit cell must have blue above 150.
				int pixel = bitmap.getPixel((int) (col * pitch + pitch / 3), (int) (row * pitch + pitch / 3));
				assertEquals("cell " + row + "," + col, pattern.getState(0, row, col) == Pattern.CellState.SELECTED,
						Color.blue(pixel) > 150);
			}
		}
	}
}
