package com.dalviren.bassbooster

/**
 * One equalizer band of an [EqualizerConfig]: its lower edge, center and upper edge in Hz.
 */
data class EQBandConfig(
    var lowerFreq: Double = 0.0,
    var centerFreq: Double = 0.0,
    var upperFreq: Double = 0.0,
)
