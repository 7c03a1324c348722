/*
 * Declares the audio engine's native functions as static methods and loads the native library
 * named "Beatwave" when the class is first initialized. Java code reaches the engine only through
 * these calls, passing paths, indices and arrays, and getting arrays, strings or flags back.
 */
package com.galverix.beatwave.jni;

import android.content.res.AssetManager;
import android.util.Log;

public class JniInterface {
	static {
		try {
			System.loadLibrary("Beatwave");
		} catch (Exception ex) {
			Log.e("Beatwave", "Cannot load library" + ex.toString());
		}
	}

	public static native void setup_beatwave(AssetManager asman,
			String cachedir, String libdir);

	public static native void close_beatwave();

	public static native short[] load_song(String path);

	public static native void start_song();

	public static native void stop_song();

	public static native void loop_song();

	public static native void rewind_song();

	public static native void fast_forward();

	public static native void export_song(String name, int sample_rate,
			int options);

	public static native void new_song();

	public static native boolean save_song(String path);

	public static native void load_drumkit(String name);

	public static native void install_drumkit(String path);

	public static native void add_or_delete_notes(int pat_idx, int col_count,
			int instrument, int[] rows, int[] cols);

	/**
	 * JniWrapper.addOrDeleteNotes calls this after adding 3 to each row index of 16 or more;
	 * rows[i] and cols[i] together name one note.
	 */
	public static native void add_or_delete_inotes(int pat_idx, int col_count,
			int[] rows, int cols[], boolean middleclick);

	public static native int get_tick_column();

	public static native int get_first_playing_pattern();

	public static native void change_song_mixer(String[] keys, float[] fx);

	public static native void change_instrument_mixer(int knob, String[] keys,
			float[] fx);

	public static native float[] get_song_mixer(String[] keys);

	public static native float[] get_instrument_mixer(int knob,
			String[] paramnames);

	public static native String[] get_lst_instruments(int pat);

	public static native String[] get_lst_drumkit();

	public static native String get_song_name();

	public static native void set_song_name(String name);

	public static native boolean is_song_modified();

	public static native void replace_instruments(int idx1, int idx2,
			String kitname);

	public static native void consume_event();

	public static native void stop_export_song();
}
