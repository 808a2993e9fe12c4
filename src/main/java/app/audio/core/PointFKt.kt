package app.audio.core

import android.graphics.PointF

/**
 * Both operators return a new PointF and leave their operands unchanged.
 */
operator fun PointF.minus(p2: PointF) : PointF {
    return PointF(this.x - p2.x, this.y - p2.y )
}

operator fun PointF.plus(p2: PointF) : PointF {
    return PointF(this.x + p2.x, this.y + p2.y )
}
