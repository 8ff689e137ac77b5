/*
 * Reads a tag's NDEF message into a PartiallyParsedRecord and uses that record to activate the
 * patch over NfcA. extractRawRecordFromNdefMessage takes the payload of the second record.
 * parseNdefMessage reads just enough of that payload to get the uid, the SW version and both SW
 * states. activatePatch checks the state and the config, connects once, derives the key, writes
 * the config, writes the device time on v3 firmware and writes the key last, closing the
 * connection in a finally block.
 */
package at.evsatec.nfctloglib.tlogcore

import activation.ActivationCodec

import app.nfc.payload.checkSwVersion
import app.nfc.payload.readByte
import app.nfc.payload.readExactBytes
import app.nfc.payload.readNdefRecordHeader
import app.nfc.payload.writePage16
import app.nfc.payload.writeType2Block

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.util.Log

import at.evsatec.nfctloglib.util.NfcAWrapper

import java.io.ByteArrayInputStream

/**
 * Activate the sensor: checks the [ActivationConfig] and the SW state of the [PartiallyParsedRecord],
 * then writes the activation key together with the config to the patch.
 * @see ActivationConfig
 * @see PartiallyParsedRecord
 */
fun activatePatch(tag: Tag?, record: PartiallyParsedRecord, activationConfig: ActivationConfig) {
    val codec = ActivationCodec.codec

    // The accepted interval range is 1 to 1677721 seconds, and every check here runs before any
    // NFC connection is made.
    if (activationConfig.measureIntervalSeconds == 0) {
        throw IllegalArgumentException("Measurement interval must not be zero");
    }
    if (activationConfig.measureIntervalSeconds < 0) {
        throw IllegalArgumentException("Measurement interval must not be negative")
    }

    if (activationConfig.measureIntervalSeconds > 1677721) {
        throw IllegalArgumentException("Measurement interval is too large")
    }

    if (!record.isReadyForActivation()) {
        throw IllegalArgumentException("Cannot activate a patch in SW state ${record.sw_state}")
    }


    val nfca = NfcAWrapper.get(tag) ?: throw IllegalArgumentException("Could not get NfcA from tag. Perhaps you are trying to use an incompatible NFC technology.")
    try {
        nfca.connect()
        // From this point onwards we need to make sure to close nfca again.

        val key = codec.deriveKey(record);
        // The key derived from the record is used both for the config write and for the final
        // writePage16, which comes after every other write.
        codec.writeConfig(key, activationConfig);

        if (record.sw_version[0] >= 3) {
            // Write device time as block 23
            val timestamp = (nfca.getCurrentTime().time / 1_000L).toUInt()

            // The device time is sent as whole Unix seconds cut to 32 bits in big-endian order, so
            // 0x01020304 becomes the bytes 01 02 03 04.
            writeType2Block(
                nfca, 23.toByte(), byteArrayOf(
                    (timestamp shr 24).toByte(),
                    (timestamp shr 16).toByte(),
                    (timestamp shr 8).toByte(),
                    timestamp.toByte(),
                )
            )
        }

        writePage16(nfca, 2.toByte(), 0x29.toByte(), key);

    } finally {
        // Close errors are logged instead of thrown, so they cannot replace an exception raised
        // while writing.
        if(nfca.isConnected) {
            try {
                nfca.close()
            } catch (e: Throwable) {
                Log.e("PatchActivator","close failed",e)
            }
        }
    }
}


/**
 * The value returned by readNdefRecordHeader is kept as uid; a bad message or an unknown state
 * byte throws.
 */
fun NdefMessage.parseNdefMessage(): PartiallyParsedRecord {
    val rawRecord = extractRawRecordFromNdefMessage(this)

    val uid: ByteArray;
    val sw_state: Byte;
    val sw_state_previous: Byte;
    val sw_version: ByteArray;

    val ins = ByteArrayInputStream(rawRecord);

    ins.readNdefRecordHeader().also { uid = it }
    ins.readExactBytes(2).also { sw_version = it }
    checkSwVersion(sw_version);
    // v2 records carry two more bytes before the SW state than v3 records.


    when {
        // The skipped bytes are calib mode, 4 ifx bytes and a 2-byte memory pointer on v3, and
        // calib mode, 4 ifx bytes and 4 ssense bytes on v2, matching parseFullRecord.
        sw_version[0] >= 3 -> {
            ins.readExactBytes(7);
        }

        else -> {
            ins.readExactBytes(9);
        }
    }
    ins.readByte().also { sw_state = it }
    ins.readByte().also { sw_state_previous = it }

    return PartiallyParsedRecord(uid, SWState.fromByteOrThrow(sw_state), SWState.fromByteOrThrow(sw_state_previous), sw_version, rawRecord)
}

fun extractRawRecordFromNdefMessage(message: NdefMessage): ByteArray {
    // indices.contains(0) holds only for a non-empty array and contains(1) only for two or more
    // records; the first record itself is never inspected.
    if (!message.records.indices.contains(0)) {
        throw IllegalArgumentException("Did not find any Ndef record within $message");
    }

    if (!message.records.indices.contains(1)) {
        throw IllegalArgumentException("Expected at least two Ndef records - got $message");
    }
    val allowedTNF = NdefRecord.TNF_UNKNOWN
    // Only the payload of record 1 is returned, and only when its TNF is TNF_UNKNOWN.
    val record = message.records[1];

    // Quick check on the structure of the NdefMessage before we start parsing
    if (record.tnf != allowedTNF) {
        throw IllegalArgumentException("Expected second record TNF_UNKNOWN - got $message")
    }
    return record.payload;
}
