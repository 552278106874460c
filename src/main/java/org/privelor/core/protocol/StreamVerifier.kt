/*
 * Verifies signed events for each stream against delegated certificates signed by the root key,
 * and tracks each stream's epoch, head sequence and hash chain. registerCertificate and
 * revokeCertificate fill the maps that verifyAndAccept reads. applyAuthorityTransfer moves a
 * stream to a newer epoch and re-anchors its head. markControlHeadKnown admits the control heads
 * that events name as dependencies. An event that passes the version, certificate, scope,
 * signature and event-id checks is then quarantined, queued, rejected, flagged as equivocation or
 * appended, depending on its epoch, its dependency and its sequence, and an applied control-domain
 * event becomes a known control head itself.
 */
package org.privelor.core.protocol

class StreamVerifier(private val rootPubkey: ByteArray) {

    /**
     * Keyed by certificateId, so registering a certificate with the same id again replaces the
     * earlier entry.
     */
    private val certs = mutableMapOf<String, DelegatedCertificate>()
    /**
     * verifyAndAccept checks only whether a certificate id is present here, and does so before
     * looking in certs, so a revoked id is refused even while it is still registered.
     */
    private val revokedCerts = mutableMapOf<String, Long>()
    private val knownControlHeads = mutableListOf<ByteArray>(ByteArray(32)) // Genesis
    /**
     * Holds the ids of transfers already applied, so each transfer record can take effect once.
     */
    private val usedTransferIds = mutableSetOf<String>()

    /**
     * Holds one stream's state; acceptedBySeq holds the events applied since the last anchor and
     * is used to detect duplicates and equivocation.
     */
    private class StreamState(
        var activeEpoch: Long = 1L,
        var headSequence: Long = 0L,
        var headHash: ByteArray = ByteArray(32),
        var epochAnchorHash: ByteArray = ByteArray(32),
        val acceptedBySeq: MutableMap<Long, SignedEvent> = mutableMapOf()
    )

    private val streams = mutableMapOf<String, StreamState>()
    private val pendingEvents = mutableListOf<SignedEvent>()
    private val quarantinedEvents = mutableListOf<SignedEvent>()
    private val equivocationList = mutableListOf<EquivocationEvidence>()

    /**
     * A floor that certificate registration and transfers raise and nothing lowers; a certificate
     * or transfer below it is rejected.
     */
    private var highestAuthorityGeneration = 1L

    /**
     * Registers a delegated certificate after root signature verification.
     */
    fun registerCertificate(cert: DelegatedCertificate): ProtocolResult<Boolean> {
        val certBodyResult = cert.toCanonicalBody()
        if (certBodyResult is ProtocolResult.Failure) return certBodyResult

        val certCanonicalBytes = certBodyResult.getOrThrow()
        if (!DomainCrypto.verifyDomainBytes(
                "PriveLor:cert:v1",
                certCanonicalBytes,
                rootPubkey,
                cert.rootSignature
            )
        ) {
            return ProtocolResult.fail(ErrorCode.INVALID_SIGNATURE, "DelegatedCertificate root signature invalid")
        }

        // With the floor at 3, a generation-2 certificate is refused, while a generation-3 one is
        // accepted and leaves the floor unchanged.
        if (cert.authorityGeneration < highestAuthorityGeneration) {
            return ProtocolResult.fail(ErrorCode.EPOCH_FENCED_OLD_EVENT, "Certificate authority generation superseded")
        }
        highestAuthorityGeneration = maxOf(highestAuthorityGeneration, cert.authorityGeneration)
        certs[cert.certificateId] = cert
        return ProtocolResult.ok(true)
    }

    fun revokeCertificate(certId: String, controlRevision: Long) {
        revokedCerts[certId] = controlRevision
    }

    fun markControlHeadKnown(controlHead: ByteArray) {
        // Heads are matched by content because ByteArray equality compares references.
        if (!knownControlHeads.any { it.contentEquals(controlHead) }) {
            // A copy is stored so that later changes to the caller's array cannot alter a known
            // head.
            knownControlHeads.add(controlHead.copyOf())
            // Events queued for this head leave the queue; the sender re-sends them now that it is known.
            pendingEvents.removeAll { it.requiredPublicControlHead.contentEquals(controlHead) }
        }
    }

    fun applyAuthorityTransfer(transfer: AuthorityTransferRecord, transferAnchorHash: ByteArray): ProtocolResult<Boolean> {
        if (transfer.reason == TransferReason.TIMEOUT_ONLY_INVALID ||
            !transfer.oldOperatorPhysicallyStopped ||
            !transfer.timersInitializedStopped
        ) {
            return ProtocolResult.fail(
                ErrorCode.TIMEOUT_TAKEOVER_FORBIDDEN,
                "Authority transfer requires physical stop and stopped timers; timeout-only takeover forbidden"
            )
        }

        if (transfer.transferId.isEmpty() || transfer.streamId.isEmpty()) {
            return ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "Transfer ID and stream ID must not be empty")
        }

        // Checked before any state changes, so a replayed transfer fails without side effects.
        if (usedTransferIds.contains(transfer.transferId)) {
            return ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "Authority transferId has already been applied")
        }

        if (transfer.directorGeneration < highestAuthorityGeneration) {
            return ProtocolResult.fail(ErrorCode.EPOCH_FENCED_OLD_EVENT, "Transfer directorGeneration is superseded")
        }

        // getOrPut creates a default state for an unseen stream even if the epoch check below then
        // fails.
        val state = streams.getOrPut(transfer.streamId) { StreamState() }
        // For example, with activeEpoch 1, a transfer from oldEpoch 1 to newEpoch 2 passes, and a
        // newEpoch of 1 fails.
        if (transfer.newEpoch <= state.activeEpoch || transfer.newEpoch <= transfer.oldEpoch) {
            return ProtocolResult.fail(ErrorCode.EPOCH_FENCED_OLD_EVENT, "Transfer newEpoch must strictly exceed active epoch")
        }

        // The id and the generation are recorded only after every check has passed.
        usedTransferIds.add(transfer.transferId)
        highestAuthorityGeneration = maxOf(highestAuthorityGeneration, transfer.directorGeneration)

        state.activeEpoch = transfer.newEpoch
        // If oldLastSequence is 40, the next event must have sequence 41 and a previousEventHash
        // equal to the anchor hash.
        state.headSequence = transfer.oldLastSequence
        state.headHash = transferAnchorHash.copyOf()
        state.epochAnchorHash = transferAnchorHash.copyOf()
        // Cleared so that sequence numbers from the previous epoch are not taken as duplicates or
        // equivocation in the new one.
        state.acceptedBySeq.clear()

        // Newly admitted public-control head
        markControlHeadKnown(transferAnchorHash)

        return ProtocolResult.ok(true)
    }

    /**
     * Verifies, dedupes, and applies a SignedEvent deterministically.
     */
    fun verifyAndAccept(
        event: SignedEvent,
        domain: String,
        requiredScope: Int,
        currentWallMs: Long,
        boutInProgress: Boolean
    ): ProtocolResult<ApplyOutcome> {
        // Mandatory checks
        if (event.protocolVersion != ProtocolConstants.PROTOCOL_VERSION ||
            event.schemaVersion != ProtocolConstants.SCHEMA_VERSION
        ) {
            return ProtocolResult.fail(ErrorCode.UNSUPPORTED_VERSION, "Unsupported protocol or schema version")
        }
        val bodyResult = event.encodeBodyCbor()
        if (bodyResult is ProtocolResult.Failure) return bodyResult
        val bodyBytes = bodyResult.getOrThrow()

        // Check revocation
        if (revokedCerts.containsKey(event.certificateId)) {
            return ProtocolResult.fail(ErrorCode.CERTIFICATE_REVOKED, "Event signer certificate has been revoked")
        }

        // An unregistered certificate id is reported as a signature failure.
        val cert = certs[event.certificateId] ?: return ProtocolResult.fail(ErrorCode.INVALID_SIGNATURE, "Unknown certificate_id on SignedEvent")

        // An empty signerKeyId skips this match.
        if (event.signerKeyId.isNotEmpty() && event.signerKeyId != cert.subjectKeyId) {
            return ProtocolResult.fail(ErrorCode.INVALID_SIGNATURE, "Event signerKeyId does not match certificate subject")
        }

        val certVerResult = DelegatedCertificate.verify(cert, rootPubkey, currentWallMs, boutInProgress)
        if (certVerResult is ProtocolResult.Failure) return certVerResult

        // With allowedScopes 0b0110, a requiredScope of 0b0010 passes (0b0110 and 0b0010 is
        // 0b0010), while 0b0011 fails (the result is 0b0010).
        if (cert.allowedScopes and requiredScope != requiredScope) {
            return ProtocolResult.fail(ErrorCode.UNAUTHORIZED_SCOPE, "Certificate lacks required scope")
        }
        // An empty or "*" allowedStreamId admits any stream.
        if (cert.allowedStreamId.isNotEmpty() && cert.allowedStreamId != "*" && cert.allowedStreamId != event.streamId) {
            return ProtocolResult.fail(ErrorCode.UNAUTHORIZED_SCOPE, "Certificate not authorized for streamId")
        }
        if (cert.tournamentId.isNotEmpty() && event.tournamentId.isNotEmpty() && cert.tournamentId != event.tournamentId) {
            return ProtocolResult.fail(ErrorCode.UNAUTHORIZED_SCOPE, "Certificate tournamentId mismatch")
        }

        // Verify signature
        val sigVer = DomainCrypto.verifyDomainBytes(domain, bodyBytes, cert.subjectPubkey, event.signature)
        if (!sigVer) {
            return ProtocolResult.fail(ErrorCode.INVALID_SIGNATURE, "SignedEvent signature verification failed")
        }

        // The id is recomputed from the domain, the body and the signature, so it binds the event
        // to the domain it was verified under.
        val computedEventId = DomainCrypto.computeEventId(domain, bodyBytes, event.signature)
        if (!computedEventId.contentEquals(event.eventId)) {
            return ProtocolResult.fail(ErrorCode.INVALID_SIGNATURE, "SignedEvent eventId hash mismatch")
        }

        val state = streams.getOrPut(event.streamId) { StreamState() }

        // Old epoch events are quarantined
        if (event.authorityEpoch < state.activeEpoch) {
            // Kept for inspection through quarantinedOldEpochEvents; an old-epoch event never
            // reaches the sequence logic.
            quarantinedEvents.add(event)
            return ProtocolResult.ok(ApplyOutcome.QUARANTINED_OLD_EPOCH)
        }

        // Pending dependency checks
        val hasControlHead = knownControlHeads.any { it.contentEquals(event.requiredPublicControlHead) }
        // Events naming an unknown control head are held without touching stream state; the same
        // eventId is queued at most once, up to the capacity limit.
        if (!hasControlHead) {
            // check pending duplication
            if (pendingEvents.any { it.eventId.contentEquals(event.eventId) }) {
                return ProtocolResult.ok(ApplyOutcome.QUEUED_PENDING_DEPENDENCY)
            }
            if (pendingEvents.size >= ProtocolConstants.MAX_PENDING_AUTH_EVENTS) {
                return ProtocolResult.fail(ErrorCode.PENDING_DEPENDENCY_OVERFLOW, "Pending authorization dependency queue capacity exceeded")
            }
            pendingEvents.add(event)
            return ProtocolResult.ok(ApplyOutcome.QUEUED_PENDING_DEPENDENCY)
        }

        // Future authority epochs cannot skip their public-control dependency.
        if (event.authorityEpoch > state.activeEpoch) {
            return ProtocolResult.fail(ErrorCode.EPOCH_FENCED_OLD_EVENT, "Event epoch exceeds active stream epoch without transfer")
        }

        // Idempotency by (streamId, authorityEpoch, sequence, eventId) aligns with sequence/head model
        val existing = state.acceptedBySeq[event.sequence]
        if (existing != null) {
            if (existing.eventId.contentEquals(event.eventId)) {
                return ProtocolResult.ok(ApplyOutcome.DUPLICATE_IGNORED)
            } else {
                // Equivocation conflict: same (streamId, authorityEpoch, sequence), different eventId
                equivocationList.add(
                    EquivocationEvidence(
                        event.streamId,
                        event.authorityEpoch,
                        event.sequence,
                        existing,
                        event
                    )
                )
                return ProtocolResult.ok(ApplyOutcome.EQUIVOCATION_CONFLICT)
            }
        }

        // Reached only when the sequence has no accepted entry, for example a sequence at or below
        // the anchor after a transfer.
        if (event.sequence <= state.headSequence) {
            return ProtocolResult.fail(ErrorCode.SEQUENCE_GAP, "Event sequence precedes epoch anchor sequence")
        }
        // With headSequence 5, sequence 6 continues, sequence 7 or higher requests a replay, and
        // sequence 5 or lower that has no accepted entry fails.
        if (event.sequence > state.headSequence + 1) {
            return ProtocolResult.ok(ApplyOutcome.GAP_REPLAY_REQUESTED)
        }
        if (!event.previousEventHash.contentEquals(state.headHash)) {
            return ProtocolResult.fail(ErrorCode.HASH_CHAIN_MISMATCH, "SignedEvent previousEventHash mismatch")
        }

        // Apply transition
        state.headSequence = event.sequence
        state.headHash = event.eventId.copyOf()
        state.acceptedBySeq[event.sequence] = event

        if (domain == "PriveLor:control:v1") {
            markControlHeadKnown(event.eventId)
        }

        return ProtocolResult.ok(ApplyOutcome.APPLIED)
    }

    /**
     * Unknown streams report the defaults of a fresh StreamState without creating an entry.
     */
    fun activeEpoch(streamId: String): Long = streams[streamId]?.activeEpoch ?: 1L
    fun headSequence(streamId: String): Long = streams[streamId]?.headSequence ?: 0L
    /**
     * Returns a copy so callers cannot alter the stored head.
     */
    fun headHash(streamId: String): ByteArray = streams[streamId]?.headHash?.copyOf() ?: ByteArray(32)
    fun quarantinedOldEpochEvents(): List<SignedEvent> = quarantinedEvents.toList()
    fun equivocations(): List<EquivocationEvidence> = equivocationList.toList()
}
