/*
 * Reacts to phone-state broadcasts by snapshotting the equalizer preferences and writing a call
 * preset in their place, then restoring the snapshot on a later broadcast. All state lives in
 * default shared preferences: the equalizer_previous_* keys hold the snapshot, and
 * equalizer_previous_saved marks it as pending. Every broadcast that passes the opening gate ends
 * by starting BassBoosterService with the appwidget extra and sending a refresh broadcast.
 */
package com.dalviren.bassbooster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalviren.bassboosterpro.Const;
import com.dalviren.bassboosterpro.PresetRetriever;

import java.util.ArrayList;

/**
 * Swaps the equalizer preset when a call rings or goes off-hook. Any other broadcast restores the
 * state saved at ringing, or at off-hook for an outgoing call.
 */
public class CallReceiver extends BroadcastReceiver {
	
	private SharedPreferences prefs = null;
	private SharedPreferences.Editor editor = null;


	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Both fields are reassigned on every broadcast, so nothing carries over between calls
		// except what is stored in preferences.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		editor = prefs.edit();
		
		// With both call options off the receiver does nothing, not even the restore step. A
		// snapshot taken before both options were switched off therefore stays pending.
		if(intent == null ||
		  	(
		  		prefs.getBoolean("change_eq_preset_on_call", false) == false
				&&
		  		prefs.getBoolean("change_eq_preset_during_call", false) == false
		  	)
		  ){
			return;
		}

		String action = intent.getAction();

		Log.d("CallReceiver", "Intent received : "+action);
		
		int newPresetId = 0;
		ArrayList<Integer> presetGains = null;
		// The band count defaults to 5 and bounds every per-band key below, e.g.
		// equalizer_value_key0 through equalizer_value_key4.
		int numberOfBands = prefs.getInt("number_of_eq_bands_key", 5);

		if(action.equals("android.intent.action.PHONE_STATE") && intent.hasExtra("state") && intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_RINGING)){
				
			// A ring always takes a snapshot, even when only the during-call option is on. The
			// later OFFHOOK then finds a snapshot already saved and keeps it.
			editor.putBoolean("equalizer_previously_enabled", prefs.getBoolean("equalizer_enabled_key", false));
			editor.putInt("equalizer_previous_selected_preset", prefs.getInt("equalizer_selected_preset_key", 0));
			for(int i = 0;i<numberOfBands;i++){
				editor.putInt("equalizer_previous_values"+i, prefs.getInt("equalizer_value_key"+i, 0));
			}
			editor.putBoolean("equalizer_previous_saved", true);
			editor.apply();
				
			if(prefs.getBoolean("change_eq_preset_on_call", false)){
				newPresetId = prefs.getInt("preset_to_set_on_call", Const.DEFAULT_ONCALL_PRESET);
				
				presetGains = new PresetRetriever(context).getPresetValues(newPresetId, numberOfBands);
				
				// These chained apply calls also commit the snapshot and anything else queued
				// before them. Band gains written after them stay queued until the final apply. If
				// the preset has no values, only the enabled flag and preset id change.
				editor.putBoolean("equalizer_enabled_key", true).apply();
				editor.putInt("equalizer_selected_preset_key", newPresetId).apply();
				if(presetGains != null){
					for(int i= 0;i<numberOfBands;i++){
						editor.putInt("equalizer_value_key"+i, presetGains.get(i));
					}
				}
			}
			
		}else if(prefs.getBoolean("change_eq_preset_during_call", false) && action.equals("android.intent.action.PHONE_STATE") && intent.hasExtra("state") && intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
			// OFFHOOK applies the during-call preset only if that option is on. After ringing it takes
			// no new snapshot, so restore still returns to the state saved at ringing; an outgoing
			// call, which never rang, takes its snapshot here.
			if(!prefs.getBoolean("equalizer_previous_saved", false)){
				editor.putBoolean("equalizer_previously_enabled", prefs.getBoolean("equalizer_enabled_key", false));
				editor.putInt("equalizer_previous_selected_preset", prefs.getInt("equalizer_selected_preset_key", 0));
				for(int i = 0;i<numberOfBands;i++){
					editor.putInt("equalizer_previous_values"+i, prefs.getInt("equalizer_value_key"+i, 0));
				}
				editor.putBoolean("equalizer_previous_saved", true);
			}
			newPresetId = prefs.getInt("preset_to_set_during_call", Const.DEFAULT_DURINGCALL_PRESET);
			presetGains = new PresetRetriever(context).getPresetValues(newPresetId, numberOfBands);
			editor.putBoolean("equalizer_enabled_key", true).apply();
			editor.putInt("equalizer_selected_preset_key", newPresetId).apply();
			if(presetGains != null){
				for(int i= 0;i<numberOfBands;i++){
					editor.putInt("equalizer_value_key"+i, presetGains.get(i));
				}
			}
		}else if(prefs.getBoolean("equalizer_previous_saved", false)){
			// Any other action or state, IDLE included, restores the snapshot once. With none
			// saved, the current settings stay.
			editor.putBoolean("equalizer_previous_saved", false);
			// With only the on-call option on, OFFHOOK fails the branch above and lands here, so
			// answering a ringing call already restores the saved state. Missing snapshot keys
			// fall back to disabled, preset 0 and a gain of 0 for each band.
			editor.putBoolean("equalizer_enabled_key", prefs.getBoolean("equalizer_previously_enabled", false));
			editor.putInt("equalizer_selected_preset_key", prefs.getInt("equalizer_previous_selected_preset", 0));
			for(int i = 0;i<numberOfBands;i++){
				editor.putInt("equalizer_value_key"+i, prefs.getInt("equalizer_previous_values"+i, 0));
			}
		}
		// One apply covers whichever branch queued changes.
		editor.apply();
		
		// The service is started and the refresh sent after every broadcast that passed the gate,
		// even when no branch changed anything.
		Intent i = new Intent(context, BassBoosterService.class);
		i.putExtra("appwidget", true);
		context.startService(i);
		
		context.sendBroadcast(new Intent("com.dalviren.bassbooster.REFRESH_ACTIVITY"));	
	}

}
