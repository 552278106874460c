/*
 * Builds read-only queries and display values from one snapshot of a mat's bout: scores, timers,
 * roster text and the operating mode. Clock helpers look up the match-period timer and measure it
 * at a caller-supplied monotonic nanosecond reading, so the same snapshot can be rendered at any
 * moment. The public scoreboard builder combines these helpers. When uniforms are swapped, it
 * moves the scoring state, names and teams into uniform corners. In practice mode it blanks event
 * details.
 */
package org.privelor.core.rules

/** Derived view of the bout state machine. */
data class MatchStateProjection(
    val matchId: String,
    val matNumber: Int,
    val boutNumberLabel: String,
    val weightClassLabel: String,
    val redAthleteDisplayName: String,
    val redTeamName: String,
    val greenAthleteDisplayName: String,
    val greenTeamName: String,
    val nextBoutSummary: String,
    val inTheHoleSummary: String = "",
    val sequence: Long,
    val boutStatus: BoutLifecycleStatus,
    val boutState: MatchBoutState,
    val timers: List<MonotonicTimerAnchor>,
    val periodHornTriggeredCount: Int,
    val lastActionDescription: String,
    val operatingMode: MatsideOperatingMode = MatsideOperatingMode.PRACTICE,
    val isPracticeMode: Boolean = operatingMode == MatsideOperatingMode.PRACTICE,
    val upcomingBouts: List<MatBoutAssignment> = emptyList(),
    val restartChoiceOverride: Boolean = false,
    val technicalFallPending: Boolean = false,
    val periodClockStarted: Boolean = false,
    /** Medical timer kind shown as the auxiliary timer; null when none is active. */
    val activeMedical: TimerKind? = null,
    /** Physical uniform colors swapped; the public scoreboard shows corners in uniform space. */
    val uniformColorsSwapped: Boolean = false,
) {
    /** Corner leading by at least [margin] points, or null. */
    fun technicalFallLeader(margin: Int = 15): WrestlerCorner? {
        // Below the margin there is no leader, so equal scores return null for any positive
        // margin; red 17 and green 2 give a difference of 15, which meets the default and returns
        // RED.
        if (kotlin.math.abs(boutState.redScore - boutState.greenScore) < margin) return null
        return if (boutState.redScore > boutState.greenScore) {
            WrestlerCorner.RED
        } else {
            WrestlerCorner.GREEN
        }
    }

    /**
     * Throws if no MATCH_PERIOD timer is present, so every projection must carry one.
     */
    fun matchRemainingMsAt(nowMonotonicNs: Long): Long =
        timers.first { it.kind == TimerKind.MATCH_PERIOD }.remainingMsAt(nowMonotonicNs)

    /**
     * This is worked out again on each read from the period timer, not stored.
     */
    val isMatchClockRunning: Boolean get() =
        timers.first { it.kind == TimerKind.MATCH_PERIOD }.running

    /** The active medical timer, or else the first running non-period timer; null once the bout has ended. */
    fun activeAuxiliaryTimer(): MonotonicTimerAnchor? {
        if (boutState.boutEnded) return null
        // While a medical timer is marked active, only that kind is matched, whether or not it is
        // running; otherwise list order picks the first running non-period timer.
        return timers.firstOrNull { timer ->
            if (activeMedical != null) {
                timer.kind == activeMedical
            } else {
                timer.kind != TimerKind.MATCH_PERIOD && timer.running
            }
        }
    }

    fun formatMatchClockAt(nowMonotonicNs: Long): String {
        val totalMs = matchRemainingMsAt(nowMonotonicNs)
        // Under one minute, tenths are shown and truncated: 9_450 ms gives "9.4".
        if (totalMs < 60_000L) {
            return "${totalMs / 1_000}.${(totalMs % 1_000) / 100}"
        }
        // From one minute up, whole seconds are truncated: 125_900 ms gives 2 minutes and 5
        // seconds, "2:05".
        val minutes = totalMs / 60_000L
        val seconds = (totalMs % 60_000L) / 1_000L
        return "%d:%02d".format(minutes, seconds)
    }

    /** Dedicated public-scoreboard view model — pure projection, never writes scoring state. */
    fun toPublicScoreboardViewModel(nowMonotonicNs: Long): PublicScoreboardViewModel {
        val aux = activeAuxiliaryTimer()
        val auxRemainingMs = aux?.remainingMsAt(nowMonotonicNs) ?: 0L
        // Scores, positions, cautions, stalling and winner are taken from this converted state,
        // and names and teams below are swapped the same way, so every corner's values stay
        // together.
        val visualState = boutState.inUniformSpace(uniformColorsSwapped)
        val redName = if (uniformColorsSwapped) greenAthleteDisplayName else redAthleteDisplayName
        val greenName = if (uniformColorsSwapped) redAthleteDisplayName else greenAthleteDisplayName
        val redTeamOut = if (uniformColorsSwapped) greenTeamName else redTeamName
        val greenTeamOut = if (uniformColorsSwapped) redTeamName else greenTeamName
        return PublicScoreboardViewModel(
            matNumber = matNumber,
            boutNumberLabel = if (isPracticeMode) "" else boutNumberLabel,
            weightClassLabel = if (isPracticeMode) "" else weightClassLabel,
            redDisplayName = WrestlerCorner.resolveUniformDisplayName(redName, WrestlerCorner.RED, isPracticeMode),
            redTeamName = if (isPracticeMode) "" else redTeamOut,
            redScore = visualState.redScore,
            redPosition = visualState.redPosition,
            redCautions = visualState.redCautions,
            redStalling = visualState.redStalling,
            greenDisplayName = WrestlerCorner.resolveUniformDisplayName(greenName, WrestlerCorner.GREEN, isPracticeMode),
            greenTeamName = if (isPracticeMode) "" else greenTeamOut,
            greenScore = visualState.greenScore,
            greenPosition = visualState.greenPosition,
            greenCautions = visualState.greenCautions,
            greenStalling = visualState.greenStalling,
            periodLabel = boutState.period.displayLabel,
            formattedMatchClock = formatMatchClockAt(nowMonotonicNs),
            matchRemainingMs = matchRemainingMsAt(nowMonotonicNs),
            matchClockRunning = isMatchClockRunning,
            activeAuxiliaryTimerLabel = aux?.kind?.forUniform(uniformColorsSwapped)?.shortLabel,
            auxiliaryRemainingMs = auxRemainingMs,
            boutEnded = boutState.boutEnded,
            winner = visualState.winner,
            winType = boutState.winType,
            nextBoutSummary = if (isPracticeMode) "" else nextBoutSummary,
            inTheHoleSummary = if (isPracticeMode) "" else inTheHoleSummary,
            isPracticeMode = isPracticeMode,
            upcomingBouts = if (isPracticeMode) emptyList() else upcomingBouts,
            auxiliaryClockRunning = aux != null && aux.running && auxRemainingMs > 0L,
            auxiliaryTimeNeedsReview = aux?.medicalRecovery == MedicalRecoveryState.REVIEW,
        )
    }
}
