/*
 * Stores one audio-effects preset as a Room row in the presets table: equalizer, bass boost, vz
 * and rv settings plus volume, each group paired with a control flag. The EQ band list is marked
 * @Ignore, so it stays out of that row, and levels reads its gains out as an array.
 * applyPresetOnSelf merges another preset into this one, copying only the groups the source
 * controls, while controlsFrom copies just the control flags. The same* methods compare one group
 * at a time against another preset and treat null as a mismatch.
 */
package com.dalviren.bassbooster.presets

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.dalviren.bassbooster.EqualizerConfig
import app.preset.repository.EQBand
import kotlin.math.abs

@Entity(tableName = "presets")
data class Preset(
    var name: String = "",
    var autoDetectName: String? = null,

    var eqEnabled: Boolean = false,
    var eqMaster: Double = 0.0,
    @Ignore var bands: MutableList<EQBand> = mutableListOf(),

    var bbEnabled: Boolean = false,
    var bbStrength: Int = 1000,

    var vzEnabled: Boolean = false,
    var vzStrength: Int = 1000,

    var rvEnabled: Boolean = false,
    var rvStrength: Int = 0,

    var volume: Double = 0.0,

    var controlEQ: Boolean = false,
    var controlBB: Boolean = false,
    var controlRV: Boolean = false,
    var controlVZ: Boolean = false,
    var controlVolume: Boolean = false,

    var builtIn: Int = 0,
    var position: Int = 0,
    var legacyId: Int = 0,

    ) {
    /**
     * presetId sits outside the constructor, so data-class equals, hashCode and copy ignore it; a
     * value of 0 lets Room assign a new key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "preset_id")
    var presetId: Long = 0

    /**
     * Volume is not counted, so a preset that only sets volume still reports allFXOff.
     */
    val anyFXOn: Boolean
        get() = eqEnabled || bbEnabled || vzEnabled || rvEnabled

    val allFXOff: Boolean
        get() = !anyFXOn

    val levels: DoubleArray
        get() {
            // Gains come out in list order; an empty band list gives an empty array.
            val bandLevels = DoubleArray(bands.size)
            var i = 0

            for (band in bands) {
                bandLevels[i] = band.gain
                ++i
            }

            return bandLevels
        }


    // Copies the effects that [preset] controls; with checkControl set, they also become controlled here.
    fun applyPresetOnSelf(preset: Preset?, checkControl: Boolean) {
        if (preset == null) {
            return
        }

        // Copied first because the rebuilt bands below take their presetId from it.
        presetId = preset.presetId

        if (preset.controlEQ) {
            // checkControl only ever turns a flag on; groups the source doesn't control keep both
            // their values and their existing control flags.
            if (checkControl) controlEQ = true
            eqEnabled = preset.eqEnabled
            // The new list has exactly as many bands as the source. Each keeps this preset's
            // bandId at the same index, and indexes past the end of the current list get 0. For
            // example, 3 own bands and 5 source bands leave bands 4 and 5 with bandId 0.
            val eqBands = mutableListOf<EQBand>()

            for ((index, newBand) in preset.bands.withIndex()) {
                val selfBandId = bands.getOrNull(index)?.bandId ?: 0L

                eqBands.add(
                    EQBand(
                        bandId = selfBandId,
                        presetId = presetId,
                        enabled = newBand.enabled,
                        cutoffFrequency = newBand.cutoffFrequency,
                        gain = newBand.gain,
                    )
                )
            }

            bands = eqBands
        }

        if (preset.controlBB) {
            if (checkControl) controlBB = true
            bbEnabled = preset.bbEnabled
            bbStrength = preset.bbStrength
        }

        if (preset.controlVZ) {
            if (checkControl) controlVZ = true
            vzEnabled = preset.vzEnabled
            vzStrength = preset.vzStrength
        }

        if (preset.controlRV) {
            if (checkControl) controlRV = true
            rvEnabled = preset.rvEnabled
            rvStrength = preset.rvStrength
        }

        if (preset.controlVolume) {
            if (checkControl) controlVolume = true
            volume = preset.volume
        }
    }

    /**
     * Unlike applyPresetOnSelf, this copies all five flags as they are, so false values clear
     * control here too; effect values are untouched.
     */
    fun controlsFrom(preset: Preset?) {
        if (preset == null) {
            return
        }
        controlEQ = preset.controlEQ
        controlBB = preset.controlBB
        controlVZ = preset.controlVZ
        controlRV = preset.controlRV
        controlVolume = preset.controlVolume
    }

    /**
     * Builds one flat band per configured band, with its cutoff at upperFreq and 0.0 gain. bandId
     * and presetId take EQBand's defaults, and any earlier bands are replaced.
     */
    fun initBandsToFlat(eqConfig: EqualizerConfig) {
        val eqBands = eqConfig.bands.map { band ->
            EQBand(
                cutoffFrequency = band.upperFreq,
                gain = 0.0,
            )
        }

        bands = eqBands.toMutableList()
    }

    fun sameBB(preset: Preset?): Boolean {
        if (preset == null) {
            return false
        }
        if (bbEnabled != preset.bbEnabled) {
            return false
        }
        // Strengths are Ints, so the 0.01 tolerance gives no slack: 1000 vs 999 differs by 1 and
        // returns false.
        return !(abs(bbStrength - preset.bbStrength) > 0.01)
    }

    fun sameEQ(preset: Preset?): Boolean {
        if (preset == null) {
            return false
        }
        if (eqEnabled != preset.eqEnabled) {
            return false
        }
        if (bands.size != preset.bands.size) {
            return false
        }

        // Only gains are compared, not cutoffFrequency or per-band enabled; 3.004 against 3.0 is
        // within 0.01 and matches.
        for (i in bands.indices) {
            if (abs(bands[i].gain - preset.bands[i].gain) > 0.01) {
                return false
            }
        }

        return true
    }

    fun sameRV(preset: Preset?): Boolean {
        if (preset == null) {
            return false
        }
        if (rvEnabled != preset.rvEnabled) {
            return false
        }

        return !(abs(rvStrength - preset.rvStrength) > 0.01)
    }

    fun sameVZ(preset: Preset?): Boolean {
        if (preset == null) {
            return false
        }
        if (vzEnabled != preset.vzEnabled) {
            return false
        }

        return !(abs(vzStrength - preset.vzStrength) > 0.01)
    }

    fun sameVolume(preset: Preset?): Boolean {
        if (preset == null) {
            return false
        }

        // Volume has no enabled flag, so only the value counts, within 0.0001.
        return !(abs((volume - preset.volume)) > 0.0001)
    }


}
