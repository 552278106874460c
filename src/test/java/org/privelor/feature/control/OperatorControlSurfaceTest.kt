/*
 * Tests that drive OperatorControlSurface over a practice-mode NfhsMatchEngine and a
 * DurableEventJournal. They check three things: the bout state each command produces, which
 * commands reach the journal, and that the signed public state and a replay of the journal agree
 * with the live engine. Rig builds a separate engine, journal and surface in its own temporary
 * folder for each bout. Its helpers give every command a fresh UUID and a monotonic time from
 * at(seconds). Helpers that unwrap with ok() turn a refusal into a test failure, so a check for a
 * refusal must call the surface or the raw helper result directly.
 */
package org.privelor.feature.control

import java.nio.file.Path
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.privelor.core.journal.DurableEventJournal
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.ProtocolResult
import org.privelor.core.rules.BoutLifecycleStatus
import org.privelor.core.rules.ChoiceDecision
import org.privelor.core.rules.MatchPeriod
import org.privelor.core.rules.MatchStateProjection
import org.privelor.core.rules.MatsideOperatingMode
import org.privelor.core.rules.MedicalRecoveryState
import org.privelor.core.rules.NfhsMatchEngine
import org.privelor.core.rules.RulesBundle
import org.privelor.core.rules.ScoringActionType
import org.privelor.core.rules.ScoringActionType.CAUTION
import org.privelor.core.rules.ScoringActionType.ESCAPE_1
import org.privelor.core.rules.ScoringActionType.FLAGRANT_MISCONDUCT
import org.privelor.core.rules.ScoringActionType.ILLEGAL_HOLD
import org.privelor.core.rules.ScoringActionType.NEAR_FALL_2
import org.privelor.core.rules.ScoringActionType.NEAR_FALL_3
import org.privelor.core.rules.ScoringActionType.NEAR_FALL_4
import org.privelor.core.rules.ScoringActionType.STALLING
import org.privelor.core.rules.ScoringActionType.TECHNICAL_VIOLATION
import org.privelor.core.rules.ScoringActionType.UNNECESSARY_ROUGHNESS
import org.privelor.core.rules.ScoringActionType.UNSPORTSMANLIKE_COACH
import org.privelor.core.rules.ScoringActionType.UNSPORTSMANLIKE_WRESTLER
import org.privelor.core.rules.ScoringActionType.REVERSAL_2
import org.privelor.core.rules.ScoringActionType.TAKEDOWN_3
import org.privelor.core.rules.TimerKind
import org.privelor.core.rules.WinType
import org.privelor.core.rules.WrestlerCorner
import org.privelor.core.rules.WrestlerCorner.GREEN
import org.privelor.core.rules.WrestlerCorner.RED
import org.privelor.core.rules.WrestlerPosition
import org.privelor.feature.scoreboard.ConnectedDisplayController
import org.privelor.feature.scoreboard.ExternalDisplayDescriptor

/**
 * Each test builds its own Rig or Rigs, so the only state the tests share is the signing key and
 * the temporary folder rule.
 */
class OperatorControlSurfaceTest {
    /**
     * Rig's default directory calls folder.newFolder(), which needs this rule to be active, so a
     * Rig can only be built inside a test method.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * One key pair signs every journal this instance opens, so the restart test can reopen a
     * directory under the same key it was written with.
     */
    private val key: KeyPairMaterial = DomainCrypto.generateEd25519KeyPair("mat-1-device-key")

    /** Engine, journal and control surface wired as MatsideApplication wires them in practice mode. */
    inner class Rig(dir: Path = folder.newFolder().toPath(), bootId: String = "boot-android16-qpr3") {
        // The engine's monotonic clock starts at at(0), which is one second of nanoseconds, so
        // every later at(s) lies s seconds after the engine's start.
        val engine = NfhsMatchEngine(
            matchId = "practice-match",
            rulesBundle = RulesBundle(),
            bootId = bootId,
            initialMonotonicNs = at(0),
            matNumber = 1,
            redAthleteName = "RED",
            greenAthleteName = "GREEN",
            operatingMode = MatsideOperatingMode.PRACTICE,
        )
        // Passing the same dir to a second Rig reopens the events the first Rig committed, which
        // is how the restart test simulates a reboot.
        val journal = DurableEventJournal(dir, "mat-1", "PriveLor:event:v1", key, "cert-mat-1-epoch-1")
        // All commands in these tests go through the surface, which the tests expect to journal
        // each accepted command and to leave the journal unchanged on a refusal.
        val surface = OperatorControlSurface(matchEngine = engine, journal = journal, tournamentId = "local-practice")
        // A fresh id per command keeps any two submissions from ever sharing an id.
        fun id() = UUID.randomUUID().toString()
        // The wall-clock argument is s * 1000 ms, matching the monotonic time at(s); ok() makes a
        // refused tap fail the test.
        fun score(actor: WrestlerCorner, action: ScoringActionType, s: Long) =
            surface.submitOrdinaryScoringTap(id(), actor, action, at(s), s * 1000).ok()
        fun toggle(s: Long) = surface.submitToggleClock(id(), at(s), s * 1000).ok()
        fun advance(s: Long) = surface.submitAdvancePeriod(id(), at(s), s * 1000).ok()
        fun end(winner: WrestlerCorner, type: String, s: Long) = surface.submitConfirmedMatchEndingAction(
            id(), winner, type, 2500, DeliberateConfirmationToken(type, "", "", "Referee"), at(s), s * 1000,
        ).ok()
        // The toss passes 0 as the wall-clock time, as most of the raw calls below do.
        fun toss(winner: WrestlerCorner, s: Long) = surface.submitDiskToss(id(), winner, at(s), 0).ok()
        // Returns the unwrapped ProtocolResult so tests can assert a refused choice; accepted
        // choices need an explicit ok().
        fun choose(chooser: WrestlerCorner, decision: ChoiceDecision, s: Long) =
            surface.submitPeriodChoice(id(), chooser, decision, at(s), 0)
        // The fourth surface argument is fixed to false here; only the infraction and canContinue
        // flags vary between calls.
        fun medical(kind: TimerKind, start: Boolean, s: Long, infraction: Boolean = false, canContinue: Boolean = true) =
            surface.submitMedicalDecision(id(), kind, start, false, infraction, canContinue, at(s), 0)
        // Reads the live engine, not the journal, so it reflects even state that was never
        // journaled.
        fun state() = engine.currentBoutState()
        /** A fresh engine fed the whole journal, as the venue and a restart replay it. */
        fun replayed() = NfhsMatchEngine("practice-match", RulesBundle(), engine.clockEngine().currentBootId(), 0L, 1, MatsideOperatingMode.PRACTICE).apply {
            journal.committedEvents().forEach { replayMatchCommand(it) }
        }.currentProjection().comparable()
        // The !! fails the test if the last event carries no public_state map; find(key) is
        // compared as a CborValue, so a missing key shows up as an inequality.
        fun lastPublicState(key: String) = journal.committedEvents().last().payload.find("public_state")!!.find(key)
    }

    /**
     * getOrThrow turns a refused command into an exception, which fails the test at the call that
     * was expected to succeed.
     */
    private fun <T> ProtocolResult<T>.ok(): T = getOrThrow()

    @Test
    fun scoresPracticeBoutAndJournalAgrees() {
        val rig = Rig()
        rig.score(RED, TAKEDOWN_3, 1)
        rig.score(GREEN, ESCAPE_1, 2)
        rig.score(GREEN, TAKEDOWN_3, 3)
        rig.score(RED, REVERSAL_2, 4)
        rig.score(RED, NEAR_FALL_2, 5)
        rig.score(GREEN, ILLEGAL_HOLD, 6)
        val state = rig.state()
        // Traced: RED TD 3-0, GREEN escape 3-1, GREEN TD 3-4, RED reversal 5-4, RED near fall 7-4,
        // then GREEN's illegal hold awards RED one point for 8-4 and counts one technical penalty
        // against GREEN.
        assertEquals(8 to 4, state.redScore to state.greenScore)
        assertEquals(1, state.greenTechPenalties)
        // One committed event per accepted tap: six taps, six events.
        assertEquals(6, rig.journal.committedEvents().size)
        // The public state signed into the last event must match the engine's score.
        assertEquals(CborValue.makeUInt(8), rig.lastPublicState("red_score"))
        assertEquals(CborValue.makeUInt(4), rig.lastPublicState("green_score"))
        // A takedown from the bottom position is refused and not journaled.
        assertTrue(rig.surface.submitOrdinaryScoringTap(rig.id(), GREEN, TAKEDOWN_3, at(7), 7000).isFailure())
        // The count is still 6, so the refused tap left the journal untouched.
        assertEquals(6, rig.journal.committedEvents().size)
    }

    @Test
    fun clocksRunExpireAndGoToOvertimeAfterTie() {
        val rig = Rig()
        rig.toggle(0)
        val stopped = rig.toggle(30)
        assertFalse(stopped.projection.isMatchClockRunning)
        // The clock ran from 0 to 30 s, so 120_000 - 30_000 = 90_000 ms remain; it is stopped, so
        // the value is the same at 40 s.
        assertEquals(90_000L, stopped.projection.matchRemainingMsAt(at(40)))
        // Restarted at 40 s with 90 s left, the period runs out at 130 s.
        rig.toggle(40)
        // At 100 s only 60 s of the 90 s have run and 30 s remain, so declaring the period expired
        // is refused.
        assertTrue(rig.surface.submitPeriodExpiration(rig.id(), at(100), 0).isFailure())
        val expired = rig.surface.submitPeriodExpiration(rig.id(), at(130), 130_000).ok().projection
        // At 130 s the clock reaches 0; afterwards it reads 0 and is stopped rather than running
        // on.
        assertEquals(0L to false, expired.matchRemainingMsAt(at(131)) to expired.isMatchClockRunning)
        // Exactly one horn is counted for the one expiry.
        assertEquals(1, expired.periodHornTriggeredCount)
        assertEquals(MatchPeriod.PERIOD_2, rig.advance(131).projection.boutState.period)
        // GREEN wins the toss and defers, so RED makes the P2 choice.
        rig.surface.submitDiskToss(rig.id(), GREEN, at(132), 0).ok()
        rig.surface.submitPeriodChoice(rig.id(), GREEN, ChoiceDecision.DEFER, at(133), 0).ok()
        rig.surface.submitPeriodChoice(rig.id(), RED, ChoiceDecision.BOTTOM, at(134), 0).ok()
        // The wrestler who deferred chooses in P3.
        assertEquals(GREEN, rig.advance(135).projection.boutState.choicePendingFor)
        // The deferring wrestler picks neutral for P3.
        rig.surface.submitPeriodChoice(rig.id(), GREEN, ChoiceDecision.NEUTRAL, at(136), 0).ok()
        // No points were scored, so the 0-0 tie after P3 sends the bout to sudden victory.
        val overtime = rig.advance(137).projection
        assertEquals(MatchPeriod.SUDDEN_VICTORY, overtime.boutState.period)
        // The overtime clock is loaded with 60 s and is not running yet, so it still reads 60_000
        // ms at 200 s.
        assertEquals(60_000L, overtime.matchRemainingMsAt(at(200)))
        // In sudden victory the first points win.
        rig.toggle(138)
        // The first scoring action in sudden victory ends the bout at once with a decision.
        val won = rig.score(RED, TAKEDOWN_3, 140).projection.boutState
        assertEquals(Triple(true, RED, WinType.DECISION), Triple(won.boutEnded, won.winner, won.winType))
    }

    @Test
    fun endingsHoldTechFallThenFinalizeAndConfirm() {
        val rig = Rig()
        rig.score(RED, TAKEDOWN_3, 1)
        // Takedown 3 plus three near falls of 4 gives RED 15-0, the lead that puts a technical
        // fall on hold.
        repeat(3) { rig.score(RED, NEAR_FALL_4, 2L + it) }
        val held = rig.engine.currentProjection()
        // The fall is pending but the bout is not over until the operator finalizes it.
        assertTrue(held.technicalFallPending && !held.boutState.boutEnded)
        val finalized = rig.surface.submitFinalizeTechnicalFall(rig.id(), at(6), 6000).ok().projection
        assertEquals(RED to WinType.TECHNICAL_FALL, finalized.boutState.winner to finalized.boutState.winType)
        // The win type is journaled as the text "TF" in the public state.
        assertEquals(CborValue.makeText("TF"), rig.lastPublicState("win_type"))
        // Confirming moves the ended bout to LOCALLY_CONFIRMED.
        assertEquals(BoutLifecycleStatus.LOCALLY_CONFIRMED, rig.surface.submitConfirmResult(rig.id(), at(7), 7000).ok().projection.boutStatus)
        // A second confirmation of the same result is refused.
        assertTrue(rig.surface.submitConfirmResult(rig.id(), at(8), 8000).isFailure())

        // Each ending type runs in a fresh bout, so the results cannot depend on one another.
        for ((type, winType) in listOf("FALL" to WinType.FALL, "INJURY_DEFAULT" to WinType.INJURY_DEFAULT, "FORFEIT" to WinType.FORFEIT)) {
            val bout = Rig()
            val ended = bout.end(GREEN, type, 1).projection
            assertEquals(Triple(true, GREEN, winType), Triple(ended.boutState.boutEnded, ended.boutState.winner, ended.boutState.winType))
            // Each of these three endings is expected to award the winner 6 team points.
            assertEquals(6, ended.boutState.greenTeamPointsEarned)
            // Without a confirmation step the status stays ENDED_LOCAL.
            assertEquals(BoutLifecycleStatus.ENDED_LOCAL, ended.boutStatus)
        }
    }

    @Test
    fun medicalTimerCheckpointSurvivesRestart() {
        val dir = folder.newFolder().toPath()
        val rig = Rig(dir)
        rig.toggle(0)
        // The injury timeout starts 10 s after the clock began.
        val started = rig.surface.submitMedicalDecision(rig.id(), TimerKind.INJURY_RED, true, false, false, true, at(10), 0).ok().projection
        assertEquals(TimerKind.INJURY_RED, started.activeMedical)
        // Starting the injury timeout stops the match clock at 120_000 - 10_000 = 110_000 ms, and
        // it still reads that value at 20 s.
        assertEquals(110_000L to false, started.matchRemainingMsAt(at(20)) to started.isMatchClockRunning)
        // Thirty seconds into the injury timeout, the checkpoint records the timer's remaining
        // time in the journal.
        rig.surface.checkpointMedicalClock(at(40))
        // 90_000 ms of injury time minus the 30_000 used gives the verified 60_000 ms.
        assertEquals(60_000L, rig.journal.verifiedMedicalRemainingMs("practice-match", "INJURY_RED"))

        // After a reboot the replay pauses the timer; the checkpoint brings back its verified time.
        val restarted = Rig(dir, bootId = "boot-2")
        // Recovery replays the committed journal under the new boot id at the new boot's at(1).
        val recovered = restarted.surface.recoverCommittedJournal("boot-2", at(1)).ok()
        val timer = recovered.timers.first { it.kind == TimerKind.INJURY_RED }
        // The recovered timer is paused at the checkpointed 60_000 ms and is marked VERIFIED.
        assertEquals(Triple(60_000L, false, MedicalRecoveryState.VERIFIED), Triple(timer.remainingAtAnchorMs, timer.running, timer.medicalRecovery))
        // Resumed at 2 s on the new boot.
        restarted.surface.resumeMedicalTimeout(TimerKind.INJURY_RED, at(2), 0).ok()
        val finished = restarted.surface.submitMedicalDecision(restarted.id(), TimerKind.INJURY_RED, false, false, false, true, at(12), 0).ok().projection
        assertNull(finished.activeMedical)
        assertFalse(finished.boutState.boutEnded)
        // Stopping at 12 s uses 10 more seconds: 60_000 - 10_000 = 50_000 ms, and the bout
        // continues.
        assertEquals(50_000L, finished.timers.first { it.kind == TimerKind.INJURY_RED }.remainingAtAnchorMs)
    }

    @Test
    fun undoesLastAction() {
        val rig = Rig()
        rig.score(RED, TAKEDOWN_3, 1)
        val undone = rig.surface.submitUndoLastAction(rig.id(), at(2), 2000).ok().projection
        assertEquals(0 to 0, undone.boutState.redScore to undone.boutState.greenScore)
        // Undoing the takedown also restores the neutral start position, not just the score.
        assertTrue(undone.boutState.hasResolvedStartPosition() && undone.boutState.redPosition == WrestlerPosition.NEUTRAL)
        // The undo is journaled too, and its public state shows the restored score.
        assertEquals(CborValue.makeUInt(0), rig.lastPublicState("red_score"))
        // With nothing left to undo, a second undo is refused.
        assertTrue(rig.surface.submitUndoLastAction(rig.id(), at(3), 3000).isFailure())
    }

    @Test
    fun replayedJournalGivesSameProjection() {
        val rig = Rig()
        // The first tap auto-starts the clock at 1 s, so later public states carry a running clock
        // value.
        rig.surface.submitOrdinaryScoringTap(rig.id(), RED, TAKEDOWN_3, at(1), 1000, autoStartClockIfUnstarted = true).ok()
        rig.score(GREEN, REVERSAL_2, 5)
        rig.score(GREEN, NEAR_FALL_2, 6)
        // An undo sits in the middle of the journal, so the replay must apply it in order.
        rig.surface.submitUndoLastAction(rig.id(), at(7), 7000).ok()
        rig.score(RED, ESCAPE_1, 8)
        rig.toggle(9)
        rig.advance(10)
        rig.surface.submitDiskToss(rig.id(), RED, at(11), 0).ok()
        rig.surface.submitPeriodChoice(rig.id(), RED, ChoiceDecision.TOP, at(12), 0).ok()
        rig.toggle(13)
        rig.surface.submitMedicalDecision(rig.id(), TimerKind.BLOOD_GREEN, true, false, false, true, at(20), 0).ok()

        val events = rig.journal.committedEvents()
        // The replay engine takes the boot id recorded on the first event, so it replays with the
        // boot id the events were written under.
        val fresh = NfhsMatchEngine(
            matchId = "practice-match",
            rules = RulesBundle(),
            bootId = events.first().bootId,
            initialMonotonicTimeNs = 0L,
            matNumber = 1,
            operatingMode = MatsideOperatingMode.PRACTICE,
        )
        // The check runs after each event, not only at the end, so every intermediate signed state
        // is checked against the replay.
        for (event in events) {
            fresh.replayMatchCommand(event)
            // The venue's check: the signed public state is what the replay gives at the event's time.
            val public = event.payload.find("public_state")!!
            val projection = fresh.currentProjection()
            assertEquals(public.find("red_score"), CborValue.makeUInt(projection.boutState.redScore))
            assertEquals(public.find("green_score"), CborValue.makeUInt(projection.boutState.greenScore))
            // The clock is evaluated at each event's own monotonic time, so a running clock's
            // value must line up event by event.
            assertEquals(public.find("clock_remaining_ms"), CborValue.makeUInt(projection.matchRemainingMsAt(event.monotonicTimeNs)))
        }
        // After the whole journal, the normalized replay must equal the live engine's projection.
        assertEquals(rig.engine.currentProjection().comparable(), fresh.currentProjection().comparable())
    }

    @Test
    fun pedalScoresTakedownForUniformAndExternalDisplayRendersIt() {
        val rig = Rig()
        val pedal = HidPedalController(rig.surface)
        // The display's time supplier is fixed at at(5), the same time as the pedal press.
        val display = ConnectedDisplayController(rig.engine, { at(5) })
        // Display id 2 is added before any score, so the scoreboard surface exists when the score
        // changes.
        display.onDisplayAdded(ExternalDisplayDescriptor(displayId = 2, name = "HDMI"))
        // The athlete on the green card wears red: F1 (red uniform) scores for the green corner.
        rig.engine.restoreUniformColorsSwapped(true)
        assertTrue(pedal.onKeyEvent(HidPedalController.KEYCODE_F1, HidPedalController.ACTION_DOWN, eventTimeMonotonicNs = at(5)).accepted)
        // With the uniforms swapped, the red-uniform pedal gives the takedown to the GREEN corner:
        // 0 to 3.
        assertEquals(0 to 3, rig.state().redScore to rig.state().greenScore)
        val shown = display.activeScoreboardSurface()!!.latestViewModel!!
        // The external display shows 3 on its red side, the side of the uniform that scored.
        assertEquals(3 to 0, shown.redScore to shown.greenScore)
        // One press produces one journaled event.
        assertEquals(1, rig.journal.committedEvents().size)
        // A second press inside the debounce window is dropped.
        assertTrue(pedal.onKeyEvent(HidPedalController.KEYCODE_F1, HidPedalController.ACTION_DOWN, eventTimeMonotonicNs = at(5) + 1_000_000).debouncedDuplicate)
    }

    @Test
    fun penaltyLaddersAwardTheOpponentAndEndInDisqualification() {
        // Stalling: warning, +1, +1, +2, then DQ; cautions: two warnings, then +1 each.
        val stalling = Rig()
        // GREEN's score after each of RED's four stalls: warning 0, +1 gives 1, +1 gives 2, +2
        // gives 4.
        assertEquals(listOf(0, 1, 2, 4), (1L..4L).map { stalling.score(RED, STALLING, it).projection.boutState.greenScore })
        // GREEN's three cautions: two warnings, then one point for RED.
        repeat(3) { stalling.score(GREEN, CAUTION, 5L + it) }
        // RED has 1 point, from the third caution.
        assertEquals(1, stalling.state().redScore)
        // RED's fifth stall is the disqualification step.
        val stalledOut = stalling.score(RED, STALLING, 9).projection.boutState
        // A disqualification is expected to give the winner 6 team points.
        assertEquals(Triple(GREEN, WinType.DISQUALIFICATION, 6), Triple(stalledOut.winner, stalledOut.winType, stalledOut.greenTeamPointsEarned))
        assertEquals(CborValue.makeText("DQ"), stalling.lastPublicState("win_type"))

        // Technical violation, illegal hold and unnecessary roughness share one ladder: +1, +1, +2, DQ.
        val tech = Rig()
        // One offence of each kind on the shared ladder, at 1, 2 and 3 s.
        listOf(TECHNICAL_VIOLATION, ILLEGAL_HOLD, UNNECESSARY_ROUGHNESS).forEachIndexed { i, action -> tech.score(GREEN, action, i + 1L) }
        // The ladder awards RED +1, +1 and +2, for 4 points.
        assertEquals(4, tech.state().redScore)
        // A fourth offence on the shared ladder, of any of the three kinds, ends the bout by DQ.
        assertEquals(RED to WinType.DISQUALIFICATION, tech.score(GREEN, ILLEGAL_HOLD, 4).projection.boutState.let { it.winner to it.winType })

        // A coach's misconduct costs a team point only; a second unsportsmanlike penalty disqualifies.
        val conduct = Rig()
        // The coach's penalty costs RED a team point only, not a match point.
        conduct.score(RED, UNSPORTSMANLIKE_COACH, 1)
        conduct.score(RED, UNSPORTSMANLIKE_WRESTLER, 2)
        // After the coach's penalty and one wrestler penalty, GREEN has 1 point, RED has 1 team
        // point deducted, and the bout goes on.
        assertEquals(Triple(1, 1, false), conduct.state().let { Triple(it.greenScore, it.redTeamPointDeductions, it.boutEnded) })
        // The second unsportsmanlike penalty disqualifies, even though the first one came from the
        // coach.
        assertEquals(GREEN to WinType.DISQUALIFICATION, conduct.score(RED, UNSPORTSMANLIKE_WRESTLER, 3).projection.boutState.let { it.winner to it.winType })
        // Flagrant misconduct disqualifies on its first call.
        assertEquals(RED to WinType.DISQUALIFICATION, Rig().score(GREEN, FLAGRANT_MISCONDUCT, 1).projection.boutState.let { it.winner to it.winType })
    }

    @Test
    fun thirdPeriodEndDecidesByMargin() {
        // Reaches P3 without running any clock: RED wins the toss and picks neutral for P2, and
        // GREEN then has the P3 choice and also picks neutral.
        fun thirdPeriod(rig: Rig) {
            rig.advance(1)
            rig.toss(RED, 2)
            rig.choose(RED, ChoiceDecision.NEUTRAL, 3).ok()
            rig.advance(4)
            rig.choose(GREEN, ChoiceDecision.NEUTRAL, 5).ok()
        }
        // An 8-point lead when the P3 clock runs out is a major decision.
        val major = Rig().apply { thirdPeriod(this) }
        major.score(RED, TAKEDOWN_3, 6)
        // Takedown 3 plus near falls of 3 and 2 gives RED an 8-point lead.
        major.score(RED, NEAR_FALL_3, 7)
        major.score(RED, NEAR_FALL_2, 8)
        major.toggle(10)
        // The clock starts at 10 s and runs its 120 s to 130 s, so the P3 expiry is accepted.
        val md = major.surface.submitPeriodExpiration(major.id(), at(130), 0).ok().projection.boutState
        // The 8-point margin is a major decision, worth 4 team points.
        assertEquals(Triple(RED, WinType.MAJOR_DECISION, 4), Triple(md.winner, md.winType, md.redTeamPointsEarned))
        assertEquals(CborValue.makeText("MD"), major.lastPublicState("win_type"))
        // A 7-point lead is a decision; advancing past P3 ends the bout the same way.
        val decision = Rig().apply { thirdPeriod(this) }
        decision.score(GREEN, TAKEDOWN_3, 6)
        // Takedown 3 plus near fall 4 gives GREEN a 7-point lead.
        decision.score(GREEN, NEAR_FALL_4, 7)
        // Advancing from P3 ends the bout by margin without running the clock; a 7-point lead is a
        // decision worth 3 team points.
        val dec = decision.advance(8).projection.boutState
        assertEquals(Triple(GREEN, WinType.DECISION, 3), Triple(dec.winner, dec.winType, dec.greenTeamPointsEarned))
    }

    @Test
    fun overtimeChoicesFollowTossAndDeferAndTheUltimateTiebreakerEndsOnARideOut() {
        val rig = Rig()
        // 4-4 after regulation, Red scored first.
        rig.score(RED, TAKEDOWN_3, 1)
        rig.score(GREEN, ESCAPE_1, 2)
        rig.score(GREEN, TAKEDOWN_3, 3)
        rig.score(RED, ESCAPE_1, 4)
        // Regulation's P1 ends 4-4 with no clock run.
        rig.advance(5)
        // No choice before the toss, and only the toss winner chooses.
        assertTrue(rig.choose(RED, ChoiceDecision.TOP, 6).isFailure())
        rig.toss(GREEN, 7)
        assertTrue(rig.choose(RED, ChoiceDecision.TOP, 8).isFailure())
        rig.choose(GREEN, ChoiceDecision.TOP, 9).ok()
        // GREEN chose in P2, so RED has the P3 choice, and defer is refused at that point.
        rig.advance(10)
        assertTrue(rig.choose(RED, ChoiceDecision.DEFER, 11).isFailure())
        rig.choose(RED, ChoiceDecision.NEUTRAL, 12).ok()
        // Advances into sudden victory; the next advance, with no points scored, moves to
        // tiebreaker 1.
        rig.advance(13)
        assertEquals(MatchPeriod.TIEBREAKER_1_FIRST_HALF, rig.advance(14).projection.boutState.period)
        // TB-1A: a fresh toss; neutral is refused; the toss winner may defer, the other may not.
        assertTrue(rig.choose(RED, ChoiceDecision.TOP, 15).isFailure())
        rig.toss(RED, 16)
        assertTrue(rig.choose(RED, ChoiceDecision.NEUTRAL, 17).isFailure())
        rig.choose(RED, ChoiceDecision.DEFER, 18).ok()
        assertTrue(rig.choose(GREEN, ChoiceDecision.DEFER, 19).isFailure())
        rig.choose(GREEN, ChoiceDecision.TOP, 20).ok()
        // TB-1B: the other wrestler chooses.
        assertEquals(RED, rig.advance(21).projection.boutState.choicePendingFor)
        rig.choose(RED, ChoiceDecision.TOP, 22).ok()
        // UTB: the wrestler who scored first chooses, top or bottom; riding out the 30 s wins by a point.
        val utb = rig.advance(23).projection.boutState
        // RED scored first, so RED chooses in the ultimate tiebreaker.
        assertEquals(MatchPeriod.ULTIMATE_TIEBREAKER to RED, utb.period to utb.choicePendingFor)
        assertTrue(rig.choose(RED, ChoiceDecision.NEUTRAL, 24).isFailure())
        rig.choose(RED, ChoiceDecision.BOTTOM, 25).ok()
        // The clock starts at 30 s and expires at 60 s, a full 30 s with no score.
        rig.toggle(30)
        val won = rig.surface.submitPeriodExpiration(rig.id(), at(60), 0).ok().projection.boutState
        // RED started at the bottom and did not escape, so GREEN wins 5-4 by decision on the
        // ride-out point.
        assertEquals(listOf<Any?>(4, 5, GREEN, WinType.DECISION), listOf(won.redScore, won.greenScore, won.winner, won.winType))
        // The replayed journal, tiebreakers included, must match the live projection.
        assertEquals(rig.engine.currentProjection().comparable(), rig.replayed())
    }

    @Test
    fun correctionsNeedConfirmationAndEndedOrEmptyClocksRefuseCommands() {
        val rig = Rig()
        rig.toggle(0)
        // The period clock runs 120 s and is expired, leaving 0 ms.
        rig.surface.submitPeriodExpiration(rig.id(), at(120), 0).ok()
        // A clock at 0 ms does not start; a correction must be confirmed, stopped and within the longest period.
        assertTrue(rig.surface.submitToggleClock(rig.id(), at(121), 0).isFailure())
        // Builds a clock correction whose token confirmation flag can be switched off.
        fun correctClock(ms: Long, s: Long, confirmed: Boolean = true) = rig.surface.submitClockCorrection(
            rig.id(), ms, DeliberateConfirmationToken("CLOCK", "", "", confirmedByOperator = confirmed), at(s), 0,
        )
        // 120_001 ms is longer than the longest period these tests use, 120_000 ms, so the
        // correction is refused.
        assertTrue(correctClock(120_001, 122).isFailure())
        // A correction without the operator's confirmation is refused.
        assertTrue(correctClock(30_000, 122, confirmed = false).isFailure())
        correctClock(30_000, 122).ok()
        rig.toggle(123)
        // The clock has been running since 123 s, so a correction is refused.
        assertTrue(correctClock(10_000, 124).isFailure())
        // 30_000 ms set at 123 s, minus 10 s run by 133 s, gives 20_000 ms.
        assertEquals(20_000L, rig.engine.currentProjection().matchRemainingMsAt(at(133)))
        // A score correction cannot take a score below 0.
        val token = DeliberateConfirmationToken("CORRECT", "", "")
        // A correction that would leave RED below 0 is refused.
        assertTrue(rig.surface.submitConfirmedScoreCorrection(rig.id(), RED, -1, token, at(134), 0).isFailure())
        assertEquals(2, rig.surface.submitConfirmedScoreCorrection(rig.id(), RED, 2, token, at(135), 0).ok().projection.boutState.redScore)
        // An ending needs a reason and a known type; once ended, nothing more is scored.
        fun ending(type: String, reason: String) = rig.surface.submitConfirmedMatchEndingAction(
            rig.id(), RED, type, 0, DeliberateConfirmationToken(type, "", "", reason), at(136), 0,
        )
        // An ending with an empty reason is refused.
        assertTrue(ending("FALL", "").isFailure())
        // "PIN" is not a known ending type, so it is refused even with a reason.
        assertTrue(ending("PIN", "Referee").isFailure())
        ending("FALL", "Referee").ok()
        // Counted after the fall, so the checks below can show that refusals add nothing.
        val committed = rig.journal.committedEvents().size
        assertTrue(rig.surface.submitOrdinaryScoringTap(rig.id(), GREEN, ScoringActionType.CAUTION, at(137), 0).isFailure())
        assertTrue(rig.surface.submitAdvancePeriod(rig.id(), at(138), 0).isFailure())
        // Neither refused command reached the journal.
        assertEquals(committed, rig.journal.committedEvents().size)
    }

    @Test
    fun medicalAllowancesAddUpAndRunOutIntoDefaults() {
        val rig = Rig()
        // Recovery time needs an infraction; one stoppage at a time.
        assertTrue(rig.medical(TimerKind.RECOVERY_GREEN, true, 1).isFailure())
        rig.medical(TimerKind.INJURY_RED, true, 10).ok()
        // A blood timeout cannot start while the injury timeout is active.
        assertTrue(rig.medical(TimerKind.BLOOD_RED, true, 20).isFailure())
        // Injury time is cumulative: 60 s and then 30 s use up 1:30 and the injured wrestler defaults.
        rig.medical(TimerKind.INJURY_RED, false, 70).ok()
        rig.medical(TimerKind.INJURY_RED, true, 80).ok()
        // From 80 s to 110 s uses 30 s more; 60 + 30 = 90 s exhausts the allowance, and GREEN wins
        // by injury default.
        val defaulted = rig.medical(TimerKind.INJURY_RED, false, 110).ok().projection.boutState
        assertEquals(GREEN to WinType.INJURY_DEFAULT, defaulted.winner to defaulted.winType)
        val payload = rig.journal.committedEvents().last().payload
        // The final stop is journaled with timeout_expired set to true.
        assertEquals(CborValue.makeBool(true), payload.find("timeout_expired"))
        assertEquals(rig.engine.currentProjection().comparable(), rig.replayed())

        // Recovery time starts in full at each incident; a wrestler who cannot continue wins by DQ.
        val recovery = Rig()
        // GREEN's recovery timeout runs from 0 s to 100 s.
        recovery.medical(TimerKind.RECOVERY_GREEN, true, 0, infraction = true).ok()
        recovery.medical(TimerKind.RECOVERY_GREEN, false, 100, infraction = true).ok()
        recovery.medical(TimerKind.RECOVERY_GREEN, true, 110, infraction = true).ok()
        // The second incident starts at 110 s with a full timer; 90 s later 30_000 ms remain, so
        // the allowance is back to 120_000 ms rather than continuing from the first use.
        assertEquals(30_000L, recovery.engine.clockEngine().remainingMs(TimerKind.RECOVERY_GREEN, at(200)))
        // The wrestler who cannot continue after recovery wins by DQ, so GREEN wins.
        val dq = recovery.medical(TimerKind.RECOVERY_GREEN, false, 200, canContinue = false).ok().projection.boutState
        assertEquals(GREEN to WinType.DISQUALIFICATION, dq.winner to dq.winType)
        assertEquals(recovery.engine.currentProjection().comparable(), recovery.replayed())
    }

    /** MatchBoutState compares its rules hash by reference; a paused timer's anchor time means nothing. */
    private fun MatchStateProjection.comparable() = copy(
        boutState = boutState.copy(rulesHash = NO_HASH),
        timers = timers.map { if (it.running) it else it.copy(anchorMonotonicNs = 0) },
    )

    companion object {
        // One shared instance, so the live and replayed copies hold the same reference and the
        // by-reference hash comparison matches.
        private val NO_HASH = ByteArray(0)
        // Offsets every time by one second so that at(0) is a nonzero monotonic time; for example,
        // at(5) is 6_000_000_000 ns.
        fun at(seconds: Long) = 1_000_000_000L + seconds * 1_000_000_000L
    }
}
