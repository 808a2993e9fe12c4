// Stand-in for Firebase Analytics (a remote telemetry service that can't be had here): only the
// members the app calls, and they send nothing. See README, "Stand-ins".
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.Firebase

class FirebaseAnalytics private constructor() {
    enum class ConsentType { ANALYTICS_STORAGE, AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

    enum class ConsentStatus { GRANTED, DENIED }

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {}

    fun setConsent(settings: Map<ConsentType, ConsentStatus>) {}

    fun logEvent(name: String, params: Bundle?) {}

    companion object {
        internal val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.instance
