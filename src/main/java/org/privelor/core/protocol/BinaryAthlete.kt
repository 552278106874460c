/*
 * Holds one athlete's slot, team, seed, state, stage and names as an immutable value with zero or
 * empty defaults.
 */
package org.privelor.core.protocol

data class BinaryAthlete(
    val slot: Long = 0,
    val team_index: Long = 0,
    val seed_rank: Long = 0,
    val state: Long = 0,
    val display_name: String = "",
    val athlete_id: String = "",
    val public_stage: Long = 0,
)
