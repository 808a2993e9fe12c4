/*
 * Gives typed access to the thirteen required child views of the activity_audio_session layout,
 * whose root must be a RelativeLayout. The inflate overloads inflate that layout unattached,
 * optionally add it to a parent and then run bind; bind can also be given a view inflated
 * elsewhere. bind resolves each child by id in a fixed order. It either returns a binding whose
 * child fields are all non-null or throws, so callers never see a partial binding.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalviren.bassboosterpro.R;

import androidx.viewbinding.ViewBindings;

public final class AudioSessionBinding {
    /**
     * Root of the inflated layout, exposed only through getRoot.
     */
    private final RelativeLayout rootView;
    public final Button closeDialogButton;
    public final Button conflictAppsButton;
    public final Button musicFxOptionsButton;
    public final Button showMusicFxHelpButton;
    public final Button showRecommendedAppsButton;
    public final Button soundSettingsButton;
    public final CheckBox compatibilityCheckBox;
    public final RecyclerView audioAppsRecyclerView;
    /**
     * Bound from textview_audioapps_empty; both it and the list are always present, so showing one
     * or the other is left to callers.
     */
    public final TextView audioAppsEmptyTextView;
    public final TextView conflictAppsTextView;
    /**
     * Separate views bound from textview_musicfx_instructions_jellybean and
     * textview_musicfx_instructions_lollipop; the binding exposes both and chooses neither.
     */
    public final TextView musicFxInstructionsJellybeanTextView;
    public final TextView musicFxInstructionsLollipopTextView;
    public final TextView musicFxWarningTextView;
    
    /**
     * Private so that instances come only from bind, which rejects any null child.
     */
    private AudioSessionBinding(RelativeLayout rootView, Button button_close_dialog, Button button_conflict_apps, Button button_musicfx_options, Button button_show_musicfx_help, Button button_show_recommended_apps, Button button_sound_settings, CheckBox checkbox_compatibility, RecyclerView recyclerview_audioapps, TextView textview_audioapps_empty, TextView textview_conflict_apps, TextView textview_musicfx_instructions_jellybean, TextView textview_musicfx_instructions_lollipop, TextView textview_musicfx_warning) {
        this.rootView = rootView;
        this.closeDialogButton = button_close_dialog;
        this.conflictAppsButton = button_conflict_apps;
        this.musicFxOptionsButton = button_musicfx_options;
        this.showMusicFxHelpButton = button_show_musicfx_help;
        this.showRecommendedAppsButton = button_show_recommended_apps;
        this.soundSettingsButton = button_sound_settings;
        this.compatibilityCheckBox = checkbox_compatibility;
        this.audioAppsRecyclerView = recyclerview_audioapps;
        this.audioAppsEmptyTextView = textview_audioapps_empty;
        this.conflictAppsTextView = textview_conflict_apps;
        this.musicFxInstructionsJellybeanTextView = textview_musicfx_instructions_jellybean;
        this.musicFxInstructionsLollipopTextView = textview_musicfx_instructions_lollipop;
        this.musicFxWarningTextView = textview_musicfx_warning;
    }
    
    // Looks up every required child view; the id of the first missing one ends up in the exception.
    public static AudioSessionBinding bind(View view) {
        // id is moved to each child's id before its lookup, so when a lookup returns null, the
        // exception below reports exactly that view and nothing after it is searched.
        int id = R.id.button_close_dialog;
        // Each cast assumes the view with that id has the named type; a mismatch throws
        // ClassCastException instead of the missing-view error.
        Button buttonCloseDialog = (Button) ViewBindings.findChildViewById(view, R.id.button_close_dialog);
        if(buttonCloseDialog != null) {
            id = R.id.button_conflict_apps;
            Button buttonConflictApps = (Button) ViewBindings.findChildViewById(view, R.id.button_conflict_apps);
            if(buttonConflictApps != null) {
                id = R.id.button_musicfx_options;
                Button buttonMusicfxOptions = (Button) ViewBindings.findChildViewById(view, R.id.button_musicfx_options);
                if(buttonMusicfxOptions != null) {
                    id = R.id.button_show_musicfx_help;
                    Button buttonShowMusicfxHelp = (Button) ViewBindings.findChildViewById(view, R.id.button_show_musicfx_help);
                    if(buttonShowMusicfxHelp != null) {
                        id = R.id.button_show_recommended_apps;
                        Button buttonShowRecommendedApps = (Button) ViewBindings.findChildViewById(view, R.id.button_show_recommended_apps);
                        if(buttonShowRecommendedApps != null) {
                            id = R.id.button_sound_settings;
                            Button buttonSoundSettings = (Button) ViewBindings.findChildViewById(view, R.id.button_sound_settings);
                            if(buttonSoundSettings != null) {
                                id = R.id.checkbox_compatibility;
                                CheckBox checkboxCompatibility = (CheckBox) ViewBindings.findChildViewById(view, R.id.checkbox_compatibility);
                                if(checkboxCompatibility != null) {
                                    id = R.id.recyclerview_audioapps;
                                    // Only the RecyclerView instance is captured; the binding
                                    // attaches no adapter or layout manager.
                                    RecyclerView recyclerviewAudioapps = (RecyclerView) ViewBindings.findChildViewById(view, R.id.recyclerview_audioapps);
                                    if(recyclerviewAudioapps != null) {
                                        id = R.id.textview_audioapps_empty;
                                        TextView textviewAudioappsEmpty = (TextView) ViewBindings.findChildViewById(view, R.id.textview_audioapps_empty);
                                        if(textviewAudioappsEmpty != null) {
                                            id = R.id.textview_conflict_apps;
                                            TextView textviewConflictApps = (TextView) ViewBindings.findChildViewById(view, R.id.textview_conflict_apps);
                                            if(textviewConflictApps != null) {
                                                id = R.id.textview_musicfx_instructions_jellybean;
                                                TextView textviewMusicfxInstructionsJellybean = (TextView) ViewBindings.findChildViewById(view, R.id.textview_musicfx_instructions_jellybean);
                                                if(textviewMusicfxInstructionsJellybean != null) {
                                                    id = R.id.textview_musicfx_instructions_lollipop;
                                                    TextView textviewMusicfxInstructionsLollipop = (TextView) ViewBindings.findChildViewById(view, R.id.textview_musicfx_instructions_lollipop);
                                                    if(textviewMusicfxInstructionsLollipop != null) {
                                                        id = R.id.textview_musicfx_warning;
                                                        TextView textviewMusicfxWarning = (TextView) ViewBindings.findChildViewById(view, R.id.textview_musicfx_warning);
                                                        if(textviewMusicfxWarning != null) {
                                                            // The root is cast to RelativeLayout only here, so a
                                                            // wrong root type is reported as ClassCastException
                                                            // only when all thirteen children were found.
                                                            return new AudioSessionBinding((RelativeLayout) view, buttonCloseDialog, buttonConflictApps, buttonMusicfxOptions, buttonShowMusicfxHelp, buttonShowRecommendedApps, buttonSoundSettings, checkboxCompatibility, recyclerviewAudioapps, textviewAudioappsEmpty, textviewConflictApps, textviewMusicfxInstructionsJellybean, textviewMusicfxInstructionsLollipop, textviewMusicfxWarning);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Example: if the Lollipop instructions view is absent, the eleven earlier lookups
        // succeed, id holds R.id.textview_musicfx_instructions_lollipop, and the message ends with
        // that resource name.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
    
    public static AudioSessionBinding inflate(LayoutInflater inflater) {
        // Passes a null parent and no attachment, so the inflater does not apply the root's XML
        // layout params and addView is never reached.
        return AudioSessionBinding.inflate(inflater, null, false);
    }
    
    public static AudioSessionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToParent is always false for the inflater, so it returns the new root rather than
        // parent; passing parent still lets the inflater give the root layout params for that
        // parent type.
        View inflated = inflater.inflate(R.layout.activity_audio_session, parent, false);
        if(attachToParent) {
            // The view is added before bind runs, so if bind throws, parent keeps a view with no
            // binding; a null parent with attachToParent true throws NullPointerException here.
            parent.addView(inflated);
        }
        
        return AudioSessionBinding.bind(inflated);
    }
    
    public RelativeLayout getRoot() {
        // Returns the same view that bind received.
        return this.rootView;
    }
}
