package com.galverix.beatwave.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

public class Commons {
	/**
	 * True when the storage permission is granted; otherwise asks the user for it and returns
	 * false, so the caller does nothing this time.
	 */
	public static boolean isStoragePermissionGranted(Activity activity) {
		if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
		return false;
	}
}
