/*
 * Exercises preset management under Robolectric: the manager's legacy-import and restore actions,
 * the picker activity and dialog, the shortcut handler, and GetPrefReceiver's round trip through
 * that handler. Each test starts from a freshly created data source, whose seeded presets and
 * migration flag are awaited in @Before. Tests then act through menu items, clicks and dialog
 * buttons and check the default SharedPreferences and the repository. LegacyMediaStore, registered
 * under the media authority only where a test needs it, supplies the names that the old media-id
 * associations resolve to. Ids it lacks yield empty cursors.
 */
package com.dalviren.bassbooster

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import app.audio.AppHelper
import app.preset.repository.PresetAssociation
import app.preset.repository.PresetRepository
import com.dalviren.bassbooster.database.AppDatabase
import com.dalviren.bassbooster.database.DatabaseProvider
import com.dalviren.bassbooster.presets.Preset
import com.dalviren.bassboosterpro.Const
import com.dalviren.bassboosterpro.R
import com.dalviren.bassboosterpro.plugin.GetPrefReceiver
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The preset manager, the preset pickers, home-screen shortcuts and GetPrefReceiver. */
@RunWith(RobolectricTestRunner::class)
class PresetToolsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use fetches the default SharedPreferences again.
     */
    private val local get() = PreferenceManager.getDefaultSharedPreferences(app)
    private lateinit var repo: PresetRepository

    /** Each test gets a database of its own, seeded (the singletons would keep another test's). */
    @Before
    fun seededDatabase() {
        cacheProbedEqualizer(app)
        repo = DatabaseProvider.createDataSource(app)
        // The predicate needs both a non-empty preset list and the migration flag before any test
        // starts.
        idleUntil("database seeded") { runBlocking { repo.getAll() }.isNotEmpty() && local.getBoolean("v5_migration_done", false) }
    }

    private fun presets() = runBlocking { repo.getAll() }.map { it.preset }
    /**
     * single() throws on zero or several matches, so this also asserts that exactly one built-in
     * carries that legacy id.
     */
    private fun builtIn(legacyId: Int) = presets().single { it.builtIn != 0 && it.legacyId == legacyId }
    /**
     * Five band gains are read as doubles, defaulting to 0, to compare with the Double gains on
     * preset bands.
     */
    private fun gains() = (0 until 5).map { local.getFloat(AppHelper.eqBandGainKey(it), 0f).toDouble() }

    private fun answer(ok: Boolean) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(if (ok) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun mainMenuOpensTheManagerWhoseActionsImportTheLegacyDataAndRestoreOneSetOfBuiltIns() {
        local.edit().putBoolean("customization_update_needed", false).commit()
        val main = startMainScreen(app).get()
        // Shortcut configuration stays a pro feature.
        shadowOf(main).clickMenuItem(R.id.menu_shortcut_config)
        // Without pro, shortcut configuration only toasts, and the next line checks that no
        // activity was started.
        assertEquals(app.getString(R.string.toast_buy_pro_to_unlock_feature), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
        shadowOf(main).clickMenuItem(R.id.menu_manage_presets)
        // The manager is built from the very intent the main screen's menu item started.
        val manager = Robolectric.buildActivity(PresetManagerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        // The older version's data: associations by media id, one custom preset in millibels.
        local.edit().putInt("preset_song_11", Const.ROCK).putInt("preset_album_12", Const.JAZZ)
            .putInt("preset_artist_13", Const.POP).putInt("preset_song_14", Const.ROCK)
            .putInt("number_of_saved_custom_presets", 1).putInt("equalizer_custom_values_key1_id", 30)
            .putString("equalizer_custom_values_key1_name", "Old mine")
            .apply { listOf(300, -150, 0, 200, 450).forEachIndexed { b, v -> putInt("equalizer_custom_values_key1_band$b", v) } }
            .commit()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        Robolectric.setupContentProvider(LegacyMediaStore::class.java, "media")

        shadowOf(manager).clickMenuItem(R.id.menu_import_v3_associations)
        answer(true)
        // Imports finish asynchronously, so the test idles until some association exists.
        idleUntil("associations imported") { runBlocking { repo.loadAssociations() }.isNotEmpty() }
        // Song 14 is no longer in the media library: dropped.
        assertEquals(listOf(
            PresetAssociation(presetId = builtIn(Const.ROCK).presetId, title = "Song", artist = "Singer"),
            PresetAssociation(presetId = builtIn(Const.JAZZ).presetId, album = "Album"),
            PresetAssociation(presetId = builtIn(Const.POP).presetId, artist = "Band")),
            runBlocking { repo.loadAssociations() }.map { it.copy(associationId = 0) })

        shadowOf(manager).clickMenuItem(R.id.menu_import_v3_custom_presets)
        answer(true)
        idleUntil("custom preset imported") { presets().any { it.name == "Old mine" } }
        val mine = presets().single { it.name == "Old mine" }
        // Millibels become dB: 300 → 3.0, −150 → −1.5, 0 → 0.0, 200 → 2.0, 450 → 4.5.
        assertEquals(listOf(3.0, -1.5, 0.0, 2.0, 4.5), mine.bands.map { it.gain })
        // The legacy id 30 comes from equalizer_custom_values_key1_id, and an imported preset is
        // custom with only the equalizer controlled.
        assertTrue(mine.controlEQ && mine.builtIn == 0 && mine.legacyId == 30 && !mine.controlVolume)

        // The sorted legacy ids of the built-ins, captured before Rock is deleted, serve as the
        // reference set.
        val builtIns = presets().filter { it.builtIn != 0 }.map { it.legacyId }.sorted()
        runBlocking { repo.deletePresets(builtIn(Const.ROCK)) }
        shadowOf(manager).clickMenuItem(R.id.menu_restore_builtin_presets)
        // Declining the restore leaves Rock deleted.
        answer(false)
        assertFalse(presets().any { it.builtIn != 0 && it.legacyId == Const.ROCK })
        shadowOf(manager).clickMenuItem(R.id.menu_restore_builtin_presets)
        answer(true)
        idleUntil("Rock restored") { presets().any { it.builtIn != 0 && it.legacyId == Const.ROCK } }
        // After the restore the list matches the reference exactly, so missing built-ins come back
        // without duplicating existing ones.
        assertEquals(builtIns, presets().filter { it.builtIn != 0 }.map { it.legacyId }.sorted())
        // The custom preset survives a restore of the built-ins.
        assertTrue(presets().any { it.name == "Old mine" })
    }

    @Test
    fun importingAssociationsWithoutTheMediaPermissionToastsWhyAndImportsNothing() {
        // No READ_MEDIA_AUDIO grant and no media provider in this test, so the import has to stop
        // at the permission check.
        local.edit().putInt("preset_song_11", Const.ROCK).commit()
        val manager = Robolectric.buildActivity(PresetManagerActivity::class.java).setup().get()
        shadowOf(manager).clickMenuItem(R.id.menu_import_v3_associations)
        answer(true)
        val why = app.getString(R.string.toast_error_import_legacy_preset_association_perm)
        idleUntil("toast shown") { ShadowToast.getTextOfLatestToast() == why }
        assertTrue(runBlocking { repo.loadAssociations() }.isEmpty())
    }

    @Test
    fun pickerActivityAppliesThePickedPresetAndRefreshesTheServiceWhileCancelChangesNothing() {
        // Clearing the record means nextStartedService reports only starts made by this test.
        shadowOf(app).clearStartedServices()
        // HashMap copies the map, so later writes cannot alter this snapshot.
        val before = HashMap(local.all)
        val cancelled = Robolectric.buildActivity(PresetPickerActivity::class.java).setup().get()
        cancelled.findViewById<View>(R.id.buttonCancel).performClick()
        assertTrue(cancelled.isFinishing)
        assertEquals(before, local.all)
        // Cancelling must start no service at all.
        assertNull(shadowOf(app).nextStartedService)

        val rock = builtIn(Const.ROCK)
        val picker = Robolectric.buildActivity(PresetPickerActivity::class.java).setup().get()
        clickPreset(picker.findViewById(R.id.recyclerView), rock.presetId)
        assertTrue(picker.isFinishing)
        assertEquals(rock.bands.map { it.gain }, gains())
        // The selection is stored as a Long under preset_last_selected, with −1 read back if it
        // were absent.
        assertEquals(rock.presetId, local.getLong("preset_last_selected", -1))
        // Applying a preset starts the service with the action "service" so it picks up the new
        // settings.
        assertEquals("service", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun pickerDialogReportsThePickedPresetCancelReportsNothingAndBackReportsNone() {
        val host = Robolectric.buildActivity(PresetManagerActivity::class.java).setup().get()
        val picked = mutableListOf<Preset?>()
        val jazz = builtIn(Const.JAZZ)
        val dialog = PresetPickerDialog(host) { picked.add(it) }.apply { show() }
        clickPreset(dialog.findViewById(R.id.recyclerView)!!, jazz.presetId)
        assertEquals(listOf(jazz.presetId), picked.map { it?.presetId })
        assertFalse(dialog.isShowing)

        val cancelled = PresetPickerDialog(host) { picked.add(it) }.apply { show() }
        cancelled.findViewById<View>(R.id.buttonCancel)!!.performClick()
        assertFalse(cancelled.isShowing)
        // Cancel leaves the list at the single earlier pick.
        assertEquals(1, picked.size)
        PresetPickerDialog(host) { picked.add(it) }.apply { show() }.onBackPressed()
        // Back reports null, giving [jazz id, null].
        assertEquals(listOf(jazz.presetId, null), picked.map { it?.presetId })
    }

    @Test
    fun shortcutWithAPresetIdAppliesItAndToastsItsNameWhileAnUnknownIdChangesNothing() {
        val rock = builtIn(Const.ROCK)
        shadowOf(app).clearStartedServices()
        // The id travels as a Long extra under config_preset_id.
        val handler = Robolectric.buildActivity(ShortCutHandler::class.java, Intent().putExtra("config_preset_id", rock.presetId)).create().get()
        idleUntil("shortcut done") { handler.isFinishing }
        assertEquals(app.getString(R.string.toast_shortcut_applied, rock.name), ShadowToast.getTextOfLatestToast())
        assertEquals(rock.bands.map { it.gain }, gains())
        assertEquals("service", shadowOf(app).nextStartedService.action)

        // Resetting means getLatestToast() below sees only what the second shortcut shows.
        ShadowToast.reset()
        val before = HashMap(local.all)
        // 9999 matches no seeded preset, so nothing may be applied or toasted.
        val unknown = Robolectric.buildActivity(ShortCutHandler::class.java, Intent().putExtra("config_preset_id", 9999L)).create().get()
        idleUntil("shortcut done") { unknown.isFinishing }
        assertNull(ShadowToast.getLatestToast())
        assertEquals(before, local.all)
    }

    @Test
    fun getPrefReceiverReturnsTheSettingsThatAShortcutWithItsValuesRestores() {
        val keys = listOf("bassboost_enabled_key", "bassboost_strength_key", "KEY_VIRT_ENABLED", "virtualizer_strength_key",
            "KEY_REV_ENABLED", "reverb_strength_key", "equalizer_enabled_key")
        // The values are given in the same order as keys: Booleans for switches, Ints for
        // strengths and the reverb preset.
        val values = listOf<Any>(true, 700, true, 400, true, 3, true)
        fun store(values: List<Any>, gains: List<Float>) = local.edit().apply {
            // Booleans are stored with putBoolean and everything else is cast to Int, so a value
            // of another type throws ClassCastException.
            keys.zip(values).forEach { (k, v) -> if (v is Boolean) putBoolean(k, v) else putInt(k, v as Int) }
            gains.forEachIndexed { i, g -> putFloat(AppHelper.eqBandGainKey(i), g) }
        }.commit()
        val bandGains = listOf(2.3f, -0.7f, 0.29f, 3f, -1.25f)
        store(values, bandGains)

        val reader = Robolectric.buildActivity(GetPrefReceiver::class.java).create().get()
        assertTrue(reader.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(reader).resultCode)
        // The result intent carries the settings read; its extras become the shortcut below.
        val result = shadowOf(reader).resultIntent

        // Every setting is overwritten with different values so that only a real restore can bring
        // the originals back.
        store(listOf(false, 100, false, 0, false, 0, false), List(5) { 0f })
        // putExtras(Intent) copies all of the result's extras into the shortcut intent.
        val shortcut = Intent(app, ShortCutHandler::class.java).putExtras(result)
        val handler = Robolectric.buildActivity(ShortCutHandler::class.java, shortcut).create().get()
        assertTrue(handler.isFinishing)
        assertEquals(values, keys.map { local.all[it] })
        // Both sides widen the same floats to Double. For example, 0.29f becomes
        // 0.2899999976158142 on each side, so they compare equal.
        assertEquals(bandGains.map { it.toDouble() }, gains())
    }
}

/** The device's media library that the older version's associations point into (songs 11, album 12, artist 13). */
class LegacyMediaStore : ContentProvider() {
    /**
     * Rows are keyed by content URI and then by the id string, with values in the column order the
     * queries ask for.
     */
    private val rows = mapOf(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI to mapOf("11" to arrayOf<Any>("Singer", "Song")),
        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI to mapOf("12" to arrayOf<Any>("Album")),
        MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI to mapOf("13" to arrayOf<Any>("Band")))

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
        MatrixCursor(projection).apply { rows[uri]?.get(args?.single())?.let { addRow(it) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    /**
     * Writes do nothing: delete and update report zero rows.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
