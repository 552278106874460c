/*
 * Keeps a signed, hash-chained, append-only event log for one stream in a directory on disk, next
 * to checkpoint, epoch-anchor, outbox-acknowledgement and per-match clock files. commitCommand
 * checks a command, then signs it, frames it and fsyncs it to journal.bin before it updates the
 * in-memory head, event list, outbox and command index. recoverFromDisk rebuilds that same state
 * by replaying and verifying the file from the anchor onward. Events leave the outbox only through
 * acknowledgeOutboxThrough, which first persists the acknowledged sequence. anchorEpochHead works
 * only on an empty journal, and every public method locks on the instance.
 */
package org.privelor.core.journal

import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.ErrorCode
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.PrivacyGuard
import org.privelor.core.protocol.ProtocolConstants
import org.privelor.core.protocol.ProtocolResult
import org.privelor.core.protocol.SignedEvent

/**
 * One instance owns one stream's files under journalDir; the signer key both signs new events and
 * verifies replayed ones, so recovery accepts only records signed by this same key.
 */
class DurableEventJournal(
    private val journalDir: Path,
    val streamId: String,
    val domain: String,
    private val signerKey: KeyPairMaterial,
    val certificateId: String
) {
    /**
     * While either flag is true, commitCommand, createCheckpoint and saveMedicalCheckpoint return
     * DISK_FULL_OR_FLUSH_FAILURE before touching disk or memory.
     */
    var simulatedDiskFull: Boolean = false
    var simulatedFlushFailure: Boolean = false

    /**
     * Authority epoch of the last committed, replayed or anchored event.
     */
    private var currentEpoch: Long = 1L
    /**
     * Sequence the journal continues from after anchorEpochHead; 0 means no anchor, and the next
     * two fields then keep their zero defaults.
     */
    private var anchorSequence: Long = 0L
    private var anchorHeadHash: ByteArray = ByteArray(32)
    /**
     * Highest sequence the backup has confirmed; updates go through maxOf, so in memory it never
     * decreases.
     */
    private var ackedSequence: Long = 0L
    /**
     * The next commit must use headSequence + 1, and its previousEventHash is headHash, which is
     * all zeros before the first event.
     */
    private var headSequence: Long = 0L
    private var headHash: ByteArray = ByteArray(32)
    private var lastBackupAckMs: Long = 0L
    /**
     * Commit time in milliseconds of the oldest outbox entry; it is reset to 0 when the outbox
     * empties.
     */
    private var oldestUnackedCommitMs: Long = 0L
    /**
     * Holds only events after the anchor, in sequence order, so list index = sequence -
     * anchorSequence - 1.
     */
    private val events = mutableListOf<SignedEvent>()
    private val outbox = mutableListOf<SignedEvent>()
    /**
     * Maps command id to payload hash and resulting event, so a retried command returns the
     * original event instead of appending again.
     */
    private val commandIndex = mutableMapOf<String, CommandHistoryEntry>()
    private var latestCheckpoint: CheckpointRecord? = null

    private data class CommandHistoryEntry(
        val payloadHash: ByteArray,
        val committedEvent: SignedEvent
    )

    /**
     * Each record is framed as 4 magic bytes, a big-endian length and the SHA-256 of the body; a
     * 1000-byte body takes 1040 bytes on disk.
     */
    companion object {
        private val JOURNAL_MAGIC = byteArrayOf(0x4F, 0x4D, 0x4A, 0x31) // "OMJ1"
        private val CHECKPOINT_MAGIC = byteArrayOf(0x4F, 0x4D, 0x43, 0x31) // "OMC1"
        private const val HEADER_BYTES = 40 // magic(4) + len(4) + sha256(32)
    }

    init {
        Files.createDirectories(journalDir)
    }

    /**
     * Commits a command durably to the local disk journal.
     */
    @Synchronized
    fun commitCommand(
        commandId: String,
        expectedSequence: Long,
        matchId: String,
        tournamentId: String,
        authorityEpoch: Long,
        assignmentRevision: Long,
        rulesHash: ByteArray,
        requiredControlHead: ByteArray,
        eventType: String,
        bootId: String,
        monotonicTimeNs: Long,
        auditTimeMs: Long,
        timeUncertaintyMs: Long,
        payload: CborValue
    ): ProtocolResult<SignedEvent> {
        // An empty id is rejected before any hashing or index lookup.
        if (commandId.isEmpty()) {
            return ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "commandId must not be empty")
        }

        // Hashing the deterministic CBOR encoding makes equal payloads give equal hashes no matter
        // how the map was built.
        val payloadCborResult = DeterministicCbor.encode(payload)
        if (payloadCborResult is ProtocolResult.Failure) return payloadCborResult
        val payloadHash = DomainCrypto.sha256(payloadCborResult.getOrThrow())

        // The idempotency check runs before the sequence and disk checks, so a retry of a
        // committed command succeeds even after the head has moved on.
        val existingEntry = commandIndex[commandId]
        if (existingEntry != null) {
            if (existingEntry.payloadHash.contentEquals(payloadHash)) {
                return ProtocolResult.ok(existingEntry.committedEvent)
            } else {
                return ProtocolResult.fail(
                    ErrorCode.COMMAND_ID_PAYLOAD_MISMATCH,
                    "Command ID reused with a different payload"
                )
            }
        }

        // Sanity assert body does not contain raw PII fields if stream is public
        if (!streamId.contains("private")) {
            val piiCheck = PrivacyGuard.validatePublicPayloadPrivacy(payload)
            if (piiCheck is ProtocolResult.Failure) return piiCheck
        }

        // Only the next sequence is accepted: with head 41, 42 passes and 41 or 43 fail with
        // SEQUENCE_GAP; after an anchor at 100 the first commit must be 101.
        if (expectedSequence != headSequence + 1) {
            return ProtocolResult.fail(
                ErrorCode.SEQUENCE_GAP,
                "Expected sequence ($expectedSequence) does not match next journal sequence (${headSequence + 1})"
            )
        }

        if (simulatedDiskFull || simulatedFlushFailure) {
            return ProtocolResult.fail(
                ErrorCode.DISK_FULL_OR_FLUSH_FAILURE,
                "Journal commit aborted due to disk-full or flush failure"
            )
        }

        // Arrays are copied so later changes to the caller's arrays or to headHash cannot alter
        // the event being signed.
        val unsignedEvent = SignedEvent(
            schemaVersion = ProtocolConstants.SCHEMA_VERSION,
            protocolVersion = ProtocolConstants.PROTOCOL_VERSION,
            tournamentId = tournamentId,
            streamId = streamId,
            matchId = matchId,
            authorityEpoch = authorityEpoch,
            sequence = expectedSequence,
            previousEventHash = headHash.copyOf(),
            assignmentRevision = assignmentRevision,
            rulesHash = rulesHash.copyOf(),
            requiredPublicControlHead = requiredControlHead.copyOf(),
            commandId = commandId,
            eventType = eventType,
            signerKeyId = signerKey.keyId,
            certificateId = certificateId,
            bootId = bootId,
            monotonicTimeNs = monotonicTimeNs,
            auditTimeMs = auditTimeMs,
            timeUncertaintyMs = timeUncertaintyMs,
            payload = payload
        )

        val signedEventResult = SignedEvent.sign(unsignedEvent, domain, signerKey.privateKey)
        if (signedEventResult is ProtocolResult.Failure) return signedEventResult
        val signedEvent = signedEventResult.getOrThrow()

        // Append the framed record to the journal file and fsync it
        val eventWireCborResult = signedEvent.encodeWireCbor()
        if (eventWireCborResult is ProtocolResult.Failure) return eventWireCborResult
        val eventWireCbor = eventWireCborResult.getOrThrow()

        // The checksum in the header lets recovery spot torn or damaged bytes before it tries to
        // decode CBOR.
        val eventHash = DomainCrypto.sha256(eventWireCbor)

        val recordPayload = ByteBuffer.allocate(HEADER_BYTES + eventWireCbor.size)
        recordPayload.put(JOURNAL_MAGIC)
        recordPayload.putInt(eventWireCbor.size)
        recordPayload.put(eventHash)
        recordPayload.put(eventWireCbor)
        recordPayload.flip()

        try {
            Files.createDirectories(journalDir)
            val journalFile = journalDir.resolve("journal.bin")
            // APPEND makes every write go to the end of the file, so a new record never overwrites
            // an earlier one.
            java.nio.channels.FileChannel.open(
                journalFile,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.APPEND
            ).use { channel ->
                val appendStart = channel.size()
                try {
                    while (recordPayload.hasRemaining()) {
                        channel.write(recordPayload)
                    }
                    // force(true) also flushes file metadata, so the new length survives a crash
                    // along with the bytes.
                    channel.force(true) // fsync to disk
                } catch (e: Exception) {
                    // Cut back any partial record so a retried append starts on a record boundary.
                    runCatching { channel.truncate(appendStart); channel.force(true) }
                    // Rethrown so the outer catch turns it into a failure result with the
                    // in-memory state untouched, and the caller can retry with the same
                    // expectedSequence.
                    throw e
                }
            }
        } catch (e: Exception) {
            return ProtocolResult.fail(
                ErrorCode.DISK_FULL_OR_FLUSH_FAILURE,
                "Failed to write and fsync journal record: ${e.message}"
            )
        }

        // Memory is updated only after the fsync succeeds, so the in-memory head never runs ahead
        // of what is on disk.
        currentEpoch = signedEvent.authorityEpoch
        headSequence = signedEvent.sequence
        headHash = signedEvent.eventId.copyOf()
        val commitMs = normalizeMonotonicToMs(signedEvent.monotonicTimeNs)
        // The timestamp is taken only when this event becomes the first outbox entry, so it keeps
        // tracking the oldest unacknowledged commit.
        if (outbox.isEmpty()) oldestUnackedCommitMs = commitMs
        events.add(signedEvent)
        outbox.add(signedEvent)
        commandIndex[signedEvent.commandId] = CommandHistoryEntry(payloadHash, signedEvent)

        return ProtocolResult.ok(signedEvent)
    }

    /**
     * Takes a snapshot of the current head together with caller-supplied state, frames it like a
     * journal record but with its own magic, and atomically replaces checkpoint.bin.
     */
    @Synchronized
    fun createCheckpoint(
        stateHash: ByteArray,
        serializedState: ByteArray,
        createdAtMs: Long
    ): ProtocolResult<CheckpointRecord> {
        if (simulatedDiskFull || simulatedFlushFailure) {
            return ProtocolResult.fail(
                ErrorCode.DISK_FULL_OR_FLUSH_FAILURE,
                "Checkpoint creation failed due to simulated disk or flush error"
            )
        }

        // The head fields come from this journal and not from the caller, so the checkpoint always
        // names the sequence and hash the state was taken at.
        val checkpoint = CheckpointRecord(
            streamId = streamId,
            authorityEpoch = currentEpoch,
            headSequence = headSequence,
            headHash = headHash.copyOf(),
            stateProjectionHash = stateHash.copyOf(),
            serializedState = serializedState.copyOf(),
            createdAtMs = createdAtMs
        )

        val cborResult = DeterministicCbor.encode(
            CborValue.makeMap(
                listOf(
                    "stream_id" to CborValue.makeText(checkpoint.streamId),
                    "authority_epoch" to CborValue.makeUInt(checkpoint.authorityEpoch),
                    "head_sequence" to CborValue.makeUInt(checkpoint.headSequence),
                    "head_hash" to CborValue.makeBytes(checkpoint.headHash),
                    "state_projection_hash" to CborValue.makeBytes(checkpoint.stateProjectionHash),
                    "serialized_state" to CborValue.makeBytes(checkpoint.serializedState),
                    "created_at_ms" to CborValue.makeUInt(checkpoint.createdAtMs)
                )
            )
        )
        if (cborResult is ProtocolResult.Failure) return cborResult
        val cborBytes = cborResult.getOrThrow()

        val checksum = DomainCrypto.sha256(cborBytes)
        val recordPayload = ByteBuffer.allocate(HEADER_BYTES + cborBytes.size)
        recordPayload.put(CHECKPOINT_MAGIC)
        recordPayload.putInt(cborBytes.size)
        recordPayload.put(checksum)
        recordPayload.put(cborBytes)
        recordPayload.flip()

        try {
            Files.createDirectories(journalDir)
            // Writing to a temporary file and renaming it means checkpoint.bin always holds either
            // the previous or the new complete record, never a partial one.
            val checkpointFileTemp = journalDir.resolve("checkpoint.bin.tmp")
            val checkpointFileFinal = journalDir.resolve("checkpoint.bin")

            java.nio.channels.FileChannel.open(
                checkpointFileTemp,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING
            ).use { channel ->
                while (recordPayload.hasRemaining()) {
                    channel.write(recordPayload)
                }
                // The data is forced to disk before the rename, so the published name never points
                // at unflushed bytes.
                channel.force(true)
            }

            // ATOMIC_MOVE throws where the file system cannot rename atomically, and that ends up
            // as a failure result.
            Files.move(
                checkpointFileTemp,
                checkpointFileFinal,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        } catch (e: Exception) {
            return ProtocolResult.fail(
                ErrorCode.DISK_FULL_OR_FLUSH_FAILURE,
                "Failed to write and atomically publish checkpoint: ${e.message}"
            )
        }

        // The in-memory checkpoint changes only after the file is published.
        latestCheckpoint = checkpoint
        return ProtocolResult.ok(checkpoint)
    }

    /**
     * Seeds a fresh journal so that sequences continue from a head carried over from elsewhere;
     * errors throw instead of returning a failure result.
     */
    @Synchronized
    fun anchorEpochHead(epoch: Long, anchorSequence: Long, anchorHeadHash: ByteArray) {
        // Re-anchoring after any commit would break the chain, so only an empty journal is
        // accepted.
        require(events.isEmpty() && headSequence == 0L) { "Cannot anchor a non-empty journal" }
        require(epoch >= 1L && anchorSequence >= 0L && anchorHeadHash.size == 32) { "Invalid epoch anchor" }
        Files.createDirectories(journalDir)
        val file = journalDir.resolve("epoch-anchor.bin")
        // Layout is 8 bytes epoch, 8 bytes sequence and 32 bytes hash, the same 48 bytes
        // recoverFromDisk expects.
        val buf = ByteBuffer.allocate(48)
            .putLong(epoch)
            .putLong(anchorSequence)
            .put(anchorHeadHash)
        buf.flip()
        // Unlike the checkpoint and ack files, the anchor file is truncated and rewritten in place
        // rather than renamed from a temporary file.
        java.nio.channels.FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use { ch ->
            while (buf.hasRemaining()) ch.write(buf)
            ch.force(true)
        }
        currentEpoch = epoch
        this.anchorSequence = anchorSequence
        this.anchorHeadHash = anchorHeadHash.copyOf()
        // Everything up to the anchor counts as already backed up, so acknowledgements can never
        // point before it.
        ackedSequence = maxOf(ackedSequence, anchorSequence)
        // Moving the head to the anchor makes the next commit anchorSequence + 1, chained to
        // anchorHeadHash.
        headSequence = anchorSequence
        headHash = anchorHeadHash.copyOf()
    }

    /**
     * Rebuilds the in-memory state from the local disk files on startup, truncating an incomplete trailing record.
     */
    @Synchronized
    fun recoverFromDisk(): ProtocolResult<RecoveryReport> {
        // All in-memory state is reset first, so recovery can run again on the same instance
        // without mixing old and replayed data.
        events.clear()
        outbox.clear()
        commandIndex.clear()
        currentEpoch = 1L
        anchorSequence = 0L
        anchorHeadHash = ByteArray(32)
        ackedSequence = 0L
        headSequence = 0L
        headHash = ByteArray(32)
        oldestUnackedCommitMs = 0L
        val anchorFile = journalDir.resolve("epoch-anchor.bin")
        if (Files.exists(anchorFile)) {
            val anchorBytes = try { Files.readAllBytes(anchorFile) } catch (e: Exception) {
                return ProtocolResult.fail(ErrorCode.DISK_FULL_OR_FLUSH_FAILURE, "Unable to read epoch-anchor.bin for recovery: ${e.message}")
            }
            if (anchorBytes.size != 48) return ProtocolResult.fail(ErrorCode.CORRUPT_HISTORY_RECORD, "Invalid epoch-anchor.bin length (${anchorBytes.size})")
            val b = ByteBuffer.wrap(anchorBytes)
            currentEpoch = b.long
            anchorSequence = b.long
            ackedSequence = anchorSequence
            headSequence = anchorSequence
            // Reads the 32 hash bytes into the zero array allocated just above, then copies them
            // as the anchor hash.
            b.get(headHash)
            anchorHeadHash = headHash.copyOf()
        }
        val journalFile = journalDir.resolve("journal.bin")
        // With no journal file, the report reflects only the anchor, or zeros if there is none.
        if (!Files.exists(journalFile)) {
            return ProtocolResult.ok(
                RecoveryReport(
                    verifiedRecords = 0,
                    truncatedIncompleteTail = false,
                    midStreamCorruptionDetected = false,
                    recoveredSequence = headSequence,
                    recoveredHeadHash = headHash.copyOf()
                )
            )
        }

        val fileBytes = try {
            Files.readAllBytes(journalFile)
        } catch (e: Exception) {
            return ProtocolResult.fail(
                ErrorCode.DISK_FULL_OR_FLUSH_FAILURE,
                "Unable to read journal.bin for recovery: ${e.message}"
            )
        }

        var readOffset = 0
        var recoveredCount = 0
        var truncatedTailFound = false
        var midStreamCorruptionDetected = false

        while (readOffset < fileBytes.size) {
            // Fewer than 40 bytes left is read as an append cut off by a crash; the file is cut
            // back to the last full record.
            if (fileBytes.size - readOffset < HEADER_BYTES) {
                truncatedTailFound = true
                truncateJournalFile(journalFile, readOffset.toLong())
                break
            }

            // A wrong magic value is treated as corruption, not as a torn tail, and nothing is
            // truncated.
            if (!(0 until 4).all { fileBytes[readOffset + it] == JOURNAL_MAGIC[it] }) {
                midStreamCorruptionDetected = true
                break
            }

            // Big-endian, matching the default byte order of ByteBuffer.putInt used when writing.
            val payloadLen = (
                ((fileBytes[readOffset + 4].toInt() and 0xFF) shl 24) or
                    ((fileBytes[readOffset + 5].toInt() and 0xFF) shl 16) or
                    ((fileBytes[readOffset + 6].toInt() and 0xFF) shl 8) or
                    (fileBytes[readOffset + 7].toInt() and 0xFF)
                )

            // A length of zero or below, or one above the protocol limit, can't come from
            // commitCommand, so the record counts as corruption.
            if (payloadLen <= 0 || payloadLen > ProtocolConstants.MAX_EVENT_BYTES) {
                midStreamCorruptionDetected = true
                break
            }

            val recordTotalLen = HEADER_BYTES + payloadLen
            // A complete header with a short body is also a torn tail: for example 30 body bytes
            // left when the header declares 100.
            if (fileBytes.size - readOffset < recordTotalLen) {
                truncatedTailFound = true
                truncateJournalFile(journalFile, readOffset.toLong())
                break
            }

            val expectedHash = fileBytes.copyOfRange(readOffset + 8, readOffset + HEADER_BYTES)
            val eventWireBytes = fileBytes.copyOfRange(readOffset + HEADER_BYTES, readOffset + HEADER_BYTES + payloadLen)
            val actualHash = DomainCrypto.sha256(eventWireBytes)

            if (!actualHash.contentEquals(expectedHash)) {
                midStreamCorruptionDetected = true
                break
            }

            val eventResult = SignedEvent.decodeWireCbor(eventWireBytes)
            if (eventResult is ProtocolResult.Failure) {
                midStreamCorruptionDetected = true
                break
            }
            val event = eventResult.getOrThrow()
            val bodyResult = event.encodeBodyCbor()
            // A record is accepted only if its signature verifies with this journal's key, its
            // event id recomputes, its stream and key id match, and its sequence and previous hash
            // continue the chain from the anchor or the prior record.
            if (bodyResult is ProtocolResult.Failure ||
                !DomainCrypto.verifyDomainBytes(domain, bodyResult.getOrThrow(), signerKey.publicKey, event.signature) ||
                !DomainCrypto.computeEventId(
                    domain,
                    bodyResult.getOrThrow(),
                    event.signature
                ).contentEquals(event.eventId) ||
                event.streamId != streamId ||
                event.signerKeyId != signerKey.keyId ||
                event.sequence != headSequence + 1 ||
                !event.previousEventHash.contentEquals(headHash)
            ) {
                midStreamCorruptionDetected = true
                break
            }
            // The payload hash is recomputed so the command index, and with it idempotent retries,
            // survives a restart.
            val payloadCborResult = DeterministicCbor.encode(event.payload)
            if (payloadCborResult is ProtocolResult.Failure) {
                midStreamCorruptionDetected = true
                break
            }
            val payloadHash = DomainCrypto.sha256(payloadCborResult.getOrThrow())
            currentEpoch = event.authorityEpoch
            headSequence = event.sequence
            headHash = event.eventId.copyOf()
            val commitMs = normalizeMonotonicToMs(event.monotonicTimeNs)
            if (outbox.isEmpty()) oldestUnackedCommitMs = commitMs
            events.add(event)
            outbox.add(event)
            commandIndex[event.commandId] = CommandHistoryEntry(payloadHash, event)
            recoveredCount++
            readOffset += recordTotalLen
        }

        val report = RecoveryReport(
            verifiedRecords = recoveredCount,
            truncatedIncompleteTail = truncatedTailFound,
            midStreamCorruptionDetected = midStreamCorruptionDetected,
            recoveredSequence = headSequence,
            recoveredHeadHash = headHash.copyOf()
        )
        // The acknowledgement is applied only after a full, uncorrupted replay.
        if (!midStreamCorruptionDetected) {
            try {
                val ackFile = journalDir.resolve("outbox-ack.bin")
                if (Files.exists(ackFile)) {
                    val ack = Files.readAllBytes(ackFile)
                    // Layout is an 8-byte sequence followed by the 32-byte event id, as written by
                    // acknowledgeOutboxThrough.
                    require(ack.size == 40) { "Invalid durable outbox acknowledgement" }
                    val seq = java.nio.ByteBuffer.wrap(ack, 0, 8).long
                    // With an anchor at 100, an ack for 103 must name events[2] and match its
                    // event id; an ack outside the replayed range fails.
                    require(seq in (anchorSequence + 1)..headSequence && events[(seq - anchorSequence - 1).toInt()].eventId.contentEquals(ack.copyOfRange(8, 40))) {
                        "Outbox acknowledgement does not match verified history"
                    }
                    ackedSequence = seq
                    outbox.removeAll { it.sequence <= seq }
                    oldestUnackedCommitMs = outbox.firstOrNull()?.monotonicTimeNs?.let(::normalizeMonotonicToMs) ?: 0L
                }
            } catch (e: Exception) {
                // Any error here, including the IllegalArgumentException from require, turns into
                // CORRUPT_HISTORY_RECORD.
                return ProtocolResult.fail(
                    ErrorCode.CORRUPT_HISTORY_RECORD,
                    "Cannot recover outbox acknowledgement: ${e.message}"
                )
            }
        }
        // On corruption the report is dropped, but memory keeps the verified prefix read before
        // the bad record.
        return if (midStreamCorruptionDetected) {
            ProtocolResult.fail(
                ErrorCode.CORRUPT_HISTORY_RECORD,
                "Mid-stream journal corruption detected"
            )
        } else {
            ProtocolResult.ok(report)
        }
    }


    /**
     * Returns a copy, so callers can't change the journal's list.
     */
    @Synchronized
    fun committedEvents(): List<SignedEvent> = events.toList()

    /**
     * For example "m/1 a" maps to medical-m_1_a.cbor in the journal directory.
     */
    private fun medicalCheckpointFile(matchId: String): Path {
        // Characters outside a safe file-name alphabet are replaced so the match ID stays a plain file name.
        val safeMatch = matchId.replace(Regex("[^A-Za-z0-9_.-]"), "_")
        return journalDir.resolve("medical-$safeMatch.cbor")
    }

    /**
     * Any later event for the match changes the bound event id, so a saved clock stops verifying
     * once the match moves on; returns null if the match has no events or encoding fails.
     */
    private fun medicalCheckpointBody(matchId: String, timer: String, remainingMs: Long): ByteArray? {
        // Binds the clock value to the latest journal event of this match.
        val lastEvent = events.lastOrNull { it.matchId == matchId } ?: return null
        return (DeterministicCbor.encode(CborValue.makeMap(listOf(
            "event_id" to CborValue.makeText(DomainCrypto.toHex(lastEvent.eventId)),
            "match_id" to CborValue.makeText(matchId),
            "remaining_ms" to CborValue.makeUInt(remainingMs),
            "timer" to CborValue.makeText(timer)
        ))) as? ProtocolResult.Success)?.value
    }

    /**
     * Saves a countdown value only when nothing verified is stored yet or the new value is lower:
     * with 30000 stored, saving 45000 writes nothing, while 20000 is written; both cases return
     * ok(true).
     */
    @Synchronized
    fun saveMedicalCheckpoint(matchId: String, timer: String, remainingMs: Long): ProtocolResult<Boolean> {
        if (simulatedDiskFull || simulatedFlushFailure) return ProtocolResult.fail(ErrorCode.DISK_FULL_OR_FLUSH_FAILURE, "Cannot save the timeout clock. Record the time with the official.")
        val current = verifiedMedicalRemainingMs(matchId, timer)
        if (current == null || current > remainingMs) {
            val signedBody = medicalCheckpointBody(matchId, timer, remainingMs) ?: return ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "The bout has no journal records.")
            // The file keeps only remaining_ms and the signature; match id, timer and event id are
            // rebuilt at verify time, so they must match for the signature to check out.
            val signature = DomainCrypto.signDomainBytes("PriveLor:clock:v1", signedBody, signerKey.privateKey)
            val dataResult = DeterministicCbor.encode(CborValue.makeMap(listOf("remaining_ms" to CborValue.makeUInt(remainingMs), "signature" to CborValue.makeBytes(signature))))
            if (dataResult is ProtocolResult.Failure) return dataResult
            return try {
                Files.createDirectories(journalDir)
                val target = medicalCheckpointFile(matchId)
                // Temporary file plus atomic rename, as with checkpoints, so a crash leaves either
                // the old clock or the new one.
                val temp = journalDir.resolve("${target.fileName}.tmp")
                java.nio.channels.FileChannel.open(temp, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use {
                    val buffer = java.nio.ByteBuffer.wrap(dataResult.getOrThrow()); while (buffer.hasRemaining()) it.write(buffer); it.force(true)
                }
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); ProtocolResult.ok(true)
            } catch (_: Exception) {
                ProtocolResult.fail(ErrorCode.DISK_FULL_OR_FLUSH_FAILURE, "Cannot save the timeout clock. Record the time with the official.")
            }
        }
        return ProtocolResult.ok(true)
    }

    /**
     * Yields null for a missing or undecodable file, missing fields, a signature that is not 64
     * bytes, a match with no events, a different timer name, or any exception.
     */
    @Synchronized
    fun verifiedMedicalRemainingMs(matchId: String, timer: String): Long? { return try {
        val file = medicalCheckpointFile(matchId); if (!Files.exists(file)) null else {
            val decodedResult = DeterministicCbor.decode(Files.readAllBytes(file))
            if (decodedResult is ProtocolResult.Failure) return null
            val decoded = decodedResult.getOrThrow()
            val remaining = (decoded.find("remaining_ms") as? CborValue.UIntValue)?.value?.toLong() ?: return null
            val signature = (decoded.find("signature") as? CborValue.BytesValue)?.bytes ?: return null
            if (remaining < 0 || signature.size != 64) return null
            val signedBody = medicalCheckpointBody(matchId, timer, remaining) ?: return null
            val verified = org.privelor.core.protocol.DomainCrypto.verifyDomainBytes("PriveLor:clock:v1", signedBody, signerKey.publicKey, signature)
            remaining.takeIf { verified }
        }
    } catch (_: Exception) {
        null
    } }

    /**
     * Returns a copy of the unacknowledged events in sequence order.
     */
    @Synchronized
    fun pendingOutbox(): List<SignedEvent> = outbox.toList()

    @Synchronized fun authorityEpoch(): Long = currentEpoch

    @Synchronized
    fun acknowledgedSequence(): Long = ackedSequence

    /**
     * Only the journal and the anchor file count; a checkpoint or ack file alone does not.
     */
    @Synchronized
    fun hasPersistedState(): Boolean = Files.exists(journalDir.resolve("journal.bin")) || Files.exists(journalDir.resolve("epoch-anchor.bin"))

    /**
     * Sequence 0 gives the all-zero genesis hash and the anchor sequence gives the anchor hash;
     * other sequences are searched linearly in memory, giving null for any sequence before the
     * anchor or beyond the head.
     */
    @Synchronized
    fun hashAtSequence(sequence: Long): ByteArray? = when {
        sequence == 0L -> ByteArray(32)
        sequence == anchorSequence && anchorSequence > 0L -> anchorHeadHash.copyOf()
        else -> events.firstOrNull { it.sequence == sequence }?.eventId?.copyOf()
    }

    @Synchronized
    fun headSequence(): Long = headSequence

    @Synchronized
    fun headHash(): ByteArray = headHash.copyOf()

    /**
     * Persists the acknowledged sequence and event id, then drops those events from the outbox and
     * recomputes the lag baseline.
     */
    @Synchronized
    fun acknowledgeOutboxThrough(sequence: Long, ackMonotonicMs: Long) {
        // At or below the anchor nothing is written: an ack for exactly the anchor updates memory,
        // and lower values are ignored.
        if (sequence <= anchorSequence) {
            if (sequence == anchorSequence) { ackedSequence = maxOf(ackedSequence, sequence); lastBackupAckMs = ackMonotonicMs }
            return
        }
        // With an anchor at 100 the first local event is 101, so an ack for 103 reads index 2; a
        // sequence beyond the head makes require throw.
        val firstLocal = events.firstOrNull()?.sequence ?: 1L
        require(sequence in firstLocal..headSequence)
        val ackedEvent = events[(sequence - firstLocal).toInt()]
        val payload = java.nio.ByteBuffer.allocate(40).putLong(sequence).put(ackedEvent.eventId)
        payload.flip()
        val temporary = journalDir.resolve("outbox-ack.tmp")
        java.nio.channels.FileChannel.open(temporary, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use { channel ->
            while (payload.hasRemaining()) channel.write(payload)
            channel.force(true)
        }
        // The file is published before memory changes, so a crash leaves a consistent ack on disk
        // for recovery to check.
        Files.move(temporary, journalDir.resolve("outbox-ack.bin"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        ackedSequence = maxOf(ackedSequence, sequence)
        outbox.removeAll { it.sequence <= sequence }
        lastBackupAckMs = ackMonotonicMs
        // The baseline moves to the next unacknowledged event, or 0 once the outbox is empty.
        oldestUnackedCommitMs = outbox.firstOrNull()?.let { normalizeMonotonicToMs(it.monotonicTimeNs) } ?: 0L
    }

    /**
     * If the oldest unacknowledged commit was at 5000 and now is 8000, lag is 3000; negative
     * results clamp to 0.
     */
    @Synchronized
    fun backupLagMs(currentMonotonicMs: Long): Long = if (outbox.isEmpty()) 0L else (currentMonotonicMs - oldestUnackedCommitMs).coerceAtLeast(0L)

    /**
     * Builds a table definition plus one INSERT per event held in memory, in sequence order, with
     * text escaped and hashes written as hex.
     */
    @Synchronized
    fun exportDuckDbReplaySql(): String {
        val sb = StringBuilder()
        sb.append("CREATE TABLE IF NOT EXISTS journal_events (\n")
        sb.append("  stream_id VARCHAR,\n")
        sb.append("  authority_epoch BIGINT,\n")
        sb.append("  sequence BIGINT,\n")
        sb.append("  match_id VARCHAR,\n")
        sb.append("  command_id VARCHAR,\n")
        sb.append("  event_type VARCHAR,\n")
        sb.append("  event_id_hex VARCHAR,\n")
        sb.append("  previous_hash_hex VARCHAR,\n")
        sb.append("  audit_time_ms BIGINT\n")
        sb.append(");\n")

        for (event in events) {
            sb.append("INSERT INTO journal_events VALUES ('")
                .append(sqlEscape(event.streamId)).append("', ")
                .append(event.authorityEpoch).append(", ")
                .append(event.sequence).append(", '")
                .append(sqlEscape(event.matchId)).append("', '")
                .append(sqlEscape(event.commandId)).append("', '")
                .append(sqlEscape(event.eventType)).append("', '")
                .append(DomainCrypto.toHex(event.eventId)).append("', '")
                .append(DomainCrypto.toHex(event.previousEventHash)).append("', ")
                .append(event.auditTimeMs).append(");\n")
        }
        return sb.toString()
    }

    /**
     * force makes the shorter length durable, so the discarded tail does not come back after
     * another crash.
     */
    private fun truncateJournalFile(path: Path, size: Long) {
        try {
            java.nio.channels.FileChannel.open(path, StandardOpenOption.WRITE).use {
                it.truncate(size)
                it.force(true)
            }
        } catch (e: Exception) {
            // truncation is best-effort; recovery reports the corrupted tail regardless
        }
    }

    /**
     * 2_500_000_000 ns becomes 2500 ms, while a value below 1_000_000 such as 999_999 is returned
     * unchanged.
     */
    private fun normalizeMonotonicToMs(monotonicTimeNs: Long): Long =
        if (monotonicTimeNs >= 1_000_000L) {
            monotonicTimeNs / 1_000_000L
        } else {
            monotonicTimeNs
        }

    /**
     * Doubles single quotes, so O'Neil becomes O''Neil inside a quoted SQL literal.
     */
    private fun sqlEscape(s: String): String = s.replace("'", "''")
}
