/*
 * Holds an immutable snapshot of one wrestling bout, with red and green kept side by side, and
 * answers rules questions against it. These cover whether a disk toss or a choice decision is
 * allowed, what the next penalty brings, which scoring actions fit a wrestler's position, and what
 * prompt to show for a pending choice. The choice checks share one gate: a corner must be in
 * choicePendingFor and the bout must not have ended. The disk-toss test feeds both the decision
 * check and the prompt. toCbor feeds stateHash, and inUniformSpace mirrors the two corners.
 */
package org.privelor.core.rules

import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.ProtocolResult

/**
 * As a data class holding a ByteArray, equals and hashCode compare rulesHash by reference, not by
 * content, and copy() shares the same array; compare stateHash() results to test content.
 */
data class MatchBoutState(
    val matchId: String,
    val rulesHash: ByteArray,
    val period: MatchPeriod = MatchPeriod.PERIOD_1,
    val redScore: Int = 0,
    val greenScore: Int = 0,
    val redPosition: WrestlerPosition = WrestlerPosition.NEUTRAL,
    val greenPosition: WrestlerPosition = WrestlerPosition.NEUTRAL,
    val redCautions: Int = 0,
    val greenCautions: Int = 0,
    val redStalling: Int = 0,
    val greenStalling: Int = 0,
    val redTechPenalties: Int = 0,
    val greenTechPenalties: Int = 0,
    val redUnsportsmanlike: Int = 0,
    val greenUnsportsmanlike: Int = 0,
    val redTeamPointDeductions: Int = 0,
    val greenTeamPointDeductions: Int = 0,
    val diskTossWinner: WrestlerCorner? = null,
    val period2DeferredBy: WrestlerCorner? = null,
    val tiebreakerFirstChooser: WrestlerCorner? = null,
    val firstPointsScoredBy: WrestlerCorner? = null,
    val offensiveNearFallActive: Boolean = false,
    val opponentChoicePending: Boolean = false,
    val choicePendingFor: WrestlerCorner? = null,
    val injuryTimeoutForced: Boolean = false,
    val boutEnded: Boolean = false,
    val winner: WrestlerCorner? = null,
    val winType: WinType = WinType.IN_PROGRESS,
    val redTeamPointsEarned: Int = 0,
    val greenTeamPointsEarned: Int = 0
) {
    /**
     * Any corner that is not RED reads the green side.
     */
    fun positionOf(corner: WrestlerCorner): WrestlerPosition =
        if (corner == WrestlerCorner.RED) redPosition else greenPosition

    /** A disk toss is needed before the pending choice in P2, TB-1A and UT until a toss winner is recorded. */
    fun requiresDiskTossForCurrentChoice(restartOverride: Boolean = false): Boolean =
        diskTossWinner == null && canRecordDiskTossForCurrentChoice(restartOverride)

    /**
     * Tells whether a toss may be recorded now, regardless of whether one already was;
     * requiresDiskTossForCurrentChoice adds the "no winner yet" test on top.
     */
    fun canRecordDiskTossForCurrentChoice(restartOverride: Boolean = false): Boolean {
        // A restart override, an ended bout or no pending chooser all rule out a toss.
        if (restartOverride || boutEnded || choicePendingFor == null) return false
        return when (period) {
            // Once someone has deferred in P2, the remaining choice is forced and no toss applies.
            MatchPeriod.PERIOD_2 -> period2DeferredBy == null
            // A toss fits before the first chooser is fixed, and only while either no winner
            // exists or the pending side is that winner; after the winner defers, the pending side
            // is the other corner and this turns false.
            MatchPeriod.TIEBREAKER_1_FIRST_HALF ->
                tiebreakerFirstChooser == null && (diskTossWinner == null || choicePendingFor == diskTossWinner)
            // A toss is used only if no regulation points were scored and both or neither side has
            // an unsportsmanlike penalty; e.g. red 1, green 0 gives false.
            MatchPeriod.ULTIMATE_TIEBREAKER ->
                firstPointsScoredBy == null && (redUnsportsmanlike > 0) == (greenUnsportsmanlike > 0)
            else -> false
        }
    }

    /**
     * True once no choice is pending, except in the ultimate tiebreaker, where one side must also
     * be ADVANTAGE and the other DEFENSIVE; two NEUTRAL wrestlers give false.
     */
    fun hasResolvedStartPosition(): Boolean {
        if (choicePendingFor != null) return false
        return when (period) {
            MatchPeriod.ULTIMATE_TIEBREAKER ->
                (redPosition == WrestlerPosition.ADVANTAGE && greenPosition == WrestlerPosition.DEFENSIVE) ||
                    (greenPosition == WrestlerPosition.ADVANTAGE && redPosition == WrestlerPosition.DEFENSIVE)
            else -> true
        }
    }

    /** Combined tech + unsportsmanlike penalty ladder; a second unsportsmanlike penalty disqualifies. */
    fun combinedPenaltyOutcome(corner: WrestlerCorner, isUnsportsmanlike: Boolean): PenaltyOutcome {
        // Reads the count before this penalty; this method does not change state.
        val priorUnsportsmanlike = if (corner == WrestlerCorner.RED) redUnsportsmanlike else greenUnsportsmanlike
        // Example: red already has 1 unsportsmanlike, so another gives 1 + 1 = 2 and returns the
        // DQ before the tech ladder is consulted.
        if (isUnsportsmanlike && priorUnsportsmanlike + 1 >= 2) return PenaltyOutcome.SecondUnsportsmanlikeDq
        // tech is the number this penalty would become, so prior 0 gives 1.
        val tech = (if (corner == WrestlerCorner.RED) redTechPenalties else greenTechPenalties) + 1
        return when {
            // Steps: the 1st and 2nd give 1 point to the opponent, the 3rd gives 2, the 4th and
            // later disqualify.
            tech >= 4 -> PenaltyOutcome.FourthPenaltyDq
            tech == 3 -> PenaltyOutcome.OpponentPoints(2)
            // The else branch is reached only if the stored count is negative.
            tech == 1 || tech == 2 -> PenaltyOutcome.OpponentPoints(1)
            else -> PenaltyOutcome.OpponentPoints(0)
        }
    }

    /**
     * Checks only the acting corner's position, not the opponent's.
     */
    fun isScoringActionAllowedForPosition(corner: WrestlerCorner, action: ScoringActionType): Boolean {
        if (boutEnded) return false
        val position = positionOf(corner)
        return when (action) {
            // A takedown requires the acting wrestler to be neutral.
            ScoringActionType.TAKEDOWN_3 -> position == WrestlerPosition.NEUTRAL
            // Escape and reversal come from the bottom, so the actor must be DEFENSIVE.
            ScoringActionType.ESCAPE_1,
            ScoringActionType.REVERSAL_2 -> position == WrestlerPosition.DEFENSIVE
            // Every near-fall value requires the actor to be in ADVANTAGE.
            ScoringActionType.NEAR_FALL_2,
            ScoringActionType.NEAR_FALL_3,
            ScoringActionType.NEAR_FALL_4,
            ScoringActionType.NEAR_FALL_INJURY_OR_SCREAMING_4 ->
                position == WrestlerPosition.ADVANTAGE
            else -> true
        }
    }

    /**
     * Applies the same gate as the toss checks, then blocks every decision while a toss is still
     * owed.
     */
    fun isChoiceDecisionAllowed(decision: ChoiceDecision, restartOverride: Boolean = false): Boolean {
        if (boutEnded || choicePendingFor == null) return false
        // With restartOverride true this never blocks, because canRecordDiskTossForCurrentChoice
        // returns false for overrides.
        if (requiresDiskTossForCurrentChoice(restartOverride)) return false
        return when (decision) {
            ChoiceDecision.TOP, ChoiceDecision.BOTTOM -> true
            // Neutral is refused in all tiebreaker periods, so there only TOP or BOTTOM remain.
            ChoiceDecision.NEUTRAL -> period !in setOf(
                MatchPeriod.TIEBREAKER_1_FIRST_HALF,
                MatchPeriod.TIEBREAKER_1_SECOND_HALF,
                MatchPeriod.TIEBREAKER_2_FIRST_HALF,
                MatchPeriod.TIEBREAKER_2_SECOND_HALF,
                MatchPeriod.ULTIMATE_TIEBREAKER
            )
            // Defer exists only in P2 and TB-1A and never during a restart.
            ChoiceDecision.DEFER -> when {
                restartOverride -> false
                // Only one defer per P2.
                period == MatchPeriod.PERIOD_2 -> period2DeferredBy == null
                // In TB-1A only the toss winner may defer, and only before a first chooser is
                // recorded.
                period == MatchPeriod.TIEBREAKER_1_FIRST_HALF ->
                    tiebreakerFirstChooser == null && choicePendingFor == diskTossWinner
                else -> false
            }
        }
    }

    /**
     * Builds the operator text for the pending choice; it returns an empty string when nobody is
     * choosing.
     */
    fun betweenRoundsChoicePrompt(restartOverride: Boolean = false): String {
        val pending = choicePendingFor ?: return ""
        if (restartOverride) return "${pending.displayLabel} selects restart position."
        // Computed without the override, which is safe because the override case has already
        // returned.
        val needsDiskToss = requiresDiskTossForCurrentChoice()
        return when (period) {
            // Order matters: the toss prompt wins, then a recorded defer, then a recorded toss
            // winner that may still defer.
            MatchPeriod.PERIOD_2 -> when {
                needsDiskToss -> "Flip disk to determine Period 2 choice."
                period2DeferredBy != null ->
                    "${period2DeferredBy.displayLabel} deferred to P3. ${pending.displayLabel} selects P2 position."
                diskTossWinner != null ->
                    "${diskTossWinner.displayLabel} won the toss. ${pending.displayLabel} selects P2 position or Defer."
                else -> "Period 2: ${pending.displayLabel} selects position."
            }
            MatchPeriod.TIEBREAKER_1_FIRST_HALF -> when {
                needsDiskToss -> "Flip disk to determine first choice for TB-1A."
                // Reached after the toss winner deferred, so the other corner picks and Defer is
                // not offered.
                pending != diskTossWinner -> "TB-1A: ${pending.displayLabel} selects Top or Bottom."
                else -> "Overtime TB-1A: ${pending.displayLabel} selects Top, Bottom, or Defer."
            }
            MatchPeriod.TIEBREAKER_1_SECOND_HALF -> "Overtime TB-1B: ${pending.displayLabel} selects Top or Bottom."
            MatchPeriod.ULTIMATE_TIEBREAKER -> when {
                needsDiskToss -> "Flip disk to determine Ultimate Tiebreaker choice."
                // A one-sided unsportsmanlike penalty fixes the chooser to the clean side; these
                // texts name the corner outright rather than reading choicePendingFor.
                redUnsportsmanlike > 0 && greenUnsportsmanlike == 0 ->
                    "Ultimate Tiebreaker: Green selects Top or Bottom."
                greenUnsportsmanlike > 0 && redUnsportsmanlike == 0 ->
                    "Ultimate Tiebreaker: Red selects Top or Bottom."
                firstPointsScoredBy != null ->
                    "Ultimate Tiebreaker: ${pending.displayLabel} selects Top or Bottom (first regulation points)."
                else -> "Ultimate Tiebreaker: ${pending.displayLabel} selects Top or Bottom."
            }
            // No toss test here; P3 only reports whether the choice follows a P2 defer.
            MatchPeriod.PERIOD_3 -> when {
                period2DeferredBy != null -> "Period 3: ${pending.displayLabel} selects position after P2 defer."
                else -> "Period 3: ${pending.displayLabel} selects position."
            }
            else -> "Restart choice: ${pending.displayLabel} selects position."
        }
    }

    /**
     * Keys are snake_case and listed in sorted order; absent corner references encode as CBOR
     * null, and the team point deductions are the only signed integer fields.
     */
    fun toCbor(): CborValue = CborValue.makeMap(
        listOf(
            "bout_ended" to CborValue.makeBool(boutEnded),
            "choice_pending_for" to (choicePendingFor?.let { CborValue.makeUInt(it.code) }
                ?: CborValue.makeNull()),
            "disk_toss_winner" to (diskTossWinner?.let { CborValue.makeUInt(it.code) } ?: CborValue.makeNull()),
            "first_points_scored_by" to (firstPointsScoredBy?.let { CborValue.makeUInt(it.code) }
                ?: CborValue.makeNull()),
            "green_cautions" to CborValue.makeUInt(greenCautions),
            "green_position" to CborValue.makeUInt(greenPosition.code),
            "green_score" to CborValue.makeUInt(greenScore),
            "green_stalling" to CborValue.makeUInt(greenStalling),
            "green_team_point_deductions" to CborValue.makeInt(greenTeamPointDeductions),
            "green_team_points_earned" to CborValue.makeUInt(greenTeamPointsEarned),
            "green_tech_penalties" to CborValue.makeUInt(greenTechPenalties),
            "green_unsportsmanlike" to CborValue.makeUInt(greenUnsportsmanlike),
            "injury_timeout_forced" to CborValue.makeBool(injuryTimeoutForced),
            "match_id" to CborValue.makeText(matchId),
            "offensive_near_fall_active" to CborValue.makeBool(offensiveNearFallActive),
            "opponent_choice_pending" to CborValue.makeBool(opponentChoicePending),
            "period" to CborValue.makeUInt(period.code),
            "period2_deferred_by" to (period2DeferredBy?.let { CborValue.makeUInt(it.code) }
                ?: CborValue.makeNull()),
            "red_cautions" to CborValue.makeUInt(redCautions),
            "red_position" to CborValue.makeUInt(redPosition.code),
            "red_score" to CborValue.makeUInt(redScore),
            "red_stalling" to CborValue.makeUInt(redStalling),
            "red_team_point_deductions" to CborValue.makeInt(redTeamPointDeductions),
            "red_team_points_earned" to CborValue.makeUInt(redTeamPointsEarned),
            "red_tech_penalties" to CborValue.makeUInt(redTechPenalties),
            "red_unsportsmanlike" to CborValue.makeUInt(redUnsportsmanlike),
            "rules_hash" to CborValue.makeBytes(rulesHash),
            "tiebreaker_first_chooser" to (tiebreakerFirstChooser?.let { CborValue.makeUInt(it.code) }
                ?: CborValue.makeNull()),
            "win_type" to CborValue.makeUInt(winType.code),
            "winner" to (winner?.let { CborValue.makeUInt(it.code) } ?: CborValue.makeNull())
        )
    )

    /**
     * Hashes the deterministic encoding with SHA-256; if encoding does not succeed, it returns a
     * copy of rulesHash instead.
     */
    fun stateHash(): ByteArray =
        when (val encoded = DeterministicCbor.encode(toCbor())) {
            is ProtocolResult.Success -> DomainCrypto.sha256(encoded.value)
            else -> rulesHash.copyOf()
        }

    /** Mirrors red and green sides of the bout state when swapped. */
    fun inUniformSpace(swapped: Boolean): MatchBoutState {
        // Unswapped callers get this same instance back, not a copy.
        if (!swapped) return this
        // Swaps every paired red/green count and flips each stored corner with opponent().
        // matchId, rulesHash, period, winType and the boolean flags stay as they are.
        return copy(
            redScore = greenScore,
            greenScore = redScore,
            redPosition = greenPosition,
            greenPosition = redPosition,
            redCautions = greenCautions,
            greenCautions = redCautions,
            redStalling = greenStalling,
            greenStalling = redStalling,
            redTechPenalties = greenTechPenalties,
            greenTechPenalties = redTechPenalties,
            redUnsportsmanlike = greenUnsportsmanlike,
            greenUnsportsmanlike = redUnsportsmanlike,
            redTeamPointDeductions = greenTeamPointDeductions,
            greenTeamPointDeductions = redTeamPointDeductions,
            diskTossWinner = diskTossWinner?.opponent(),
            period2DeferredBy = period2DeferredBy?.opponent(),
            tiebreakerFirstChooser = tiebreakerFirstChooser?.opponent(),
            firstPointsScoredBy = firstPointsScoredBy?.opponent(),
            choicePendingFor = choicePendingFor?.opponent(),
            winner = winner?.opponent(),
            redTeamPointsEarned = greenTeamPointsEarned,
            greenTeamPointsEarned = redTeamPointsEarned
        )
    }
}
