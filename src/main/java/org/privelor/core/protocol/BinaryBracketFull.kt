/*
 * Pairs a bracket state with raw event-log bytes, tournament and bracket ids, and a revision;
 * every field has a default.
 */
package org.privelor.core.protocol

data class BinaryBracketFull(
    val state: BinaryBracketState = BinaryBracketState(),
    val eventlog_words: ByteArray = ByteArray(0),
    val tournament_id: String = "",
    val bracket_id: String = "",
    val revision: Long = 0,
)
