package app.nfc.payload

import at.evsatec.nfctloglib.tlogcore.TlogRecord
import at.evsatec.nfctloglib.util.BinAscii
import at.evsatec.nfctloglib.util.NfcAWrapper
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Leading zero bytes are skipped; the first non-zero byte becomes header[0], then exactly 6 more
 * bytes follow. A stream that is empty or all zeros throws.
 */
fun InputStream.readNdefRecordHeader(): ByteArray {
    val header = ByteArray(6 + 1)
    while (true) {
        val b = read()
        if (b == -1) {
            throw IllegalArgumentException("Payload of NdefRecord is empty")
        } else if (b == 0) {
            // ignore zeros at beginning
            continue
        }
        header[0] = b.toByte()
        break
    }
    // A single read must return all 6 bytes. A shorter result throws, even if more data would
    // arrive later.
    val bytesReadHeader = read(header, 1, 6)
    if (bytesReadHeader != 6) {
        throw IllegalArgumentException("Payload of NdefRecord is too short. Perhaps you are trying to parse an incompatible Ndef message.")
    }
    return header
}

fun InputStream.readByte(): Byte {
    val b = read()
    if (b == -1) {
        throw IllegalArgumentException("Payload too short. Perhaps you are trying to parse an incompatible Ndef message.")
    }
    return b.toByte()
}

/**
 * The input must be exactly 2 bytes, read big-endian. For example, 0x01 0x02 gives 258.
 */
fun ByteArray.bytesToShort(): Short {
    if (size != 2) throw IllegalArgumentException()
    return ByteBuffer.wrap(this).order(ByteOrder.BIG_ENDIAN).short
}

/**
 * Shorter inputs are zero-padded at the front. For example, 01 02 03 gives 0x00010203 = 66051, and
 * an empty array gives 0. Only a full 4-byte input can come out negative.
 */
fun ByteArray.bytesToInt(): Int {
    if (size > 4) throw IllegalArgumentException()
    val padded = ByteArray(4)
    copyInto(padded, 4 - size)
    return ByteBuffer.wrap(padded).order(ByteOrder.BIG_ENDIAN).int
}

/**
 * A single read must fill all count bytes, or this throws. count = 0 returns an empty array.
 */
fun InputStream.readExactBytes(count: Int): ByteArray {
    val bytes = ByteArray(count)
    if (read(bytes) != count) {
        throw IllegalArgumentException("Payload too short. Perhaps you are trying to parse an incompatible Ndef message.")
    }
    return bytes
}

/**
 * Calibrate adc values
 *
 * @param adcValues Array of ADC values
 * @param ssense_calib raw calib bytes
 * @return Array of calibrated values
 */
fun calibrateAdcValues(adcValues: List<Short>, ssense_calib: ByteArray): DoubleArray {
    // || performing linear interpolation of calibration data ||
    // ADC values are first converted to unsigned values
    // interpolation is done using two 2D points

    val alpha = ssense_calib.sliceArray(0..1).bytesToShort().toUShort().toInt() // 0 to 65535
    // Bytes 0..1 and 2..3 of the calibration data are big-endian unsigned values.
    val beta = ssense_calib.sliceArray(2..3).bytesToShort().toUShort().toInt() // 0 to 65535

    // alpha and beta is here just full scale ADC value, not the index in the array
    val p_alpha: Point2D = Point2D(alpha.toDouble(), 30.0)
    val p_beta: Point2D = Point2D(beta.toDouble(), 40.0)

    // Line through (alpha, 30) and (beta, 40). For example, alpha=1000 and beta=2000 give a=0.01
    // and b=20, so ADC 1500 maps to 35. Alpha and beta must differ, or a is not finite.
    val a = (p_alpha.y - p_beta.y) / (p_alpha.x - p_beta.x)
    val b = p_alpha.y - a * p_alpha.x

    // calibrate all ADC values (including all invalids)
    val result = DoubleArray(adcValues.size)
    // Each ADC short is read as unsigned, so -1 becomes 65535 before scaling.
    adcValues.forEachIndexed { index, adc_value ->
        val temperature = a * adc_value.toUShort().toInt() + b
        result[index] = temperature
    }

    return result
}

/**
 * Calibrate only valid to null values array
 *
 * @param adcValues Array of ADC values
 * @param ssense_calib raw calib bytes
 * @return Array of calibrated values, null where the ADC value is invalid
 */
fun calibrateValidValues(adcValues: List<Short>, ssense_calib: ByteArray): Array<Double?> {
    // The result has the same length and order as adcValues. Entries that fail
    // TlogRecord.isAdcValueValid become null.
    val calibrateAdcValues = calibrateAdcValues(adcValues, ssense_calib)
    return Array(calibrateAdcValues.size) { index ->
        val isAdcValueValid = TlogRecord.isAdcValueValid(adcValues[index])
        if (!isAdcValueValid) null else calibrateAdcValues[index]
    }
}

/**
 * index counts all values ever written. Up to the buffer length, the first index slots are
 * returned. Past that, index % length is the oldest slot.
 */
fun sliceCircularBuffer(adcBuffer: Array<Short>, index: Int): List<Short> {
    if (index == 0) {
        return listOf()
    }

    val bufferLength = adcBuffer.size

    val indexOffset = if (index <= bufferLength) 0 else index % bufferLength

    val adcEndValidIndex = (index-1) % bufferLength

    // For example, length 4 and index 6 give offset 2 and end 1, so the wrap-around path returns
    // slots 2,3 then 0,1. Index 8 gives offset 0 and end 3, so all four slots in order.
    return if (indexOffset <= adcEndValidIndex) {
        adcBuffer.slice(indexOffset..adcEndValidIndex)
    } else {
        val secondArraySlice = adcBuffer.slice(0..adcEndValidIndex)
        val firstArraySlice = adcBuffer.slice(indexOffset until bufferLength)
        firstArraySlice + secondArraySlice
    }
}

/**
 * Checks SW version for compatible protocols
 */
fun checkSwVersion(swVersion: ByteArray) {
    val topv = byteArrayOf(1, 0x10.toByte())
    // Accepts exactly [1, 0x10], or any 2-byte version whose first byte is 2, 3 or 4.
    if (swVersion.size == 2 && (swVersion.contentEquals(topv)
                || swVersion[0] == 2.toByte()
                || swVersion[0] == 3.toByte()
                || swVersion[0] == 4.toByte()
                )) {
        // supported swVersion
    } else {
        throw IllegalArgumentException(
            "Unknown SW version ${BinAscii.hexlify(swVersion)}. Perhaps you are trying to parse an incompatible Ndef message."
        )
    }
}

/**
 * Helper to write a 16 bytes page
 */
public fun writePage16(nfca: NfcAWrapper, page1: Byte, page2: Byte, payload: ByteArray) {
    if (payload.size != 16) {
        throw IOException("Can only write 16 bytes page")
    }
    // The command byte and two page bytes go ahead of the 16 payload bytes.
    nfca.transceive(byteArrayOf(0xA1.toByte(), page1, page2) + payload)
}

/**
 * Helper to write 4 bytes with the type 2 write command
 */
public fun writeType2Block(nfca: NfcAWrapper, page1: Byte, payload: ByteArray) {
    if (payload.size != 4) {
        throw IOException("Can only write 4 bytes with type 2 write command")
    }
    // 0xA2 and the page byte go ahead of exactly 4 payload bytes.
    nfca.transceive(byteArrayOf(0xA2.toByte(), page1) + payload)
}
