/*
 * Room entity for the eqbands table, one row per equalizer band of a preset, holding its cutoff
 * frequency and gain; deleting the preset cascades to its bands.
 */
package app.preset.repository

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.dalviren.bassbooster.presets.Preset

@Entity(
    tableName = "eqbands",
    foreignKeys = [ForeignKey(
        entity = Preset::class,
        parentColumns = ["preset_id"],
        childColumns = ["preset_id"],
        onDelete = ForeignKey.CASCADE)],
    indices = [Index("preset_id")]
)
data class EQBand(
    @PrimaryKey(autoGenerate = true) val bandId: Long = 0,
    @ColumnInfo(name = "preset_id") var presetId: Long = 0,

    val enabled: Boolean = true,

    @ColumnInfo(name = "cutoff_freq") var cutoffFrequency: Double = 0.0,
    @ColumnInfo(name = "gain") var gain: Double = 0.0
)
