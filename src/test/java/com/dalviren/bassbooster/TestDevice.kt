package com.dalviren.bassbooster

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.gson.Gson

/**
 * The device the tests run on: its equalizer as the app caches it once probed, a common 5-band one
 * (Robolectric's own effect reports no level range or band frequencies).
 */
fun cacheProbedEqualizer(context: Context) {
    val config = EqualizerConfig().apply {
        minDb = -15.0
        maxDb = 15.0
        configDataIsFromDevice = true
        compatibilityDataIsFromTest = true
    }
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("KEY_DEVICE_EQ_CONFIG", Gson().toJson(config)).commit()
}
