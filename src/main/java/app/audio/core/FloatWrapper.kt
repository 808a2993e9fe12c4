package app.audio.core

/**
 * Used with [LevelParameter] to make a mutable Float accessible.
 */
data class FloatWrapper(
    var value: Float = 0f
) {
    /**
     * A Double view of value, recomputed on every read.
     */
    val valueAsDouble : Double get() =  value.toDouble()

    override fun toString(): String {
        return "FloatWrapper(v=$value)"
    }
}
