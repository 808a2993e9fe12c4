/*
 * Keeps one named slot in BassBoostPrefs holding the state a preset replaced, so that state can be
 * put back later. applyPreset first undoes any earlier stored preset and then stores the current
 * state under key. restorePreset reapplies that stored state and empties the slot.
 */
package app.preset.repository

import android.media.AudioManager
import app.audio.core.BassBoostPrefs
import app.audio.core.hasChanges
import com.dalviren.bassbooster.presets.Preset

class PresetSlotHandler(
    private val key: String,
    private val prefs: BassBoostPrefs
) {
    private fun findStoredPreset(preset: Preset): Preset? {
        val (previousState, appliedPreset) = prefs.loadAppliedPreset(key) ?: return null
        // The stored state is used only when hasChanges finds no difference between the applied
        // preset and the given state.
        if (hasChanges(appliedPreset, preset)) return null
        // The restored state takes the applied preset's control flags, so only the aspects that
        // preset controlled are reverted.
        previousState.controlsFrom(appliedPreset)
        return previousState
    }

    fun hasStoredPreset() = prefs.hasAppliedPreset(key)

    fun applyPreset(preset: Preset?, audio: AudioManager) {
        if (preset == null) return
        val currentState = prefs.loadCurrentState()
        currentState.presetId = prefs.getPresetLastSelected()
        val savedPreset = findStoredPreset(currentState)
        prefs.clearAppliedPreset(key)
        if (savedPreset != null) {
            currentState.applyPresetOnSelf(savedPreset, false)
            // Aspects the new preset controls are left out of the restore, because the new preset
            // sets them right after.
            if (preset.controlEQ) savedPreset.controlEQ = false
            if (preset.controlBB) savedPreset.controlBB = false
            if (preset.controlVZ) savedPreset.controlVZ = false
            if (preset.controlRV) savedPreset.controlRV = false
            if (preset.controlVolume) savedPreset.controlVolume = false
            prefs.applyPreset(savedPreset, audio)
        }
        prefs.applyPreset(preset, audio)
        currentState.controlsFrom(preset)
        // currentState, now carrying the new preset's control flags, is stored as what
        // restorePreset will put back.
        prefs.saveAppliedPreset(key, preset, currentState)
    }

    fun restorePreset(audio: AudioManager) {
        val currentState = prefs.loadCurrentState()
        val savedPreset = findStoredPreset(currentState)

        prefs.clearAppliedPreset(key)

        if (savedPreset != null) {
            prefs.applyPreset(savedPreset, audio)
        }
    }
}
