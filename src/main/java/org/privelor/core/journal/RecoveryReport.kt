/*
 * Summary of a journal recovery; every field has a default, so a no-argument report records
 * nothing verified or flagged.
 */
package org.privelor.core.journal

data class RecoveryReport(
    val verifiedRecords: Int = 0,
    val truncatedIncompleteTail: Boolean = false,
    val midStreamCorruptionDetected: Boolean = false,
    val recoveredSequence: Long = 0L,
    val recoveredHeadHash: ByteArray = ByteArray(32)
)
