package app.audio.core

import android.graphics.PointF

/**
 * Computes Bezier control points for a given series of points.
 *
 * @param points The points to compute the control points
 * @param clampEnds Whether up to 4 extra points are used at the ends
 * @param closed Whether the spline is closed, that is the end and beginning points connect with each other
 * @return Bezier control points
 */
fun computeBezierControlPoints(
    points: Array<PointF>, clampEnds:
    Boolean = false,
    closed: Boolean = false
): List<Pair<PointF, PointF>> {

    // Get start and end indices
    val rangeSize = points.size
    // For a non-empty array, first is always 0 and last is always rangeSize - 1, since neither
    // index passed here is negative.
    val first = wrapIndex(0, rangeSize, closed)
    val last = wrapIndex(rangeSize, rangeSize, closed)

    // Control point pairs, one per segment
    val controlPoints: MutableList<Pair<PointF, PointF>> = emptyList<Pair<PointF, PointF>>().toMutableList()

    // First and last segments range indices (inclusive)
    val startIndex: Int
    val endIndex: Int

    // Create segments ranges
    if(first > last) {
        if(closed) {
            // The range wraps around, so it starts before index 0
            startIndex = first - rangeSize
            endIndex = last
        } else {
            startIndex = last
            endIndex = first
        }
    } else {
        startIndex = first
        endIndex = last
    }

    // Compute section size
    val size = endIndex - startIndex + 1
    // Compute extra points to consider at start and end
    val fill = if(clampEnds) Math.min(size, 4) else 1
    // An open spline gets no padding: startIndex is 0 there, so min(1, 0) is 0, and fillEnd is
    // min(1, 0) as well. A closed spline borrows fill points from the other end.
    val fillStart = if(closed) fill
    else Math.min(1, startIndex)
    val fillEnd = if(closed) fill else Math.min(1, rangeSize - endIndex - 1)

    // Create control points array
    val paddedPoints = Array(size + fillStart + fillEnd) { PointF(0f, 0f) }
    // Index of the last point considered, extra points included
    val lastIndex = endIndex - startIndex + fillStart + fillEnd

    // Check the size of the final array
    if(lastIndex > 1) {
        // Shift by fillStart towards left
        var j = startIndex - fillStart
        for (i in 0..lastIndex) {
            var sourceIndex = j
            // With start padding on a closed spline j starts below zero, so it is shifted into
            // range before the modulo.
            if(j < 0) {
                sourceIndex += rangeSize
            }
            paddedPoints[i] = points[sourceIndex % rangeSize]
            j++
        }

        // Solve the tridiagonal system for the control points (Thomas algorithm)
        var rhsX = paddedPoints[0].x + paddedPoints[1].x * 2f
        var rhsY = paddedPoints[0].y + paddedPoints[1].y * 2f
        val end = lastIndex - 1
        val rhsXs = FloatArray(lastIndex)
        val rhsYs = FloatArray(lastIndex)
        val diagonal = FloatArray(lastIndex)
        val xVector = FloatArray(lastIndex + 1)
        val yVector = FloatArray(lastIndex + 1)
        rhsXs[0] = rhsX
        rhsYs[0] = rhsY
        // The first row has diagonal 2, off-diagonal 1 and right side p0 + 2*p1. All off-diagonals
        // are 1, so no sub-diagonal array is kept.
        var pivot = 2.0f
        diagonal[0] = 2.0f

        for (i in 1 until lastIndex) {
            val inner = i < end
            // Inner rows use diagonal 4 and right side 4*p[i] + 2*p[i+1]. The row before the last
            // uses diagonal 2 and 3*p[i].
            val diagonalWeight = if(inner) 4 else 2
            val currentWeight = if(inner) 4 else 3
            val nextWeight = if(inner) 2 else 0

            // Forward elimination. For example, the pivot goes from 2 to 4 - 1/2 = 3.5 on the
            // first inner row.
            val factor = 1 / pivot
            pivot = diagonalWeight - factor

            val current = paddedPoints[i]
            val next = paddedPoints[i + 1]
            rhsX = current.x * currentWeight + next.x * nextWeight - rhsX * factor
            rhsY = current.y * currentWeight + nextWeight * next.y - factor * rhsY
            diagonal[i] = pivot
            rhsXs[i] = rhsX
            rhsYs[i] = rhsY
        }

        // Back substitution
        xVector[end] = rhsXs[end] / diagonal[end]
        yVector[end] = rhsYs[end] / diagonal[end]
        // The upper off-diagonal is 1, so each unknown subtracts the next one unscaled.
        for (i in lastIndex - 2 downTo 0) {
            xVector[i] = (rhsXs[i] - xVector[i + 1]) / diagonal[i]
            yVector[i] = (rhsYs[i] - yVector[i + 1]) / diagonal[i]
        }

        val lastPoint: PointF = paddedPoints[lastIndex]
        // The last control point comes from 2*x[last] + x[end] = 3*p[last].
        xVector[lastIndex] = (lastPoint.x * 3f - xVector[end]) / 2f
        yVector[lastIndex] = (3f * lastPoint.y - yVector[end]) / 2f

        // This excludes the end padding, so only real points produce pairs.
        val arrayIndex = lastIndex - fillEnd

        // Now build segments values
        var pointIndex = startIndex
        for (k in fillStart..arrayIndex) {
            var point = points[if (pointIndex < 0) pointIndex + rangeSize else pointIndex]
            val offset = PointF(xVector[k] - point.x, yVector[k] - point.y)
            // An open spline ends its last pair on the point itself rather than an offset control.
            val nextControl = if (!clampEnds && k >= arrayIndex) point else point + offset
            // The first pair of an open spline keeps the point. Other pairs mirror the offset to
            // the other side of the point.
            if (clampEnds || k > fillStart) {
                point = point - offset
            }
            controlPoints.add(Pair(point, nextControl))
            pointIndex++
        }
    }

    // The list is empty unless the padded range holds at least three points.
    return controlPoints
}

/**
 * Wraps a segment index.
 */
private fun wrapIndex(index: Int, size: Int, closed: Boolean): Int {
    // A closed index keeps the remainder's sign, since Kotlin's % follows the dividend. The result
    // is always capped at size - 1, so wrapIndex(5, 5, _) gives 4.
    var p = index
    if (p < 0 && closed) p %= size
    else if (p < 0) p += size
    return Math.min(p, size - 1)
}
