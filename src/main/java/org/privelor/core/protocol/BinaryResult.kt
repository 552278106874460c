/*
 * Pairs each result kind with a fixed numeric code, 0 through 8.
 */
package org.privelor.core.protocol

enum class BinaryResult(val code: Long) { UNFINISHED(0), DECISION(1), MAJOR(2), TECH(3), FALL(4), DISQUALIFIED(5), INJURY(6), FORFEIT(7), MEDICAL(8) }
