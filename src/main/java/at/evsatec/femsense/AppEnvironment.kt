/*
 * Holds app-wide services built from a Context: Firebase Analytics, lazily built app info, and a
 * User-Agent joining app version, build and the system http.agent, offered as extra HTTP headers.
 */
package at.evsatec.femsense

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics

class AppEnvironment(val context: Context) {
    companion object {
        /**
         * Reading current before initialize has run throws.
         */
        lateinit var current: AppEnvironment
        fun initialize(context: Context) {
            current = AppEnvironment(context);
        }
    }

    val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    val appInfo: AppInfo by lazy { AppInfo(context) }
    val userAgent: String by lazy {
        "FemSense/" + appInfo.version + " (" + appInfo.build + ") " + System.getProperty("http.agent");
    }

    fun additionalHeaders(): Map<String, String> {
        return mapOf(
            "User-Agent" to userAgent
        )
    }
}
