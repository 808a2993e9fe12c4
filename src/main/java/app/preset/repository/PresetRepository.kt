/*
 * Wraps a PresetDao in suspend operations that store presets with their EQ bands and link presets
 * to media by title, artist, album or genre. Presets and bands come back from the DAO as separate
 * parts, and every read path writes the loaded bands into the Preset's bands field before
 * returning it. Each lookup returns the association id paired with the preset, so a caller can
 * pass that id back into an add method and reuse it. Legacy and built-in presets are imported as
 * preset-plus-bands bundles, and getInstance hands out one shared repository.
 */
package app.preset.repository

import android.content.Context
import android.media.AudioManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import app.audio.AppHelper
import app.audio.core.loadOrDetectConfig
import app.preset.builtin.buildPresets
import com.dalviren.bassbooster.presets.Preset
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Repository do banco de presets + associações à mídia.
 */
class PresetRepository(private val presetDao: PresetDao) {

    /**
     * Stays null until loadPresets runs, and after that it keeps the same LiveData object.
     */
    var presets: LiveData<List<Preset>>? = null
        private set

    suspend fun insertAssociation(association: PresetAssociation): Long? =
        presetDao.insertAssociation(association)

    /**
     * A null associationId is sent as 0L, as in the other add methods. A non-null id is kept, so
     * an id returned by a find method can be passed back here.
     */
    suspend fun addTitleAssociation(presetId: Long, associationId: Long?, title: String, artist: String?) =
        insertAssociation(PresetAssociation(associationId = associationId ?: 0L, presetId = presetId, title = title, artist = artist))

    suspend fun addArtistAssociation(presetId: Long, associationId: Long?, artist: String) =
        insertAssociation(PresetAssociation(associationId = associationId ?: 0L, presetId = presetId, artist = artist))

    suspend fun addGenreAssociation(presetId: Long, associationId: Long?, genre: String) =
        insertAssociation(PresetAssociation(associationId = associationId ?: 0L, presetId = presetId, genre = genre))

    suspend fun addAlbumArtistAssociation(presetId: Long, associationId: Long?, album: String, artist: String? = null) =
        insertAssociation(
            PresetAssociation(
                associationId = associationId ?: 0L,
                presetId = presetId,
                album = album,
                artist = artist
            )
        )

    /**
     * Presets are written first, then the bands of every preset go in one batch insert under the
     * presets' new ids, which are returned.
     */
    suspend fun savePresets(vararg presets: Preset): List<Long> {
        // The returned ids come in the same order as the presets, and the loop below relies on
        // that to match bands to presets by index.
        val ids = presetDao.insertPresets(*presets)
        val bands: MutableList<EQBand> = mutableListOf()
        // Each band is copied with bandId 0 and the new presetId. For example, with ids [7, 8],
        // the second preset's bands get presetId 8. The source Preset's own band objects are not
        // changed.
        for ((i, preset) in presets.withIndex()) bands.addAll(preset.bands.map { it.copy(bandId = 0, presetId = ids[i]) })
        presetDao.insertBands(*bands.toTypedArray())
        return ids
    }

    suspend fun deletePresets(vararg presets: Preset) = presetDao.deletePresets(*presets)

    /**
     * The bands of each bundle are written into its preset, and the bundles themselves are
     * returned.
     */
    suspend fun getAll() = presetDao.getAllBundles().onEach { it.preset.bands = it.bands }

    suspend fun loadAssociations() = presetDao.getAllAssociations()

    suspend fun loadPreset(presetId: Long): Preset? =
        presetDao.getPresetWithBands(presetId).toPresetOrNull()

    /**
     * Runs the suspend loadPreset on IO and calls the callback on Main. The callback also gets
     * null when no preset exists.
     */
    fun loadPreset(presetId: Long, callback: (Preset?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            loadPreset(presetId).also { preset ->
                withContext(Dispatchers.Main) {
                    callback(preset)
                }
            }
        }
    }

    suspend fun loadPresetAt(index: Int): Preset? =
        presetDao.getPresetAt(index).toPresetOrNull()

    /** Artist-only associations. */
    suspend fun findPresetByArtist(name: String?): Pair<Long?, Preset?>? {
        // A null or blank name returns null without any query. If an association is found but its
        // preset is missing, the result is Pair(id, null), not null.
        if (name.isNullOrBlank()) return null

        return presetDao.findAssociationByArtist(name)?.let { a ->
            Pair(a.associationId, loadPreset(a.presetId))
        }
    }

    suspend fun findPresetByAlbum(name: String?): Pair<Long?, Preset?>? {
        if (name.isNullOrBlank()) return null

        return presetDao.findAssociationByAlbum(name)?.let { a ->
            Pair(a.associationId, loadPreset(a.presetId))
        }
    }

    /** Genre associations. */
    suspend fun findPresetByGenre(genre: String?): Pair<Long?, Preset?>? {
        if (genre.isNullOrBlank()) return null

        return presetDao.findAssociationByGenre(genre)?.let { a ->
            Pair(a.associationId, loadPreset(a.presetId))
        }
    }

    /** Song associations, by title and artist. */
    suspend fun findPresetByTrackAndArtist(title: String?, artist: String?): Pair<Long?, Preset?>? {
        // Only the title must be non-blank. A null artist is passed to the DAO as it is.
        if (title.isNullOrBlank()) return null

        return presetDao.findAssociationByTitleAndArtist(title, artist)?.let { a ->
            Pair(a.associationId, loadPreset(a.presetId))
        }
    }

    /** The preset whose auto-detect name matches [name], e.g. the playing genre. */
    suspend fun searchPresets(name: String?): Preset? {
        if (name == null) return null
        val nameNormalized = normalizeName(name)
        // A name can be non-null and still normalize to empty. For example, "()" becomes "" and
        // returns null here.
        if (nameNormalized.isBlank()) return null

        // Busca pelo nome normalizado e pelo padrão LIKE correspondente
        return presetDao.searchPresetsLike(nameNormalized, "%$nameNormalized%").toPresetOrNull()
    }

    suspend fun importV3Associations(context: Context): Int {
        AppHelper.logDebug("PresetRepository", "importV3Associations()")
        // When the legacy loader returns null, nothing is imported and the result is 0.
        val assocs = PresetRetriever.loadLegacyAssociations(context) ?: return 0
        AppHelper.logDebug("PresetRepository", "Found ${assocs.size} PresetAssociations.")

        var count = 0
        for (a in assocs) {
            AppHelper.logDebug("PresetRepository", "Importing legacy PresetAssociation: ${a.title} - ${a.album} - ${a.artist} => ${a.presetId}")
            // Only inserts that return a non-null id are counted, so the result can be smaller
            // than assocs.size.
            if (insertAssociation(a) != null) {
                count++
            }
        }
        AppHelper.logDebug("PresetRepository", "Imported $count legacy associations.")
        return count
    }

    suspend fun importV3Presets(context: Context): List<Preset> {
        AppHelper.logDebug("PresetRepository", "importV3Presets()")
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val cfg = loadOrDetectConfig(context)

        val presets = PresetRetriever(context)
            .loadCustomPresets(cfg, am)

        for (p in presets) {
            AppHelper.logDebug("PresetRepository", "Importing legacy custom preset: ${p.name}")
        }

        // The legacy presets are inserted as bundles together with their bands. The method returns
        // the list the DAO reports as added.
        val added = presetDao.insertBundles(
            0,
            *presets.map { PresetAndBands(it, it.bands) }.toTypedArray()
        )

        AppHelper.logDebug("PresetRepository", "Imported ${added.size} legacy presets")
        return added
    }

    suspend fun updatePresets(presets: Array<Preset>) =
        presetDao.updateBundles(0, *presets.map { PresetAndBands(it, it.bands) }.toTypedArray())

    /**
     * Adds the built-in presets that are not in the database (all of them when it is empty), so
     * there is one set of them.
     */
    suspend fun populateWithBuiltInPresets(context: Context): List<Preset> {
        AppHelper.logDebug("PresetRepository", "populateWithBuiltInPresets()")

        val cfg = loadOrDetectConfig(context)
        // These are the legacy ids of built-in presets already stored. The filter below skips
        // them, so a repeated call adds only missing built-ins and returns an empty list once all
        // are present.
        val existing = presetDao.getBuiltInLegacyIds()
        val added = presetDao.insertBundles(Int.MAX_VALUE, *buildPresets(cfg, context).filter { it.legacyId !in existing }.map { p ->
            PresetAndBands(p, p.bands)
        }.toTypedArray())

        AppHelper.logDebug("PresetRepository", "Populated with ${added.size} built-in presets.")
        return added
    }

    fun loadPresets() {
        // Only the first call builds the mapping. Later calls keep the existing LiveData.
        if (presets != null) return

        // Each emitted list of bundles is turned into presets with their bands attached.
        presets = presetDao.getAllPresets().map { input -> input.toPresets() }
    }

    suspend fun replacePresets(presets: Array<Preset>) {
        presetDao.replaceAllBundles(*presets.map { PresetAndBands(it, it.bands) }.toTypedArray())
    }

    private fun List<PresetAndBands>.toPresets(): List<Preset> =
        map { p -> p.toPreset() }

    companion object {
        /**
         * Volatile makes the instance written inside the lock visible to the unlocked first check
         * in getInstance.
         */
        @Volatile
        private var instance: PresetRepository? = null

        /**
         * For example, "Hip-Hop / R&B" becomes "hip-hop / r&b", then loses "-" and "/" to give
         * "hiphop  r&b", then "&" becomes "and" and whitespace is removed, leaving "hiphoprandb".
         */
        fun normalizeName(name: String): String {
            return name.lowercase(Locale.ROOT).trim()
                .replace("(", "")
                .replace(")", "")
                .replace("-", "")
                .replace("+", "")
                .replace("/", "")
                .replace(".", "")
                .replace("&", "and")
                .replace("\\s".toRegex(), "")
        }

        /**
         * A null bundle gives null. Otherwise the same preset object gets its bands and is
         * returned.
         */
        private fun PresetAndBands?.toPresetOrNull(): Preset? =
            this?.let { pb ->
                pb.preset.also { preset -> preset.bands = pb.bands }
            }

        private fun PresetAndBands.toPreset(): Preset =
            this.let { pb ->
                pb.preset.also { preset -> preset.bands = pb.bands }
            }

        fun getInstance(presetDao: PresetDao): PresetRepository =
            instance ?: synchronized(this) {
                // The second check inside the lock stops two threads from both creating an
                // instance. Once an instance exists, the presetDao passed to later calls is
                // ignored.
                instance ?: PresetRepository(presetDao).also { instance = it }
            }
    }
}
