/*
 * Shows the advanced settings screen, binds it to the bassbooster_user_settings file, and sets the
 * activity title each time it resumes. Its detect-config entry clears the saved device equalizer
 * config, turns the effects off and restarts the service. The effect priority field accepts only
 * whole numbers.
 */
package com.dalviren.bassbooster.settings

import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputType
import android.widget.Toast
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import app.audio.core.BassBoostPrefs
import app.audio.core.startBassBoosterService
import com.dalviren.bassboosterpro.R

class AdvancedSettingsFragment : PreferenceFragmentCompat() {

    private lateinit var bbPrefs: BassBoostPrefs
    private lateinit var prefs: SharedPreferences

    override fun onResume() {
        super.onResume()
        activity?.setTitle(R.string.pref_advanced_title)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.sharedPreferencesName = "bassbooster_user_settings"
        setPreferencesFromResource(R.xml.preferences_advanced, rootKey)
        bbPrefs = BassBoostPrefs(requireContext())
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())

        findPreferenceByRes(R.string.prefkey_detect_config)?.setOnPreferenceClickListener {
            // On click this flags that customization must be redone and clears the device EQ
            // config and its version. It sets the four enabled flags to false, restarts the
            // service and shows a restart toast. Returning true marks the click as handled.
            bbPrefs.setCustomizationUpdateNeeded(true)
            val editor = prefs.edit()
            editor.remove("KEY_DEVICE_EQ_CONFIG")
                .remove("KEY_DEVICE_EQ_CONFIG_VERSION")
                .putBoolean("equalizer_enabled_key", false)
                .putBoolean("bassboost_enabled_key", false)
                .putBoolean("KEY_REV_ENABLED", false)
                .putBoolean("KEY_VIRT_ENABLED", false)
            // apply() changes the in-memory values at once and writes them to disk in the
            // background, so the service started next already sees the cleared keys.
            editor.apply()
            startBassBoosterService(it.context, true)
            Toast.makeText(it.context, getString(R.string.toast_restart_bb), Toast.LENGTH_SHORT).show()
            true
        }

        // The effect priority is read as a whole number: the field takes and keeps only those.
        findPreference<EditTextPreference>("fx_priority")?.apply {
            setOnBindEditTextListener { it.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED }
            // Returning false keeps the old value, so an empty entry or "12a" is refused while
            // "-5" is stored.
            setOnPreferenceChangeListener { _, value -> (value as String).toIntOrNull() != null }
        }
    }

    private fun findPreferenceByRes(resId: Int): Preference? = findPreference(getString(resId))
}
