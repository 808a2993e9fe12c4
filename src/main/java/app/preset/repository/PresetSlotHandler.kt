package app.preset.repository

import android.media.AudioManager
import app.audio.core.BassBoostPrefs
import app.audio.core.hasChanges
import com.dalviren.bassbooster.presets.Preset

class PresetSlotHandler(
    private val key: String,
    private val prefs: BassBoostPrefs
) {
    /**
     * Null if nothing is stored under key or the stored second preset no longer matches the given
     * state.
     */
    private fun findStoredPreset(preset: Preset): Preset? {
        val (appliedPreset, savedPreset) = prefs.loadAppliedPreset(key) ?: return null
        if (hasChanges(savedPreset, preset)) return null
        appliedPreset.controlsFrom(savedPreset)
        return appliedPreset
    }

    fun hasStoredPreset() = prefs.hasAppliedPreset(key)

    fun applyPreset(preset: Preset?, audio: AudioManager) {
        if (preset == null) return
        val appliedPreset = prefs.loadCurrentState()
        appliedPreset.presetId = prefs.getPresetLastSelected()
        val savedPreset = findStoredPreset(appliedPreset)
        prefs.clearAppliedPreset(key)
        if (savedPreset != null) {
            appliedPreset.applyPresetOnSelf(savedPreset, false)
            // Controls the new preset sets are left to it, so the stored preset only restores the
            // rest.
            if (preset.controlEQ) savedPreset.controlEQ = false
            if (preset.controlBB) savedPreset.controlBB = false
            if (preset.controlVZ) savedPreset.controlVZ = false
            if (preset.controlRV) savedPreset.controlRV = false
            if (preset.controlVolume) savedPreset.controlVolume = false
            prefs.applyPreset(savedPreset, audio)
        }
        prefs.applyPreset(preset, audio)
        appliedPreset.controlsFrom(preset)
        // The next applyPreset or restorePreset checks this entry through findStoredPreset.
        prefs.saveAppliedPreset(key, preset, appliedPreset)
    }

    fun restorePreset(audio: AudioManager) {
        val appliedPreset = prefs.loadCurrentState()
        val savedPreset = findStoredPreset(appliedPreset)

        // The entry is cleared even when the state changed and nothing is reapplied.
        prefs.clearAppliedPreset(key)

        if (savedPreset != null) {
            prefs.applyPreset(savedPreset, audio)
        }
    }
}
