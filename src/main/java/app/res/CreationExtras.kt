package app.res

/**
 * Incoming extras to pass to [ViewModelProvider.Factory.create].  Note that the internal storage
 * of this class is a simple map.
 *
 * @property[extras] initial extras to be stored in this container
 */
abstract class CreationExtras internal constructor() {
    /**
     * Used by equals, hashCode and toString, so two containers with the same entries compare equal
     * whatever their subclass; Empty and an empty MutableCreationExtras are equal.
     */
    internal val extras: MutableMap<Key, Any?> = mutableMapOf()

    /**
     * Key for elements stored in [CreationExtras]
     *
     * @see [CreationExtras.get]
     */
    interface Key

    /**
     * Returns the optional value by [key] argument.
     *
     * @param[key] a key of the element associated with the given value
     * @return value of the given key or null if there is not any element associated with the key
     */
    abstract operator fun <T : Any> get(key: Key): T?

    /**
     * Implements equality based on [extras]
     */
    override fun equals(other: Any?): Boolean =
        other is CreationExtras && extras == other.extras

    /**
     * [hashCode] of [extras]
     */
    override fun hashCode(): Int = extras.hashCode()

    /**
     * Returns a string representation containing [extras]
     */
    override fun toString(): String {
        return "CreationExtras(extras=$extras)"
    }

    /**
     * Default implementation of [CreationExtras] that doesn't contain any elements.
     */
    object Empty : CreationExtras() {
        /**
         * Never reads extras; every key yields null.
         */
        override fun <T : Any> get(key: Key): T? = null
    }

    companion object
}
