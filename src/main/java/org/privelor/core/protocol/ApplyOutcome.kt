/*
 * The possible results of applying one record, one constant for each handling path.
 */
package org.privelor.core.protocol

enum class ApplyOutcome {
    APPLIED,
    DUPLICATE_IGNORED,
    QUEUED_PENDING_DEPENDENCY,
    QUARANTINED_OLD_EPOCH,
    GAP_REPLAY_REQUESTED,
    EQUIVOCATION_CONFLICT
}
