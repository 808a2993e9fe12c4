package com.dalviren.bassbooster

import android.content.Intent
import android.os.Binder
import android.os.IBinder
import app.audio.FxServiceBase

/**
 * The effects service: started by startBassBoosterService and its own repeat alarm, bound by the
 * main screen through [LocalBinder].
 */
class BassBoosterService : FxServiceBase() {

    inner class LocalBinder : Binder() {
        fun getService(): BassBoosterService = this@BassBoosterService
    }

    private val binder = LocalBinder()

    override fun onBind(intent: Intent): IBinder = binder

    override fun updateWidgets() {
    }
}
