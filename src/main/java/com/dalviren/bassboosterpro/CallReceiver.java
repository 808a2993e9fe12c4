package com.dalviren.bassboosterpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;

/**
 * Swaps equalizer settings on phone state. Ringing saves the current profile and may apply the
 * on-call preset. Off-hook may apply the during-call preset, saving the profile first for an
 * outgoing call. Anything else restores the saved profile.
 */
public class CallReceiver extends BroadcastReceiver {
	
	private static final String TAG = "CallReceiver";
	private SharedPreferences preferences = null;
	private SharedPreferences.Editor editor = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = preferences.edit();
		
		// Nothing happens unless at least one of the two call options is on.
		if (intent == null || (!preferences.getBoolean("change_eq_preset_on_call", false) && !preferences.getBoolean("change_eq_preset_during_call", false)))
			return;
		
		String action = intent.getAction();
		Log.d(TAG, "Intent received : " + action);
		// The band count bounds both the save and restore loops. If it changes between ringing and
		// idle, only the new count of bands is restored.
		int numberOfBands = preferences.getInt("number_of_eq_bands_key", 5);

		// Ringing
		if (action.equals("android.intent.action.PHONE_STATE") && intent.hasExtra(TelephonyManager.EXTRA_STATE) && intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING)) {

			// Store current profile preferences
			editor.putBoolean("equalizer_previously_enabled", preferences.getBoolean("equalizer_enabled_key", false));
			// An outgoing call goes straight to off-hook, which takes the snapshot then.
			editor.putInt("equalizer_previous_selected_preset", preferences.getInt("equalizer_selected_preset_key", 0));

			for (int i = 0; i < numberOfBands; i++)
				editor.putInt("equalizer_previous_values" + String.valueOf(i), preferences.getInt("equalizer_value_key" + String.valueOf(i), 0));

			editor.putBoolean("equalizer_previous_saved", true);
			editor.apply();
			
			// Apply call EQ
			if (preferences.getBoolean("change_eq_preset_on_call", false)) {

				// Preset 21 is used when no on-call preset was chosen.
				int onCallPreset = preferences.getInt("preset_to_set_on_call", Const.DEFAULT_ONCALL_PRESET);
				PresetRetriever presetRetriever = new PresetRetriever(context);
				ArrayList<Integer> gains = presetRetriever.getPresetValues(onCallPreset, numberOfBands);

				// Set EQ preferences
				editor.putBoolean("equalizer_enabled_key", true).apply();
				// These two are written immediately; the band values below wait for the final
				// apply. If gains is null, only the flag and preset index change. Otherwise gains
				// must hold at least numberOfBands values.
				editor.putInt("equalizer_selected_preset_key", onCallPreset).apply();

				// Set the band values of the preset
				if (gains != null)
					for (int i = 0; i < numberOfBands; i++)
						editor.putInt("equalizer_value_key" + String.valueOf(i), gains.get(i));
			}
		} else if (preferences.getBoolean("change_eq_preset_during_call", false) && action.equals("android.intent.action.PHONE_STATE") && intent.hasExtra(TelephonyManager.EXTRA_STATE) && intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(
				TelephonyManager.EXTRA_STATE_OFFHOOK)) {
			// Store current profile preferences, unless ringing already did
			if (!preferences.getBoolean("equalizer_previous_saved", false)) {
				editor.putBoolean("equalizer_previously_enabled", preferences.getBoolean("equalizer_enabled_key", false));
				editor.putInt("equalizer_previous_selected_preset", preferences.getInt("equalizer_selected_preset_key", 0));
				for (int i = 0; i < numberOfBands; i++)
					editor.putInt("equalizer_previous_values" + String.valueOf(i), preferences.getInt("equalizer_value_key" + String.valueOf(i), 0));
				editor.putBoolean("equalizer_previous_saved", true);
			}
			// Apply during call EQ
			int duringCallPreset = preferences.getInt("preset_to_set_during_call", Const.DEFAULT_DURINGCALL_PRESET);
			// The same preset lookup as for ringing, using the during-call preset (default 21).
			PresetRetriever presetRetriever = new PresetRetriever(context);
			ArrayList<Integer> gains = presetRetriever.getPresetValues(duringCallPreset, numberOfBands);

			// Set EQ preferences
			editor.putBoolean("equalizer_enabled_key", true).apply();
			editor.putInt("equalizer_selected_preset_key", duringCallPreset).apply();

			// Set the band values of the preset
			if (gains != null)
				for (int i = 0; i < numberOfBands; i++)
					editor.putInt("equalizer_value_key" + String.valueOf(i), gains.get(i));
		} else if (preferences.getBoolean("equalizer_previous_saved", false)) { // Idle
			// Restore EQ, once: with no saved profile the current one stays
			editor.putBoolean("equalizer_previous_saved", false);
			editor.putBoolean("equalizer_enabled_key", preferences.getBoolean("equalizer_previously_enabled", false));
			// This branch also handles off-hook when the during-call option is off, so answering
			// restores the saved profile.
			editor.putInt("equalizer_selected_preset_key", preferences.getInt("equalizer_previous_selected_preset", 0));

			for (int i = 0; i < numberOfBands; i++)
				editor.putInt("equalizer_value_key" + String.valueOf(i), preferences.getInt("equalizer_previous_values" + String.valueOf(i), 0));
		}
		// Commits the band values written above in a single apply.
		editor.apply();
		
		// Update service
		Intent serviceIntent = new Intent(context, BassBoosterService.class);
		serviceIntent.putExtra("appwidget", true);
		// Started only after the new values are applied, then the open activity is asked to
		// refresh.
		context.startService(serviceIntent);
		
		// Refresh the activity
		context.sendBroadcast(new Intent("com.dalviren.bassboosterpro.REFRESH_ACTIVITY"));
	}

}
