/*
 * Holds the compile-time values shared across the app: grid drawing sizes and shape codes, default
 * song dimensions, song file names and extensions, event name strings, asset and external-storage
 * folder names, preference keys and in-app product IDs. FileUtils builds every asset and storage
 * path it returns by joining these folder names with "/".
 */
package com.galverix.beatwave.utils;

import android.graphics.Color;

import com.galverix.beatwave.R;

public class Constants {
	public final static int GRID_PADDING = 2;
	public final static int GRID_CELL_PADDING = 2;
	/**
	 * Color.rgb yields an opaque packed ARGB int, usable directly as a paint color.
	 */
	public final static int GRID_BACKGROUND_COLOR = Color.rgb(35, 35, 36);
	/**
	 * Shapes are plain int codes 0, 1 and 2, so any stored or passed shape value is compared
	 * against exactly these numbers.
	 */
	public final static int SHAPE_SQUARE = 0;
	public final static int SHAPE_ROUNDED = 1;
	public final static int SHAPE_CIRCLE = 2;

	public final static int DEF_TOTAL_ROWS = 18;
	public final static int DEF_TOTAL_COLS = 18;
	public final static int DEF_TOTAL_PATTERNS = 4;
	public final static int DEF_TOTAL_PARTS = 5;
	/**
	 * Unlike GRID_BACKGROUND_COLOR, this is a color resource ID, not an ARGB value, so it must be
	 * resolved through the app resources before drawing.
	 */
	public final static int DEFAULT_COLOR = R.color.cyan;
	public final static int DEFAULT_BPM_DELTA = 50;
	public final static int DEFAULT_EXPORT_HZ_POS = 1;
	public final static int DEFAULT_EXPORT_DEPTH_POS = 1;

	/**
	 * Both default names already end with the extensions below, so FileUtils' existence checks use
	 * them as they are without appending anything.
	 */
	public final static String DEFAULT_SAVED_SONG = "_savedSong.h2song";
	public final static String DEFAULT_EXPORTED_SONG = "_exportedSong.wav";
	/**
	 * Extensions include the leading dot; FileUtils matches them with endsWith and appends them to
	 * bare names, so "beat" becomes "beat.h2song".
	 */
	public final static String SAVED_SONG_EXTENTION = ".h2song";
	public final static String EXPORTED_SONG_EXTENTION = ".wav";
	/**
	 * Pattern string for a date formatter: year, month, day, then 24-hour time.
	 */
	public final static String FULL_DATETIME_FORMAT = "yyyyMMddHHmmss";

	public final static String BEATWAVE_DEFAULT_SONG = "DefaultSong.h2song";
	public final static String BEATWAVE_CUSTOM_EVENT = "com.galverix.beatwave.EVENT";

	public final static String EVENT_DRUMKIT_CHANGED = "DRUMKIT_CHANGED";
	public final static String EVENT_SONG_CHANGED = "SONG_CHANGED";
	public final static String EVENT_SONG_CHANGED_NOTES = "SONG_CHANGED_NOTES";
	public final static String EVENT_RANDOMIZE_NOTES = "RANDOMIZE_NOTES";
	public final static String EVENT_PLAY_SONG = "PLAY_SONG";
	public final static String EVENT_STOP_SONG = "STOP_SONG";
	public final static String EVENT_CHANGE_SHAPE = "CHANGE_SHAPE";
	public final static String EVENT_NEWSONG_SAVED = "NEWSONG_SAVED";
	public final static String EVENT_CHANGE_COLOR = "CHANGE_COLOR";
	public final static String EVENT_EXPORT_PROGRESS = "EXPORT_PROGRESS";
	public final static String EVENT_SUB_ACTION = "SUB_ACTION";
	public final static String EVENT_REDRAW_INSTRUMENT_LABEL = "REDRAW_INSTRU_LABEL";
	public final static String EVENT_SHOW_PURCHARSE_VIEW = "SHOW_PURCHARSE_VIEW";

	/**
	 * Folder names used in asset paths under "data/" and in storage paths under
	 * EXTERNAL_STORATE_DATA.
	 */
	public final static String BEATWAVE_DATA_INSTRUMENTS = "instruments";
	public final static String BEATWAVE_DATA_DRUMKIT = "drumkits";
	public final static String BEATWAVE_DATA_PLAYLIST = "playlists";
	public final static String BEATWAVE_DATA_IMG = "img";
	public final static String BEATWAVE_DATA_DEMO_SONG = "demo_songs";
	public final static String BEATWAVE_DATA_SONG = "songs";
	public final static String BEATWAVE_DATA_PATTERN = "patterns";
	/**
	 * Compared by exact string against asset folder names so FileUtils can keep this kit out of
	 * the drumkit and instrument listings.
	 */
	public final static String BEATWAVE_DATA_KICKSNARE_DRUMKIT = "Kick-Snare";

	/**
	 * Marker file: an asset folder counts as a drumkit or instrument only if this file sits
	 * directly inside it.
	 */
	public final static String DRUMKIT_CONF = "drumkit.xml";
	public final static String USER_HYDROGEN_CONF = "hydrogen.conf";
	public final static String SYSTEM_HYDROGEN_CONF = "hydrogen.default.conf";

	public final static String DEFAULT_DRUMKIT = "GMkit";
	/**
	 * A URI-style prefix rather than a filesystem path; FileUtils returns asset locations as
	 * strings starting with it.
	 */
	public final static String INTERNAL_STORATE_DATA = "file://android_asset/data";
	public final static String EXTERNAL_STORATE = "beatwave";
	/**
	 * Resolves to "beatwave/user/data", relative to the external storage root; saved songs go in
	 * its "songs" subfolder, while exported WAV files sit directly in "beatwave".
	 */
	public final static String EXTERNAL_STORATE_DATA = EXTERNAL_STORATE + "/user/data";

	public final static boolean isDeveloperMode = false;

	// get from setting
	public final static String PREF_KEY_SHAPE = "PREF_SHAPE";
	public final static String PREF_KEY_COLOR = "PREF_COLOR";
	public final static String PREF_KEY_RESTORE_LAST_SONG = "PREF_RESTORE_LAST_SONG";
	public final static String PREF_KEY_PLAY_ON_TOUCH = "PREF_PLAY_ON_TOUCH";
	public final static String PREF_KEY_DRAW_INSTRUMENT_LABEL = "DRAW_INSTRUMENT_LABEL";
	public final static String PREF_KEY_LAST_SONG = "LAST_SONG";

	// Donation
	public final static String SKU_10_USD = "com.galverix.beatwave.donate.ten_dolar";
	public final static String SKU_2_USD = "com.galverix.beatwave.donate.two_dolar";
	public final static String SKU_5_USD = "com.galverix.beatwave.donate.five_dolar";
	public final static String SKU_20_USD = "com.galverix.beatwave.donate.twenty_dolar";
	public final static String SKU_50_USD = "com.galverix.beatwave.donate.fifty_dolar";

	public static final String SKU_INSTRUMENT = "com.galverix.beatwave.instrunment";
	public static final String SKU_NO_ADS = "com.galverix.beatwave.noads";
	public static final String SKU_EXPORT_SONG = "com.galverix.beatwave.export_song";

	/**
	 * Both lists run from largest to smallest donation; SKU_FULL omits the 2 USD product that
	 * SKU_FREE_ADS includes.
	 */
	public final static String SKU_FULL[] = { SKU_50_USD, SKU_20_USD, SKU_10_USD, SKU_5_USD };
	public final static String SKU_FREE_ADS[] = { SKU_50_USD, SKU_20_USD, SKU_10_USD, SKU_5_USD, SKU_2_USD };
}
