package com.galverix.beatwave;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Host fix for Robolectric 4.18.1: listing an asset folder whose entries are folders returns
 * "GMkit/drumkit.xml" instead of "GMkit". Keeps each name up to its first '/', once.
 */
@Implements(value = AssetManager.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowAssetList extends ShadowArscAssetManager14 {
	@Implementation(minSdk = 30)
	protected static String[] nativeList(long ptr, String path) throws IOException {
		String[] names = ShadowArscAssetManager10.nativeList(ptr, path);
		// A null listing is passed through unchanged.
		if (names == null) {
			return null;
		}
		// The insertion-ordered set keeps the first-seen order and merges names from one folder:
		// "GMkit/drumkit.xml" and "GMkit/kick.wav" give a single "GMkit".
		Set<String> result = new LinkedHashSet<>();
		for (String name : names) {
			int slash = name.indexOf('/');
			result.add(slash < 0 ? name : name.substring(0, slash));
		}
		return result.toArray(new String[0]);
	}
}
