/*
 * Summarizes one bracket by numeric keys, revision, event-log word count and digest bytes, with
 * zero or empty defaults.
 */
package org.privelor.core.protocol

/**
 * The generated equals and hashCode compare state_sha256 by array reference, so two entries
 * holding equal digest bytes in separate arrays are unequal.
 */
data class BinaryDirectoryEntry(
    val bracket_index: Long = 0,
    val division: Long = 0,
    val weight_index: Long = 0,
    val revision: Long = 0,
    val eventlog_word_count: Long = 0,
    val state_sha256: ByteArray = ByteArray(0),
    val bracket_id: String = "",
    val weight_class_id: String = "",
)
