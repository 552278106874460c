/*
 * Groups a list of mat updates under a tournament id and revision, all defaulting empty or zero.
 */
package org.privelor.core.protocol

data class BinaryMatBoard(
    val mats: List<BinaryMatUpdate> = emptyList(),
    val tournament_id: String = "",
    val revision: Long = 0,
)
