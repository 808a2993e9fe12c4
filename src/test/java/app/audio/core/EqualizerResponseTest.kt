package app.audio.core

import com.dalviren.bassbooster.EqualizerConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EqualizerResponseTest {
    private val config = EqualizerConfig()

    @Test
    fun flatGainsGiveZeroDbAndABoostedBandRisesAroundItsCenter() {
        for (f in listOf(60.0, 910.0, 14000.0)) {
            assertEquals(0.0, computeResponseDb(f, DoubleArray(5), config), 1e-9)
        }
        val boosted = doubleArrayOf(0.0, 0.0, 6.0, 0.0, 0.0)
        val atCenter = computeResponseDb(910.0, boosted, config)
        assertTrue("at 910 Hz: $atCenter", atCenter > 4.0 && atCenter < 8.0)
        assertTrue(computeResponseDb(60.0, boosted, config) < 1.0)
        assertTrue(computeResponseDb(14000.0, boosted, config) < 1.0)
    }

    @Test
    fun oneBandGivesItsOwnLevel() {
        val oneBand = EqualizerConfig().apply { bands.retainAll(listOf(bands[2])); bandCount = 1 }
        assertEquals(4.0, computeResponseDb(910.0, doubleArrayOf(4.0), oneBand), 1e-9)
    }

    @Test
    fun levelsOfOneLayoutAreRemappedToAnother() {
        val sixBands = EqualizerConfig().apply { resetToDefault6BandsConfig() }
        val remapped = FXValueConverter.convertEqLevels(DoubleArray(5) { 3.0 }, sixBands, config)
        assertEquals(6, remapped.size)
        remapped.forEach { assertEquals(3.0, it, 0.01) }
    }

    @Test(expected = IllegalArgumentException::class)
    fun levelsMustMatchTheBands() {
        computeResponseDb(100.0, DoubleArray(3), config)
    }
}
