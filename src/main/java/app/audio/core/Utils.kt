package app.audio.core

import android.app.ForegroundServiceStartNotAllowedException
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.dalviren.bassbooster.BassBoosterService
import com.dalviren.bassbooster.EqualizerConfig
import com.dalviren.bassbooster.presets.Preset
import logging.logDebug
import logging.logWarning
import kotlin.math.round

/**
 * Starts the Bass Booster Service
 *
 * @param context Source context
 * @param forceForeground Whether the service should be forced to the foreground
 */
fun startBassBoosterService(context: Context, forceForeground: Boolean) {
    // BB Service intent
    val bbIntent = Intent(context, BassBoosterService::class.java)
    // The refresh broadcast below is sent whether or not the start succeeded. On Android 12+,
    // startServiceSafely logs failures instead of throwing.
    bbIntent.action = "service"
    // The service redraws the home-screen widgets for this extra.
    bbIntent.putExtra("appwidget", true)

    // Start service
    startServiceSafely(context, bbIntent, forceForeground)
    // Request UI refresh
    context.sendBroadcast(Intent("com.dalviren.bassboosterpro.REFRESH_ACTIVITY"))
}

/**
 * Returns the volume fraction [0-1] of a given volume.
 *
 * @param value The volume to convert to its fraction
 * @param audioMgr The audio manager
 * @return A volume between 0% and 100%
 */
fun getVolumeFraction(value: Int, audioMgr: AudioManager?): Double =
    (value.toDouble() / (audioMgr?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: 25))
        .coerceIn(0.0, 1.0)


/**
 * Converts a volume fraction to its actual volume value.
 *
 * @param fraction The fraction to convert
 * @param audioMgr The audio manager
 * @return The volume value
 */
fun volumeFractionToIndex(fraction: Double, audioMgr: AudioManager?): Int =
    round(fraction
        .times(audioMgr?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: 25))
        .toInt()

/**
 * Returns the volume fraction [0-1] of the current STREAM_MUSIC volume.
 *
 * @return A number between 0 and 1
 */
fun getCurrentVolumeFraction(audioMgr: AudioManager?) =
    getVolumeFraction(audioMgr?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0, audioMgr)

/**
 * Determines whether a [Preset] differs from the current state of the FX
 *
 * @param preset The preset to compare with the FX state
 * @param state The FX state
 * @return True if the preset differs
 */
fun hasChanges(preset: Preset?, state: Preset): Boolean {
    // Only the effects this preset controls are compared, so a preset that controls nothing never
    // differs. A null preset always counts as changed.
    return preset?.run {
        // Check if any particular FX differs
        if(controlEQ && !sameEQ(state)) return true
        if(controlBB && !sameBB(state)) return true
        if(controlVZ && !sameVZ(state)) return true
        if(controlRV && !sameRV(state)) return true
        if(controlVolume && !sameVolume(state)) return true

        // Return no changes
        return false
    } ?: true // True if preset is null
}

/**
 * Determines whether a [Preset] differs from the current state of
 * Bass Booster.
 *
 * @param preset The [Preset] to compare with Bass Booster's state
 * @param bbPrefs Bass Booster's preferences
 * @param audioMgr The audio manager, required for volume
 * @param eqConfig The Equalizer's configuration
 */
fun isPresetStale(
    preset: Preset?,
    bbPrefs: BassBoostPrefs,
    audioMgr: AudioManager?,
    eqConfig: EqualizerConfig
): Boolean {
    // A null preset is stale without reading any preferences.
    if (preset == null) return true

    // Create a new preset
    val newPreset = Preset()

    // Fill with current prefs
    bbPrefs.captureCurrentState(newPreset, audioMgr, eqConfig)

    // Return changes against new preset (if any change)
    return hasChanges(preset, newPreset)
}

/**
 * Ellipsizes a given text
 *
 * @param text The text to ellipsize
 * @param ellipsizeLimit The maximum length of the text before ellipsizing
 * @return The ellipsized text
 */
fun ellipsize(text: String, ellipsizeLimit: Int): String {
    // Ellipsize after ellipsizeLimit
    return if (text.length > ellipsizeLimit) {
        // Take characters up to this length (at least 1)
        val length = (ellipsizeLimit - 4).coerceAtLeast(1)
        // The result is at most ellipsizeLimit - 3 characters. For example, a limit of 10 gives 6
        // characters plus "…". Any limit below 6 keeps a single character.
        text.take(length) + "…"
    } else text
}

/**
 * Starts a service using the given context, intent and whether it requires
 * foreground.
 *
 * On Android 12+, this function will try to start it in the background if it
 * fails in the foreground.
 *
 * @param context The source context
 * @param serviceIntent The Intent used to start the service
 * @param forceForeground True to force it to foreground
 */
@Suppress("DEPRECATION")
fun startServiceSafely(context: Context, serviceIntent: Intent, forceForeground: Boolean) {
    // On Android 12+ every failure is logged, not thrown. Below that, exceptions from
    // startForegroundService reach the caller.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        try {
            // On Android 12+ starting in the foreground may be refused;
            // failures are only logged
            ContextCompat.startForegroundService(context, serviceIntent)
            // Successfully started
            return
        } catch (exception: ForegroundServiceStartNotAllowedException) {
            // A background start is tried only after this specific refusal. Other exceptions are
            // only logged.
            logDebug("Utils", "Starting in the foreground failed with ForegroundServiceStartNotAllowedException, trying in the background.")
            try {
                context.startService(serviceIntent)
            } catch (exception: Exception) {
                logWarning("Utils", "Could not start service from background: ${exception.javaClass.simpleName}: ${exception.message}")
            }
        } catch (exception: Exception) {
            logWarning("Utils", "Could not start foreground service: ${exception.javaClass.simpleName}: ${exception.message}")
        }
    } else {
        ContextCompat.startForegroundService(context, serviceIntent)
    }
}

/**
 * Only keys present in extras change the preset. The control flags are set so that hasChanges
 * compares those effects.
 */
fun applyShortcutBundle(preset: Preset, extras: Bundle?, eqConfig: EqualizerConfig) {
    logDebug("Utils","updatePresetWithV3ShortcutBundle()")

    if(extras != null){
        if(extras.containsKey("bassboost_enabled_shortcutkey")) {
            preset.controlBB = true
            preset.bbEnabled = extras.getBoolean("bassboost_enabled_shortcutkey",false)
        }
        // This key sets the strength without setting controlBB.
        if(extras.containsKey("bassboost_strength_shortcutkey"))
            preset.bbStrength = extras.getInt("bassboost_strength_shortcutkey", 1000)

        //Virtualizer (strength == 0 means enabled == false)
        if(extras.containsKey("virtualizer_strength_shortcutkey")) {
            preset.controlVZ = true
            val vzStrength = extras.getInt("virtualizer_strength_shortcutkey", 0)
            // Enabled is derived from strength, so 0 or a negative value disables the effect.
            preset.vzEnabled = vzStrength > 0
            preset.vzStrength = vzStrength
        }

        //Reverb Strength (strength == 0 means enabled == false)
        if(extras.containsKey("reverb_strength_shortcutkey")) {
            preset.controlRV = true
            val rvStrength = extras.getInt("reverb_strength_shortcutkey", 0)
            preset.rvEnabled = rvStrength > 0
            preset.rvStrength = rvStrength
        }

        //Equalizer
        if(extras.containsKey("equalizer_enabled_shortcutkey")) {
            preset.controlEQ = true
            preset.eqEnabled = extras.getBoolean("equalizer_enabled_shortcutkey", false)
        }

        //Equalizer values
        preset.initBandsToFlat(eqConfig)
        // The bands are reset to flat whenever extras is non-null, even with no equalizer keys.
        // Values are read only when key 0 exists, and any later missing key reads as 0. For
        // example, 150 gives a gain of 1.5.
        if(extras.containsKey("equalizer_value_shortcutkey0"))
            for(i in preset.bands.indices){
                val paramString = "equalizer_value_shortcutkey$i"
                val paramVal = extras.getInt(paramString, 0)
                preset.bands[i].gain = FXValueConverter.percentToGain(paramVal)
            }
    }
}
