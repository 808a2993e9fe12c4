/*
 * Holds the same data under short field names and converts it into an AudioApp. Sorting compares c
 * with the operands swapped, so a larger c comes first.
 */
package com.dalviren.bassbooster

import android.graphics.drawable.Drawable

/**
 * Class for storing information about a particular audio player instance / audio session Id
 */
class AudioAppLegacy : Comparable<AudioAppLegacy> {
    @JvmField
    var a: String = ""
    @JvmField
    var b: Int = -4

    @Transient
    @JvmField
    var appName: String = ""

    @Transient
    @JvmField
    var packageIcon: Drawable? = null

    var c: Long = 0
    @JvmField
    var d: Boolean = false
    var e: Boolean = false

    /**
     * Passes a null context, so the result's label is the package name and its icon is null.
     */
    fun toAudioApp(): AudioApp {
        return AudioApp(this.a, this.b, this.c, this.d, this.e, null)
    }

    override fun compareTo(other: AudioAppLegacy): Int {
        return other.c.compareTo(c)
    }

    @Transient
    private var tag = "AudioApp"
}
