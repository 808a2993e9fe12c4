package com.dalviren.bassboosterpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

/**
 * Starts the effects service on the incoming broadcast when auto start is on.
 */
public class BassBoosterBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Both options default to true, so with no saved values the service starts once and the
		// delayed restarts are skipped.
		if (preferences.getBoolean("auto_start_on_phone_boot", true)) {
			Intent bbService = new Intent(context, BassBoosterService.class);
			context.startService(bbService);
			
			// With background running off, the service is started again 30, 70 and 90 seconds
			// later. The handlers post to the thread that runs onReceive.
			if (!preferences.getBoolean("run_in_background", true)) {
				
				Handler handler30 = new Handler();
				handler30.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						Intent bb = new Intent(context, BassBoosterService.class);
						context.startService(bb);
					}
				}, 30000);
				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						Intent bb = new Intent(context, BassBoosterService.class);
						context.startService(bb);
					}
				}, 70000);
				
				Handler handler90 = new Handler();
				handler90.postDelayed(new Runnable() {

					@Override
					public void run() {
						Intent bb = new Intent(context, BassBoosterService.class);
						context.startService(bb);
					}
				}, 90000);
			}
		}
	}
}
