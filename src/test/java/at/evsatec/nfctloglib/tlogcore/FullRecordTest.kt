/*
 * Checks how a parsed record is decoded in full into calibrated, time-stamped temperatures and
 * settings, plus the helpers the decoder uses. Payloads built with v3Record and v2Record go
 * through parseNdefMessage and then parseFullRecord. A v3 record is stamped from its activation
 * seconds, while a v2 record is stamped back from the current time. The last test builds the
 * record directly, to show that each malformed raw record is refused.
 */
package at.evsatec.nfctloglib.tlogcore

import app.nfc.payload.bytesToInt
import app.nfc.payload.sliceCircularBuffer
import at.evsatec.femsense.UID
import at.evsatec.femsense.bytes
import at.evsatec.femsense.ndefMessage
import at.evsatec.femsense.v2Record
import at.evsatec.femsense.v3Record
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class FullRecordTest {
    @Test
    fun `a v3 record decodes to calibrated, time-stamped values`() {
        // 6000 tenths is 600 s. mseBipInit 9 adds 16 × (9 − 8) = 16 bytes of skipped pages before
        // the three values.
        val payload = v3Record(
            state = 0x22, intervalTenths = 6000, frames = 3, activationSeconds = 1_700_000_000,
            mseBipInit = 9, values = listOf(0x8100, 0x0200, 0x8200)
        )
        // 10 degrees per 0x400 means 0x8100, which is 256 above 0x8000, gives 30 + 2.5 = 32.5, and
        // 0x8200 gives 35.
        val record = ndefMessage(payload).parseNdefMessage().parseFullRecord()

        // The calibration line runs through (0x8000, 30) and (0x8400, 40); bit 15 clear is invalid.
        assertEquals(listOf(32.5, null, 35.0), record.temperatures.map { it.temperature })
        // The first measurement comes 60 s after activation and each one after that comes 600 s
        // later, so the third is at +60 000 + 2 × 600 000 ms.
        val last = 1_700_000_000_000L + 60_000 + 2 * 600_000
        assertEquals(listOf(last - 1_200_000, last - 600_000, last), record.temperatures.map { it.timeStamp })
        assertEquals(3, record.measureCount)
        assertEquals(600, record.measureIntervalSeconds)
        assertEquals(Date(1_700_000_000_000L), record.activationTime)
        assertEquals(SWState.MEASUREMENT_TIME_CYCLE, record.sw_state)
        assertEquals(SWState.WAIT_FOR_BATTERY_CHECK, record.sw_state_previous)
        assertEquals("04112233445566", record.UIDString)
        assertEquals(listOf(0x8000.toShort(), 0x8400.toShort()), listOf(record.lowCalib, record.highCalib))
        assertEquals(listOf(-5, -3, 0x123), listOf(record.ifxCalib1, record.ifxCalib2, record.ifxCalib3))
        assertTrue(record.isRingBufferEnabled)
        // Setting bit 0x80 in the measure config turns the ring buffer off.
        assertFalse(ndefMessage(v3Record(measureConfig = 0x80)).parseNdefMessage().parseFullRecord().isRingBufferEnabled)
    }

    @Test
    fun `a v2 record holds values up to a zero pair, stamped up to now`() {
        val before = System.currentTimeMillis()
        // The v2 values run up to the zero pair that v2Record appends.
        val record = ndefMessage(v2Record(values = listOf(0x8100, 0x8200))).parseNdefMessage().parseFullRecord()
        assertEquals(listOf(32.5, 35.0), record.temperatures.map { it.temperature })
        val (first, last) = record.temperatures.map { it.timeStamp }
        assertEquals(600_000, last - first)
        // The last stamp falls on a whole second no later than now. Activation is taken as 60 s
        // before the first stamp.
        assertEquals(0, last % 1000)
        assertTrue(last in before - 1000..System.currentTimeMillis())
        assertEquals(Date(first - 60_000), record.activationTime)
        assertEquals(2, record.measureCount)

        // Here nothing is decoded, so there is no activation time either.
        val empty = ndefMessage(v2Record(values = listOf(0xFE00, 0x8100))).parseNdefMessage().parseFullRecord()
        assertEquals(0, empty.temperatures.size)
        assertNull(empty.activationTime)
    }

    @Test
    fun `the circular buffer is sliced by the frame count`() {
        // 0 frames give nothing, and counts up to the size give the first n values. Six frames on
        // 4 slots wrap, so the slice starts at 6 mod 4 = 2 and gives 2, 3, 0, 1.
        val buffer = arrayOf<Short>(0, 1, 2, 3)
        assertEquals(emptyList<Short>(), sliceCircularBuffer(buffer, 0))
        assertEquals(listOf<Short>(0, 1, 2), sliceCircularBuffer(buffer, 3))
        assertEquals(listOf<Short>(0, 1, 2, 3), sliceCircularBuffer(buffer, 4))
        assertEquals(listOf<Short>(2, 3, 0, 1), sliceCircularBuffer(buffer, 6))
    }

    @Test
    fun `short big-endian fields are padded at the front`() {
        // 1 2 3 is read as 0x010203 = 66051. An empty field gives 0, and more than four bytes
        // cannot fit in an Int.
        assertEquals(66051, bytes(1, 2, 3).bytesToInt())
        assertEquals(0, ByteArray(0).bytesToInt())
        assertThrows(IllegalArgumentException::class.java) { ByteArray(5).bytesToInt() }
    }

    @Test
    fun `records that cannot be decoded throw`() {
        fun decode(raw: ByteArray) =
            PartiallyParsedRecord(UID, SWState.WAIT_FOR_MEASUREMENT, SWState.WAIT_FOR_MEASUREMENT, bytes(3, 0), raw).parseFullRecord()
        // Each of these raw records makes parseFullRecord throw IllegalArgumentException.
        listOf(
            v3Record(swVersion = 5),
            v3Record(calibMode = 1),
            v3Record(state = 0x13),
            v3Record(mseBipInit = 41),
            v3Record(frames = 1, values = listOf(0x8100)),
            v3Record().copyOf(30),
        ).forEach { raw -> assertThrows(IllegalArgumentException::class.java) { decode(raw) } }
    }
}
