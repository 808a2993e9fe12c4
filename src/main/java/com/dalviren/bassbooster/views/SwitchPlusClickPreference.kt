/*
 * Binds a switch preference row, finds the first SwitchCompat in it, sets its checked state from
 * shared preferences, and replaces the click listeners on both the switch and the row with
 * handlers that do nothing.
 */
package com.dalviren.bassbooster.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreferenceCompat

class SwitchPlusClickPreference(context: Context, attrs: AttributeSet?) : SwitchPreferenceCompat(context, attrs) {

    /**
     * Depth-first search that returns the first SwitchCompat found, or null if the tree holds none.
     */
    private fun findSwitch(view: View): SwitchCompat? {
        if (view is SwitchCompat) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                // Nested groups are searched before the child itself is tested.
                if (child is ViewGroup) {
                    findSwitch(child)?.let { return it }
                }
                if (child is SwitchCompat) {
                    return child
                }
            }
        }
        return null
    }

    // The click is consumed here without further action
    private fun onSwitchRowClicked(preference: SwitchPlusClickPreference, v: View) {
    }

    // The click is consumed here without further action
    private fun onItemRowClicked(preference: SwitchPlusClickPreference, v: View) {
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val v = holder.itemView

        findSwitch(v)?.let {
            // A missing key reads as false; with no SharedPreferences at all the switch is shown
            // checked.
            it.isChecked = sharedPreferences?.getBoolean(key, false) ?: true
            it.isFocusable = true
            it.isEnabled = true
            it.setOnClickListener { v -> onSwitchRowClicked(this, v) }
        }
        // This replaces the row click listener set during the superclass binding, so row clicks
        // end in the empty handler.
        v.setOnClickListener { view -> onItemRowClicked(this, view) }
    }
}
