/*
 * Shared helpers for the Robolectric tests. cacheProbedEqualizer resets the app's process-wide
 * database singletons and writes the equalizer config that the app would otherwise probe, and the
 * tests call it before any screen is built. idleUntil alternates running the main looper with
 * short sleeps until a condition holds, because presets and other data arrive from background
 * threads. clickPreset and startMainScreen build on that: the first lays out a RecyclerView so a
 * row can be clicked, and the second binds a real service instance before the main activity
 * starts.
 */
package com.dalviren.bassbooster

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.preset.repository.PresetRepository
import com.dalviren.bassbooster.database.AppDatabase
import com.google.gson.Gson
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The device the tests run on, fresh: its equalizer as the app caches it once probed, a common
 * 5-band one (Robolectric's own effect reports no level range or band frequencies), and no presets
 * database open yet (the app's database singletons outlive one test's Application).
 */
fun cacheProbedEqualizer(context: Context) {
    for ((cls, name) in listOf(AppDatabase::class.java to "INSTANCE", PresetRepository::class.java to "instance"))
        // Static fields are set to null by reflection, so the next access opens a database for
        // this test's Application. getDeclaredField throws if a field is renamed, which fails
        // every test that uses this.
        cls.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    // The band range is -15 to 15 dB, and both flags mark the config as already probed, so the app
    // uses it instead of probing the effect.
    val config = EqualizerConfig().apply {
        minDb = -15.0
        maxDb = 15.0
        configDataIsFromDevice = true
        compatibilityDataIsFromTest = true
    }
    // commit() writes synchronously, so the config is in place before the next line of a test
    // builds an activity. The JSON sits under the key that the settings re-detection removes.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("KEY_DEVICE_EQ_CONFIG", Gson().toJson(config)).commit()
}

/**
 * Runs the main looper, giving the app's background threads time, until [done]; a [done] that
 * throws (what it reads is not there yet) is asked again. Fails after 20 s.
 */
fun idleUntil(what: String, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    var last: Exception? = null
    while (System.currentTimeMillis() < deadline) {
        // The looper is idled before each check, so callbacks posted by finished background work
        // have run.
        shadowOf(Looper.getMainLooper()).idle()
        try {
            if (done()) return
        } catch (e: Exception) {
            // Only the latest exception is kept; it becomes the cause of the timeout error and
            // shows what was still missing.
            last = e
        }
        // 20 ms sleeps inside the 20 000 ms deadline give roughly a thousand rounds before the
        // AssertionError.
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what", last)
}

/** Waits for a picker's list, then clicks the row of [presetId]. */
fun clickPreset(list: RecyclerView, presetId: Long) {
    idleUntil("presets listed") { list.adapter!!.itemCount > 0 }
    // single() throws when no row, or more than one row, carries presetId, so ids must be unique
    // in the list.
    val row = (0 until list.adapter!!.itemCount).single { list.adapter!!.getItemId(it) == presetId }
    list.scrollToPosition(row)
    // As in pickPreset, the layout creates the view holders, without which the row's holder would
    // be null.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 1920)
    list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The main screen as AppStartTest starts it, with its service bound. */
fun startMainScreen(app: Application): ActivityController<BassBoosterActivity> {
    // Registering the created service's binder makes the activity's bindService connect to this
    // very instance.
    val service = Robolectric.buildService(BassBoosterService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, BassBoosterService::class.java), service.onBind(Intent()))
    return Robolectric.buildActivity(BassBoosterActivity::class.java).setup()
        .also { shadowOf(Looper.getMainLooper()).idle() }
}
