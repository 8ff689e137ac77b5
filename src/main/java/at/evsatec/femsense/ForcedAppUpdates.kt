/*
 * Asks Google Play whether a newer build is available and, if the immediate update type is
 * allowed, starts the immediate update flow from the calling activity; any exception thrown while
 * setting this up is logged rather than propagated.
 */
package at.evsatec.femsense

import android.app.Activity
import com.getcapacitor.Logger
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

private const val APP_UPDATE_REQUEST_CODE = 123  // Arbitrary request code

fun Activity.checkForAppUpdates() {
    try {
        this.checkForAppUpdatesUnsafe()
    } catch (e: Throwable) {
        Logger.error("App update check failed", e)
    }
}

private fun Activity.checkForAppUpdatesUnsafe() {
    val appUpdateManager = AppUpdateManagerFactory.create(this)

    val appUpdateInfoTask = appUpdateManager.appUpdateInfo

    appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            // Nothing happens when no update is available or when only flexible updates are
            // allowed.
            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                // Start the immediate update
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    this,
                    APP_UPDATE_REQUEST_CODE
                )
            }
        }
    }
}
