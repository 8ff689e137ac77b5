/*
 * Decodes a tag log record in two stages: a small header (uid, SW states, SW version) is held next
 * to the raw payload, and parseFullRecord walks the raw bytes again to build a TlogRecord with
 * calibrated, timestamped values. The first SW version byte picks the layout. A value of 3 or more
 * selects the v3 layout, which carries a stored activation time; lower values select the v2
 * layout, whose times are anchored to the current clock. Both branches end in the same SW version
 * and calibration mode checks.
 */
package at.evsatec.nfctloglib.tlogcore

import app.nfc.payload.bytesToInt
import app.nfc.payload.bytesToShort
import app.nfc.payload.calibrateValidValues
import app.nfc.payload.checkSwVersion
import app.nfc.payload.readByte
import app.nfc.payload.readExactBytes
import app.nfc.payload.readNdefRecordHeader
import app.nfc.payload.sliceCircularBuffer

import at.evsatec.nfctloglib.util.BinAscii

import java.io.ByteArrayInputStream
import java.util.Date

/**
 * parseNdefMessage builds instances by reading only up to the two SW state bytes, while raw_record
 * keeps the whole payload so parseFullRecord can start again from its first byte.
 */
data class PartiallyParsedRecord(
    val uid: ByteArray,
    val sw_state: SWState,
    val sw_state_previous: SWState,
    val sw_version: ByteArray,
    val raw_record: ByteArray
) {
    /**
     * Analyzes the raw_record to extract the full log record
     * @see PartiallyParsedRecord.raw_record
     */
    fun parseFullRecord(): TlogRecord {
        // Each branch reads fields strictly in payload order, so every read, including the skipped
        // ones, has to stay in place to keep the offsets of later fields right.
        val record = if (sw_version[0] >= 3) {
            val ins = ByteArrayInputStream(raw_record)
            val ndefRecordHeader = ins.readNdefRecordHeader()

            val sw_version_read: ByteArray = ins.readExactBytes(2);
            val calib_mode: Byte = ins.readByte()
            val ifx_calib: ByteArray = ins.readExactBytes(4)
            ins.readExactBytes(2) // memory pointer
            val sw_state_read: Byte = ins.readByte(); // The SW state value that is logged with this log entry.
            val sw_state_prev = ins.readByte(); // corresponding previous SW state
            val uvlo_trigger: Byte = ins.readByte();
            val uvlo_2v4_count = ins.readExactBytes(2)
            val uvlo_2v7_count = ins.readExactBytes(2)
            val wut_elapsed_count: Byte = ins.readByte();
            // Integer division truncates: a raw 6000 gives 600 seconds and a raw 15 gives 1
            // second.
            val seconds_per_frame: Int =
                ins.readExactBytes(3).bytesToInt() / 10; // 10ms resolution provided by patch.

            val measure_config: Byte = ins.readByte();
            // Read as an unsigned 16-bit count, so the bytes FF FF give 65535, not -1.
            val number_of_frames = ins.readExactBytes(2).bytesToShort().toUShort().toInt()
            ins.readExactBytes(2) // dummy bytes
            val ssense_calib: ByteArray = ins.readExactBytes(4);
            ins.readExactBytes(4) // accel_ref, unused
            val mse_bip_init: Byte = ins.readByte();

            // Number of initial temperature bytes to skip. An mse_bip_init of 8 or below,
            // including negative signed bytes, gives 0; 10 gives 16 * 2 = 32; 40 gives 512;
            // anything from 41 up throws.
            val temp_page_count_init: Int = when {
                mse_bip_init <= 8 -> {
                    0;
                }

                mse_bip_init > 40 -> {
                    throw IllegalArgumentException("Initial temperature page number is too large")
                }

                else -> 16 * (mse_bip_init - 8)
            };

            ins.readExactBytes(3)
            val seconds_since_activation_bytes = ins.readExactBytes(4);
            // The four bytes are read as unsigned and then used as Unix epoch seconds; zero means
            // no activation time and yields a null timestamp.
            val seconds_since_activation = seconds_since_activation_bytes.bytesToInt().toUInt();

            val timestamp = if (seconds_since_activation != 0u) {
                Date(seconds_since_activation.toLong() * 1000L)
            } else {
                null
            }

            if (temp_page_count_init > 0) {
                ins.readExactBytes(temp_page_count_init);
            }

            // The rest of the record holds the sensor data, two bytes per value.
            val sensor_data = ArrayList<Short>()
            // ByteArrayInputStream.read returns -1 at the end and 1 for a lone trailing byte, so
            // the loop stops on either case and an odd last byte is dropped.
            while (true) {
                val bArray = ByteArray(2)
                if (ins.read(bArray) != 2) break
                sensor_data.add(bArray.bytesToShort())
            }
            val sensor_values = sensor_data.toTypedArray()

            // With no values or a zero frame count the record gets an empty value array; otherwise
            // a stored activation time is required.
            val values: Array<TlogValue> = if (sensor_values.isEmpty() || number_of_frames == 0) {
                emptyArray()
            } else {
                val activation_time = timestamp
                    ?: throw IllegalArgumentException("Did not find an activation time although we have a non-zero measureCount")
                // Values go through sliceCircularBuffer with the frame count and then
                // calibrateValidValues; the timestamps below use calibrated.size, not
                // sensor_values.size.
                val calibrated = calibrateValidValues(sliceCircularBuffer(sensor_values, number_of_frames), ssense_calib)
                val interval_millis = seconds_per_frame * 1000L
                // The last value was measured one minute after activation plus (number_of_frames - 1) intervals.
                val last_timestamp = activation_time.time + 60000 + (number_of_frames - 1) * interval_millis
                // Times count back from the last value. With a 600 s interval, 5 frames and 3
                // calibrated values, the last value is at activation + 60000 + 4 * 600000 =
                // activation + 2460000 ms, and index 0 sits 1200000 ms earlier.
                calibrated.mapIndexed { index, value ->
                    TlogValue(value, last_timestamp - (calibrated.size - index - 1) * interval_millis)
                }.toTypedArray()
            }

            TlogRecord(
                ndefRecordHeader, values, seconds_per_frame, number_of_frames, timestamp,
                SWState.fromByteOrThrow(sw_state_read), SWState.fromByteOrThrow(sw_state_prev),
                sw_version_read, calib_mode, ifx_calib, ssense_calib, uvlo_trigger, uvlo_2v4_count, uvlo_2v7_count,
                wut_elapsed_count, measure_config, raw_record
            )

        } else {
            // v2 log records
            val ins = ByteArrayInputStream(raw_record)
            val ndefRecordHeader = ins.readNdefRecordHeader()

            val sw_version_read: ByteArray = ins.readExactBytes(2);
            val calib_mode: Byte = ins.readByte()
            val ifx_calib: ByteArray = ins.readExactBytes(4)
            val ssense_calib: ByteArray = ins.readExactBytes(4)
            val sw_state_read: Byte = ins.readByte(); // The SW state value that is logged with this log entry.
            val sw_state_prev = ins.readByte(); // corresponding previous SW state
            val uvlo_trigger: Byte = ins.readByte();
            val uvlo_2v4_count = ins.readExactBytes(2)
            val uvlo_2v7_count = ins.readExactBytes(2)
            val wut_elapsed_count: Byte = ins.readByte();
            val seconds_per_frame: Int =
                ins.readExactBytes(3).bytesToInt() / 10; // 10ms resolution provided by patch.

            val measure_config: Byte = ins.readByte();
            ins.readExactBytes(2) // initial temperature

            // Sensor data ends on a leading 0xFE or on 0x00 0x00.
            val sensor_data = ArrayList<Short>()
            while (true) {
                val readBytes = ByteArray(2)
                // The 0xFE check only applies while the list is still empty, so only a first pair
                // starting with 0xFE ends the data, and later pairs starting with 0xFE are kept;
                // neither terminator is stored.
                if (ins.read(readBytes) != 2 || (sensor_data.isEmpty() && readBytes[0] == 0xFE.toByte())) break
                if (readBytes[0] == 0.toByte() && readBytes[1] == 0.toByte()) break
                sensor_data.add(readBytes.bytesToShort())
            }

            // The v2 path has no circular-buffer slicing and passes every collected pair to
            // calibration.
            val calibrated = calibrateValidValues(sensor_data, ssense_calib)
            val interval_millis = seconds_per_frame * 1000L
            val values: Array<TlogValue> = if (calibrated.isEmpty()) {
                emptyArray()
            } else {
                // v2 records carry no activation time, so the last value is assumed to be measured now.
                val now = Date().time
                // The current time is cut to a whole second and taken as the time of the last
                // value. With 3 values and a 60 s interval, index 0 is at now - 120000 ms and
                // index 2 at now, so parsing the same record later gives later times.
                val first_timestamp = now - now % 1000L - (calibrated.size - 1) * interval_millis
                calibrated.mapIndexed { index, value ->
                    TlogValue(value, first_timestamp + index * interval_millis)
                }.toTypedArray()
            }

            // The record time is placed 60000 ms before the first value, the same one-minute gap
            // the v3 path puts between activation and the first frame; it is null when there are
            // no values.
            val timestamp = if (values.isEmpty()) null else Date(values[0].timeStamp - 60000)

            // v2 has no stored frame count, so the number of decoded values is passed in its
            // place.
            TlogRecord(
                ndefRecordHeader, values, seconds_per_frame, values.size, timestamp,
                SWState.fromByteOrThrow(sw_state_read), SWState.fromByteOrThrow(sw_state_prev),
                sw_version_read, calib_mode, ifx_calib, ssense_calib, uvlo_trigger, uvlo_2v4_count, uvlo_2v7_count,
                wut_elapsed_count, measure_config, raw_record
            )

        }.also { record ->
            checkSwVersion(record.sw_version)
            // Runs on the result of either branch after the whole record is parsed; any calib mode
            // other than 2 throws.
            if (record.calib_mode != 2.toByte())
                throw IllegalArgumentException("Unsupported calib mode ${BinAscii.byteTo0xHex(record.calib_mode)}")

        }


        return record
    }


    /**
     * Whether the patch is still in its initial delivery state, i.e. WAIT_FOR_MEASUREMENT.
     */
    fun isInInitialDeliveryState(): Boolean {
        return this.sw_state == SWState.WAIT_FOR_MEASUREMENT
    }

    /**
     * Whether the tag is ready to be activated, i.e. in either WAIT_FOR_BATTERY_CHECK, WAIT_FOR_RESTART_MEASUREMENT, or WAIT_FOR_MEASUREMENT state.
     */
    fun isReadyForActivation(): Boolean {
        return when (sw_state) {
            SWState.WAIT_FOR_BATTERY_CHECK,
            SWState.WAIT_FOR_MEASUREMENT,
            SWState.WAIT_FOR_RESTART_MEASUREMENT -> {
                true
            }

            else -> {
                false
            }
        }
    }
}
