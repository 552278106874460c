/*
 * Holds one bout as a flat, immutable record of twenty-two Long fields and the match_id string.
 * Every field defaults to zero or an empty string, so callers can build an instance from any
 * subset of named arguments.
 */
package org.privelor.core.protocol

/**
 * As a data class it gives copy(...) for changed instances, and equals and hashCode that cover all
 * twenty-three fields.
 */
data class BinaryBout(
    val local_number: Long = 0,
    val bout_number: Long = 0,
    val round_index: Long = 0,
    val flags: Long = 0,
    val placement_rank: Long = 0,
    val red_slot: Long = 0,
    val green_slot: Long = 0,
    val winner_slot: Long = 0,
    val loser_slot: Long = 0,
    val winner_next: Long = 0,
    val loser_next: Long = 0,
    val lifecycle: Long = 0,
    val win_type: Long = 0,
    val red_score: Long = 0,
    val green_score: Long = 0,
    val period: Long = 0,
    val clock_remaining_ds: Long = 0,
    val mat_id: Long = 0,
    val assignment_revision: Long = 0,
    val completed_offset_sec: Long = 0,
    val match_id: String = "",
    val eventlog_available: Long = 0,
    val edge_flags: Long = 0,
)
