package app.audio

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.telephony.TelephonyManager
import app.audio.core.BassBoostPrefs
import com.dalviren.bassbooster.cacheProbedEqualizer
import com.dalviren.bassbooster.idleUntil
import com.dalviren.bassbooster.database.DatabaseProvider
import com.dalviren.bassbooster.presets.Preset
import com.dalviren.bassboosterpro.Const
import com.dalviren.bassboosterpro.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/** Presets applied for calls and for the track a player reports. */
@RunWith(RobolectricTestRunner::class)
class AutoPresetsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs by lazy { BassBoostPrefs(app) }
    private val local by lazy { androidx.preference.PreferenceManager.getDefaultSharedPreferences(app) }
    private val repo by lazy { DatabaseProvider.createDataSource(app) }
    private lateinit var builtIns: List<Preset>

    private fun builtIn(legacyId: Int) = builtIns.single { it.legacyId == legacyId }

    @Before
    fun setUp() = runBlocking {
        cacheProbedEqualizer(app)
        // The user's settings are already the newest version's: no migration of older ones.
        local.edit().putBoolean("v5_migration_done", true).commit()
        idleUntil("built-in presets") { runBlocking { repo.getAll() }.isNotEmpty() }
        builtIns = repo.getAll().map { it.preset }
        // The user's own state: equalizer on, every band at +1 dB, Classical last picked.
        val edit = local.edit().putBoolean("equalizer_enabled_key", true)
        for (i in 0 until 5) edit.putFloat(AppHelper.eqBandGainKey(i), 1f)
        edit.commit()
        prefs.setPresetLastSelected(builtIn(Const.CLASSICAL).presetId)
    }

    /** The band gains as the app stores them (floats). */
    private fun gains(bands: Int = 5) = (0 until bands).map { local.getFloat(AppHelper.eqBandGainKey(it), 0f).toDouble() }

    private fun assertApplied(preset: Preset) =
        idleUntil("auto preset") { prefs.getPresetLastSelected() == preset.presetId && gains(preset.bands.size) == preset.bands.map { it.gain.toFloat().toDouble() } }

    /** Lets a receiver's background work run out when nothing is expected to change. */
    private fun settle() = repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    private fun phone(state: String) {
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun callsApplyRingingThenDuringCallPresetsAndIdleRestoresThePreviousState() {
        val ringing = builtIn(Const.ROCK)
        val duringCall = builtIn(Const.JAZZ)
        prefs.setOnCallPresetId(ringing.presetId)
        prefs.setDuringCallPresetId(duringCall.presetId)

        phone(TelephonyManager.EXTRA_STATE_RINGING)
        assertApplied(ringing)
        assertTrue(prefs.hasAppliedPreset("preset_object_for_CallReceiver"))
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK)
        assertApplied(duringCall)
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals(builtIn(Const.CLASSICAL).presetId, prefs.getPresetLastSelected())
        assertEquals(List(5) { 1.0 }, gains())
        assertFalse(prefs.hasAppliedPreset("preset_object_for_CallReceiver"))

        // In compatibility mode the call audio is out of reach: nothing is applied.
        local.edit().putBoolean("compatibility_mode", true).commit()
        phone(TelephonyManager.EXTRA_STATE_RINGING)
        settle()
        assertEquals(builtIn(Const.CLASSICAL).presetId, prefs.getPresetLastSelected())
        assertFalse(prefs.hasAppliedPreset("preset_object_for_CallReceiver"))
    }

    private fun play(track: String, artist: String, album: String? = null) {
        val intent = Intent("com.android.music.metachanged").putExtra("track", track).putExtra("artist", artist)
        if (album != null) intent.putExtra("album", album)
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun metachangedStoresTheTrackAndAppliesTheMostSpecificAssociation() = runBlocking {
        val (song, album, artist) = listOf(Const.ROCK, Const.JAZZ, Const.POP).map(::builtIn)
        repo.addTitleAssociation(song.presetId, null, "Song", "Artist")
        repo.addAlbumArtistAssociation(album.presetId, null, "Album")
        repo.addArtistAssociation(artist.presetId, null, "Artist")
        val sent = shadowOf(app).broadcastIntents.size

        play("Song", "Artist", "Album")
        assertEquals(listOf("Song", "Artist", "Album", null), with(prefs) {
            listOf(getLastPlayedTitle(), getLastPlayedArtist(), getLastPlayedAlbum(), getLastPlayedGenre()) })
        assertTrue(shadowOf(app).broadcastIntents.drop(sent)
            .any { it.action == "com.dalviren.bassboosterpro.LAST_PLAYED_SONG_CHANGED" })
        assertApplied(song)
        play("Other", "Artist", "Album")
        assertApplied(album)
        play("Another", "Artist", "Single")
        assertApplied(artist)
    }

    /** The device's media store: one track row per file, whose genre tag the retriever reads. */
    class MediaStoreProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply {
                tracks.filter { it[1] == args?.get(0) && it[2] == args[1] }.forEach { addRow(it) }
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun genreFromTheTrackFileFindsItsAssociationOrTheBuiltInOfThatGenre() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        // An ID3v1 genre number (8 = Jazz) and a genre written out.
        ShadowMediaMetadataRetriever.addMetadata("/music/blue.mp3", MediaMetadataRetriever.METADATA_KEY_GENRE, "8")
        ShadowMediaMetadataRetriever.addMetadata("/music/beat.mp3", MediaMetadataRetriever.METADATA_KEY_GENRE, "Hip-Hop")
        prefs.setAutoDetectGenre(true)
        val jazzAssociated = builtIn(Const.ROCK)
        repo.addGenreAssociation(jazzAssociated.presetId, null, "Jazz")

        play("Blue", "Miles")
        assertApplied(jazzAssociated)
        assertEquals("Jazz", prefs.getLastPlayedGenre())
        assertEquals("Kind of Blue", prefs.getLastPlayedAlbum())

        play("Beat", "MC")
        assertApplied(builtIns.single { it.name == "Hip hop" })
    }

    private fun fallback(mode: BassBoostPrefs.PresetRestoreMode) =
        app.getSharedPreferences("bassbooster_user_settings", 0).edit()
            .putString(app.getString(R.string.prefkey_preset_fallback_behavior), mode.label).commit()

    @Test
    fun withNothingDetectedTheFallbackRestoresDoesNothingOrAppliesTheDefault() = runBlocking {
        val associated = builtIn(Const.JAZZ)
        repo.addArtistAssociation(associated.presetId, null, "Known")
        prefs.setAutoDetectGenre(false)

        // Restore manual (the default): the state before the association came back.
        play("One", "Known")
        assertApplied(associated)
        // The state before is stored just after the preset's values are written.
        idleUntil("stored state") { prefs.hasAppliedPreset("preset_object_for_CurrentMusicReceiver") }
        play("Two", "Stranger")
        idleUntil("auto preset") { prefs.getPresetLastSelected() == builtIn(Const.CLASSICAL).presetId && gains() == List(5) { 1.0 } }

        fallback(BassBoostPrefs.PresetRestoreMode.DoNothing)
        play("Three", "Known")
        assertApplied(associated)
        play("Four", "Stranger")
        settle()
        assertApplied(associated)

        val default = builtIn(Const.POP)
        prefs.setFallbackPresetId(default.presetId)
        fallback(BassBoostPrefs.PresetRestoreMode.ApplyDefault)
        play("Five", "Stranger")
        assertApplied(default)
    }

    companion object {
        val tracks = listOf(
            arrayOf<Any>(1, "Miles", "Blue", "Kind of Blue", "/music/blue.mp3"),
            arrayOf<Any>(2, "MC", "Beat", "Beats", "/music/beat.mp3"))
    }
}
