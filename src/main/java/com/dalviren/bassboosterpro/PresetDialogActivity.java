/*
 * Shows a list of the built-in and custom presets and applies the one the user taps. The list is
 * built in the same order as PreferencesActivity uses, so a list position is the preset index. A
 * tap stores that index and the preset's band values, applies any volume saved with a custom
 * preset, and starts BassBoosterService. It then broadcasts a refresh and closes the activity.
 */
package com.dalviren.bassboosterpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PresetDialogActivity extends Activity {
	private ListView presetsDialogListView = null;
	private SharedPreferences preferences = null;
	private PresetRetriever presetRetriever = null;
	private SharedPreferences.Editor editor = null;
	int width = 0, height = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_select_preset);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		presetsDialogListView = (ListView) findViewById(R.id.presetsDialogListView);

		presetRetriever = new PresetRetriever(this);
		editor = preferences.edit();

		String[] presetsListTmp = getResources().getStringArray(R.array.preset_array);
		ArrayList<String> presetsList = new ArrayList<String>();

		for (int i = 0; i < presetsListTmp.length; i++) {
			presetsList.add(presetsListTmp[i]);
		}

		for (int i = 0; i < preferences.getInt("number_of_saved_custom_presets", 0); i++) {
			presetsList.add(preferences.getString("equalizer_custom_values_key" + String.valueOf(i + 1)
					+ "_name", "Custom Preset #" + (i + 1)));
		}

		StableArrayAdapter adapter = new StableArrayAdapter(this, android.R.layout.simple_list_item_1, presetsList);
		presetsDialogListView.setAdapter(adapter);
		// The list scrolls to the currently selected preset.
		presetsDialogListView.setSelection(preferences.getInt("equalizer_selected_preset_key", 0));

		presetsDialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				int numberOfBands = preferences.getInt("number_of_eq_bands_key", 5);
				editor.putInt("equalizer_selected_preset_key", position);
				ArrayList<Integer> currentPresetValues = presetRetriever.getPresetValues(position, numberOfBands);
				// If PresetRetriever returns no values, only the selected index changes and the
				// stored band values stay as they were.
				if (currentPresetValues != null) {
					for (int band = 0; band < numberOfBands; band++) {
						editor.putInt("equalizer_value_key" + String.valueOf(band), currentPresetValues.get(band));
					}
				}
				
				// This uses the same key scheme as CurrentMusicReceiver: position minus
				// Const.NUMBER_OF_DEFAULT_PRESETS, with -1 meaning no volume was saved.
				int volume = preferences.getInt("equalizer_custom_values_key"
						+ String.valueOf(position - Const.NUMBER_OF_DEFAULT_PRESETS) + "_vol", -1);
				if (volume >= 0) {
					AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
				}
				
				editor.apply();

				Intent serviceIntent = new Intent(PresetDialogActivity.this, BassBoosterService.class);
				serviceIntent.putExtra("appwidget", true);
				startService(serviceIntent);
				
				sendBroadcast(new Intent("com.dalviren.bassboosterpro.REFRESH_ACTIVITY"));

				finish();
			}
		});
	}

	/**
	 * Gives each entry an id taken from its name. With duplicate names, each copy gets the
	 * position of the last one: two entries both named "Rock" at positions 3 and 9 would both
	 * report id 9.
	 */
	private class StableArrayAdapter extends ArrayAdapter<String> {
		HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

		public StableArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			for (int i = 0; i < objects.size(); ++i) {
				mIdMap.put(objects.get(i), i);
			}
		}

		@Override
		public long getItemId(int position) {
			String item = getItem(position);
			// Every item was put into the map in the constructor, so the lookup finds a value for
			// each item the adapter was built with.
			return mIdMap.get(item);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}

}
