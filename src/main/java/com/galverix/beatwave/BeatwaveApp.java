package com.galverix.beatwave;

import android.app.Application;
import android.os.Environment;

import com.galverix.beatwave.jni.JniWrapper;
import com.galverix.beatwave.model.Song;
import com.galverix.beatwave.utils.Constants;

import java.io.File;

public class BeatwaveApp extends Application {

	private Song song;

	@Override
	public void onCreate() {
		super.onCreate();
		// Four patterns, matching the count that updateNotes fills from native note data.
		song = new Song(Constants.DEF_TOTAL_PATTERNS);
		// Set application context
		JniWrapper.setContext(getApplicationContext());
		
		// Create default directory
		File beatwaveDir = new File(Environment.getExternalStorageDirectory(),
				"beatwave");
		// Creates the folder that exportSong writes WAV files into; a failed mkdirs is ignored
		// here.
		if (!beatwaveDir.exists()) {
			beatwaveDir.mkdirs();
		}
	}

	/**
	 * @return the song
	 */
	public Song getSong() {
		return song;
	}

}
