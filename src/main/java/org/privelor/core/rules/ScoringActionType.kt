/*
 * Lists the scoring and penalty actions a scorer can record, each with a numeric code and a
 * user-facing label. The label states the points awarded, e.g. one point to the opponent for a
 * technical violation.
 */
package org.privelor.core.rules

/**
 * Describes the scoring technique applied.
 */
enum class ScoringActionType(
    val code: Int,
    val displayLabel: String
) {
    /**
     * Codes run from 1 to 16 with no gaps.
     */
    TAKEDOWN_3(1, "Takedown (+3)"),
    ESCAPE_1(2, "Escape (+1)"),
    REVERSAL_2(3, "Reversal (+2)"),
    NEAR_FALL_2(4, "Near Fall (+2)"),
    NEAR_FALL_3(5, "Near Fall (+3)"),
    NEAR_FALL_4(6, "Near Fall (+4)"),
    NEAR_FALL_INJURY_OR_SCREAMING_4(7, "Near Fall Injury / Screaming (+4)"),
    CAUTION(8, "Caution"),
    STALLING(9, "Stalling"),
    TECHNICAL_VIOLATION(10, "Technical Violation (+1 Opponent)"),
    ILLEGAL_HOLD(11, "Illegal Hold (+1 Opponent)"),
    UNNECESSARY_ROUGHNESS(12, "Unnecessary Roughness (+1 Opponent)"),
    UNSPORTSMANLIKE_WRESTLER(13, "Unsportsmanlike — Wrestler (+1 Opponent)"),
    UNSPORTSMANLIKE_COACH(14, "Unsportsmanlike — Coach (-1 Team Pt)"),
    FLAGRANT_MISCONDUCT(15, "Flagrant Misconduct (DQ)"),
    CORRECT_SCORE_ADJUSTMENT(16, "Score Adjustment")
}
