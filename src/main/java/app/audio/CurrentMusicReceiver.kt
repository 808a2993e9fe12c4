/*
 * Reacts to now-playing broadcasts from music players. onReceive takes artist, album and track
 * from the intent, using the title when the track is missing. It looks the track up in MediaStore
 * to read the genre tag from the file and to fill a missing album, and it drops an event that
 * matches the last recorded song. A new event is saved as the last played song in BassBoostPrefs,
 * announced with a broadcast, and handed to detectAndApply on an IO coroutine. detectAndApply
 * gathers candidate presets, merges them into the first one found and applies it, or otherwise
 * follows the configured fallback mode.
 */
package app.audio

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import app.audio.core.BassBoostPrefs
import app.audio.core.BassBoostPrefs.PresetRestoreMode
import app.audio.core.startBassBoosterService
import app.preset.repository.PresetSlotHandler
import com.dalviren.bassbooster.database.DatabaseProvider
import com.dalviren.bassbooster.presets.Preset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Date

/**
 * The class holds no fields, so the only state shared between events is what BassBoostPrefs
 * stores.
 */
class CurrentMusicReceiver : BroadcastReceiver() {
    /**
     * Candidates go into a list of nullable presets in priority order, so a lookup that finds
     * nothing still adds a null entry, and the nulls are filtered out before merging.
     */
    private suspend fun detectAndApply(track: String?, artist: String?, album: String?, genre: String?, context: Context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val preferences = BassBoostPrefs(context)
        val presetSlotHandler = PresetSlotHandler("preset_object_for_CurrentMusicReceiver", preferences)
        val repo = DatabaseProvider.createDataSource(context)
        val curPreset = preferences.loadCurrentState()
        val enforceAssociations = preferences.isEnforcePresetAssociations()
        val autoDetectGenre = preferences.isAutoDetectGenre()
        val hasFxOn = curPreset.anyFXOn
        // Associations apply while any effect is on, or even with effects off if the user allows
        // it. For example, with enforce on, effects off and the effects-off flag false, this is
        // false, and genre search is skipped too, so the list stays empty and the method returns.
        val enforceAllowed = preferences.isEnforceAssociationsWhenFxOff() || hasFxOn

        // candidate presets, in search order
        val presets = mutableListOf<Preset?>()

        // Genre auto-detection runs only while some effect is on, and looks the genre up by the
        // presets' auto-detect names.
        if(autoDetectGenre && hasFxOn)
            presets += searchPresets(genre, context)
        // The order sets priority: genre search results first, then genre, artist, album and
        // track-plus-artist associations, so a genre match outranks a track-specific one when both
        // exist.
        if(enforceAssociations && enforceAllowed) {
            presets += repo.findPresetByGenre(genre)?.second
            presets += repo.findPresetByArtist(artist)?.second
            presets += repo.findPresetByAlbum(album)?.second
            presets += repo.findPresetByTrackAndArtist(track, artist)?.second
        }

        presets.forEach {
            AppHelper.logVerbose("CurrentMusicReceiver", "Tried to detect: ${it?.presetId} => ${it?.name}")
        }

        // This is checked before filtering. An empty list means nothing was added, while a list
        // holding only nulls means lookups ran and missed, and only that case reaches the fallback
        // modes.
        val noLookupRan = presets.isEmpty()
        presets.filterNotNull().also { availablePresets ->
            availablePresets.forEach { AppHelper.logDebug("CurrentMusicReceiver", "Detected ${it.name}") }

            if (availablePresets.isNotEmpty()) {
                // The first preset absorbs all the others.
                val presetWithHighestPriority = availablePresets.first()
                // For presets A, B, C this takes B and C, each merged into A in turn; with a single
                // preset nothing is merged.
                val presetsToMerge = availablePresets.drop(1)

                // The first preset is merged with each later one in order, so with three
                // candidates it is merged with the second and then with the third.
                presetsToMerge.forEach {
                    presetWithHighestPriority.applyPresetOnSelf(it, true)
                }

                presetSlotHandler.applyPreset(presetWithHighestPriority, audioManager)
                startBassBoosterService(context, false)

            } else if(noLookupRan) return

            else when (preferences.getFallbackBehavior()) {
                PresetRestoreMode.ApplyDefault -> {
                    // The fallback is loaded by its stored id; if no preset has that id, the
                    // branch logs <null> and leaves the current state alone.
                    val fallbackPreset = repo.loadPreset(preferences.getFallbackPresetId())
                    AppHelper.logDebug("CurrentMusicReceiver",
                        "Nothing detected: applying fallback preset ${fallbackPreset?.name ?: "<null>"}")

                    if(fallbackPreset == null) return
                    preferences.applyPreset(fallbackPreset, audioManager)
                    startBassBoosterService(context, false)
                }

                PresetRestoreMode.RestoreManual -> {
                    // Restores only when the slot handler reports a stored preset; otherwise the
                    // branch just logs.
                    if(presetSlotHandler.hasStoredPreset()) {
                        AppHelper.logDebug("CurrentMusicReceiver", "Nothing detected: restoring previous state.")
                        presetSlotHandler.restorePreset(audioManager)
                        startBassBoosterService(context, false)
                    }
                    else AppHelper.logDebug("CurrentMusicReceiver", "Nothing detected: no state to restore.")

                    return
                }

                PresetRestoreMode.DoNothing -> {
                    AppHelper.logDebug("CurrentMusicReceiver", "Nothing detected: do nothing.")
                    return
                }
            }
        }
    }

    /**
     * Opens a new data source on every call and passes the genre to the search even when it is
     * null.
     */
    private suspend fun searchPresets(name: String?, context: Context) =
        DatabaseProvider.createDataSource(context).searchPresets(name)

    /**
     * Runs on the main thread and does the permission check, the MediaStore query and the file
     * read synchronously; only preset detection is moved to a coroutine.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val intentAction = intent.action
        AppHelper.logDebug("CurrentMusicReceiver", "Received action: $intentAction")

        if(intentAction == null) return
        // An initial sticky broadcast carries the state from before registration, not a new song,
        // so it is skipped.
        if(isInitialStickyBroadcast) {
            AppHelper.logDebug("CurrentMusicReceiver", "Ignoring initial sticky broadcast.")
            return
        }

        var artistName: String? = null
        if (intent.hasExtra("artist")) {
            artistName = intent.getStringExtra("artist")
        }

        var albumName: String? = null
        if (intent.hasExtra("album")) {
            albumName = intent.getStringExtra("album")
        }

        var trackName: String? = null
        if (intent.hasExtra("track")) {
            trackName = intent.getStringExtra("track")
        }

        // The title is used only when the track is absent or blank, so a nonblank track always
        // wins.
        if ((trackName == null || trackName.isBlank()) && intent.hasExtra("title")) {
            trackName = intent.getStringExtra("title")
        }
        AppHelper.logDebug("CurrentMusicReceiver", "Received music: $artistName - $trackName")

        // Genre = Genre for the track
        val (genre, foundAlbumName) = if(artistName.isNullOrBlank() && trackName.isNullOrBlank())
            // An event with neither artist nor track has nothing to match on and is dropped before
            // anything is stored.
            return else queryTrackGenre(artistName, trackName, context)

        // The album from the intent is kept when present; the MediaStore album only fills a blank
        // one, and it is null unless both artist and track were given.
        if(albumName.isNullOrBlank()) albumName = foundAlbumName
        val prefs = BassBoostPrefs(context)

        // Skip an event identical to the last one recorded.
        if (trackName == prefs.getLastPlayedTitle() &&
            albumName == prefs.getLastPlayedAlbum() &&
            artistName == prefs.getLastPlayedArtist() &&
            genre == prefs.getLastPlayedGenre()) {
            AppHelper.logDebug("CurrentMusicReceiver", "Ignore duplicate CurrentMusic event")
            return
        }

        // The values are saved before detection starts, so a repeat of this event is caught by the
        // check above even while detection is still running.
        prefs.setLastPlayedTitle(trackName)
        prefs.setLastPlayedAlbum(albumName)
        prefs.setLastPlayedArtist(artistName)
        prefs.setLastPlayedGenre(genre)
        prefs.setLastPlayedTime(Date().time)

        // Notify listeners that the last played song changed.
        context.sendBroadcast(Intent("com.dalviren.bassboosterpro.LAST_PLAYED_SONG_CHANGED"))

        // The scope is not tied to the receiver, so detection keeps running after onReceive
        // returns.
        CoroutineScope(Dispatchers.IO).launch {
            detectAndApply(trackName, artistName, albumName, genre, context)
        }
    }

    /**
     * Any exception from setting the source or extracting the tag is logged and leaves the genre
     * null.
     */
    private fun readGenreFromFile(filePath: String?): String? {
        var data: String? = null

        val metaRetriver: MediaMetadataRetriever = MediaMetadataRetriever()
        try {
            metaRetriver.setDataSource(filePath)
            data = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)
        } catch (e: Exception) {
            AppHelper.logError("CurrentMusicReceiver","Couldn't retrieve data from $filePath", e)
        }
        // Called after the try block in both the success and the failure path.
        metaRetriver.release()

        return normalizeGenre(data)
    }

    /**
     * A tag that parses as an integer is replaced by its name: " 13 " becomes 13 and then "Pop". A
     * text tag such as "Rock" is returned unchanged, and an unknown number such as "200" falls
     * back to the raw "200".
     */
    private fun normalizeGenre(genre: String?): String? = genre?.trim()?.toIntOrNull()?.let(::genreName) ?: genre

    /**
     * Ids 0 to 147 map to fixed names, and any other id gives null.
     */
    private fun genreName(id: Int?): String? {
        return when (id) {
            0 -> "Blues"
            1 -> "Classic Rock"
            2 -> "Country"
            3 -> "Dance"
            4 -> "Disco"
            5 -> "Funk"
            6 -> "Grunge"
            7 -> "Hip-Hop"
            8 -> "Jazz"
            9 -> "Metal"
            10 -> "New Age"
            11 -> "Oldies"
            12 -> "Other"
            13 -> "Pop"
            14 -> "R&B"
            15 -> "Rap"
            16 -> "Reggae"
            17 -> "Rock"
            18 -> "Techno"
            19 -> "Industrial"
            20 -> "Alternative"
            21 -> "Ska"
            22 -> "Death Metal"
            23 -> "Pranks"
            24 -> "Soundtrack"
            25 -> "Euro-Techno"
            26 -> "Ambient"
            27 -> "Trip-Hop"
            28 -> "Vocal"
            29 -> "Jazz+Funk"
            30 -> "Fusion"
            31 -> "Trance"
            32 -> "Classical"
            33 -> "Instrumental"
            34 -> "Acid"
            35 -> "House"
            36 -> "Game"
            37 -> "Sound Clip"
            38 -> "Gospel"
            39 -> "Noise"
            40 -> "Alternative Rock"
            41 -> "Bass"
            42 -> "Soul"
            43 -> "Punk"
            44 -> "Space"
            45 -> "Meditative"
            46 -> "Instrumental Pop"
            47 -> "Instrumental Rock"
            48 -> "Ethnic"
            49 -> "Gothic"
            50 -> "Darkwave"
            51 -> "Techno-Industrial"
            52 -> "Electronic"
            53 -> "Pop-Folk"
            54 -> "Eurodance"
            55 -> "Dream"
            56 -> "Southern Rock"
            57 -> "Comedy"
            58 -> "Cult"
            59 -> "Gangsta"
            60 -> "Top 40"
            61 -> "Christian Rap"
            62 -> "Pop/Funk"
            63 -> "Jungle"
            64 -> "Native US"
            65 -> "Cabaret"
            66 -> "New Wave"
            67 -> "Psychadelic"
            68 -> "Rave"
            69 -> "Showtunes"
            70 -> "Trailer"
            71 -> "Lo-Fi"
            72 -> "Tribal"
            73 -> "Acid Punk"
            74 -> "Acid Jazz"
            75 -> "Polka"
            76 -> "Retro"
            77 -> "Musical"
            78 -> "Rock & Roll"
            79 -> "Hard Rock"
            80 -> "Folk"
            81 -> "Folk-Rock"
            82 -> "National Folk"
            83 -> "Swing"
            84 -> "Fast Fusion"
            85 -> "Bebob"
            86 -> "Latin"
            87 -> "Revival"
            88 -> "Celtic"
            89 -> "Bluegrass"
            90 -> "Avantgarde"
            91 -> "Gothic Rock"
            92 -> "Progressive Rock"
            93 -> "Psychedelic Rock"
            94 -> "Symphonic Rock"
            95 -> "Slow Rock"
            96 -> "Big Band"
            97 -> "Chorus"
            98 -> "Easy Listening"
            99 -> "Acoustic"
            100 -> "Humour"
            101 -> "Speech"
            102 -> "Chanson"
            103 -> "Opera"
            104 -> "Chamber Music"
            105 -> "Sonata"
            106 -> "Symphony"
            107 -> "Booty Bass"
            108 -> "Primus"
            109 -> "Porn Groove"
            110 -> "Satire"
            111 -> "Slow Jam"
            112 -> "Club"
            113 -> "Tango"
            114 -> "Samba"
            115 -> "Folklore"
            116 -> "Ballad"
            117 -> "Power Ballad"
            118 -> "Rhythmic Soul"
            119 -> "Freestyle"
            120 -> "Duet"
            121 -> "Punk Rock"
            122 -> "Drum Solo"
            123 -> "Acapella"
            124 -> "Euro-House"
            125 -> "Dance Hall"
            126 -> "Goa"
            127 -> "Drum & Bass"
            128 -> "Club - House"
            129 -> "Hardcore"
            130 -> "Terror"
            131 -> "Indie"
            132 -> "BritPop"
            133 -> "Negerpunk"
            134 -> "Polsk Punk"
            135 -> "Beat"
            136 -> "Christian Gangsta Rap"
            137 -> "Heavy Metal"
            138 -> "Black Metal"
            139 -> "Crossover"
            140 -> "Contemporary Christian"
            141 -> "Christian Rock"
            142 -> "Merengue"
            143 -> "Salsa"
            144 -> "Thrash Metal"
            145 -> "Anime"
            146 -> "JPop"
            147 -> "Synthpop"
            else -> null
        }
    }

    private fun queryTrackGenre(artistName: String?, trackName: String?, context: Context): Pair<String?, String?> {
        // READ_MEDIA_AUDIO is checked from API 33 (TIRAMISU), and READ_EXTERNAL_STORAGE on older
        // releases.
        val permission =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO
            else Manifest.permission.READ_EXTERNAL_STORAGE

        if(ContextCompat.checkSelfPermission(context, permission) !=
            PackageManager.PERMISSION_GRANTED) {
            AppHelper.logDebug("CurrentMusicReceiver",
                "Can't receive music info, no permission to read external storage.")
            return Pair(null, null)
        }

        // Only continue if track name and artist name is available
        if(trackName.isNullOrBlank() || artistName.isNullOrBlank()) return Pair(null, null)

        // Artist and track are passed as selection arguments, so they need to match the stored
        // artist and title exactly. A null cursor gives the same empty result as no match.
        val cursor = context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            ARTIST_TITLE_SELECTION_STRING,
            arrayOf(artistName, trackName), null ) ?: return Pair(null, null)

        // When several rows match, only the first is used, and the extra matches are just logged.
        if(!cursor.moveToFirst()) {
            AppHelper.logDebug("CurrentMusicReceiver", "No track corresponding to $artistName - $trackName was found.")
            cursor.close()
            return Pair(null, null)
        } else {
            if (cursor.count > 1)
                AppHelper.logDebug("CurrentMusicReceiver", "More than 1 track corresponding to $artistName - $trackName was found.")
        }

        // The indices follow the projection order, so 4 is the DATA column holding the file path
        // and 3 is ALBUM.
        val filePath = cursor.getString(4)
        val albumName = cursor.getString(3)
        cursor.close()

        // Here we get the genre for the track
        val genre = readGenreFromFile(filePath)

        AppHelper.logDebug("CurrentMusicReceiver", "Genre: $genre  |  Music: $artistName - $trackName")

        return Pair(genre, albumName)
    }

    companion object {
        /**
         * Column order is fixed because queryTrackGenre reads the album and path by position. The
         * id, artist and title columns are requested but not read.
         */
        private val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DATA
        )

        // Selects music tracks by artist and title.
        private const val ARTIST_TITLE_SELECTION_STRING = MediaStore.Audio.Media.IS_MUSIC + " != 0" +
                                                                   " AND " + MediaStore.Audio.Media.ARTIST + " = ?" +
                                                                   " AND " + MediaStore.Audio.Media.TITLE + " = ?"
    }
}
