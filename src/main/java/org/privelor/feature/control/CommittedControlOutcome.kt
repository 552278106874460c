/*
 * Pairs a signed event with a match state projection in one value.
 */
package org.privelor.feature.control

import org.privelor.core.protocol.SignedEvent
import org.privelor.core.rules.MatchStateProjection

data class CommittedControlOutcome(
    val signedEvent: SignedEvent,
    val projection: MatchStateProjection
)
