/*
 * Builds the built-in presets seeded into the database from the old versions' gain tables, fitted
 * to the current equalizer's bands. The table list fixes order and legacy ids; buildPresets
 * chooses 5- or 6-band tables by comparing center frequencies, converts each stored value with
 * FXValueConverter.toGain, remaps when the layouts differ, and gives each preset one EQBand per
 * config band.
 */
package app.preset.builtin

import android.content.Context
import app.audio.core.FXValueConverter
import app.preset.repository.EQBand
import com.dalviren.bassbooster.EqualizerConfig
import com.dalviren.bassbooster.presets.Preset
import com.dalviren.bassboosterpro.Const
import com.dalviren.bassboosterpro.R

/** The old versions' presets that have gain tables, as (Const id, 5-band table, 6-band table). */
private val builtInTables = listOf(
    Triple(Const.BASS, Const.BASS_VALUES_5, Const.BASS_VALUES_6),
    Triple(Const.IMPROVE_QUALITY, Const.SPEAKERS_VALUES_5, Const.SPEAKERS_VALUES_6),
    Triple(Const.ELECTRO, Const.ELECTRO_VALUES_5, Const.ELECTRO_VALUES_6),
    Triple(Const.TECHNO, Const.TECHNO_VALUES_5, Const.TECHNO_VALUES_6),
    Triple(Const.DUBSTEP, Const.DUBSTEP_VALUES_5, Const.DUBSTEP_VALUES_6),
    Triple(Const.DANCE, Const.DANCE_VALUES_5, Const.DANCE_VALUES_6),
    Triple(Const.POP, Const.POP_VALUES_5, Const.POP_VALUES_6),
    Triple(Const.ROCK, Const.ROCK_VALUES_5, Const.ROCK_VALUES_6),
    Triple(Const.METAL, Const.METAL_VALUES_5, Const.METAL_VALUES_6),
    Triple(Const.REGGAE, Const.REGGAE_VALUES_5, Const.REGGAE_VALUES_6),
    Triple(Const.RAP, Const.RAP_VALUES_5, Const.RAP_VALUES_6),
    Triple(Const.RANDB, Const.RANDB_VALUES_5, Const.RANDB_VALUES_6),
    Triple(Const.HIPHOP, Const.HIPHOP_VALUES_5, Const.HIPHOP_VALUES_6),
    Triple(Const.JAZZ, Const.JAZZ_VALUES_5, Const.JAZZ_VALUES_6),
    Triple(Const.LATINO, Const.LATINO_VALUES_5, Const.LATINO_VALUES_6),
    Triple(Const.ACOUSTIC, Const.ACOUSTIC_VALUES_5, Const.ACOUSTIC_VALUES_6),
    Triple(Const.CLASSICAL, Const.CLASSICAL_VALUES_5, Const.CLASSICAL_VALUES_6),
    Triple(Const.PARTY, Const.PARTY_VALUES_5, Const.PARTY_VALUES_6),
    Triple(Const.VOICEBOOST, Const.VOICEBOOST_VALUES_5, Const.VOICEBOOST_VALUES_6),
    Triple(Const.VOLUMEBOOST, Const.VOLUMEBOOST_VALUES_5, Const.VOLUMEBOOST_VALUES_6),
)

/**
 * The built-in presets for [eqConfig]'s bands, named from R.array.preset_array and linked to the
 * old ids by legacyId. A config with the default 6-band layout takes the 6-band tables; any other
 * takes the 5-band tables, remapped from the default 5-band layout unless it is that layout.
 */
fun buildPresets(eqConfig: EqualizerConfig, context: Context): List<Preset> {
    // Indexed by Const id, so the array must list names in Const id order.
    val names = context.resources.getStringArray(R.array.preset_array)
    val config5 = EqualizerConfig()
    val config6 = EqualizerConfig().apply { resetToDefault6BandsConfig() }
    // Only an exact match of every center frequency selects the 6-band tables.
    val use6 = eqConfig.bands.map { it.centerFreq } == config6.bands.map { it.centerFreq }
    val tableConfig = if (use6) config6 else config5

    return builtInTables.mapIndexed { i, (id, values5, values6) ->
        val gains = (if (use6) values6 else values5).map { FXValueConverter.toGain(it) }.toDoubleArray()
        // When use6 holds this comparison is always true, so only configs matching neither default
        // layout are remapped.
        val levels = if (eqConfig.bands.map { it.centerFreq } == tableConfig.bands.map { it.centerFreq }) gains
            else FXValueConverter.convertEqLevels(gains, eqConfig, tableConfig)

        Preset(
            name = names[id],
            autoDetectName = names[id],
            eqEnabled = true,
            controlEQ = true,
            builtIn = 1,
            position = i,
            legacyId = id,
        ).also { preset ->
            preset.bands = eqConfig.bands.mapIndexed { b, band ->
                EQBand(cutoffFrequency = band.upperFreq, gain = levels[b])
            }.toMutableList()
        }
    }
}
