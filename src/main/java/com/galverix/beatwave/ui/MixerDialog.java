/*
 * Fills mixer_container with item_mixer rows: the song fader first, then one for each listed
 * instrument at its own index. Each fader reads its volume from JniWrapper once and scales it to
 * the bar, then writes it back on every progress change, so the bar and the engine share one 0..1
 * value.
 */
package com.galverix.beatwave.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galverix.beatwave.R;
import com.galverix.beatwave.jni.JniWrapper;

/**
 * Volume faders: one for the song, then one for each instrument of the list, each tied to the
 * instrument's own index. A fader starts at the engine's value and sets it at once when moved.
 */
public class MixerDialog extends DialogFragment {
    /**
     * The parameter names asked of the engine or sent to it; index 0 of each float array returned
     * or sent holds the volume.
     */
    private static final String[] VOLUME = { "volume" };
    /**
     * Marks the song fader. Instrument indices start at 0, so -1 cannot clash with one.
     */
    private static final int SONG = -1;
    private String[] instruments;

    /**
     * Android needs a public no-argument constructor to re-create the fragment; the list then
     * comes back from the arguments.
     */
    public MixerDialog() {
    }

    public MixerDialog(String[] instruments) {
        Bundle args = new Bundle();
        args.putStringArray("INSTRUMENTS", instruments);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instruments = getArguments().getStringArray("INSTRUMENTS");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dlg_mixer, container, false);
        getDialog().setTitle(R.string.dlg_mixer);
        LinearLayout faders = (LinearLayout) rootView.findViewById(R.id.mixer_container);
        addFader(inflater, faders, getString(R.string.mixer_song), SONG);
        for (int i = 0; i < instruments.length; i++) {
            // Slots named "New instrument" get no fader, and the others keep their own index i, so
            // a gap in the list is not closed up.
            if (!"New instrument".equals(instruments[i])) {
                addFader(inflater, faders, instruments[i], i);
            }
        }
        return rootView;
    }

    private void addFader(LayoutInflater inflater, LinearLayout faders, String name, final int idx) {
        View row = inflater.inflate(R.layout.item_mixer, faders, false);
        ((TextView) row.findViewById(R.id.mixer_name)).setText(name);
        SeekBar fader = (SeekBar) row.findViewById(R.id.mixer_fader);
        float volume = idx == SONG ? JniWrapper.getSongMixer(VOLUME)[0]
                : JniWrapper.getInstrumentMixer(idx, VOLUME)[0];
        // A volume of 0.75 on a bar whose max is 100 starts the bar at 75.
        fader.setProgress(Math.round(volume * fader.getMax()));
        // The listener is attached after setProgress, so setting the start value does not send it
        // back to the engine.
        fader.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The inverse of the scaling above, so progress 50 of 100 sends 0.5. fromUser is
                // not checked, so changes made in code are sent too.
                float[] fx = { progress / (float) seekBar.getMax() };
                if (idx == SONG) {
                    JniWrapper.changeSongMixer(VOLUME, fx);
                } else {
                    JniWrapper.changeInstrumentMixer(idx, VOLUME, fx);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        faders.addView(row);
    }
}
