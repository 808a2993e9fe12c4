// Stand-in for Firebase Crashlytics (a remote crash-report service that can't be had here): it
// sends nothing. See README, "Stand-ins".
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    fun log(message: String) {}

    fun recordException(throwable: Throwable) {}

    fun setCustomKey(key: String, value: Boolean) {}

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
