/*
 * Capacitor plugin linking the web app to native NFC and notification features. The web side calls
 * the setNfcReady methods, which check the device adapter and set the shared readyForActivation
 * flag; native code pushes new records, activation success and errors back as window JS events. It
 * also fetches the FCM registration token and opens system settings screens.
 */
package at.evsatec.femsense

import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Base64
import at.evsatec.nfctloglib.tlogcore.PartiallyParsedRecord
import com.getcapacitor.JSObject
import com.getcapacitor.Logger
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Capacitor NativePlugin
 */
@CapacitorPlugin(
    name = "FemSenseCapacitor"
)
class FemSenseCapacitor : Plugin() {

    // urlSuffix is set by the bridge fragment when it is started
    private var urlSuffix : String = ""

    fun setUrlSuffix(suffix: String) {
        urlSuffix = suffix
    }

    /**
     * Checks NFC and marks the app ready for activation
     */
    @PluginMethod
    fun setNfcReadyForActivation(call: PluginCall) {
        // An error means no adapter or a disabled one; it is both sent as an NFC_EVENT_ERROR event
        // and used to reject the call, leaving the flag unchanged.
        checkNfcSituation()?.let { nfcError -> return rejectNfcCall(call, nfcError) }

        // Kept in the companion object, so it is shared by every plugin instance.
        readyForActivation = true
        call.resolve()
    }

    /**
     * Checks NFC and marks the app ready for reading only
     */
    @PluginMethod
    fun setNfcReadyForReadOnly(call: PluginCall) {
        checkNfcSituation()?.let { nfcError -> return rejectNfcCall(call, nfcError) }

        readyForActivation = false
        call.resolve()
    }

    fun showNoNotificationPermissionInfo() {
        bridge.triggerWindowJSEvent("NO_NOTIFICATION_PERMISSION", null)
    }

    /**
     * Sends a new record to the web app, base64 encoded
     */
    fun onNewRecord(record: PartiallyParsedRecord) {
        // NO_WRAP keeps the output on one line, and Base64 output holds no quotes, so it can be
        // embedded directly in the JSON string below.
        var base64EncodedRecord = Base64.encodeToString(
            record.raw_record,
            Base64.NO_WRAP
        )

        bridge.triggerWindowJSEvent("NFC_EVENT_NEW_RECORD", """{"recordBase64": "$base64EncodedRecord"}""")
    }

    /**
     * Notifies the web app that an activation completed
     */
    fun onActivationCompleted() {
        bridge.triggerWindowJSEvent("NFC_EVENT_ACTIVATION_SUCCESS")
    }

    fun onNfcError(nfcError: NfcError) {
        bridge.triggerWindowJSEvent("NFC_EVENT_ERROR", nfcError.toApiJson())
    }

    private fun rejectNfcCall(call: PluginCall, nfcError: NfcError) {
        onNfcError(nfcError)
        call.reject(nfcError.toApiJson())
    }

    @PluginMethod
    fun getFCMDevice(call: PluginCall) {
        // The token arrives asynchronously; on failure it is only logged.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Logger.error("Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }

            // The token is interpolated into a JSON literal that JSObject parses.
            val fcmDevice = JSObject(
                """{"registration_id": "${task.result}", "type": "android"}"""
            )
            call.resolve(fcmDevice)
        }
    }

    @PluginMethod
    fun showAndroidNfcSettings(call: PluginCall) {
        // Resolved before the intent is started, so the web app gets success even if the settings
        // screen cannot open; errors are only logged.
        call.resolve()
        try {
            val intent = Intent(Settings.ACTION_NFC_SETTINGS)
            activity.startActivity(intent)
        } catch (e: Throwable) {
            Logger.error("nfc failed", e)
        }
    }

    private fun showNativeDebugScreen() {
        // does nothing on android
        Logger.debug("not implemented")
    }

    @PluginMethod
    fun openPushNotificationSettings(call: PluginCall) {
        call.resolve()
        try {
            val intent = Intent()
            // Both branches use the same action; from Android O the package goes in the standard
            // extra, below that in app_package and app_uid extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            } else {
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra("app_package", context.packageName)
                intent.putExtra("app_uid", context.applicationInfo.uid)
            }
            context.startActivity(intent)
        } catch (e: Throwable) {
            Logger.error("notifications not working for Android version", e)
        }
    }

    companion object {
        var nfcPlugin: FemSenseCapacitor? = null

        /**
         * Volatile so a change made by a plugin call is seen by other threads reading it.
         */
        @Volatile
        var readyForActivation = false
    }
}
