/*
 * Runs as a window-free activity that reads the default shared preferences, copies effect and
 * equalizer settings into a result intent under shortcut keys, returns RESULT_OK and finishes at
 * once.
 */
package com.dalviren.bassboosterpro.plugin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.preference.PreferenceManager
import app.audio.AppHelper
import app.audio.core.FXValueConverter

class GetPrefReceiver : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppHelper.logDebug("BassBooster", "GetPrefReceiver")
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)

        val intent = Intent()
        intent.putExtra("bassboost_enabled_shortcutkey", sharedPref.getBoolean("bassboost_enabled_key", false))
        // Strength defaults to 1000 when never stored.
        intent.putExtra("bassboost_strength_shortcutkey", sharedPref.getInt("bassboost_strength_key", 1000))
        intent.putExtra("virtualizer_strength_shortcutkey", FXValueConverter.getVirtualizerStrength(sharedPref))
        intent.putExtra("reverb_strength_shortcutkey", FXValueConverter.getReverbStrength(sharedPref))
        intent.putExtra("equalizer_enabled_shortcutkey", sharedPref.getBoolean("equalizer_enabled_key", false))
        // The selected preset id is always reported as 0.
        intent.putExtra("equalizer_selected_preset_id_shortcutkey", 0)
        // Six bands, indices 0 to 5; a missing gain is read as 0.0f before conversion to a
        // percentage.
        repeat(6) {
            intent.putExtra(
                "equalizer_value_shortcutkey" + it,
                FXValueConverter.toPercent(sharedPref.getFloat(AppHelper.eqBandGainKey(it), 0.0f))
            )
        }
        setResult(RESULT_OK, intent)
        finish()
    }
}
