/*
 * Holds typed references to the views of one view_audioapp row. inflate builds the row without
 * attaching it, optionally adds it to the parent, then calls bind. bind casts the root and checks
 * the icon, name and state children in that order, throwing on the first one missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalviren.bassboosterpro.R;

import androidx.viewbinding.ViewBindings;

/**
 * Binding for one view_audioapp row. It has three required children, and the root itself serves as
 * layoutViewAudioapp.
 */
public final class AudioAppItemBinding {
    private final RelativeLayout rootView;
    public final RelativeLayout layoutViewAudioapp;
    public final ImageView viewAudioappIcon;
    public final TextView viewAudioappName;
    public final ImageView viewAudioappState;
    
    private AudioAppItemBinding(RelativeLayout rootView, RelativeLayout itemLayout, ImageView view_audioapp_icon, TextView view_audioapp_name, ImageView view_audioapp_state) {
        this.rootView = rootView;
        this.layoutViewAudioapp = itemLayout;
        this.viewAudioappIcon = view_audioapp_icon;
        this.viewAudioappName = view_audioapp_name;
        this.viewAudioappState = view_audioapp_state;
    }
    
    // The root layout doubles as the item layout.
    public static AudioAppItemBinding bind(View view) {
        // Cast before any lookup, so a root that is not a RelativeLayout throws ClassCastException
        // even if every child exists.
        RelativeLayout layout = (RelativeLayout) view;
        // id is advanced before each lookup, so when a lookup returns null it still names the view
        // being sought.
        int id = R.id.view_audioapp_icon;
        ImageView viewAudioappIcon = (ImageView) ViewBindings.findChildViewById(view, R.id.view_audioapp_icon);
        if(viewAudioappIcon != null) {
            id = R.id.view_audioapp_name;
            TextView viewAudioappName = (TextView) ViewBindings.findChildViewById(view, R.id.view_audioapp_name);
            if(viewAudioappName != null) {
                id = R.id.view_audioapp_state;
                ImageView viewAudioappState = (ImageView) ViewBindings.findChildViewById(view, R.id.view_audioapp_state);
                if(viewAudioappState != null) {
                    // layout is passed twice, so layoutViewAudioapp and getRoot() return the same object.
                    return new AudioAppItemBinding(layout, layout, viewAudioappIcon, viewAudioappName, viewAudioappState);
                }
            }
        }
        
        // Example: a row with an icon but no name reaches here with id set to
        // R.id.view_audioapp_name, and the message ends with that resource name.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
    
    public static AudioAppItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToParent is always false for the inflater, so it returns the row itself; parent is
        // still passed so the row gets layout params from it.
        View inflated = inflater.inflate(R.layout.view_audioapp, parent, false);
        if(attachToParent) {
            parent.addView(inflated);
        }
        
        return AudioAppItemBinding.bind(inflated);
    }
    
    public RelativeLayout getRoot() {
        return this.rootView;
    }
}
