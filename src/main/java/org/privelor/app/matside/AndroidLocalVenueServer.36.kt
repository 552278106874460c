package org.privelor.app.matside

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.privelor.core.rules.MatBoutAssignment
import org.privelor.core.rules.MatchPeriod
import org.privelor.core.rules.PublicAllMatsScoreboardViewModel
import org.privelor.core.rules.PublicScoreboardViewModel
import org.privelor.core.rules.RulesBundle
import org.privelor.core.rules.WinType
import org.privelor.core.rules.WrestlerCorner
import org.privelor.core.rules.WrestlerPosition

class AndroidLocalVenueServer : AutoCloseable {
    companion object {
        /**
         * Synthesize a [PublicScoreboardViewModel] for [matNumber] from the
         * projected JSON of its current bout.
         *
         * With no current bout, a "READY" placeholder showing the full
         * period-1 clock is returned instead.
         */
        fun synthesizeMatViewModelFromBoutJson(
            matNumber: Int,
            currentBout: JsonObject?,
            athletesById: Map<String, JsonObject>,
            allBouts: List<JsonObject>,
            nextBoutSummary: String,
            inTheHoleSummary: String,
            upcomingBouts: List<MatBoutAssignment>,
            nowMonotonicNs: Long,
            clockTrackers: MutableMap<String, BoutClockInterpolator>,
            defaultPeriod1DurationMs: Long,
        ): PublicScoreboardViewModel {
            // No current bout on this mat: show the placeholder rather than
            // any previous bout.
            if (currentBout == null) {
                return PublicScoreboardViewModel(
                    matNumber,
                    "--",
                    "READY",
                    "MAT $matNumber RED",
                    "",
                    0,
                    WrestlerPosition.NEUTRAL,
                    0,
                    0,
                    "MAT $matNumber GREEN",
                    "",
                    0,
                    WrestlerPosition.NEUTRAL,
                    0,
                    0,
                    MatchPeriod.PERIOD_1.displayLabel,
                    PublicAllMatsScoreboardViewModel.formatClockMs(defaultPeriod1DurationMs),
                    defaultPeriod1DurationMs,
                    false,
                    null,
                    0L,
                    false,
                    null,
                    WinType.IN_PROGRESS,
                    nextBoutSummary,
                    inTheHoleSummary,
                    false,
                    upcomingBouts,
                )
            }

            val boutId = currentBout.string("match_id")
            val redAthleteId = currentBout.string("red_athlete_id")
            val greenAthleteId = currentBout.string("green_athlete_id")

            val redSlotLabel = resolveBoutSlotAthleteLabel(currentBout, true, athletesById, allBouts)
            val redAthleteName = redSlotLabel.first
            val redTeamLabel = redSlotLabel.second

            val greenSlotLabel = resolveBoutSlotAthleteLabel(currentBout, false, athletesById, allBouts)
            val greenAthleteName = greenSlotLabel.first
            val greenTeamLabel = greenSlotLabel.second

            // Time Interpolation bridging
            val projectedRemainingMs = currentBout.long_("clock_remaining_ms")
            // A bout that is running, final (lifecycle 5 or more) or has time left shows its
            // projected time, with negatives floored to 0. Only an idle bout at 0 shows the full
            // period-1 time. For example, 0 ms remaining, lifecycle 3 and a stopped clock give
            // defaultPeriod1DurationMs.
            val effectivePeriod1DurationMs = if (
                projectedRemainingMs > 0 ||
                currentBout.long_("lifecycle") >= 5 ||
                currentBout.bool("clock_running")
            ) {
                projectedRemainingMs.coerceAtLeast(0L)
            } else {
                defaultPeriod1DurationMs
            }
            val clockRunning = currentBout.bool("clock_running")
            // A period number below 1 becomes 1, and a code with no MatchPeriod entry falls back
            // to PERIOD_1.
            val periodNumber = currentBout.long_("period_number").toInt().coerceAtLeast(1)
            val matchPeriod = MatchPeriod.entries.find { it.code == periodNumber } ?: MatchPeriod.PERIOD_1

            // Initialize or update clock interpolator (includes currentPeriod tracking to reset on period jumps)
            val interpolator = clockTrackers.getOrPut(boutId) {
                BoutClockInterpolator(effectivePeriod1DurationMs, clockRunning, periodNumber, nowMonotonicNs)
            }

            // Reset interpolator under a new monotonic timebase if the projected remaining time jumps,
            // if the running state flips, or if the period code jumps.
            if (interpolator.snapshotRemainingMs != effectivePeriod1DurationMs || interpolator.clockRunning != clockRunning || interpolator.periodNumber != periodNumber) {
                // The interpolator keeps its original timebase while the projection repeats the
                // same snapshot, so the clock keeps counting between updates. Any change in
                // remaining time, running state or period starts a new baseline at nowMonotonicNs.
                clockTrackers[boutId] = BoutClockInterpolator(effectivePeriod1DurationMs, clockRunning, periodNumber, nowMonotonicNs)
            }

            // The entry always exists here, inserted by getOrPut or replaced just above.
            val currentInterpActiveState = clockTrackers[boutId]!!
            val interpolatedMs = currentInterpActiveState.remainingMsAt(nowMonotonicNs)
            val clockLabel = PublicAllMatsScoreboardViewModel.formatClockMs(interpolatedMs)

            // A missing lifecycle defaults to 3, which keeps the bout non-final.
            val lifecycle = currentBout.optLong("lifecycle", 3L)
            val isFinalBout = lifecycle >= 5L

            // Winner/Loser finishing labels
            val winnerAthleteId = currentBout.optString("winner_athlete_id")
            // An explicit winner id takes precedence, and blank ids never match. Scores decide the
            // winner only once the bout is final, and a tie leaves no winner.
            val winnerCorner = when {
                winnerAthleteId.isNotBlank() && winnerAthleteId == redAthleteId -> WrestlerCorner.RED
                winnerAthleteId.isNotBlank() && winnerAthleteId == greenAthleteId -> WrestlerCorner.GREEN
                isFinalBout && currentBout.optLong("red_score") > currentBout.optLong("green_score") -> WrestlerCorner.RED
                isFinalBout && currentBout.optLong("green_score") > currentBout.optLong("red_score") -> WrestlerCorner.GREEN
                else -> null
            }

            val winTypeCode = currentBout.optString("win_type")
            // The win type matches either the enum name or its display label, ignoring case.
            // Without a match, a final bout with a known winner counts as DECISION and anything
            // else stays IN_PROGRESS.
            val winTypeEnum = WinType.entries.find { it.name.equals(winTypeCode, ignoreCase = true) || it.displayLabel.equals(winTypeCode, ignoreCase = true) } ?: if (isFinalBout && winnerCorner != null) WinType.DECISION else WinType.IN_PROGRESS

            val boutNumberValue = currentBout.long_("bout_number")
            return PublicScoreboardViewModel(
                matNumber,
                if (boutNumberValue > 0) boutNumberValue.toString() else boutId,
                boutWeightClassLabel(currentBout),
                redAthleteName.ifBlank { "RED" },
                redTeamLabel,
                currentBout.long_("red_score").toInt(),
                WrestlerPosition.NEUTRAL,
                0,
                0,
                greenAthleteName.ifBlank { "GREEN" },
                greenTeamLabel,
                currentBout.long_("green_score").toInt(),
                WrestlerPosition.NEUTRAL,
                0,
                0,
                matchPeriod.displayLabel,
                clockLabel,
                interpolatedMs,
                clockRunning && !isFinalBout && interpolatedMs > 0,
                null,
                0L,
                isFinalBout,
                winnerCorner,
                winTypeEnum,
                nextBoutSummary,
                inTheHoleSummary,
                false,
                upcomingBouts,
            )
        }

        /**
         * Parse the latest projection JSON into the view model for [matNumber]
         * (clamped to 1..20). Returns null when the JSON is blank or cannot be
         * parsed.
         *
         * The current bout, the on-deck and in-the-hole bouts and the period-1
         * duration are resolved here and handed to
         * [synthesizeMatViewModelFromBoutJson].
         */
        fun parseProjectionToSingleMatViewModel(
            projectionJson: String,
            matNumber: Int,
            nowMonotonicNs: Long,
            clockTrackers: MutableMap<String, BoutClockInterpolator>,
        ): PublicScoreboardViewModel? {
            if (projectionJson.isBlank()) return null
            // Malformed JSON yields null instead of throwing.
            val root = runCatching { parse(projectionJson) }.getOrNull() ?: return null
            // Out-of-range mats are clamped, for example 0 becomes 1 and 25 becomes 20. The
            // clamped value is also the mat number that is displayed.
            val matId = matNumber.coerceIn(1, 20)
            // With duplicate athlete ids, the last object in the array wins.
            val athletes = root.array("athletes").map { it.jsonObject }.associateBy { it.string("athlete_id") }
            val bouts = root.array("bouts").map { it.jsonObject }
            // Bye bouts are dropped before ordering, so they never become current, on deck or in
            // the hole.
            val boutsOnMat = bouts
                .filter { it.long_("assigned_mat_id").toInt() == matId && !isEffectiveByeBout(it, bouts) }
                .sortedBy { it.long_("bout_number") }

            // Only bouts with lifecycle below 6 are still candidates for the upcoming queue.
            val scheduledUpcoming = orderUpcomingBouts(
                boutsOnMat.filter { it.long_("lifecycle") < 6L },
            )

            // Current bout: prefer one with lifecycle 4 or 5 or a running clock,
            // then the first scheduled upcoming bout, finally the last bout on the mat.
            val currentBout = boutsOnMat.firstOrNull { lc ->
                lc.long_("lifecycle") in 4L..5L || lc.bool("clock_running")
            } ?: scheduledUpcoming.firstOrNull()
                ?: boutsOnMat.lastOrNull()

            val currentBoutId = currentBout?.string("match_id").orEmpty()
            // The current bout is removed so it is not also listed as on deck.
            val upcomingFiltered = scheduledUpcoming.filter { bout ->
                bout.string("match_id") != currentBoutId
            }

            // Compute upcoming bout assignment list
            val upcomingAssignments = upcomingFiltered.take(2).map { toMatBoutAssignment(it, athletes, bouts) }

            // Compute on deck and in hole summaries
            val onDeckBout = upcomingFiltered.getOrNull(0)
            val upcomingOnDeck = onDeckBout?.let { formatBoutSummary("On Deck", it, athletes, bouts) }.orEmpty()

            val inHoleBout = upcomingFiltered.getOrNull(1)
            val upcomingInHole = inHoleBout?.let { formatBoutSummary("In Hole", it, athletes, bouts) }.orEmpty()

            // Determine Period-1 duration
            val rulesVersion = root.string("rules_version")
            // A blank rules version falls back to this ruleset id so a period-1 duration is always
            // available.
            val resolvedRulesVersion = if (rulesVersion.isBlank()) "NFHS-2026-27-v1" else rulesVersion
            val period1DurationMs = RulesBundle.forRulesetId(resolvedRulesVersion)
                .period1DurationMs

            return synthesizeMatViewModelFromBoutJson(
                matNumber = matId,
                currentBout = currentBout,
                athletesById = athletes,
                allBouts = bouts,
                nextBoutSummary = upcomingOnDeck,
                inTheHoleSummary = upcomingInHole,
                upcomingBouts = upcomingAssignments,
                nowMonotonicNs = nowMonotonicNs,
                clockTrackers = clockTrackers,
                defaultPeriod1DurationMs = period1DurationMs,
            )
        }
    }
}
