package com.dalviren.bassbooster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;

import app.audio.core.UtilsKt;

/**
 * Hands the audio effect sessions that players open and close to the effects service.
 */
public class AudioSessionIdReceiver extends BroadcastReceiver {

	private static final String TAG = "AudioSessionIdReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A player's effect session opened or closed: the service saves it in the audio apps list.
		Intent serviceIntent = new Intent(context, BassBoosterService.class);
		serviceIntent.setAction("service");
		serviceIntent.putExtra("aa_package", intent.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME));
		serviceIntent.putExtra("aa_session_id", intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -4));
		serviceIntent.putExtra("aa_closed",
				AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION.equals(intent.getAction()));
		UtilsKt.startServiceSafely(context, serviceIntent, false);
	}
}
