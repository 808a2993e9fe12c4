/*
 * Draws an interactive equalizer graph: a log-frequency, linear-dB plot with grid lines, a dot for
 * each band, a response curve and labels, and lets the user drag bands up and down. Touch events
 * pick a band, turn the finger height into a dB level and call setBandLevel. That call stores the
 * target in bandLevels and springs the matching bandValues entry toward it. Each spring frame
 * invalidates the view, so onDraw redraws dots and curve from the animated values while the labels
 * show the targets. Assigning equalizerConfig rebuilds the level, animation and curve-point
 * arrays, so it must happen before any band index is used; onLayout sizes the plot through
 * updateLayout.
 */
package com.dalviren.bassbooster.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewParent
import androidx.core.content.ContextCompat
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import app.audio.AppHelper
import com.dalviren.bassbooster.EqualizerConfig
import com.dalviren.bassboosterpro.R
import app.audio.core.computeResponseDb
import app.audio.core.FXValueConverter
import app.audio.core.FloatWrapper
import app.audio.core.LevelParameter
import app.audio.core.computeBezierControlPoints
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class EqualizerSurface(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Target level of each band in dB, set at once by setBandLevel; the labels and the listener
     * read these, not the animated values.
     */
    private var bandLevels: DoubleArray
    private var bandAnimators: Array<SpringAnimation>
    /**
     * Animated per-band levels driven by the springs; dots and the curve are drawn from these, so
     * they glide toward bandLevels.
     */
    private var bandValues: Array<FloatWrapper>
    var equalizerConfig: EqualizerConfig = EqualizerConfig()
        set(spectrumConfig) {
            val length = spectrumConfig.bands.size
            // On the first assignment, or when the old config had no bands, levels start at zero;
            // otherwise the current levels are remapped from the old config's bands onto the new
            // ones.
            bandLevels = if (!hasLevelsLoaded || this.equalizerConfig.bands.isEmpty()) DoubleArray(length) else FXValueConverter.convertEqLevels(this.bandLevels, spectrumConfig, this.equalizerConfig)
            // The dots and the curve start where the levels are, remapped ones included.
            bandValues = Array(length) { FloatWrapper(bandLevels[it].toFloat()) }
            // Old springs are stopped before their arrays are replaced, so none keeps writing to a
            // wrapper that is no longer drawn.
            for (levelAnimator in this.bandAnimators) {
                if (levelAnimator.isRunning()) {
                    levelAnimator.cancel()
                }
            }
            // One non-bouncing, stiff spring per band, so a level settles quickly without
            // overshooting its target.
            bandAnimators = Array(length) { i ->
                SpringAnimation(this.bandValues[i], LevelParameter("v")).apply{
                    setSpring(SpringForce())
                    getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY)
                    getSpring().setStiffness(4000.0f)
                }
            }

            var i = 0
            // Every spring frame schedules a redraw; without this the dots and curve would only
            // move on unrelated invalidations.
            for (animator in this.bandAnimators) {
                animator.addUpdateListener { _, _, _ ->
                    invalidate()
                }
            }
            // Two extra points beyond the bands anchor the ends of the Bezier curve; all x values
            // are fractions of the view width.
            this.curvePoints = Array(length + 2) { PointF(0.0f, 0.0f) }
            if (!spectrumConfig.bands.isEmpty()) {
                // The spacing ratio of the first two bands extends the curve one step past each
                // end, e.g. bands at 60 and 150 Hz give 2.5, so the first anchor sits at 24 Hz and
                // the last at maxFreq times 2.5.
                val ratio: Double = spectrumConfig.bands[1].centerFreq / spectrumConfig.bands[0].centerFreq
                curvePoints.first().x = freqToX(spectrumConfig.bands[0].centerFreq / ratio, spectrumConfig)
                curvePoints.last().x = freqToX(spectrumConfig.maxFreq * ratio, spectrumConfig)
            }
            for (band in spectrumConfig.bands) {
                curvePoints[i + 1].x = freqToX(band.centerFreq, spectrumConfig)
                i++
            }
            // From now on a new config remaps the existing levels instead of zeroing them.
            this.hasLevelsLoaded = true
            field = spectrumConfig
            invalidate()
        }
    private val curvePath: Path
    private val curvePaint: Paint
    private var curvePoints: Array<PointF>
    private val disabledPaint: Paint
    var onLevelsChangeListener: OnLevelsChangeListener? = null
    private val gradientColors: IntArray
    private val gradientStops: FloatArray
    private val gridPaint: Paint
    private var hasLevelsLoaded = false
    private var isPreview = false
    private val bandDotPaint: Paint
    private val crossHairPaint: Paint
    private val labelLeftPaint: Paint
    private val labelPaint: Paint
    private val linePaint: Paint
    private var touchX = 0.0f
    private var touchY = 0.0f
    /**
     * Finger movement since the previous event in pixels, zero on ACTION_DOWN; bandAt uses its
     * length as a speed measure.
     */
    private var deltaX = 0.0f
    private var deltaY = 0.0f
    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * Snapshot taken on ACTION_DOWN so a cancelled gesture can put every band back.
     */
    private var levelsBackup: DoubleArray? = null
    /**
     * Band the current gesture is changing; bandAt keeps it during moves unless a neighbour takes
     * over.
     */
    private var selectedBand = 0
    private var actionDown = false
    private val showResponseCurve = true

    private val sampleCount: Int = 70

    /**
     * Room for sampleCount+1 line segments of four floats each (x0, y0, x1, y1), reused on each
     * drawCurve call.
     */
    private val lineBuffer: FloatArray = FloatArray((sampleCount + 1) * 2 * 2)

    private var labelOffset = 0.0f

    private var bandTouched = false

    /**
     * When true a drag stays on the band it started on; when false bandAt may hand the drag to a
     * neighbour.
     */
    var oneBandPerTouch: Boolean = true

    private var padTop = 0.0f

    /**
     * Set from the latest touch action: true after UP or CANCEL, false while a finger is down.
     */
    private var touchReleased = true

    private val touchOverlayPaint: Paint
    private var circleRadius = 16.0f

    private var labelTextSize = 0.0f
    private var lineHeight = 0.0f
    private var labelPadding = 0.0f
    private var labelGap = 0.0f

    private var smallGap = 0.0f
    private var labelY1 = 0.0f
    private var labelY2 = 0.0f

    private var bottomPad = 0.0f
    private var plotHeight = 0.0f
    private var plotOffsetY = 0.0f

    interface OnLevelsChangeListener {
        fun onLevelsChanged(levels: DoubleArray, touchReleased: Boolean)
    }

    /**
     * The arrays are first sized from the default config; the equalizerConfig setter replaces them
     * whenever a config is assigned.
     */
    init {
        val length = equalizerConfig.bandCount
        bandLevels = DoubleArray(length)
        bandValues = Array(length) { FloatWrapper() }
        bandAnimators = Array(length) { i ->
            SpringAnimation(bandValues[i], LevelParameter("v"))
        }
        curvePoints = Array(equalizerConfig.bands.size + 2) { PointF(0.0f, 0.0f) }
        val attributes =
            context.obtainStyledAttributes(
                attrs,
                R.styleable.EqualizerSurface,
                0,
                0
            )
        // Preview mode drops the grid, dots, labels and touch handling and draws only the curve.
        this.isPreview = attributes.getBoolean(R.styleable.EqualizerSurface_isPreview, this.isPreview)
        attributes.recycle()
        setWillNotDraw(false)
        this.circleRadius = resources.getDimension(R.dimen.circle_radius)
        val strokeStyle = Paint.Style.STROKE
        val fillStyle = Paint.Style.FILL
        this.gridPaint = Paint().apply{
            style = strokeStyle
            isAntiAlias = true
        }
        // Copies gridPaint, so it keeps stroke style and anti-aliasing, then sets its own color
        // and width; crossHairPaint copies it in turn with width 0, a one-pixel hairline.
        this.linePaint = Paint(gridPaint).apply{
            color = colorOf(R.color.control_bar)
            strokeWidth = resources.getDimension(R.dimen.secondary_stroke_width)
        }
        this.crossHairPaint = Paint(this.linePaint).apply{
            color = colorOf(R.color.cross_hair)
            strokeWidth = 0.0f
        }
        this.labelPaint = Paint().apply{
            style = fillStyle
            color = colorOf(R.color.white)
            textAlign = Paint.Align.CENTER
            textSize = resources.getDimension(R.dimen.smallTextSize)
            isAntiAlias = true
            setShadowLayer(textSize / 5.0f, 0.0f, 0.0f, colorOf(R.color.eq_bloom_highlight))
        }
        this.labelLeftPaint = Paint(labelPaint).apply {
            textAlign = Paint.Align.LEFT
        }
        this.bandDotPaint = Paint().apply(){
            style = fillStyle
            color = colorOf(R.color.white)
            isAntiAlias = true
            setShadowLayer(circleRadius, 0.0f, 0.0f, colorOf(R.color.eq_bloom_highlight))
        }
        this.curvePaint = Paint().apply(){
            style = strokeStyle
            strokeWidth = resources.getDimension(R.dimen.main_stroke_width)
            color = colorOf(R.color.main_stroke)
            isAntiAlias = true
            setShadowLayer(strokeWidth, 0.0f, 0.0f, colorOf(R.color.eq_bloom_highlight))
        }
        this.curvePath = Path()
        this.touchOverlayPaint = Paint().apply {
            color = colorOf(R.color.touchedBandOverlay)
            style = fillStyle
            isAntiAlias = true
        }
        // Multiplies a tint over the whole view when it or an ancestor is disabled, darkening what
        // lies beneath instead of covering it.
        this.disabledPaint = Paint().apply{
            color = colorOf(R.color.disabledOverlayMultiply)
            xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
            style = fillStyle
            isAntiAlias = true
        }
        updateLayout()
        setupTouch()
        // In a layout editor the view shows fixed sample levels for the first five bands.
        if (isInEditMode) {
            this.equalizerConfig = EqualizerConfig()
            setBandLevel(0, 6.0)
            setBandLevel(1, 7.0)
            setBandLevel(2, 1.0)
            setBandLevel(3, -4.0)
            setBandLevel(4, 0.0)
        }
        // Grid lines fade toward the top and bottom and are strongest in the middle; the shader
        // that uses these is built in onLayout.
        this.gradientColors = intArrayOf(
            colorOf(R.color.grid_lines_fade),
            colorOf(R.color.grid_lines),
            colorOf(R.color.grid_lines_fade)
        )
        this.gradientStops = floatArrayOf(0.0f, 0.5f, 1.0f)
    }

    /**
     * Derives vertical spacing from the label text size: the plot gets the height left after the
     * top padding and two label lines below it. E.g. textSize 30 gives lineHeight 42, labelGap 12
     * and bottomPad 2*42+2*12=108, so a 600 px view with 40 px top padding leaves a 452 px plot.
     */
    private fun updateLayout() {
        padTop = resources.getDimension(R.dimen.eq_padding_top)
        labelTextSize = labelPaint.textSize
        lineHeight = labelTextSize * 1.4f
        labelPadding = labelTextSize * 0.0f
        labelGap = labelTextSize * 0.4f
        smallGap = labelTextSize * 0.2f

        labelY1 = labelPadding + lineHeight
        labelY2 = labelY1 + lineHeight
        bottomPad = (2.0f * lineHeight) + (2.0f * labelGap)
        // Depends on viewHeight, so the result only fits the view once onLayout has set the size
        // and called this again.
        plotHeight = (viewHeight.toFloat() - bottomPad) - padTop
        plotOffsetY = padTop
        labelOffset = plotHeight + padTop
        // Preview pads top and bottom equally and reserves no room for labels.
        if (isPreview) {
            padTop = resources.getDimension(R.dimen.eq_preview_padding_vertical)
            plotOffsetY = padTop
            plotHeight = viewHeight.toFloat() - (padTop * 2.0f)
            bottomPad = 0.0f
            labelOffset = 0.0f
        }
    }

    /**
     * Chooses the band a touch at x should change, or -1 if levels and config are out of step or
     * there are no bands. ACTION_DOWN takes the nearest band; during a move the selected band is
     * kept unless free switching is on and a neighbour is close enough.
     */
    private fun bandAt(x: Float): Int {
        if (bandLevels.size != this.equalizerConfig.bands.size) return -1
        if (this.equalizerConfig.bands.isEmpty()) {
            return -1
        }
        if (actionDown) {
            return nearestBand(x)
        }
        if (oneBandPerTouch) return selectedBand
        val xCap: Float = 2.5f
        val xScaleCap: Float = 12f

        // Faster finger movement makes it easier to switch over to a neighbouring band
        val gravX: Float = hypot(deltaX, deltaY).coerceIn(0f, xScaleCap)
        val selectedX = (freqToX(equalizerConfig.bands[selectedBand].centerFreq, this.equalizerConfig)) * this.viewWidth
        // The threshold divides the distance to the selected band by a factor that falls from 2.5
        // at rest to 1 at a speed of 12 px or more. E.g. selected band at 300 px, finger at 360:
        // at rest the threshold is 24, so a neighbour at 400 (40 away) is not taken; at full speed
        // it is 60 and the neighbour wins.
        val threshold = abs(selectedX - x) / (xCap - (((xCap - 1.0f) * gravX) / xScaleCap))
        val neighbours = intArrayOf(this.selectedBand - 1, this.selectedBand + 1)
        val size = neighbours.size
        var i = 0
        while (i < size) {
            val testBand = neighbours[i]
            if (testBand >= 0 && testBand < this.equalizerConfig.bands.size) {
                if (abs((freqToX(this.equalizerConfig.bands[testBand].centerFreq, this.equalizerConfig)) * this.viewWidth - x) < threshold) {
                    return testBand
                }
            }
            i++
        }
        return selectedBand
    }

    private fun colorOf(colorRes: Int): Int {
        return ContextCompat.getColor(context, colorRes)
    }

    /**
     * Draws a dot at each band's center frequency, at the height of its animated level.
     */
    private fun drawBandDots(canvas: Canvas) {
        val length = this.equalizerConfig.bands.size
        for (i in 0 until length) {
            canvas.drawCircle(
                freqToX(equalizerConfig.bands[i].centerFreq, this.equalizerConfig) * this.viewWidth,
                dbToY(bandValues[i].valueAsDouble, this.equalizerConfig) * this.plotHeight,
                this.circleRadius, bandDotPaint
            )
        }
    }

    private fun drawCurve(canvas: Canvas) {
        // At most sampleCount segments and about one per 5 px of width, e.g. a 200 px view gets 40
        // segments.
        val selectedSampleCount = min(sampleCount, width / 5)
        // Samples the combined response evenly across the log-frequency axis using the animated
        // levels, so the curve moves with the springs.
        if (showResponseCurve) {
            val collection = ArrayList<Double>(bandValues.size)
            for (value in bandValues) {
                collection.add(value.valueAsDouble)
            }
            val levels = collection.toDoubleArray()
            var startY = 0f
            var startX = 0f
            for (sampleIndex in 0..selectedSampleCount) {
                val position = sampleIndex / selectedSampleCount.toFloat()
                val frequency = xToFreq(position)
                val responseDb = computeResponseDb(frequency, levels, equalizerConfig)
                val x = (freqToX(frequency, equalizerConfig) * viewWidth).toFloat()
                val y = (dbToY(responseDb, equalizerConfig) * plotHeight).toFloat()
                // Each sample after the first adds a segment from the previous sample to this one,
                // stored at four floats per sample index.
                if (sampleIndex > 0) {
                    val s = sampleIndex * 4
                    lineBuffer[s + 0] = startX
                    lineBuffer[s + 1] = startY
                    lineBuffer[s + 2] = x
                    lineBuffer[s + 3] = y
                }
                startY = y
                startX = x
            }
            canvas.drawLines(lineBuffer, this.curvePaint)
            return
        }
        // Builds a smooth path through the band points, with both end anchors held at 0 dB.
        this.curvePath.reset()
        curvePoints.first().y = dbToY(0.0, this.equalizerConfig)
        val valueCount = this.bandValues.size
        for (i in 0 until valueCount) {
            curvePoints[i + 1].y = dbToY(bandValues[i].valueAsDouble, this.equalizerConfig)
        }
        curvePoints.last().y = dbToY(0.0, this.equalizerConfig)
        val controlPoints: List<Pair<PointF, PointF>> =
            computeBezierControlPoints(curvePoints)
        if (controlPoints.isEmpty()) {
            return
        }
        // The segment ending at point k uses the second control point of entry k-1 and the first
        // control point of entry k.
        for (pointIndex in curvePoints.indices) {
            val point = curvePoints[pointIndex]
            val px = viewWidth * (point.x)
            val py = plotHeight * (point.y)
            if (pointIndex == 0) {
                curvePath.moveTo(px, py)
            } else {
                val index = pointIndex - 1

                val p: Pair<PointF, PointF> = controlPoints[index]
                val x1 = viewWidth * (p.second.x)
                val y1 = plotHeight * (p.second.y)
                val x2 = viewWidth * (controlPoints[pointIndex].first.x)
                val y2 = plotHeight * (controlPoints[pointIndex].first.y)

                curvePath.cubicTo(x1, y1, x2, y2, px, py)
            }
        }
        canvas.drawPath(this.curvePath, this.curvePaint)
    }

    /**
     * Draws vertical lines at each step within a decade, the step growing tenfold at 100, 1000 and
     * 10000 Hz; e.g. from 20 Hz: 30, 40, ..., 90, 100, 200 and so on. The line at minFreq is
     * skipped since it would sit on the left edge.
     */
    private fun drawFreqGrid(canvas: Canvas) {
        var freq = equalizerConfig.minFreq
        while (freq < equalizerConfig.maxFreq) {
            if (freq != equalizerConfig.minFreq) {
                val x = (freqToX(freq, equalizerConfig) * viewWidth).toFloat()
                canvas.drawLine(
                    x,
                    0.0f,
                    x,
                    plotHeight,
                    gridPaint
                )
            }
            freq += if (freq < 100.0) {
                10.0
            } else if (freq < 1000.0) {
                100.0
            } else if (freq < 10000.0) {
                1000.0
            } else {
                10000.0
            }
        }
    }

    /**
     * Draws horizontal lines every 3 dB, leaving out both edges; e.g. -12..12 dB gives lines at -9
     * through 9. The 0 dB line is then drawn again with linePaint, rounded to a whole pixel.
     */
    private fun drawGrid(canvas: Canvas) {
        var db = this.equalizerConfig.minDb + 3.0
        while (db <= this.equalizerConfig.maxDb - 3.0) {
            val y = (dbToY(db, this.equalizerConfig) * this.plotHeight).toFloat()
            canvas.drawLine(0.0f, y, this.viewWidth.toFloat(), y, this.gridPaint)
            db += 3.0
        }
        val zeroLineY = (dbToY(0.0, this.equalizerConfig) * this.plotHeight).roundToInt().toFloat()
        canvas.drawLine(0.0f, zeroLineY, this.viewWidth.toFloat(), zeroLineY, this.linePaint)
    }

    /**
     * Draws each band's frequency and target level under the plot, e.g. 60 Hz over +6.0 dB, or 14
     * kHz over -3.5 dB.
     */
    private fun drawLabels(canvas: Canvas) {
        val length = this.equalizerConfig.bands.size
        for (i in 0 until length) {
            val centerFreq = this.equalizerConfig.bands[i].centerFreq

            val freqX: Float = (freqToX(centerFreq, equalizerConfig) * this.viewWidth).toFloat()
            val label = if (centerFreq < 1000.0) String.format(
                "%.0f Hz", centerFreq
            ) else String.format("%.0f kHz", centerFreq / 1000)
            val label2 = String.format("%+1.1f dB", bandLevels[i])
            var x = freqX
            // Only the outer labels are clamped, using half the wider of their two strings, so
            // they stay at least 4 px inside the view.
            if (i == 0 || i == this.equalizerConfig.bands.size - 1) {
                val textWidth =
                    max(this.labelPaint.measureText(label), this.labelPaint.measureText(label2)) / 2

                if (x + textWidth > this.viewWidth - 4.0f) {
                    x = (this.viewWidth - textWidth) - 4.0f
                } else if (x - textWidth < 4.0f) {
                    x = 4.0f + textWidth
                }
            }
            canvas.drawText(label, x, this.labelY1, this.labelPaint)
            canvas.drawText(label2, x, this.labelY2, this.labelPaint)
        }
    }

    /**
     * While a finger is down, highlights the touched band's frequency range and draws a horizontal
     * guide at the finger; the vertical guide appears only when bands may switch during a drag.
     */
    private fun drawSelection(canvas: Canvas) {
        if (!bandTouched) return
        val band = equalizerConfig.bands[selectedBand]
        if (!this.oneBandPerTouch) {
            canvas.drawLine(
                this.touchX,
                0.0f,
                this.touchX,
                this.plotHeight,
                this.linePaint
            )
        }
        // touchY is already relative to padTop, matching the canvas translation in onDraw.
        canvas.drawLine(
            0.0f,
            this.touchY,
            this.viewWidth.toFloat(),
            this.touchY,
            this.linePaint
        )
        canvas.drawRect(
            (freqToX(band.lowerFreq, this.equalizerConfig) * viewWidth).toFloat(),
            0.0f,
            (freqToX(band.upperFreq, this.equalizerConfig) * viewWidth).toFloat(),
            plotHeight,
            this.touchOverlayPaint
        )
    }

    /**
     * Maps a frequency to a 0..1 position on a log scale; e.g. with 20..20000 Hz, 632 Hz gives
     * ln(31.6)/ln(1000), about 0.5.
     */
    private fun freqToX(freq: Double, config: EqualizerConfig): Float {
        return ((ln(freq) - Math.log(config.minFreq)) / (Math.log(config.maxFreq) - Math.log(config.minFreq))).toFloat()
    }

    /**
     * Maps dB to a 0..1 position with maxDb at the top (0) and minDb at the bottom (1); e.g. with
     * -12..12 dB, +6 dB lands at 0.25.
     */
    private fun dbToY(db: Double, config: EqualizerConfig): Float {
        return (1.0 - ((db - config.minDb) / (config.maxDb - config.minDb))).toFloat()
    }

    /**
     * Inverse of freqToX for the current config: 0.5 with 20..20000 Hz gives about 632 Hz.
     */
    private fun xToFreq(x: Float): Double {
        val logMinFreq = ln(equalizerConfig.minFreq)

        return exp(logMinFreq + x * (ln(equalizerConfig.maxFreq) - logMinFreq))
    }

    // True when some ancestor view is disabled
    private fun hasDisabledAncestor(viewParent: ViewParent?): Boolean {
        // The walk stops at the first parent that is not a View, at the top of the view hierarchy.
        val parentView = viewParent as? View ?: return false
        return if (parentView.isEnabled) {
            hasDisabledAncestor(parentView.getParent())
        } else {
            true
        }
    }

    /**
     * Linear scan for the band whose center is horizontally closest to x; on a tie the lower index
     * wins because the comparison is strict.
     */
    private fun nearestBand(x: Float): Int {
        if (bandLevels.size != this.equalizerConfig.bands.size) return -1
        if (this.equalizerConfig.bands.isEmpty()) {
            return -1
        }
        val length = bandLevels.size
        var closest = 0
        var minDistance = 1.0E9f
        for (j in 0 until length) {
            val distance = abs((freqToX(this.equalizerConfig.bands[j].centerFreq, this.equalizerConfig)) * viewWidth - x)
            if (distance < minDistance) {
                minDistance = distance
                closest = j
            }
        }
        return closest
    }

    private fun backupLevels() {
        this.levelsBackup = this.bandLevels.copyOf()
    }

    /**
     * Puts back the levels saved on ACTION_DOWN and tells the listener; nothing happens if there
     * is no backup or the band count has changed since. Each band springs back to its saved value,
     * and the backup is cleared, so a second call does nothing.
     */
    private fun restoreLevels() {
        val backup = this.levelsBackup
        if (backup != null) {
            if (backup.size == this.bandLevels.size) {
                var index = 0
                val length = backup.size
                while (index < length) {
                    setBandLevel(index, backup[index])
                    index++
                }
                this.levelsBackup = null
                val listener = this.onLevelsChangeListener
                if (listener != null) {
                    listener.onLevelsChanged(
                        this.bandLevels,
                        this.touchReleased
                    )
                }
            }
        }
    }

    /**
     * Preview views get no touch listener at all.
     */
    private fun setupTouch() {
        if (this.isPreview) return
        setOnTouchListener(
            View.OnTouchListener { _, motionEvent ->
                if (isPreview) {
                    return@OnTouchListener false
                }
                // Listeners get touchReleased so they can tell a drag from its final value.
                touchReleased = (motionEvent.action == MotionEvent.ACTION_UP || motionEvent.action == MotionEvent.ACTION_CANCEL)
                actionDown = motionEvent.action == MotionEvent.ACTION_DOWN
                bandTouched = !touchReleased
                if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                    backupLevels()
                }
                // A cancelled gesture undoes the whole drag instead of keeping its last level.
                if (motionEvent.action == MotionEvent.ACTION_CANCEL) {
                    AppHelper.logDebug("EqualizerSurface", "Touch CANCEL -> restoring levels")
                    restoreLevels()
                    return@OnTouchListener true
                }
                val x = motionEvent.x
                // Y is made relative to the top of the plot, matching the translation in onDraw.
                val y = motionEvent.y - padTop
                deltaX = if (actionDown) 0.0f else x - touchX
                deltaY = if (actionDown) 0.0f else y - touchY
                touchX = x
                touchY = y
                val band = bandAt(x)
                if (band < 0) {
                    return@OnTouchListener false
                }
                selectedBand = band

                // Converts finger height to dB: with -12..12 dB, the top (y=0) gives 0-(-12)=12
                // dB, the middle -12+12=0 dB and the bottom -24+12=-12 dB; the result is clamped
                // for touches above or below the plot.
                val plotY = y / plotHeight * (equalizerConfig.minDb - this.equalizerConfig.maxDb)

                setBandLevel(
                    band,
                    (plotY - this.equalizerConfig.minDb).coerceIn(
                        this.equalizerConfig.minDb,
                        this.equalizerConfig.maxDb
                    )
                )
                val listener = this.onLevelsChangeListener
                if (listener != null) {
                    listener.onLevelsChanged(
                        this.bandLevels,
                        this.touchReleased
                    )
                }
                true
            })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Draws through a hardware layer, built at once instead of on the first frame.
        setLayerType(LAYER_TYPE_HARDWARE, null)
        buildLayer()
    }

    /**
     * Draws the plot parts with the canvas shifted down by the top padding, then shifts to
     * labelOffset for the labels.
     */
    override fun onDraw(canvas: Canvas) {
        canvas.drawARGB(0, 0, 0, 0)
        canvas.save()
        canvas.translate(0.0f, this.plotOffsetY)
        if (!this.isPreview) {
            drawFreqGrid(canvas)
            drawGrid(canvas)
            drawBandDots(canvas)
        }
        drawCurve(canvas)
        if (!this.isPreview) {
            drawSelection(canvas)
            canvas.restore()
            canvas.save()
            canvas.translate(0.0f, this.labelOffset)
            drawLabels(canvas)
        }
        canvas.restore()
        // When this view or any ancestor is disabled, the multiply overlay dims everything drawn
        // before it.
        if (isEnabled && !hasDisabledAncestor(getParent())) {
            return
        }
        canvas.drawRect(
            0.0f,
            0.0f,
            getWidth().toFloat(),
            getHeight().toFloat(),
            this.disabledPaint
        )
    }

    /**
     * Records the size and recomputes spacing on every layout; the grid's fade shader spans the
     * plot height and is rebuilt only when the bounds changed.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        this.viewWidth = right - left
        this.viewHeight = bottom - top
        updateLayout()
        if (changed) {
            this.gridPaint.shader = LinearGradient(
                0.0f,
                0.0f,
                0.0f,
                this.plotHeight,
                this.gradientColors,
                this.gradientStops,
                Shader.TileMode.CLAMP
            )
        }
    }

    /**
     * Sets a band's target at once and starts its spring toward it; band must be a valid index for
     * the current config. Previews jump straight to the end, and postInvalidate schedules the
     * redraw.
     */
    fun setBandLevel(band: Int, level: Double) {
        this.bandLevels[band] = level
        this.bandAnimators[band].animateToFinalPosition(level.toFloat())
        if (this.isPreview) {
            this.bandAnimators[band].skipToEnd()
        }
        postInvalidate()
    }
}
