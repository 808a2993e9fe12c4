package app.audio

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import app.audio.core.BassBoostPrefs
import com.dalviren.bassbooster.BBApplyPresetConfigActivity
import com.dalviren.bassbooster.BBRestoreConfigActivity
import com.dalviren.bassbooster.PresetPickerDialog
import com.dalviren.bassbooster.database.DatabaseProvider
import com.dalviren.bassbooster.idleUntil
import com.dalviren.bassbooster.presets.Preset
import com.fenvolia.taskerpluginlibrary.action.IntentServiceAction
import intents.IntentHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The host's part: open the config activity (EDIT_SETTING), keep its bundle, fire it (FIRE_SETTING). */
@RunWith(RobolectricTestRunner::class)
class TaskerPluginTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val prefs = BassBoostPrefs(context)
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the config activity, lets pick() choose, clicks slot 3; the result bundle and blurb. */
    private fun <T : Activity> configure(activity: Class<T>, pick: () -> Unit): Pair<Bundle, String> {
        val controller = Robolectric.buildActivity(activity, Intent(IntentHelper.ACTION_EDIT_SETTING)).setup()
        pick()
        val slots = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last()
        slots.listView.performItemClick(null, 3, 3L)
        idle()
        val result = shadowOf(controller.get())
        assertTrue(controller.get().isFinishing)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        return result.resultIntent.getBundleExtra(IntentHelper.EXTRA_BUNDLE)!! to
            result.resultIntent.getStringExtra(IntentHelper.EXTRA_BLURB)!!
    }

    /** Sends FIRE_SETTING to the manifest's receiver and runs the service it starts to its end. */
    private fun fire(bundle: Bundle) {
        context.sendBroadcast(Intent(IntentHelper.ACTION_FIRE_SETTING).setPackage(context.packageName)
            .putExtra(IntentHelper.EXTRA_BUNDLE, bundle))
        idle()
        val started = generateSequence { shadowOf(context).nextStartedService }
            .first { it.component?.className == IntentServiceAction::class.java.name }
        val service = Robolectric.buildService(IntentServiceAction::class.java, started).create().startCommand(0, 1).get()
        idleUntil("tasker action") { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun applyPresetToSlot3ThenRestoreSlot3() {
        // Previous state: bass boost off at 100. Preset X: bass boost on at 777.
        prefs.applyPreset(Preset(bbEnabled = false, bbStrength = 100, controlBB = true), audio)
        val x = Preset(name = "X", bbEnabled = true, bbStrength = 777, controlBB = true)
        x.presetId = runBlocking { DatabaseProvider.createDataSource(context).savePresets(x) }[0]

        // Configure "apply X to slot 3": the user picks X in the preset picker, then slot 3.
        val (applyBundle, applyBlurb) = configure(BBApplyPresetConfigActivity::class.java) {
            idleUntil("tasker action") { ShadowDialog.getShownDialogs().any { it is PresetPickerDialog } }
            val picker = ShadowDialog.getShownDialogs().filterIsInstance<PresetPickerDialog>().last()
            picker.onPresetPicked(x) // what a click on X's row does
            picker.dismiss()
            idle()
        }
        assertTrue(applyBlurb, applyBlurb.contains("slot: 3"))

        fire(applyBundle)
        assertEquals(777, prefs.loadCurrentState().bbStrength)
        assertTrue(prefs.loadCurrentState().bbEnabled)
        assertEquals(x.presetId, prefs.getPresetLastSelected())
        val (previousState, applied) = prefs.loadAppliedPreset(AppHelper.taskerKey(3))!!
        assertEquals(100, previousState.bbStrength)
        assertEquals(777, applied.bbStrength)

        // Configure "restore slot 3": the blurb names the slot.
        val (restoreBundle, restoreBlurb) = configure(BBRestoreConfigActivity::class.java) {}
        assertTrue(restoreBlurb, restoreBlurb.endsWith("Restores the settings saved in Slot 3."))

        fire(restoreBundle)
        assertEquals(100, prefs.loadCurrentState().bbStrength)
        assertFalse(prefs.loadCurrentState().bbEnabled)
        assertFalse(prefs.hasAppliedPreset(AppHelper.taskerKey(3)))
    }
}
