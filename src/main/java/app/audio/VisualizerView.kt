/*
 * Renders an audio waveform as a filled shape shaded by a vertical gradient. setWaveform stores
 * the samples and asks for a redraw, and onDraw then traces a path from xAt and yAt, which read
 * the bounds onDraw refreshes on a size change.
 */
package app.audio

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Shader
import android.view.View
import logging.logVerbose

class VisualizerView(context: Context) : View(context) {

	private val paint: Paint = Paint(Paint.FILTER_BITMAP_FLAG)
	private val path: Path = Path()
	private val bounds: Rect = Rect()
	private var waveform: ByteArray? = null
	private var points: FloatArray? = null
	private var gradient: LinearGradient? = null
	private var lastWidth: Int = 0
	private var lastHeight: Int = 0

	init {
		init()
	}

	private fun xAt(index: Int): Float {
		// Integer math spreads the indices evenly across the width: with width 1000 and 5 samples,
		// index 2 lands at 2000 / 4 = 500.
		return (bounds.width() * index / (waveform!!.size - 1)).toFloat()
	}

	// Replaces the sample with its magnitude in place, then scales it to the view height
	private fun yAt(index: Int): Float {
		waveform!![index] = Math.abs(waveform!![index].toFloat()).toInt().toByte()
		// Magnitude 0 becomes (0 + 128) as a byte, -128, so y equals the height, the bottom edge;
		// with height 200, magnitude 64 becomes -64 and gives y = 100.
		return (Math.abs((waveform!![index] + 128).toByte() * bounds.height() / 128)).toFloat()
	}

	private fun init() {
		logVerbose(TAG, "Visualizer init")
		waveform = null
		isFocusable = false
		isClickable = false
		paint.isDither = false
		paint.isAntiAlias = false
	}

	fun setWaveform(value: ByteArray?) {
		waveform = value
		invalidate()
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		if (waveform == null) {
			return
		}
		if (points != null) {
			// Keeps four floats per sample and reallocates only when a longer waveform arrives.
			if (points!!.size < waveform!!.size * 4) {
				points = FloatArray(waveform!!.size * 4)
			}
		} else {
			points = FloatArray(waveform!!.size * 4)
		}
		// Bounds and gradient are rebuilt only when the size differs from the previous draw.
		if (height != lastHeight || width != lastWidth) {
			lastHeight = height
			lastWidth = width
			bounds.set(0, 0, lastWidth, lastHeight)
			gradient = LinearGradient(
					0f,
					lastHeight / 2f,
					0f,
					lastHeight.toFloat(),
					-0x55010000,
					-0x55ff0100,
					Shader.TileMode.CLAMP
			)
		}
		path.reset()
		// Starting and ending on the bottom edge lets the fill close along the baseline.
		path.moveTo(0f, lastHeight.toFloat())
		for (i in 0 until waveform!!.size - 1) {
			path.lineTo(xAt(i), yAt(i + 1))
		}
		path.lineTo(lastWidth.toFloat(), lastHeight.toFloat())
		paint.shader = gradient
		canvas.drawPath(path, paint)
	}

	companion object {
		private const val TAG = "VisualizerView"
	}
}
