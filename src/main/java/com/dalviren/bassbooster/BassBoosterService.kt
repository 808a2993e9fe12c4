/*
 * Concrete effects service on FxServiceBase that adds same-process binding and widget refresh.
 */
package com.dalviren.bassbooster

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import app.audio.FxServiceBase
import com.dalviren.bassboosterpro.BassBoosterWidget

/**
 * The effects service: started by startBassBoosterService and its own repeat alarm, bound by the
 * main screen through [LocalBinder].
 */
class BassBoosterService : FxServiceBase() {

    inner class LocalBinder : Binder() {
        /**
         * Hands out the service object itself, so a bound client calls it directly.
         */
        fun getService(): BassBoosterService = this@BassBoosterService
    }

    private val binder = LocalBinder()

    override fun onBind(intent: Intent): IBinder = binder

    /** Redraws the home-screen widgets from the current settings. */
    override fun updateWidgets() {
        val manager = AppWidgetManager.getInstance(this) ?: return
        val ids = manager.getAppWidgetIds(ComponentName(this, BassBoosterWidget::class.java))
        // Calls the provider's onUpdate directly rather than broadcasting; with no widgets placed
        // nothing is redrawn.
        if (ids.isNotEmpty()) BassBoosterWidget().onUpdate(this, manager, ids)
    }
}
