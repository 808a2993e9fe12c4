/*
 * Applies a preset when started from a shortcut, then always finishes without showing a layout.
 * With a preset id extra, the stored preset is loaded from the data source and applied in its
 * callback. Otherwise, a new Preset is filled from the current audio state, the extras are applied
 * onto it, and it is applied at once. If the intent has no extras, the activity finishes right
 * away.
 */
package com.dalviren.bassbooster

import android.app.Activity
import android.media.AudioManager
import android.os.Bundle
import android.widget.Toast
import app.audio.AppHelper
import app.audio.core.BassBoostPrefs
import app.audio.core.applyShortcutBundle
import app.audio.core.startBassBoosterService
import app.audio.core.loadOrDetectConfig
import com.dalviren.bassbooster.database.DatabaseProvider
import com.dalviren.bassbooster.presets.Preset
import com.dalviren.bassboosterpro.R

/**
 * ShortCut handler that applies a stored preset when a shortcut is triggered.
 *
 * Supports two extras:
 * - "config_preset_id": Long — apply a stored preset by id
 * - <multiple extras>: build an ad-hoc preset and apply
 */
class ShortCutHandler : Activity() {

    /**
     * Set in onCreate before any extras are handled, since applyAndFinish uses it.
     */
    private lateinit var prefs: BassBoostPrefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppHelper.logDebug(TAG, "Action: ${intent.action}")
        prefs = BassBoostPrefs(this)

        val extras = intent.extras
        if (extras != null) {
            applyFromExtras(extras)
        } else {
            finish()
        }
    }

    private fun applyFromExtras(extras: Bundle) {
        // The id key wins over every other extra; getLong yields 0 if the value is not a Long.
        if (extras.containsKey(EXTRA_PRESET_ID)) {
            applyStoredPreset(extras.getLong(EXTRA_PRESET_ID, 0))
        } else {
            // Build an ad-hoc preset starting from current state
            val preset: Preset = Preset()
            val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
            val eqConfig = loadOrDetectConfig(this)

            // The preset is filled from the current state first, and only then are the extras
            // applied, using the same eqConfig.
            prefs.captureCurrentState(preset, audioManager, eqConfig)
            applyShortcutBundle(preset, extras, eqConfig)
            applyAndFinish(preset)
        }
    }

    private fun applyStoredPreset(presetId: Long) {
        // The activity stays open until this callback runs applyAndFinish.
        DatabaseProvider.createDataSource(this).loadPreset(presetId) { preset ->
            applyAndFinish(preset)
        }
    }

    /**
     * A null preset applies nothing and shows no toast, but the activity still finishes.
     */
    private fun applyAndFinish(preset: Preset?) {
        if (preset != null) {
            val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
            prefs.applyPreset(preset, audioManager)
            startBassBoosterService(this, true)
            Toast.makeText(
                this,
                getString(R.string.toast_shortcut_applied, preset.name),
                Toast.LENGTH_SHORT
            ).show()
        }
        finish()
    }

    companion object {
        /**
         * Public, so callers that build shortcuts can use the same key.
         */
        const val EXTRA_PRESET_ID: String = "config_preset_id"

        private const val TAG = "ShortCutHandler"
    }
}
