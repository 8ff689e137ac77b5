/*
 * Holds one tLog tag record: uid, temperature series, measurement settings, firmware state,
 * calibration bytes and raw data. The calibration, ring-buffer and uid-text properties are decoded
 * from the stored bytes on every read, and nothing is cached.
 */
package at.evsatec.nfctloglib.tlogcore

import app.nfc.payload.bytesToShort
import at.evsatec.nfctloglib.util.BinAscii
import java.util.Date

/**
 * Record read from a tLog tag, with its decoded temperature values.
 */
data class TlogRecord(
    val uid: ByteArray,
    val temperatures: Array<TlogValue>,
    val measureIntervalSeconds: Int,
    val measureCount: Int,
    val activationTime: Date?,
    val sw_state: SWState,
    val sw_state_previous: SWState,
    val sw_version: ByteArray,
    internal val calib_mode: Byte,
    internal val ifx_calib: ByteArray,
    internal val ssense_calib: ByteArray,
    internal val uvlo_trigger: Byte,
    internal val uvlo_2v4_count: ByteArray,
    internal val uvlo_2v7_count: ByteArray,
    internal val wut_elapsed_count: Byte,
    internal val measure_config: Byte,
    val raw_record: ByteArray
) {
    companion object {
        /** Check ADC value validation bit */
        internal fun isAdcValueValid(adcVal: Short): Boolean {
            // True only when bit 15 is set, which is what makes the Short negative.
            return adcVal < 0
        }
    }

    /**
     * Reads bytes 0 and 1 of ssense_calib; the slice throws if the array is too short.
     */
    internal val lowCalib: Short
        get() = ssense_calib.sliceArray(0..1).bytesToShort()

    internal val highCalib: Short
        get() = ssense_calib.sliceArray(2..3).bytesToShort()

    /** Sign-magnitude value, sign in bit 7 */
    internal val ifxCalib1: Int
        get() {
            var ret = ifx_calib[0].toInt()
            // The mask is sign-extended, so any negative byte matches; XOR then clears the sign,
            // e.g. byte 0x85 yields -5.
            if (ret and 0x80.toByte().toInt() != 0) {
                ret = -((ret xor (0x80.toByte() ).toInt()).toByte().toInt())
            }
            return ret
        }

    /** 12-bit sign-magnitude value, sign in bit 11 */
    internal val ifxCalib2: Int
        get() {
            // Takes the high 12 bits across bytes 1 and 2, e.g. 0x80 and 0x3F give 0x803, read as
            // -3.
            var ret: Int = (ifx_calib[1].toUByte().toInt() shl 4) or ((ifx_calib[2].toUByte() and 0xF0u).toInt() shr 4)
            if (ret and 0x800 != 0) {
                ret = -(ret xor 0x800)
            }
            return ret
        }

    /** 12-bit sign-magnitude value, sign in bit 11 */
    internal val ifxCalib3: Int
        get() {
            // Takes the low nibble of byte 2 followed by byte 3, e.g. 0x08 and 0x0A give 0x80A,
            // read as -10.
            var ret = ((ifx_calib[2].toUByte() and 0x0Fu).toInt() shl 8) or ifx_calib[3].toUByte().toInt()
            if (ret and 0x800 != 0) {
                ret = -(ret xor 0x800)
            }
            return ret
        }

    val isRingBufferEnabled: Boolean
        get() {
            // Enabled when bit 7 of measure_config is clear.
            return measure_config >= 0
        }

    val UIDString: String
        get() {
            return BinAscii.hexlify(uid)
        }
}
