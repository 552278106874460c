/*
 * Holds tournament-wide state as immutable values, including team and bracket directory lists;
 * every field defaults to zero or empty.
 */
package org.privelor.core.protocol

data class BinarySummary(
    val tournament_id: String = "",
    val base_epoch_utc: Long = 0,
    val revision: Long = 0,
    val mat_count: Long = 0,
    val rules_hash: ByteArray = ByteArray(0),
    val authority_public_key: ByteArray = ByteArray(0),
    val teams: List<BinaryTeam> = emptyList(),
    val brackets: List<BinaryDirectoryEntry> = emptyList()
)
