/*
 * Checks the mixer dialog against the engine's volume settings. Engine volumes are set before the
 * dialog opens, then read back as fader positions, changed through the faders, and checked again
 * after the dialog is closed and reopened. One fader step equals a volume of 0.01.
 */
package com.galverix.beatwave;

import static org.junit.Assert.assertEquals;

import android.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galverix.beatwave.jni.JniWrapper;

import org.junit.Test;

public class MixerTest extends AppTestBase {
	private static final String[] VOLUME = { "volume" };
	/**
	 * These are the engine instrument slots that get a mixer row, in display order: 0 to 15, then
	 * 19 and 20. Slots 16 to 18 have no row.
	 */
	private static final int[] SLOTS = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 19, 20 };

	@Test
	public void fadersFollowAndSetTheEngineVolumes() {
		for (int k = 0; k < SLOTS.length; k++) {
			// Slot k gets volume k/100, so the row at index k should show progress k. For example,
			// slot 19 is k = 16, with volume 0.16 and progress 16.
			JniWrapper.changeInstrumentMixer(SLOTS[k], VOLUME, new float[] { k / 100f });
		}
		ViewGroup faders = open();
		// Child 0 is the song's master fader. Each slot row follows it, so row k sits at child k +
		// 1.
		assertEquals(1 + SLOTS.length, faders.getChildCount());
		assertEquals(100, fader(faders, 0).getProgress());
		for (int k = 0; k < SLOTS.length; k++) {
			ViewGroup row = (ViewGroup) faders.getChildAt(k + 1);
			assertEquals(engineInstruments()[SLOTS[k]],
					((TextView) row.findViewById(R.id.mixer_name)).getText().toString());
			assertEquals(k, fader(faders, k + 1).getProgress());
			fader(faders, k + 1).setProgress(50 + k);
			// Moving a fader writes the engine right away. For example, progress 53 on row 3 gives
			// slot 3 a volume of 0.53.
			assertEquals((50 + k) / 100f, JniWrapper.getInstrumentMixer(SLOTS[k], VOLUME)[0], 1e-4f);
		}
		fader(faders, 0).setProgress(30);
		assertEquals(0.3f, JniWrapper.getSongMixer(VOLUME)[0], 1e-4f);
		// Slot 16 has no fader, so it must keep a volume of exactly 1.
		assertEquals(1f, JniWrapper.getInstrumentMixer(16, VOLUME)[0], 0f);

		((DialogFragment) dialog("DLG_MIXER")).dismiss();
		// Reopening builds the faders again from the engine, so they show the values set above.
		faders = open();
		assertEquals(30, fader(faders, 0).getProgress());
		for (int k = 0; k < SLOTS.length; k++) {
			assertEquals(50 + k, fader(faders, k + 1).getProgress());
		}
	}

	private ViewGroup open() {
		tap(R.id.tool_mixer);
		// Each open taps the mixer tool and returns the container that holds the master row and
		// one row per slot.
		return (ViewGroup) dialog("DLG_MIXER").getDialog().findViewById(R.id.mixer_container);
	}

	private static SeekBar fader(ViewGroup faders, int i) {
		return (SeekBar) faders.getChildAt(i).findViewById(R.id.mixer_fader);
	}
}
