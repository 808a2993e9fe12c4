package com.dalviren.bassbooster

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.dalviren.bassbooster.database.DatabaseProvider
import com.dalviren.bassbooster.views.EqualizerSurface
import com.dalviren.bassboosterpro.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/** The README's start command runs this: the app starts and its first screen is drawn to target/first-screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun appStartsWithItsMainScreenServiceAndPresets() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is BassBoosterApplication)
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is AudioSessionIdReceiver })

        cacheProbedEqualizer(app)
        // Robolectric binds services only to what the host hands it: the service it created.
        val service = Robolectric.buildService(BassBoosterService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BassBoosterService::class.java), service.onBind(Intent()))

        val activity = Robolectric.buildActivity(BassBoosterActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertNotNull(activity.supportActionBar)
        assertNotNull(activity.findViewById<EqualizerSurface>(R.id.equalizerGraph))
        assertNotNull(activity.findViewById(R.id.strengthSeekBar))
        val started = shadowOf(app).nextStartedService
        assertEquals(BassBoosterService::class.java.name, started.component?.className)
        assertTrue(shadowOf(app).boundServiceConnections.isNotEmpty())

        val decor = activity.window.decorView
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1080, 2160)
        val bitmap = Bitmap.createBitmap(1080, 2160, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target").mkdirs()
        FileOutputStream("target/first-screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val presets = runBlocking { DatabaseProvider.createDataSource(app).getAll() }
        assertTrue(presets.size >= 20 && presets.all { it.preset.builtIn != 0 && it.preset.legacyId != 0 })
    }
}
