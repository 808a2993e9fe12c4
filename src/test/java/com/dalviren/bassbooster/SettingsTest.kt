/*
 * Robolectric tests that drive SettingsActivity the way a user would and then read the results
 * back. Each test opens the activity, clicks preferences, dialogs and list rows, and checks the
 * stored values through a new BassBoostPrefs and the default shared preferences. The @Before step
 * gives every test the same probed device, with no database open. Every helper that clicks or
 * opens something then idles the main looper, so the work that the click posted has finished
 * before anything is read. pickPreset is the only way into a preset dialog, and it returns the id
 * that the test then expects to find stored.
 */
package com.dalviren.bassbooster

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.TwoStatePreference
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.audio.core.BassBoostPrefs
import com.dalviren.bassbooster.settings.AdvancedSettingsFragment
import com.dalviren.bassbooster.settings.SettingsActivity
import com.dalviren.bassbooster.settings.SettingsFragment
import com.dalviren.bassboosterpro.R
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
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The settings and advanced settings, stored where BassBoostPrefs reads them. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a new BassBoostPrefs over app rather than reusing one made
     * before the clicks.
     */
    private val bbPrefs get() = BassBoostPrefs(app)
    private val local get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun device() {
        // This must run before any activity is built, because the screens read the cached
        // equalizer config and the presets database when they are created.
        cacheProbedEqualizer(app)
        // The user's settings are already the newest version's: no migration of older ones.
        local.edit().putBoolean("v5_migration_done", true).commit()
    }

    /**
     * setup() takes the activity through create, start and resume; the idle afterwards runs
     * whatever those steps posted to the main looper. Passing the intent lets a test open the
     * exact intent that another screen started.
     */
    private fun openSettings(intent: Intent = Intent(app, SettingsActivity::class.java)): SettingsActivity =
        Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Whichever fragment currently sits in the settings container: the root screen, or the
     * advanced screen after it is pushed. The cast throws if anything else is there.
     */
    private fun SettingsActivity.screen() = supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat

    private fun SettingsActivity.click(key: String) {
        // The !! makes the test fail at once when the key is not on the screen currently shown.
        screen().findPreference<Preference>(key)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * TwoStatePreference covers both switches and check boxes, so any toggle key works here.
     */
    private fun SettingsActivity.checked(key: String) = screen().findPreference<TwoStatePreference>(key)!!.isChecked

    /** Opens a preset preference's dialog, waits for the presets and clicks a row (-1: "No preset"). */
    private fun SettingsActivity.pickPreset(key: String, row: Int): Long {
        click(key)
        // This tag is the one PreferenceFragmentCompat uses for the dialogs of its preferences.
        // The cast checks that the dialog is the app's own PresetDialogFragment and not a stock
        // list dialog.
        val dialog = supportFragmentManager.findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG") as PresetDialogFragment
        val view = dialog.dialog!!.window!!.decorView
        // A negative row taps "No preset" and returns -1, the same value the tests expect to read
        // back as "no preset stored".
        if (row < 0) { view.findViewById<View>(R.id.buttonNoPreset).performClick(); idleUntil("closed") { dialog.dialog == null }; return -1 }
        val list = view.findViewById<RecyclerView>(R.id.recyclerView)
        // The presets are loaded in the background, so the adapter starts out empty; idleUntil
        // keeps polling until rows arrive.
        idleUntil("presets listed") { list.adapter!!.itemCount > 0 }
        list.scrollToPosition(row)
        // A RecyclerView only creates view holders during layout. Without measuring and laying it
        // out, findViewHolderForAdapterPosition gives null and the !! below fails. Scrolling first
        // makes that layout start at the requested row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        idleUntil("closed") { dialog.dialog == null }
        // The adapter's item id is the preset id, which the tests compare with the value
        // BassBoostPrefs returns.
        return list.adapter!!.getItemId(row)
    }

    @Test
    fun mainMenuOpensSettingsWhoseAdvancedScreenStoresItsSwitchesAndRedetectsTheDevice() {
        local.edit().putBoolean("customization_update_needed", false).commit()
        val mainScreen = startMainScreen(app)
        val main = mainScreen.get()
        // Robolectric only records the activity that the menu starts, so the test builds
        // SettingsActivity itself from the recorded intent.
        shadowOf(main).clickMenuItem(R.id.menu_settings)
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, opened.component?.className)
        val settings = openSettings(opened)
        assertTrue(settings.screen() is SettingsFragment)
        assertEquals(app.getString(R.string.title_activity_settings), settings.title)

        settings.click("advanced")
        assertTrue(settings.screen() is AdvancedSettingsFragment)
        assertEquals(app.getString(R.string.pref_advanced_title), settings.title)
        // Each switch flips the value BassBoostPrefs reads from its default.
        val switches = linkedMapOf<String, () -> Boolean>(
            "protect_internal_speaker" to bbPrefs::isProtectInternalSpeaker,
            "release_audio_session_on_destroy" to bbPrefs::isReleaseSessionOnDestroy,
            "run_in_background" to bbPrefs::isRunInBackground,
            "auto_start_on_phone_boot" to bbPrefs::isAutoStartOnPhoneBoot,
            "stop_service_when_fx_off" to bbPrefs::isStopServiceWhenFxOff,
            "one_band_per_touch" to bbPrefs::isOneBandPerTouch,
            "KEY_NEVER_GO_GLOBAL" to bbPrefs::isNeverGoGlobal)
        // The switches are visited in insertion order. For each one, the shown state must match
        // the stored value before the click, and the stored value must be inverted after it.
        for ((key, read) in switches) {
            val before = read()
            assertEquals(key, before, settings.checked(key))
            settings.click(key)
            assertEquals(key, !before, read())
        }
        // The effect priority takes whole numbers, negative ones too, and keeps its value for other text.
        assertEquals(10001, bbPrefs.getFxPriority())
        for ((typed, kept) in listOf("high" to 10001, "-3" to -3)) {
            settings.click("fx_priority")
            val priorityDialog = ShadowDialog.getLatestDialog() as AlertDialog
            val field = priorityDialog.findViewById<EditText>(android.R.id.edit)!!
            // The field takes signed whole numbers, which is why a negative priority can be
            // entered.
            assertEquals(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED, field.inputType)
            field.setText(typed)
            priorityDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The typed text is the assertion's message, so a failure names the input that broke.
            assertEquals(typed, kept, bbPrefs.getFxPriority())
        }

        // Re-detection: cached config gone, effects off, service restarted, main screen restarts.
        local.edit().putBoolean("equalizer_enabled_key", true).putBoolean("KEY_VIRT_ENABLED", true).commit()
        // Old starts are cleared so that the next started service is the one caused by
        // re-detection.
        shadowOf(app).clearStartedServices()
        settings.click(app.getString(R.string.prefkey_detect_config))
        assertFalse(local.contains("KEY_DEVICE_EQ_CONFIG"))
        assertFalse(local.getBoolean("equalizer_enabled_key", true) || local.getBoolean("KEY_VIRT_ENABLED", true))
        assertEquals("service", shadowOf(app).nextStartedService.action)

        // Up leaves the sub-screen, then the settings, back to the main screen, which restarts.
        assertTrue(settings.onSupportNavigateUp())
        // The first Up pops the advanced screen off the fragment back stack; the activity stays
        // open with the root screen and its title.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(settings.screen() is SettingsFragment)
        assertEquals(app.getString(R.string.title_activity_settings), settings.title)
        // At the root, Up navigates to the main screen, the parent the manifest names.
        assertEquals(BassBoosterActivity::class.java.name, settings.supportParentActivityIntent?.component?.className)
        assertTrue(settings.onSupportNavigateUp())
        // This puts back the equalizer config that re-detection removed, before the main screen
        // resumes and reacts to the change.
        cacheProbedEqualizer(app)
        mainScreen.pause().resume()
        // On resume, the main screen finishes itself and starts a fresh BassBoosterActivity.
        assertTrue(main.isFinishing)
        assertEquals(BassBoosterActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
    }

    @Test
    fun anOpenSubScreenStaysOpenWhenTheScreenIsRecreated() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        controller.get().click("advanced")
        // recreate() destroys and rebuilds the activity. A back stack of exactly one entry shows
        // that the advanced screen came back as a pushed entry, not as the root.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller.get().screen() is AdvancedSettingsFragment)
        assertEquals(1, controller.get().supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun presetsForRingingDuringCallsAndFallbackAreStoredWhereTheReceiversReadThem() {
        val settings = openSettings()
        // Ringing needs the phone state: without it the pick asks for it and stores nothing.
        val onCall = app.getString(R.string.prefkey_preset_on_call)
        // The phone-state permission is not yet granted. The pick asks for that one permission and
        // leaves the stored id at -1.
        settings.pickPreset(onCall, 0)
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(settings).lastRequestedPermission.requestedPermissions.single())
        assertEquals(-1L, bbPrefs.getOnCallPresetId())
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // With the permission granted, the same preference stores the id of row 2. The positive
        // check guards against -1 or 0 slipping through as a match.
        val ringing = settings.pickPreset(onCall, 2)
        assertEquals(ringing, bbPrefs.getOnCallPresetId())
        assertTrue(ringing > 0)

        val during = settings.pickPreset(app.getString(R.string.prefkey_preset_on_conversation), 4)
        assertEquals(during, bbPrefs.getDuringCallPresetId())
        // "No preset" clears a preset that was already stored back to -1.
        settings.pickPreset(onCall, -1)
        assertEquals(-1L, bbPrefs.getOnCallPresetId())

        // The fallback preset is offered once the fallback behaviour applies it.
        val fallbackKey = app.getString(R.string.prefkey_preset_fallback)
        // Under the default RestoreManual behaviour, the fallback preset cannot be chosen.
        assertFalse(settings.screen().findPreference<Preference>(fallbackKey)!!.isEnabled)
        // The behaviour is written straight into the user-settings file. The already open screen
        // is not expected to notice, so a new activity is opened to read it.
        app.getSharedPreferences("bassbooster_user_settings", 0).edit().putString(app.getString(R.string.prefkey_preset_fallback_behavior), "ApplyDefault").commit()
        val again = openSettings()
        assertTrue(again.screen().findPreference<Preference>(fallbackKey)!!.isEnabled)
        val fallback = again.pickPreset(fallbackKey, 1)
        assertEquals(fallback, bbPrefs.getFallbackPresetId())
    }

    @Test
    fun fallbackBehaviourSwitchesAndPermissionGatedOptionsAreStoredWhereBassBoostPrefsReadsThem() {
        val settings = openSettings()
        val behaviour = app.getString(R.string.prefkey_preset_fallback_behavior)
        val fallback = settings.screen().findPreference<Preference>(app.getString(R.string.prefkey_preset_fallback))!!
        // RestoreManual is the default before any click.
        assertEquals(BassBoostPrefs.PresetRestoreMode.RestoreManual, bbPrefs.getFallbackBehavior())
        for (mode in listOf(BassBoostPrefs.PresetRestoreMode.ApplyDefault, BassBoostPrefs.PresetRestoreMode.DoNothing)) {
            settings.click(behaviour)
            val list = ShadowDialog.getLatestDialog() as AlertDialog
            // The clicked row is the enum's ordinal, so this relies on the list entries being in
            // the same order as PresetRestoreMode.
            list.listView.performItemClick(null, mode.ordinal, 0)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(mode, bbPrefs.getFallbackBehavior())
            // The same fallback preference object is checked in each round, so its enabled state
            // must follow the behaviour while the screen stays open.
            assertEquals(mode == BassBoostPrefs.PresetRestoreMode.ApplyDefault, fallback.isEnabled)
        }

        // Each of these three options starts true, and one click must store false.
        for ((key, read) in listOf<Pair<Int, () -> Boolean>>(
            R.string.prefkey_enforce_preset_associations to bbPrefs::isEnforcePresetAssociations,
            R.string.prefkey_enforce_preset_associations_when_fx_off to bbPrefs::isEnforceAssociationsWhenFxOff,
            R.string.prefkey_show_last_played to bbPrefs::isShowLastPlayed)) {
            assertTrue(read())
            settings.click(app.getString(key))
            assertFalse(read())
        }

        // Genre detection: off at once; on only once the media permission is granted.
        val genre = bbPrefs.getAutoDetectGenreKey()
        // Turning genre detection off needs no permission and takes effect at once.
        settings.click(genre)
        assertFalse(bbPrefs.isAutoDetectGenre())
        // Turning it back on asks for the media permission with request code 1, and both the
        // stored value and the switch stay off until the result arrives.
        settings.click(genre)
        val asked = shadowOf(settings).lastRequestedPermission
        assertEquals(1, asked.requestCode)
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, asked.requestedPermissions.single())
        assertFalse(bbPrefs.isAutoDetectGenre() || settings.checked(genre))
        // This feeds the grant result to the activity the way the system would, and the switch and
        // the stored value then turn on together.
        settings.onRequestPermissionsResult(1, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(bbPrefs.isAutoDetectGenre() && settings.checked(genre))

        // The visualizer asks for recording; a denial leaves it off.
        val visualizer = bbPrefs.getShowVisualizerKey()
        // The flag is cleared first, so the final assertion proves that enabling the visualizer is
        // what set it.
        local.edit().putBoolean("customization_update_needed", false).commit()
        settings.click(visualizer)
        val record = shadowOf(settings).lastRequestedPermission
        assertEquals(2, record.requestCode)
        assertEquals(Manifest.permission.RECORD_AUDIO, record.requestedPermissions.single())
        // The same request code 2 is answered twice: a denial first, which must leave the
        // visualizer off, and then a grant, which turns it on.
        settings.onRequestPermissionsResult(2, record.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(bbPrefs.isShowVisualizer() || settings.checked(visualizer))
        settings.onRequestPermissionsResult(2, record.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(bbPrefs.isShowVisualizer() && settings.checked(visualizer))
        assertTrue(bbPrefs.isCustomizationUpdateNeeded())
    }

    @Test
    fun problemReportAttachesTheLogThroughTheFileProviderRateOpensTheStoreAndCompatibilityTheSessions() {
        // These build values are what the report turns into the DeviceName line checked below.
        ShadowBuild.setDevice("starlte")
        ShadowBuild.setModel("SM-G960F")
        val settings = openSettings()
        settings.click(app.getString(R.string.prefkey_contact))
        val mail = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("team@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        val log = mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.dalviren.bassboosterpro.provider", log.authority)
        // The read grant lets the receiving mail app open the content URI of the log.
        assertTrue(mail.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the content resolver proves that the file provider really serves the
        // attached log, not only that a URI was built.
        val attached = app.contentResolver.openInputStream(log)!!.bufferedReader().readText()
        assertTrue(attached.contains("DEVICE REPORT") && attached.contains("DeviceName: Galaxy S9\n"))

        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dalviren.bassboosterpro"))
        // This registers an activity for the store intent, so the package manager can resolve it
        // when rate is clicked.
        shadowOf(app.packageManager).addResolveInfoForIntent(store, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.vending"; name = "Store" }
        })
        settings.click(app.getString(R.string.prefkey_rate))
        // Only the URI is compared, so this holds whatever flags or package the rate click adds.
        assertEquals(store.data, shadowOf(settings).nextStartedActivity.data)

        settings.click(app.getString(R.string.prefkey_compatibility))
        assertEquals(AudioSessionActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
    }
}
