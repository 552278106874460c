/*
 * Holds one mat's scoring, clock and queue state as immutable values, with every field defaulting
 * to zero or empty when not given.
 */
package org.privelor.core.protocol

/**
 * Every numeric field, including clock_running, is typed Long, so none limits values to a smaller
 * range.
 */
data class BinaryMatUpdate(
    val mat_id: Long = 0,
    val bracket_index: Long = 0,
    val local_number: Long = 0,
    val bout_number: Long = 0,
    val red_slot: Long = 0,
    val green_slot: Long = 0,
    val red_score: Long = 0,
    val green_score: Long = 0,
    val period: Long = 0,
    val clock_remaining_ds: Long = 0,
    val clock_running: Long = 0,
    val on_deck: Long = 0,
    val in_the_hole: Long = 0,
    val eventlog_words: ByteArray = ByteArray(0),
    val tournament_id: String = "",
    val bracket_id: String = "",
    val revision: Long = 0
)
