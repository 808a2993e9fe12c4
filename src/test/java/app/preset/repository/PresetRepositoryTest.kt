package app.preset.repository

import android.content.Context
import android.os.Looper
import app.audio.core.FXValueConverter
import app.preset.builtin.buildPresets
import com.dalviren.bassbooster.EQBandConfig
import com.dalviren.bassbooster.EqualizerConfig
import com.dalviren.bassbooster.database.DatabaseProvider
import com.dalviren.bassbooster.presets.Preset
import com.dalviren.bassboosterpro.Const
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PresetRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** Built-ins are the old ids with gain tables: all but NONE and CUSTOM. */
    private val builtInIds = (Const.BASS..Const.VOLUMEBOOST).filter { it != Const.CUSTOM }.sorted()

    @Test
    fun databaseSeedsBuiltInsAndRepositorySavesEditsDeletesAndRestores() = runBlocking {
        val repo = DatabaseProvider.createDataSource(context)
        // Opening the database seeds it from an IO coroutine: wait for the built-ins.
        var seeded = repo.getAll()
        val deadline = System.currentTimeMillis() + 20_000
        while (seeded.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            seeded = repo.getAll()
        }
        val builtIns = seeded.map { it.preset }
        assertEquals(builtInIds, builtIns.map { it.legacyId }.sorted())
        assertTrue(builtIns.all { it.builtIn != 0 && it.bands.isNotEmpty() })
        assertEquals("Rock", builtIns.single { it.legacyId == Const.ROCK }.name)
        // A genre finds the built-in whose name matches it once normalized.
        assertEquals("Hip hop", repo.findPresetById("Hip-Hop")?.name)
        assertEquals(Const.RANDB, repo.findPresetById("r & b")?.legacyId)

        // A new preset: its bands are stored under the id the save returns.
        val preset = Preset(name = "Mine", controlEQ = true).apply {
            bands = mutableListOf(EQBand(cutoffFrequency = 120.0, gain = 3.0), EQBand(cutoffFrequency = 500.0, gain = -2.0))
        }
        val id = repo.savePresets(preset).single()
        val saved = repo.loadPreset(id)!!
        assertEquals("Mine", saved.name)
        assertEquals(listOf(3.0, -2.0), saved.bands.map { it.gain })
        assertTrue(saved.bands.all { it.presetId == id })

        // The callback form answers on the main thread.
        var called: Preset? = null
        repo.loadPreset(id) { called = it }
        val callbackDeadline = System.currentTimeMillis() + 10_000
        while (called == null && System.currentTimeMillis() < callbackDeadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(id, called?.presetId)

        // Editing updates the same preset.
        saved.name = "Mine 2"
        saved.bands[0].gain = 5.0
        repo.updatePresets(arrayOf(saved))
        val edited = repo.loadPreset(id)!!
        assertEquals("Mine 2", edited.name)
        assertEquals(listOf(5.0, -2.0), edited.bands.map { it.gain })
        assertEquals(builtIns.size + 1, repo.getAll().size)

        // An association finds the preset until the preset is deleted.
        repo.addTitleAssociation(id, null, "Song", "Artist")
        assertEquals(id, repo.findPresetByTrackAndArtist("Song", "Artist")?.second?.presetId)
        repo.deletePresets(edited)
        assertNull(repo.loadPreset(id))
        assertNull(repo.findPresetByTrackAndArtist("Song", "Artist"))
        assertEquals(builtIns.size, repo.getAll().size)

        // Restoring brings back a deleted built-in and leaves one set.
        repo.deletePresets(builtIns.single { it.legacyId == Const.ROCK })
        repo.restoreBuiltinPresets(context)
        repo.restoreBuiltinPresets(context)
        assertEquals(builtInIds, repo.getAll().map { it.preset.legacyId }.sorted())
    }

    @Test
    fun buildPresetsRemapsFiveBandTablesToSixBandConfig() {
        val five = buildPresets(EqualizerConfig(), context)
        assertArrayEquals(Const.ROCK_VALUES_5.map { it / 100.0 }.toDoubleArray(),
            five.single { it.legacyId == Const.ROCK }.levels, 1e-9)

        val six = EqualizerConfig().apply {
            bands = mutableListOf(EQBandConfig(20.0, 40.0, 80.0), EQBandConfig(80.0, 160.0, 320.0),
                EQBandConfig(320.0, 640.0, 1280.0), EQBandConfig(1280.0, 2560.0, 5120.0),
                EQBandConfig(5120.0, 10240.0, 15000.0), EQBandConfig(15000.0, 17000.0, 20000.0))
            bandCount = 6
        }
        val rock = buildPresets(six, context).single { it.legacyId == Const.ROCK }
        val expected = FXValueConverter.remapLevels(Const.ROCK_VALUES_5.map { it / 100.0 }.toDoubleArray(), six, EqualizerConfig())
        assertArrayEquals(expected, rock.levels, 1e-9)
        assertEquals(six.bands.map { it.upperFreq }, rock.bands.map { it.cutoffFrequency })
        assertTrue(rock.levels.any { it != 0.0 })
    }
}
