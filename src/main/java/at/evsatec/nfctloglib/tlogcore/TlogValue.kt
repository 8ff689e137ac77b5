/*
 * Pairs one sample's temperature, which may be null, with its timestamp.
 */
package at.evsatec.nfctloglib.tlogcore

data class TlogValue (
    val temperature: Double?,
    val timeStamp: Long
)
