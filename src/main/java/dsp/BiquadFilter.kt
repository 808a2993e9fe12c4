package dsp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A high-shelf biquad (Robert Bristow-Johnson's cookbook): unity gain below [configure]'s
 * center frequency, gainDb above it, so that a chain of them steps from one band's level to the
 * next.
 */
class BiquadFilter {
    private var b0 = 1.0
    private var b1 = 0.0
    private var b2 = 0.0
    private var a0 = 1.0
    private var a1 = 0.0
    private var a2 = 0.0

    fun configure(centerFreq: Double, samplingRate: Double, gainDb: Double, q: Double) {
        val a = 10.0.pow(gainDb / 40)
        val w0 = 2 * PI * centerFreq / samplingRate
        val cosW0 = cos(w0)
        val alpha = sin(w0) / (2 * q)
        val twoSqrtAAlpha = 2 * sqrt(a) * alpha
        b0 = a * ((a + 1) + (a - 1) * cosW0 + twoSqrtAAlpha)
        b1 = -2 * a * ((a - 1) + (a + 1) * cosW0)
        b2 = a * ((a + 1) + (a - 1) * cosW0 - twoSqrtAAlpha)
        a0 = (a + 1) - (a - 1) * cosW0 + twoSqrtAAlpha
        a1 = 2 * ((a - 1) - (a + 1) * cosW0)
        a2 = (a + 1) - (a - 1) * cosW0 - twoSqrtAAlpha
    }

    /** The transfer function H(z) = (b0 + b1 z⁻¹ + b2 z⁻²) / (a0 + a1 z⁻¹ + a2 z⁻²). */
    fun evaluate(z: Complex): Complex {
        val zInv = Complex(1.0, 0.0) / z
        val zInv2 = zInv * zInv
        val numerator = Complex(b0, 0.0) + zInv * b1 + zInv2 * b2
        val denominator = Complex(a0, 0.0) + zInv * a1 + zInv2 * a2
        return numerator / denominator
    }
}
