package com.galverix.beatwave.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils {
	public static List<String> getLstDemoSong(Context mContext) {
		try {
			AssetManager assetManager = mContext.getAssets();
			String[] ass = assetManager.list("data/" + Constants.BEATWAVE_DATA_DEMO_SONG);

			List<String> result = new ArrayList<String>();
			for (int i = 0; i < ass.length; i++) {
				if (ass[i].endsWith(Constants.SAVED_SONG_EXTENTION)) {
					result.add(Constants.INTERNAL_STORATE_DATA + "/" + Constants.BEATWAVE_DATA_DEMO_SONG + "/" + ass[i]);
				}
			}

			return result;
		} catch (Exception ex) {
			return new ArrayList<String>();
		}
	}

	/**
	 * Scans beatwave/user/data/songs for regular files ending in ".h2song" (case-sensitive),
	 * returning absolute paths; a missing folder gives an empty list, and if listFiles returns
	 * null the resulting exception is caught, passed to LogUtils.e and the empty list returned.
	 */
	public static List<String> getLstUserSongs() {
		List<String> res = new ArrayList<String>();
		try {
			File sdCard = Environment.getExternalStorageDirectory();
			File beatwaveSavedSongDir = new File(sdCard, Constants.EXTERNAL_STORATE_DATA + "/" + Constants.BEATWAVE_DATA_SONG);
			if (beatwaveSavedSongDir.exists()) {
				File[] files = beatwaveSavedSongDir.listFiles();
				for (File file : files) {
					if (file.isFile() && file.getName().endsWith(Constants.SAVED_SONG_EXTENTION)) {
						res.add(file.getAbsolutePath());
					}
				}
			}
		} catch (Exception ex) {
			LogUtils.e(ex.getMessage());
		}

		return res;
	}

	/**
	 * User songs come first, followed by demo songs.
	 */
	public static List<String> getLstSongs(Context mContext) {
		List<String> lstSongs = getLstUserSongs();
		lstSongs.addAll(getLstDemoSong(mContext));
		return lstSongs;
	}

	/**
	 * Always empty, so drumkit listing and lookup resolve only against assets.
	 */
	public static List<String> getLstUserDrumkits() {
		return new ArrayList<String>();
	}

	public static List<String> getLstSystemDrumkits(Context mContext) {
		try {
			AssetManager assetManager = mContext.getAssets();
			String[] ass = assetManager.list("data/" + Constants.BEATWAVE_DATA_DRUMKIT);

			List<String> result = new ArrayList<String>();
			for (int i = 0; i < ass.length; i++) {
				// Kick-Snare is not listed

				if (!Constants.BEATWAVE_DATA_KICKSNARE_DRUMKIT.equals(ass[i])) {

					String[] drumkitContents = assetManager.list("data/" + Constants.BEATWAVE_DATA_DRUMKIT + "/" + ass[i]);
					List<String> drumkitContent = Arrays.asList(drumkitContents);
					if (drumkitContent.contains(Constants.DRUMKIT_CONF)) {
						result.add(ass[i]);
					}

				}
			}

			return result;
		} catch (Exception ex) {
			return new ArrayList<String>();
		}
	}

	public static List<String> getLstUserInstruments() {
		return new ArrayList<String>();
	}

	/**
	 * Same scan as getLstSystemDrumkits but over data/instruments, also requiring drumkit.xml and
	 * skipping Kick-Snare.
	 */
	public static List<String> getLstSystemInstruments(Context mContext) {
		try {
			AssetManager assetManager = mContext.getAssets();
			String[] ass = assetManager.list("data/" + Constants.BEATWAVE_DATA_INSTRUMENTS);

			List<String> result = new ArrayList<String>();
			for (int i = 0; i < ass.length; i++) {
				// Kick-Snare is not listed

				if (!Constants.BEATWAVE_DATA_KICKSNARE_DRUMKIT.equals(ass[i])) {

					String[] drumkitContents = assetManager.list("data/" + Constants.BEATWAVE_DATA_INSTRUMENTS + "/" + ass[i]);
					List<String> drumkitContent = Arrays.asList(drumkitContents);
					if (drumkitContent.contains(Constants.DRUMKIT_CONF)) {
						result.add(ass[i]);
					}

				}
			}

			return result;
		} catch (Exception ex) {
			return new ArrayList<String>();
		}
	}

	public static List<String> getLstDrumkits(Context mContext) {
		List<String> lstDrumkits = getLstSystemDrumkits(mContext);
		lstDrumkits.addAll(getLstUserDrumkits());
		return lstDrumkits;
	}

	public static List<String> getLstInstruments(Context mContext) {
		List<String> lstInstruments = getLstSystemInstruments(mContext);
		lstInstruments.addAll(getLstUserInstruments());
		return lstInstruments;
	}

	public static String getDrumkitPath(Context mContext, String drumkitName) {
		List<String> drumkits;
		try {
			drumkits = getLstUserDrumkits();
			// Only system
			if (!drumkits.contains(drumkitName)) {
				if (getLstSystemDrumkits(mContext).contains(drumkitName)) {
					return Constants.INTERNAL_STORATE_DATA + "/" + Constants.BEATWAVE_DATA_DRUMKIT + "/" + drumkitName;
				}
			}
		} catch (Exception ex) {
			LogUtils.e(ex.getMessage());
		}
		return null;
	}

	public static String getDefaultDrumkit() {
		return Constants.INTERNAL_STORATE_DATA + "/" + Constants.BEATWAVE_DATA_DRUMKIT + "/" + Constants.DEFAULT_DRUMKIT;
	}

	public static String getKickSnareDrumkit() {
		return Constants.INTERNAL_STORATE_DATA + "/" + Constants.BEATWAVE_DATA_DRUMKIT + "/" + Constants.BEATWAVE_DATA_KICKSNARE_DRUMKIT;
	}

	/**
	 * Returns File.delete's result, false when nothing was removed; exceptions are not caught
	 * here.
	 */
	public static boolean deleteSong(String path) {
		File f = new File(path);
		return f.delete();
	}

	public static boolean checkSongExists(String songName) {
		try {
			File sdCard = Environment.getExternalStorageDirectory();
			File beatwaveSavedSongDir = new File(sdCard, Constants.EXTERNAL_STORATE_DATA + "/" + Constants.BEATWAVE_DATA_SONG);
			if (beatwaveSavedSongDir.exists()) {
				String songNameWithExt = songName;
				// Appending the extension only when missing makes "beat" and "beat.h2song" check
				// the same file.
				if (!songName.endsWith(Constants.SAVED_SONG_EXTENTION)) {
					songNameWithExt += Constants.SAVED_SONG_EXTENTION;
				}

				File savedSong = new File(beatwaveSavedSongDir, songNameWithExt);
				if (savedSong.exists())
					return true;
			}
		} catch (Exception ex) {
			LogUtils.e(ex.getMessage());
		}
		return false;
	}

	/**
	 * Creates the songs folder when absent so the caller can write to the returned path; unlike
	 * checkSongExists, no extension is added, so the caller passes the full file name, and any
	 * exception yields "".
	 */
	public static String getSongPath(String songName) {

		try {
			File sdCard = Environment.getExternalStorageDirectory();
			File beatwaveSavedSongDir = new File(sdCard, Constants.EXTERNAL_STORATE_DATA + "/" + Constants.BEATWAVE_DATA_SONG);
			if (!beatwaveSavedSongDir.exists()) {
				beatwaveSavedSongDir.mkdirs();
			}

			File savedSong = new File(beatwaveSavedSongDir, songName);
			return savedSong.getAbsolutePath();
		} catch (Exception ex) {
			LogUtils.e(ex.getMessage());
		}

		return "";
	}

	/**
	 * Only regular files directly under "beatwave" are considered; the name is lowercased first,
	 * so "Mix.WAV" matches, and the "user" subfolder is skipped by isFile.
	 */
	public static List<String> getLstExportedSongs() {
		List<String> res = new ArrayList<String>();
		try {
			File sdCard = Environment.getExternalStorageDirectory();
			File beatwaveDir = new File(sdCard, Constants.EXTERNAL_STORATE);
			if (beatwaveDir.exists()) {
				File[] files = beatwaveDir.listFiles();
				for (File file : files) {
					if (file.isFile() && file.getName().toLowerCase().endsWith(Constants.EXPORTED_SONG_EXTENTION)) {
						res.add(file.getAbsolutePath());
					}
				}
			}
		} catch (Exception ex) {
			LogUtils.e(ex.getMessage());
		}

		return res;
	}

	public static boolean checkExportedSongExists(String songName) {
		try {
			File sdCard = Environment.getExternalStorageDirectory();
			File beatwaveSavedSongDir = new File(sdCard, Constants.EXTERNAL_STORATE);
			if (beatwaveSavedSongDir.exists()) {
				String songNameWithExt = songName;
				// This extension test is case-sensitive, unlike the lowercased match in
				// getLstExportedSongs, so "Mix.WAV" gets ".wav" appended here.
				if (!songName.endsWith(Constants.EXPORTED_SONG_EXTENTION)) {
					songNameWithExt += Constants.EXPORTED_SONG_EXTENTION;
				}

				File savedSong = new File(beatwaveSavedSongDir, songNameWithExt);
				if (savedSong.exists())
					return true;
			}
		} catch (Exception ex) {
			LogUtils.e(ex.getMessage());
		}
		return false;
	}

}
