package app.audio.core

import android.content.Context
import android.content.SharedPreferences
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.os.Build
import androidx.preference.PreferenceManager
import app.audio.AppHelper
import com.dalviren.bassbooster.EQBandConfig
import com.dalviren.bassbooster.EqualizerConfig
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson

/**
 * Only compatibility mode yields a stored session id. Otherwise this returns 0, which
 * loadOrDetectConfig reads as "no forced session" and so probes session 10 first.
 */
fun getSessionIdFromPrefs(preferences: SharedPreferences): Int {
    var sessionId = 0
    val isCompatMode = preferences.getBoolean("compatibility_mode", false)
    if (isCompatMode) {
        sessionId = preferences.getInt("key_audio_session_id", 0)
    }
    return sessionId
}

fun loadOrDetectConfig(context: Context): EqualizerConfig {
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    val prefsKey = "KEY_DEVICE_EQ_CONFIG"

    // The device EQ config might be cached. Load it if it exists and is valid.
    val configJson = prefs.getString(prefsKey, null)

    var config: EqualizerConfig? = null
    if (configJson != null) {
        try {
            config = Gson().fromJson(configJson, EqualizerConfig::class.java)
        } catch (e: Exception) {
            AppHelper.logWarning("AFXTestUtils", "Failed to parse EqualizerConfig from pref cache.")
            e.printStackTrace()
        }
    }

    // A cached config is reused only when it is valid and was read from the device. If both probes
    // failed, the stored config has configDataIsFromDevice false, so every later call probes
    // again.
    if (config == null || !config.isValid || !config.configDataIsFromDevice) {
        // No config cached, or one not read from the device. Probe the device and obtain one.
        config = EqualizerConfig()
        config.configVersion = EqualizerConfig.VERSION
        config.androidVersion = Build.VERSION.SDK_INT
        config.compatibilityDataIsFromTest = false
        config.configDataIsFromDevice = false

        // Probe the session from the preferences (compatibility mode) or session 10 first,
        // then fall back to the global session 0.
        val mustUseAudioSessionId = getSessionIdFromPrefs(prefs)
        // A forced id of 7 gives [7, 0]; no forced id gives [10, 0]. The loop stops at the first
        // session that probes without an exception.
        val audioSessionIdToUse =
            if (mustUseAudioSessionId != 0) arrayOf(mustUseAudioSessionId, 0) else arrayOf(10, 0)
        for (sessionId in audioSessionIdToUse) {
            val exceptionHappened = probeEqualizerSession(config, sessionId, context)
            if (!exceptionHappened) {
                break
            }
        }

        // This runs even when every probe failed, so it must cope with an empty band list.
        config.deduceMinMaxFreqFromBands()

        // Once we have all the data on this device for the Equalizer, we store it. We also store the version.
        val editor = prefs.edit()
        editor.putString(prefsKey, Gson().toJson(config))
        editor.putInt("KEY_DEVICE_EQ_CONFIG_VERSION", EqualizerConfig.VERSION)
        editor.apply()
    }

    return config
}

/**
 * Throws IllegalStateException while BassBoost is enabled in preferences. Returns false only after
 * both attempts fail. Session 0 is the global output mix.
 */
private fun testBassBoost(preferences: SharedPreferences, context: Context): Boolean {
    val isBassBoostEnabled = preferences.getBoolean("bassboost_enabled_key", false)
    // An enabled effect is in use and can't be tested.
    if (isBassBoostEnabled) {
        AppHelper.logWarning("AFXTestUtils", "Can't test BassBoost because it's busy.")
        throw IllegalStateException("Can't test the Equalizer if it's busy.")
    } else {
        val priority = BassBoostPrefs(context).getFxPriority()
        // Two attempts before the effect is reported as unsupported.
        for (i in 0..1) {
            var testBassBoost: BassBoost? = null
            try {
                testBassBoost = BassBoost(priority, 0)
                testBassBoost.run {
                    if (strengthSupported) setStrength(10)
                    enabled = true
                    enabled = false
                    release()
                }
                return true
            } catch (e: Exception) {
                testBassBoost?.release()
                AppHelper.logWarning("AFXTestUtils", "BassBoost test failed with: ${e.message}")
                e.printStackTrace()
            }
        }
        return false
    }
}

/**
 * Throws IllegalStateException while the Equalizer is enabled in preferences. Returns false only
 * after both attempts fail.
 */
fun testEqualizer(preferences: SharedPreferences, context: Context): Boolean {
    val isEqualizerEnabled = preferences.getBoolean("equalizer_enabled_key", false)
    // An enabled effect is in use and can't be tested.
    if (isEqualizerEnabled) {
        AppHelper.logWarning("AFXTestUtils", "Can't test Equalizer because it's busy.")
        throw IllegalStateException("Can't test the Equalizer if it's busy.")
    } else {
        val priority = BassBoostPrefs(context).getFxPriority()
        // Two attempts before the effect is reported as unsupported.
        for (i in 0..1) {
            var testEq: Equalizer? = null
            try {
                testEq = Equalizer(priority, 0)
                testEq.run {
                    enabled = true
                    for (j in 0 until numberOfBands) {
                        val band = j.toShort()
                        setBandLevel(band, 10)
                    }
                    enabled = false
                    release()
                }
                return true
            } catch (e: Exception) {
                testEq?.release()
                AppHelper.logWarning("AFXTestUtils", "Equalizer test failed with: ${e.message}")
                e.printStackTrace()
            }
        }
        return false
    }
}

/**
 * The return value is true when probing FAILED. When it succeeds, the probe fills minDb, maxDb,
 * bandCount and bands in config and marks it as read from the device.
 */
fun probeEqualizerSession(config: EqualizerConfig, sessionId: Int, context: Context): Boolean {
    val crashlytics = FirebaseCrashlytics.getInstance()
    var exceptionHappened = false
    AppHelper.logDebug("AFXTestUtils", "Trying test EQ on session $sessionId")
    val priority = BassBoostPrefs(context).getFxPriority()
    var testEq: Equalizer? = null
    try {
        // One above the configured FX priority, so the probe ranks above the app's own effects.
        testEq = Equalizer(priority + 1, sessionId)
        // Level range and number of bands
        val levelRange = testEq.bandLevelRange
        // Band levels are in millibels: a range of [-1500, 1500] gives minDb -15.0 and maxDb 15.0.
        config.minDb = levelRange[0] / 100.0
        config.maxDb = levelRange[1] / 100.0
        config.bandCount = testEq.numberOfBands.toInt()
        // The band frequencies are in MILLI Hertz, so we need to divide by 1000.
        // In eqBand, we have lowerFreq, centerFreq, and upperFreq.
        config.bands.clear()
        for (j in 0 until testEq.numberOfBands) {
            val band = j.toShort()
            val bandRangeMilliHertz = testEq.getBandFreqRange(band)
            val eqBand = EQBandConfig(
                bandRangeMilliHertz[0] / 1000.0,
                testEq.getCenterFreq(band) / 1000.0,
                bandRangeMilliHertz[1] / 1000.0
            )
            // An upper cutoff below the center frequency is replaced by one octave above the center.
            if (eqBand.upperFreq < eqBand.centerFreq && eqBand.centerFreq > 5.0) {
                eqBand.upperFreq = eqBand.centerFreq * 2
            }
            config.bands.add(eqBand)
        }
        config.configDataIsFromDevice = true
        testEq.release()
    } catch (e: Exception) {
        testEq?.release()
        AppHelper.logWarning("AFXTestUtils", "Equalizer test failed with: ${e.message}")
        e.printStackTrace()
        crashlytics.recordException(e)
        exceptionHappened = true
    }
    return exceptionHappened
}

fun runCompatibilityTests(config: EqualizerConfig, context: Context) {
    val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    try {
        // compatibilityDataIsFromTest is set only when the Equalizer test ran without throwing. A
        // BassBoost result on its own never triggers the write below.
        config.eqCompatible = testEqualizer(preferences, context)
        config.compatibilityDataIsFromTest = true
    } catch (e: IllegalStateException) {
        AppHelper.logInfo("AFXTestUtils", "Failed to test the Equalizer for compatibility.")
    }
    try {
        config.bbCompatible = testBassBoost(preferences, context)
    } catch (e: IllegalStateException) {
        AppHelper.logInfo("AFXTestUtils", "Failed to test the BassBoost for compatibility.")
    }
    if (config.compatibilityDataIsFromTest) {
        // Cache this so we don't have to probe the system again and do the same thing.
        val editor = preferences.edit()
        editor.putString("KEY_DEVICE_EQ_CONFIG", Gson().toJson(config))
        editor.putInt("KEY_DEVICE_EQ_CONFIG_VERSION", EqualizerConfig.VERSION)
        editor.apply()
    }
}
