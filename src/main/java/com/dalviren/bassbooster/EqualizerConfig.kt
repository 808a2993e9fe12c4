/*
 * Holds an equalizer's band layout, gain range, frequency span and compatibility flags, along with
 * the config and Android SDK versions it was recorded under. The init block and the two reset
 * methods fill bands with fixed layouts, then derive minFreq and maxFreq from the outer bands.
 * isValid accepts a config only when it matches the current VERSION and SDK and its bandCount
 * equals the number of bands. All fields are var, so callers edit an instance in place.
 */
package com.dalviren.bassbooster

import app.audio.AppHelper

/**
 * An instance built without bands, as the no-argument constructor builds it, gets the 5-band
 * layout from the init block below.
 */
data class EqualizerConfig(
    var bandCount: Int = 0,
    var bands: MutableList<EQBandConfig> = mutableListOf(),
    var minDb: Double = -10.0,
    var maxDb: Double = 10.0,
    var minFreq: Double = 30.0,
    var maxFreq: Double = 20000.0,
    var samplingRate: Double = 44100.0,
    var eqCompatible: Boolean = true,
    var bbCompatible: Boolean = true,
    var configVersion: Int = VERSION,
    var androidVersion: Int = android.os.Build.VERSION.SDK_INT,
    var compatibilityDataIsFromTest: Boolean = false,
    var configDataIsFromDevice: Boolean = false,
) {


    companion object {
        const val TAG = "EqualizerConfig"

        /**
         * Compared against configVersion in isUpToDate, so raising it makes every config recorded
         * with the old value invalid.
         */
        const val VERSION = 1
    }

    /**
     * Runs after the constructor arguments are assigned. Bands passed in, as copy() passes them,
     * are kept; with none, bandCount, minFreq and maxFreq are replaced by the 5-band defaults.
     */
    init {
        if (bands.isEmpty()) resetToDefault5BandsConfig()
    }

    /**
     * Also false after an OS upgrade, because androidVersion keeps the SDK level it was recorded
     * with.
     */
    private val isUpToDate: Boolean
        get() = configVersion == VERSION && androidVersion == android.os.Build.VERSION.SDK_INT

    /**
     * Relies on bands being sorted by frequency. An empty list leaves the previous minFreq and
     * maxFreq unchanged.
     */
    fun deduceMinMaxFreqFromBands() {
        if (bands.isEmpty()) return

        minFreq = bands.first().lowerFreq
        maxFreq = bands.last().upperFreq
    }

    val isFullyCompatible: Boolean
        get() = eqCompatible && bbCompatible

    /**
     * A bandCount of zero is rejected even when bands is also empty.
     */
    val isValid: Boolean
        get() = isUpToDate && bandCount != 0 && bandCount == bands.size

    fun log() {
        AppHelper.logDebug(TAG, "Band count: $bandCount")
        bands.forEachIndexed { i, band ->
            AppHelper.logDebug(TAG, "Band $i:\t${band.lowerFreq}Hz\t${band.centerFreq}Hz\t${band.upperFreq}Hz")
        }
        AppHelper.logDebug(TAG, "Min dB: $minDb")
        AppHelper.logDebug(TAG, "Max dB: $maxDb")
        AppHelper.logDebug(TAG, "EQ compatible: $eqCompatible")
        AppHelper.logDebug(TAG, "BB compatible: $bbCompatible")
        AppHelper.logDebug(TAG, "Compatibility data from device: $compatibilityDataIsFromTest")
        AppHelper.logDebug(TAG, "Config data from device: $configDataIsFromDevice")
    }

    /**
     * For this layout, minFreq becomes 35.0 from the first band and maxFreq becomes 21000.0 from
     * the last.
     */
    fun resetToDefault5BandsConfig() {
        bands.clear()
        val listOfBands = listOf(
            EQBandConfig(35.0, 60.0, 120.0),
            EQBandConfig(120.0, 230.0, 500.0),
            EQBandConfig(500.0, 910.0, 2000.0),
            EQBandConfig(2000.0, 4000.0, 7000.0),
            EQBandConfig(7000.0, 14000.0, 21000.0),
        )
        bands.addAll(listOfBands)
        bandCount = 5

        deduceMinMaxFreqFromBands()
    }

    /**
     * Not used by init. Here minFreq becomes 10.0 and maxFreq becomes 21000.0.
     */
    fun resetToDefault6BandsConfig() {
        bands.clear()
        val listOfBands = listOf(
            EQBandConfig(10.0, 16.0, 30.0),
            EQBandConfig(30.0, 62.0, 124.0),
            EQBandConfig(124.0, 250.0, 500.0),
            EQBandConfig(500.0, 1000.0, 2000.0),
            EQBandConfig(2000.0, 5000.0, 8000.0),
            EQBandConfig(8000.0, 16000.0, 21000.0),
        )
        bands.addAll(listOfBands)
        bandCount = 6

        deduceMinMaxFreqFromBands()
    }


}
