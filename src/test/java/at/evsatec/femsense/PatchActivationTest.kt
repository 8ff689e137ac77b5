/*
 * Checks patch activation, both through a scan in activation mode and by calling ActivationCodec
 * and activatePatch directly. FakePatchNfcA is injected through NfcAWrapper and keeps every write,
 * so the tests read the key and config from address (2, 0x29) and the time block from page 23. The
 * direct tests build a PartiallyParsedRecord with record(), and also check that bad input is
 * refused before the tag is reached and that the tag is closed when a write fails.
 */
package at.evsatec.femsense

import activation.ActivationCodec
import android.nfc.Tag
import at.evsatec.nfctloglib.tlogcore.ActivationConfig
import at.evsatec.nfctloglib.tlogcore.PartiallyParsedRecord
import at.evsatec.nfctloglib.tlogcore.SWState
import at.evsatec.nfctloglib.tlogcore.activatePatch
import at.evsatec.nfctloglib.tlogcore.parseNdefMessage
import at.evsatec.nfctloglib.util.FakePatchNfcA
import at.evsatec.nfctloglib.util.NfcAWrapper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.IOException
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class PatchActivationTest {
    /**
     * 600 s is 6000 tenths, which is 0x001770. That gives key bytes 0x00 0x17 0x70 at offset 7,
     * then 0x00 because the ring buffer is on.
     */
    private val config = ActivationConfig(measureIntervalSeconds = 600, enableRingBuffer = true)

    /**
     * Both states are the same. The SW version is the given major byte with a zero minor.
     */
    private fun record(raw: ByteArray, state: SWState = SWState.WAIT_FOR_MEASUREMENT, swVersion: Int = 3) =
        PartiallyParsedRecord(UID, state, state, bytes(swVersion, 0), raw)

    @Test
    fun `a ready patch scanned in activation mode is activated`() {
        // The clock is fixed at 1_700_000_000_123 ms. Its whole seconds, 1_700_000_000, are
        // 0x6553F100, and those are the bytes that page 23 must get, with the milliseconds
        // dropped.
        val patch = FakePatchNfcA { Date(1_700_000_000_123L) }
        NfcAWrapper.injectFakeNfcA(patch)
        val controller = launchApp()
        controller.get().callPlugin("setNfcReadyForActivation")
        val payload = v3Record(state = 0x11)
        controller.newIntent(tagScan(payload))

        val key = patch.written(2, 0x29)!!
        // The first 7 key bytes are the UID, found after the payload's leading zero at bytes 1 to
        // 7, xored with the bytes 16 further on.
        assertArrayEquals(ByteArray(7) { (payload[1 + it].toInt() xor payload[17 + it].toInt()).toByte() }, key.copyOf(7))
        assertArrayEquals(bytes(0x00, 0x17, 0x70, 0x00, 0, 0, 0, 0, 0), key.copyOfRange(7, 16))
        assertArrayEquals(bytes(0x65, 0x53, 0xF1, 0x00), patch.written(23))
        // The tag is closed again once activation is done.
        assertFalse(patch.isConnected)
        assertEquals(listOf("NFC_EVENT_ACTIVATION_SUCCESS" to "{}"), pageEvents())
    }

    @Test
    fun `a failed activation is told to the web app`() {
        // With no NfcA given, activation cannot reach the tag, and the page is told
        // ACTIVATION_FAILED.
        NfcAWrapper.nfcAInjector = { null }
        val controller = launchApp()
        controller.get().callPlugin("setNfcReadyForActivation")
        controller.newIntent(tagScan(v3Record(state = 0x10)))
        assertEquals(listOf("NFC_EVENT_ERROR" to """{"error": "ACTIVATION_FAILED"}"""), pageEvents())
    }

    @Test
    fun `the key is the UID from its first non-zero byte xor the bytes 16 further`() {
        // The first non-zero byte, 1, is at index 3. Key byte 0 is 1 xor 17, which is 16, and so
        // on up to 7 xor 23. The 9 config bytes stay zero because deriveKey writes none.
        val raw = bytes(0, 0, 0) + ByteArray(40) { (it + 1).toByte() }
        val key = ActivationCodec.codec.deriveKey(record(raw))
        assertArrayEquals(ByteArray(7) { ((it + 1) xor (it + 17)).toByte() } + ByteArray(9), key)
        assertThrows(IllegalArgumentException::class.java) { ActivationCodec.codec.deriveKey(record(ByteArray(40))) }
        assertThrows(IllegalArgumentException::class.java) { ActivationCodec.codec.deriveKey(record(raw.copyOf(34))) }
    }

    @Test
    fun `the config holds the interval in tenths of a second as 24 bits and 0x80 for no ring buffer`() {
        val key = ByteArray(16)
        // 1677721 s is 16777210 tenths, which is 0xFFFFFA and still fits in 24 bits. The 0x80
        // after it marks the ring buffer off.
        ActivationCodec.codec.writeConfig(key, ActivationConfig(measureIntervalSeconds = 1677721, enableRingBuffer = false))
        assertArrayEquals(bytes(0xFF, 0xFF, 0xFA, 0x80), key.copyOfRange(7, 11))
    }

    @Test
    fun `bad intervals and patches not ready are refused before the tag is touched`() {
        // The injector sets the flag, so the flag shows whether any check let activatePatch reach
        // the tag.
        var touched = false
        NfcAWrapper.nfcAInjector = { touched = true; FakePatchNfcA() }
        val ready = record(v3Record())
        // 0 and -1 are not positive. 1677722 s is 16777220 tenths, which is above 0xFFFFFF.
        listOf(0, -1, 1677722).forEach {
            assertThrows(IllegalArgumentException::class.java) { activatePatch(null, ready, ActivationConfig(it, true)) }
        }
        assertThrows(IllegalArgumentException::class.java) {
            // A patch that is already measuring is not in a state that can be activated.
            activatePatch(null, record(v3Record(), SWState.MEASUREMENT_TIME_CYCLE), config)
        }
        assertFalse(touched)
    }

    @Test
    fun `SW version 2 patches get no time block`() {
        val patch = FakePatchNfcA()
        NfcAWrapper.injectFakeNfcA(patch)
        val v2 = ndefMessage(v2Record(state = 0x12, values = List(8) { 0x8100 })).parseNdefMessage()
        // The v2 patch still gets the key block.
        activatePatch(null, v2, config)
        assertNull(patch.written(23))
        assertTrue(patch.written(2, 0x29) != null)
    }

    @Test
    fun `the tag is closed after a failed write`() {
        var connected = false
        // The tag connects and closes normally, but every transceive fails.
        NfcAWrapper.injectFakeNfcA(object : NfcAWrapper() {
            override fun connect() { connected = true }
            override fun reconnect() {}
            override fun close() { connected = false }
            override fun isConnected() = connected
            override fun getTag(): Tag? = null
            override fun getCurrentTime() = Date()
            override fun transceive(data: ByteArray): ByteArray = throw IOException("tag lost")
        })
        // The IOException passes out of activatePatch, yet the tag has already been closed.
        assertThrows(IOException::class.java) { activatePatch(null, record(v3Record()), config) }
        assertFalse(connected)
    }
}
