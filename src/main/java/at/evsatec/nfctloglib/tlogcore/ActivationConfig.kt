package at.evsatec.nfctloglib.tlogcore

/**
 * Settings that are written to the patch during activation.
 */
data class ActivationConfig(
    /**
     * Measurement interval in **seconds**.
     */
    val measureIntervalSeconds: Int,
    /**
     * Whether the patch should log into a ring buffer.
     */
    val enableRingBuffer: Boolean
)
