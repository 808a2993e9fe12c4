/*
 * Puts log setup behind an interface so the Application depends only on Logger; DefaultLogger
 * hands the context to AppLog.init.
 */
package app.audio.core

import android.content.Context
import logging.AppLog

/** The app's logger, started once by the Application. */
interface Logger {
    fun initialize(context: Context)
}

/** Sends the log to [AppLog]'s files under the app's folder. */
class DefaultLogger : Logger {
    override fun initialize(context: Context) = AppLog.init(context)
}
