package at.evsatec.femsense

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.Bridge
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.io.ByteArrayOutputStream
import org.json.JSONObject

/** Records every script that the page is given: window events and call answers, in order. */
@Implements(WebView::class)
class PageShadow : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = mutableListOf<String>()
    }
}

/** Launches the app as Robolectric's host does, on a device with or without NFC, on or off. */
fun launchApp(nfcPresent: Boolean = true, nfcOn: Boolean = true, intent: Intent? = null): ActivityController<MainActivity> {
    PageShadow.scripts.clear()
    FemSenseCapacitor.nfcPlugin = null
    FemSenseCapacitor.readyForActivation = false
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, nfcPresent)
    if (nfcPresent) shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(nfcOn)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** Calls a plugin method as the web app does, through the bridge's JavaScript interface. */
fun MainActivity.callPlugin(method: String) {
    val webInterface = shadowOf(getBridge().webView).getJavascriptInterface(Bridge.JS_INTERFACE) as Bridge
    webInterface.postMessage("""{"callbackId": "$method", "pluginId": "FemSenseCapacitor", "methodName": "$method", "options": {}}""")
}

/** A scanned tag: an NDEF-discovered intent with a URI record and the tLog record. */
fun tagScan(payload: ByteArray): Intent = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
    .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(ndefMessage(payload)))

fun ndefMessage(payload: ByteArray) = NdefMessage(
    NdefRecord.createUri("https://tags.example/p"),
    NdefRecord(NdefRecord.TNF_UNKNOWN, null, null, payload)
)

val UID = bytes(0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66)
val IFX_CALIB = bytes(0x85, 0x80, 0x31, 0x23)
/** alpha 0x8000 maps to 30 degrees, beta 0x8400 to 40 degrees. */
val SSENSE_CALIB = bytes(0x80, 0x00, 0x84, 0x00)

fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

private fun ByteArrayOutputStream.bigEndian(value: Long, count: Int) =
    (count - 1 downTo 0).forEach { write((value shr (8 * it)).toInt()) }

/**
 * A v3 (and up) tLog record: a leading zero, the UID header, SW version, calib mode 2, the states,
 * the interval in tenths of a second, measure config, frame count, calibration, mse_bip_init, the seconds since
 * activation, the skipped initial pages and the ADC values.
 */
fun v3Record(
    state: Int = 0x11, swVersion: Int = 3, intervalTenths: Long = 6000, measureConfig: Int = 0,
    frames: Int = 0, activationSeconds: Long = 0, mseBipInit: Int = 0, values: List<Int> = emptyList(),
    calibMode: Int = 2,
) = ByteArrayOutputStream().apply {
    write(0); write(UID)
    write(bytes(swVersion, 0, calibMode)); write(IFX_CALIB); write(bytes(0, 0, state, 0x10, 0, 0, 0, 0, 0, 0))
    bigEndian(intervalTenths, 3); write(measureConfig); bigEndian(frames.toLong(), 2); write(bytes(0, 0))
    write(SSENSE_CALIB); write(bytes(0, 0, 0, 0, mseBipInit, 0, 0, 0)); bigEndian(activationSeconds, 4)
    if (mseBipInit > 8) write(ByteArray(16 * (mseBipInit - 8)))
    values.forEach { bigEndian(it.toLong(), 2) }
}.toByteArray()

/** A v2 tLog record: its values run up to a 0x00 0x00 pair. */
fun v2Record(state: Int = 0x22, intervalTenths: Long = 6000, values: List<Int> = emptyList()) =
    ByteArrayOutputStream().apply {
        write(UID)
        write(bytes(2, 0, 2)); write(IFX_CALIB); write(SSENSE_CALIB); write(bytes(state, 0x21, 0, 0, 0, 0, 0, 0))
        bigEndian(intervalTenths, 3); write(0); write(bytes(0, 0))
        values.forEach { bigEndian(it.toLong(), 2) }
        write(bytes(0, 0))
    }.toByteArray()

private val EVENT = Regex("""window\.dispatchEvent\(Object\.assign\(new Event\("(\w+)"\), (.*)\)\)""")
private const val ANSWER = "window.Capacitor.fromNative("

/** The window events that the page got, as name and data. */
fun pageEvents(): List<Pair<String, String>> =
    PageShadow.scripts.mapNotNull { EVENT.matchEntire(it)?.destructured?.let { (name, data) -> name to data } }

/** The answers to the web app's calls. */
fun callAnswers(): List<JSONObject> =
    PageShadow.scripts.filter { it.startsWith(ANSWER) }.map { JSONObject(it.removePrefix(ANSWER).removeSuffix(")")) }
