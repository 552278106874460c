/*
 * Takes operator commands for one bout and turns each into a journaled event. Each command is
 * checked against the live NfhsMatchEngine, applied to a forked copy, written to
 * DurableEventJournal with a snapshot of the fork's public state, and only then adopted as
 * committed state. Every submit method builds a CBOR payload and passes it, with an apply lambda,
 * to commitAndApply, which does the authorize, fork, commit and adopt steps.
 * recoverCommittedJournal rebuilds a fresh engine by feeding seed events and journaled events
 * through replayMatchCommand, whose branches mirror the submit methods, so payload keys written on
 * submit must match the keys read on replay. The public methods share appliedCommandIds and
 * uncommittedErrorBanner and are @Synchronized on the surface; commitAndApply also locks
 * matchEngine.
 */
package org.privelor.feature.control

import java.util.UUID

import org.privelor.core.journal.DurableEventJournal
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.ErrorCode
import org.privelor.core.protocol.ProtocolResult
import org.privelor.core.protocol.SignedEvent
import org.privelor.core.rules.BoutLifecycleStatus
import org.privelor.core.rules.ChoiceDecision
import org.privelor.core.rules.MatchStateProjection
import org.privelor.core.rules.MatsideOperatingMode
import org.privelor.core.rules.MedicalRecoveryState
import org.privelor.core.rules.NfhsMatchEngine
import org.privelor.core.rules.ScoringActionType
import org.privelor.core.rules.TimerKind
import org.privelor.core.rules.WinType
import org.privelor.core.rules.WrestlerCorner
import org.privelor.core.rules.WrestlerPosition

/**
 * tournamentId, authorityEpoch, assignmentRevision and requiredControlHead are passed unchanged
 * into every journal commit, and recovery also compares tournamentId against each stored event.
 * seedEvents are replayed ahead of the journal's own events. authorizeCommand receives the event
 * type and the audit time and refuses a command by throwing; the default lambda accepts
 * everything.
 */
class OperatorControlSurface(
    val matchEngine: NfhsMatchEngine,
    val journal: DurableEventJournal,
    val tournamentId: String = "TOURN-PRIVELOR-V41",
    val authorityEpoch: Long = 1,
    val assignmentRevision: Long = 1,
    val requiredControlHead: ByteArray = ByteArray(32),
    val seedEvents: List<SignedEvent> = emptyList(),
    private val authorizeCommand: (String, Long) -> Unit = { _, _ -> },
) {
    // Command IDs whose effect is already in matchEngine. A repeated ID is treated as a retry: the
    // command is not applied again and is journaled at the current head sequence. The set lives
    // only in memory and is rebuilt from committed events by recoverCommittedJournal.
    private val appliedCommandIds = HashSet<String>()
    // Set when a commit fails with DISK_FULL_OR_FLUSH_FAILURE, or when a medical checkpoint cannot
    // be saved. Any successful commit clears it, while a successful checkpoint clears only the
    // checkpoint's own message.
    var uncommittedErrorBanner: String? = null
        private set

    @Synchronized
    fun submitOrdinaryScoringTap(
        commandId: String,
        actor: WrestlerCorner,
        action: ScoringActionType,
        monotonicTimeNs: Long,
        auditTimeMs: Long,
        autoStartClockIfUnstarted: Boolean = false,
    ): ProtocolResult<CommittedControlOutcome> {
        // Checked against the live engine rather than a fork, so a bout that has already ended is
        // refused before any payload is built or any authorization is asked.
        if (matchEngine.currentBoutState().boutEnded) {
            return ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "Cannot score ordinary tap after bout ended")
        }
        val projection = matchEngine.currentProjection()
        // Actions with codes 1 to 7 are refused while the start position is unresolved or an
        // auxiliary timer is active. Any other action code passes this guard, and the engine alone
        // decides whether to accept it.
        if (action.code in 1..7 && (
                !projection.boutState.hasResolvedStartPosition() ||
                    projection.activeAuxiliaryTimer() != null
                )
        ) {
            return ProtocolResult.fail(
                ErrorCode.INVALID_ARGUMENT,
                "Resolve the restart choice or medical stoppage before scoring",
            )
        }
        // The clock auto-start is decided before the commit so the journaled
        // payload records it.
        val clockAutoStartDecision = autoStartClockIfUnstarted &&
            action == ScoringActionType.TAKEDOWN_3 &&
            matchEngine.canAutoStartClockOnTakedown(monotonicTimeNs)
        // For an ordinary tap, hold_tech_fall is always true and manual_delta is always 0.
        // auto_start_clock is written only when it is true, and replay reads a missing key as
        // false and a missing hold_tech_fall as true.
        val payload = CborValue.makeMap(
            buildList {
                add("action" to CborValue.makeText(action.name))
                add("actor" to CborValue.makeText(actor.name))
                add("hold_tech_fall" to CborValue.makeBool(true))
                add("manual_delta" to CborValue.makeInt(0))
                if (clockAutoStartDecision) {
                    add("auto_start_clock" to CborValue.makeBool(true))
                }
            },
        )
        // Both the clock start and the score run on the fork. If either one fails, the lambda
        // returns before anything reaches the journal, so neither the live engine nor the journal
        // changes.
        return commitAndApply(commandId, "MATCH_SCORING_ACTION", monotonicTimeNs, auditTimeMs, payload) { engine ->
            if (clockAutoStartDecision) {
                // Start the match clock in the same command as the scoring
                // action, so one journal event captures both.
                val started = engine.startMatchClock(monotonicTimeNs)
                if (started is ProtocolResult.Failure) {
                    return@commitAndApply started
                }
            }
            // The 0 delta and the final true mirror the manual_delta and hold_tech_fall values in
            // the payload, so the replay of this event calls applyScoringAction with the same
            // arguments.
            val scored = engine.applyScoringAction(actor, action, 0, monotonicTimeNs, true)
            if (scored is ProtocolResult.Failure) {
                return@commitAndApply scored
            }
            ProtocolResult.ok(engine.currentProjection())
        }
    }

    // Unlike a match ending, a correction needs only the confirmation flag and not a reason. A
    // blank reason is replaced with default text before it is journaled.
    @Synchronized
    fun submitConfirmedScoreCorrection(
        commandId: String,
        actor: WrestlerCorner,
        manualDelta: Int,
        confirmation: DeliberateConfirmationToken,
        monotonicTimeNs: Long,
        auditTimeMs: Long,
    ): ProtocolResult<CommittedControlOutcome> {
        if (!confirmation.confirmedByOperator) {
            return ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "Score correction requires deliberate confirmation (REQ-UX-02)")
        }
        if (matchEngine.currentBoutState().boutEnded) {
            return ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "Undo the bout ending before adjusting the score")
        }
        // The delta goes through makeInt rather than makeUInt, so negative corrections such as -2
        // survive the round trip; numberArg reads IntValue back on replay. The current and
        // proposed summaries are journaled, but replayMatchCommand never reads them.
        val payload = CborValue.makeMap(
            listOf(
                "action" to CborValue.makeText("CORRECT_SCORE_ADJUSTMENT"),
                "actor" to CborValue.makeText(actor.name),
                "current_summary" to CborValue.makeText(confirmation.currentSummary),
                "hold_tech_fall" to CborValue.makeBool(true),
                "manual_delta" to CborValue.makeInt(manualDelta.toLong()),
                "proposed_summary" to CborValue.makeText(confirmation.proposedSummary),
                "reason" to CborValue.makeText(confirmation.operatorReason.ifBlank { "Scorekeeper adjustment" }),
            ),
        )
        // The correction replays through the same scoring branch as an ordinary tap, as
        // CORRECT_SCORE_ADJUSTMENT carrying the operator's manual delta.
        return commitAndApply(commandId, "MATCH_SCORE_CORRECTION", monotonicTimeNs, auditTimeMs, payload) { engine ->
            val corrected = engine.applyScoringAction(
                actor,
                ScoringActionType.CORRECT_SCORE_ADJUSTMENT,
                manualDelta,
                monotonicTimeNs,
                true,
            )
            if (corrected is ProtocolResult.Failure) {
                return@commitAndApply corrected
            }
            ProtocolResult.ok(engine.currentProjection())
        }
    }

    // A match ending needs both the confirmation flag and a non-blank reason. An unknown ending
    // type passes these checks and is refused only inside the apply lambda, which still happens
    // before anything is journaled.
    @Synchronized
    fun submitConfirmedMatchEndingAction(
        commandId: String,
        winnerOrActor: WrestlerCorner,
        endingType: String,
        fallTimeMs: Long = 0,
        confirmation: DeliberateConfirmationToken,
        monotonicTimeNs: Long,
        auditTimeMs: Long,
    ): ProtocolResult<CommittedControlOutcome> {
        if (!confirmation.confirmedByOperator || confirmation.operatorReason.isBlank()) {
            return ProtocolResult.fail(
                ErrorCode.INVALID_ARGUMENT,
                "Match-ending action requires deliberate operator confirmation and reason (REQ-UX-02)",
            )
        }
        if (matchEngine.currentBoutState().boutEnded) {
            return ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "Bout has already ended")
        }
        // fall_time_ms is always written, even for endings other than a fall where it defaults to
        // 0. On replay it is read only for FALL.
        val payload = CborValue.makeMap(
            listOf(
                "actor" to CborValue.makeText(winnerOrActor.name),
                "current_summary" to CborValue.makeText(confirmation.currentSummary),
                "ending_type" to CborValue.makeText(endingType),
                "fall_time_ms" to CborValue.makeUInt(fallTimeMs),
                "proposed_summary" to CborValue.makeText(confirmation.proposedSummary),
                "reason" to CborValue.makeText(confirmation.operatorReason),
            ),
        )
        // The ending type decides the engine call. FORFEIT and MEDICAL_FORFEIT differ only in the
        // boolean passed to recordForfeit, and replayMatchCommand maps these names to the same
        // calls.
        return commitAndApply(commandId, "MATCH_ENDING_ACTION", monotonicTimeNs, auditTimeMs, payload) { engine ->
            val result = when (endingType) {
                "FALL" -> engine.recordFall(winnerOrActor, fallTimeMs, monotonicTimeNs)
                "INJURY_DEFAULT" -> engine.recordInjuryDefault(winnerOrActor, monotonicTimeNs)
                "FORFEIT" -> engine.recordForfeit(winnerOrActor, false, monotonicTimeNs)
                "MEDICAL_FORFEIT" -> engine.recordForfeit(winnerOrActor, true, monotonicTimeNs)
                else -> return@commitAndApply ProtocolResult.fail(
                    ErrorCode.INVALID_ARGUMENT,
                    "Unknown match ending type: $endingType",
                )
            }
            if (result is ProtocolResult.Failure) {
                return@commitAndApply result
            }
            ProtocolResult.ok(engine.currentProjection())
        }
    }

    // No checks are made here. The payload is empty, and whether a technical fall is pending is
    // left to the engine on the fork; replay calls the same method with the event's monotonic
    // time.
    @Synchronized
    fun submitFinalizeTechnicalFall(
        commandId: String,
        now: Long,
        wall: Long,
    ): ProtocolResult<CommittedControlOutcome> =
        commitAndApply(
            commandId,
            "MATCH_FINALIZE_TECH_FALL",
            now,
            wall,
            CborValue.makeMap(emptyList()),
        ) { engine -> engine.finalizePendingTechnicalFall(now) }

    // --- Public clock control methods ---

    @Synchronized
    fun submitToggleClock(
        commandId: String,
        monotonicTimeNs: Long,
        auditTimeMs: Long,
    ): ProtocolResult<CommittedControlOutcome> {
        // The clock state is read from the live engine before the commit, so the payload records
        // the direction of the toggle. The live path calls toggleMatchClock, but replay uses
        // clock_action to choose between startMatchClock and stopAllClocks. remaining_ms is
        // journaled but not read by replay.
        val wasRunning = matchEngine.clockEngine().isRunning(TimerKind.MATCH_PERIOD)
        val payload = CborValue.makeMap(
            listOf(
                "clock_action" to CborValue.makeText(if (wasRunning) "STOP" else "START"),
                "remaining_ms" to CborValue.makeUInt(
                    matchEngine.clockEngine().remainingMs(TimerKind.MATCH_PERIOD, monotonicTimeNs),
                ),
            ),
        )
        return commitAndApply(commandId, "MATCH_CLOCK_TOGGLE", monotonicTimeNs, auditTimeMs, payload) { engine ->
            engine.toggleMatchClock(monotonicTimeNs)
        }
    }

    @Synchronized
    fun submitPeriodChoice(
        commandId: String,
        chooser: WrestlerCorner,
        decision: ChoiceDecision,
        monotonicTimeNs: Long,
        auditTimeMs: Long,
    ): ProtocolResult<CommittedControlOutcome> {
        // A position choice is accepted only while a choice is pending and the match clock is
        // stopped. Both are checked on the live engine before the payload is built.
        if (matchEngine.currentBoutState().choicePendingFor == null ||
            matchEngine.currentProjection().isMatchClockRunning
        ) {
            return ProtocolResult.fail(
                ErrorCode.INVALID_ARGUMENT,
                "Position choice requires a pending choice and a stopped clock",
            )
        }
        val payload = CborValue.makeMap(
            listOf(
                "chooser" to CborValue.makeText(chooser.name),
                "decision" to CborValue.makeText(decision.name),
            ),
        )
        // Only the choice itself is applied on the fork. The projection it returns is discarded in
        // favour of a fresh currentProjection taken after the choice.
        return commitAndApply(commandId, "MATCH_PERIOD_CHOICE", monotonicTimeNs, auditTimeMs, payload) { engine ->
            val chosen = engine.applyPeriodChoice(chooser, decision)
            if (chosen is ProtocolResult.Failure) {
                return@commitAndApply chosen
            }
            ProtocolResult.ok(engine.currentProjection())
        }
    }

    // A period advance can produce two journal events. If the clock is running and the advance
    // would really change the period, a separate MATCH_CLOCK_TOGGLE stop is committed first, and
    // then the advance itself is committed.
    @Synchronized
    fun submitAdvancePeriod(
        commandId: String,
        monotonicTimeNs: Long,
        auditTimeMs: Long,
    ): ProtocolResult<CommittedControlOutcome> {
        // Advances the period on the given engine once the start position is resolved.
        fun advance(engine: NfhsMatchEngine): ProtocolResult<MatchStateProjection> {
            // The same local function serves both the dry run on a throwaway fork and the real
            // apply inside commitAndApply, so both enforce the same start-position rule.
            if (!engine.currentBoutState().hasResolvedStartPosition()) {
                return ProtocolResult.fail(
                    ErrorCode.INVALID_ARGUMENT,
                    "Resolve the start position before you advance the period",
                )
            }
            val advanced = engine.advancePeriod(monotonicTimeNs)
            if (advanced is ProtocolResult.Failure) {
                return advanced
            }
            return ProtocolResult.ok(engine.currentProjection())
        }

        // This is the only submit method that refuses a blank command ID before committing.
        if (commandId.isBlank()) {
            return ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "Enter a command ID.")
        }
        val projection = matchEngine.currentProjection()
        if (projection.boutState.boutEnded) {
            return ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "Cannot advance period after bout ended")
        }
        // An active auxiliary timer blocks the advance even when the clock is stopped.
        if (projection.activeAuxiliaryTimer() != null) {
            return ProtocolResult.fail(
                ErrorCode.INVALID_ARGUMENT,
                "Resolve the active medical timeout before advancing",
            )
        }
        val oldPeriod = projection.boutState.period
        // A retry skips the dry run and the clock stop, because the first attempt already
        // journaled them.
        val retryingSameCommandId = commandId in appliedCommandIds
        // Dry run: with the clock running, the advance is tried on a fork to learn whether the
        // period would change, without touching the live engine.
        if (projection.isMatchClockRunning && !retryingSameCommandId) {
            // Dry-run the advance on a fork; if the period would change, stop the running clock first.
            val preview = advance(matchEngine.forkForCommand())
            if (preview is ProtocolResult.Failure) {
                return preview
            }
            // For example, if the live period is P1 and the preview reports P2, the clock is
            // stopped first. If the preview reports P1 again, no stop is journaled.
            if (preview.getOrThrow().boutState.period != oldPeriod) {
                try {
                    // Authorization is checked under the advance's event type before the stop
                    // toggle is journaled, so a refused advance does not leave a stray clock stop
                    // behind. commitAndApply checks authorization again later.
                    authorizeCommand("MATCH_ADVANCE_PERIOD", auditTimeMs)
                } catch (error: Exception) {
                    return ProtocolResult.fail(
                        ErrorCode.INVALID_ARGUMENT,
                        error.message ?: "Mat authorization required",
                    )
                }
                // Java monitors are reentrant, so this nested @Synchronized call on the same
                // thread does not block. The stop gets its own random command ID and remains
                // committed even if the advance commit below then fails.
                val toggled = submitToggleClock(UUID.randomUUID().toString(), monotonicTimeNs, auditTimeMs)
                if (toggled is ProtocolResult.Failure) {
                    return toggled
                }
            }
        }
        // from_period is journaled but not read on replay. There the advance takes its riding-time
        // point from public_state through recordedRideout instead.
        val payload = CborValue.makeMap(
            listOf(
                "from_period" to CborValue.makeText(oldPeriod.name),
            ),
        )
        // ::advance passes the local function itself as the apply step, so the engine performs the
        // same check-then-advance inside the commit.
        return commitAndApply(commandId, "MATCH_ADVANCE_PERIOD", monotonicTimeNs, auditTimeMs, payload, ::advance)
    }

    /** Saves the active medical timer's remaining time to the journal; a failed
     *  save shows an error banner, which a later successful save clears. */
    @Synchronized
    fun checkpointMedicalClock(nowNs: Long) {
        val projection = matchEngine.currentProjection()
        // Nothing is saved when no medical timer is active, when the bout has ended, or when the
        // projection holds no timer entry for the active medical kind.
        val activeMedical = projection.activeMedical ?: return
        if (projection.boutState.boutEnded) {
            return
        }
        val anchor = projection.timers.firstOrNull { it.kind == activeMedical } ?: return
        // A running timer is always saved. A paused timer is saved only once its recovery state is
        // VERIFIED.
        if (!anchor.running && anchor.medicalRecovery != MedicalRecoveryState.VERIFIED) {
            return
        }
        // The remaining time comes from the live clock engine at nowNs, not from the anchor value
        // stored in the projection.
        val remainingMs = matchEngine.clockEngine().remainingMs(activeMedical, nowNs)
        val result = journal.saveMedicalCheckpoint(projection.matchId, activeMedical.name, remainingMs)
        if (result.isOk()) {
            // Only the checkpoint's own message is cleared, so a banner left by a failed disk
            // commit stays visible.
            if (uncommittedErrorBanner == MEDICAL_CHECKPOINT_ERROR) {
                uncommittedErrorBanner = null
            }
        } else {
            uncommittedErrorBanner = MEDICAL_CHECKPOINT_ERROR
        }
    }

    /**
     * Resumes a paused medical timeout from its verified remaining time.
     */
    @Synchronized
    fun resumeMedicalTimeout(kind: TimerKind, nowNs: Long, auditTimeMs: Long): ProtocolResult<MatchStateProjection> {
        // Authorization uses the MATCH_MEDICAL_DECISION event type, but the resume itself is not
        // journaled. It goes straight to the live engine, without a fork or a commit.
        try {
            authorizeCommand("MATCH_MEDICAL_DECISION", auditTimeMs)
        } catch (error: Exception) {
            return ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, error.message ?: "Mat authorization required")
        }
        val projection = matchEngine.currentProjection()
        val anchor = projection.timers.firstOrNull { it.kind == kind }
        // Resuming is allowed only for the active medical kind, in a bout that has not ended,
        // whose timer entry is paused, VERIFIED and holds a positive remaining time; zero or
        // negative remaining time is refused.
        if (projection.boutState.boutEnded ||
            projection.activeMedical != kind ||
            anchor == null ||
            anchor.running ||
            anchor.medicalRecovery != MedicalRecoveryState.VERIFIED ||
            anchor.remainingAtAnchorMs <= 0L
        ) {
            return ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "The timeout has no verified time to resume.")
        }
        // The verified remaining time is restored with running set to true and nowNs as the
        // anchor. This matches the argument order that replayMatchCommand uses for
        // restoreMedicalClock.
        return matchEngine.restoreMedicalClock(
            kind,
            anchor.remainingAtAnchorMs,
            true,
            nowNs,
        )
    }

    // Shared commit path. It authorizes the command, applies it to a fork unless this is a retry,
    // builds the journal payload, commits it, and adopts the fork only after the journal write
    // succeeds. A failure at any step leaves matchEngine and appliedCommandIds unchanged.
    private fun commitAndApply(
        commandId: String,
        eventType: String,
        monotonicTimeNs: Long,
        auditTimeMs: Long,
        payload: CborValue,
        applyToEngine: (NfhsMatchEngine) -> ProtocolResult<MatchStateProjection>,
    ): ProtocolResult<CommittedControlOutcome> = synchronized(matchEngine) {
        // A throwing authorizer becomes an INVALID_ARGUMENT failure carrying the exception's
        // message, or a default message when the exception has none.
        try {
            authorizeCommand(eventType, auditTimeMs)
        } catch (error: Exception) {
            return@synchronized ProtocolResult.fail(
                ErrorCode.INVALID_ARGUMENT,
                error.message ?: "Mat authorization required",
            )
        }
        // The fork is taken even on a retry. There it stays an unchanged copy, so the public_state
        // snapshot then shows the current committed state.
        val candidate = matchEngine.forkForCommand()
        val retryingSameCommandId = commandId in appliedCommandIds
        // Exceptions thrown while applying, including getOrThrow calls inside the lambdas, are
        // turned into INVALID_ARGUMENT failures instead of escaping.
        if (!retryingSameCommandId) {
            val applied = try {
                applyToEngine(candidate)
            } catch (error: Exception) {
                return@synchronized ProtocolResult.fail(
                    ErrorCode.INVALID_ARGUMENT,
                    error.message ?: "Invalid command",
                )
            }
            if (applied is ProtocolResult.Failure) {
                return@synchronized applied
            }
            // Every command except an undo records the live pre-command engine as the undo point
            // on the fork. replayMatchCommand follows the same rule with its own pre-command fork,
            // so live and replayed undo history line up.
            if (eventType != "MATCH_UNDO_LAST_ACTION") {
                candidate.recordCommandUndoFrom(matchEngine)
            }
        }
        // A new command takes the next sequence and a retry reuses the head. For example, with
        // head 41 a new command is sent as 42, and a retry of that command is sent as 42 again.
        val nextSequence = if (retryingSameCommandId) {
            journal.headSequence()
        } else {
            journal.headSequence() + 1
        }
        // The medical clock entry is read from the live engine before the command takes effect.
        // Replay restores this entry before applying the event, so both sides start the command
        // from the same timer state.
        val projection = matchEngine.currentProjection()
        val activeMedical = projection.activeMedical
        val timer = activeMedical?.let { kind ->
            projection.timers.firstOrNull { it.kind == kind }
        }
        // This cast assumes a map payload, which every caller builds with makeMap.
        val entries = (payload as CborValue.MapValue).entries.toMutableList()
        // The medical clock is journaled only when its recovery state is VERIFIED.
        if (timer?.medicalRecovery == MedicalRecoveryState.VERIFIED) {
            entries.add(
                "medical_clock" to CborValue.makeMap(
                    listOf(
                        "anchor_ns" to CborValue.makeUInt(timer.anchorMonotonicNs),
                        "remaining_ms" to CborValue.makeUInt(timer.remainingAtAnchorMs),
                        "running" to CborValue.makeBool(timer.running),
                        "timer" to CborValue.makeText(timer.kind.name),
                    ),
                ),
            )
        }
        // A medical decision that declines to restart (start=false, can_continue=true)
        // but leaves the bout ended by injury default is journaled as an expired
        // timeout: can_continue=false, timeout_expired=true.
        if (eventType == "MATCH_MEDICAL_DECISION") {
            val isResumeDenied = (payload.find("start") as? CborValue.BoolValue)?.value == false &&
                (payload.find("can_continue") as? CborValue.BoolValue)?.value == true
            // The win type is read from the fork, after the command, because only the outcome of
            // the decision shows whether the bout ended by injury default.
            if (isResumeDenied && candidate.currentBoutState().winType == WinType.INJURY_DEFAULT) {
                // Any existing keys are removed before the new ones are added, so the map never
                // holds two entries for the same key.
                entries.removeAll { it.first == "can_continue" || it.first == "timeout_expired" }
                entries.add("can_continue" to CborValue.makeBool(false))
                entries.add("timeout_expired" to CborValue.makeBool(true))
            }
        }
        // The public_state block describes the fork after the command, while the header fields
        // come from the live engine. On replay, recordedRideout reads the scores, bout_ended,
        // winner_corner and the abbreviated win_type back out of this block.
        val result = journal.commitCommand(
            commandId,
            nextSequence,
            matchEngine.matchId,
            tournamentId,
            authorityEpoch,
            assignmentRevision,
            matchEngine.currentBoutState().rulesHash,
            requiredControlHead,
            eventType,
            matchEngine.clockEngine().currentBootId(),
            monotonicTimeNs,
            auditTimeMs,
            5L,
            CborValue.makeMap(
                entries + listOf(
                    "public_state" to CborValue.makeMap(
                        listOf(
                            "red_score" to CborValue.makeUInt(candidate.currentBoutState().redScore),
                            "green_score" to CborValue.makeUInt(candidate.currentBoutState().greenScore),
                            "period" to CborValue.makeUInt(candidate.currentBoutState().period.code),
                            "clock_remaining_ms" to CborValue.makeUInt(candidate.currentProjection().matchRemainingMsAt(monotonicTimeNs)),
                            "clock_running" to CborValue.makeBool(candidate.currentProjection().isMatchClockRunning),
                            "bout_ended" to CborValue.makeBool(candidate.currentBoutState().boutEnded),
                            "winner_corner" to CborValue.makeText(candidate.currentBoutState().winner?.name ?: ""),
                            "win_type" to CborValue.makeText(when (candidate.currentBoutState().winType.name) {
                                "TECHNICAL_FALL" -> "TF"
                                "MAJOR_DECISION" -> "MD"
                                "DECISION" -> "DEC"
                                "DISQUALIFICATION" -> "DQ"
                                else -> candidate.currentBoutState().winType.name
                            }),
                        ),
                    ),
                ),
            ),
        )
        // On failure the live engine and the ID set are left unchanged. Because the ID was never
        // recorded, resending the same ID is treated as a new command rather than a retry. Only
        // disk-full or flush failures raise the banner.
        if (result is ProtocolResult.Failure) {
            if (result.error.code == ErrorCode.DISK_FULL_OR_FLUSH_FAILURE) {
                uncommittedErrorBanner = "UNCOMMITTED COMMAND ERROR: ${result.error.message}"
            }
            return@synchronized result
        }
        // Any successful commit clears the banner, including a medical checkpoint error.
        uncommittedErrorBanner = null
        // On a retry the result is returned without adopting the fork, since the command's effect
        // is already in matchEngine.
        if (retryingSameCommandId) {
            return@synchronized ProtocolResult.ok(
                CommittedControlOutcome(result.getOrThrow(), matchEngine.currentProjection()),
            )
        }
        // The ID is recorded only after the journal accepted the event and the fork was adopted,
        // so a failed attempt can be sent again under the same ID.
        val committedState = matchEngine.adoptCommittedState(candidate)
        appliedCommandIds.add(commandId)
        // Checkpoint the active medical timer after every commit.
        checkpointMedicalClock(monotonicTimeNs)
        return@synchronized ProtocolResult.ok(
            CommittedControlOutcome(result.getOrThrow(), committedState),
        )
    }

    /**
     * Commits the disk-toss winner through the journal.
     */
    @Synchronized
    fun submitDiskToss(
        commandId: String,
        winner: WrestlerCorner,
        now: Long,
        wall: Long,
    ): ProtocolResult<CommittedControlOutcome> {
        // replayMatchCommand reads back the actor key written here to call recordDiskToss with the
        // same corner.
        val payload = CborValue.makeMap(
            listOf("actor" to CborValue.makeText(winner.name)),
        )
        return commitAndApply(commandId, "MATCH_DISK_TOSS", now, wall, payload) { engine ->
            engine.recordDiskToss(winner)
            ProtocolResult.ok(engine.currentProjection())
        }
    }

    /**
     * Locally confirms the bout result through the journal; fails if the
     * result is already confirmed.
     */
    @Synchronized
    fun submitConfirmResult(
        commandId: String,
        now: Long,
        wall: Long,
    ): ProtocolResult<CommittedControlOutcome> {
        // With confirm_at_event_time set, replay passes the event's monotonic time to
        // confirmLocalResult. An event without this key replays with 0 instead.
        val payload = CborValue.makeMap(
            listOf("confirm_at_event_time" to CborValue.makeBool(true)),
        )
        return commitAndApply(commandId, "MATCH_CONFIRM_RESULT", now, wall, payload) { engine ->
            if (engine.currentProjection().boutStatus == BoutLifecycleStatus.LOCALLY_CONFIRMED) {
                return@commitAndApply ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "Result already confirmed")
            }
            engine.confirmLocalResult(now)
        }
    }

    /**
     * Commits a wrestler position change through the journal.
     */
    @Synchronized
    fun submitPositionChange(
        commandId: String,
        redPosition: WrestlerPosition,
        greenPosition: WrestlerPosition,
        now: Long,
        wall: Long,
    ): ProtocolResult<CommittedControlOutcome> {
        val payload = CborValue.makeMap(
            listOf(
                "green_position" to CborValue.makeText(greenPosition.name),
                "red_position" to CborValue.makeText(redPosition.name),
            ),
        )
        // Replay passes an extra true argument to setWrestlerPositions that this live call does
        // not pass.
        return commitAndApply(commandId, "MATCH_POSITION_CHANGE", now, wall, payload) { engine ->
            val positioned = engine.setWrestlerPositions(redPosition, greenPosition)
            if (positioned is ProtocolResult.Failure) {
                return@commitAndApply positioned
            }
            ProtocolResult.ok(engine.currentProjection())
        }
    }

    /**
     * Records the expiration of the running period; fails if no running
     * period has expired.
     */
    @Synchronized
    fun submitPeriodExpiration(
        commandId: String,
        now: Long,
        wall: Long,
    ): ProtocolResult<CommittedControlOutcome> {
        val payload = CborValue.makeMap(emptyList())
        // The fork itself decides whether the running period has expired. Replay wraps the same
        // call in check(), so a journaled expiration that no longer holds makes recovery fail.
        return commitAndApply(commandId, "MATCH_PERIOD_EXPIRED", now, wall, payload) { engine ->
            if (!engine.checkPeriodExpiration(now)) {
                return@commitAndApply ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "No running period has expired")
            }
            ProtocolResult.ok(engine.currentProjection())
        }
    }

    /**
     * Undoes the most recent transition through the journal. Confirmed
     * tournament results cannot be undone here.
     */
    @Synchronized
    fun submitUndoLastAction(
        commandId: String,
        now: Long,
        wall: Long,
    ): ProtocolResult<CommittedControlOutcome> {
        val status = matchEngine.currentProjection().boutStatus
        // The lock applies only in TOURNAMENT mode, once the result has been locally confirmed or
        // accepted. In other modes, confirmed results can still be undone.
        if (matchEngine.operatingMode == MatsideOperatingMode.TOURNAMENT &&
            (status == BoutLifecycleStatus.LOCALLY_CONFIRMED || status == BoutLifecycleStatus.RESULT_ACCEPTED)
        ) {
            return ProtocolResult.fail(
                ErrorCode.INVALID_ARGUMENT,
                "Confirmed tournament bout results cannot be undone on the mat",
            )
        }
        // With both flags true, replay passes the event time to undoLastTransition as
        // nowMonotonicNs and freezes an ended clock, which matches the now and true arguments used
        // live.
        val payload = CborValue.makeMap(
            listOf(
                "freeze_ended_clock" to CborValue.makeBool(true),
                "stop_expired_clock" to CborValue.makeBool(true),
            ),
        )
        return commitAndApply(commandId, "MATCH_UNDO_LAST_ACTION", now, wall, payload) { engine ->
            val undone = engine.undoLastTransition(now, true)
            if (undone is ProtocolResult.Failure) {
                return@commitAndApply undone
            }
            ProtocolResult.ok(engine.currentProjection())
        }
    }

    /**
     * Corrects the stopped match clock of an active bout after deliberate
     * operator confirmation; the value may not exceed the longest configured
     * period duration.
     */
    @Synchronized
    fun submitClockCorrection(
        commandId: String,
        remainingMs: Long,
        confirmation: DeliberateConfirmationToken,
        now: Long,
        wall: Long,
    ): ProtocolResult<CommittedControlOutcome> {
        // The bound is the largest of the six configured durations. For example, if the longest is
        // 120000 ms, then 120000 is accepted and 120001 is refused. Zero is allowed, negative
        // values are not.
        if (!confirmation.confirmedByOperator ||
            matchEngine.currentProjection().isMatchClockRunning ||
            matchEngine.currentBoutState().boutEnded ||
            remainingMs < 0L ||
            remainingMs > maxOf(
                matchEngine.rules.period1DurationMs,
                matchEngine.rules.period2DurationMs,
                matchEngine.rules.period3DurationMs,
                matchEngine.rules.svDurationMs,
                matchEngine.rules.tbPeriodDurationMs,
                matchEngine.rules.utbDurationMs,
            )
        ) {
            return ProtocolResult.fail(
                ErrorCode.INVALID_ARGUMENT,
                "Clock correction requires a stopped, active bout and a valid duration",
            )
        }
        val payload = CborValue.makeMap(
            listOf(
                "remaining_ms" to CborValue.makeUInt(remainingMs),
                "reason" to CborValue.makeText(confirmation.operatorReason.ifBlank { "Scorekeeper clock adjustment" }),
            ),
        )
        // A failed setMatchRemainingMs throws through getOrThrow, and commitAndApply turns that
        // into an INVALID_ARGUMENT failure before anything is journaled.
        return commitAndApply(commandId, "MATCH_CLOCK_CORRECTION", now, wall, payload) { engine ->
            engine.clockEngine()
                .setMatchRemainingMs(remainingMs, now)
                .getOrThrow()
            ProtocolResult.ok(engine.currentProjection())
        }
    }

    /**
     * Starts or finishes a medical stoppage through the journal.
     */
    @Synchronized
    fun submitMedicalDecision(
        commandId: String,
        kind: TimerKind,
        start: Boolean,
        healthcarePresent: Boolean,
        infractionCaused: Boolean,
        canContinue: Boolean,
        now: Long,
        wall: Long,
    ): ProtocolResult<CommittedControlOutcome> {
        // All five keys are always written, because replay reads them with flagArg and a missing
        // key would throw. commitAndApply may rewrite can_continue and add timeout_expired before
        // committing.
        val payload = CborValue.makeMap(
            listOf(
                "timer" to CborValue.makeText(kind.name),
                "start" to CborValue.makeBool(start),
                "healthcare_present" to CborValue.makeBool(healthcarePresent),
                "infraction_caused" to CborValue.makeBool(infractionCaused),
                "can_continue" to CborValue.makeBool(canContinue),
            ),
        )
        // No checks are made here. The start flag chooses between beginning and finishing the
        // stoppage, and every other rule is left to the engine on the fork.
        return commitAndApply(commandId, "MATCH_MEDICAL_DECISION", now, wall, payload) { engine ->
            if (start) engine.beginMedicalStoppage(kind, now, healthcarePresent, infractionCaused)
            else engine.finishMedicalStoppage(kind, now, canContinue)
        }
    }

    /**
     * Rebuilds the match engine by replaying the seed events and the committed
     * journal events of this match, then restores a verified medical
     * checkpoint after a reboot.
     */
    @Synchronized
    fun recoverCommittedJournal(
        bootId: String,
        now: Long,
    ): ProtocolResult<MatchStateProjection> {
        // Disk recovery runs first. A failure there is returned as it is, before the live engine
        // is touched.
        val recoveredFromDisk = journal.recoverFromDisk()
        if (recoveredFromDisk is ProtocolResult.Failure) {
            return recoveredFromDisk
        }
        val persisted = journal.committedEvents()
        // A single event from another tournament rejects the whole journal.
        if (persisted.any { it.tournamentId != tournamentId }) {
            return ProtocolResult.fail(
                ErrorCode.CORRUPT_HISTORY_RECORD,
                "Journal belongs to a different tournament",
            )
        }
        val relevant = persisted.filter { it.matchId == matchEngine.matchId }
        // Seed events come first, sorted by sequence. Journal events follow in the order
        // committedEvents returns them, minus any sequence a seed already covers. For example,
        // seeds 1 and 2 with journal events 1, 2 and 3 replay as seeds 1 and 2 and then journal
        // event 3.
        val seeded = seedEvents.filter { it.matchId == matchEngine.matchId }.sortedBy { it.sequence }
        val seededSequences = seeded.map { it.sequence }.toHashSet()
        val committed = seeded + relevant.filterNot { it.sequence in seededSequences }
        // Replay builds a fresh engine from the live engine's configuration rather than the live
        // engine itself, so a failed replay leaves matchEngine untouched. If there are no events
        // at all, this fresh engine is adopted as it is.
        val recovered = NfhsMatchEngine(
            matchEngine.matchId,
            matchEngine.rules,
            committed.firstOrNull()?.bootId ?: bootId,
            0,
            matchEngine.matNumber,
            matchEngine.boutNumberLabel,
            matchEngine.weightClassLabel,
            matchEngine.redAthleteDisplayName,
            matchEngine.redTeamName,
            matchEngine.greenAthleteDisplayName,
            matchEngine.greenTeamName,
            matchEngine.nextBoutSummary,
            matchEngine.inTheHoleSummary,
            matchEngine.operatingMode,
            matchEngine.upcomingBouts,
            matchEngine.uniformColorsSwapped,
        )
        try {
            var previousCommittedMonotonicNs = 0L
            // Each event must match this match ID, this tournament and the current rules hash. A
            // mismatch throws, and the catch below reports it as a corrupt history record.
            committed.forEach { event ->
                require(
                    event.matchId == matchEngine.matchId &&
                        event.tournamentId == tournamentId &&
                        event.rulesHash.contentEquals(matchEngine.rules.rulesHash()),
                ) { "Journal assignment or rules mismatch" }
                // When the boot ID changes between events, the clocks are recovered to the new
                // boot. The previous event's monotonic time is passed along, or null for the first
                // event.
                if (recovered.clockEngine().currentBootId() != event.bootId) {
                    recovered.recoverClocksAfterRestart(
                        event.bootId,
                        event.monotonicTimeNs,
                        previousCommittedMonotonicNs.takeIf { it > 0L },
                    )
                }
                replayMatchCommand(recovered, event)
                previousCommittedMonotonicNs = event.monotonicTimeNs
            }
            if (committed.isNotEmpty()) {
                // This boot comparison is made before the final clock recovery switches the engine
                // to the current boot.
                val sameBoot = recovered.clockEngine().currentBootId() == bootId
                recovered.recoverClocksAfterRestart(
                    bootId,
                    now,
                    previousCommittedMonotonicNs.takeIf { it > 0L },
                )
                val recoveredProjection = recovered.currentProjection()
                val medical = recoveredProjection.activeMedical
                // The checkpoint is used only after a reboot, for an active medical timer in a
                // bout still in progress. It is restored paused, and only if it does not exceed
                // the replayed time: a checkpoint of 45000 against 60000 replayed is restored,
                // while 70000 is ignored.
                if (!sameBoot && medical != null && !recoveredProjection.boutState.boutEnded) {
                    val checkpoint = journal.verifiedMedicalRemainingMs(recovered.matchId, medical.name)
                    if (checkpoint != null && checkpoint <= recovered.clockEngine().remainingMs(medical, now)) {
                        recovered.restoreMedicalClock(medical, checkpoint, false, now).getOrThrow()
                    }
                }
            }
        } catch (error: Exception) {
            // Any exception during replay, including failed getOrThrow, require or check calls,
            // becomes CORRUPT_HISTORY_RECORD, and the live engine and ID set stay as they were.
            return ProtocolResult.fail(ErrorCode.CORRUPT_HISTORY_RECORD, "Cannot replay journal: ${error.message}")
        }
        // The ID set is replaced, not merged, so retry detection covers exactly the commands that
        // were replayed.
        appliedCommandIds.clear()
        appliedCommandIds.addAll(committed.map { it.commandId })
        return ProtocolResult.ok(matchEngine.adoptCommittedState(recovered))
    }

    companion object {
        /**
         * Kept as a constant so checkpointMedicalClock can tell its own banner apart from a commit
         * error and clear only its own.
         */
        private const val MEDICAL_CHECKPOINT_ERROR = "Cannot save the timeout clock. Record the time with the official."
    }
}

/**
 * The journaled medical clock is restored first, then the command is applied through the same
 * engine call its submit method uses, and finally the undo point is recorded as in commitAndApply.
 * Any malformed or rejected event throws, and the caller handles the exception.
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
            // The anchor must lie between 0 and the event's own monotonic time. The timer must
            // also be the engine's active medical kind, so a clock entry for another timer is
            // rejected.
            require(anchor in 0..event.monotonicTimeNs) { "Invalid medical clock anchor" }
            // valueOf throws on a name the enum does not contain, which counts as a malformed
            // event.
            val timer = TimerKind.valueOf(timerName)
            require(timer == candidate.currentProjection().activeMedical) {
                "Invalid medical clock timer kind"
            }
            // The restored values describe the timer before this event's command, matching the
            // live-engine snapshot that commitAndApply journaled.
            candidate.restoreMedicalClock(timer, remaining, running, anchor).getOrThrow()
    }
    // Snapshot taken before the command so it can be undone afterwards.
    val preCommandFork = candidate.forkForCommand()
    when (event.eventType) {
        "MATCH_CONFIRM_RESULT" -> {
            // A missing key counts as false, which makes the confirmation use 0 instead of the
            // event time.
            val confirmAtEventTime =
                (event.payload.find("confirm_at_event_time") as? CborValue.BoolValue)?.value ?: false
            candidate.confirmLocalResult(
                if (confirmAtEventTime) event.monotonicTimeNs else 0L).getOrThrow()
        }
        "MATCH_SCORING_ACTION", "MATCH_SCORE_CORRECTION" -> {
            val autoStartClock =
                (event.payload.find("auto_start_clock") as? CborValue.BoolValue)?.value ?: false
            // Replay starts the clock first, as the live path did on the fork, and passes an extra
            // true argument the live call does not.
            if (autoStartClock) candidate.startMatchClock(event.monotonicTimeNs, true).getOrThrow()
            // Unlike the other flags, a missing hold_tech_fall defaults to true, which matches
            // what submit methods always write.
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
            // undoLastTransition is given the event time only when stop_expired_clock is set, and
            // null otherwise.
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
            // Replay uses the same ending-type mapping as submitConfirmedMatchEndingAction, and
            // throws on an unknown type instead of returning a failure.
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
            // The timer name and all four flags must be present; textArg and flagArg throw on a
            // missing or mistyped key.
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
    // Every event except an undo records its pre-command fork as the undo point, as in
    // commitAndApply.
    if (event.eventType != "MATCH_UNDO_LAST_ACTION") {
        candidate.recordCommandUndoFrom(preCommandFork)
    }
}

// Infers which corner was awarded the riding-time point from the recorded public state.
private fun SignedEvent.recordedRideout(
    candidate: NfhsMatchEngine,
    nowMonotonicNs: Long,
): org.privelor.core.rules.WrestlerCorner? {
    // Returns null for an event without public_state, or while the replayed engine can still
    // advance the period without being given a corner.
    val publicState = payload.find("public_state") as? CborValue.MapValue ?: return null
    if (candidate.canAdvancePeriod(nowMonotonicNs)) return null
    val ended = (publicState.find("bout_ended") as? CborValue.BoolValue)?.value ?: false
    val winType = (publicState.find("win_type") as? CborValue.TextValue)?.value
    // Only a bout recorded as ended by DEC can carry a riding-time point in this inference.
    if (!ended || winType != "DEC") return null
    val winner = (publicState.find("winner_corner") as? CborValue.TextValue)?.value
    val recordedRedScore = (publicState.find("red_score") as? CborValue.UIntValue)?.value?.toInt()
        ?: return null
    val recordedGreenScore = (publicState.find("green_score") as? CborValue.UIntValue)?.value?.toInt()
        ?: return null
    val existing = candidate.currentBoutState()
    // The winner must be exactly one point ahead of the replayed score while the other side is
    // unchanged. For example, replayed 5 to 3 with RED 6 to 3 recorded gives RED, while RED 7 to 3
    // gives null.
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
 * The unchecked cast throws when the key is missing or holds another type, which recovery reports
 * as a corrupt record.
 */
private fun SignedEvent.textArg(key: String): String =
    (payload.find(key) as CborValue.TextValue).value

/**
 * Accepts both unsigned and signed CBOR integers, because positive values such as fall_time_ms are
 * written with makeUInt and signed deltas with makeInt.
 */
private fun SignedEvent.numberArg(key: String): Long = when (val value = payload.find(key)) {
    is CborValue.UIntValue -> value.value.toLong()
    is CborValue.IntValue -> value.value
    else -> error("Missing number: $key")
}

/**
 * Like textArg, this throws on a missing or non-boolean value instead of defaulting.
 */
private fun SignedEvent.flagArg(key: String): Boolean =
    (payload.find(key) as CborValue.BoolValue).value

/** Member-style form of [replayMatchCommand] (ScorekeeperSyncPolicy calls `engine.replayMatchCommand(event)`). */
@JvmName("replayMatchCommandOn")
internal fun NfhsMatchEngine.replayMatchCommand(event: SignedEvent) = replayMatchCommand(this, event)
