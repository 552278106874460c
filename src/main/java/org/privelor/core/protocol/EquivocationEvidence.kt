/*
 * Groups two signed events with a stream id, authority epoch and sequence number.
 */
package org.privelor.core.protocol

data class EquivocationEvidence(
    val streamId: String,
    val authorityEpoch: Long,
    val sequence: Long,
    val firstEvent: SignedEvent,
    val conflictingEvent: SignedEvent
)
