/*
 * Converts effect values between their stored, displayed and effect-facing forms: percentages,
 * tenfold scalings, seek-bar positions, preference-gated strengths and equalizer band levels.
 * Every member is a stateless function on the companion object. The band-level conversion
 * resamples levels from one equalizer layout onto another through computeResponseDb.
 */
package app.audio.core

import android.content.SharedPreferences
import com.dalviren.bassbooster.EqualizerConfig
import logging.logError

open class FXValueConverter {
        companion object {

            /**
             * Divides by 100, so 75 percent becomes 0.75.
             */
            fun percentToGain(percent: Int): Double {
                return percent.toDouble() / 100
            }

            fun nextIndex(index: Int): Int {
                return index+1
            }
            fun previousIndex(index: Int): Int {
                return index-1
            }

            fun multiplyByTen(toMultiply: Int): Int {
                return (toMultiply.toFloat() * 10).toInt()
            }

            /**
             * Truncates toward zero, so 15 becomes 1 and -15 becomes -1.
             */
            fun divideByTen(toDivide: Int): Int {
                return (toDivide.toFloat() / 10).toInt()
            }

            /**
             * Truncates rather than rounds, so 0.129 gives 12.
             */
            fun toPercent(value: Double): Int {
                return (value * 100).toInt()
            }

            /**
             * Returns 0 when KEY_REV_ENABLED is false or absent; otherwise returns the stored
             * strength, which is itself 0 if it was never stored.
             */
            fun getReverbStrength(preferences: SharedPreferences): Int {
                if (preferences.getBoolean("KEY_REV_ENABLED", false))
                    return preferences.getInt("reverb_strength_key", 0)
                else
                    return 0
            }

            fun getVirtualizerStrength(preferences: SharedPreferences): Int {
                if (preferences.getBoolean("KEY_VIRT_ENABLED", false))
                    return preferences.getInt("virtualizer_strength_key", 0)
                else
                    return 0
            }

            fun multiplyByTenAsInt(integer: Int): Int {
                return integer * 10
            }

            fun divideByTenAsFloat(integer: Int): Int {
                return (integer.toFloat() / 10).toInt()
            }

            fun toPercent(value: Float): Int = (value * 100).toInt()

            /** Legacy band levels were stored in millibels: 150 becomes 1.5 dB. */
            fun toGain(millibels: Int): Double = millibels / 100.0

            /** Seek bars run 0 to 100 for bass boost and virtualizer, whose strengths run 0 to 1000. */
            fun bassToProgress(strength: Int): Int = strength / 10

            fun progressToBass(progress: Int): Int = progress * 10

            fun virtualizerToProgress(strength: Int): Int = strength / 10

            fun progressToVirtualizer(progress: Int): Int = progress * 10

            /** The reverb "strength" is the PresetReverb preset, one seek bar step each. */
            fun reverbToProgress(strength: Int): Int = strength

            fun progressToReverb(progress: Int): Int = progress

            /**
             * Each new band takes the old equalizer's computed response at the new band's center
             * frequency, so levels are resampled rather than copied by index.
             */
            fun convertEqLevels(oldLevels: DoubleArray, newConfig: EqualizerConfig, oldConfig: EqualizerConfig): DoubleArray {
                val newLevels = DoubleArray(newConfig.bandCount)
                for (i in newConfig.bands.indices) {
                    try {
                        newLevels[i] = computeResponseDb(newConfig.bands[i].centerFreq, oldLevels, oldConfig)
                    } catch (e: IllegalArgumentException) {
                        logError("FXValueConverter","Could not convert EQ levels.", e)
                        break
                    }
                }
                return newLevels
            }
        }
    }
