/*
 * Adds componentwise + and - for android PointF: (3, 5) - (1, 2) gives (2, 3).
 */
package app.audio.core

import android.graphics.PointF

/**
 * Both operators return a new PointF and leave their operands unchanged.
 */
operator fun PointF.minus(other: PointF) : PointF {
    return PointF(this.x - other.x, this.y - other.y )
}

operator fun PointF.plus(other: PointF) : PointF {
    return PointF(this.x + other.x, this.y + other.y )
}
