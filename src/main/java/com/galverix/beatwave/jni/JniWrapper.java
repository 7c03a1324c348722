package com.galverix.beatwave.jni;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;

public class JniWrapper {
	private static Context appCtx;

	/**
	 * Set application's context
	 * 
	 * @param appCtx
	 */
	public static void setContext(final Context appCtx) {
		JniWrapper.appCtx = appCtx;
	}

	public static void setupBeatwave(final AssetManager asman,
			final String cachedir, final String libdir) {
		JniInterface.setup_beatwave(asman, cachedir, libdir);
	}

	public static void closeBeatwave() {
		JniInterface.close_beatwave();
	}

	public static short[] loadSong(final String path) {
		return JniInterface.load_song(path);
	}

	public static void startSong() {
		JniInterface.start_song();
	}

	public static void stopSong() {
		JniInterface.stop_song();
	}

	public static void loopSong() {
		JniInterface.loop_song();
	}

	public static void rewindSong() {
		JniInterface.rewind_song();
	}

	public static void fastForward() {
		JniInterface.fast_forward();
	}

	/**
	 * Export current song to WAV file
	 * 
	 * @param songName
	 * @param sampleRate
	 * @param sampleDepth
	 */
	public static boolean exportSong(final String songName,
			final int sampleRate, final int sampleDepth) {
		// false when the folder cannot be created and nothing is exported.
		boolean success = true;
		File beatwaveDir = new File(Environment.getExternalStorageDirectory(),
				"beatwave");
		if (!beatwaveDir.exists()) {
			success = beatwaveDir.mkdirs();
		}

		// The native export runs only when the folder exists or mkdirs succeeded.
		if (success) {
			String newSongName = songName;
			// The suffix check is case-sensitive, so "song.WAV" becomes "song.WAV.wav".
			if (!songName.endsWith(".wav")) {
				newSongName = songName + ".wav";
			}

			File song = new File(beatwaveDir, newSongName);
			JniInterface.export_song(song.getAbsolutePath(), sampleRate, sampleDepth);
		}

		return success;
	}

	public static void newSong() {
		JniInterface.new_song();
	}

	public static boolean saveSong(final String path) {
		return JniInterface.save_song(path);
	}

	public static void loadDrumkit(final String path) {
		JniInterface.load_drumkit(path);
	}

	public static void installDrumkit(final String path) {
		JniInterface.install_drumkit(path);
	}

	/**
	 * @param row_array
	 *            row indices of the notes
	 * @param col_array
	 *            column indices of the notes
	 * @param middleclick
	 *            passed on to the native engine together with the notes
	 * 
	 *            "row_array" and "col_array" have the same size. Each element
	 *            in this row_array and col_array composes a point in the
	 *            Pattern.
	 */

	public static void addOrDeleteNotes(final int seqId,
			final int maxSelectedCol, final int[] row_array,
			final int[] col_array, final String note, final boolean middleclick) {
		// Mutates the caller's row_array in place; calling twice on the same array shifts rows
		// twice. Example: row 16 becomes 19 and row 15 stays 15.
		for (int i = 0; i < row_array.length; i++) {
			// Rows from 16 upward are shifted by 3 for the native engine
			if (row_array[i] >= 16) {
				row_array[i] += 3;
			}
		}
		// The note string is not passed on; only positions and middleclick reach the native
		// engine.
		JniInterface.add_or_delete_inotes(seqId, maxSelectedCol, row_array,
				col_array, middleclick);
	}

	public static int getTickColumn() {
		return JniInterface.get_tick_column();
	}

	public static int getFirstPlayingPattern() {
		return JniInterface.get_first_playing_pattern();
	}

	public static void consumeEvent() {
		JniInterface.consume_event();
	}

	/**
	 * Called with an event name and value; only "EVENT_PROGRESS" is handled and the value is
	 * broadcast as the export progress. setContext must have run first or appCtx is null.
	 */
	public static void jniFireEvent(String arg, int v) {
		if ("EVENT_PROGRESS".equals(arg)) {
			Intent bintent = new Intent("com.galverix.beatwave.EVENT");
			bintent.putExtra("SUB_ACTION", "EXPORT_PROGRESS");
			bintent.putExtra("EXPORT_PROGRESS", v);
			appCtx.sendBroadcast(bintent);
		}
	}

	public static void changeSongMixer(String[] paramnames, float[] fx) {
		JniInterface.change_song_mixer(paramnames, fx);
	}

	public static void changeInstrumentMixer(int idx, String[] paramnames,
			float[] fx) {
		JniInterface.change_instrument_mixer(idx, paramnames, fx);
	}

	public static float[] getSongMixer(String[] paramnames) {
		return JniInterface.get_song_mixer(paramnames);
	}

	public static float[] getInstrumentMixer(int idx, String[] paramnames) {
		return JniInterface.get_instrument_mixer(idx, paramnames);
	}

	public static String[] getLstInstruments(int pat) {
		return JniInterface.get_lst_instruments(pat);
	}

	public static String[] getLstDrumkits() {
		return JniInterface.get_lst_drumkit();
	}

	public static String getSongName() {
		return JniInterface.get_song_name();
	}

	public static void setSongName(String str) {
		JniInterface.set_song_name(str);
	}
}
