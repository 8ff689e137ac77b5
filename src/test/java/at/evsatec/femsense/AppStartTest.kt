/*
 * Checks app start and the plugin calls under Robolectric, driving the app as the web app and the
 * device would. Every test starts with launchApp, which clears the recorded page scripts and the
 * static FemSenseCapacitor state, then sets the shadow NFC feature and adapter before building and
 * resuming MainActivity. Calls go in through callPlugin, and results are read back from the
 * scripts that PageShadow recorded, through pageEvents for window events and callAnswers for call
 * answers, both in the order they were given. A test that sets global state, such as a granted
 * permission or a system property, does so before launchApp, because the activity reads it while
 * starting.
 */
package at.evsatec.femsense

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import android.os.Looper
import android.provider.Settings
import com.google.android.play.core.appupdate.AppUpdateManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class AppStartTest {
    @Test
    fun `start builds the bridge with the plugin and user agent and dispatches NFC while resumed`() {
        // setup() leaves the activity resumed, which the foreground dispatch checks below rely on.
        val controller = launchApp()
        val activity = controller.get()

        // The bridge's registered plugin instance must be the very object held in the static
        // nfcPlugin.
        assertSame(activity.getBridge().getPlugin("FemSenseCapacitor").instance, FemSenseCapacitor.nfcPlugin)
        val userAgent = activity.getBridge().webView.settings.userAgentString
        // The agent is passed as the message so that a failure shows it. Only its start is fixed.
        assertTrue(userAgent, userAgent.startsWith("FemSense/2.0.10 (76) "))
        // Exactly one extra header, carrying the same user agent that the WebView uses.
        assertEquals(mapOf("User-Agent" to userAgent), AppEnvironment.current.additionalHeaders())

        // The shadow adapter records what foreground dispatch was enabled with: the activity, the
        // intent filters and the tech lists.
        val nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        assertSame(activity, nfc.enabledActivity)
        // single() fails if more than one filter was registered.
        val filter = nfc.filters.single()
        assertEquals(NfcAdapter.ACTION_NDEF_DISCOVERED, filter.getAction(0))
        assertEquals("https", filter.getDataScheme(0))
        assertEquals("tags.example", filter.getDataAuthority(0).host)
        // One tech list that needs both Ndef and NfcA, in this order.
        assertArrayEquals(arrayOf(Ndef::class.java.name, NfcA::class.java.name), nfc.techLists.single())
        // After pausing, dispatch is turned off for the same activity, so tags reach it only while
        // it is resumed.
        controller.pause()
        assertSame(activity, nfc.disabledActivity)
    }

    @Test
    fun `mode calls resolve and set the mode with NFC present and on`() {
        val activity = launchApp().get()
        activity.callPlugin("setNfcReadyForActivation")
        assertTrue(FemSenseCapacitor.readyForActivation)
        activity.callPlugin("setNfcReadyForReadOnly")
        assertFalse(FemSenseCapacitor.readyForActivation)
        // One answer per call, in call order. A successful mode call posts no window event.
        assertEquals(listOf(true, true), callAnswers().map { it.getBoolean("success") })
        assertEquals(emptyList<Pair<String, String>>(), pageEvents())
    }

    @Test
    fun `mode calls reject without an NFC adapter`() = assertModeCallsRejected(launchApp(nfcPresent = false).get(), NfcError.NFC_NOT_AVAILABLE_ANDROID)

    @Test
    fun `mode calls reject with NFC off`() = assertModeCallsRejected(launchApp(nfcOn = false).get(), NfcError.NFC_NOT_ENABLED_ANDROID)

    /**
     * The rejection checks shared by the no-adapter and NFC-off cases. A rejected call must leave
     * the mode unchanged, post NFC_EVENT_ERROR, and answer with success false and a message equal
     * to that event's JSON.
     */
    private fun assertModeCallsRejected(activity: MainActivity, error: NfcError) {
        // This is set to true so that a read-only call that went through would show up as a flip
        // to false.
        FemSenseCapacitor.readyForActivation = true
        activity.callPlugin("setNfcReadyForReadOnly")
        assertTrue(FemSenseCapacitor.readyForActivation)
        val json = """{"error": "$error"}"""
        assertEquals(listOf("NFC_EVENT_ERROR" to json), pageEvents())
        val answer = callAnswers().single()
        assertFalse(answer.getBoolean("success"))
        assertEquals(json, answer.getJSONObject("error").getString("message"))
    }

    @Test
    fun `NFC settings call resolves and opens the NFC settings`() {
        val activity = launchApp().get()
        activity.callPlugin("showAndroidNfcSettings")
        assertTrue(callAnswers().single().getBoolean("success"))
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun `push registration resolves this install's token`() {
        val activity = launchApp().get()
        activity.callPlugin("getFCMDevice")
        activity.callPlugin("getFCMDevice")
        // Runs the tasks posted to the main looper before the answers are read.
        shadowOf(Looper.getMainLooper()).idle()
        val devices = callAnswers().map { it.getJSONObject("data") }
        assertEquals(listOf("android", "android"), devices.map { it.getString("type") })
        val token = devices[0].getString("registration_id")
        assertTrue(token.isNotEmpty())
        // Two calls give the same token.
        assertEquals(token, devices[1].getString("registration_id"))
    }

    @Test
    fun `a denied notification permission is told to the web app`() {
        val activity = launchApp().get()
        // Without the permission granted, starting the app asks for POST_NOTIFICATIONS.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        // Answers the request as a user who refuses. The denial reaches the page as an event with
        // an empty object after the looper idles.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("NO_NOTIFICATION_PERMISSION" to "{}"), pageEvents())
    }

    @Test
    fun `a granted notification permission is not asked for`() {
        // This must be granted before launch, since the request is made while the activity starts.
        shadowOf(RuntimeEnvironment.getApplication() as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(shadowOf(launchApp().get()).lastRequestedPermission)
    }

    @Test
    fun `notification settings call resolves and opens the app's notification settings`() {
        val activity = launchApp().get()
        activity.callPlugin("openPushNotificationSettings")
        assertTrue(callAnswers().single().getBoolean("success"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals("at.evsatec.femsense", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun `a newer store version starts the immediate update, none otherwise`() {
        // Granted, so that no permission request is started for a result.
        shadowOf(RuntimeEnvironment.getApplication() as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        try {
            // Each row pairs a store version with whether an update must start. An unset property
            // and 76 start nothing, while 77 is above the app's version code of 76, the one in the
            // user agent, and starts one.
            for ((storeVersion, started) in listOf(null to false, "76" to false, "77" to true)) {
                if (storeVersion == null) System.clearProperty(AppUpdateManager.STORE_VERSION_CODE_PROPERTY)
                else System.setProperty(AppUpdateManager.STORE_VERSION_CODE_PROPERTY, storeVersion)
                val update = shadowOf(launchApp().get()).nextStartedActivityForResult
                // The store version is the message, so a failure names its row.
                assertEquals(storeVersion, started, update != null)
                if (started) {
                    assertEquals(123, update.requestCode)
                    assertEquals("market://details?id=at.evsatec.femsense", update.intent.dataString)
                }
            }
        } finally {
            // The property is global to the JVM, so clearing it keeps it from reaching the tests
            // that follow.
            System.clearProperty(AppUpdateManager.STORE_VERSION_CODE_PROPERTY)
        }
    }
}
