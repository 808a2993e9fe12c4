package com.dalviren.bassbooster;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.core.app.NavUtils;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.VerticalSeekBar;

import com.dalviren.bassboosterpro.Const;
import com.dalviren.bassboosterpro.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This activity lists custom presets stored in shared preferences as 1-based slots with _name, _id
 * and _bandN keys. Its editor dialog edits, deletes or links a preset to a song, album or artist.
 */
public class PresetsManagerActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener,
                                                                         SeekBar.OnSeekBarChangeListener
{
    //func: init variables
    private LinearLayout rootLayout = null;
    private ListView presetsListView = null;
    /**
     * This is the list position, starting at 0. Preference keys use position + 1.
     */
    private int selectedPresetIndex = 0;

    /**
     * The initial value is replaced in onCreate from number_of_eq_bands_key, which defaults to 5.
     */
    private short bandCount = 6;
    private ArrayList<VerticalSeekBar> bandSeekBars = new ArrayList<>();
    private ArrayList<TextView> bandTitles = new ArrayList<>();
    private EditText presetNameEditor = null;
    private Button defaultButton;

    private TextView noPresetsTitle = null;

    private androidx.appcompat.app.AlertDialog.Builder dialogBuilder = null;
    private androidx.appcompat.app.AlertDialog dialog = null;

    //obj:  the preferences and their editor
    private SharedPreferences preferences = null;
    /**
     * A single editor is shared by all dialogs, so pending puts are committed by whichever apply()
     * comes next.
     */
    private SharedPreferences.Editor preferencesEditor = null;

    //func: convert seekbar progress level into decibels
    //ret:  the seekbar progress level converted
    private double progressToDb(double progress)
    {
        // Progress 100 is 0 dB, with 10 progress steps per dB. For example, 150 gives 5.0 and 95
        // gives -0.5.
        return (progress - 100.0) / 10.0;
    }

    //func: convert seekbar progress level into a readable title
    //note: a level above 333 falls back to the stored equalizer value of the band
    //ret:  the seekbar readable title
    private String formatBandLevel(int band, double progress)
    {
        // When this branch is taken, the stored value is formatted with progressToDb as well.
        if(progress > 333.0)
        {
            progress = preferences.getInt("equalizer_value_key" + String.valueOf(band), 0);
        }

        return progressToDb(progress) + "dB";
    }

    //func: get an accurate mini-bar icon for the selected EQ band and preset
    //preset: the preset number (starts from 0)
    //band:   the EQ band number (starts from 0)
    //ret:  the integer reference to the mini-bar icon (to be used within this.reloadPresetList())
    private String getBandMiniBarIcon(int preset, int band)
    {
        int res = R.drawable.ic_eq_mini_bar10;
        // The stored value is a band level, so level / 100 + 10 maps -1000..1000 to icons 0..20.
        // For example, -1000 gives 0, 0 gives 10 and 1000 gives 20. Integer division truncates
        // toward zero, so -150 gives 9 and -50 gives 10. Any key outside 0..20, including 10,
        // keeps the ic_eq_mini_bar10 default.
        switch(10 + preferences.getInt("equalizer_custom_values_key" + String.valueOf(preset+1) + "_band" + band, 0) / 100)
        {
            case 0:
                res = R.drawable.ic_eq_mini_bar0;
                break;
            case 1:
                res = R.drawable.ic_eq_mini_bar1;
                break;
            case 2:
                res = R.drawable.ic_eq_mini_bar2;
                break;
            case 3:
                res = R.drawable.ic_eq_mini_bar3;
                break;
            case 4:
                res = R.drawable.ic_eq_mini_bar4;
                break;
            case 5:
                res = R.drawable.ic_eq_mini_bar5;
                break;
            case 6:
                res = R.drawable.ic_eq_mini_bar6;
                break;
            case 7:
                res = R.drawable.ic_eq_mini_bar7;
                break;
            case 8:
                res = R.drawable.ic_eq_mini_bar8;
                break;
            case 9:
                res = R.drawable.ic_eq_mini_bar9;
                break;
            case 11:
                res = R.drawable.ic_eq_mini_bar11;
                break;
            case 12:
                res = R.drawable.ic_eq_mini_bar12;
                break;
            case 13:
                res = R.drawable.ic_eq_mini_bar13;
                break;
            case 14:
                res = R.drawable.ic_eq_mini_bar14;
                break;
            case 15:
                res = R.drawable.ic_eq_mini_bar15;
                break;
            case 16:
                res = R.drawable.ic_eq_mini_bar16;
                break;
            case 17:
                res = R.drawable.ic_eq_mini_bar17;
                break;
            case 18:
                res = R.drawable.ic_eq_mini_bar18;
                break;
            case 19:
                res = R.drawable.ic_eq_mini_bar19;
                break;
            case 20:
                res = R.drawable.ic_eq_mini_bar20;
                break;
        }

        // SimpleAdapter binds String values, so the drawable id is returned as its decimal text.
        // For an ImageView, SimpleAdapter treats numeric text as an image resource id.
        return (String.valueOf(res));
    }

    //func: copy from one custom preset to another (used when an element is removed from the list to put
    //      back in order the IDs and positions)
    //from: the source custom preset number (starts from 1)
    //to:   the destination custom preset number (starts from 1)
    private void copyCustomPreset(int from, int to)
    {
        //note: let's copy the name first
        preferencesEditor.putString("equalizer_custom_values_key" + to + "_name",
            preferences.getString("equalizer_custom_values_key" + from + "_name",
                "Custom Preset #" + to));

        //note: the custom preset ID
        preferencesEditor.putInt("equalizer_custom_values_key" + to + "_id",
                preferences.getInt("equalizer_custom_values_key" + from + "_id", 0));

        //note: copy each EQ band value
        for(int x = 0; x < this.bandCount; x++)
        {
            preferencesEditor.putInt("equalizer_custom_values_key" + to + "_band" + x,
                    preferences.getInt("equalizer_custom_values_key" + from + "_band" + x, 0));
        }

        //note: the associated volume goes along, and a source without one leaves none behind
        if(preferences.contains("equalizer_custom_values_key" + from + "_vol"))
            preferencesEditor.putInt("equalizer_custom_values_key" + to + "_vol",
                    preferences.getInt("equalizer_custom_values_key" + from + "_vol", -1));
        else
            preferencesEditor.remove("equalizer_custom_values_key" + to + "_vol");

        //note: apply the changes
        preferencesEditor.apply();
    }

    //func: converts a real level into a SeekBar progress level
    //ret:  the seekBar progress level
    private int levelToProgress(int level)
    {
        // Progress 100 is level 0, with one progress step per 10 level units. For example, level
        // 500 gives 150. Integer division truncates, so 505 also gives 150 and -55 gives 95.
        // Saving therefore drops any remainder below 10.
        return 100 + (level / 10);
    }

    //func: converts a SeekBar progress level into a real level
    //ret:  the EQ band real level
    private int progressToLevel(int progress)
    {
        // This is the inverse of levelToProgress: progress 150 gives (150 - 100) * 10 = 500.
        return (progress - 100) * 10;
    }

    /**
     * This rebuilds the list from preferences on every call, including after each save and delete,
     * so the list always reflects the stored count.
     */
    public void reloadPresetList()
    {
        //note: add the presets list
        presetsListView = (ListView) findViewById(R.id.presetsListView);
        ArrayList<HashMap<String, String>> presetArray = new ArrayList<HashMap<String, String>>();

        //note: let's loop through each preset
        for(int x = 0; x < preferences.getInt("number_of_saved_custom_presets", 0); x++)
        {
            //note: preset hash map array element
            HashMap<String, String> presetRow = new HashMap<String, String>();

            //note: put the preset name
            presetRow.put("elementPresetName", preferences.getString("equalizer_custom_values_key" + String.valueOf(x+1) + "_name", "Custom Preset #" + String.valueOf(x+1)));

            //note: put the mini-bars icon integers
            for(int y = 0; y < this.bandCount; y ++)
                presetRow.put("elementPresetBand" + y, getBandMiniBarIcon(x, y));

            //note: put the preset ID as unique identifier (append it in background)
            presetRow.put("id", String.valueOf(x));

            //note: map the array element to the GUI element
            presetArray.add(presetRow);
        }

        //note: generate the output adapter
        SimpleAdapter adapter = new SimpleAdapter(this.getBaseContext(), presetArray, R.layout.view_preset_in_list,
                new String[] { "elementPresetName", "elementPresetBand0", "elementPresetBand1",
                               "elementPresetBand2", "elementPresetBand3", "elementPresetBand4", "elementPresetBand5" },
                new int[] {    R.id.elementPresetName, R.id.elementPresetBand0, R.id.elementPresetBand1,
                               R.id.elementPresetBand2, R.id.elementPresetBand3, R.id.elementPresetBand4, R.id.elementPresetBand5 } );

        //note: set the view adapter
        presetsListView.setAdapter(adapter);

        //note: setup what happens on item click
        presetsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                //note: 1. Get the selected custom preset name
                selectedPresetIndex = position;

                String presetName = preferences.getString("equalizer_custom_values_key" + (selectedPresetIndex+1) + "_name",
                    "Custom Preset #" + String.valueOf(selectedPresetIndex + 1) );

                //note: 2. Store the bands progress levels
                int[] bandsLevels = {0, 0, 0, 0, 0, 0};
                // All six stored bands are read whatever bandCount is. Missing keys give level 0,
                // which is progress 100.
                for(int x = 0; x < 6; x++)
                {
                    bandsLevels[x] = levelToProgress(preferences.getInt("equalizer_custom_values_key" + (selectedPresetIndex+1) + "_band" + String.valueOf(x), 0));
                }

                //note: 3. Open up a LinearLayout element to be used by the dialog with GUI instructions
                LayoutInflater inflater = LayoutInflater.from(PresetsManagerActivity.this);
                View presetEditorElement = inflater.inflate(R.layout.dialog_editpreset, null);

                //note: set up the EQ band editor
                bandTitles.add((TextView) presetEditorElement.findViewById(R.id.band0TitleInEditor));
                bandTitles.add((TextView) presetEditorElement.findViewById(R.id.band1TitleInEditor));
                bandTitles.add((TextView) presetEditorElement.findViewById(R.id.band2TitleInEditor));
                bandTitles.add((TextView) presetEditorElement.findViewById(R.id.band3TitleInEditor));
                bandTitles.add((TextView) presetEditorElement.findViewById(R.id.band4TitleInEditor));
                bandTitles.add((TextView) presetEditorElement.findViewById(R.id.band5TitleInEditor));
                bandSeekBars.add((VerticalSeekBar) presetEditorElement.findViewById(R.id.eqBand0InEditor));
                bandSeekBars.add((VerticalSeekBar) presetEditorElement.findViewById(R.id.eqBand1InEditor));
                bandSeekBars.add((VerticalSeekBar) presetEditorElement.findViewById(R.id.eqBand2InEditor));
                bandSeekBars.add((VerticalSeekBar) presetEditorElement.findViewById(R.id.eqBand3InEditor));
                bandSeekBars.add((VerticalSeekBar) presetEditorElement.findViewById(R.id.eqBand4InEditor));
                bandSeekBars.add((VerticalSeekBar) presetEditorElement.findViewById(R.id.eqBand5InEditor));

                presetNameEditor = (EditText) presetEditorElement.findViewById(R.id.presetNameEditorTextEdit);
                defaultButton = (Button) presetEditorElement.findViewById(R.id.setPresetAsDefaultButton);

                //func: hide the extra bands editors space
                for(int x = 6; x > bandCount; x--)
                {
                    presetEditorElement.findViewById(R.id.band5LayoutInEditor).setVisibility(View.GONE);
                    (bandSeekBars.get(x-1)).setVisibility(View.GONE);
                    (bandTitles.get(x-1)).setVisibility(View.GONE);
                }

                //func: make them appear according to the number of EQ bands
                for(int x = 0; x < bandCount; x++)
                {
                    (bandSeekBars.get(x)).setOnSeekBarChangeListener(PresetsManagerActivity.this);
                    (bandSeekBars.get(x)).setProgressAndThumb(bandsLevels[x]);
                    (bandTitles.get(x)).setText(formatBandLevel(x, bandsLevels[x]));
                }

                presetNameEditor.setText(presetName);
                presetNameEditor.selectAll();

                //note: lets the user set the preset as default for an artist, album or track
                defaultButton.setOnClickListener(PresetsManagerActivity.this);

                // One builder is shared by all item clicks. Each click sets its contents and
                // buttons again before building.
                dialogBuilder.setTitle(presetName);
                dialogBuilder.setView(presetEditorElement);
                dialogBuilder.setIcon(R.drawable.ic_edit_white_24dp);

                //note: 4. Set up the save button
                dialogBuilder.setPositiveButton(getResources().getString(R.string.savePreset), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        //note: save the EQ parameters
                        for(int x = 0; x < bandCount; x++)
                        {
                            preferencesEditor.putInt("equalizer_custom_values_key" + String.valueOf(selectedPresetIndex+1) + "_band" + String.valueOf(x),
                                    progressToLevel((bandSeekBars.get(x)).getProgress()));
                        }

                        //note: save the new name
                        if(!presetNameEditor.getText().toString().isEmpty())
                        {
                            preferencesEditor.putString("equalizer_custom_values_key" + (selectedPresetIndex+1) + "_name",
                                presetNameEditor.getText().toString());
                        }

                        //note: notify modifications
                        //func: 1. check if the current custom preset is selected
                        if(preferences.getInt("equalizer_selected_preset_key", 0) == (selectedPresetIndex+1)+Const.NUMBER_OF_DEFAULT_PRESETS)
                        {
                            preferencesEditor.putBoolean("customization_update_needed", true);
                        }

                        preferencesEditor.apply();

                        //note: clear the custom list elements
                        bandTitles.clear();
                        bandSeekBars.clear();

                        //note: dismiss the dialog
                        dialog.dismiss();

                        //note: invalidate views
                        reloadPresetList();
                    }
                });

                //note: 5. Set up the cancel button
                dialogBuilder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        //note: clear the custom list elements
                        bandTitles.clear();
                        bandSeekBars.clear();
                        dialog.dismiss();
                    }
                });

                //note: 6. Set up the delete button
                dialogBuilder.setNegativeButton(getString(R.string.deletePreset), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        //note: clear the custom list elements
                        bandTitles.clear();
                        bandSeekBars.clear();
                        dialog.dismiss();

                        //note: prompt user before deleting the preset
                        androidx.appcompat.app.AlertDialog.Builder promptDialog = new androidx.appcompat.app.AlertDialog.Builder(PresetsManagerActivity.this);
                        promptDialog.setTitle(getString(R.string.confirmDeleteDialogTitle));
                        // The name is read before the delete runs, so the prompt shows the preset
                        // that will be removed.
                        promptDialog.setMessage(getString(R.string.confirmDeleteDialogMessage1) + preferences.getString("equalizer_custom_values_key" + (selectedPresetIndex+1) + "_name",
                                                         "Custom Preset #" + String.valueOf(selectedPresetIndex+1)) + getString(R.string.confirmDeleteDialogMessage2) );
                        promptDialog.setIcon(R.drawable.ic_delete_white_24dp);
                        promptDialog.setPositiveButton(getResources().getString(R.string.deletePreset), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                //note: delete the preset preferences items and move down each element
                                final int numberOfCustomPresets = preferences.getInt("number_of_saved_custom_presets", 0);
                                // Presets are shifted down one slot at a time in ascending order,
                                // so each source slot is read before it is overwritten. With 4
                                // presets and position 1 deleted, slot 3 is copied to 2, then slot
                                // 4 to 3, and slot 4 is removed below. Deleting the last preset
                                // skips the loop.
                                for(int x = selectedPresetIndex+1; x < numberOfCustomPresets; x++)
                                {
                                    copyCustomPreset(x+1, x);
                                }

                                //note: update the total number of custom presets
                                preferencesEditor.putInt("number_of_saved_custom_presets", numberOfCustomPresets-1);

                                //note: also reset all presets selected, default or set on call/during call according to their importance
                                //func: 1. if the current, default, on call or during call selected preset index is selectedPresetIndex+1 +21, then reset it to 0
                                if(preferences.getInt("equalizer_selected_preset_key", 0) == (selectedPresetIndex+1)+Const.NUMBER_OF_DEFAULT_PRESETS)
                                {
                                    preferencesEditor.putInt("equalizer_selected_preset_key", 0);
                                }
                                //func: 2. if the current, default, on call or during call selected preset index is higher than selectedPresetIndex+1 +21, then decrease it by 1
                                else if(preferences.getInt("equalizer_selected_preset_key", 0) > (selectedPresetIndex+1)+Const.NUMBER_OF_DEFAULT_PRESETS)
                                {
                                    preferencesEditor.putInt("equalizer_selected_preset_key", preferences.getInt("equalizer_selected_preset_key", 0) - 1);
                                }

                                //func: 3. if the current, default, on call or during call selected preset index is selectedPresetIndex+1 +21, then reset it to 0
                                if(preferences.getInt("default_preset_to_switch_back_to", 0) == (selectedPresetIndex+1)+Const.NUMBER_OF_DEFAULT_PRESETS)
                                {
                                    preferencesEditor.putInt("default_preset_to_switch_back_to", 0);
                                }
                                //func: 4. if the current, default, on call or during call selected preset index is higher than selectedPresetIndex+1 +21, then decrease it by 1
                                else if(preferences.getInt("default_preset_to_switch_back_to", 0) > (selectedPresetIndex+1)+Const.NUMBER_OF_DEFAULT_PRESETS)
                                {
                                    preferencesEditor.putInt("default_preset_to_switch_back_to", preferences.getInt("default_preset_to_switch_back_to", 0) - 1);
                                }

                                //func: 5. if the current, default, on call or during call selected preset index is selectedPresetIndex+1 +21, then reset it to 0
                                if(preferences.getInt("preset_to_set_on_call", 0) == (selectedPresetIndex+1)+Const.NUMBER_OF_DEFAULT_PRESETS)
                                {
                                    preferencesEditor.putInt("preset_to_set_on_call", 0);
                                }
                                //func: 6. if the current, default, on call or during call selected preset index is higher than selectedPresetIndex+1 +21, then decrease it by 1
                                else if(preferences.getInt("preset_to_set_on_call", 0) > (selectedPresetIndex+1)+Const.NUMBER_OF_DEFAULT_PRESETS)
                                {
                                    preferencesEditor.putInt("preset_to_set_on_call", preferences.getInt("preset_to_set_on_call", 0) - 1);
                                }

                                //func: 7. if the current, default, on call or during call selected preset index is selectedPresetIndex+1 +21, then reset it to 0
                                if(preferences.getInt("preset_to_set_during_call", 0) == (selectedPresetIndex+1)+Const.NUMBER_OF_DEFAULT_PRESETS)
                                {
                                    preferencesEditor.putInt("preset_to_set_during_call", 0);
                                }
                                //func: 8. if the current, default, on call or during call selected preset index is higher than selectedPresetIndex+1 +21, then decrease it by 1
                                else if(preferences.getInt("preset_to_set_during_call", 0) > (selectedPresetIndex+1)+Const.NUMBER_OF_DEFAULT_PRESETS)
                                {
                                    preferencesEditor.putInt("preset_to_set_during_call", preferences.getInt("preset_to_set_during_call", 0) - 1);
                                }

                                // The shifted entries and adjusted keys are applied before the now
                                // duplicate last slot is removed. The update flag below is set
                                // after every delete, whichever preset was playing.
                                preferencesEditor.apply();

                                //note: delete last custom preset entries then apply the changes
                                preferencesEditor.remove("equalizer_custom_values_key" + numberOfCustomPresets + "_name");
                                preferencesEditor.remove("equalizer_custom_values_key" + numberOfCustomPresets + "_id");
                                preferencesEditor.remove("equalizer_custom_values_key" + numberOfCustomPresets + "_vol");
                                for(int y = 0; y < 6; y++)
                                {
                                    preferencesEditor.remove("equalizer_custom_values_key" + numberOfCustomPresets + "_band" + y);
                                }
                                preferencesEditor.putBoolean("customization_update_needed", true);
                                preferencesEditor.apply();

                                //note: reload the preset list
                                reloadPresetList();

                                //note: close the popup dialog
                                dialog.dismiss();
                            }
                        });

                        promptDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });

                        //note: show the confirmation dialog
                        promptDialog.create().show();
                    }
                });

                //note: 7. Show the dialog
                dialog = dialogBuilder.create();

                //note: dismiss listener
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        //note: clear the custom list elements
                        bandTitles.clear();
                        bandSeekBars.clear();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        //note: if there are no presets, then show the header
        if(presetsListView.getCount() > 0) noPresetsTitle.setVisibility(View.GONE);
        else noPresetsTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Only the set-as-default button inside the editor dialog is handled here. It opens a second
     * dialog that reuses dialog_save_new_preset with the name fields hidden.
     */
    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.setPresetAsDefaultButton:
                //note: display a popup for the user so that he can choose to save as default for song, album or artist

                //note: 1. Open up a LinearLayout element to be used by the dialog with GUI instructions
                LayoutInflater inflater = LayoutInflater.from(PresetsManagerActivity.this);
                View presetNameElement = inflater.inflate(R.layout.dialog_save_new_preset, null);

                //note: linearlayout items
                final RadioGroup saveAsDefaultForRadioGroup = (RadioGroup) presetNameElement.findViewById(R.id.saveAsDefaultForRadioGroup);
                final CheckBox volumeCheckbox = (CheckBox) presetNameElement.findViewById(R.id.checkbox_associate_vol);

                //hide
                presetNameElement.findViewById(R.id.presetNameTextEdit).setVisibility(View.GONE);
                presetNameElement.findViewById(R.id.enterPresetNameTextView).setVisibility(View.GONE);

                //prefs
                final int rawLastSongId = preferences.getInt("key_last_played_id", 0);
                final int rawLastSongAlbumId = preferences.getInt("key_last_played_album_id", 0);
                final int rawLastSongArtistId = preferences.getInt("key_last_played_artist_id", 0);

                final String lastTitle = preferences.getString("key_last_played_title", getString(R.string.thisTitle));
                final String lastAlbum = preferences.getString("key_last_played_album", getString(R.string.thisAlbum));
                final String lastArtist = preferences.getString("key_last_played_artist", getString(R.string.thisArtist));

                //set text
                ((RadioButton)presetNameElement.findViewById(R.id.thisTitle)).setText(lastTitle);
                ((RadioButton)presetNameElement.findViewById(R.id.thisAlbum)).setText(lastAlbum);
                ((RadioButton)presetNameElement.findViewById(R.id.thisArtist)).setText(lastArtist);

                //note: 2. Construct the popup dialog and add all the previously defined parameters
                dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(PresetsManagerActivity.this);
                dialogBuilder.setTitle(getString(R.string.savePreset));
                dialogBuilder.setView(presetNameElement);
                dialogBuilder.setIcon(R.drawable.ic_info_white_24dp);

                //note: 3. set up a positive button
                dialogBuilder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        //note: 1. SETUP THE CUSTOM PRESET ID
                        final int customPresetIdToAssociate = preferences.getInt("equalizer_custom_values_key" + (selectedPresetIndex+1) + "_id", 0);

                        //note: 2. Associate the stream metadata to the preset ID (check which RadioButton is checked in the RadioGroup)
                        switch(saveAsDefaultForRadioGroup.getCheckedRadioButtonId())
                        {
                            case R.id.thisTitle:
                                preferencesEditor.putInt("preset_song_" + rawLastSongId, customPresetIdToAssociate);
                                break;
                            case R.id.thisAlbum:
                                preferencesEditor.putInt("preset_album_" + rawLastSongAlbumId, customPresetIdToAssociate);
                                break;
                            case R.id.thisArtist:
                                preferencesEditor.putInt("preset_artist_" + rawLastSongArtistId, customPresetIdToAssociate);
                                break;
                        }

                        //note: 3. check if it is requested to associate with volume
                        if(volumeCheckbox.isChecked())
                        {
                            //note: 1. get the system volume
                            final AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                            //note: 2. save it into the custom preset
                            preferencesEditor.putInt("equalizer_custom_values_key" + (selectedPresetIndex+1) + "_vol", mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                        }

                        //note: 4. apply the changes
                        preferencesEditor.apply();
                    }
                });

                //note: 4. and a cancel button
                dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        //note: cancel: do nothing
                    }
                });

                //note: 5. Show the dialog
                dialogBuilder.show();

                break;
            default:
                break;
        }
    }

    //note: activity life cycle
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //note: 1. get the layout object and display it
        rootLayout = (LinearLayout) LinearLayout.inflate(PresetsManagerActivity.this, R.layout.activity_presets_manager, null);

        //note: 2. set the contentview to the already inflated rootView
        setContentView(rootLayout);

        //note: 3. set the new toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //note: 4. add the home back button widget
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //note: get the preferences manager
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();

        // bandCount limits the loops over band views and keys. Views for bands 0 to 5 exist in the
        // editor layout.
        bandCount = (short) preferences.getInt("number_of_eq_bands_key", 5);

        noPresetsTitle = (TextView) findViewById(R.id.noCustomPresetTitle);

        dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(PresetsManagerActivity.this);

        // This must come after preferences, noPresetsTitle and dialogBuilder are assigned, because
        // reloadPresetList and its click handler use all three.
        reloadPresetList();
    }

    //note: add functionalities for the Toolbar elements like button clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        //note: check which item was clicked
        switch(item.getItemId())
        {
            case android.R.id.home:
                //note: system bar back button
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                //note: if we have not consumed the intent, just run the parent function and return it
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Titles follow the bandTitles index of the moved bar. This relies on the lists holding the
     * current editor's views in band order.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        //note: update the title of the moved band
        switch(seekBar.getId())
        {
            case R.id.eqBand0InEditor:
                (bandTitles.get(0)).setText(formatBandLevel(0, progress));
                break;
            case R.id.eqBand1InEditor:
                (bandTitles.get(1)).setText(formatBandLevel(1, progress));
                break;
            case R.id.eqBand2InEditor:
                (bandTitles.get(2)).setText(formatBandLevel(2, progress));
                break;
            case R.id.eqBand3InEditor:
                (bandTitles.get(3)).setText(formatBandLevel(3, progress));
                break;
            case R.id.eqBand4InEditor:
                (bandTitles.get(4)).setText(formatBandLevel(4, progress));
                break;
            case R.id.eqBand5InEditor:
                (bandTitles.get(5)).setText(formatBandLevel(5, progress));
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }
}
