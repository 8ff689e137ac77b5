package at.evsatec.femsense

import android.nfc.NfcAdapter

/**
 * This function checks only device capabilities for NFC. It returns:
 *   - NfcError.NFC_NOT_AVAILABLE_ANDROID if the device has no nfc adapter
 *   - NfcError.NFC_NOT_ENABLED_ANDROID if the nfc adapter is there but disabled
 */
fun FemSenseCapacitor.checkNfcSituation(): NfcError? {
    // Both checks look up the default adapter on their own.
    val nfcAvailable = isNfcAvailable()
    val nfcEnabled = isNfcEnabled()
    return when {
        // Availability is checked first, so a missing adapter never reports NOT_ENABLED. Null
        // means NFC is present and on.
        !nfcAvailable -> NfcError.NFC_NOT_AVAILABLE_ANDROID
        nfcAvailable && !nfcEnabled -> NfcError.NFC_NOT_ENABLED_ANDROID
        else -> null
    }
}

fun FemSenseCapacitor.isNfcAvailable() : Boolean {
    val nfcAdapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(context)
    return (nfcAdapter != null)
}

fun FemSenseCapacitor.isNfcEnabled() : Boolean {
    val nfcAdapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(context)
    return (nfcAdapter?.isEnabled == true)
}
