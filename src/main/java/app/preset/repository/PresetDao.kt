/*
 * Room access to presets, their EQ bands and their associations (the priority table). The
 * annotated methods each do one read or write; the open transactional bundle methods chain them to
 * insert, move or replace whole presets, always setting positions before writing and rewriting
 * bands as fresh rows under the preset's id. Ordered reads sort by position with preset_id as
 * tie-breaker, and name search compares a normalized autoDetectName computed in SQL.
 */
package app.preset.repository

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.dalviren.bassbooster.presets.Preset

/**
 * Presets are listed by position, then by id. A preset name is compared with its case folded and
 * ( ) - + / . and spaces dropped and & read as "and", as PresetRepository.normalizeName does.
 */
@Dao
abstract class PresetDao {

    /** An association with an existing associationId replaces that row. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertAssociation(association: PresetAssociation): Long

    /**
     * Returns the new row ids in argument order; the bundle methods write them back by index.
     */
    @Insert
    abstract suspend fun insertPresets(vararg presets: Preset): List<Long>

    @Insert
    abstract suspend fun insertBands(vararg bands: EQBand)

    @Update
    abstract suspend fun updatePresets(vararg presets: Preset)

    /** Bands and associations go with their presets (foreign-key cascade). */
    @Delete
    abstract suspend fun deletePresets(vararg presets: Preset)

    @Query("DELETE FROM eqbands WHERE preset_id = :presetId")
    abstract suspend fun deleteBandsOf(presetId: Long)

    /**
     * New presets carry id 0, so replaceAllBundles keeps only the presets passed with a stored id.
     */
    @Query("DELETE FROM presets WHERE preset_id NOT IN (:presetIds)")
    abstract suspend fun deletePresetsExcept(presetIds: List<Long>)

    /**
     * Opens count slots at position: position 2 with count 3 moves rows at 2, 3, 4 to 5, 6, 7.
     */
    @Query("UPDATE presets SET position = position + :count WHERE position >= :position")
    abstract suspend fun shiftPositions(position: Int, count: Int)

    /**
     * One past the highest position, or 0 for an empty table.
     */
    @Query("SELECT COALESCE(MAX(position) + 1, 0) FROM presets")
    abstract suspend fun nextPosition(): Int

    @Query("SELECT * FROM priority")
    abstract suspend fun getAllAssociations(): List<PresetAssociation>

    @Transaction
    @Query("SELECT * FROM presets WHERE preset_id = :presetId")
    abstract suspend fun getPresetWithBands(presetId: Long): PresetAndBands?

    @Transaction
    @Query("SELECT * FROM presets ORDER BY position, preset_id LIMIT 1 OFFSET :index")
    abstract suspend fun getPresetAt(index: Int): PresetAndBands?

    @Transaction
    @Query("SELECT * FROM presets ORDER BY position, preset_id")
    abstract fun getAllPresets(): LiveData<List<PresetAndBands>>

    @Transaction
    @Query("SELECT * FROM presets ORDER BY position, preset_id")
    abstract suspend fun getAllBundles(): List<PresetAndBands>

    /** Built-in presets first, as they are seeded before the legacy custom presets. */
    @Query("SELECT * FROM presets WHERE legacyId = :legacyId ORDER BY builtIn DESC, preset_id LIMIT 1")
    abstract suspend fun findPresetByLegacyId(legacyId: Int): Preset?

    @Query("SELECT legacyId FROM presets WHERE builtIn != 0")
    abstract suspend fun getBuiltInLegacyIds(): List<Int>

    /** Artist-only associations. */
    @Query("SELECT * FROM priority WHERE artist = :artist AND title IS NULL AND album IS NULL LIMIT 1")
    abstract suspend fun findAssociationByArtist(artist: String): PresetAssociation?

    @Query("SELECT * FROM priority WHERE album = :album LIMIT 1")
    abstract suspend fun findAssociationByAlbum(album: String): PresetAssociation?

    /** Genre associations. */
    @Query("SELECT * FROM priority WHERE genre = :genre LIMIT 1")
    abstract suspend fun findAssociationByGenre(genre: String): PresetAssociation?

    /** A song's association: its title, and its artist or none when the artist is null. */
    @Query("SELECT * FROM priority WHERE title = :title AND artist IS :artist LIMIT 1")
    abstract suspend fun findAssociationByTitleAndArtist(title: String, artist: String?): PresetAssociation?

    /** An exact normalized auto-detect name wins over one that only contains [name]. */
    @Transaction
    @Query("SELECT * FROM presets WHERE " + NORMALIZED + " = :name OR " + NORMALIZED + " LIKE :pattern " +
            "ORDER BY " + NORMALIZED + " = :name DESC, position, preset_id LIMIT 1")
    /**
     * name is compared with = and pattern with LIKE; an exact match sorts as 1 and wins over
     * containment, then list order decides.
     */
    abstract suspend fun searchPresetsLike(name: String, pattern: String): PresetAndBands?

    /**
     * Inserts the presets at list position [position] (Int.MAX_VALUE or any position past the end
     * appends) in the given order, moving later presets down, and their bands under the new ids.
     */
    @Transaction
    open suspend fun insertBundles(position: Int, vararg bundles: PresetAndBands): List<Preset> {
        // Clamps Int.MAX_VALUE and other past-the-end positions to the end, where shiftPositions
        // then moves nothing.
        val start = minOf(position, nextPosition())
        shiftPositions(start, bundles.size)
        // Positions are set on the caller's Preset objects, which are also what is returned.
        bundles.forEachIndexed { i, b -> b.preset.position = start + i }
        val ids = insertPresets(*bundles.map { it.preset }.toTypedArray())
        // Ids must be written back before bandsOf runs, or the bands would keep the old presetId.
        bundles.forEachIndexed { i, b -> b.preset.presetId = ids[i] }
        insertBands(*bundles.flatMap { b -> bandsOf(b) }.toTypedArray())
        return bundles.map { it.preset }
    }

    /** Updates the presets, moves them to list position [position] and replaces their bands. */
    @Transaction
    open suspend fun updateBundles(position: Int, vararg bundles: PresetAndBands) {
        // The moved presets' former positions are not closed up; reads sort by position, so only
        // relative order matters.
        val start = minOf(position, nextPosition())
        shiftPositions(start, bundles.size)
        bundles.forEachIndexed { i, b -> b.preset.position = start + i }
        updatePresets(*bundles.map { it.preset }.toTypedArray())
        // Old band rows are deleted and the bundle's bands reinserted as new rows.
        bundles.forEach { b -> deleteBandsOf(b.preset.presetId) }
        insertBands(*bundles.flatMap { b -> bandsOf(b) }.toTypedArray())
    }

    /**
     * Makes the given presets the whole list, in the given order: other presets are deleted,
     * presets with an id are updated and the rest are inserted.
     */
    @Transaction
    open suspend fun replaceAllBundles(vararg bundles: PresetAndBands) {
        deletePresetsExcept(bundles.map { it.preset.presetId })
        // presetId 0 marks a preset not yet stored.
        val (old, new) = bundles.partition { it.preset.presetId != 0L }
        // Every bundle gets position 0..n-1 in argument order before either group is written.
        bundles.forEachIndexed { i, b -> b.preset.position = i }
        updatePresets(*old.map { it.preset }.toTypedArray())
        old.forEach { b -> deleteBandsOf(b.preset.presetId) }
        insertBands(*old.flatMap { b -> bandsOf(b) }.toTypedArray())
        // Inserted after the updates; their ids are written back before their bands are built.
        val ids = insertPresets(*new.map { it.preset }.toTypedArray())
        new.forEachIndexed { i, b -> b.preset.presetId = ids[i] }
        insertBands(*new.flatMap { b -> bandsOf(b) }.toTypedArray())
    }

    /** The bands as new rows of the bundle's preset. */
    private fun bandsOf(bundle: PresetAndBands): List<EQBand> =
        bundle.bands.map { it.copy(bandId = 0, presetId = bundle.preset.presetId) }

    companion object {
        /**
         * Replacements apply innermost first, so & becomes and before spaces go: 'Hip-Hop & R.B'
         * becomes 'hiphopandrb'.
         */
        private const val NORMALIZED = "replace(replace(replace(replace(replace(replace(replace(replace(" +
                "lower(trim(autoDetectName)), '(', ''), ')', ''), '-', ''), '+', ''), '/', ''), '.', ''), '&', 'and'), ' ', '')"
    }
}
