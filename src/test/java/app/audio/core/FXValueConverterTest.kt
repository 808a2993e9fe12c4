package app.audio.core

import org.junit.Assert.assertEquals
import org.junit.Test

class FXValueConverterTest {
    @Test
    fun seekBarPositionsRoundTripThroughStoredStrengths() {
        for (progress in 0..100) {
            assertEquals(progress, FXValueConverter.bassToProgress(FXValueConverter.progressToBass(progress)))
            assertEquals(progress, FXValueConverter.virtualizerToProgress(FXValueConverter.progressToVirtualizer(progress)))
        }
        for (progress in 0..6) {
            assertEquals(progress, FXValueConverter.reverbToProgress(FXValueConverter.progressToReverb(progress)))
        }
        assertEquals(1000, FXValueConverter.progressToBass(100))
    }

    @Test
    fun legacyMillibelsBecomeDecibels() {
        assertEquals(1.5, FXValueConverter.toGain(150), 1e-9)
        assertEquals(-12.0, FXValueConverter.valueToGain(-1200), 1e-9)
    }
}
