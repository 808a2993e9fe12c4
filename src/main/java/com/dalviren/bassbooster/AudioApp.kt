/*
 * Holds one audio session reported by a player app: its package, session id, time of last report,
 * and closed and ignored flags. It also holds a display name and icon resolved through the package
 * manager. The secondary constructor fills every field and then resolves the display fields.
 * Instances sort with the newest report first.
 */
package com.dalviren.bassbooster

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import androidx.appcompat.content.res.AppCompatResources
import com.dalviren.bassboosterpro.R

/**
 * Class for storing information about a particular audio player instance / audio session Id
 */
class AudioApp(@JvmField var packageName: String) : Comparable<AudioApp> {
    @JvmField
    var audioSessionId: Int = -4

    /**
     * Marked transient so serializers honouring that modifier skip it; initDisplayFields rebuilds
     * it.
     */
    @Transient
    @JvmField
    var appName: String = ""

    @Transient
    @JvmField
    var packageIcon: Drawable? = null

    var lastReceivedMillis: Long = 0
    @JvmField
    var closed: Boolean = false
    var ignored: Boolean = false

    constructor(
        packageName: String,
        audioSessionId: Int,
        lastReceivedMillis: Long,
        closed: Boolean,
        ignored: Boolean,
        context: Context?
    ) : this(packageName) {
        this.audioSessionId = audioSessionId
        this.lastReceivedMillis = lastReceivedMillis
        this.closed = closed
        this.ignored = ignored

        initDisplayFields(context)
    }

    /**
     * Without a context, or when the package is not installed, the package name stands in as the
     * label and the icon stays null.
     */
    fun initDisplayFields(context: Context?) {
        if (context == null) {
            appName = this.packageName
            packageIcon = null
            return
        }

        val packageManager = context.packageManager

        try {
            val applicationInfo = packageManager.getApplicationInfo(this.packageName, 0)
            this.appName = packageManager.getApplicationLabel(applicationInfo).toString()
            this.packageIcon = packageManager.getApplicationIcon(this.packageName)
        } catch (ex: PackageManager.NameNotFoundException) {
            AppCompatResources.getDrawable(context, R.drawable.ic_warning_white_24dp)
            this.appName = this.packageName
            this.packageIcon = null
        }
    }

    /**
     * Reversed comparison: an app last reported at 2000 sorts before one at 1000, since
     * 1000.compareTo(2000) is negative.
     */
    override fun compareTo(other: AudioApp): Int {
        return other.lastReceivedMillis.compareTo(lastReceivedMillis)
    }

    @Transient
    private val TAG = "AudioApp"
}
