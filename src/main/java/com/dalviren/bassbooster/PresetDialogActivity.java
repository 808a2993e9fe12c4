/*
 * Shows the equalizer presets, built-in titles from a string array followed by saved custom
 * presets, and applies the one tapped. A row's position is used directly as the preset id. It is
 * stored as the selected preset, its band gains are copied into preferences, and the service is
 * started and a refresh sent before the dialog closes.
 */
package com.dalviren.bassbooster;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalviren.bassboosterpro.Const;
import com.dalviren.bassboosterpro.PresetRetriever;
import com.dalviren.bassboosterpro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PresetDialogActivity extends AppCompatActivity {
	
	private ListView presetList = null;
	private SharedPreferences prefs = null;
	private PresetRetriever presets = null;
	private SharedPreferences.Editor editor = null;	

	/**
	 * Maps each title to its position so row ids stay stable. If a title appears twice, both rows
	 * get the id of its later position, because the map keeps the last value put.
	 */
	private class PresetAdapter extends ArrayAdapter<String> {
	    
		HashMap<String, Integer> positions = new HashMap<String, Integer>();
		
		public PresetAdapter(Context context, int textViewResourceId, List<String> objects) {
			super(context, textViewResourceId, objects);
			
			for(int i = 0; i< objects.size();i++){
				positions.put(objects.get(i), i);
			}
		}
		
		@Override
		public long getItemId(int position) {
	        return positions.get(getItem(position));
	    }
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_select_preset);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		presetList = (ListView)findViewById(R.id.presetsDialogListView);
		presets = new PresetRetriever(this);
		editor = prefs.edit();
		
		// Create presets list
		String[] presetTitlesArray = getResources().getStringArray(R.array.preset_array);
		
		ArrayList<String> presetTitles = new ArrayList<String>();
		
		for(int i=0;i<presetTitlesArray.length;i++){
			presetTitles.add(presetTitlesArray[i]);
		}
		
		// Load custom presets
		int numberOfCustomPresets = prefs.getInt("number_of_saved_custom_presets", 0);
		for(int i=0;i<numberOfCustomPresets;i++){
			presetTitles.add(prefs.getString("equalizer_custom_values_key" + String.valueOf(i+1) + "_name", "Custom Preset #"+(i+1)));
		}
		
		PresetAdapter adapter = new PresetAdapter(this, android.R.layout.simple_list_item_1, presetTitles);
	
		presetList.setAdapter(adapter);
		// Scrolls to the current preset, which lines up only if stored preset ids follow this
		// list's order.
		presetList.setSelection(prefs.getInt("equalizer_selected_preset_key", 0));
		
		presetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				int numberOfBands = prefs.getInt("number_of_eq_bands_key", 5);
				
				// The preset id is written even when the retriever returns no gains; in that case
				// the band values keep their old settings.
				editor.putInt("equalizer_selected_preset_key", position);
				ArrayList<Integer> presetGains = presets.getPresetValues(position, numberOfBands);

				if(presetGains != null){
					for(int i= 0;i<numberOfBands;i++){
						editor.putInt("equalizer_value_key"+i, presetGains.get(i));
					}
				}
				
				//Restore custom volume
				int customVolume = prefs.getInt("equalizer_custom_values_key"+(position-Const.NUMBER_OF_DEFAULT_PRESETS)+"_vol", -1);
				if(customVolume >= 0)
					((AudioManager)getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, customVolume, 0);
				
				// Applying before the service starts means the in-memory preferences already hold
				// the new values when it reads them.
				editor.apply();
				
				Intent i = new Intent(PresetDialogActivity.this, BassBoosterService.class);
				i.putExtra("appwidget", true);
				startService(i);
				
				PresetDialogActivity.this.sendBroadcast(new Intent("com.dalviren.bassbooster.REFRESH_ACTIVITY"));
				
				finish();
			}

		});
	
	}
}
