package app.res

import app.res.CreationExtras.Key

/**
 * The mutable version of [CreationExtras] container.
 */
class MutableCreationExtras : CreationExtras {
    /**
     * Creates empty [CreationExtras]
     */
    constructor() : this(Empty)

    /**
     * Creates [CreationExtras] prefilled with elements from [initialExtras]
     */
    constructor(initialExtras: CreationExtras = Empty) : this(initialExtras.extras)

    /**
     * Creates mutable extras from another map instance.
     *
     * @param[initialExtras] map with initial extras
     */
    constructor(initialExtras: Map<Key, Any?>) : super() {
        // Entries are copied at construction, so later writes here leave the source map unchanged.
        extras.putAll(initialExtras)
    }

    override fun <T : Any> get(key: Key): T? {
        // The cast is unchecked; asking for a T other than the stored type fails where the caller
        // uses the value, not here.
        @Suppress("UNCHECKED_CAST")
        return extras[key] as T?
    }

    /**
     * Associates the specified [key] with the given typed [value] in this extras object.
     *
     * @param[key] a key of element to set
     * @param[t] a new value of the element with the given key
     */
    operator fun <T> set(key: Key, t: T) {
        // A null value is still stored as an entry, so get returns null but the key counts for
        // equals.
        extras[key] = t
    }
}
