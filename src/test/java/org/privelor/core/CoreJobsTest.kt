package org.privelor.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.privelor.core.journal.DurableEventJournal
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.rules.MatchClockEngine
import org.privelor.core.rules.RulesBundle
import org.privelor.core.rules.TimerKind
import java.nio.file.Files
import java.nio.file.StandardOpenOption

class CoreJobsTest {
    private val key = DomainCrypto.generateEd25519KeyPair("device")

    private fun journal(dir: java.nio.file.Path) =
        DurableEventJournal(dir, "mat-1-public", "PriveLor:event:v1", key, "cert-1")

    private fun DurableEventJournal.commit(seq: Long) = commitCommand(
        "cmd-$seq", seq, "match-1", "tournament-1", 1, 1, ByteArray(32), ByteArray(32),
        "MATCH_SCORING_ACTION", "boot-1", seq * 1_000_000L, seq, 0,
        CborValue.makeMap(listOf("points" to CborValue.makeUInt(seq))),
    )

    @Test
    fun reopenedJournalRecoversCommittedEventsAndCutsATornTail() {
        val dir = Files.createTempDirectory("journal")
        val first = journal(dir)
        assertTrue(first.commit(1).isOk())
        assertTrue(first.commit(2).isOk())
        // A crash mid-write leaves a partial record behind the last good one.
        Files.write(dir.resolve("journal.bin"), byteArrayOf(0x4F, 0x4D, 0x4A, 0x31, 0, 0), StandardOpenOption.APPEND)

        val reopened = journal(dir)
        val report = reopened.recoverFromDisk().getOrThrow()
        assertEquals(2, report.verifiedRecords)
        assertTrue(report.truncatedIncompleteTail)
        assertFalse(report.midStreamCorruptionDetected)
        assertEquals(first.headHash().toList(), reopened.headHash().toList())
        assertEquals(listOf("cmd-1", "cmd-2"), reopened.committedEvents().map { it.commandId })
        assertTrue(reopened.commit(3).isOk())
    }

    @Test
    fun matchClockRunsAPeriodDownAndAMedicalTimerStopsIt() {
        val rules = RulesBundle()
        val clock = MatchClockEngine(rules, "boot-1", 0L)
        assertTrue(clock.startMatchClock(0L).isOk())
        assertEquals(rules.period1DurationMs - 30_000, clock.remainingMs(TimerKind.MATCH_PERIOD, 30_000_000_000L))
        assertEquals(0L, clock.remainingMs(TimerKind.MATCH_PERIOD, rules.period1DurationMs * 2_000_000L))

        val restarted = MatchClockEngine(rules, "boot-1", 0L)
        restarted.startMatchClock(0L)
        assertTrue(restarted.startAuxiliaryTimer(TimerKind.INJURY_RED, 10_000_000_000L).isOk())
        assertFalse(restarted.isRunning(TimerKind.MATCH_PERIOD))
        assertEquals(rules.period1DurationMs - 10_000, restarted.remainingMs(TimerKind.MATCH_PERIOD, 50_000_000_000L))
        assertFalse(restarted.startMatchClock(20_000_000_000L).isOk())
    }
}
