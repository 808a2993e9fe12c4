/*
 * Estimates an equalizer's response in dB at one frequency. The first band level sets a base gain.
 * A chain of biquad filters shapes the rest: one filter sits at each band's upper edge, with a
 * gain equal to the step to the next band's level.
 */
package app.audio.core

import com.dalviren.bassbooster.EqualizerConfig
import dsp.BiquadFilter
import dsp.Complex
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin

/**
 * Computes the response in dB of an equalizer with the given band levels at [frequency].
 */
fun computeResponseDb(frequency: Double, levels: DoubleArray, eqConfig: EqualizerConfig): Double {
    require (levels.size == eqConfig.bands.size) {
        "size of levels (${levels.size}) doesn't match the number of bands in eqConfig (${eqConfig.bands.size})."
    }
    require (levels.isNotEmpty()) {
        "not enough bands to evaluate response"
    }
    val samplingRate = eqConfig.samplingRate
    val freqScaled = frequency / samplingRate // 0 - 1
    val theta = freqScaled * PI * 2 // 0 - 2 * PI
    // z is the point on the unit circle for this frequency; a frequency of a quarter of the
    // sampling rate gives theta = PI/2 and z = (0, 1).
    val z = Complex(cos(theta), sin(theta))

    // build filters
    val filters =  mutableListOf<BiquadFilter>()
    for (i in 0 until eqConfig.bands.size-1) {
        val filter = BiquadFilter()
        val centerFrequency = eqConfig.bands[i].upperFreq
        val gain = levels[i + 1] - levels[i]
        val q = 1.0
        filter.configure(centerFrequency, samplingRate, gain, q)
        filters.add(filter)
    }
    val filterMagnitude = when {
        filters.isEmpty() -> 1.0
        else -> filters.map { it.evaluate(z).abs() }.reduce { acc, d -> acc * d }

    }
    // A first level of 6 dB becomes about 2.0 linear; with a single band no filters exist, so the
    // product is 1.0.
    val magnitude = 10.0.pow(levels[0] / 20) * filterMagnitude
    return toDecibels( magnitude )
}

/**
 * A zero magnitude returns -99.9 instead of the negative infinity the logarithm would give.
 */
private fun toDecibels(value: Double): Double =
    if (value == 0.0)
        -99.9
    else
        ln(value) / ln(10.0) * 20
