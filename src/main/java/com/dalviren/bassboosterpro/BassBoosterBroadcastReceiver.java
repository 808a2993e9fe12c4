/*
 * Starts the bass booster service when a broadcast arrives and the auto-start preference is on. If
 * the service is not set to run in the background, it is started again 30, 70 and 90 seconds after
 * the broadcast was handled, through handlers on the receiving thread.
 */
package com.dalviren.bassboosterpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.audio.core.BassBoostPrefs;
import app.audio.core.UtilsKt;

public class BassBoosterBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		BassBoostPrefs preferences = new BassBoostPrefs(context);
		
		// Auto start defaults to on and background running to off, so with no saved values the
		// service starts and the delayed restarts run.
		if (preferences.isAutoStartOnPhoneBoot()) {
			UtilsKt.startBassBoosterService(context, false);
			
			if (!preferences.isRunInBackground()) {
				
				// A Handler built with no looper uses the current thread's, which for onReceive is
				// the main thread; each delay counts from now, and the tasks run after this call
				// has returned.
				Handler handler30 = new Handler();
				handler30.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						UtilsKt.startBassBoosterService(context, false);
					}
				}, 30000);
				
				Handler handler70 = new Handler();
				handler70.postDelayed(new Runnable() {

					@Override
					public void run() {
						UtilsKt.startBassBoosterService(context, false);
					}
				}, 70000);
				
				Handler handler90 = new Handler();
				handler90.postDelayed(new Runnable() {

					@Override
					public void run() {
						UtilsKt.startBassBoosterService(context, false);
					}
				}, 90000);
			}
		}
	}
}
