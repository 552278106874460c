/*
 * Lists the match periods, each with a numeric code from 1 to 9 and a short display label.
 */
package org.privelor.core.rules

// -----------------------------------------------------------------------------
// Match periods
// -----------------------------------------------------------------------------
enum class MatchPeriod(val code: Int, val displayLabel: String) {
    PERIOD_1(1, "P1"),
    PERIOD_2(2, "P2"),
    PERIOD_3(3, "P3"),
    /**
     * Later phases follow the three regular periods with codes 4 to 9.
     */
    SUDDEN_VICTORY(4, "SV-1"),
    TIEBREAKER_1_FIRST_HALF(5, "TB-1A"),
    TIEBREAKER_1_SECOND_HALF(6, "TB-1B"),
    TIEBREAKER_2_FIRST_HALF(7, "TB-2A"),
    TIEBREAKER_2_SECOND_HALF(8, "TB-2B"),
    ULTIMATE_TIEBREAKER(9, "UTB"),
}
