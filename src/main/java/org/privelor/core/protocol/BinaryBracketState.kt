/*
 * Holds one bracket's numeric keys, athletes, bouts and placement bytes, with every field
 * defaulting to zero or empty so it can be built with no arguments.
 */
package org.privelor.core.protocol

data class BinaryBracketState(
    val bracket_index: Long = 0,
    val division: Long = 0,
    val weight_index: Long = 0,
    val format: Long = 0,
    val revision: Long = 0,
    val athletes: List<BinaryAthlete> = emptyList(),
    val bouts: List<BinaryBout> = emptyList(),
    val placement_slots: ByteArray = ByteArray(0),
    val tournament_id: String = "",
    val bracket_id: String = "",
)
