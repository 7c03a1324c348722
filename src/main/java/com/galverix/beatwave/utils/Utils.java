package com.galverix.beatwave.utils;

import android.content.SharedPreferences;

import com.galverix.beatwave.R;

public class Utils {
	/**
	 * Stores the value at once.
	 */
	public static void putBoolean(SharedPreferences pref, String key, boolean value) {
		pref.edit().putBoolean(key, value).commit();
	}

	/**
	 * Maps a stored shape value (Constants.SHAPE_*) to its drawable id; an unknown value gives the
	 * rounded square.
	 */
	public static int getShape(int shapeVal) {
		if (shapeVal == Constants.SHAPE_SQUARE) {
			return R.drawable.shape_square;
		} else if (shapeVal == Constants.SHAPE_CIRCLE) {
			return R.drawable.shape_circle;
		}
		return R.drawable.shape_rounded_square;
	}

	/**
	 * Maps a shape drawable id back to the stored value.
	 */
	public static int getShapeVal(int shape) {
		if (shape == R.drawable.shape_square) {
			return Constants.SHAPE_SQUARE;
		} else if (shape == R.drawable.shape_circle) {
			return Constants.SHAPE_CIRCLE;
		}
		return Constants.SHAPE_ROUNDED;
	}

	/**
	 * Fills the one placeholder (%s) of a message template.
	 */
	public static String getMessage(String template, String value) {
		return String.format(template, value);
	}
}
