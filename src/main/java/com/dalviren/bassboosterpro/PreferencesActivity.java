/*
 * Shows the settings screen and keeps each checkbox and spinner in step with one key in the
 * default SharedPreferences. onCreate finds the views, attaches this activity as their listener
 * and then restores each stored value. From then on, every toggle or selection writes its key at
 * once. After each checkbox change, onCheckedChanged also starts BassBoosterService and reruns
 * applyDependencies, which enables or shows the views that depend on other options. Some toggles
 * open a warning dialog whose own checkbox stores a "do not show again" flag. The reset menu item
 * sets every widget to its default value, and the widgets' listeners write those defaults into the
 * preferences.
 */
package com.dalviren.bassboosterpro;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.core.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class PreferencesActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
CompoundButton.OnCheckedChangeListener {
	private SharedPreferences preferences = null;
	private SharedPreferences.Editor editor = null;

	private CheckBox processCheckBox = null;
	private CheckBox iconCheckBox = null;
	private CheckBox startOnBootCheckBox = null;
	private CheckBox autoDetectCheckBox = null;
	private CheckBox forceBassBoostCheckBox = null;
	private CheckBox showDecimalCheckBox = null;
	private CheckBox ifNothingDetectedCheckBox = null;
	private CheckBox onCallPresetCheckBox = null;
	private CheckBox duringCallPresetCheckBox = null;
	private CheckBox checkbox_visualizer = null;
	
	private Spinner themeSpinner = null;
	private Spinner defaultPresetSpinner = null;
	private Spinner onCallPresetSpinner = null;
	private Spinner duringCallPresetSpinner = null;

	private Button buyProButton = null;

	private Resources res = null;

	@SuppressLint("CommitPrefEdits")
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferences);

		// Show the Up button in the action bar.
		setupActionBar();
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// A single editor is kept for the activity's lifetime and shared by every listener and the
		// warning dialogs, each of which calls apply after staging its value.
		editor = preferences.edit();

		res = getResources();

		processCheckBox = (CheckBox) findViewById(R.id.processCheckBox);
		iconCheckBox = (CheckBox) findViewById(R.id.iconCheckBox);
		forceBassBoostCheckBox = (CheckBox) findViewById(R.id.forceBassBoostCheckBox);
		startOnBootCheckBox = (CheckBox) findViewById(R.id.startOnBootCheckBox);
		autoDetectCheckBox = (CheckBox) findViewById(R.id.autoDetectCheckBox);
		ifNothingDetectedCheckBox = (CheckBox) findViewById(R.id.ifNothingDetectedCheckBox);
		onCallPresetCheckBox = (CheckBox) findViewById(R.id.onCallPresetCheckBox);
		duringCallPresetCheckBox = (CheckBox) findViewById(R.id.duringCallPresetCheckBox);
		showDecimalCheckBox = (CheckBox) findViewById(R.id.showDecimalCheckBox);
		checkbox_visualizer = (CheckBox) findViewById(R.id.checkbox_visualizer);
		
		defaultPresetSpinner = (Spinner) findViewById(R.id.defaultPresetSpinner);
		onCallPresetSpinner = (Spinner) findViewById(R.id.onCallPresetSpinner);
		duringCallPresetSpinner = (Spinner) findViewById(R.id.duringCallPresetSpinner);
		
		themeSpinner = (Spinner) findViewById(R.id.themeSpinner);
		
		buyProButton = (Button) findViewById(R.id.buyProButton);

		// The listeners are attached before the stored state is restored. So each setChecked below
		// that changes a box's state from the layout also runs onCheckedChanged. That call writes
		// the same value back, starts the service and can open a warning dialog, for example when
		// forced bass boost is stored as on.
		processCheckBox.setOnCheckedChangeListener(this);
		iconCheckBox.setOnCheckedChangeListener(this);
		forceBassBoostCheckBox.setOnCheckedChangeListener(this);
		startOnBootCheckBox.setOnCheckedChangeListener(this);
		autoDetectCheckBox.setOnCheckedChangeListener(this);
		showDecimalCheckBox.setOnCheckedChangeListener(this);
		ifNothingDetectedCheckBox.setOnCheckedChangeListener(this);
		onCallPresetCheckBox.setOnCheckedChangeListener(this);
		duringCallPresetCheckBox.setOnCheckedChangeListener(this);
		checkbox_visualizer.setOnCheckedChangeListener(this);
		
		defaultPresetSpinner.setOnItemSelectedListener(this);
		onCallPresetSpinner.setOnItemSelectedListener(this);
		duringCallPresetSpinner.setOnItemSelectedListener(this);
		themeSpinner.setOnItemSelectedListener(this);

		buyProButton.setOnClickListener(this);

		processCheckBox.setChecked(preferences.getBoolean("run_in_background", true));
		iconCheckBox.setChecked(preferences.getBoolean("show_status_icon", true));
		forceBassBoostCheckBox.setChecked(preferences.getBoolean("force_bass_boost_everywhere", false));
		startOnBootCheckBox.setChecked(preferences.getBoolean("auto_start_on_phone_boot", true));
		autoDetectCheckBox.setChecked(preferences.getBoolean("auto_detect_current_preset", true));
		ifNothingDetectedCheckBox.setChecked(preferences.getBoolean("if_no_preset_could_be_detected_then_switch_back", false));
		onCallPresetCheckBox.setChecked(preferences.getBoolean("change_eq_preset_on_call", false));
		duringCallPresetCheckBox.setChecked(preferences.getBoolean("change_eq_preset_during_call", false));
		showDecimalCheckBox.setChecked(preferences.getBoolean("use_decimal_precision_in_eq", true));
		checkbox_visualizer.setChecked(preferences.getBoolean("show_visualizer", false));

		// The list shows the built-in preset names first, followed by the saved custom presets. A
		// spinner position is therefore the same preset index that is stored as
		// equalizer_selected_preset_key.
		String[] presetsList = res.getStringArray(R.array.preset_array);
		ArrayAdapter<CharSequence> presetsAdapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item, new ArrayList<CharSequence>(Arrays.asList(presetsList)));


		// Custom names are stored under 1-based keys. With 2 saved presets this reads
		// equalizer_custom_values_key1_name and equalizer_custom_values_key2_name, and falls back
		// to "Custom Preset #1" and "Custom Preset #2" when a name is missing.
		for (int i = 0; i < preferences.getInt("number_of_saved_custom_presets", 0); i++) {
			presetsAdapter.add(preferences.getString("equalizer_custom_values_key" + String.valueOf(i + 1)
					+ "_name", "Custom Preset #" + (i + 1)));
		}

		presetsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		defaultPresetSpinner.setAdapter(presetsAdapter);
		// The stored value is a spinner position, and Const.NONE is the position used when nothing
		// was chosen. A spinner also reports its first selection to onItemSelected once it is laid
		// out, so the restored positions get written back.
		defaultPresetSpinner.setSelection(preferences.getInt("default_preset_to_switch_back_to", Const.NONE));
		
		// The three preset spinners share one adapter, so they always list the same entries in the
		// same order.
		onCallPresetSpinner.setAdapter(presetsAdapter);
		// Both call spinners default to the call presets' defaults, here and in the reset menu.
		onCallPresetSpinner.setSelection(preferences.getInt("preset_to_set_on_call", Const.DEFAULT_ONCALL_PRESET));
		
		duringCallPresetSpinner.setAdapter(presetsAdapter);
		duringCallPresetSpinner.setSelection(preferences.getInt("preset_to_set_during_call", Const.DEFAULT_DURINGCALL_PRESET));
		
		String[] themesList = res.getStringArray(R.array.themes_array);
		ArrayAdapter<CharSequence> themesAdapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item, themesList);
		themesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		themeSpinner.setAdapter(themesAdapter);
		// Restoring the theme also goes through onItemSelected, which sets
		// customization_update_needed each time the screen opens.
		themeSpinner.setSelection(preferences.getInt("key_app_theme", Const.THEME_DEFAULT));

		// This must run after the checkboxes are restored, because it reads their checked state.
		applyDependencies();
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		// The action bar only exists from API 11 on, so the Up button is only enabled there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buyProButton:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
					+ "com.dalviren.bassboosterpro")));
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		switch (v.getId()) {
		case R.id.processCheckBox:
			editor.putBoolean("run_in_background", isChecked).apply();
			
			// Turning background running off shows a warning, while for forced bass boost and the
			// call presets the warning comes when they are turned on. In every case the warning is
			// skipped once its "do not show" flag is set.
			if(!isChecked &&  !preferences.getBoolean("do_not_show_warning_for_background_process", false))
				showWarning(R.string.runInBackgroundWarning);
			
			break;
		case R.id.iconCheckBox:
			editor.putBoolean("show_status_icon", isChecked).apply();
			break;
		case R.id.forceBassBoostCheckBox:
			editor.putBoolean("force_bass_boost_everywhere", isChecked).apply();
			
			if(isChecked &&  !preferences.getBoolean("do_not_show_warning_for_force_bassboost", false))
				showWarning(R.string.forceBassBoostWarning);
			
			break;
		case R.id.startOnBootCheckBox:
			editor.putBoolean("auto_start_on_phone_boot", isChecked).apply();
			break;
		case R.id.autoDetectCheckBox:
			editor.putBoolean("auto_detect_current_preset", isChecked).apply();
			break;
		case R.id.ifNothingDetectedCheckBox:
			editor.putBoolean("if_no_preset_could_be_detected_then_switch_back", isChecked).apply();
			break;
		case R.id.onCallPresetCheckBox:
			editor.putBoolean("change_eq_preset_on_call", isChecked).apply();
			
			if(isChecked &&  !preferences.getBoolean("do_not_show_warning_for_on_call", false))
				showWarning(R.string.onCallWarning);
			
			break;
		case R.id.duringCallPresetCheckBox:
			editor.putBoolean("change_eq_preset_during_call", isChecked).apply();
			
			// The during-call option uses the same message and the same suppression flag as the
			// on-call option, so ticking "do not show" in either dialog silences both.
			if(isChecked &&  !preferences.getBoolean("do_not_show_warning_for_on_call", false))
				showWarning(R.string.onCallWarning);
			
			break;
		case R.id.checkbox_visualizer:
			// Turning the visualizer on or off also flags customization_update_needed, as a theme
			// change does.
			editor.putBoolean("show_visualizer", isChecked).putBoolean("customization_update_needed", true).apply();
			break;
		case R.id.showDecimalCheckBox:
			editor.putBoolean("use_decimal_precision_in_eq", isChecked).apply();
			break;
		}
		
		// This runs after every checkbox change, whichever box it was, so the service is started
		// or sent a new start request with the new values already applied.
		startService(new Intent(getApplicationContext(), BassBoosterService.class));
		
		applyDependencies();
	}
	
	/**
	 * Enables or disables views depending on current preferences
	 */
	private void applyDependencies(){
		// The fallback option and the default preset spinner can only be used while auto-detection
		// is on. The spinner's visibility depends only on the fallback box being checked, even
		// while that box is disabled.
		ifNothingDetectedCheckBox.setEnabled(autoDetectCheckBox.isChecked());
		defaultPresetSpinner.setEnabled(autoDetectCheckBox.isChecked());
		
		if(ifNothingDetectedCheckBox.isChecked())
			defaultPresetSpinner.setVisibility(View.VISIBLE);
		else
			defaultPresetSpinner.setVisibility(View.GONE);
		
		// Each call preset spinner is shown only while its own checkbox is checked.
		if(onCallPresetCheckBox.isChecked())
			onCallPresetSpinner.setVisibility(View.VISIBLE);
		else
			onCallPresetSpinner.setVisibility(View.GONE);
		
		if(duringCallPresetCheckBox.isChecked())
			duringCallPresetSpinner.setVisibility(View.VISIBLE);
		else
			duringCallPresetSpinner.setVisibility(View.GONE);
		
		// These last steps don't depend on any preference: decimal precision stays enabled, and
		// both separators and the buy button stay hidden.
		showDecimalCheckBox.setEnabled(true);
		findViewById(R.id.separator1).setVisibility(View.GONE);
		findViewById(R.id.separator2).setVisibility(View.GONE);

		buyProButton.setVisibility(View.GONE);
	}
	
	/**
	 * Shows a warning Dialog with a checkbox to stop showing this warning again
	 * @param messageResId the String ID of the message
	 */
	public void showWarning(final int messageResId){
		View dialogView = View.inflate(this, R.layout.dialog_checkbox, null);
		TextView textView = (TextView) dialogView.findViewById(R.id.dialogMessage);
		textView.setText(messageResId);
		
		// The dialog checkbox writes true or false each time it changes, so unticking it before
		// closing restores the warning.
		CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.dialogCheckbox);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String key;
				// The default branch covers runInBackgroundWarning and any other message id, which
				// all map to the background-process flag.
				switch (messageResId) {
				case R.string.forceBassBoostWarning:
					key = "do_not_show_warning_for_force_bassboost";
					break;
				case R.string.onCallWarning:
					key = "do_not_show_warning_for_on_call";
					break;
				default:
					key = "do_not_show_warning_for_background_process";
					break;
				}
				
				editor.putBoolean(key, isChecked).apply();
			}
		});
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.important);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setView(dialogView);
		
		dialog.setPositiveButton(res.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.settings_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean value = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Respond to the action bar's Up/Home button
			NavUtils.navigateUpFromSameTask(this);
			break;
		case R.id.menu_reset_settings:
			// Resetting works through the widgets: each setChecked or setSelection that changes a
			// value runs the same listener as a user change, and that listener writes the default
			// value to preferences. A changed checkbox also restarts the service and reruns
			// applyDependencies.
			processCheckBox.setChecked(true);
			iconCheckBox.setChecked(true);
			forceBassBoostCheckBox.setChecked(false);
			startOnBootCheckBox.setChecked(true);
			autoDetectCheckBox.setChecked(true);
			ifNothingDetectedCheckBox.setChecked(false);
			defaultPresetSpinner.setSelection(Const.NONE);
			onCallPresetCheckBox.setChecked(false);
			onCallPresetSpinner.setSelection(Const.DEFAULT_ONCALL_PRESET);
			duringCallPresetCheckBox.setChecked(false);
			duringCallPresetSpinner.setSelection(Const.DEFAULT_DURINGCALL_PRESET);
			showDecimalCheckBox.setChecked(true);
			checkbox_visualizer.setChecked(false);
			themeSpinner.setSelection(Const.THEME_DEFAULT);
			
			// The theme and visualizer defaults may have changed, so the appearance is flagged for
			// an update.
			editor.putBoolean("customization_update_needed", true).apply();
			editor.apply();
			break;
		default:
			value = super.onOptionsItemSelected(item);
			break;
		}
		return value;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch(parent.getId()){
		case R.id.defaultPresetSpinner:
			// Each preset spinner stores its list position as a preset index in the same numbering
			// as the adapter built in onCreate.
			editor.putInt("default_preset_to_switch_back_to", position).apply();
			break;
		case R.id.onCallPresetSpinner:
			editor.putInt("preset_to_set_on_call", position).apply();
			break;
		case R.id.duringCallPresetSpinner:
			editor.putInt("preset_to_set_during_call", position).apply();
			break;
		case R.id.themeSpinner:
			// A theme change stores the position and flags customization_update_needed so the new
			// theme is applied.
			editor.putBoolean("customization_update_needed", true).
			putInt("key_app_theme", position).apply();
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
