/*
 * Pairs an activation config with the exception an activation raised, if any.
 */
package at.evsatec.femsense

import at.evsatec.nfctloglib.tlogcore.ActivationConfig

internal data class ActivationResult(
    val activationConfig: ActivationConfig,
    val exception: Exception?,
)
