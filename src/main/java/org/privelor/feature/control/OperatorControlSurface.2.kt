package org.privelor.feature.control

import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.SignedEvent
import org.privelor.core.rules.ChoiceDecision
import org.privelor.core.rules.NfhsMatchEngine
import org.privelor.core.rules.ScoringActionType
import org.privelor.core.rules.TimerKind
import org.privelor.core.rules.WrestlerCorner
import org.privelor.core.rules.WrestlerPosition

/**
 * Replays one journaled command onto the candidate engine and throws on any malformed field or
 * rejected transition. A recorded medical clock is restored before the command runs, so the
 * command sees the clock as it was when the command was journaled.
 */
internal fun replayMatchCommand(candidate: NfhsMatchEngine, event: SignedEvent) {
    (event.payload.find("medical_clock") as? CborValue.MapValue)?.let { clock ->
            val running = (clock.find("running") as? CborValue.BoolValue)?.value
                ?: error("Invalid medical clock running")
            val anchor = (clock.find("anchor_ns") as? CborValue.UIntValue)?.value?.toLong()
                ?: error("Invalid medical clock anchor_ns")
            val remaining = (clock.find("remaining_ms") as? CborValue.UIntValue)?.value?.toLong()
                ?: error("Invalid medical clock remaining_ms")
            val timerName = (clock.find("timer") as? CborValue.TextValue)?.value
                ?: error("Invalid medical clock timer")
            // The anchor must be non-negative and must not lie after the event's own monotonic
            // time.
            require(anchor in 0..event.monotonicTimeNs) { "Invalid medical clock anchor" }
            val timer = TimerKind.valueOf(timerName)
            // The restored clock must belong to the medical stoppage that the engine already shows
            // as active. Any other timer name is rejected.
            require(timer == candidate.currentProjection().activeMedical) {
                "Invalid medical clock timer kind"
            }
            candidate.restoreMedicalClock(timer, remaining, running, anchor).getOrThrow()
    }
    // Snapshot taken before the command so it can be undone afterwards.
    val engine = candidate.forkForCommand()
    // For a clock toggle, any clock_action other than START stops all clocks.
    when (event.eventType) {
        "MATCH_CONFIRM_RESULT" -> {
            // When the flag is absent, 0 is passed instead of the event time.
            val confirmAtEventTime =
                (event.payload.find("confirm_at_event_time") as? CborValue.BoolValue)?.value ?: false
            candidate.confirmLocalResult(
                if (confirmAtEventTime) event.monotonicTimeNs else 0L).getOrThrow()
        }
        "MATCH_SCORING_ACTION", "MATCH_SCORE_CORRECTION" -> {
            val autoStartClock =
                (event.payload.find("auto_start_clock") as? CborValue.BoolValue)?.value ?: false
            // The clock is started before the action is applied, so the action is scored against a
            // running clock.
            if (autoStartClock) candidate.startMatchClock(event.monotonicTimeNs, true).getOrThrow()
            val holdTechFall =
                (event.payload.find("hold_tech_fall") as? CborValue.BoolValue)?.value ?: true
            candidate.applyScoringAction(WrestlerCorner.valueOf(event.textArg("actor")),
                ScoringActionType.valueOf(event.textArg("action")),
                event.numberArg("manual_delta").toInt(), event.monotonicTimeNs, holdTechFall).getOrThrow()
        }
        "MATCH_PERIOD_CHOICE" -> candidate.applyPeriodChoice(
            WrestlerCorner.valueOf(event.textArg("chooser")),
            ChoiceDecision.valueOf(event.textArg("decision"))).getOrThrow()
        "MATCH_ADVANCE_PERIOD" -> candidate.advancePeriod(
            event.monotonicTimeNs, event.recordedRideout(candidate, event.monotonicTimeNs)).getOrThrow()
        "MATCH_DISK_TOSS" -> candidate.recordDiskToss(WrestlerCorner.valueOf(event.textArg("actor")))
        "MATCH_UNDO_LAST_ACTION" -> {
            val stopExpiredClock =
                (event.payload.find("stop_expired_clock") as? CborValue.BoolValue)?.value ?: false
            val freezeEndedClock =
                (event.payload.find("freeze_ended_clock") as? CborValue.BoolValue)?.value ?: false
            candidate.undoLastTransition(
                nowMonotonicNs = if (stopExpiredClock) event.monotonicTimeNs else null,
                freezeEndedClock = freezeEndedClock).getOrThrow()
        }
        "MATCH_CLOCK_TOGGLE" ->
            (if (event.textArg("clock_action") == "START") candidate.startMatchClock(event.monotonicTimeNs, true)
            else candidate.stopAllClocks(event.monotonicTimeNs)).getOrThrow()
        "MATCH_POSITION_CHANGE" -> candidate.setWrestlerPositions(
            WrestlerPosition.valueOf(event.textArg("red_position")),
            WrestlerPosition.valueOf(event.textArg("green_position")), true).getOrThrow()
        "MATCH_PERIOD_EXPIRED" -> check(candidate.checkPeriodExpiration(
            event.monotonicTimeNs, event.recordedRideout(candidate, event.monotonicTimeNs)))
        "MATCH_ENDING_ACTION" -> {
            val actor = WrestlerCorner.valueOf(event.textArg("actor"))
            when (val endingType = event.textArg("ending_type")) {
                "INJURY_DEFAULT" ->
                    candidate.recordInjuryDefault(actor, event.monotonicTimeNs).getOrThrow()
                "FALL" -> candidate.recordFall(
                    actor, event.numberArg("fall_time_ms"), event.monotonicTimeNs).getOrThrow()
                "FORFEIT", "MEDICAL_FORFEIT" -> candidate.recordForfeit(
                    actor, endingType == "MEDICAL_FORFEIT", event.monotonicTimeNs).getOrThrow()
                else -> error("Unknown match ending")
            }
        }
        "MATCH_FINALIZE_TECH_FALL" ->
            candidate.finalizePendingTechnicalFall(event.monotonicTimeNs).getOrThrow()
        "MATCH_CLOCK_CORRECTION" -> candidate.clockEngine().setMatchRemainingMs(
                event.numberArg("remaining_ms"), event.monotonicTimeNs).getOrThrow()
        "MATCH_MEDICAL_DECISION" -> {
            val timer = TimerKind.valueOf(event.textArg("timer"))
            (if (event.flagArg("start")) candidate.beginMedicalStoppage(
                    timer,
                    event.monotonicTimeNs,
                    event.flagArg("healthcare_present"),
                    event.flagArg("infraction_caused"),
                ) else candidate.finishMedicalStoppage(
                    timer, event.monotonicTimeNs, event.flagArg("can_continue"))).getOrThrow()
        }
        else -> error("Unsupported journal command: ${event.eventType}")
    }
    // An undo command records no undo entry of its own. Every other command stores the pre-command
    // fork as its undo point.
    if (event.eventType != "MATCH_UNDO_LAST_ACTION") {
        candidate.recordCommandUndoFrom(engine)
    }
}

// Infers which corner was awarded the riding-time point from the recorded public state.
private fun SignedEvent.recordedRideout(
    candidate: NfhsMatchEngine,
    nowMonotonicNs: Long,
): org.privelor.core.rules.WrestlerCorner? {
    val publicState = payload.find("public_state") as? CborValue.MapValue ?: return null
    // While the engine can still advance the period normally, no rideout is inferred from the
    // recorded state.
    if (candidate.canAdvancePeriod(nowMonotonicNs)) return null
    val ended = (publicState.find("bout_ended") as? CborValue.BoolValue)?.value ?: false
    val winType = (publicState.find("win_type") as? CborValue.TextValue)?.value
    // Only a bout that the recorded state shows as ended by decision can carry a rideout point.
    if (!ended || winType != "DEC") return null
    val winner = (publicState.find("winner_corner") as? CborValue.TextValue)?.value
    val recordedRedScore = (publicState.find("red_score") as? CborValue.UIntValue)?.value?.toInt()
        ?: return null
    val recordedGreenScore = (publicState.find("green_score") as? CborValue.UIntValue)?.value?.toInt()
        ?: return null
    val existing = candidate.currentBoutState()
    // A rideout point is inferred only when the winner's recorded score is exactly one above the
    // engine's and the loser's is unchanged. For example, engine 3–3 and recorded red 4, green 3
    // with RED winning gives RED.
    return when {
        winner == "RED" && recordedRedScore == existing.redScore + 1 &&
            recordedGreenScore == existing.greenScore ->
            org.privelor.core.rules.WrestlerCorner.RED
        winner == "GREEN" && recordedGreenScore == existing.greenScore + 1 &&
            recordedRedScore == existing.redScore ->
            org.privelor.core.rules.WrestlerCorner.GREEN
        else -> null
    }
}

/**
 * Throws if the key is missing or is not text.
 */
private fun SignedEvent.textArg(key: String): String =
    (payload.find(key) as CborValue.TextValue).value

/**
 * Accepts both unsigned and signed CBOR integers. Anything else, including a missing key, throws.
 */
private fun SignedEvent.numberArg(key: String): Long = when (val value = payload.find(key)) {
    is CborValue.UIntValue -> value.value.toLong()
    is CborValue.IntValue -> value.value
    else -> error("Missing number: $key")
}

/**
 * Throws if the key is missing or is not a boolean.
 */
private fun SignedEvent.flagArg(key: String): Boolean =
    (payload.find(key) as CborValue.BoolValue).value
