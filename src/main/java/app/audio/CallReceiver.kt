/*
 * Reacts to phone state broadcasts by switching presets. It applies one preset when the phone
 * rings and another when a call goes off-hook. On return to idle, it restores the preset held by
 * the slot handler, if there is one. Settings come from BassBoostPrefs, and presets arrive through
 * a callback from the database data source. Each change restarts the booster service. Nothing
 * happens in compatibility mode, or when the relevant preset id is -1.
 */
package app.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.telephony.TelephonyManager
import app.audio.core.BassBoostPrefs
import app.audio.core.startBassBoosterService
import app.preset.repository.PresetSlotHandler
import com.dalviren.bassbooster.database.DatabaseProvider
import com.dalviren.bassbooster.presets.Preset
import logging.logDebug

class CallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) {
            logDebug(
                TAG,
                "CallReceiver was invoked by something else than the Phone State."
            )
            return
        }

        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
        logDebug(
            TAG,
            "Received: " + intent.action + " with state " + state
        )
        val presetRepository = DatabaseProvider.createDataSource(context)
        val prefs = BassBoostPrefs(context)
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Every broadcast builds its handler with the same key string, so the ringing, off-hook
        // and idle cases share one slot. That shared slot lets the idle branch undo an earlier
        // apply.
        val presetSlotHandler = PresetSlotHandler("preset_object_for_$TAG", prefs)
        val onCallPresetId = prefs.getOnCallPresetId()
        val onDuringCallPresetId = prefs.getDuringCallPresetId()
        if (prefs.isCompatibilityMode()) {
            logDebug(TAG, "Can't affect call audio in compatibility mode.")
            return
        }

        // A missing state extra matches none of the three branches, so nothing happens.
        if (state == TelephonyManager.EXTRA_STATE_RINGING) {
            if (onCallPresetId == -1L) {
                logDebug(TAG, "No presets to apply")
                return
            }
            // The callback's preset may be null and is passed as is to applyPreset.
            presetRepository.loadPreset(onCallPresetId) { preset ->
                applyPresetRinging(
                    presetSlotHandler,
                    audioManager,
                    context,
                    preset
                )
            }
        } else if (state == TelephonyManager.EXTRA_STATE_OFFHOOK) {
            if (onDuringCallPresetId == -1L) {
                logDebug(TAG, "No presets to apply")
                return
            }
            presetRepository.loadPreset(onDuringCallPresetId) { preset ->
                applyPresetOffHook(
                    presetSlotHandler,
                    audioManager,
                    context,
                    preset
                )
            }
        } else if (state == TelephonyManager.EXTRA_STATE_IDLE &&
            presetSlotHandler.hasStoredPreset()
        ) {
            // Idle with nothing stored, such as after a ring with no preset set, does nothing and
            // leaves the service alone.
            presetSlotHandler.restorePreset(audioManager)
            logDebug(TAG, "Restored state")
            startBassBoosterService(context, false)
        }
    }

    companion object {
        private const val TAG = "CallReceiver"

        /**
         * The log line shows the preset name, or the text null when the preset is null. The
         * off-hook helper below has the same body.
         */
        private fun applyPresetRinging(
            presetSlotHandler: PresetSlotHandler,
            audioManager: AudioManager,
            context: Context,
            preset: Preset?
        ) {
            presetSlotHandler.applyPreset(preset, audioManager)
            logDebug(TAG, "Applied preset " + preset?.name)
            startBassBoosterService(context, false)
        }

        private fun applyPresetOffHook(
            presetSlotHandler: PresetSlotHandler,
            audioManager: AudioManager,
            context: Context,
            preset: Preset?
        ) {
            presetSlotHandler.applyPreset(preset, audioManager)
            logDebug(TAG, "Applied preset " + preset?.name)
            startBassBoosterService(context, false)
        }
    }
}
