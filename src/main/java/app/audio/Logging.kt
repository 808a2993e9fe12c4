package app.audio

fun logDebug(tag: String, message: String?) = AppHelper.logDebug(tag, message)

fun logVerbose(tag: String, message: String?) = AppHelper.logVerbose(tag, message)

fun logError(tag: String, message: String?, e: Throwable?) = AppHelper.logError(tag, message, e)
