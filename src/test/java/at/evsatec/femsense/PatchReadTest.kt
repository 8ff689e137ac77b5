/*
 * Checks how scanned patches are read and passed to the web app, and unit-tests the record parsing
 * that the read relies on. A supported scan becomes one NFC_EVENT_NEW_RECORD event holding the raw
 * payload in base64. Any other tag, in either mode, becomes one NFC_TAG_UNSUPPORTED error, and
 * scans made while offline produce no event at all. The lower-level tests cover where the tLog
 * record sits in the NDEF message, the header and UID, the SW version check and the state table.
 */
package at.evsatec.femsense

import android.content.Intent
import android.net.ConnectivityManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import app.nfc.payload.checkSwVersion
import app.nfc.payload.readNdefRecordHeader
import at.evsatec.nfctloglib.tlogcore.SWState
import at.evsatec.nfctloglib.tlogcore.extractRawRecordFromNdefMessage
import at.evsatec.nfctloglib.tlogcore.parseNdefMessage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class PatchReadTest {
    /**
     * The whole tLog payload is encoded with the standard Base64 alphabet.
     */
    private fun newRecordEvent(payload: ByteArray) =
        "NFC_EVENT_NEW_RECORD" to """{"recordBase64": "${Base64.getEncoder().encodeToString(payload)}"}"""

    private val unsupported = "NFC_EVENT_ERROR" to """{"error": "NFC_TAG_UNSUPPORTED"}"""

    @Test
    fun `a scanned patch reaches the web app as its base64 record`() {
        val controller = launchApp()
        // State 0x22, the measuring state, with 40 values from 0x8100 to 0x8127.
        val payload = v3Record(state = 0x22, values = List(40) { 0x8100 + it })
        controller.newIntent(tagScan(payload))
        assertEquals(listOf(newRecordEvent(payload)), pageEvents())
    }

    @Test
    fun `a scan that starts the app reaches the web app`() {
        val payload = v3Record(state = 0x22)
        // A scan given as the launch intent is handled the same way as one that arrives while the
        // app runs.
        launchApp(intent = tagScan(payload))
        assertEquals(listOf(newRecordEvent(payload)), pageEvents())
    }

    @Test
    fun `a ready patch in read-only mode and a patch not ready in activation mode give the record`() {
        val controller = launchApp()
        // launchApp leaves the read-only mode on, so a ready patch is only read.
        val ready = v3Record(state = 0x11)
        controller.newIntent(tagScan(ready))
        controller.get().callPlugin("setNfcReadyForActivation")
        // In activation mode a patch that is not ready is read rather than activated. Both events
        // arrive in scan order.
        val measuring = v2Record(state = 0x22)
        controller.newIntent(tagScan(measuring))
        assertEquals(listOf(newRecordEvent(ready), newRecordEvent(measuring)), pageEvents())
    }

    @Test
    fun `tags that are not patches are unsupported`() {
        val controller = launchApp()
        // The cases are no NDEF messages at all, a message with only the URI record, SW version 5,
        // unknown state 0x13, and a record cut to 12 bytes. Each gives exactly one unsupported
        // error.
        val scans = listOf(
            Intent(NfcAdapter.ACTION_TECH_DISCOVERED),
            Intent(NfcAdapter.ACTION_NDEF_DISCOVERED),
            Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(NdefRecord.createUri("https://tags.example/p")))),
            tagScan(v3Record(swVersion = 5)),
            tagScan(v3Record(state = 0x13)),
            tagScan(v3Record().copyOf(12)),
        )
        scans.forEach { controller.newIntent(it) }
        assertEquals(List(scans.size) { unsupported }, pageEvents())
    }

    @Test
    fun `scans are dropped while offline`() {
        val controller = launchApp()
        val connectivity = controller.get().getSystemService(ConnectivityManager::class.java)!!
        // Null capabilities on the active network make the device look offline.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        controller.newIntent(tagScan(v3Record()))
        // A scan that would be unsupported is dropped as well, without an error event.
        controller.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED))
        assertEquals(emptyList<Pair<String, String>>(), pageEvents())
    }

    @Test
    fun `the tLog record is the second record and must be TNF_UNKNOWN`() {
        val uri = NdefRecord.createUri("https://tags.example/p")
        // The message must have a second record, and that record must be TNF_UNKNOWN, not MIME.
        assertThrows(IllegalArgumentException::class.java) { extractRawRecordFromNdefMessage(NdefMessage(uri)) }
        assertThrows(IllegalArgumentException::class.java) {
            extractRawRecordFromNdefMessage(NdefMessage(uri, NdefRecord.createMime("text/plain", v3Record())))
        }
    }

    @Test
    fun `v3 and v2 records give UID, SW version and states at their offsets`() {
        // In v3Record the previous-state byte is 0x10, written just after the state. In v2Record
        // it is 0x21.
        val v3 = ndefMessage(v3Record(state = 0x12)).parseNdefMessage()
        assertArrayEquals(UID, v3.uid)
        assertArrayEquals(bytes(3, 0), v3.sw_version)
        assertEquals(SWState.WAIT_FOR_RESTART_MEASUREMENT, v3.sw_state)
        assertEquals(SWState.WAIT_FOR_BATTERY_CHECK, v3.sw_state_previous)
        val v2 = ndefMessage(v2Record(state = 0x31)).parseNdefMessage()
        assertArrayEquals(UID, v2.uid)
        assertArrayEquals(bytes(2, 0), v2.sw_version)
        assertEquals(SWState.FATAL_ERROR_STATE, v2.sw_state)
        assertEquals(SWState.MEASUREMENT_FIRST_1_MINUTE, v2.sw_state_previous)
    }

    @Test
    fun `the record header skips leading zeros and needs seven bytes`() {
        // The three leading zeros are skipped, the next seven bytes are the UID, and the trailing
        // byte is not read.
        assertArrayEquals(UID, ByteArrayInputStream(bytes(0, 0, 0) + UID + bytes(9)).readNdefRecordHeader())
        // Zeros alone leave no header, and 0 4 1 2 leaves only three bytes after the zero.
        assertThrows(IllegalArgumentException::class.java) { ByteArrayInputStream(bytes(0, 0)).readNdefRecordHeader() }
        assertThrows(IllegalArgumentException::class.java) { ByteArrayInputStream(bytes(0, 4, 1, 2)).readNdefRecordHeader() }
    }

    @Test
    fun `SW versions 1_10 and 2 to 4 are supported`() {
        // Major 1 is accepted only with minor 0x10, and majors 2 to 4 with any minor. The version
        // must be exactly two bytes long.
        listOf(bytes(1, 0x10), bytes(2, 0), bytes(3, 7), bytes(4, 0)).forEach { checkSwVersion(it) }
        listOf(bytes(1, 0), bytes(5, 0), bytes(3), bytes(3, 0, 0)).forEach {
            assertThrows(IllegalArgumentException::class.java) { checkSwVersion(it) }
        }
    }

    @Test
    fun `SW states are known by their byte`() {
        assertEquals(SWState.MEASUREMENT_TIME_CYCLE, SWState.fromByteOrThrow(0x22))
        // The unknown byte is named in 0x-prefixed lowercase hex.
        assertEquals(
            "Unknown SW state 0x13",
            assertThrows(IllegalArgumentException::class.java) { SWState.fromByteOrThrow(0x13) }.message
        )
    }
}
