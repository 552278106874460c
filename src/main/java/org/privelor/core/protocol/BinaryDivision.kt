/*
 * Maps division names to numeric codes; each code equals its constant's ordinal, 0 through 4.
 */
package org.privelor.core.protocol

enum class BinaryDivision(
    val code: Long,
) {
    DIVISION_UNSPECIFIED(0L),
    VARSITY(1L),
    GIRLS(2L),
    JV(3L),
    U16(4L),
}
