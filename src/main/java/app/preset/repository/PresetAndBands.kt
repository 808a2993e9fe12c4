/*
 * Room relation result that pairs one preset with every eqbands row sharing its preset_id.
 */
package app.preset.repository

import androidx.room.Embedded
import androidx.room.Relation
import com.dalviren.bassbooster.presets.Preset

data class PresetAndBands(
    @Embedded val preset: Preset,
    @Relation(parentColumn = "preset_id", entityColumn = "preset_id", entity = EQBand::class)
    val bands: MutableList<EQBand>)
