/*
 * Adds an optional FFT display to the main screen: with the setting on, a full-size VisualizerView
 * is placed under the content and fed by a Visualizer on session 0. A failed Visualizer is logged
 * and leaves the view empty; onDestroy releases it.
 */
package com.dalviren.bassbooster

import android.media.audiofx.Visualizer
import android.os.Bundle
import android.view.ViewGroup
import app.audio.AppHelper
import app.audio.VisualizerView

/**
 * The main screen. When the visualizer setting is on, a VisualizerView behind the controls shows
 * the FFT of the global output mix (session 0), as the older main screen did.
 */
class BassBoosterActivity : AbstractBassBoosterActivity() {
    private var visualizer: Visualizer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing || !bbPrefs.isShowVisualizer()) return

        val visualizerView = VisualizerView(this)
        // Index 0 places it first in the content frame, so later children draw above it.
        findViewById<ViewGroup>(android.R.id.content)?.addView(
            visualizerView, 0,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        // Session 0 needs RECORD_AUDIO, which the setting asks for; without it this throws.
        try {
            visualizer = Visualizer(0).apply {
                // getCaptureSizeRange returns [min, max]; the largest size gives the most FFT
                // bins.
                captureSize = Visualizer.getCaptureSizeRange()[1]
                // Half the maximum capture rate, FFT only: the waveform flag is false and the FFT
                // flag true.
                setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                    override fun onWaveFormDataCapture(v: Visualizer, waveform: ByteArray, samplingRate: Int) {}

                    override fun onFftDataCapture(v: Visualizer, fft: ByteArray, samplingRate: Int) {
                        visualizerView.setWaveform(fft)
                    }
                }, Visualizer.getMaxCaptureRate() / 2, false, true)
                enabled = true
            }
        } catch (e: RuntimeException) {
            AppHelper.logError("BassBoosterActivity", "Visualizer unavailable", e)
        }
    }

    override fun onDestroy() {
        // visualizer is null when the setting was off or creation failed.
        visualizer?.release()
        super.onDestroy()
    }
}
