/*
 * Snapshot of a stream's serialized state, tagged with its head sequence, hashes, epoch and
 * creation time.
 */
package org.privelor.core.journal

data class CheckpointRecord(
    val streamId: String,
    val authorityEpoch: Long,
    val headSequence: Long,
    val headHash: ByteArray,
    val stateProjectionHash: ByteArray,
    val serializedState: ByteArray,
    val createdAtMs: Long
)
