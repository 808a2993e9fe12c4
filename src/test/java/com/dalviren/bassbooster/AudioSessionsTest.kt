package com.dalviren.bassbooster

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.media.audiofx.AudioEffect
import android.os.Looper
import android.os.Parcel
import android.provider.Settings
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.audio.AudioAppsManager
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowDialog

/**
 * Robolectric's effect shadow knows the effects' native set-up of older SDKs only: this one takes
 * SDK 35's and records the session each effect is attached to.
 */
@Implements(AudioEffect::class)
class SessionAudioEffect : ShadowAudioEffect() {
    @Implementation
    protected fun native_setup(thiz: Any?, type: String?, uuid: String?, priority: Int, session: Int, deviceType: Int,
                               address: String?, id: IntArray?, desc: Array<Any?>?, source: Parcel?, probe: Boolean): Int {
        sessions += session
        return native_setup(thiz, type, uuid, priority, session, id, desc, null)
    }

    companion object { val sessions = mutableListOf<Int>() }
}

/** Players' effect sessions captured, and the compatibility screen that picks one. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SessionAudioEffect::class])
class AudioSessionsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() {
        SessionAudioEffect.sessions.clear()
        cacheProbedEqualizer(app)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The system hands the service the start the receiver asked for. */
    private fun runStartedService(service: BassBoosterService) {
        val started = shadowOf(app).nextStartedService
        assertEquals(BassBoosterService::class.java.name, started.component?.className)
        service.onStartCommand(started, 0, 1)
        idle()
    }

    private fun playerSession(action: String, pkg: String, session: Int) =
        Intent(action).putExtra(AudioEffect.EXTRA_PACKAGE_NAME, pkg).putExtra(AudioEffect.EXTRA_AUDIO_SESSION, session)

    @Test
    fun playersOpeningAndClosingSessionsAreSavedNewestFirstAndScreensTold() {
        val service = Robolectric.buildService(BassBoosterService::class.java).create().get()
        val broadcastsBefore = shadowOf(app).broadcastIntents.size
        for (intent in listOf(
            playerSession(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, "com.player.one", 11),
            playerSession(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, "com.player.two", 22),
            playerSession(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION, "com.player.one", 11))) {
            app.sendBroadcast(intent)
            idle()
            runStartedService(service)
            Thread.sleep(5)
        }

        val apps = AudioAppsManager(app, true).apps
        assertEquals(listOf("com.player.one", "com.player.two"), apps.map { it.packageName })
        assertEquals(listOf(11, 22), apps.map { it.audioSessionId })
        assertEquals(listOf(true, false), apps.map { it.closed })
        assertTrue(shadowOf(app).broadcastIntents.drop(broadcastsBefore)
            .any { it.action == AudioSessionActivity.SESSION_INFO })
    }

    @Test
    fun compatibilityScreenListsMigratedPlayersAndTappingOneMovesTheEffectsToItsSession() {
        // A list saved by the older version (one-letter field names), newest first once migrated.
        prefs.edit().putString("KEY_AUDIO_SESSIONS",
            """[{"a":"com.old.player","b":7,"c":1000,"d":false,"e":false},
               {"packageName":"com.broken.player","audioSessionId":"none"},
               {"a":"com.new.player","b":9,"c":2000,"d":true,"e":false}]""")
            .putBoolean("KEY_VIRT_ENABLED", true).commit()
        val service = Robolectric.buildService(BassBoosterService::class.java).create().get()
        service.onStartCommand(Intent(app, BassBoosterService::class.java), 0, 1)
        assertEquals(listOf(0), SessionAudioEffect.sessions)

        installed("com.new.player", "New player")
        val activity = Robolectric.buildActivity(AudioSessionActivity::class.java).setup().get()
        idle()
        // Migrated to the current format; the entry that can't be read is dropped.
        assertTrue(prefs.getString("KEY_AUDIO_SESSIONS", "")!!.contains("packageName"))
        assertFalse(prefs.getString("KEY_AUDIO_SESSIONS", "")!!.contains("com.broken.player"))
        val list = activity.findViewById<RecyclerView>(R.id.recyclerview_audioapps)
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.textview_audioapps_empty).visibility)
        val names = (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.view_audioapp_name).text.toString()
        }
        assertEquals(listOf("New player", "com.old.player"), names)

        // The compatibility box switches the mode and tells the service.
        activity.findViewById<View>(R.id.checkbox_compatibility).performClick()
        assertTrue(prefs.getBoolean("compatibility_mode", false))
        shadowOf(app).clearStartedServices()

        list.getChildAt(1).performClick()
        assertEquals(7, prefs.getInt("key_audio_session_id", 0))
        runStartedService(service)
        assertEquals(listOf(0, 7), SessionAudioEffect.sessions)

        activity.findViewById<View>(R.id.checkbox_compatibility).performClick()
        assertFalse(prefs.getBoolean("compatibility_mode", true))
    }

    /** An installed app with an icon and a label that, as labels may be, is styled text. */
    private fun installed(pkg: String, label: String = pkg) = shadowOf(app.packageManager).run {
        installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = android.content.pm.ApplicationInfo().also {
                it.packageName = pkg; it.name = pkg
                it.nonLocalizedLabel = SpannableString(label).apply { setSpan(StyleSpan(Typeface.BOLD), 0, 1, 0) }
            }
        })
        setApplicationIcon(pkg, ColorDrawable())
    }

    @Test
    fun buttonsOpenWhatTheySayAndTheEmptyTextShowsWithoutPlayers() {
        installed("com.android.musicfx")
        installed("hr.podlanica", "Podlanica")
        val activity = Robolectric.buildActivity(AudioSessionActivity::class.java).setup().get()
        val shadow = shadowOf(activity)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.recyclerview_audioapps).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.textview_audioapps_empty).visibility)
        // MusicFX installed and no player captured: its help and options show at once.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.textview_musicfx_warning).visibility)

        activity.findViewById<View>(R.id.button_musicfx_options).performClick()
        shadow.nextStartedActivity.let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            assertEquals("package:com.android.musicfx", it.dataString)
        }

        activity.findViewById<View>(R.id.button_sound_settings).performClick()
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadow.nextStartedActivity.action)

        activity.findViewById<View>(R.id.button_conflict_apps).performClick()
        // The installed effect apps, MusicFX first: the second opens its app settings.
        val conflicts = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(2, conflicts.listView.count)
        assertEquals("Podlanica", conflicts.listView.adapter.getItem(1).toString())
        conflicts.listView.performItemClick(null, 1, 1)
        assertEquals("package:hr.podlanica", shadow.nextStartedActivity.dataString)

        activity.findViewById<View>(R.id.button_show_recommended_apps).performClick()
        val recommended = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.resources.getStringArray(R.array.array_recommended_apps).size, recommended.listView.count)
        // A store app handles market: links on the device.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=org.videolan.vlc")),
            android.content.pm.ResolveInfo().apply {
                activityInfo = android.content.pm.ActivityInfo().also { it.packageName = "com.store"; it.name = "Store" }
            })
        recommended.listView.performItemClick(null, 0, 0)
        assertEquals("market://details?id=org.videolan.vlc", shadow.nextStartedActivity.dataString)

        activity.findViewById<View>(R.id.button_close_dialog).performClick()
        assertTrue(activity.isFinishing)
    }
}
