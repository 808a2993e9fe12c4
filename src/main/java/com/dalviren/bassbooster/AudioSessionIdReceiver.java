package com.dalviren.bassbooster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * onReceive has no body, so any broadcast delivered here has no effect.
 */
public class AudioSessionIdReceiver extends BroadcastReceiver {

	private static final String TAG = "AudioSessionIdReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
