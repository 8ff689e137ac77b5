/*
 * Maps the one-byte SW state stored in tag log records to named states, whose codes fall into the
 * groups 0x0_, 0x1_, 0x2_ and 0x3_.
 */
package at.evsatec.nfctloglib.tlogcore

import at.evsatec.nfctloglib.util.BinAscii

/**
 * Firmware state of the patch as stored in its log record.
 */
enum class SWState(val state: Byte) {
    UNINITIALIZED(0x00),
    CALIBRATION_STAGE_1(0x01),
    CALIBRATION_STAGE_2(0x02),
    WAIT_FOR_BATTERY_CHECK(0x10),
    WAIT_FOR_MEASUREMENT(0x11),
    WAIT_FOR_RESTART_MEASUREMENT(0x12),
    MEASUREMENT_INITIALIZE(0x20),
    MEASUREMENT_FIRST_1_MINUTE(0x21),
    MEASUREMENT_TIME_CYCLE(0x22),
    BATTERY_LOW(0x30),
    FATAL_ERROR_STATE(0x31);

    companion object {
        /**
         * Linear search over the 11 entries; a byte with no matching entry throws and shows its
         * value in hex.
         */
        internal fun fromByteOrThrow(b: Byte) =
            values().firstOrNull { it.state == b } ?: throw
                IllegalArgumentException("Unknown SW state ${BinAscii.byteTo0xHex(b)}")
    }
}
