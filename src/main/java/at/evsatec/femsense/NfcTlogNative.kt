package at.evsatec.femsense

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.Tag
import at.evsatec.nfctloglib.tlogcore.ActivationConfig
import at.evsatec.nfctloglib.tlogcore.PartiallyParsedRecord
import at.evsatec.nfctloglib.tlogcore.activatePatch
import at.evsatec.nfctloglib.tlogcore.parseNdefMessage
import com.getcapacitor.Logger

/*
    Note: this function needs to be fast as it will block further processing. eg. device is not more usable.
 */
fun onNewIntentPerformanceCritical(incomingIntent: Intent?) {
    // Set in MainActivity.load and onStart.
    val nfcPlugin = FemSenseCapacitor.nfcPlugin

    // There is currently no nfc plugin, which means the incoming NFC Intent was not from the today panel
    if (nfcPlugin == null) {
        Logger.error("NFC works only for the today screen")
        return
    }

    val ndefMessage = retrieveNdefMessageFromIntent(incomingIntent)

    // If no ndefMessage could be retrieved, then the tag is maybe unsupported
    if (ndefMessage == null) {
        nfcPlugin.onNfcError(NfcError.NFC_TAG_UNSUPPORTED)
        return
    }

    val liveRecord = processNfcIntent(ndefMessage, incomingIntent)

    // Parsing failed, e.g. NDEF from other device was detected by mistake
    if (liveRecord == null) {
        nfcPlugin.onNfcError(NfcError.NFC_TAG_UNSUPPORTED)
        return
    }

    // If liveRecord has an activationResult without exception it was successfull
    if (liveRecord.successfulActivation()) {
        nfcPlugin.onActivationCompleted();
        return
    }
    // The activation was attempted but threw an exception
    if (liveRecord.failedActivation()) {
        nfcPlugin.onNfcError(NfcError.ACTIVATION_FAILED)
        return
    }



    // Reached only when no activation was attempted.
    nfcPlugin.onNewRecord(liveRecord.record)
}

/*
    Returns null if the message could not be parsed
 */
private fun processNfcIntent(ndefMessage: NdefMessage, incomingIntent: Intent?): LiveRecord? {
    val partiallyParsedRecord = try {
        // The NdfMessage can have different types, the successful case is, when the tag holds a tlog,
        // as that will be the initial flow
        ndefMessage.parseNdefMessage()
    } catch (e: Exception) {
        Logger.error("ndf parse failed", e)
        return null
    }

    // Activation needs both the record and FemSenseCapacitor.readyForActivation. Otherwise the
    // result is null and the record is reported as new.
    val activationResult = if (partiallyParsedRecord.isReadyForActivation() &&
        FemSenseCapacitor.readyForActivation
    ) {
        doPatchActivation(incomingIntent, partiallyParsedRecord)
    } else {
        null
    }

    return LiveRecord(partiallyParsedRecord, activationResult)
}

private fun doPatchActivation(incomingIntent: Intent?, partiallyParsedRecord: PartiallyParsedRecord): ActivationResult {
    // activatePatch runs on the thread delivering onNewIntent. The patch is set to measure every
    // 600 seconds into a ring buffer.
    val activationConfig = ActivationConfig(measureIntervalSeconds = 600, enableRingBuffer = true)
    // Null when the intent carries no EXTRA_TAG.
    val tag = incomingIntent?.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
    try {
        activatePatch(tag, partiallyParsedRecord, activationConfig = activationConfig)
    } catch (e: Exception) {
        Logger.error("activate patch failed", e)
        // failedActivation depends on this exception being stored non-null.
        return ActivationResult(activationConfig, e)
    }

    return ActivationResult(activationConfig, null)
}


private fun retrieveNdefMessageFromIntent(incomingIntent: Intent?): NdefMessage? {
    // Tech-discovered intents return here, which the caller reports as an unsupported tag.
    if (NfcAdapter.ACTION_NDEF_DISCOVERED != incomingIntent?.action) {
        // We only need NdefMessages
        return null
    }

    val messages = incomingIntent?.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
        ?: return null
    // TODO: not sure if I have to support multiple NfcMessages, for now I just take the first one
    return messages
        .filterIsInstance<NdefMessage>()
        .firstOrNull()
}
