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
import org.privelor.core.rules.ScoringActionType.ESCAPE_1
import org.privelor.core.rules.ScoringActionType.ILLEGAL_HOLD
import org.privelor.core.rules.ScoringActionType.NEAR_FALL_2
import org.privelor.core.rules.ScoringActionType.NEAR_FALL_4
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

class OperatorControlSurfaceTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val key: KeyPairMaterial = DomainCrypto.generateEd25519KeyPair("mat-1-device-key")

    /** Engine, journal and control surface wired as MatsideApplication wires them in practice mode. */
    inner class Rig(dir: Path = folder.newFolder().toPath(), bootId: String = "boot-android16-qpr3") {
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
        val journal = DurableEventJournal(dir, "mat-1", "PriveLor:event:v1", key, "cert-mat-1-epoch-1")
        val surface = OperatorControlSurface(matchEngine = engine, journal = journal, tournamentId = "local-practice")
        fun id() = UUID.randomUUID().toString()
        fun score(actor: WrestlerCorner, action: ScoringActionType, s: Long) =
            surface.submitOrdinaryScoringTap(id(), actor, action, at(s), s * 1000).ok()
        fun toggle(s: Long) = surface.submitToggleClock(id(), at(s), s * 1000).ok()
        fun advance(s: Long) = surface.submitAdvancePeriod(id(), at(s), s * 1000).ok()
        fun end(winner: WrestlerCorner, type: String, s: Long) = surface.submitConfirmedMatchEndingAction(
            id(), winner, type, 2500, DeliberateConfirmationToken(type, "", "", "Referee"), at(s), s * 1000,
        ).ok()
        fun state() = engine.currentBoutState()
        fun lastPublicState(key: String) = journal.committedEvents().last().payload.find("public_state")!!.find(key)
    }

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
        assertEquals(8 to 4, state.redScore to state.greenScore)
        assertEquals(1, state.greenTechPenalties)
        assertEquals(6, rig.journal.committedEvents().size)
        assertEquals(CborValue.makeUInt(8), rig.lastPublicState("red_score"))
        assertEquals(CborValue.makeUInt(4), rig.lastPublicState("green_score"))
        // A takedown from the bottom position is refused and not journaled.
        assertTrue(rig.surface.submitOrdinaryScoringTap(rig.id(), GREEN, TAKEDOWN_3, at(7), 7000).isFailure())
        assertEquals(6, rig.journal.committedEvents().size)
    }

    @Test
    fun clocksRunExpireAndGoToOvertimeAfterTie() {
        val rig = Rig()
        rig.toggle(0)
        val stopped = rig.toggle(30)
        assertFalse(stopped.projection.isMatchClockRunning)
        assertEquals(90_000L, stopped.projection.matchRemainingMsAt(at(40)))
        rig.toggle(40)
        assertTrue(rig.surface.submitPeriodExpiration(rig.id(), at(100), 0).isFailure())
        val expired = rig.surface.submitPeriodExpiration(rig.id(), at(130), 130_000).ok().projection
        assertEquals(0L to false, expired.matchRemainingMsAt(at(131)) to expired.isMatchClockRunning)
        assertEquals(1, expired.periodHornTriggeredCount)
        assertEquals(MatchPeriod.PERIOD_2, rig.advance(131).projection.boutState.period)
        rig.surface.submitDiskToss(rig.id(), GREEN, at(132), 0).ok()
        rig.surface.submitPeriodChoice(rig.id(), GREEN, ChoiceDecision.DEFER, at(133), 0).ok()
        rig.surface.submitPeriodChoice(rig.id(), RED, ChoiceDecision.BOTTOM, at(134), 0).ok()
        // The wrestler who deferred chooses in P3.
        assertEquals(GREEN, rig.advance(135).projection.boutState.choicePendingFor)
        rig.surface.submitPeriodChoice(rig.id(), GREEN, ChoiceDecision.NEUTRAL, at(136), 0).ok()
        val overtime = rig.advance(137).projection
        assertEquals(MatchPeriod.SUDDEN_VICTORY, overtime.boutState.period)
        assertEquals(60_000L, overtime.matchRemainingMsAt(at(200)))
        // In sudden victory the first points win.
        rig.toggle(138)
        val won = rig.score(RED, TAKEDOWN_3, 140).projection.boutState
        assertEquals(Triple(true, RED, WinType.DECISION), Triple(won.boutEnded, won.winner, won.winType))
    }

    @Test
    fun endingsHoldTechFallThenFinalizeAndConfirm() {
        val rig = Rig()
        rig.score(RED, TAKEDOWN_3, 1)
        repeat(3) { rig.score(RED, NEAR_FALL_4, 2L + it) }
        val held = rig.engine.currentProjection()
        assertTrue(held.technicalFallPending && !held.boutState.boutEnded)
        val finalized = rig.surface.submitFinalizeTechnicalFall(rig.id(), at(6), 6000).ok().projection
        assertEquals(RED to WinType.TECHNICAL_FALL, finalized.boutState.winner to finalized.boutState.winType)
        assertEquals(CborValue.makeText("TF"), rig.lastPublicState("win_type"))
        assertEquals(BoutLifecycleStatus.LOCALLY_CONFIRMED, rig.surface.submitConfirmResult(rig.id(), at(7), 7000).ok().projection.boutStatus)
        assertTrue(rig.surface.submitConfirmResult(rig.id(), at(8), 8000).isFailure())

        for ((type, winType) in listOf("FALL" to WinType.FALL, "INJURY_DEFAULT" to WinType.INJURY_DEFAULT, "FORFEIT" to WinType.FORFEIT)) {
            val bout = Rig()
            val ended = bout.end(GREEN, type, 1).projection
            assertEquals(Triple(true, GREEN, winType), Triple(ended.boutState.boutEnded, ended.boutState.winner, ended.boutState.winType))
            assertEquals(6, ended.boutState.greenTeamPointsEarned)
            assertEquals(BoutLifecycleStatus.ENDED_LOCAL, ended.boutStatus)
        }
    }

    @Test
    fun medicalTimerCheckpointSurvivesRestart() {
        val dir = folder.newFolder().toPath()
        val rig = Rig(dir)
        rig.toggle(0)
        val started = rig.surface.submitMedicalDecision(rig.id(), TimerKind.INJURY_RED, true, false, false, true, at(10), 0).ok().projection
        assertEquals(TimerKind.INJURY_RED, started.activeMedical)
        assertEquals(110_000L to false, started.matchRemainingMsAt(at(20)) to started.isMatchClockRunning)
        rig.surface.checkpointMedicalClock(at(40))
        assertEquals(60_000L, rig.journal.verifiedMedicalRemainingMs("practice-match", "INJURY_RED"))

        // After a reboot the replay pauses the timer; the checkpoint brings back its verified time.
        val restarted = Rig(dir, bootId = "boot-2")
        val recovered = restarted.surface.recoverCommittedJournal("boot-2", at(1)).ok()
        val timer = recovered.timers.first { it.kind == TimerKind.INJURY_RED }
        assertEquals(Triple(60_000L, false, MedicalRecoveryState.VERIFIED), Triple(timer.remainingAtAnchorMs, timer.running, timer.medicalRecovery))
        restarted.surface.resumeMedicalTimeout(TimerKind.INJURY_RED, at(2), 0).ok()
        val finished = restarted.surface.submitMedicalDecision(restarted.id(), TimerKind.INJURY_RED, false, false, false, true, at(12), 0).ok().projection
        assertNull(finished.activeMedical)
        assertFalse(finished.boutState.boutEnded)
        assertEquals(50_000L, finished.timers.first { it.kind == TimerKind.INJURY_RED }.remainingAtAnchorMs)
    }

    @Test
    fun undoesLastAction() {
        val rig = Rig()
        rig.score(RED, TAKEDOWN_3, 1)
        val undone = rig.surface.submitUndoLastAction(rig.id(), at(2), 2000).ok().projection
        assertEquals(0 to 0, undone.boutState.redScore to undone.boutState.greenScore)
        assertTrue(undone.boutState.hasResolvedStartPosition() && undone.boutState.redPosition == WrestlerPosition.NEUTRAL)
        assertEquals(CborValue.makeUInt(0), rig.lastPublicState("red_score"))
        assertTrue(rig.surface.submitUndoLastAction(rig.id(), at(3), 3000).isFailure())
    }

    @Test
    fun replayedJournalGivesSameProjection() {
        val rig = Rig()
        rig.surface.submitOrdinaryScoringTap(rig.id(), RED, TAKEDOWN_3, at(1), 1000, autoStartClockIfUnstarted = true).ok()
        rig.score(GREEN, REVERSAL_2, 5)
        rig.score(GREEN, NEAR_FALL_2, 6)
        rig.surface.submitUndoLastAction(rig.id(), at(7), 7000).ok()
        rig.score(RED, ESCAPE_1, 8)
        rig.toggle(9)
        rig.advance(10)
        rig.surface.submitDiskToss(rig.id(), RED, at(11), 0).ok()
        rig.surface.submitPeriodChoice(rig.id(), RED, ChoiceDecision.TOP, at(12), 0).ok()
        rig.toggle(13)
        rig.surface.submitMedicalDecision(rig.id(), TimerKind.BLOOD_GREEN, true, false, false, true, at(20), 0).ok()

        val events = rig.journal.committedEvents()
        val fresh = NfhsMatchEngine(
            matchId = "practice-match",
            rules = RulesBundle(),
            bootId = events.first().bootId,
            initialMonotonicTimeNs = 0L,
            matNumber = 1,
            operatingMode = MatsideOperatingMode.PRACTICE,
        )
        for (event in events) {
            fresh.replayMatchCommand(event)
            // The venue's check: the signed public state is what the replay gives at the event's time.
            val public = event.payload.find("public_state")!!
            val projection = fresh.currentProjection()
            assertEquals(public.find("red_score"), CborValue.makeUInt(projection.boutState.redScore))
            assertEquals(public.find("green_score"), CborValue.makeUInt(projection.boutState.greenScore))
            assertEquals(public.find("clock_remaining_ms"), CborValue.makeUInt(projection.matchRemainingMsAt(event.monotonicTimeNs)))
        }
        assertEquals(rig.engine.currentProjection().comparable(), fresh.currentProjection().comparable())
    }

    @Test
    fun pedalScoresTakedownForUniformAndExternalDisplayRendersIt() {
        val rig = Rig()
        val pedal = HidPedalController(rig.surface)
        val display = ConnectedDisplayController(rig.engine, { at(5) })
        display.onDisplayAdded(ExternalDisplayDescriptor(displayId = 2, name = "HDMI"))
        // The athlete on the green card wears red: F1 (red uniform) scores for the green corner.
        rig.engine.restoreUniformColorsSwapped(true)
        assertTrue(pedal.onKeyEvent(HidPedalController.KEYCODE_F1, HidPedalController.ACTION_DOWN, eventTimeMonotonicNs = at(5)).accepted)
        assertEquals(0 to 3, rig.state().redScore to rig.state().greenScore)
        val shown = display.activeScoreboardSurface()!!.latestViewModel!!
        assertEquals(3 to 0, shown.redScore to shown.greenScore)
        assertEquals(1, rig.journal.committedEvents().size)
        // A second press inside the debounce window is dropped.
        assertTrue(pedal.onKeyEvent(HidPedalController.KEYCODE_F1, HidPedalController.ACTION_DOWN, eventTimeMonotonicNs = at(5) + 1_000_000).debouncedDuplicate)
    }

    /** MatchBoutState compares its rules hash by reference; a paused timer's anchor time means nothing. */
    private fun MatchStateProjection.comparable() = copy(
        boutState = boutState.copy(rulesHash = NO_HASH),
        timers = timers.map { if (it.running) it else it.copy(anchorMonotonicNs = 0) },
    )

    companion object {
        private val NO_HASH = ByteArray(0)
        fun at(seconds: Long) = 1_000_000_000L + seconds * 1_000_000_000L
    }
}
