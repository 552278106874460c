/*
 * Penalty results: opponent points, or one of two disqualification outcomes.
 */
package org.privelor.core.rules

sealed interface PenaltyOutcome {
    data class OpponentPoints(val points: Int) : PenaltyOutcome

    data object SecondUnsportsmanlikeDq : PenaltyOutcome

    data object FourthPenaltyDq : PenaltyOutcome
}
