/*
 * Android broadcast receiver that keeps the activity and matrix view passed to its constructor in
 * fields; its onReceive returns without reading the context or the broadcast intent.
 */
package com.galverix.beatwave.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galverix.beatwave.ui.BeatwaveActivity;
import com.galverix.beatwave.ui.MatrixView;

/**
 * Broadcast receiver class for Beatwave.
 *
 */
public class BeatwaveBroadcastReceiver extends BroadcastReceiver {

	private BeatwaveActivity activity;
	private MatrixView matrixView;

	public BeatwaveBroadcastReceiver(BeatwaveActivity activity, MatrixView matrixView) {
		this.activity = activity;
		this.matrixView = matrixView;
	}

	@Override
	public void onReceive(Context context, Intent broadcastIntent) {
	}
}
