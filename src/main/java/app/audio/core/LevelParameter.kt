package app.audio.core

import androidx.dynamicanimation.animation.FloatPropertyCompat

/**
 * Animation property that reads and writes the value of a [FloatWrapper].
 */
class LevelParameter(name: String): FloatPropertyCompat<FloatWrapper>(name) {
    /**
     * Lets a dynamic animation drive the wrapped value directly. name only labels the property.
     */
    override fun getValue(level: FloatWrapper): Float = level.value
    override fun setValue(level: FloatWrapper, value: Float) { level.value = value }
}
