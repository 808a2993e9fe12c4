/*
 * Tells Firebase Analytics to allow analytics storage and deny all three advertising consent
 * types. There is a single method with no inputs, and it keeps no state between calls.
 */
package app.audio.core

import android.content.Context
import android.util.Log
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics

/**
 * Applies consent settings to Firebase Analytics.
 */
class ConsentManager(private val context: Context) {

    companion object {
        private const val TAG = "ConsentManager"
    }

    /**
     * Apply Firebase Analytics consent settings for the non-ads variant:
     * analytics storage is granted, all advertising consent is denied.
     */
    fun applyNonAdsConsent() {
        // Any exception raised while getting the Firebase instance or setting consent is caught
        // here. Only its message is logged, so a failure never reaches the caller.
        try {
            val analytics = Firebase.analytics
            // All four consent types go into one map, so a single call sets every type this method
            // controls.
            analytics.setConsent(
                mapOf(
                    FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to
                            FirebaseAnalytics.ConsentStatus.GRANTED,
                    FirebaseAnalytics.ConsentType.AD_STORAGE to
                            FirebaseAnalytics.ConsentStatus.DENIED,
                    FirebaseAnalytics.ConsentType.AD_USER_DATA to
                            FirebaseAnalytics.ConsentStatus.DENIED,
                    FirebaseAnalytics.ConsentType.AD_PERSONALIZATION to
                            FirebaseAnalytics.ConsentStatus.DENIED
                )
            )
            Log.d(TAG, "Firebase Analytics consent v2 for non-ads variant: ANALYTICS_STORAGE=GRANTED, AD_*=DENIED")
        } catch (e: Exception) {
            Log.e(TAG, "Error setting Firebase Analytics consent for non-ads variant: ${e.message}")
        }
    }
}
