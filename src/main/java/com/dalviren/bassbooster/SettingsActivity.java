/*
 * Shows a settings screen whose check boxes and spinners mirror values in the default
 * SharedPreferences and write each change straight back. onCreate binds the views, fills the
 * spinners, loads the stored values and only then attaches listeners, so loading does not fire the
 * check-box handler; onResume reloads the values each time the screen returns. A box change goes
 * through onCheckedChanged, which stores the value, may ask for a runtime permission or show a
 * warning dialog, starts BassBoosterService and recomputes which views are shown. Permission
 * answers arrive in onRequestPermissionsResult, and spinner choices arrive in onItemSelected.
 */
package com.dalviren.bassbooster;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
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

import app.audio.AppHelper;
import com.dalviren.bassboosterpro.Const;
import com.dalviren.bassboosterpro.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The activity registers itself as the listener for every box and spinner, so both callbacks tell
 * their sources apart by view id.
 */
public class SettingsActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener {

    private SharedPreferences preferences = null;
    /**
     * One editor is created in onCreate and shared by every handler; each apply() writes whatever
     * puts are pending on it at that moment.
     */
    private SharedPreferences.Editor preferencesEditor = null;


    private CheckBox processCheckBox = null;
    private CheckBox iconCheckBox = null;
    private CheckBox startOnBootCheckBox = null;
    private CheckBox autoDetectCheckBox = null;
    private CheckBox forceBassBoostCheckBox = null;
    private CheckBox ifNothingDetectedCheckBox = null;
    private CheckBox onCallPresetCheckBox = null;
    private CheckBox duringCallPresetCheckBox = null;

    private CheckBox visualizerCheckBox = null;

    private CheckBox neverAttachOnGlobalCheckBox = null;

    private Spinner themeSpinner = null;

    private Spinner defaultPresetSpinner = null;
    private Spinner onCallPresetSpinner = null;
    private Spinner duringCallPresetSpinner = null;

    private Button buyProButton = null;

    private Resources resources = null;

    /**
     * Counts theme spinner callbacks since the activity was created and is never reset, so only
     * the very first callback is treated as a restore rather than a user choice.
     */
    private int themeSelectionCount = 0;

    /**
     * Builds a modal notice with a "do not show again" box; the caller checks the matching flag
     * before calling, so this method never reads the flag itself.
     */
    private void showWarningDialog(final int messageResId) {

        View checkBoxView = View.inflate(this, R.layout.dialog_checkbox, null);
        ((TextView) checkBoxView.findViewById(R.id.dialogMessage)).setText(messageResId);
        ((CheckBox) checkBoxView.findViewById(R.id.dialogCheckbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String doNotShowAgainType;
                // The key is chosen from the message id, so the on-call and during-call boxes,
                // which both pass onCallWarning, share one flag, and the run-in-background message
                // falls through to the default key.
                switch (messageResId) {
                    case R.string.forceBassBoostWarning:
                        doNotShowAgainType = "do_not_show_warning_for_force_bassboost";
                        break;
                    case R.string.onCallWarning:
                        doNotShowAgainType = "do_not_show_warning_for_on_call";
                        break;
                    default:
                        doNotShowAgainType = "do_not_show_warning_for_background_process";
                        break;
                }
                // The flag is stored the moment the box is ticked or unticked, before the dialog
                // is closed, so dismissing by any means keeps the last choice.
                preferencesEditor.putBoolean(doNotShowAgainType, isChecked).apply();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.important);
        builder.setIcon(R.drawable.ic_warning_white_24dp);
        builder.setView(checkBoxView);
        builder.setPositiveButton(resources.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * The defaults used here must match the values set by the reset menu item, or a reset and a
     * fresh install would show different states. When called from onResume the listeners are
     * already attached, and setChecked fires onCheckedChanged only for boxes whose state actually
     * changes.
     */
    private void loadPreferenceValues() {

        processCheckBox.setChecked(
                preferences.getBoolean("run_in_background", false));
        iconCheckBox.setChecked(
                preferences.getBoolean("show_status_icon", true));
        forceBassBoostCheckBox.setChecked(
                preferences.getBoolean("force_bass_boost_everywhere", false));
        startOnBootCheckBox.setChecked(
                preferences.getBoolean("auto_start_on_phone_boot", true));
        autoDetectCheckBox.setChecked(
                preferences.getBoolean("auto_detect_current_preset", false));
        ifNothingDetectedCheckBox.setChecked(
                preferences.getBoolean("if_no_preset_could_be_detected_then_switch_back", false));
        onCallPresetCheckBox.setChecked(
                preferences.getBoolean("change_eq_preset_on_call", false));
        duringCallPresetCheckBox.setChecked(
                preferences.getBoolean("change_eq_preset_during_call", false));
        visualizerCheckBox.setChecked(
                preferences.getBoolean("show_visualizer", false));

        neverAttachOnGlobalCheckBox.setChecked(
                preferences.getBoolean("KEY_NEVER_GO_GLOBAL", false));

        // Spinner positions are stored as adapter indexes, so a saved index of a custom preset
        // points past the built-in entries of preset_array.
        themeSpinner.setSelection(preferences.getInt("key_app_theme", 0));
        defaultPresetSpinner.setSelection(preferences.getInt("default_preset_to_switch_back_to", 0));
        onCallPresetSpinner.setSelection(preferences.getInt("preset_to_set_on_call", Const.DEFAULT_ONCALL_PRESET));
        duringCallPresetSpinner.setSelection(preferences.getInt("preset_to_set_during_call", Const.DEFAULT_DURINGCALL_PRESET));
    }

    /**
     * Recomputes enabled state and visibility from the current box states and the compatibility
     * flag; it runs after every box change, on create and on resume.
     */
    private void updateViewVisibility() {

        ifNothingDetectedCheckBox.setEnabled(autoDetectCheckBox.isChecked());
        defaultPresetSpinner.setEnabled(autoDetectCheckBox.isChecked());

        // Visibility follows ifNothingDetectedCheckBox alone, so with auto-detect off a previously
        // ticked fallback box leaves the spinner shown but disabled.
        if (ifNothingDetectedCheckBox.isChecked())
            defaultPresetSpinner.setVisibility(View.VISIBLE);
        else defaultPresetSpinner.setVisibility(View.GONE);

        if (onCallPresetCheckBox.isChecked())
            onCallPresetSpinner.setVisibility(View.VISIBLE);
        else onCallPresetSpinner.setVisibility(View.GONE);

        if (duringCallPresetCheckBox.isChecked())
            duringCallPresetSpinner.setVisibility(View.VISIBLE);
        else duringCallPresetSpinner.setVisibility(View.GONE);

        // The separator and the buy button are hidden on every pass, whatever the other settings
        // hold.
        findViewById(R.id.separator1).setVisibility(View.GONE);
        buyProButton.setVisibility(View.GONE);

        // compatibility_mode is only read in this class; onResume calls this method, so the value
        // is re-read each time the screen returns to the foreground.
        if (preferences.getBoolean("compatibility_mode", false)){
            onCallPresetCheckBox.setVisibility(View.GONE);
            onCallPresetSpinner.setVisibility(View.GONE);
            duringCallPresetCheckBox.setVisibility(View.GONE);
            duringCallPresetSpinner.setVisibility(View.GONE);

            // The never-go-global box is the only view shown solely in compatibility mode.
            neverAttachOnGlobalCheckBox.setVisibility(View.VISIBLE);

        }  else {
            // The boxes come back after compatibility mode is turned off; their spinners follow
            // the boxes above.
            onCallPresetCheckBox.setVisibility(View.VISIBLE);
            duringCallPresetCheckBox.setVisibility(View.VISIBLE);

            neverAttachOnGlobalCheckBox.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {

        // The listener fires on every real state change, including setChecked calls made by this
        // class during reset, reload and permission handling, so each branch must tolerate
        // code-driven changes.
        switch (view.getId()) {
            case R.id.processCheckBox:
                // The stored value is compared before the put below overwrites it; a reload from
                // onResume sets the box to the stored value, so the two match and no event is
                // tracked.
                if (preferences.getBoolean("run_in_background", false)
                        != isChecked)
                    BassBoosterApplication.trackEvent("UI - Settings", "settings_update_" +
                            (isChecked ? "enabled": "disabled"));
                preferencesEditor.putBoolean("run_in_background", isChecked).apply();
                // Unlike the force option, this warning appears both when the box is ticked and
                // when it is unticked, until its flag is set.
                if (!preferences.getBoolean("do_not_show_warning_for_background_process", false))
                    showWarningDialog(R.string.runInBackgroundWarning);
                break;
            case R.id.iconCheckBox:

                if (preferences.getBoolean("show_status_icon", true)
                        != isChecked)
                    BassBoosterApplication.trackEvent("UI - Settings", "settings_statusicon_" +
                            (isChecked ? "enabled": "disabled"));

                preferencesEditor.putBoolean("show_status_icon", isChecked).apply();
                break;
            case R.id.forceBassBoostCheckBox:
                if (preferences.getBoolean("force_bass_boost_everywhere", false)
                        != isChecked)
                    BassBoosterApplication.trackEvent("UI - Settings", "settings_force_" +
                            (isChecked ? "enabled": "disabled"));
                preferencesEditor.putBoolean("force_bass_boost_everywhere", isChecked).apply();
                if (isChecked)
                    if (!preferences.getBoolean("do_not_show_warning_for_force_bassboost", false))
                        showWarningDialog(R.string.forceBassBoostWarning);
                break;
            case R.id.startOnBootCheckBox:
                preferencesEditor.putBoolean("auto_start_on_phone_boot", isChecked).apply();
                break;
            case R.id.autoDetectCheckBox:

                // Below JELLY_BEAN the value is stored directly with no permission check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    if (isChecked &&
                            ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                        // Nothing is stored here and the box stays ticked; the choice is written
                        // only when the answer reaches onRequestPermissionsResult with code 1.
                        ActivityCompat.requestPermissions(this,
                                new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                                1);
                    } else preferencesEditor.putBoolean("auto_detect_current_preset", isChecked).apply();

                } else preferencesEditor.putBoolean("auto_detect_current_preset", isChecked).apply();

                break;
            case R.id.ifNothingDetectedCheckBox:
                preferencesEditor.putBoolean("if_no_preset_could_be_detected_then_switch_back", isChecked).apply();
                break;
            case R.id.onCallPresetCheckBox:

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    if (isChecked &&
                            ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(this,
                                new String[] { Manifest.permission.READ_PHONE_STATE },
                                3);
                        // Unticking re-enters this method with false, which stores false, starts
                        // the service again and refreshes visibility; after granting, the user has
                        // to tick the box again.
                        onCallPresetCheckBox.setChecked(false);
                    } else {
                        preferencesEditor.putBoolean("change_eq_preset_on_call", isChecked).apply();
                        if (isChecked)
                            if (!preferences.getBoolean("do_not_show_warning_for_on_call", false))
                                showWarningDialog(R.string.onCallWarning);
                    }

                } else {
                    preferencesEditor.putBoolean("change_eq_preset_on_call", isChecked).apply();
                    if (isChecked)
                        if (!preferences.getBoolean("do_not_show_warning_for_on_call", false))
                            showWarningDialog(R.string.onCallWarning);
                }

                break;
            case R.id.duringCallPresetCheckBox:

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    if (isChecked &&
                            ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(this,
                                new String[] { Manifest.permission.READ_PHONE_STATE },
                                3);
                        duringCallPresetCheckBox.setChecked(false);

                    } else {
                        // This option shows the same onCallWarning message and checks the same
                        // flag as the on-call option, so dismissing it for one silences it for
                        // both.
                        preferencesEditor.putBoolean("change_eq_preset_during_call", isChecked).apply();
                        if (isChecked)
                            if (!preferences.getBoolean("do_not_show_warning_for_on_call", false))
                                showWarningDialog(R.string.onCallWarning);
                    }

                } else {
                    preferencesEditor.putBoolean("change_eq_preset_during_call", isChecked).apply();
                    if (isChecked)
                        if (!preferences.getBoolean("do_not_show_warning_for_on_call", false))
                            showWarningDialog(R.string.onCallWarning);
                }
                break;
            case R.id.checkbox_visualizer:
                // Besides the visualizer flag, customization_update_needed is set to true; if
                // RECORD_AUDIO is missing, both writes wait for code 2 in
                // onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    if (isChecked &&
                            ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                2);
                    } else preferencesEditor.putBoolean("show_visualizer", isChecked)
                            .putBoolean("customization_update_needed", true).apply();

                } else preferencesEditor.putBoolean("show_visualizer", isChecked)
                        .putBoolean("customization_update_needed", true).apply();

                break;

            case R.id.checkbox_never_attach_on_global:
                // This option writes no tracking event, warning or permission request.
                preferencesEditor.putBoolean("KEY_NEVER_GO_GLOBAL", isChecked).apply();
                break;
        }

        // A start intent is sent after every box change, including ones whose branch stored
        // nothing because a permission request is pending.
        startService(new Intent(getApplicationContext(), BassBoosterService.class));

        // This runs last so that visibility reflects the box states as they stand after any
        // setChecked calls in the branches above.
        updateViewVisibility();
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        // The editor is taken once and kept in a field; the lint warning is suppressed because
        // apply() is called on it later, in the handlers.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();

        resources = getResources();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        BassBoosterApplication.tracker.trackScreen("SettingsActivity");

        processCheckBox = (CheckBox) findViewById(R.id.processCheckBox);
        iconCheckBox = (CheckBox) findViewById(R.id.iconCheckBox);
        forceBassBoostCheckBox = (CheckBox) findViewById(R.id.forceBassBoostCheckBox);
        startOnBootCheckBox = (CheckBox) findViewById(R.id.startOnBootCheckBox);
        autoDetectCheckBox = (CheckBox) findViewById(R.id.autoDetectCheckBox);
        ifNothingDetectedCheckBox = (CheckBox) findViewById(R.id.ifNothingDetectedCheckBox);
        onCallPresetCheckBox = (CheckBox) findViewById(R.id.onCallPresetCheckBox);
        duringCallPresetCheckBox = (CheckBox) findViewById(R.id.duringCallPresetCheckBox);

        visualizerCheckBox = (CheckBox) findViewById(R.id.checkbox_visualizer);
        neverAttachOnGlobalCheckBox = (CheckBox) findViewById(R.id.checkbox_never_attach_on_global);

        defaultPresetSpinner = (Spinner) findViewById(R.id.defaultPresetSpinner);
        onCallPresetSpinner = (Spinner) findViewById(R.id.onCallPresetSpinner);
        duringCallPresetSpinner = (Spinner) findViewById(R.id.duringCallPresetSpinner);

        themeSpinner = (Spinner) findViewById(R.id.themeSpinner);

        buyProButton = (Button) findViewById(R.id.buyProButton);

        // The built-in preset names come first, so positions 0 to length-1 always mean the same
        // built-in presets.
        final String[] presetArray = resources.getStringArray(R.array.preset_array);

        // The array is copied into an ArrayList because Arrays.asList returns a fixed-size list
        // and adapter.add below would throw on it.
        ArrayList<String> presets = new ArrayList<>(Arrays.asList(presetArray));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, presets);

        // Custom preset names are appended in order; with two saved presets and four built-ins,
        // positions 4 and 5 read the keys "equalizer_custom_values_key1_name" and
        // "equalizer_custom_values_key2_name", falling back to "Custom Preset #1" and "Custom
        // Preset #2".
        for (int i = 0; i < preferences.getInt("number_of_saved_custom_presets", 0); i++) {

            adapter.add(preferences.getString("equalizer_custom_values_key" + String.valueOf(i + 1) + "_name",
                    "Custom Preset #" + (i + 1)));
        }

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // All three preset spinners share one adapter, so a given position means the same preset
        // in each of them.
        defaultPresetSpinner.setAdapter(adapter);
        onCallPresetSpinner.setAdapter(adapter);
        duringCallPresetSpinner.setAdapter(adapter);

        String[] themes_array = resources.getStringArray(R.array.themes_array);
        ArrayAdapter<String> themesAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, themes_array);
        themesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        themeSpinner.setAdapter(themesAdapter);

        // Values are loaded and visibility set before the listeners are attached, so filling the
        // boxes does not store values, track events or start the service.
        loadPreferenceValues();
        updateViewVisibility();

        processCheckBox.setOnCheckedChangeListener(this);
        iconCheckBox.setOnCheckedChangeListener(this);
        forceBassBoostCheckBox.setOnCheckedChangeListener(this);
        startOnBootCheckBox.setOnCheckedChangeListener(this);
        autoDetectCheckBox.setOnCheckedChangeListener(this);
        ifNothingDetectedCheckBox.setOnCheckedChangeListener(this);
        onCallPresetCheckBox.setOnCheckedChangeListener(this);
        duringCallPresetCheckBox.setOnCheckedChangeListener(this);
        visualizerCheckBox.setOnCheckedChangeListener(this);
        neverAttachOnGlobalCheckBox.setOnCheckedChangeListener(this);

        // Spinners report their initial selection to this listener on first layout, so each preset
        // spinner rewrites the value just loaded, and the theme spinner's first callback is what
        // themeSelectionCount skips.
        defaultPresetSpinner.setOnItemSelectedListener(this);
        onCallPresetSpinner.setOnItemSelectedListener(this);
        duringCallPresetSpinner.setOnItemSelectedListener(this);
        themeSpinner.setOnItemSelectedListener(this);

        buyProButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BassBoosterApplication.trackEvent("UI - Settings", "settings_buy");
                AppHelper.openMarketPage("com.dalviren.bassboosterpro", SettingsActivity.this);
            }
        });

        // Opens a separate activity; any change it makes is picked up when onResume reloads the
        // values here.
        Button compatibilityButton = (Button) findViewById(R.id.button_compatibility);
        compatibilityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsActivity.this.startActivity(new Intent(SettingsActivity.this, AudioSessionActivity.class));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    /**
     * Stores the chosen adapter position under the key for the spinner that reported it; positions
     * are indexes, not preset names.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        switch (adapterView.getId()) {
            case R.id.defaultPresetSpinner:
                preferencesEditor.putInt("default_preset_to_switch_back_to", position).apply();
                break;
            case R.id.onCallPresetSpinner:
                preferencesEditor.putInt("preset_to_set_on_call", position).apply();
                break;
            case R.id.duringCallPresetSpinner:
                preferencesEditor.putInt("preset_to_set_during_call", position).apply();
                break;
            case R.id.themeSpinner:
                // The theme and the customization flag are written together in one apply, on every
                // theme callback, including the first one that only restores the stored theme.
                preferencesEditor.putBoolean("customization_update_needed", true)
                        .putInt("key_app_theme", position).apply();
                String[] themes_array = resources.getStringArray(R.array.themes_array);
                // The first selection comes from restoring the saved theme, not from the user
                themeSelectionCount++;
                // The bounds check keeps a stored index beyond themes_array from reaching the
                // array lookup; such a selection is stored but not tracked.
                if (themeSelectionCount >= 2)
                    if (position < themes_array.length)
                        BassBoosterApplication.trackEvent("UI - Settings", "settings_theme", themes_array[position]);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // Each setChecked and setSelection that changes a view fires the normal listeners, and
            // those listeners store the new value, so this branch writes few prefs itself; the "do
            // not show again" flags are left untouched.
            case R.id.menu_reset_settings:
                BassBoosterApplication.trackEvent("UI - Settings", "settings_reset");
                processCheckBox.setChecked(false);
                iconCheckBox.setChecked(true);
                forceBassBoostCheckBox.setChecked(false);
                startOnBootCheckBox.setChecked(true);
                autoDetectCheckBox.setChecked(false);
                ifNothingDetectedCheckBox.setChecked(false);
                defaultPresetSpinner.setSelection(0);
                onCallPresetCheckBox.setChecked(false);
                onCallPresetSpinner.setSelection(Const.DEFAULT_ONCALL_PRESET);
                duringCallPresetCheckBox.setChecked(false);
                duringCallPresetSpinner.setSelection(Const.DEFAULT_DURINGCALL_PRESET);
                visualizerCheckBox.setChecked(false);
                neverAttachOnGlobalCheckBox.setChecked(false);
                themeSpinner.setSelection(0);
                // customization_update_needed is forced on so the theme reset takes effect even if
                // the theme spinner was already at position 0 and fired no callback.
                preferencesEditor.putBoolean("customization_update_needed", true).apply();
                preferencesEditor.apply();
                return true;

            case android.R.id.home:
                // The up arrow enabled in onCreate lands here and returns to the parent activity.
                NavUtils.navigateUpFromSameTask(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 answers the storage request for auto-detect and code 2 the audio request for the
        // visualizer; an empty grantResults array, as from a cancelled request, is treated as
        // denial.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The box is usually already ticked here, so setChecked fires no callback and
                    // the pref is written directly on the next line.
                    autoDetectCheckBox.setChecked(true);
                    preferencesEditor.putBoolean("auto_detect_current_preset", true).apply();
                } else {
                    // Unticking fires onCheckedChanged with false, which also stores false and
                    // starts the service.
                    autoDetectCheckBox.setChecked(false);
                    preferencesEditor.putBoolean("auto_detect_current_preset", false).apply();
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    visualizerCheckBox.setChecked(true);
                    preferencesEditor.putBoolean("show_visualizer", true).putBoolean("customization_update_needed", true).apply();
                } else {
                    visualizerCheckBox.setChecked(false);
                    preferencesEditor.putBoolean("show_visualizer", false).apply();
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        // Values are reloaded before super.onResume, and only boxes whose stored value differs
        // from the shown one fire onCheckedChanged.
        loadPreferenceValues();
        updateViewVisibility();
        super.onResume();
    }
}
