/*
 * Pairs one BinaryBout with its bracket index, revision, two id strings and raw eventlog bytes.
 */
package org.privelor.core.protocol

/**
 * The generated equals and hashCode compare eventlog_words by array identity, not by content.
 */
data class BinaryBoutUpdate(
    val bracket_index: Long = 0,
    val revision: Long = 0,
    val bout: BinaryBout = BinaryBout(),
    val eventlog_words: ByteArray = ByteArray(0),
    val tournament_id: String = "",
    val bracket_id: String = "",
)
