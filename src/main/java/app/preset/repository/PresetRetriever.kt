/*
 * Turns preset and preset-to-media data kept in default shared preferences into Preset and
 * PresetAssociation objects. loadCustomPresets rebuilds each numbered custom preset from per-index
 * keys and takes band cutoffs from the given EqualizerConfig. The companion's
 * loadLegacyAssociations scans every preference key for song, album and artist links and checks
 * audio read permission. It then resolves each media id to names through MediaStore queries, and
 * each stored preset number to a database preset through the DAO. Each private query helper
 * returns text from the first matching row, or null.
 */
package app.preset.repository

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.preference.PreferenceManager
import logging.logDebug
import app.audio.core.FXValueConverter
import app.audio.core.getVolumeFraction
import com.dalviren.bassbooster.EqualizerConfig
import com.dalviren.bassbooster.database.AppDatabase
import com.dalviren.bassbooster.presets.Preset
import com.dalviren.bassboosterpro.R
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PresetRetriever(
    private val context: Context
) {
    /**
     * Default shared preferences of the given context, which is the same store the companion reads
     * in loadLegacyAssociations.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Retrieves list containing all of the user's custom Presets.
     *
     * @return a list of Presets
     */
    fun loadCustomPresets(
        eqConfig: EqualizerConfig,
        manager: AudioManager?
    ): List<Preset> {
        val presets = mutableListOf<Preset>()
        // Every custom preset gets this many bands, default 5; a missing band value reads as 0
        // before toGain.
        val nBands = prefs.getInt("number_of_eq_bands_key", 5)
        // Number of stored custom presets; their keys are numbered from 1 up to this count, so 0
        // or a negative value returns an empty list.
        val nCustom = prefs.getInt("number_of_saved_custom_presets", 0)

        if (nCustom >= 1) {
            for (i in 1..nCustom) {
                // Every key for one preset shares the prefix plus its index, e.g. index 2 reads
                // equalizer_custom_values_key2_id, _name, _vol and _band0 onward.
                val id = prefs.getInt("equalizer_custom_values_key" + i + "_id", 0)
                val name = prefs.getString("equalizer_custom_values_key" + i + "_name", null) ?: ("Custom Preset #" + (i + 1))
                // This is -1 when no volume was stored; it is still passed to getVolumeFraction,
                // and the same -1 later sets controlVolume to false.
                val vol = prefs.getInt("equalizer_custom_values_key" + i + "_vol", -1)
                val volumeFraction = getVolumeFraction(vol, manager)

                val bands = mutableListOf<EQBand>()

                logDebug("PresetRetriever", i.toString() + " => " + id.toString() + " " + name)

                // Half-open range, so with nBands = 5 this reads band keys 0 through 4.
                for (band in 0..<nBands) {
                    val millibels = prefs.getInt("equalizer_custom_values_key" + i + "_band" + band, 0)

                    // Stored band values are millibels, and FXValueConverter converts them to the
                    // gain unit the band keeps.
                    bands.add(EQBand(gain = FXValueConverter.toGain(millibels)))

                    // Bands past the configured equalizer's band count keep cutoffFrequency 0.0;
                    // e.g. nBands 10 with 5 configured bands leaves bands 5 to 9 at 0.0.
                    if (band < eqConfig.bands.size) {
                        bands.last().cutoffFrequency = eqConfig.bands[band].upperFreq
                    }
                }

                // legacyId carries the stored _id value (0 if absent), the kind of number
                // loadLegacyAssociations resolves through findPresetByLegacyId.
                presets.add(Preset(
                    name = name,
                    eqEnabled = true,
                    bands = bands,
                    volume = volumeFraction,
                    controlEQ = true,
                    controlVolume = vol >= 0,
                    legacyId = id
                ))
            }
        }
        return presets
    }

    companion object {
        /**
         * Projection for querySongTitleAndArtist: index 0 is ARTIST and index 1 is TITLE, and that
         * method swaps them into title-then-artist order.
         */
        val songColumns : Array<String?> = arrayOfNulls(2)

        init {
            songColumns[0] = MediaStore.Audio.Media.ARTIST
            songColumns[1] = MediaStore.Audio.Media.TITLE
        }

        /**
         * Retrieves album name.
         *
         * @return associated album name
         */
        private fun queryAlbumName(albumId: Int, context: Context): String? {
            // perform query
            val cur = context.contentResolver.query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, arrayOf("album"),"_id = ?",
                arrayOf(albumId.toString()), null)
                ?: return null

            // Only the first matching row is read; the cursor is closed on both the found and the
            // not-found path, and a null cursor returns null earlier.
            if (cur.moveToFirst()) {
                val albumName = cur.getString(0)
                cur.close()
                return albumName
            }

            cur.close()
            return null
        }

        /**
         * Retrieves artist name.
         *
         * @return associated artist name
         */
        private fun queryArtistName(artistId: Int, context: Context): String? {
            // perform query
            val cur = context.contentResolver.query(
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, arrayOf("artist"),"_id = ?",
                arrayOf(artistId.toString()), null)
                ?: return null

            // Same pattern as queryAlbumName, run against the artists table.
            if (cur.moveToFirst()) {
                val artistName = cur.getString(0)
                cur.close()
                return artistName
            }
            cur.close()
            return null
        }

        /**
         * Queries the System's `MediaStore.Audio.Media` table.
         *
         * @return Array containing first song title and then song artist
         */
        private fun querySongTitleAndArtist(songId: Int, context: Context): Array<String?>? {
            // Limited to rows whose IS_MUSIC is non-zero, so an id of a non-music audio file gives
            // null.
            val cur = context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songColumns,
                MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media._ID + " = ?",
                arrayOf(songId.toString()), null)
                ?: return null

            if (cur.moveToFirst()) {
                // Per songColumns, column 1 is TITLE and column 0 is ARTIST, so the result is
                // [title, artist].
                val songTitle = cur.getString(1)
                val songArtist = cur.getString(0)
                cur.close()
                return arrayOf(songTitle, songArtist)
            }

            cur.close()
            return null
        }

        /**
         * Loads the old preset association data from shared preferences.
         *
         * @return a list of PresetAssociations
         */
        suspend fun loadLegacyAssociations(context: Context): List<PresetAssociation>? {
            // Taken from the context argument, because the companion has no instance preferences.
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            logDebug("PresetRetriever", "getLegacyPresetAssociations()")

            val songAssociations = mutableListOf<Pair<Int, Int>>()
            val albumAssociations = mutableListOf<Pair<Int, Int>>()
            val artistAssociations = mutableListOf<Pair<Int, Int>>()

            // Keys look like preset_song_<id> with an Int preset number as value, e.g.
            // preset_album_12 = 3 becomes (12, 3); a non-integer suffix or a non-Int value is
            // skipped.
            for ((key, value) in prefs.all) {
                if (key.startsWith("preset_song_")) {
                    val songId = key.removePrefix("preset_song_").toIntOrNull()
                    val presetId = value as? Int
                    if (songId != null && presetId != null) {
                        songAssociations.add(songId to presetId)
                    }
                } else if (key.startsWith("preset_album_")) {
                    val albumId = key.removePrefix("preset_album_").toIntOrNull()
                    val presetId = value as? Int
                    if (albumId != null && presetId != null) {
                        albumAssociations.add(albumId to presetId)
                    }
                } else if (key.startsWith("preset_artist_")) {
                    val artistId = key.removePrefix("preset_artist_").toIntOrNull()
                    val presetId = value as? Int
                    if (artistId != null && presetId != null) {
                        artistAssociations.add(artistId to presetId)
                    }
                }
            }

            logDebug("PresetRetriever", "Found " + songAssociations.size + " songs, " + artistAssociations.size + " artists and " + albumAssociations.size + " albums.")
            // With nothing to import this returns an empty list, unlike the null returned when
            // permission is missing.
            if (songAssociations.isEmpty() && artistAssociations.isEmpty() && albumAssociations.isEmpty()) {
                return listOf()
            }

            // Check the permission needed to read the audio files
            val permissionNeeded =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) android.Manifest.permission.READ_MEDIA_AUDIO
                else android.Manifest.permission.READ_EXTERNAL_STORAGE

            // READ_MEDIA_AUDIO is checked on Android 13 (TIRAMISU) and later,
            // READ_EXTERNAL_STORAGE before that; without it a toast is shown and null is returned
            // without building any association.
            if (ContextCompat.checkSelfPermission(context, permissionNeeded) != PackageManager.PERMISSION_GRANTED) {
                logDebug("PresetRetriever", "No permission to read external storage.")
                // The toast is posted on the main dispatcher because this suspend function may run
                // on a background one.
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, context.getString(R.string.toast_error_import_legacy_preset_association_perm), Toast.LENGTH_LONG).show()
                }
                return null
            }
            val dao = AppDatabase.getDatabase(context).getPresetDao()

            val result = mutableListOf<PresetAssociation>()
            // A song link is kept only with a non-blank title and a preset found by its legacy
            // number; the row gets both title and artist.
            for ((songId, presetId) in songAssociations) {
                // continue drops links whose media lookup gives null, such as a song no longer in
                // MediaStore.
                val songInfo = querySongTitleAndArtist(songId, context) ?: continue
                val songTitle = songInfo[0]
                val songArtist = songInfo[1]
                val preset = dao.findPresetByLegacyId(presetId)

                if (preset != null && !songTitle.isNullOrBlank()) {
                    result.add(PresetAssociation(
                        presetId = preset.presetId,
                        title = songTitle,
                        artist = songArtist,
                    ))
                }
            }
            // Album and artist links follow the same rule but fill only the album or only the
            // artist field.
            for ((albumId, presetId) in albumAssociations) {
                val albumTitle = queryAlbumName(albumId, context) ?: continue
                val preset = dao.findPresetByLegacyId(presetId)

                if (preset != null && albumTitle.isNotBlank()) {
                    result.add(PresetAssociation(
                        presetId = preset.presetId,
                        album = albumTitle,
                    ))
                }
            }
            for ((artistId, presetId) in artistAssociations) {
                val artistName = queryArtistName(artistId, context) ?: continue
                val preset = dao.findPresetByLegacyId(presetId)

                if (preset != null && artistName.isNotBlank()) {
                    result.add(PresetAssociation(
                        presetId = preset.presetId,
                        artist = artistName
                    ))
                }
            }

            // Song links come first in the result, then album links, then artist links.
            return result
        }
    }
}
