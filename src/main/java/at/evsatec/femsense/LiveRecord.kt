/*
 * Pairs a parsed tag record with an optional activation result; a null result counts as neither
 * successful nor failed.
 */
package at.evsatec.femsense

import at.evsatec.nfctloglib.tlogcore.PartiallyParsedRecord

internal data class LiveRecord(
    val record: PartiallyParsedRecord,
    val activationResult: ActivationResult? = null
) {
    fun successfulActivation() = activationResult?.exception == null && activationResult != null
    fun failedActivation() = activationResult?.exception != null
}
