/*
 * Exercises the core protocol layers end to end through their ProtocolResult values: the durable
 * event journal, the match clock, the stream verifier, delegated certificates and deterministic
 * CBOR. The journal tests commit events, then damage or splice the bytes of journal.bin and
 * outbox-ack.bin. They then open a fresh journal on the same directory and call recoverFromDisk,
 * which stands in for a restart. The verifier and certificate tests use two keys: the device key
 * signs events, and the root key issues certificates. Assertions compare error codes or apply
 * outcomes, so a wrong code fails a test even when the call is also refused.
 */
package org.privelor.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.privelor.core.journal.DurableEventJournal
import org.privelor.core.protocol.ApplyOutcome
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.ErrorCode
import org.privelor.core.protocol.ProtocolConstants
import org.privelor.core.protocol.ProtocolResult
import org.privelor.core.protocol.Role
import org.privelor.core.protocol.ScopeBits
import org.privelor.core.protocol.SignedEvent
import org.privelor.core.protocol.StreamVerifier
import org.privelor.core.rules.MatchClockEngine
import org.privelor.core.rules.RulesBundle
import org.privelor.core.rules.TimerKind
import java.nio.file.Files
import java.nio.file.StandardOpenOption

class CoreJobsTest {
    /**
     * Device key: it signs every journal event and is the subject key of the certificate below, so
     * events from any journal here verify under that certificate.
     */
    private val key = DomainCrypto.generateEd25519KeyPair("device")

    /**
     * Each call builds a new instance over the directory, so a second call on the same path models
     * a process restart against the same files.
     */
    private fun journal(dir: java.nio.file.Path) =
        DurableEventJournal(dir, "mat-1-public", "PriveLor:event:v1", key, "cert-1")

    /**
     * Root key: the verifier trusts only certificates signed with it.
     */
    private val root = DomainCrypto.generateEd25519KeyPair("root")

    private fun DurableEventJournal.commit(seq: Long, id: String = "cmd-$seq", points: Long = seq) = commitCommand(
        id, seq, "match-1", "tournament-1", 1, 1, ByteArray(32), ByteArray(32),
        "MATCH_SCORING_ACTION", "boot-1", seq * 1_000_000L, seq, 0,
        CborValue.makeMap(listOf("points" to CborValue.makeUInt(points))),
    )

    /** The device's certificate for the journal's stream, valid until 10 s. */
    private val certificate = DelegatedCertificate(
        "cert-1", "tournament-1", key.keyId, key.publicKey, Role.MAT_OPERATOR, ScopeBits.SCORE_MAT, "mat-1-public", 1, 1, 1, 0, 10_000,
    )

    /**
     * Null on success, so asserting a specific ErrorCode also fails when the call unexpectedly
     * succeeds.
     */
    private val ProtocolResult<*>.code get() = errorOrNull()?.code

    @Test
    fun reopenedJournalRecoversCommittedEventsAndCutsATornTail() {
        val dir = Files.createTempDirectory("journal")
        val first = journal(dir)
        assertTrue(first.commit(1).isOk())
        assertTrue(first.commit(2).isOk())
        // A crash mid-write leaves a partial record behind the last good one.
        Files.write(dir.resolve("journal.bin"), byteArrayOf(0x4F, 0x4D, 0x4A, 0x31, 0, 0), StandardOpenOption.APPEND)

        val reopened = journal(dir)
        // The torn tail is dropped rather than reported as corruption, and both complete records
        // verify.
        val report = reopened.recoverFromDisk().getOrThrow()
        assertEquals(2, report.verifiedRecords)
        assertTrue(report.truncatedIncompleteTail)
        assertFalse(report.midStreamCorruptionDetected)
        // The head hash after recovery matches the writer's in-memory head, so the chain state is
        // fully rebuilt from disk.
        assertEquals(first.headHash().toList(), reopened.headHash().toList())
        assertEquals(listOf("cmd-1", "cmd-2"), reopened.committedEvents().map { it.commandId })
        // Appending continues at sequence 3 on top of the recovered head.
        assertTrue(reopened.commit(3).isOk())
    }

    @Test
    fun matchClockRunsAPeriodDownAndAMedicalTimerStopsIt() {
        val rules = RulesBundle()
        val clock = MatchClockEngine(rules, "boot-1", 0L)
        assertTrue(clock.startMatchClock(0L).isOk())
        // Times are passed in nanoseconds while results come back in milliseconds: 30_000_000_000
        // ns is 30 s, leaving the period minus 30_000 ms.
        assertEquals(rules.period1DurationMs - 30_000, clock.remainingMs(TimerKind.MATCH_PERIOD, 30_000_000_000L))
        // At twice the period (period ms × 2_000_000 ns), remaining time stops at 0 instead of
        // going negative.
        assertEquals(0L, clock.remainingMs(TimerKind.MATCH_PERIOD, rules.period1DurationMs * 2_000_000L))

        val restarted = MatchClockEngine(rules, "boot-1", 0L)
        restarted.startMatchClock(0L)
        // The injury timer starts at 10 s and halts the match period there.
        assertTrue(restarted.startAuxiliaryTimer(TimerKind.INJURY_RED, 10_000_000_000L).isOk())
        assertFalse(restarted.isRunning(TimerKind.MATCH_PERIOD))
        // At 50 s the match period still shows only 10 s used, because it froze when the injury
        // timer started.
        assertEquals(rules.period1DurationMs - 10_000, restarted.remainingMs(TimerKind.MATCH_PERIOD, 50_000_000_000L))
        assertFalse(restarted.startMatchClock(20_000_000_000L).isOk())
    }

    @Test
    fun journalRefusesASequenceGapAndACommandIdReusedWithAnotherPayload() {
        val dir = Files.createTempDirectory("journal")
        val journal = journal(dir)
        val first = journal.commit(1).getOrThrow()
        // Head is 1, so sequence 3 skips 2.
        assertEquals(ErrorCode.SEQUENCE_GAP, journal.commit(3).code)
        // A retry of the same command gives the committed event back; another payload under its id is refused.
        assertArrayEquals(first.eventId, journal.commit(1).getOrThrow().eventId)
        assertEquals(ErrorCode.COMMAND_ID_PAYLOAD_MISMATCH, journal.commit(2, id = "cmd-1").code)
        // The command index is rebuilt on recovery.
        val reopened = journal(dir)
        reopened.recoverFromDisk().getOrThrow()
        assertEquals(ErrorCode.COMMAND_ID_PAYLOAD_MISMATCH, reopened.commit(2, id = "cmd-1").code)
        // Refused commits leave nothing durable; the head is still the single accepted event.
        assertEquals(1L, reopened.headSequence())
    }

    @Test
    fun recoveryStopsAtACorruptOrSplicedRecordAndKeepsTheVerifiedPrefix() {
        val dir = Files.createTempDirectory("journal")
        val journal = journal(dir)
        (1L..3L).forEach { journal.commit(it).getOrThrow() }
        val file = dir.resolve("journal.bin")
        val bytes = Files.readAllBytes(file)
        // Reads a big-endian length at offset 4 and adds 40, giving the offset where the second
        // record begins.
        val firstRecord = 40 + java.nio.ByteBuffer.wrap(bytes, 4, 4).int
        // A flipped bit inside the second record fails its checksum; nothing is cut from the file.
        Files.write(file, bytes.copyOf().also { it[firstRecord + 60] = (it[firstRecord + 60].toInt() xor 1).toByte() })
        // The bit flipped at offset 60 of the second record lies past its start, so the first
        // record stays intact.
        val flipped = journal(dir)
        assertEquals(ErrorCode.CORRUPT_HISTORY_RECORD, flipped.recoverFromDisk().code)
        assertEquals(listOf("cmd-1"), flipped.committedEvents().map { it.commandId })
        // Unlike a torn tail, mid-stream corruption leaves the file at its original size.
        assertEquals(bytes.size.toLong(), Files.size(file))

        // A whole, well-signed record from another history does not chain onto the first one.
        val otherDir = Files.createTempDirectory("journal")
        // Points 7 makes this history's first event differ, so its second record's previous hash
        // cannot match ours.
        journal(otherDir).run { commit(1, points = 7).getOrThrow(); commit(2).getOrThrow() }
        val other = Files.readAllBytes(otherDir.resolve("journal.bin"))
        val otherFirst = 40 + java.nio.ByteBuffer.wrap(other, 4, 4).int
        // Keeps our first record and appends the other history's records from its second onward.
        Files.write(file, bytes.copyOfRange(0, firstRecord) + other.copyOfRange(otherFirst, other.size))
        val spliced = journal(dir)
        assertEquals(ErrorCode.CORRUPT_HISTORY_RECORD, spliced.recoverFromDisk().code)
        assertEquals(1L, spliced.headSequence())

        // The durable outbox acknowledgement must name an event of the verified history.
        val ackDir = Files.createTempDirectory("journal")
        // Acknowledges the outbox through sequence 1 before the restart.
        journal(ackDir).run { commit(1).getOrThrow(); commit(2).getOrThrow(); acknowledgeOutboxThrough(1, 0) }
        val acked = journal(ackDir)
        acked.recoverFromDisk().getOrThrow()
        // The acknowledgement survives recovery, so only sequence 2 stays pending.
        assertEquals(listOf(2L), acked.pendingOutbox().map { it.sequence })
        val ack = ackDir.resolve("outbox-ack.bin")
        // Byte 39 of the acknowledgement file is flipped.
        Files.write(ack, Files.readAllBytes(ack).also { it[39] = (it[39].toInt() xor 1).toByte() })
        assertEquals(ErrorCode.CORRUPT_HISTORY_RECORD, journal(ackDir).recoverFromDisk().code)
    }

    @Test
    fun streamVerifierAppliesTheChainAndRefusesForgedOrOutOfOrderEvents() {
        // Three chained events from one fresh journal feed the verifier.
        val events = journal(Files.createTempDirectory("stream")).run { (1L..3L).map { commit(it).getOrThrow() } }
        val verifier = StreamVerifier(root.publicKey)
        // A certificate signed by another key than the root is not registered.
        assertEquals(ErrorCode.INVALID_SIGNATURE, verifier.registerCertificate(DelegatedCertificate.issue(certificate, key.privateKey).getOrThrow()).code)
        verifier.registerCertificate(DelegatedCertificate.issue(certificate, root.privateKey).getOrThrow()).getOrThrow()
        // Time 5_000 falls inside the certificate's 0 to 10_000 window.
        fun accept(event: SignedEvent, scope: Int = ScopeBits.SCORE_MAT) = verifier.verifyAndAccept(event, "PriveLor:event:v1", scope, 5_000, false)
        // Re-signs an edited event with the device key, so the signature check passes and the
        // intended check is the one that fails.
        fun resigned(event: SignedEvent) = SignedEvent.sign(event, "PriveLor:event:v1", key.privateKey).getOrThrow()

        // The certificate grants SCORE_MAT only.
        assertEquals(ErrorCode.UNAUTHORIZED_SCOPE, accept(events[0], ScopeBits.CONFIRM_LOCAL_RESULT).code)
        // The payload was edited without re-signing.
        assertEquals(ErrorCode.INVALID_SIGNATURE, accept(events[0].copy(payload = CborValue.makeMap(listOf("points" to CborValue.makeUInt(9))))).code)
        assertEquals(ApplyOutcome.APPLIED, accept(events[0]).getOrThrow())
        assertEquals(ApplyOutcome.DUPLICATE_IGNORED, accept(events[0]).getOrThrow())
        // Sequence 3 arrives while the head is at 1.
        assertEquals(ApplyOutcome.GAP_REPLAY_REQUESTED, accept(events[2]).getOrThrow())
        // A valid signature does not help when the previous hash is all zero bytes rather than
        // event 1's id.
        assertEquals(ErrorCode.HASH_CHAIN_MISMATCH, accept(resigned(events[1].copy(previousEventHash = ByteArray(32)))).code)
        // A second validly signed event for sequence 1 is recorded as a conflict, not returned as
        // an error.
        assertEquals(ApplyOutcome.EQUIVOCATION_CONFLICT, accept(resigned(events[0].copy(commandId = "cmd-other"))).getOrThrow())
        assertEquals(1, verifier.equivocations().size)
        assertEquals(ApplyOutcome.APPLIED, accept(events[1]).getOrThrow())
        // The stream head becomes the id of the last applied event.
        assertArrayEquals(events[1].eventId, verifier.headHash("mat-1-public"))
        // Events waiting on a control head leave the full queue once that head is known.
        fun waiting(head: Int, id: String) = accept(resigned(events[2].copy(requiredPublicControlHead = ByteArray(32) { head.toByte() }, commandId = id)))
        // Fills the pending queue to its limit with events waiting on control head 7.
        repeat(ProtocolConstants.MAX_PENDING_AUTH_EVENTS) { assertEquals(ApplyOutcome.QUEUED_PENDING_DEPENDENCY, waiting(7, "queued-$it").getOrThrow()) }
        assertEquals(ErrorCode.PENDING_DEPENDENCY_OVERFLOW, waiting(8, "later").code)
        verifier.markControlHeadKnown(ByteArray(32) { 7 })
        // Once head 7 is known, the waiting events leave the queue and free room for this one.
        assertEquals(ApplyOutcome.QUEUED_PENDING_DEPENDENCY, waiting(8, "later").getOrThrow())
        verifier.revokeCertificate("cert-1", 2)
        // After revocation, even an event that the chain would otherwise accept is refused.
        assertEquals(ErrorCode.CERTIFICATE_REVOKED, accept(events[2]).code)
    }

    @Test
    fun delegatedCertificateRefusesForgedAndExpiredCertificates() {
        val cert = DelegatedCertificate.issue(certificate, root.privateKey).getOrThrow()
        fun verify(c: DelegatedCertificate, nowMs: Long, boutInProgress: Boolean = false, rootKey: ByteArray = root.publicKey) =
            DelegatedCertificate.verify(c, rootKey, nowMs, boutInProgress)
        // Expiry is inclusive: 10_000 passes and 10_001 fails.
        assertTrue(verify(cert, 10_000).isOk())
        assertEquals(ErrorCode.CERTIFICATE_EXPIRED, verify(cert, 10_001).code)
        // A bout in progress may be finished on an expired certificate only where the certificate allows it.
        assertTrue(verify(cert, 10_001, boutInProgress = true).isOk())
        val strict = DelegatedCertificate.issue(certificate.copy(allowInProgressCompletion = false), root.privateKey).getOrThrow()
        assertEquals(ErrorCode.CERTIFICATE_EXPIRED, verify(strict, 10_001, boutInProgress = true).code)
        // Editing a field after issue invalidates the root signature.
        assertEquals(ErrorCode.INVALID_SIGNATURE, verify(cert.copy(assignedMatId = 2), 5_000).code)
        assertEquals(ErrorCode.INVALID_SIGNATURE, verify(cert, 5_000, rootKey = key.publicKey).code)
        // An issue time after the 10_000 expiry is refused at issue.
        assertEquals(ErrorCode.INVALID_ARGUMENT, DelegatedCertificate.issue(certificate.copy(issuedAtMs = 20_000), root.privateKey).code)
    }

    @Test
    fun deterministicCborRefusesEveryNonCanonicalForm() {
        // Keys sort shortest first, then bytewise.
        val canonical = DeterministicCbor.encode(CborValue.makeMap(listOf("aa" to CborValue.makeUInt(500), "b" to CborValue.makeInt(-1)))).getOrThrow()
        // "b" comes first because it is shorter, even though "aa" sorts lower bytewise.
        assertEquals(listOf("b", "aa"), (DeterministicCbor.decode(canonical).getOrThrow() as CborValue.MapValue).entries.map { it.first })
        fun decoded(vararg bytes: Int) = DeterministicCbor.decode(ByteArray(bytes.size) { bytes[it].toByte() }).code
        for (nonCanonical in listOf(
            intArrayOf(0x18, 0x05), // 5 in the 1-byte form
            intArrayOf(0x19, 0x00, 0xFF), // 255 in the 2-byte form
            intArrayOf(0xA2, 0x62, 0x61, 0x61, 0x01, 0x61, 0x62, 0x02), // {"aa", "b"}: bytewise, not canonical order
            intArrayOf(0xA2, 0x61, 0x61, 0x01, 0x61, 0x61, 0x02), // duplicate key
            intArrayOf(0xA1, 0x01, 0x01), // integer key
            intArrayOf(0x9F, 0xFF), // indefinite-length array
            intArrayOf(0xF9, 0x3C, 0x00), // half float
            intArrayOf(0xC1, 0x01), // tag
        )) {
            assertEquals(ErrorCode.NON_DETERMINISTIC_CBOR, decoded(*nonCanonical))
        }
        assertEquals(ErrorCode.MALFORMED_CBOR, decoded(0x01, 0x02)) // trailing byte
        assertEquals(ErrorCode.MALFORMED_CBOR, decoded(0x62, 0x61)) // truncated text
        assertEquals(ErrorCode.MALFORMED_CBOR, decoded(0x61, 0xFF)) // text that is not UTF-8
        // The encoder refuses duplicate keys as well as the decoder.
        assertEquals(ErrorCode.NON_DETERMINISTIC_CBOR,
            DeterministicCbor.encode(CborValue.makeMap(listOf("a" to CborValue.makeNull(), "a" to CborValue.makeBool(true)))).code)
    }
}
