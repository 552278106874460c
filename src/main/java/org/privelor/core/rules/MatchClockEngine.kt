package org.privelor.core.rules

import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.ErrorCode
import org.privelor.core.protocol.ProtocolResult

// -----------------------------------------------------------------------------
// Match clock & interpolation
// -----------------------------------------------------------------------------
class MatchClockEngine(
    rules: RulesBundle,
    initialBootId: String,
    initialMonotonicNs: Long
) {
    /**
     * Replaced only when recoverAfterRestart sees a different boot id. Every anchor created after
     * that is stamped with the new id.
     */
    private var bootId: String = initialBootId

    // Timer slots follow TimerKind order: the match period first, then paired
    // allowances for injury, blood, recovery and head/neck/cervical.
    private val timers: Array<MonotonicTimerAnchor> = Array(9) { i ->
        val kind = TimerKind.entries[i]
        // Slot index i must equal TimerKind.entries[i].code, because every lookup uses
        // timers[kind.code]. Slots 1–2, 3–4 and 5–6 are pairs that share one allowance.
        val initialMs = when (i) {
            0 -> rules.period1DurationMs
            1, 2 -> rules.injuryAllowanceMs
            3, 4 -> rules.bloodAllowanceMs
            5, 6 -> rules.recoveryAllowanceMs
            else -> rules.headNeckCervicalAllowanceMs
        }
        MonotonicTimerAnchor(
            kind = kind,
            running = false,
            remainingAtAnchorMs = initialMs,
            anchorMonotonicNs = initialMonotonicNs,
            anchorBootId = bootId
        )
    }

    /**
     * Incremented before use, so the first emitted sample carries sequence 1.
     */
    private var lastSampleSeq: Long = 0
    /**
     * Kept so resetRecoveryTimer always restores the allowance from this engine's own rules.
     */
    private val recoveryAllowanceMs = rules.recoveryAllowanceMs

    // Tracks the latest verified sample sequence to prevent malicious Relay out-of-order or replay injections
    private var highestVerifiedSampleSeq: Long = 0L
    /**
     * Equal state sequences are accepted, so several samples may report the same state.
     */
    private var highestVerifiedStateSeq: Long = 0L

    /**
     * Copies the anchors and sequence counters only. The allowance values from rules stay those of
     * this engine.
     */
    internal fun copyStateFrom(other: MatchClockEngine) {
        bootId = other.bootId
        lastSampleSeq = other.lastSampleSeq
        highestVerifiedSampleSeq = other.highestVerifiedSampleSeq
        highestVerifiedStateSeq = other.highestVerifiedStateSeq
        for (i in timers.indices) {
            timers[i] = other.timers[i].copy()
        }
    }

    // Resets repeatable incident recovery allowance. Blocked while this recovery timer is running.
    // Match-period and manually durationed medical timers have no reset rule.
    fun resetRecoveryTimer(kind: TimerKind, now: MonotonicNs): ProtocolResult<Boolean> {
        // Only the two recovery slots can be reset. Every other timer keeps whatever it has
        // drained.
        if (kind != TimerKind.RECOVERY_RED && kind != TimerKind.RECOVERY_GREEN) {
            return ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "Only incident recovery allowance may reset")
        }
        val anchor = timers[kind.code]
        if (anchor.running) {
            return ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "Stop previous recovery first")
        }
        // The copy keeps running = false and any recoveryState. Only the remaining time and the
        // anchor move.
        timers[kind.code] = anchor.copy(
            remainingAtAnchorMs = recoveryAllowanceMs,
            anchorMonotonicNs = now,
            anchorBootId = bootId
        )
        return ProtocolResult.ok(true)
    }

    fun startMatchClock(nowMonotonicNs: MonotonicNs): ProtocolResult<Boolean> {
        // Slot 0 is the match period. Any running auxiliary timer blocks the start instead of
        // being paused.
        for (i in 1 until timers.size) {
            if (timers[i].running) {
                return ProtocolResult.fail(
                    ErrorCode.INVALID_ARGUMENT,
                    "Cannot start match clock while an auxiliary timer (${timers[i].kind.displayLabel}) is running"
                )
            }
        }

        // The current remaining time is re-anchored at now, so the time drained before the start
        // is kept.
        val remaining = remainingMs(TimerKind.MATCH_PERIOD, nowMonotonicNs)
        if (remaining == 0L) {
            return ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "Match clock has 0 ms remaining")
        }
        timers[0] = MonotonicTimerAnchor(
            kind = TimerKind.MATCH_PERIOD,
            running = true,
            remainingAtAnchorMs = remaining,
            anchorMonotonicNs = nowMonotonicNs,
            anchorBootId = bootId
        )
        return ProtocolResult.ok(true)
    }

    /**
     * Each running timer is settled at now before pausing, so a later start resumes from the
     * drained value.
     */
    fun stopAllClocks(nowMonotonicNs: MonotonicNs): ProtocolResult<Boolean> {
        for (i in timers.indices) {
            val anchor = timers[i]
            if (anchor.running) {
                timers[i] = anchor.copy(
                    running = false,
                    remainingAtAnchorMs = remainingMs(anchor.kind, nowMonotonicNs),
                    anchorMonotonicNs = nowMonotonicNs
                )
            }
        }
        return ProtocolResult.ok(true)
    }

    fun startAuxiliaryTimer(kind: TimerKind, nowMonotonicNs: MonotonicNs): ProtocolResult<Boolean> {
        // The code range check guards the timers[kind.code] lookups below.
        if (kind == TimerKind.MATCH_PERIOD || kind.code !in timers.indices) {
            return ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "Invalid auxiliary timer kind")
        }
        // Measured before the other timers are paused, which is why it reads the timer's own
        // anchor unchanged.
        val remaining = remainingMs(kind, nowMonotonicNs)
        if (remaining == 0L) {
            return ProtocolResult.fail(ErrorCode.BOUNDS_EXCEEDED, "Auxiliary timer allowance is exhausted")
        }
        // Starting an auxiliary timer pauses every other running timer, including the match clock,
        // so this path leaves only one timer running.
        for (i in timers.indices) {
            if (i != kind.code && timers[i].running) {
                val anchor = timers[i]
                timers[i] = anchor.copy(
                    running = false,
                    remainingAtAnchorMs = remainingMs(anchor.kind, nowMonotonicNs),
                    anchorMonotonicNs = nowMonotonicNs
                )
            }
        }
        timers[kind.code] = MonotonicTimerAnchor(
            kind = kind,
            running = true,
            remainingAtAnchorMs = remaining,
            anchorMonotonicNs = nowMonotonicNs,
            anchorBootId = bootId
        )
        return ProtocolResult.ok(true)
    }

    fun stopAuxiliaryTimer(kind: TimerKind, nowMonotonicNs: MonotonicNs): ProtocolResult<Boolean> {
        if (kind == TimerKind.MATCH_PERIOD || kind.code !in timers.indices) {
            return ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "Invalid auxiliary timer kind")
        }
        // Stopping a timer that is not running is a successful no-op.
        if (timers[kind.code].running) {
            timers[kind.code] = timers[kind.code].copy(
                running = false,
                remainingAtAnchorMs = remainingMs(kind, nowMonotonicNs),
                anchorMonotonicNs = nowMonotonicNs
            )
        }
        return ProtocolResult.ok(true)
    }

    fun setMatchRemainingMs(
        remainingMs: Long,
        nowMonotonicNs: MonotonicNs
    ): ProtocolResult<Boolean> {
        // A negative value becomes 0. The running flag is kept, so a running match clock continues
        // from the new value.
        timers[0] = timers[0].copy(
            remainingAtAnchorMs = remainingMs.coerceAtLeast(0),
            anchorMonotonicNs = nowMonotonicNs,
            anchorBootId = bootId
        )
        return ProtocolResult.ok(true)
    }

    fun setRecoveredMedicalTime(kind: TimerKind, remainingMs: Long, running: Boolean, nowMonotonicNs: MonotonicNs): ProtocolResult<Boolean> {
        // Recovery may only keep or lower a medical timer's time, never raise it. It is refused
        // while the match clock runs. Unlike the auxiliary calls, running may be set without
        // pausing other timers.
        if (kind == TimerKind.MATCH_PERIOD || remainingMs < 0 || remainingMs > remainingMs(kind, nowMonotonicNs) || isRunning(TimerKind.MATCH_PERIOD)) return ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "Invalid medical clock recovery")
        // Marks the anchor VERIFIED, replacing any REVIEW flag set on reboot.
        timers[kind.code] = MonotonicTimerAnchor(kind, running, remainingMs, nowMonotonicNs, bootId, MedicalRecoveryState.VERIFIED)
        return ProtocolResult.ok(true)
    }

    fun remainingMs(kind: TimerKind, nowMonotonicNs: MonotonicNs): Long =
        timers[kind.code].remainingMsAt(nowMonotonicNs)

    fun isRunning(kind: TimerKind): Boolean = timers[kind.code].running

    /**
     * The returned list is separate from the array, so later timer changes do not show up in it.
     */
    fun snapshotAnchors(): List<MonotonicTimerAnchor> = timers.toList()

    fun currentBootId(): String = bootId

    // -----------------------------------------------------------------------------
    // Restart clock recovery policy
    // -----------------------------------------------------------------------------
    // Same boot id: the monotonic clock has not reset, so the per-timer anchors are
    //   still valid. Running timers keep running and are re-anchored at the current
    //   instant.
    // Boot id mismatch: the surviving monotonic anchors are from a previous OS boot
    //   and are INVALID.
    //   1. If `lastOldBootMonotonicNs` is provided and is not earlier than a running
    //      anchor's own anchorMonotonicNs, the timer is first settled to "remaining as
    //      of that instant" (this can drain a timer that would have expired before the
    //      restart); the drained time is what carries forward.
    //   2. All timers are then paused (never silently resumed) and rebased to the
    //      current boot instant.
    //
    // Pause timers → review only the timer that was active before the stop/restart event.
    enum class RecoveryMode { SAME_BOOT_ID_RESUME_RUNNING, REBOOT_MISMATCH_PAUSE_AT_LAST_STOP }

    fun recoverAfterRestart(
        currentBootId: String,
        currentMonotonicNs: MonotonicNs,
        lastOldBootMonotonicNs: MonotonicNs? = null,
        activeMedical: TimerKind? = null // timer to review after reboot
    ): RecoveryMode {
        // The same boot id means anchorMonotonicNs values are comparable with currentMonotonicNs.
        if (currentBootId == bootId) {
            // Same boot: restore each running timer from current monotonic sample.
            // Anchors are still valid because the monotonic clock has not reset.
            for (i in timers.indices) {
                val anchor = timers[i]
                if (anchor.running) {
                    timers[i] = anchor.copy(
                        remainingAtAnchorMs = remainingMs(anchor.kind, currentMonotonicNs),
                        anchorMonotonicNs = currentMonotonicNs
                    )
                }
            }
            return RecoveryMode.SAME_BOOT_ID_RESUME_RUNNING
        }

        // Settle running timers as of the last recorded monotonic instant on the old boot.
        if (lastOldBootMonotonicNs != null) {
            for (i in timers.indices) {
                val a = timers[i]
                // Only anchors stamped with the boot being left are settled. Example: a running
                // anchor of 60 000 ms with the last instant 30 s later carries 30 000 ms forward.
                if (a.running && a.anchorBootId == bootId &&
                    lastOldBootMonotonicNs >= a.anchorMonotonicNs
                ) {
                    // Settle the remaining allowance as of the recorded instant.
                    // The drained value remains in remainingAtAnchorMs; the loop below
                    // pauses the timer — a reboot never silently resumes a running timer.
                    timers[i] = a.copy(
                        remainingAtAnchorMs = remainingMs(a.kind, lastOldBootMonotonicNs)
                    )
                }
            }
        }

        // Boot id changed: pause every timer and rebase it to the current boot.
        bootId = currentBootId
        for (i in timers.indices) {
            val a = timers[i]
            // Only the activeMedical timer is flagged REVIEW. Every other timer has its
            // recoveryState cleared to null, including VERIFIED.
            val recoveryState = if (a.kind == activeMedical) MedicalRecoveryState.REVIEW else null
            timers[i] = a.copy(
                running = false,
                anchorMonotonicNs = currentMonotonicNs,
                anchorBootId = bootId,
                medicalRecovery = recoveryState
            )
        }
        return RecoveryMode.REBOOT_MISMATCH_PAUSE_AT_LAST_STOP
    }

    // Emits a ClockSample signed over its canonical body, carrying the match clock
    // and the first running auxiliary timer, if any.
    fun emitSignedClockSample(
        tournamentId: String,
        streamId: String,
        matchId: String,
        authorityEpoch: Long,
        stateSeq: Long,
        nowMonotonicNs: MonotonicNs,
        privateKey: ByteArray
    ): ProtocolResult<ClockSample> {
        // Counted even if the canonical body fails, so emitted sequences can have gaps. The
        // verifier only requires them to increase.
        lastSampleSeq++
        var activeAuxKind: TimerKind? = null
        var activeAuxRemaining = 0L
        // Only the first running auxiliary timer in slot order is reported.
        for (i in 1 until timers.size) {
            if (timers[i].running) {
                activeAuxKind = timers[i].kind
                activeAuxRemaining = remainingMs(timers[i].kind, nowMonotonicNs)
                break
            }
        }
        val sample = ClockSample(
            tournamentId = tournamentId,
            streamId = streamId,
            matchId = matchId,
            authorityEpoch = authorityEpoch,
            sampleSeq = lastSampleSeq,
            stateSeq = stateSeq,
            bootId = this.bootId,
            monotonicTimeNs = nowMonotonicNs,
            matchRunning = isRunning(TimerKind.MATCH_PERIOD),
            matchRemainingMs = remainingMs(TimerKind.MATCH_PERIOD, nowMonotonicNs),
            activeAuxiliaryTimer = activeAuxKind,
            auxiliaryRemainingMs = activeAuxRemaining
        )
        val canonicalData = sample.toCanonicalBody()
        if (canonicalData is ProtocolResult.Failure) {
            return canonicalData
        }
        // The domain tag must match the one used in verifyAndInterpolateSample, or every signature
        // fails.
        val sig = DomainCrypto.signDomainBytes("PriveLor:clock:v1", canonicalData.getOrThrow(), privateKey)
        return ProtocolResult.ok(sample.copy(signature = sig))
    }

    /**
     * Spectator-side: verifies the signature and enforces:
     * 1. Strict ordering by sample sequence and state sequence to prevent rollback.
     * 2. Relay replay or out-of-order injection rejection.
     * 3. Interpolation ONLY when the match is running and localReceiveMonotonicNs
     *    is earlier than currentRenderMonotonicNs (no interpolation for negative/zero deltas).
     *
     * Returns the verified interpolated display value on success, or INVALID_SIGNATURE
     * if the signature fails, or REPLAY_HEARTBEAT_REJECTED if the sequence is stale/replayed.
     */
    fun verifyAndInterpolateSample(
        sample: ClockSample,
        pubkey: ByteArray,
        localReceiveMonotonicNs: MonotonicNs,
        currentRenderMonotonicNs: MonotonicNs
    ): ProtocolResult<Long> {
        val canonicalBody = sample.toCanonicalBody()
        if (canonicalBody is ProtocolResult.Failure) {
            return canonicalBody
        }
        
        // Verify signature first, before altering any state
        if (!DomainCrypto.verifyDomainBytes("PriveLor:clock:v1", canonicalBody.getOrThrow(), pubkey, sample.signature)) {
            return ProtocolResult.fail(ErrorCode.INVALID_SIGNATURE, "ClockSample signature verification failed")
        }

        // Verify ordering and prevent out-of-order / replay injection
        if (sample.sampleSeq <= highestVerifiedSampleSeq || sample.stateSeq < highestVerifiedStateSeq) {
            return ProtocolResult.fail(ErrorCode.REPLAY_HEARTBEAT_REJECTED, "Rejected stale or replayed clock sample sequence")
        }

        // The high-water marks move only after both the signature and ordering checks pass.
        highestVerifiedSampleSeq = sample.sampleSeq
        highestVerifiedStateSeq = sample.stateSeq

        // Calculate local interpolated value
        var interpolatedRemainingMs = sample.matchRemainingMs
        if (sample.matchRunning) {
            // Example: 90 000 ms received, render 2.5 s later gives 87 500. Integer division drops
            // sub-millisecond remainders.
            if (currentRenderMonotonicNs > localReceiveMonotonicNs) {
                val elapsedNs = currentRenderMonotonicNs - localReceiveMonotonicNs
                // Clamped so a late render never shows a negative clock.
                interpolatedRemainingMs = (sample.matchRemainingMs - (elapsedNs / 1_000_000L)).coerceAtLeast(0L)
            }
        }

        return ProtocolResult.ok(interpolatedRemainingMs)
    }
}
