/*
 * Runs one high-school (NFHS) wrestling bout: scoring, penalties, period choices, period changes,
 * medical stoppages and endings all change one MatchBoutState plus a few flags, and the clocks
 * live in a MatchClockEngine. Each public transition checks its preconditions, updates state and
 * then goes through done (count, describe, publish) or refuse (no change at all); endings go
 * through endBout, which counts and publishes itself. A command is run on a fork made by
 * forkForCommand, the state before it is pushed with recordCommandUndoFrom, and a committed fork
 * is copied back with adoptCommittedState. Every public method is @Synchronized on the engine, and
 * listeners get each new MatchStateProjection on the calling thread.
 */
package org.privelor.core.rules

import org.privelor.core.protocol.ErrorCode
import org.privelor.core.protocol.ProtocolResult

/**
 * NFHS bout engine: owns the bout state and the live match clock and emits projections.
 *
 * Every transition is a pure function of the state, its arguments and the event's monotonic time,
 * because the venue replays each signed command on a fork and compares score, period and clock.
 */
class NfhsMatchEngine(
    val matchId: String,
    rulesBundle: RulesBundle,
    bootId: String,
    initialMonotonicNs: Long,
    val matNumber: Int,
    boutNumberLabel: String = "",
    weightClassLabel: String = "",
    redAthleteName: String = "RED",
    redTeamName: String = "",
    greenAthleteName: String = "GREEN",
    greenTeamName: String = "",
    onDeckLabel: String = "",
    inHoleLabel: String = "",
    val operatingMode: MatsideOperatingMode = MatsideOperatingMode.PRACTICE,
    upcomingBouts: List<MatBoutAssignment> = emptyList(),
    uniformColorsSwapped: Boolean = false,
) {
    /** Replay form (ScorekeeperSyncPolicy): only the identity of the bout, no labels. */
    constructor(
        matchId: String,
        rules: RulesBundle,
        bootId: String,
        initialMonotonicTimeNs: Long,
        matNumber: Int,
        operatingMode: MatsideOperatingMode,
    ) : this(
        matchId = matchId,
        rulesBundle = rules,
        bootId = bootId,
        initialMonotonicNs = initialMonotonicTimeNs,
        matNumber = matNumber,
        operatingMode = operatingMode,
    )

    val rules: RulesBundle = rulesBundle
    var boutNumberLabel: String = boutNumberLabel
        private set
    var weightClassLabel: String = weightClassLabel
        private set
    var redAthleteDisplayName: String = redAthleteName
        private set
    var redTeamName: String = redTeamName
        private set
    var greenAthleteDisplayName: String = greenAthleteName
        private set
    var greenTeamName: String = greenTeamName
        private set
    var nextBoutSummary: String = onDeckLabel
        private set
    var inTheHoleSummary: String = inHoleLabel
        private set
    var upcomingBouts: List<MatBoutAssignment> = upcomingBouts
        private set
    var uniformColorsSwapped: Boolean = uniformColorsSwapped
        private set

    /**
     * The clock starts from initialMonotonicNs under bootId; forks overwrite it with
     * copyStateFrom, so their 0L start is never read.
     */
    private val clock = MatchClockEngine(rules, bootId, initialMonotonicNs)
    /**
     * Each bout state carries the rules hash, binding the score to the RulesBundle it was produced
     * under.
     */
    private var state = MatchBoutState(matchId, rules.rulesHash())
    /**
     * Moves READY to IN_PROGRESS on the first clock start or scoring action, to ENDED_LOCAL in
     * endBout, and to LOCALLY_CONFIRMED only through confirmLocalResult.
     */
    private var status = BoutLifecycleStatus.READY
    /**
     * Counts successful transitions: done and endBout each add 1, while refusals, label updates
     * and medical clock restores leave it alone.
     */
    private var sequence = 0L
    /**
     * Grows by 1 each time checkPeriodExpiration finds the running match clock at 0, whether or
     * not that ends the bout.
     */
    private var periodHornTriggeredCount = 0
    private var lastActionDescription = ""
    /**
     * Passed to the disk-toss and choice checks; cleared when a choice is applied and when a
     * period is advanced.
     */
    private var restartChoiceOverride = false
    /**
     * Set only by applyScoringAction when the tech-fall margin is reached while holdTechFall is
     * true, and recomputed on every scoring action, so a later score that narrows the margin
     * clears it.
     */
    private var technicalFallPending = false
    /**
     * Set once the match clock has started in the current period and cleared by advancePeriod; it
     * keeps canAutoStartClockOnTakedown from starting the clock a second time.
     */
    private var periodClockStarted = false
    /**
     * At most one medical timer at a time; it blocks clock starts and period advances, and endBout
     * clears it.
     */
    private var activeMedical: TimerKind? = null
    /** Pre-command snapshots (each without a history of its own), newest last. */
    private var undoHistory: List<NfhsMatchEngine> = emptyList()
    /**
     * Not copied by snapshot, so forks built for replay or commit never notify anyone.
     */
    private val listeners = mutableListOf<MatchStateListener>()

    // ---------------------------------------------------------------------------------------------
    // Read access and listeners
    // ---------------------------------------------------------------------------------------------

    @Synchronized
    fun currentBoutState(): MatchBoutState = state

    /**
     * Returns the live clock engine, not a copy, so calls made on it change this engine's timers
     * without counting a transition.
     */
    @Synchronized
    fun clockEngine(): MatchClockEngine = clock

    /**
     * Built fresh from the current fields on each call; the timers come from
     * clock.snapshotAnchors().
     */
    @Synchronized
    fun currentProjection(): MatchStateProjection = MatchStateProjection(
        matchId = matchId,
        matNumber = matNumber,
        boutNumberLabel = boutNumberLabel,
        weightClassLabel = weightClassLabel,
        redAthleteDisplayName = redAthleteDisplayName,
        redTeamName = redTeamName,
        greenAthleteDisplayName = greenAthleteDisplayName,
        greenTeamName = greenTeamName,
        nextBoutSummary = nextBoutSummary,
        inTheHoleSummary = inTheHoleSummary,
        sequence = sequence,
        boutStatus = status,
        boutState = state,
        timers = clock.snapshotAnchors(),
        periodHornTriggeredCount = periodHornTriggeredCount,
        lastActionDescription = lastActionDescription,
        operatingMode = operatingMode,
        upcomingBouts = upcomingBouts,
        restartChoiceOverride = restartChoiceOverride,
        technicalFallPending = technicalFallPending,
        periodClockStarted = periodClockStarted,
        activeMedical = activeMedical,
        uniformColorsSwapped = uniformColorsSwapped,
    )

    @Synchronized
    fun addListener(listener: MatchStateListener) {
        // The same listener added twice is kept twice and notified twice per change.
        listeners += listener
    }

    @Synchronized
    fun removeListener(listener: MatchStateListener) {
        listeners -= listener
    }

    /** Listeners get the whole projection on the caller's thread; forks have none. */
    private fun publish() {
        // Skips building a projection when nobody listens, which is the normal case for forks.
        if (listeners.isEmpty()) return
        val projection = currentProjection()
        // Iterates over a copy, so a listener can add or remove listeners during its callback
        // without disturbing this loop.
        listeners.toList().forEach { it.onMatchStateChanged(projection) }
    }

    // ---------------------------------------------------------------------------------------------
    // Fork, adopt, undo
    // ---------------------------------------------------------------------------------------------

    /** Deep, independent copy with the undo history and without listeners. */
    @Synchronized
    fun forkForCommand(): NfhsMatchEngine = snapshot(withHistory = true)

    /**
     * The fork is built with the current labels, then its clock and scoring state are copied over
     * the fresh ones; withHistory = false is used for undo points so they do not nest history
     * inside history.
     */
    private fun snapshot(withHistory: Boolean): NfhsMatchEngine {
        val fork = NfhsMatchEngine(
            matchId, rules, clock.currentBootId(), 0L, matNumber,
            boutNumberLabel, weightClassLabel, redAthleteDisplayName, redTeamName,
            greenAthleteDisplayName, greenTeamName, nextBoutSummary, inTheHoleSummary,
            operatingMode, upcomingBouts, uniformColorsSwapped,
        )
        // keepClock = false makes the fork's clock a copy of this clock instead of a new one
        // started at 0.
        fork.restoreBoutFrom(this, keepClock = false)
        fork.sequence = sequence
        // The list is shared rather than copied; this works because every change to undoHistory
        // assigns a new list.
        if (withHistory) fork.undoHistory = undoHistory
        return fork
    }

    /** Copies the scoring state (not labels, history or listeners) of [other] into this engine. */
    private fun restoreBoutFrom(other: NfhsMatchEngine, keepClock: Boolean) {
        state = other.state
        // With keepClock the clocks stay as they are now in this engine, and only the score,
        // status and flags go back.
        if (!keepClock) clock.copyStateFrom(other.clock)
        status = other.status
        periodHornTriggeredCount = other.periodHornTriggeredCount
        lastActionDescription = other.lastActionDescription
        restartChoiceOverride = other.restartChoiceOverride
        technicalFallPending = other.technicalFallPending
        periodClockStarted = other.periodClockStarted
        activeMedical = other.activeMedical
    }

    /** Takes all state of a committed [candidate], keeping this engine's identity and listeners. */
    @Synchronized
    fun adoptCommittedState(candidate: NfhsMatchEngine): MatchStateProjection {
        // Locks this engine and then the candidate; the candidate's fields are read under its own
        // lock so they form one consistent picture.
        synchronized(candidate) {
            restoreBoutFrom(candidate, keepClock = false)
            sequence = candidate.sequence
            undoHistory = candidate.undoHistory
            boutNumberLabel = candidate.boutNumberLabel
            weightClassLabel = candidate.weightClassLabel
            redAthleteDisplayName = candidate.redAthleteDisplayName
            redTeamName = candidate.redTeamName
            greenAthleteDisplayName = candidate.greenAthleteDisplayName
            greenTeamName = candidate.greenTeamName
            nextBoutSummary = candidate.nextBoutSummary
            inTheHoleSummary = candidate.inTheHoleSummary
            upcomingBouts = candidate.upcomingBouts
            uniformColorsSwapped = candidate.uniformColorsSwapped
        }
        // Listeners are told once, after every field has been copied, so they never see a
        // half-adopted engine.
        publish()
        return currentProjection()
    }

    /** Pushes the state of [previous] (the engine before this command) as an undo point. */
    @Synchronized
    fun recordCommandUndoFrom(previous: NfhsMatchEngine) {
        // Each undo point is a snapshot without its own history, so the list grows by one flat
        // entry per command; the newest entry is last.
        undoHistory = undoHistory + synchronized(previous) { previous.snapshot(withHistory = false) }
    }

    /**
     * Goes back to the state before the last recorded command. With [freezeEndedClock] an undone
     * ending keeps the clocks as the ending stopped them; with [nowMonotonicNs] a restored match
     * clock that has run out by then is stopped at 0.
     */
    @Synchronized
    fun undoLastTransition(nowMonotonicNs: Long?, freezeEndedClock: Boolean): ProtocolResult<MatchStateProjection> {
        // With an empty history nothing changes and the sequence does not advance.
        val previous = undoHistory.lastOrNull() ?: return refuse("Nothing to undo")
        // Read before the restore, which would overwrite it with the earlier description.
        val undone = lastActionDescription
        // boutEnded is read from the current state, before the restore, so freezing applies only
        // when undoing an ended bout.
        restoreBoutFrom(previous, keepClock = freezeEndedClock && state.boutEnded)
        undoHistory = undoHistory.dropLast(1)
        // A restored running clock whose anchor lies far enough in the past would read 0 at once;
        // stopping all clocks keeps it from staying marked as running at zero.
        if (nowMonotonicNs != null && clock.isRunning(TimerKind.MATCH_PERIOD) &&
            clock.remainingMs(TimerKind.MATCH_PERIOD, nowMonotonicNs) == 0L
        ) {
            clock.stopAllClocks(nowMonotonicNs)
        }
        // The sequence is not rolled back: done adds 1, so an undo counts as a transition of its
        // own.
        return done("Undo: $undone")
    }

    // ---------------------------------------------------------------------------------------------
    // Clocks and periods
    // ---------------------------------------------------------------------------------------------

    @Synchronized
    fun canAutoStartClockOnTakedown(nowMonotonicNs: Long): Boolean =
        !state.boutEnded && !periodClockStarted && activeMedical == null &&
            state.hasResolvedStartPosition() &&
            clock.snapshotAnchors().none { it.running } &&
            clock.remainingMs(TimerKind.MATCH_PERIOD, nowMonotonicNs) > 0L

    /**
     * [replayed] is true when the start is re-applied from the journal; the transition is the same
     * either way, as the venue's replay check requires.
     */
    @Synchronized
    fun startMatchClock(
        nowMonotonicNs: Long,
        @Suppress("UNUSED_PARAMETER") replayed: Boolean = false,
    ): ProtocolResult<MatchStateProjection> {
        // The checks run in a fixed order, so an ended bout is reported before a missing start
        // position or a running medical timer.
        if (state.boutEnded) return refuse("Bout has ended")
        if (!state.hasResolvedStartPosition()) return refuse("Resolve the start position before starting the clock")
        if (activeMedical != null) return refuse("Finish the medical stoppage before starting the clock")
        // Failures from the clock, such as a clock already running, are passed back unchanged, and
        // no flag changes.
        val started = clock.startMatchClock(nowMonotonicNs)
        if (started is ProtocolResult.Failure) return started
        periodClockStarted = true
        // A later restart after a stop keeps the status IN_PROGRESS.
        if (status == BoutLifecycleStatus.READY) status = BoutLifecycleStatus.IN_PROGRESS
        return done("${state.period.displayLabel} clock started")
    }

    @Synchronized
    fun stopAllClocks(nowMonotonicNs: Long): ProtocolResult<MatchStateProjection> {
        // Runs even when nothing is running or the bout has ended, and still counts as a
        // transition.
        clock.stopAllClocks(nowMonotonicNs)
        return done("Clock stopped")
    }

    /**
     * While the match clock runs the toggle stops every clock; otherwise it goes through all of
     * startMatchClock's checks.
     */
    @Synchronized
    fun toggleMatchClock(nowMonotonicNs: Long): ProtocolResult<MatchStateProjection> =
        if (clock.isRunning(TimerKind.MATCH_PERIOD)) stopAllClocks(nowMonotonicNs) else startMatchClock(nowMonotonicNs)

    /**
     * True when the running match clock has reached 0 at [nowMonotonicNs]: the clocks stop and the
     * period end decides the bout where it does (P3/TB-1B with a leader, UTB ride-out).
     */
    @Synchronized
    fun checkPeriodExpiration(nowMonotonicNs: Long, rideout: WrestlerCorner? = null): Boolean {
        // Returns false without any change when the bout has ended, the match clock is stopped or
        // time remains, so a caller can poll this often.
        if (state.boutEnded || !clock.isRunning(TimerKind.MATCH_PERIOD) ||
            clock.remainingMs(TimerKind.MATCH_PERIOD, nowMonotonicNs) > 0L
        ) {
            return false
        }
        // Clocks are stopped at the expiry check time, not at the exact instant the period ran
        // out.
        clock.stopAllClocks(nowMonotonicNs)
        periodHornTriggeredCount += 1
        // A deciding period end has already counted and published through endBout, so done runs
        // only when the bout goes on.
        if (!decidePeriodEnd(nowMonotonicNs, rideout)) done("${state.period.displayLabel} ended")
        return true
    }

    /**
     * Excludes a period whose end decides the bout, such as P3 with a leader, because
     * advancePeriod would end the bout there instead of moving on.
     */
    @Synchronized
    fun canAdvancePeriod(@Suppress("UNUSED_PARAMETER") nowMonotonicNs: Long): Boolean =
        !state.boutEnded && nextPeriod(state.period) != null && !periodEndDecides()

    /**
     * Moves to the next period (clock set to its duration, keeping its running flag) with its
     * start positions and pending choice, or ends the bout where the period end decides it.
     */
    @Synchronized
    fun advancePeriod(nowMonotonicNs: Long, rideout: WrestlerCorner? = null): ProtocolResult<MatchStateProjection> {
        if (state.boutEnded) return refuse("Bout has ended")
        if (activeMedical != null) return refuse("Finish the medical stoppage before advancing")
        if (!state.hasResolvedStartPosition()) return refuse("Resolve the start position before you advance the period")
        // Example: P3 ends 6-4, so the period end decides and RED wins by decision; in the UTB
        // this fails when no rideout corner is given and no wrestler holds ADVANTAGE.
        if (periodEndDecides()) {
            return if (decidePeriodEnd(nowMonotonicNs, rideout)) ProtocolResult.ok(currentProjection())
            else refuse("No wrestler is riding; set the positions first")
        }
        val next = nextPeriod(state.period) ?: return refuse("No period follows ${state.period.displayLabel}")
        val s = state
        // Who chooses next: P2 the disk toss winner; P3 whoever deferred in P2, else the toss
        // loser; TB-1B the opponent of TB-1A's first chooser; UTB the other wrestler when only one
        // has unsportsmanlike calls, else the first to score; SV has no choice and starts neutral.
        val chooser = when (next) {
            MatchPeriod.PERIOD_2 -> s.diskTossWinner ?: WrestlerCorner.RED
            // Example: RED wins the toss and takes a position in P2 without deferring, so
            // period2DeferredBy stays null and GREEN chooses in P3.
            MatchPeriod.PERIOD_3 -> s.period2DeferredBy ?: s.diskTossWinner?.opponent() ?: WrestlerCorner.RED
            MatchPeriod.TIEBREAKER_1_SECOND_HALF -> s.tiebreakerFirstChooser?.opponent() ?: WrestlerCorner.RED
            MatchPeriod.ULTIMATE_TIEBREAKER -> when {
                s.redUnsportsmanlike > 0 && s.greenUnsportsmanlike == 0 -> WrestlerCorner.GREEN
                s.greenUnsportsmanlike > 0 && s.redUnsportsmanlike == 0 -> WrestlerCorner.RED
                else -> s.firstPointsScoredBy ?: WrestlerCorner.RED
            }
            MatchPeriod.SUDDEN_VICTORY -> null
            // A new disk toss decides the first choice of TB-1A (RED only holds the place).
            else -> WrestlerCorner.RED
        }
        // TB-1A and UTB take a fresh toss when one is needed; P2 keeps none so far.
        val newToss = next == MatchPeriod.TIEBREAKER_1_FIRST_HALF || next == MatchPeriod.ULTIMATE_TIEBREAKER
        // Each new period starts neutral with no choice answered and no near fall active; the toss
        // winner is cleared only where a new toss is due.
        state = s.copy(
            period = next,
            redPosition = WrestlerPosition.NEUTRAL,
            greenPosition = WrestlerPosition.NEUTRAL,
            choicePendingFor = chooser,
            opponentChoicePending = false,
            offensiveNearFallActive = false,
            diskTossWinner = if (newToss) null else s.diskTossWinner,
        )
        // The remaining time is set to the full length of the new period; periodClockStarted is
        // cleared so the clock can start again.
        clock.setMatchRemainingMs(durationOf(next), nowMonotonicNs)
        periodClockStarted = false
        restartChoiceOverride = false
        return done("${next.displayLabel} ready")
    }

    @Synchronized
    fun recoverClocksAfterRestart(
        currentBootId: String,
        currentTimeNs: Long,
        lastKnownElapsedNs: Long? = null,
    ): MatchClockEngine.RecoveryMode =
        clock.recoverAfterRestart(currentBootId, currentTimeNs, lastKnownElapsedNs, activeMedical)

    /**
     * Any period not listed, including TB-1B, leads to the UTB, and the UTB is the last: nothing
     * follows it.
     */
    private fun nextPeriod(period: MatchPeriod): MatchPeriod? = when (period) {
        MatchPeriod.PERIOD_1 -> MatchPeriod.PERIOD_2
        MatchPeriod.PERIOD_2 -> MatchPeriod.PERIOD_3
        MatchPeriod.PERIOD_3 -> MatchPeriod.SUDDEN_VICTORY
        MatchPeriod.SUDDEN_VICTORY -> MatchPeriod.TIEBREAKER_1_FIRST_HALF
        MatchPeriod.TIEBREAKER_1_FIRST_HALF -> MatchPeriod.TIEBREAKER_1_SECOND_HALF
        MatchPeriod.ULTIMATE_TIEBREAKER -> null
        else -> MatchPeriod.ULTIMATE_TIEBREAKER
    }

    /**
     * The tiebreaker halves fall under the else branch and share tbPeriodDurationMs.
     */
    private fun durationOf(period: MatchPeriod): Long = when (period) {
        MatchPeriod.PERIOD_1 -> rules.period1DurationMs
        MatchPeriod.PERIOD_2 -> rules.period2DurationMs
        MatchPeriod.PERIOD_3 -> rules.period3DurationMs
        MatchPeriod.SUDDEN_VICTORY -> rules.svDurationMs
        MatchPeriod.ULTIMATE_TIEBREAKER -> rules.utbDurationMs
        else -> rules.tbPeriodDurationMs
    }

    /**
     * Null on a tie, including 0-0.
     */
    private fun leader(): WrestlerCorner? = when {
        state.redScore > state.greenScore -> WrestlerCorner.RED
        state.greenScore > state.redScore -> WrestlerCorner.GREEN
        else -> null
    }

    /**
     * P3 and TB-1B decide only with a leader, while the UTB always ends at its expiry (by
     * ride-out).
     */
    private fun periodEndDecides(): Boolean = when (state.period) {
        MatchPeriod.PERIOD_3, MatchPeriod.TIEBREAKER_1_SECOND_HALF -> leader() != null
        MatchPeriod.ULTIMATE_TIEBREAKER -> true
        else -> false
    }

    /** Ends the bout when the end of the current period decides it; UTB: the rider gets 1 and wins. */
    private fun decidePeriodEnd(nowMonotonicNs: Long, rideout: WrestlerCorner?): Boolean {
        if (!periodEndDecides()) return false
        if (state.period == MatchPeriod.ULTIMATE_TIEBREAKER) {
            // With no rideout given, the rider is the first corner in WrestlerCorner.entries whose
            // position is ADVANTAGE; with neither, nothing changes and false is returned.
            val rider = rideout ?: WrestlerCorner.entries.firstOrNull {
                state.positionOf(it) == WrestlerPosition.ADVANTAGE
            } ?: return false
            // The rider's point goes through award, but firstPointsScoredBy cannot change here
            // because the UTB is after regulation.
            state = award(state, rider, 1)
            endBout(rider, WinType.DECISION, nowMonotonicNs, "${rider.displayLabel} ride-out")
            return true
        }
        val winner = leader() ?: return false
        endBout(winner, decisionType(), nowMonotonicNs, "${state.period.displayLabel} ended")
        return true
    }

    /**
     * The tech-fall margin is tested first. Example with a margin of 15: 12-4 gives 8, a major
     * decision; 10-4 gives 6, a plain decision; 17-2 gives 15, a technical fall.
     */
    private fun decisionType(): WinType {
        val margin = kotlin.math.abs(state.redScore - state.greenScore)
        return when {
            margin >= rules.technicalFallMargin -> WinType.TECHNICAL_FALL
            margin >= 8 -> WinType.MAJOR_DECISION
            else -> WinType.DECISION
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Scoring, penalties, choices
    // ---------------------------------------------------------------------------------------------

    /**
     * Applies a score or penalty for [actor]. A lead of the tech-fall margin is held as pending with
     * [holdTechFall] (until finalizePendingTechnicalFall) and ends the bout otherwise; any lead in
     * SV-1 or UTB ends it at once.
     */
    @Synchronized
    fun applyScoringAction(
        actor: WrestlerCorner,
        action: ScoringActionType,
        manualDelta: Int,
        nowMonotonicNs: Long,
        holdTechFall: Boolean,
    ): ProtocolResult<MatchStateProjection> {
        // Works on a local copy and assigns it to state only after every step succeeds, so a
        // refusal leaves the bout unchanged.
        var s = state
        if (s.boutEnded) return refuse("Bout has ended")
        // Refused when the action is not allowed from the actor's current position, with nothing
        // changed.
        if (!s.isScoringActionAllowedForPosition(actor, action)) {
            return refuse("${action.displayLabel} is not allowed from ${s.positionOf(actor).displayLabel}")
        }
        val red = actor == WrestlerCorner.RED
        val opponent = actor.opponent()
        var disqualified = false
        // Puts the given corner on top and the other underneath, starting from s as it is at the
        // call.
        fun top(corner: WrestlerCorner) = if (corner == WrestlerCorner.RED) {
            s.copy(redPosition = WrestlerPosition.ADVANTAGE, greenPosition = WrestlerPosition.DEFENSIVE)
        } else {
            s.copy(redPosition = WrestlerPosition.DEFENSIVE, greenPosition = WrestlerPosition.ADVANTAGE)
        }
        // Near fall points keep the current positions and mark the offensive near fall as active.
        fun nearFall(points: Int) = award(s, actor, points).copy(offensiveNearFallActive = true)
        when (action) {
            ScoringActionType.TAKEDOWN_3 -> s = award(top(actor), actor, rules.takedownPoints).copy(offensiveNearFallActive = false)
            ScoringActionType.ESCAPE_1 -> s = award(s, actor, rules.escapePoints).copy(
                redPosition = WrestlerPosition.NEUTRAL,
                greenPosition = WrestlerPosition.NEUTRAL,
                offensiveNearFallActive = false,
            )
            ScoringActionType.REVERSAL_2 -> s = award(top(actor), actor, rules.reversalPoints).copy(offensiveNearFallActive = false)
            ScoringActionType.NEAR_FALL_2 -> s = nearFall(rules.nearFall2Points)
            ScoringActionType.NEAR_FALL_3 -> s = nearFall(rules.nearFall3Points)
            ScoringActionType.NEAR_FALL_4, ScoringActionType.NEAR_FALL_INJURY_OR_SCREAMING_4 ->
                s = nearFall(rules.nearFall4Points)
            // Cautions: two warnings, then a point to the opponent for each further one.
            ScoringActionType.CAUTION -> {
                // Example: RED's third caution gives GREEN 1 point, and each further caution gives
                // 1 more.
                val count = (if (red) s.redCautions else s.greenCautions) + 1
                s = if (red) s.copy(redCautions = count) else s.copy(greenCautions = count)
                if (count >= 3) s = award(s, opponent, 1)
            }
            // Stalling: warning, +1, +1, +2, then disqualification.
            ScoringActionType.STALLING -> {
                val count = (if (red) s.redStalling else s.greenStalling) + 1
                s = if (red) s.copy(redStalling = count) else s.copy(greenStalling = count)
                // The fifth and any later stalling call disqualifies the staller, and the opponent
                // wins.
                when (count) {
                    1 -> Unit
                    2, 3 -> s = award(s, opponent, 1)
                    4 -> s = award(s, opponent, 2)
                    else -> disqualified = true
                }
            }
            ScoringActionType.TECHNICAL_VIOLATION,
            ScoringActionType.ILLEGAL_HOLD,
            ScoringActionType.UNNECESSARY_ROUGHNESS,
            ScoringActionType.UNSPORTSMANLIKE_WRESTLER -> {
                val unsportsmanlike = action == ScoringActionType.UNSPORTSMANLIKE_WRESTLER
                // The outcome is worked out from the counts before this call is added, so the
                // order of these two steps matters.
                val outcome = s.combinedPenaltyOutcome(actor, unsportsmanlike)
                val unsportsmanlikeIncrement = if (unsportsmanlike) 1 else 0
                s = if (red) {
                    s.copy(redTechPenalties = s.redTechPenalties + 1, redUnsportsmanlike = s.redUnsportsmanlike + unsportsmanlikeIncrement)
                } else {
                    s.copy(greenTechPenalties = s.greenTechPenalties + 1, greenUnsportsmanlike = s.greenUnsportsmanlike + unsportsmanlikeIncrement)
                }
                when (outcome) {
                    is PenaltyOutcome.OpponentPoints -> s = award(s, opponent, outcome.points)
                    else -> disqualified = true
                }
            }
            // Only the team deduction count grows; neither wrestler's score changes.
            ScoringActionType.UNSPORTSMANLIKE_COACH -> s = if (red) {
                s.copy(redTeamPointDeductions = s.redTeamPointDeductions + 1)
            } else {
                s.copy(greenTeamPointDeductions = s.greenTeamPointDeductions + 1)
            }
            ScoringActionType.FLAGRANT_MISCONDUCT -> disqualified = true
            ScoringActionType.CORRECT_SCORE_ADJUSTMENT -> {
                // Example: RED at 5 with a delta of -7 would reach -2 and is refused; a positive
                // delta goes through award and can therefore set firstPointsScoredBy.
                val score = (if (red) s.redScore else s.greenScore) + manualDelta
                if (score < 0) return refuse("A score cannot go below 0")
                s = if (manualDelta > 0) award(s, actor, manualDelta) else if (red) s.copy(redScore = score) else s.copy(greenScore = score)
            }
        }
        state = s
        // The status leaves READY even when the clock has not yet started.
        if (status == BoutLifecycleStatus.READY) status = BoutLifecycleStatus.IN_PROGRESS
        // The description shows the score after this action.
        val description = "${actor.displayLabel} ${action.displayLabel} (${s.redScore}-${s.greenScore})"
        if (disqualified) {
            // The offender is the actor, so the opponent wins.
            endBout(opponent, WinType.DISQUALIFICATION, nowMonotonicNs, description)
            return ProtocolResult.ok(currentProjection())
        }
        val leader = leader()
        val reachedTechFall = kotlin.math.abs(s.redScore - s.greenScore) >= rules.technicalFallMargin
        // Recomputed on every call, so a pending tech fall is dropped once the margin shrinks
        // below the threshold.
        technicalFallPending = reachedTechFall && holdTechFall
        when {
            // Reaching the margin needs one score above the other, so a leader exists here.
            reachedTechFall && !holdTechFall -> endBout(leader!!, WinType.TECHNICAL_FALL, nowMonotonicNs, description)
            // In SV and UTB any lead ends the bout at once, with its type from decisionType.
            leader != null && (s.period == MatchPeriod.SUDDEN_VICTORY || s.period == MatchPeriod.ULTIMATE_TIEBREAKER) ->
                endBout(leader, decisionType(), nowMonotonicNs, description)
            else -> return done(description)
        }
        // Reached only after an ending; endBout has already counted and published.
        return ProtocolResult.ok(currentProjection())
    }

    /** Adds points to [corner]; the first positive points of regulation name firstPointsScoredBy. */
    private fun award(s: MatchBoutState, corner: WrestlerCorner, points: Int): MatchBoutState {
        // Zero or negative points are added as given and never set firstPointsScoredBy.
        val scored = if (corner == WrestlerCorner.RED) s.copy(redScore = s.redScore + points)
        else s.copy(greenScore = s.greenScore + points)
        // Regulation is any period whose code is at most P3's code.
        val regulation = s.period.code <= MatchPeriod.PERIOD_3.code
        return if (points > 0 && regulation && s.firstPointsScoredBy == null) scored.copy(firstPointsScoredBy = corner) else scored
    }

    @Synchronized
    fun finalizePendingTechnicalFall(nowMonotonicNs: Long): ProtocolResult<MatchStateProjection> {
        // The leader comes from the projection's technicalFallLeader for the rules margin.
        val leader = currentProjection().technicalFallLeader(rules.technicalFallMargin)
        // All three must hold; otherwise nothing changes.
        if (state.boutEnded || !technicalFallPending || leader == null) return refuse("No technical fall is pending")
        endBout(leader, WinType.TECHNICAL_FALL, nowMonotonicNs, "${leader.displayLabel} technical fall")
        return ProtocolResult.ok(currentProjection())
    }

    @Synchronized
    fun recordDiskToss(winner: WrestlerCorner): ProtocolResult<MatchStateProjection> {
        // After a successful toss the winner holds the pending choice, and no opponent choice is
        // waiting.
        if (!state.canRecordDiskTossForCurrentChoice(restartChoiceOverride)) return refuse("No disk toss is due")
        state = state.copy(diskTossWinner = winner, choicePendingFor = winner, opponentChoicePending = false)
        return done("${winner.displayLabel} won the disk toss")
    }

    @Synchronized
    fun applyPeriodChoice(chooser: WrestlerCorner, decision: ChoiceDecision): ProtocolResult<MatchStateProjection> {
        val s = state
        // Only the corner holding the choice may answer, and only with a decision allowed in this
        // period.
        if (s.choicePendingFor != chooser || !s.isChoiceDecisionAllowed(decision, restartChoiceOverride)) {
            return refuse("${chooser.displayLabel} cannot choose ${decision.displayLabel} now")
        }
        val opponent = chooser.opponent()
        // Deferring hands the choice to the opponent; in P2 it also records who deferred, which
        // decides the P3 chooser.
        state = if (decision == ChoiceDecision.DEFER) {
            s.copy(
                period2DeferredBy = if (s.period == MatchPeriod.PERIOD_2) chooser else s.period2DeferredBy,
                choicePendingFor = opponent,
                opponentChoicePending = true,
            )
        } else {
            // TOP puts the chooser in ADVANTAGE and BOTTOM in DEFENSIVE, with the opponent in the
            // other one; any other decision leaves both neutral.
            val position = when (decision) {
                ChoiceDecision.TOP -> WrestlerPosition.ADVANTAGE
                ChoiceDecision.BOTTOM -> WrestlerPosition.DEFENSIVE
                else -> WrestlerPosition.NEUTRAL
            }
            val other = when (position) {
                WrestlerPosition.ADVANTAGE -> WrestlerPosition.DEFENSIVE
                WrestlerPosition.DEFENSIVE -> WrestlerPosition.ADVANTAGE
                else -> WrestlerPosition.NEUTRAL
            }
            s.copy(
                redPosition = if (chooser == WrestlerCorner.RED) position else other,
                greenPosition = if (chooser == WrestlerCorner.RED) other else position,
                choicePendingFor = null,
                opponentChoicePending = false,
                tiebreakerFirstChooser = if (s.period == MatchPeriod.TIEBREAKER_1_FIRST_HALF) chooser else s.tiebreakerFirstChooser,
            )
        }
        // Any pending restart override is used up by this choice.
        restartChoiceOverride = false
        return done("${chooser.displayLabel} chose ${decision.displayLabel}")
    }

    /**
     * Operator position correction: neutral/neutral or one top and one bottom. [replayed] marks the
     * journal form, which gives the same state.
     */
    @Synchronized
    fun setWrestlerPositions(
        red: WrestlerPosition,
        green: WrestlerPosition,
        @Suppress("UNUSED_PARAMETER") replayed: Boolean = false,
    ): ProtocolResult<MatchStateProjection> {
        if (state.boutEnded) return refuse("Bout has ended")
        // Both neutral, or both non-neutral and different; red != green rejects two wrestlers in
        // the same position.
        val neutral = red == WrestlerPosition.NEUTRAL && green == WrestlerPosition.NEUTRAL
        val split = red != WrestlerPosition.NEUTRAL && green != WrestlerPosition.NEUTRAL && red != green
        if (!neutral && !split) return refuse("Positions must be neutral/neutral or top/bottom")
        // Only positions change; any pending choice and the near-fall flag stay as they are.
        state = state.copy(redPosition = red, greenPosition = green)
        return done("Positions: Red ${red.displayLabel}, Green ${green.displayLabel}")
    }

    // ---------------------------------------------------------------------------------------------
    // Endings
    // ---------------------------------------------------------------------------------------------

    /** The corner passed to every ending is the winner. */
    @Synchronized
    fun recordFall(winner: WrestlerCorner, fallTimeMs: Long, nowMonotonicNs: Long): ProtocolResult<MatchStateProjection> =
        end(winner, WinType.FALL, nowMonotonicNs, "${winner.displayLabel} fall (${fallTimeMs} ms)")

    /**
     * Ends through end, which refuses when the bout has already ended.
     */
    @Synchronized
    fun recordInjuryDefault(winner: WrestlerCorner, nowMonotonicNs: Long): ProtocolResult<MatchStateProjection> =
        end(winner, WinType.INJURY_DEFAULT, nowMonotonicNs, "${winner.displayLabel} injury default")

    /**
     * The medical flag only chooses between MEDICAL_FORFEIT and FORFEIT; the description is the
     * same for both.
     */
    @Synchronized
    fun recordForfeit(winner: WrestlerCorner, medical: Boolean, nowMonotonicNs: Long): ProtocolResult<MatchStateProjection> =
        end(winner, if (medical) WinType.MEDICAL_FORFEIT else WinType.FORFEIT, nowMonotonicNs, "${winner.displayLabel} forfeit")

    @Synchronized
    fun confirmLocalResult(@Suppress("UNUSED_PARAMETER") nowMonotonicNs: Long): ProtocolResult<MatchStateProjection> {
        // A bout still in progress, or one already confirmed, is refused.
        if (status != BoutLifecycleStatus.ENDED_LOCAL) return refuse("Only an ended, unconfirmed bout can be confirmed")
        status = BoutLifecycleStatus.LOCALLY_CONFIRMED
        return done("Result confirmed")
    }

    /**
     * Guards every direct ending against a second result; endBout itself does not check.
     */
    private fun end(winner: WrestlerCorner, winType: WinType, nowMonotonicNs: Long, description: String): ProtocolResult<MatchStateProjection> {
        if (state.boutEnded) return refuse("Bout has already ended")
        endBout(winner, winType, nowMonotonicNs, description)
        return ProtocolResult.ok(currentProjection())
    }

    /** Stops the clocks and records the result with the winner's team points. */
    private fun endBout(winner: WrestlerCorner, winType: WinType, nowMonotonicNs: Long, description: String) {
        // Clocks stop at the ending time, so the shown remaining time stays where the bout ended.
        clock.stopAllClocks(nowMonotonicNs)
        // Decision 3, major decision 4, technical fall 5, and every other win type (fall, forfeit,
        // default, disqualification) 6; the loser always gets 0.
        val teamPoints = when (winType) {
            WinType.DECISION -> 3
            WinType.MAJOR_DECISION -> 4
            WinType.TECHNICAL_FALL -> 5
            else -> 6
        }
        state = state.copy(
            boutEnded = true,
            winner = winner,
            winType = winType,
            choicePendingFor = null,
            offensiveNearFallActive = false,
            redTeamPointsEarned = if (winner == WrestlerCorner.RED) teamPoints else 0,
            greenTeamPointsEarned = if (winner == WrestlerCorner.GREEN) teamPoints else 0,
        )
        // Clearing these lets no pending tech fall or medical timer outlive the ending.
        technicalFallPending = false
        activeMedical = null
        status = BoutLifecycleStatus.ENDED_LOCAL
        // Endings count and publish here rather than through done, so callers of endBout must not
        // call done as well.
        sequence += 1
        lastActionDescription = "$description: ${winner.displayLabel} wins by ${winType.displayLabel}"
        publish()
    }

    // ---------------------------------------------------------------------------------------------
    // Medical timers
    // ---------------------------------------------------------------------------------------------

    /**
     * Starts a medical timer (pausing the match clock). As the packed mat table pairs them, recovery
     * time needs an infraction and a head/neck evaluation a health-care professional; recovery
     * time starts from its full allowance at each incident.
     */
    @Synchronized
    fun beginMedicalStoppage(
        kind: TimerKind,
        nowMonotonicNs: Long,
        healthcarePresent: Boolean,
        infractionCaused: Boolean,
    ): ProtocolResult<MatchStateProjection> {
        // No medical timer can be started on the match clock or after the bout has ended.
        if (kind == TimerKind.MATCH_PERIOD || state.boutEnded) return refuse("No medical stoppage is possible")
        // Only one medical timer can run at a time.
        if (activeMedical != null) return refuse("Finish the ${activeMedical!!.displayLabel} first")
        val recovery = kind == TimerKind.RECOVERY_RED || kind == TimerKind.RECOVERY_GREEN
        val headNeck = kind == TimerKind.HEAD_NECK_RED || kind == TimerKind.HEAD_NECK_GREEN
        if (recovery && !infractionCaused) return refuse("Recovery time is only for an injury caused by an infraction")
        if (headNeck && !healthcarePresent) return refuse("A head/neck evaluation needs a health-care professional")
        // Recovery time is reset before it starts, so each incident gets the full allowance
        // instead of what was left from an earlier one.
        if (recovery) {
            val reset = clock.resetRecoveryTimer(kind, nowMonotonicNs)
            if (reset is ProtocolResult.Failure) return reset
        }
        // If the start fails, activeMedical stays null even when the recovery reset above has
        // already happened.
        val started = clock.startAuxiliaryTimer(kind, nowMonotonicNs)
        if (started is ProtocolResult.Failure) return started
        activeMedical = kind
        return done("${kind.displayLabel} started")
    }

    /**
     * Stops the active medical timer. A wrestler who cannot continue, or whose allowance ran out,
     * loses by injury default; after recovery time the injured wrestler wins by disqualification.
     */
    @Synchronized
    fun finishMedicalStoppage(kind: TimerKind, nowMonotonicNs: Long, canContinue: Boolean): ProtocolResult<MatchStateProjection> {
        // The named kind must be the active one; any other is refused.
        if (state.boutEnded || activeMedical != kind) return refuse("${kind.displayLabel} is not active")
        clock.stopAuxiliaryTimer(kind, nowMonotonicNs)
        activeMedical = null
        // The injured corner comes from the timer code: an odd code means RED and an even code
        // GREEN.
        val injured = if (kind.code % 2 == 1) WrestlerCorner.RED else WrestlerCorner.GREEN
        // The bout goes on only when the wrestler can continue and time was left after the timer
        // stopped.
        if (canContinue && clock.remainingMs(kind, nowMonotonicNs) > 0L) return done("${kind.displayLabel} finished")
        return if (kind == TimerKind.RECOVERY_RED || kind == TimerKind.RECOVERY_GREEN) {
            // After recovery time the injured wrestler wins by disqualification of the opponent;
            // for any other timer the opponent wins by injury default.
            end(injured, WinType.DISQUALIFICATION, nowMonotonicNs, "${injured.displayLabel} cannot continue after recovery")
        } else {
            end(injured.opponent(), WinType.INJURY_DEFAULT, nowMonotonicNs, "${injured.displayLabel} cannot continue")
        }
    }

    /** Sets a medical timer from a verified checkpoint or a journaled medical clock (never raises it). */
    @Synchronized
    fun restoreMedicalClock(kind: TimerKind, remainingMs: Long, running: Boolean, anchorNs: Long): ProtocolResult<MatchStateProjection> {
        // Clock failures are returned unchanged.
        val restored = clock.setRecoveredMedicalTime(kind, remainingMs, running, anchorNs)
        if (restored is ProtocolResult.Failure) return restored
        // Publishes without adding to the sequence, unlike done.
        publish()
        return ProtocolResult.ok(currentProjection())
    }

    // ---------------------------------------------------------------------------------------------
    // Bout metadata, upcoming bouts, uniform colours
    // ---------------------------------------------------------------------------------------------

    @Synchronized
    fun updateBoutMetadata(
        boutNumberLabel: String,
        weightClassLabel: String,
        redAthleteDisplayName: String,
        redTeamName: String,
        greenAthleteDisplayName: String,
        greenTeamName: String,
    ) {
        // Label changes publish but do not count as a transition and do not add an undo point.
        this.boutNumberLabel = boutNumberLabel
        this.weightClassLabel = weightClassLabel
        this.redAthleteDisplayName = redAthleteDisplayName
        this.redTeamName = redTeamName
        this.greenAthleteDisplayName = greenAthleteDisplayName
        this.greenTeamName = greenTeamName
        publish()
    }

    @Synchronized
    fun updateUpcomingBouts(bouts: List<MatBoutAssignment>) {
        upcomingBouts = bouts
        // Only the first two queue entries make summaries; with fewer, the missing summary is the
        // empty string.
        nextBoutSummary = bouts.getOrNull(0)?.toQueueSummary("On Deck").orEmpty()
        inTheHoleSummary = bouts.getOrNull(1)?.toQueueSummary("In Hole").orEmpty()
        publish()
    }

    /** Returns the new value. */
    @Synchronized
    fun toggleUniformColorsSwapped(): ProtocolResult<Boolean> {
        // Goes through restoreUniformColorsSwapped so listeners are told, and then returns the new
        // value.
        restoreUniformColorsSwapped(!uniformColorsSwapped)
        return ProtocolResult.ok(uniformColorsSwapped)
    }

    @Synchronized
    fun restoreUniformColorsSwapped(swapped: Boolean) {
        // Publishes without adding to the sequence.
        uniformColorsSwapped = swapped
        publish()
    }

    /** The athlete (bout-state) corner of the wrestler wearing [uniformCorner]. */
    @Synchronized
    fun athleteCornerForUniform(uniformCorner: WrestlerCorner): WrestlerCorner =
        uniformCorner.forUniform(uniformColorsSwapped)

    // ---------------------------------------------------------------------------------------------

    /** Counts a successful transition and tells the listeners. */
    private fun done(description: String): ProtocolResult<MatchStateProjection> {
        // Every accepted transition that does not end the bout passes here, so sequence counts
        // those plus endings.
        sequence += 1
        lastActionDescription = description
        publish()
        return ProtocolResult.ok(currentProjection())
    }

    /**
     * Refusals use INVALID_ARGUMENT and change nothing: no sequence step, no description and no
     * publish.
     */
    private fun refuse(message: String): ProtocolResult<MatchStateProjection> =
        ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, message)
}
