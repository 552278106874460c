/*
 * Carries a bracket's raw eventlog bytes with its index, ids and revision, but no bout.
 */
package org.privelor.core.protocol

data class BinaryBracketEventlog(
    val bracket_index: Long = 0,
    val eventlog_words: ByteArray = ByteArray(0),
    val tournament_id: String = "",
    val bracket_id: String = "",
    val revision: Long = 0,
)
