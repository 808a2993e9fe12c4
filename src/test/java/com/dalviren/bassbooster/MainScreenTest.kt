/*
 * Drives the main activity under Robolectric against a real BassBoosterService instance, checking
 * that each control reaches the stored preferences, the service's live audio effects and its
 * foreground notification. Every test calls start() first. It creates the service, marks a wired
 * headset as plugged in, routes the activity's binding to that same instance and returns once
 * presets have loaded. Tests then act through views, menu items and dialogs. They read results
 * back through effect<T>(), the default SharedPreferences and the preset repository. The service
 * field is set only in start(), so effect() is usable only after it.
 */
package com.dalviren.bassbooster

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.media.AudioManager
import android.media.audiofx.AudioEffect
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.PresetReverb
import android.media.audiofx.Virtualizer
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.audio.FxServiceBase
import app.audio.PresetSaveDialog
import app.audio.VisualizerView
import app.audio.core.BassBoostPrefs
import app.preset.repository.PresetRepository
import com.dalviren.bassbooster.database.AppDatabase
import com.dalviren.bassbooster.database.DatabaseProvider
import com.dalviren.bassbooster.presets.Preset
import com.dalviren.bassbooster.views.EqualizerSurface
import com.dalviren.bassboosterpro.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The main screen's jobs, end to end: controls → stored settings → the bound service's effects. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * A separate preferences file from the default one. Only the visualizer test writes to it.
     */
    private val userPrefs = app.getSharedPreferences("bassbooster_user_settings", Context.MODE_PRIVATE)
    private lateinit var service: BassBoosterService
    /**
     * A getter, so every read of repo calls DatabaseProvider.createDataSource again rather than
     * holding one instance.
     */
    private val repo get() = DatabaseProvider.createDataSource(app)

    @Before
    fun grantsAndSteadyState() {
        // POST_NOTIFICATIONS is granted because newer SDKs need it before notifications can be
        // posted, and the notification assertions read what was posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // commit() rather than apply() so the flag is stored synchronously before any activity is
        // built.
        prefs.edit().putBoolean("customization_update_needed", false).commit()
    }

    private fun start(): BassBoosterActivity {
        // The order matters. The service is created only after this call and the binding mapping
        // only after the service, and the activity is built last so that it meets all of them in
        // place.
        cacheProbedEqualizer(app)
        service = Robolectric.buildService(BassBoosterService::class.java).create().get()
        (service.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isWiredHeadsetOn = true
        // Registering the binder before setup() means any bind the activity makes to
        // BassBoosterService receives this instance's binder, so effect() reads the same objects
        // the screen controls.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BassBoosterService::class.java), service.onBind(Intent()))
        val activity = Robolectric.buildActivity(BassBoosterActivity::class.java).setup().get()
        // The idleUntil predicate requires a non-empty preset list, because tests index into
        // presets() and the popup list right after start().
        idleUntil("presets") { !repo.presets?.value.isNullOrEmpty() }
        return activity
    }

    /**
     * Both !! throw if the preset LiveData has no value yet, so this is only valid after start()
     * has returned.
     */
    private fun presets(): List<Preset> = repo.presets!!.value!!
    /** The service's live effect of that type (Robolectric's effect registry misses sdk 35's native_setup). */
    private inline fun <reified T : AudioEffect> effect(): T = FxServiceBase::class.java.declaredFields
        .single { it.type == T::class.java }.apply { isAccessible = true }.get(service) as T
    /**
     * Reads the text of the notification posted under id 100, the same id the foreground assertion
     * expects.
     */
    private fun notificationText(): String {
        val nm = app.getSystemService(NotificationManager::class.java)
        return shadowOf(nm).getNotification(100).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    }

    /** A user dragging a seek bar: progress changes, then the finger lifts. */
    private fun drag(activity: BassBoosterActivity, id: Int, progress: Int) {
        val bar = activity.findViewById<SeekBar>(id)
        bar.progress = progress
        // Setting progress in code never calls onStopTrackingTouch, so the finger lift is
        // delivered by hand through the listener the shadow captured.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
    }

    /**
     * performClick returns whether a click listener ran. The tests ignore that result and check
     * its effects instead.
     */
    private fun click(activity: BassBoosterActivity, id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * The cast throws ClassCastException if the most recent dialog is some other kind.
     */
    private fun latestSaveDialog(): PresetSaveDialog = ShadowDialog.getLatestDialog() as PresetSaveDialog

    @Test
    fun bassBoostStrengthReachesServiceAndNotificationAndFollowsTheHeadset() {
        val activity = start()
        // Bass boost is switched on from the screen. The following start command stands in for the
        // system delivering the service start the click requested.
        click(activity, R.id.bbButton)
        // The system delivers the start the screen asked for: the service goes foreground.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        assertTrue(effect<BassBoost>().enabled)
        drag(activity, R.id.strengthSeekBar, 60)
        // The notification updates asynchronously, so the test idles until the new strength text
        // appears before checking the effect.
        idleUntil("notification") { notificationText().contains("60%") }
        // Bar progress 60 is expected as strength 600: ten times the bar value on BassBoost's
        // 0–1000 scale.
        assertEquals(600, effect<BassBoost>().roundedStrength.toInt())
        assertTrue(effect<BassBoost>().enabled)

        // Ongoing notification that opens the main screen.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(100, shadowOf(service).lastForegroundNotificationId)
        // FLAG_ONGOING_EVENT is a single bit, so a non-zero AND means the notification cannot be
        // swiped away.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // The content intent's saved intent must target BassBoosterActivity, so tapping the
        // notification opens the main screen.
        assertEquals(BassBoosterActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component?.className)

        // Speaker protection: unplugging turns bass boost off, plugging back on.
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        // Broadcasts are queued on the main looper. Idling delivers the headset-state change
        // before the effect is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(effect<BassBoost>().enabled)
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(effect<BassBoost>().enabled)
        // After re-plugging, the strength is back at 600, not the effect's default.
        assertEquals(600, effect<BassBoost>().roundedStrength.toInt())
    }

    @Test
    fun draggingAnEqualizerBandStoresItsGainAndSetsTheServiceEqualizer() {
        val activity = start()
        click(activity, R.id.eqButton)
        assertTrue(effect<Equalizer>().enabled)
        // Measuring and laying out the decor view gives the graph a real height. Without it
        // surface.height would be 0, and every touch would land on the same point.
        activity.window.decorView.apply {
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 2160)
        }
        val surface = activity.findViewById<EqualizerSurface>(R.id.equalizerGraph)
        // Finger down on the lowest band, dragged to the very top of the graph, then lifted.
        val t = SystemClock.uptimeMillis()
        // x = 1 sits at the left edge, where the lowest band lies. The finger goes down at
        // mid-height and then moves to y = 0, the top of the graph.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to surface.height / 2f,
                MotionEvent.ACTION_MOVE to 0f, MotionEvent.ACTION_UP to 0f))
            // All three events share downTime and eventTime t with meta state 0. Only the action
            // and y differ.
            surface.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1f, y, 0))
        // The top of the graph is expected to store +15 dB for band 0.
        assertEquals(15f, prefs.getFloat("eq_band_gain_0", 0f), 0.01f)
        // The equalizer takes millibels, so 15 dB × 100 = 1500. Band 1, untouched, stays at 0.
        assertEquals(1500, effect<Equalizer>().getBandLevel(0).toInt())
        assertEquals(0, effect<Equalizer>().getBandLevel(1).toInt())
    }

    @Test
    fun virtualizerAndReverbReachTheService() {
        val activity = start()
        click(activity, R.id.virtualizerButton)
        drag(activity, R.id.virtualizerSeekBar, 40)
        assertTrue(effect<Virtualizer>().enabled)
        // Progress 40 is expected as virtualizer strength 400, the same ×10 scaling as bass boost.
        assertEquals(400, effect<Virtualizer>().roundedStrength.toInt())
        click(activity, R.id.reverbButton)
        // The reverb seek bar's progress is used directly as the PresetReverb preset number, so
        // PRESET_LARGEHALL's value is dragged in as is.
        drag(activity, R.id.reverbSeekBar, PresetReverb.PRESET_LARGEHALL.toInt())
        assertTrue(effect<PresetReverb>().enabled)
        assertEquals(PresetReverb.PRESET_LARGEHALL, effect<PresetReverb>().preset)
        // A second click on the same button toggles the virtualizer off.
        click(activity, R.id.virtualizerButton)
        assertFalse(effect<Virtualizer>().enabled)
    }

    @Test
    fun choosingAPresetAppliesItAndTappingTheLastPlayedLineLinksItToTheTrack() {
        val bbPrefs = BassBoostPrefs(app)
        // Stored before start() so the screen finds a recent track on creation. The association
        // saved later is keyed on this title and artist.
        bbPrefs.setLastPlayedTitle("Song"); bbPrefs.setLastPlayedArtist("Band")
        bbPrefs.setLastPlayedTime(System.currentTimeMillis())
        val activity = start()
        val rock = presets().single { it.name == "Rock" }

        click(activity, R.id.presetTrigger)
        // The preset list lives in a popup window, so it is found through the shadow application
        // rather than the activity.
        val list = shadowOf(app).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.recyclerView)
        val index = presets().indexOf(rock)
        // An exact 800 px width and a height cap of 100_000 let every row be laid out.
        // findViewHolderForAdapterPosition then returns Rock's holder wherever Rock sits; before
        // layout it returns null and the !! below throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100_000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 800, list.measuredHeight)
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()

        assertEquals(rock.presetId, bbPrefs.getPresetLastSelected())
        assertEquals("Rock", activity.findViewById<Button>(R.id.presetTrigger).text.toString())
        val eq = effect<Equalizer>()
        assertTrue(eq.enabled)
        // Each gain in dB is multiplied by 100 and truncated. For example, a 4.5 dB band is
        // expected as 450 millibels.
        rock.bands.forEachIndexed { i, band -> assertEquals((band.gain * 100).toInt(), eq.getBandLevel(i.toShort()).toInt()) }
        // The notification text must begin with the eqPreset string immediately followed by the
        // preset name.
        idleUntil("preset in the notification") { notificationText().startsWith(app.getString(R.string.eqPreset) + "Rock") }

        // The unchanged preset opens the association dialog from the last played line.
        click(activity, R.id.groupCurrentMusic)
        val dialog = latestSaveDialog()
        // thisTitle selects a title-and-artist association before saving.
        dialog.findViewById<View>(R.id.thisTitle)!!.performClick()
        dialog.findViewById<View>(R.id.button_save)!!.performClick()
        idleUntil("association") { !dialog.isShowing }
        // The repository returns a pair whose second element is the associated preset. null means
        // no association was stored.
        assertEquals(rock.presetId, runBlocking { repo.findPresetByTrackAndArtist("Song", "Band") }?.second?.presetId)
    }

    @Test
    fun savingOverwritingAndDeletingCustomPresets() {
        val bbPrefs = BassBoostPrefs(app)
        bbPrefs.setLastPlayedAlbum("Album")
        bbPrefs.setLastPlayedTime(System.currentTimeMillis())
        val activity = start()
        click(activity, R.id.bbButton)
        // Strength 30 becomes bbStrength 300, which the saved preset must carry.
        drag(activity, R.id.strengthSeekBar, 30)

        activity.onContextItemSelected(RoboMenuItem(R.id.action_preset_create))
        var dialog = latestSaveDialog()
        // Saving with the name still empty must show the empty-name toast and leave the dialog
        // open.
        dialog.findViewById<View>(R.id.button_save)!!.performClick()
        assertEquals(app.getString(R.string.toast_preset_empty_name), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        dialog.findViewById<EditText>(R.id.presetNameTextEdit)!!.setText("Mine")
        // Ticking checkbox_control_fx is expected to make the preset control all four effects, as
        // checked below.
        dialog.findViewById<View>(R.id.checkbox_control_fx)!!.performClick()
        // thisAlbum links the new preset to the last played album, "Album".
        dialog.findViewById<View>(R.id.thisAlbum)!!.performClick()
        dialog.findViewById<View>(R.id.button_save)!!.performClick()
        idleUntil("saved preset") { presets().any { it.name == "Mine" } && !dialog.isShowing }
        val mine = presets().single { it.name == "Mine" }
        assertTrue(mine.controlEQ && mine.controlBB && mine.controlVZ && mine.controlRV)
        assertEquals(300, mine.bbStrength)
        // Saving also makes the new preset the selected one.
        assertEquals(mine.presetId, bbPrefs.getPresetLastSelected())
        assertEquals(mine.presetId, runBlocking { repo.findPresetByAlbum("Album") }?.second?.presetId)

        // Overwrite, cancelled: the listed preset keeps its settings, and the closed dialog stops
        // following the volume. Saved: the current ones replace them.
        drag(activity, R.id.strengthSeekBar, 80)
        // Counts the observers registered on Settings.System.CONTENT_URI. Equal counts before and
        // after a cancelled overwrite show that closing the dialog left no observer behind.
        val volumeObservers = { shadowOf(app.contentResolver).getContentObservers(Settings.System.CONTENT_URI).size }
        val observersBefore = volumeObservers()
        activity.onContextItemSelected(RoboMenuItem(R.id.action_preset_overwrite))
        latestSaveDialog().findViewById<View>(R.id.button_close)!!.performClick()
        // The cancelled overwrite leaves the stored strength at 300, not the current 800.
        assertEquals(300, presets().single { it.presetId == mine.presetId }.bbStrength)
        assertEquals(observersBefore, volumeObservers())
        activity.onContextItemSelected(RoboMenuItem(R.id.action_preset_overwrite))
        dialog = latestSaveDialog()
        dialog.findViewById<View>(R.id.button_save)!!.performClick()
        // The overwrite saves asynchronously. The loop ends once the stored strength reads 800
        // from the 80 dragged above.
        idleUntil("overwritten preset") { runBlocking { repo.loadPreset(mine.presetId) }?.bbStrength == 800 }
        // After overwriting, the trigger shows the bare name "Mine".
        idleUntil("its name shown unmodified") { activity.findViewById<Button>(R.id.presetTrigger).text.toString() == "Mine" }

        // Delete after confirming.
        activity.onContextItemSelected(RoboMenuItem(R.id.action_preset_delete))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Deletion runs only after the confirming AlertDialog's positive button is clicked.
        idleUntil("deleted preset") { presets().none { it.name == "Mine" } }
        assertEquals(app.getString(R.string.success_preset_deleted), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun quitTurnsAllFourEffectsOffInTheService() {
        // All four enabled flags are committed before start() so the service comes up with every
        // effect on.
        prefs.edit().putBoolean("equalizer_enabled_key", true).putBoolean("bassboost_enabled_key", true)
            .putBoolean("KEY_VIRT_ENABLED", true).putBoolean("KEY_REV_ENABLED", true).commit()
        val activity = start()
        // The instances are captured before quitting, so the assertions below check these very
        // objects.
        val (bb, eq, vz) = Triple(effect<BassBoost>(), effect<Equalizer>(), effect<Virtualizer>())
        val rv = effect<PresetReverb>()
        assertTrue(bb.enabled && eq.enabled && vz.enabled && rv.enabled)

        activity.onOptionsItemSelected(RoboMenuItem(R.id.menu_quit))
        // The reverb is left out here because it is checked separately below.
        assertFalse(bb.enabled || eq.enabled || vz.enabled)
        // The reverb is switched off and released.
        assertThrows(IllegalStateException::class.java) { rv.enabled }
        // true is the default, so only a stored false passes. A missing key would fail.
        assertFalse(prefs.getBoolean("bassboost_enabled_key", true))
        // Quitting also finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun eachServiceStartReleasesTheEffectsItReplaces() {
        prefs.edit().putBoolean("equalizer_enabled_key", true).putBoolean("bassboost_enabled_key", true)
            .putBoolean("KEY_VIRT_ENABLED", true).putBoolean("KEY_REV_ENABLED", true).commit()
        start()
        // The instances in use before the second start are captured so they can be checked after
        // it.
        val before = listOf(effect<BassBoost>(), effect<Equalizer>(), effect<Virtualizer>(), effect<PresetReverb>())
        // The repeat alarm's start.
        service.onStartCommand(Intent(app, BassBoosterService::class.java).setAction("repeat").putExtra("no_notif", true), 0, 2)
        // effect() reads the fields again, returning whatever instances the repeat start
        // installed.
        val after = listOf(effect<BassBoost>(), effect<Equalizer>(), effect<Virtualizer>(), effect<PresetReverb>())
        assertTrue(after.all { it.enabled })
        // AudioEffect methods throw IllegalStateException once the effect has been released, so
        // each old instance must be released.
        for (old in before) assertThrows(IllegalStateException::class.java) { old.enabled }
    }

    @Test
    fun firstStartAfterTheOlderVersionMigratesSettingsPresetsAndAssociations() {
        // As the older version stored them: millibel ints, legacy ids, custom slots, media-id links.
        prefs.edit().putInt("equalizer_value_key0", 600).putInt("equalizer_value_key4", -300)
            .putInt("equalizer_selected_preset_key", 22).putBoolean("force_bass_boost_everywhere", true)
            .putInt("number_of_saved_custom_presets", 1).putInt("equalizer_custom_values_key1_id", 22)
            .putString("equalizer_custom_values_key1_name", "Old mine").putInt("equalizer_custom_values_key1_vol", -1)
            .putInt("equalizer_custom_values_key1_band0", 900).putInt("preset_song_7", 22).commit()
        // The media permission is granted so the migration may query the media store to resolve
        // preset_song_7.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        // The provider is registered under MediaStore's authority "media". It answers only id 7,
        // the song the old association points to.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")

        start()
        // Migration runs asynchronously after start(), so the test waits for the v5_migration_done
        // flag.
        idleUntil("migration") { prefs.getBoolean("v5_migration_done", false) }
        val old = runBlocking { repo.getAll() }.single { it.preset.name == "Old mine" }
        // The old custom band value, 900 millibels, must become 9.0 dB.
        assertEquals(9.0, old.bands[0].gain, 1e-9)
        // 600 millibels become 6 dB and, on the next line, −300 become −3 dB, now stored as floats
        // under eq_band_gain_N.
        assertEquals(6f, prefs.getFloat("eq_band_gain_0", 0f), 1e-6f)
        assertEquals(-3f, prefs.getFloat("eq_band_gain_4", 0f), 1e-6f)
        // The old selected id 22 matches the custom slot's legacy id 22, so the selection must
        // move to "Old mine".
        assertEquals(old.preset.presetId, BassBoostPrefs(app).getPresetLastSelected())
        // force_bass_boost_everywhere = true is expected to turn speaker protection off: the old
        // flag is inverted.
        assertFalse(BassBoostPrefs(app).isProtectInternalSpeaker())
        assertEquals(old.preset.presetId, runBlocking { repo.findPresetByTrackAndArtist("Old song", "Old band") }?.second?.presetId)
    }

    @Test
    fun visualizerIsShownWhenTheSettingIsOn() {
        // commit() writes synchronously, so the setting is stored before start() builds the
        // screen.
        userPrefs.edit().putBoolean("show_visualizer", true).commit()
        // RECORD_AUDIO is granted along with the setting. The check below expects the visualizer
        // added to the content view.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = start()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // The visualizer is expected as the first child of android.R.id.content.
        assertTrue(content.getChildAt(0) is VisualizerView)
    }

    /** The device's media store, holding the one song the older version linked. */
    class MediaStoreStandIn : ContentProvider() {
        override fun onCreate() = true
        /**
         * The projection is ignored. The cursor always has artist and title columns and holds one
         * row only when the first selection argument is "7"; otherwise it is empty.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf("artist", "title")).apply { if (args?.firstOrNull() == "7") addRow(arrayOf("Old band", "Old song")) }
        override fun getType(uri: Uri): String? = null
        /**
         * Writes do nothing: insert returns null, and delete and update report zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, sel: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<out String>?) = 0
    }
}
