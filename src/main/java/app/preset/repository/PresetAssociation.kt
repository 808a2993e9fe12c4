/*
 * Room entity for the priority table, linking a preset to media matched by title, artist, album or
 * genre; rows are removed when their preset is deleted.
 */
package app.preset.repository

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.dalviren.bassbooster.presets.Preset

@Entity(
    tableName = "priority",
    foreignKeys = [ForeignKey(
        entity = Preset::class,
        parentColumns = ["preset_id"],
        childColumns = ["preset_id"],
        onDelete = ForeignKey.CASCADE)],
    indices = [Index("preset_id")]
)
data class PresetAssociation(
   @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "association_id") var associationId: Long = 0,

   @ColumnInfo(name = "preset_id") val presetId: Long,

   val title: String? = null,
   val artist: String? = null,
   val album: String? = null,
   val genre: String? = null
)
