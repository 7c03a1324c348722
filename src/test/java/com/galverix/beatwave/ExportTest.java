/*
 * Opens the export dialog from the toolbar and checks it end to end: the purchase gate, the file
 * name check, the WAV header written to the beatwave folder on external storage, the overwrite
 * question, the exported-songs tab with preview and share, and when closing the dialog restarts
 * the song. Purchases are faked through onInAppPurchaseFinished, media through Robolectric's
 * ShadowMediaPlayer, and time by idling the main looper.
 */
package com.galverix.beatwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.galverix.beatwave.jni.JniWrapper;
import com.google.android.gms.ads.purchase.InAppPurchaseResult;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;

public class ExportTest extends AppTestBase {
	/**
	 * The product id that must be bought before export works.
	 */
	private static final String SKU = "com.galverix.beatwave.export_song";
	/**
	 * The MediaPlayer the dialog creates, caught by the create listener that open() sets.
	 */
	private MediaPlayer player;

	@Test
	public void unpaidExportAsksForThePurchaseAndExportsNothing() {
		grantStorage();
		DialogFragment d = open();
		Button export = view(d, R.id.btn_export);
		tap(export);
		assertFalse(activity.isPurchased(SKU));
		// Without the purchase no file appears and the button keeps its label.
		assertEquals(0, dir().list().length);
		assertEquals(activity.getString(R.string.export), export.getText().toString());
	}

	@Test
	public void paidExportWritesTheWavAndAsksBeforeOverwriting() throws IOException {
		grantStorage();
		buy();
		DialogFragment d = open();
		EditText name = view(d, R.id.export_filename);
		Button export = view(d, R.id.btn_export);
		name.setText(" ");
		tap(export);
		// A blank name shakes the field once, shows a toast and writes nothing.
		assertEquals(1, shadowOf(name).getAnimations().size());
		assertEquals(activity.getString(R.string.export_file_name_required), ShadowToast.getTextOfLatestToast());
		assertEquals(0, dir().list().length);

		name.setText("beat");
		((Spinner) view(d, R.id.export_samplehz)).setSelection(0);
		((Spinner) view(d, R.id.export_sampledepth)).setSelection(0);
		tap(export);
		assertEquals(activity.getString(R.string.exporting), export.getText().toString());
		assertWav("beat.wav", 22050, 8);
		// After 1500 ms of app time the button shows the finished label.
		passTime(1500);
		assertEquals(activity.getString(R.string.export_finished), export.getText().toString());
		close(d);

		d = open();
		export = view(d, R.id.btn_export);
		((EditText) view(d, R.id.export_filename)).setText("beat");
		tap(export);
		// Declining the overwrite question keeps the old file, still at 22050 Hz and 8 bits.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(activity.getString(R.string.export), export.getText().toString());
		assertWav("beat.wav", 22050, 8);
		tap(export);
		// Accepting writes over the file, and the new dialog's untouched spinners give 44100 Hz
		// and 16 bits.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.exporting), export.getText().toString());
		assertWav("beat.wav", 44100, 16);
	}

	@Test
	public void exportThatCannotMakeItsFolderFreesTheDialogAgain() throws IOException {
		grantStorage();
		buy();
		File file = File.createTempFile("storage", "");
		// Points storage at a path under a plain file, so the beatwave folder cannot be made.
		ShadowEnvironment.setExternalStorageDirectory(new File(file, "sd").toPath());
		DialogFragment d = open();
		Button export = view(d, R.id.btn_export);
		tap(export);
		// The failed export puts the label back and lets the dialog be cancelled again.
		assertEquals(activity.getString(R.string.export), export.getText().toString());
		assertTrue(d.isCancelable());
	}

	@Test
	public void exportedTabListsTheWavsToPreviewAndShare() throws IOException {
		DialogFragment d = open();
		songs(d);
		assertEquals(View.VISIBLE, view(d, R.id.no_exported_song).getVisibility());
		close(d);
		// Only the two .wav files should be listed, not notes.txt.
		addSongs("a.wav", "b.wav", "notes.txt");
		// Starts the song, so the preview can be seen stopping it.
		tap(R.id.btn_start);

		d = open();
		ListView lv = songs(d);
		assertEquals(View.GONE, view(d, R.id.no_exported_song).getVisibility());
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>(Arrays.asList(
				name(row(lv, 0)), name(row(lv, 1)))));

		View play = row(lv, 0).findViewById(R.id.play_icon);
		tap(play);
		// Previewing stops the engine; -1 means no pattern is playing.
		assertEquals(-1, JniWrapper.getFirstPlayingPattern());
		assertTrue(player.isPlaying());
		assertEquals(DataSource.toDataSource((String) lv.getAdapter().getItem(0)),
				shadowOf(player).getDataSource());
		// After a pause and a resume, the player carries on from where it was, at or past 1000 ms.
		passTime(1000);
		tap(play);
		assertFalse(player.isPlaying());
		tap(play);
		assertTrue(player.isPlaying());
		assertTrue(player.getCurrentPosition() >= 1000);

		// Sharing wraps an ACTION_SEND of the file's URI, with type audio/wav, in a chooser.
		tap(row(lv, 1).findViewById(R.id.share_icon));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("audio/wav", send.getType());
		assertEquals(Uri.fromFile(new File((String) lv.getAdapter().getItem(1))),
				send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void closingRestartsThePlayingSongOnlyAfterAnExportOrAPreview() throws IOException {
		addSongs("a.wav");
		DialogFragment d = open();
		preview(d);
		close(d);
		// Nothing was playing before the preview, so closing starts nothing.
		assertEquals(-1, JniWrapper.getFirstPlayingPattern());

		tap(R.id.btn_start);
		passTime(1000);
		close(open());
		// Opening and closing without an export or a preview leaves the song playing; after 1000
		// ms its tick column has reached 8 or more.
		assertTrue(JniWrapper.getTickColumn() >= 8);

		d = open();
		preview(d);
		assertEquals(-1, JniWrapper.getFirstPlayingPattern());
		close(d);
		// The preview stopped the song, so closing the dialog starts it again.
		assertTrue(JniWrapper.getFirstPlayingPattern() >= 0);

		grantStorage();
		buy();
		passTime(1000);
		d = open();
		tap(view(d, R.id.btn_export));
		passTime(1500);
		// The export does not stop the song, which keeps advancing.
		assertTrue(JniWrapper.getTickColumn() >= 8);
		close(d);
		// After an export, closing sets the song back to column 0.
		assertEquals(0, JniWrapper.getTickColumn());
	}

	private void buy() {
		// Fakes a successful purchase of SKU, with RESPONSE_CODE 0 in its data.
		activity.onInAppPurchaseFinished(new InAppPurchaseResult() {
			public int getResultCode() {
				return Activity.RESULT_OK;
			}

			public String getProductId() {
				return SKU;
			}

			public Intent getPurchaseData() {
				return new Intent().putExtra("RESPONSE_CODE", 0);
			}

			public void finishPurchase() {
			}
		});
	}

	private DialogFragment open() {
		// Set before the tap, so the player made while the dialog opens is caught.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
		tap(R.id.tool_export);
		return dialog("DLG_EXPORT_SONG");
	}

	private static void close(DialogFragment d) {
		d.dismiss();
		idle();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T view(DialogFragment d, int id) {
		return (T) d.getDialog().findViewById(id);
	}

	private static void answer(int button) {
		AlertDialog ask = (AlertDialog) latestDialog();
		assertTrue(ask.isShowing());
		ask.getButton(button).performClick();
		idle();
	}

	private static File dir() {
		return new File(Environment.getExternalStorageDirectory(), "beatwave");
	}

	private static void addSongs(String... names) throws IOException {
		for (String name : names) {
			File f = new File(dir(), name);
			assertTrue(f.createNewFile());
			// Gives each file a 5000 ms duration with no preparation delay, so the shadow player
			// can play it.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
					new ShadowMediaPlayer.MediaInfo(5000, 0));
		}
	}

	private static ListView songs(DialogFragment d) {
		((TabHost) view(d, R.id.record_tabs)).getTabWidget().getChildAt(1).performClick();
		idle();
		return view(d, R.id.lst_songs);
	}

	private static void preview(DialogFragment d) {
		tap(row(songs(d), 0).findViewById(R.id.play_icon));
	}

	private static ViewGroup row(ListView lv, int i) {
		return (ViewGroup) lv.getChildAt(i);
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.song_name)).getText().toString();
	}

	/**
	 * Reads the 44-byte header of a canonical PCM WAV file: the RIFF tag at offset 0, WAVE and fmt
	 * at 8, data at 36, the sample rate at 24, the bits per sample at 34, and the data size at 40.
	 */
	private static void assertWav(String name, int rate, int bits) throws IOException {
		File f = new File(dir(), name);
		byte[] h = new byte[44];
		try (FileInputStream in = new FileInputStream(f)) {
			assertEquals(44, in.read(h));
		}
		ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFFWAVEfmt data", new String(h, 0, 4) + new String(h, 8, 8) + new String(h, 36, 4));
		assertEquals(rate, b.getInt(24));
		assertEquals(bits, b.getShort(34));
		// The data size plus the 44-byte header must equal the file length; for example, a header
		// saying 1000 data bytes fits a 1044-byte file.
		assertEquals(f.length(), 44 + b.getInt(40));
	}
}
