/*
 * Robolectric tests of the home-screen widget and of the boot broadcast. A widget is created
 * through the shadow AppWidgetManager. tap clicks one of its buttons, idles the main looper, and
 * then reads the button's new text from the widget's current view. The effects are checked in the
 * default shared preferences, and each tap is expected to start BassBoosterService. The preset
 * test waits on the presets database and completes the round trip through PresetPickerActivity and
 * the service. The boot test relies on the auto-start setting, which defaults to on.
 */
package com.dalviren.bassboosterpro

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.audio.core.BassBoostPrefs
import com.dalviren.bassbooster.BassBoosterService
import com.dalviren.bassbooster.PresetPickerActivity
import com.dalviren.bassbooster.cacheProbedEqualizer
import com.dalviren.bassbooster.clickPreset
import com.dalviren.bassbooster.database.DatabaseProvider
import com.dalviren.bassbooster.idleUntil
import kotlinx.coroutines.runBlocking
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

@RunWith(RobolectricTestRunner::class)
class WidgetAndBootTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() = cacheProbedEqualizer(app)

    private fun tap(widgetId: Int, button: Int): String {
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // The widget's view is fetched again after the click instead of reusing the clicked one,
        // so the returned text is the widget as it stands after its update.
        manager.getViewFor(widgetId).findViewById<TextView>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return manager.getViewFor(widgetId).findViewById<TextView>(button).text.toString()
    }

    @Test
    fun eachWidgetButtonChangesItsEffectAndShowsIt() {
        val widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(BassBoosterWidget::class.java, R.layout.appwidget)

        // One tap enables the bass boost with a strength of 200, shown as 20%.
        assertEquals("BB: 20%", tap(widgetId, R.id.appwidgetBBButton))
        assertTrue(prefs.getBoolean("bassboost_enabled_key", false))
        assertEquals(200, prefs.getInt("bassboost_strength_key", 0))

        assertEquals("VI: 20%", tap(widgetId, R.id.appwidgetVIButton))
        assertTrue(prefs.getBoolean("KEY_VIRT_ENABLED", false))

        // The first reverb tap shows level 2, and three more taps cycle the reverb back to off.
        assertEquals("RE: 2", tap(widgetId, R.id.appwidgetREButton))
        assertTrue(prefs.getBoolean("KEY_REV_ENABLED", false))
        repeat(3) { tap(widgetId, R.id.appwidgetREButton) }
        assertFalse(prefs.getBoolean("KEY_REV_ENABLED", true))

        tap(widgetId, R.id.appwidgetEQButton)
        assertTrue(prefs.getBoolean("equalizer_enabled_key", false))
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        // Seven starts: one each for BB, VI and EQ, plus four for the reverb, so every tap starts
        // the service exactly once.
        assertTrue(started.all { it.component?.className == BassBoosterService::class.java.name } && started.size == 7)
    }

    @Test
    fun presetButtonShowsTheSelectedPresetAndOpensThePicker() {
        // Each call queries the database again, so the idleUntil polls see newly inserted rows.
        val presets = { runBlocking { DatabaseProvider.createDataSource(app).getAll() } }
        // The built-in presets are inserted in the background after the database first opens.
        idleUntil("built-in presets") { presets().isNotEmpty() }
        val rock = presets().first { it.preset.name == "Rock" }.preset
        // The equalizer and the last selected preset are set before the widget exists, so its
        // first update already shows that preset's name.
        prefs.edit().putBoolean("equalizer_enabled_key", true).putLong("preset_last_selected", rock.presetId).commit()
        val widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(BassBoosterWidget::class.java, R.layout.appwidget)
        val presetButton = { shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById<TextView>(R.id.appwidgetEQPButton).text.toString() }
        idleUntil("the preset's name") { presetButton() == "Rock" }

        tap(widgetId, R.id.appwidgetEQPButton)
        val pick = shadowOf(app).nextStartedActivity
        assertEquals(PresetPickerActivity::class.java.name, pick.component?.className)
        // Picking a preset there: the service applies it and the widget names it.
        val picker = Robolectric.buildActivity(PresetPickerActivity::class.java, pick).setup().get()
        clickPreset(picker.findViewById(R.id.recyclerView), presets().first { it.preset.name == "Metal" }.preset.presetId)
        // last() takes the final start, the one the pick caused, and throws if the pick started
        // nothing.
        val start = generateSequence { shadowOf(app).nextStartedService }.last()
        // The service is run with that intent, because Robolectric does not start services on its
        // own; this is what makes the service apply the preset and update the widget.
        Robolectric.buildService(BassBoosterService::class.java, start).create().startCommand(0, 1)
        idleUntil("the picked preset's name") { presetButton() == "Metal" }
    }

    @Test
    fun bootStartsTheServiceOnlyWhenStartOnBootIsOn() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        // With no setting stored, boot starts the service, so auto-start defaults to on.
        assertEquals(BassBoosterService::class.java.name, shadowOf(app).nextStartedService?.component?.className)

        // This is the same file that BassBoostPrefs reads, which the next line confirms before the
        // second boot.
        app.getSharedPreferences("bassbooster_user_settings", 0).edit().putBoolean("auto_start_on_phone_boot", false).commit()
        assertFalse(BassBoostPrefs(app).isAutoStartOnPhoneBoot())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        // Null means no service was started by the second boot.
        assertNull(shadowOf(app).nextStartedService)
    }
}
