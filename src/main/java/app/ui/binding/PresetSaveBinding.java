/*
 * Gives typed access to the thirteen required children of the dialog_preset_save layout, whose
 * root must be a LinearLayout: a preset name field, three check boxes, a radio group, five radio
 * buttons, a label, and close and save buttons. Either inflate overload inflates the layout
 * unattached, optionally adds it to a parent and then calls bind. bind checks each child in a
 * fixed order and throws on the first one missing, so a returned binding has no null child field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.dalviren.bassboosterpro.R;

import androidx.viewbinding.ViewBindings;

public final class PresetSaveBinding {
    /**
     * Root of dialog_preset_save, returned by getRoot.
     */
    private final LinearLayout rootView;
    public final RadioGroup associationsRadioGroup;
    public final Button closeButton;
    public final Button saveButton;
    /**
     * The equalizer, effects and volume check boxes are bound from checkbox_control_eq,
     * checkbox_control_fx and checkbox_control_vol, in that order.
     */
    public final CheckBox equalizerCheckBox;
    public final CheckBox effectsCheckBox;
    public final CheckBox volumeCheckBox;
    /**
     * Bound from presetNameTextEdit; the view must be an AppCompatEditText at runtime, or bind
     * throws ClassCastException.
     */
    public final AppCompatEditText presetNameEditText;
    public final TextView saveAsDefaultForTextView;
    /**
     * The five radio buttons come from thisAlbum, thisArtist, thisGenre, thisNothing and
     * thisTitle; bind requires all five.
     */
    public final RadioButton albumRadioButton;
    public final RadioButton artistRadioButton;
    public final RadioButton genreRadioButton;
    public final RadioButton nothingRadioButton;
    public final RadioButton titleRadioButton;
    
    /**
     * Private so instances come only from bind, after every child has been found.
     */
    private PresetSaveBinding(LinearLayout rootView, RadioGroup associationsRadioGroup, Button button_close, Button button_save, CheckBox checkbox_control_eq, CheckBox checkbox_control_fx, CheckBox checkbox_control_vol, AppCompatEditText presetNameTextEdit, TextView saveAsDefaultForTextView, RadioButton thisAlbum, RadioButton thisArtist, RadioButton thisGenre, RadioButton thisNothing, RadioButton thisTitle) {
        this.rootView = rootView;
        this.associationsRadioGroup = associationsRadioGroup;
        this.closeButton = button_close;
        this.saveButton = button_save;
        this.equalizerCheckBox = checkbox_control_eq;
        this.effectsCheckBox = checkbox_control_fx;
        this.volumeCheckBox = checkbox_control_vol;
        this.presetNameEditText = presetNameTextEdit;
        this.saveAsDefaultForTextView = saveAsDefaultForTextView;
        this.albumRadioButton = thisAlbum;
        this.artistRadioButton = thisArtist;
        this.genreRadioButton = thisGenre;
        this.nothingRadioButton = thisNothing;
        this.titleRadioButton = thisTitle;
    }
    
    // Looks up every required child view; the id of the first missing one ends up in the exception.
    public static PresetSaveBinding bind(View view) {
        // id is moved to each child's id before its lookup, so on failure it holds the id of the
        // first missing view and nothing after it is searched.
        int id = R.id.associationsRadioGroup;
        RadioGroup associationsRadioGroup = (RadioGroup) ViewBindings.findChildViewById(view, R.id.associationsRadioGroup);
        if(associationsRadioGroup != null) {
            id = R.id.button_close;
            Button buttonClose = (Button) ViewBindings.findChildViewById(view, R.id.button_close);
            if(buttonClose != null) {
                id = R.id.button_save;
                Button buttonSave = (Button) ViewBindings.findChildViewById(view, R.id.button_save);
                if(buttonSave != null) {
                    id = R.id.checkbox_control_eq;
                    CheckBox checkboxControlEq = (CheckBox) ViewBindings.findChildViewById(view, R.id.checkbox_control_eq);
                    if(checkboxControlEq != null) {
                        id = R.id.checkbox_control_fx;
                        CheckBox checkboxControlFx = (CheckBox) ViewBindings.findChildViewById(view, R.id.checkbox_control_fx);
                        if(checkboxControlFx != null) {
                            id = R.id.checkbox_control_vol;
                            CheckBox checkboxControlVol = (CheckBox) ViewBindings.findChildViewById(view, R.id.checkbox_control_vol);
                            if(checkboxControlVol != null) {
                                id = R.id.presetNameTextEdit;
                                AppCompatEditText presetNameTextEdit = (AppCompatEditText) ViewBindings.findChildViewById(view, R.id.presetNameTextEdit);
                                if(presetNameTextEdit != null) {
                                    id = R.id.saveAsDefaultForTextView;
                                    TextView saveAsDefaultForTextView = (TextView) ViewBindings.findChildViewById(view, R.id.saveAsDefaultForTextView);
                                    if(saveAsDefaultForTextView != null) {
                                        id = R.id.thisAlbum;
                                        RadioButton thisAlbum = (RadioButton) ViewBindings.findChildViewById(view, R.id.thisAlbum);
                                        if(thisAlbum != null) {
                                            id = R.id.thisArtist;
                                            RadioButton thisArtist = (RadioButton) ViewBindings.findChildViewById(view, R.id.thisArtist);
                                            if(thisArtist != null) {
                                                id = R.id.thisGenre;
                                                RadioButton thisGenre = (RadioButton) ViewBindings.findChildViewById(view, R.id.thisGenre);
                                                if(thisGenre != null) {
                                                    id = R.id.thisNothing;
                                                    RadioButton thisNothing = (RadioButton) ViewBindings.findChildViewById(view, R.id.thisNothing);
                                                    if(thisNothing != null) {
                                                        id = R.id.thisTitle;
                                                        RadioButton thisTitle = (RadioButton) ViewBindings.findChildViewById(view, R.id.thisTitle);
                                                        if(thisTitle != null) {
                                                            // The root is cast to LinearLayout only here, so a
                                                            // wrong root type is reported as ClassCastException
                                                            // only when every child was found.
                                                            return new PresetSaveBinding((LinearLayout) view, associationsRadioGroup, buttonClose, buttonSave, checkboxControlEq, checkboxControlFx, checkboxControlVol, presetNameTextEdit, saveAsDefaultForTextView, thisAlbum, thisArtist, thisGenre, thisNothing, thisTitle);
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
        
        // Example: if thisGenre is missing, the album and artist checks have passed, id holds
        // R.id.thisGenre, and thisNothing and thisTitle are never looked up.
        String resourceName = view.getResources().getResourceName(id);
        // Throwing means a partly matching layout never yields a binding with null fields.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
    
    public static PresetSaveBinding inflate(LayoutInflater inflater) {
        // Passes a null parent and no attachment, so the inflater does not apply the root's XML
        // layout params and addView is never reached.
        return PresetSaveBinding.inflate(inflater, null, false);
    }
    
    public static PresetSaveBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToParent is always false for the inflater, so it returns the dialog root; parent
        // is still passed so the root gets layout params for that parent type.
        View inflated = inflater.inflate(R.layout.dialog_preset_save, parent, false);
        if(attachToParent) {
            // The view is added before bind runs, so if bind throws, parent keeps the view; a null
            // parent with attachToParent true throws NullPointerException here.
            parent.addView(inflated);
        }
        
        return PresetSaveBinding.bind(inflated);
    }
    
    public LinearLayout getRoot() {
        // Returns the same view that bind received.
        return this.rootView;
    }
}
