package dsp

import kotlin.math.hypot

/**
 * A complex number, for evaluating filter transfer functions on the unit circle.
 */
data class Complex(val re: Double, val im: Double) {
    operator fun plus(other: Complex) = Complex(re + other.re, im + other.im)

    operator fun times(other: Complex) =
        Complex(re * other.re - im * other.im, re * other.im + im * other.re)

    operator fun times(factor: Double) = Complex(re * factor, im * factor)

    operator fun div(other: Complex): Complex {
        val d = other.re * other.re + other.im * other.im
        return Complex((re * other.re + im * other.im) / d, (im * other.re - re * other.im) / d)
    }

    fun abs(): Double = hypot(re, im)
}
