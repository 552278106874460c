/*
 * Immutable team record; every field defaults to zero or an empty string.
 */
package org.privelor.core.protocol

data class BinaryTeam(val index: Long = 0, val half_points: Long = 0, val name: String = "", val team_id: String = "")
