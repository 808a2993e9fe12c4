package app.preset.repository

import android.content.Context
import app.preset.builtin.buildPresets
import com.dalviren.bassbooster.EQBandConfig
import com.dalviren.bassbooster.EqualizerConfig
import com.dalviren.bassbooster.cacheProbedEqualizer
import com.dalviren.bassbooster.database.DatabaseProvider
import com.dalviren.bassbooster.presets.Preset
import com.dalviren.bassboosterpro.Const
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PresetRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun savingNewPresetsReturnsTheirIdsAndStoresEachOnesBandsUnderItsId() = runBlocking {
        cacheProbedEqualizer(context)
        val repo = DatabaseProvider.createDataSource(context)
        val presets = listOf(3.0, -2.0).map { gain ->
            Preset(name = "Mine $gain").apply { bands = mutableListOf(EQBand(cutoffFrequency = 120.0, gain = gain)) }
        }
        val ids = repo.savePresets(*presets.toTypedArray())
        assertEquals(2, ids.toSet().size)
        for ((id, gain) in ids.zip(listOf(3.0, -2.0))) {
            val saved = repo.loadPreset(id)!!
            assertEquals("Mine $gain", saved.name)
            assertEquals(listOf(id to gain), saved.bands.map { it.presetId to it.gain })
        }
    }

    @Test
    fun aFiveBandTableOnASixBandDeviceFollowsTheTablesCurve() {
        val six = EqualizerConfig().apply {
            bands = mutableListOf(EQBandConfig(20.0, 40.0, 80.0), EQBandConfig(80.0, 160.0, 320.0),
                EQBandConfig(320.0, 640.0, 1280.0), EQBandConfig(1280.0, 2560.0, 5120.0),
                EQBandConfig(5120.0, 10240.0, 15000.0), EQBandConfig(15000.0, 17000.0, 20000.0))
            bandCount = 6
        }
        // Rock's 5-band table is 5, 3, -3, 2, 4 dB.
        val rock = buildPresets(six, context).single { it.legacyId == Const.ROCK }
        assertArrayEquals(doubleArrayOf(5.11, 3.35, -2.59, 1.29, 4.18, 4.05), rock.levels, 0.01)
        assertEquals(six.bands.map { it.upperFreq }, rock.bands.map { it.cutoffFrequency })
    }
}
