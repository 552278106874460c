package org.privelor.app.matside

import java.util.LinkedHashMap
import java.util.TreeMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.privelor.core.protocol.ApplyOutcome
import org.privelor.core.protocol.AuthorityTransferRecord
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.PrivacyGuard
import org.privelor.core.protocol.SignedEvent
import org.privelor.core.protocol.StreamVerifier
import org.privelor.core.rules.BoutLifecycleStatus
import org.privelor.core.rules.NfhsMatchEngine

/**
 * Venue-side holder of the tournament body, mat certificates, per-mat stream verifiers and the
 * match engines rebuilt from accepted score events.
 */
class AndroidLocalVenueServer : AutoCloseable {
    @Volatile
    internal var mirrorReadOnly = false
        private set

    @Volatile
    internal var body: JsonObject
        private set
    private val certificates: LinkedHashMap<String, DelegatedCertificate>
    private val certificateRoots: LinkedHashMap<String, ByteArray>
    private val verifiers: MutableMap<Int, StreamVerifier>
    private val verifierRoots: MutableMap<Int, ByteArray>
    private val engines: MutableMap<String, NfhsMatchEngine>
    private val engineClockSync: MutableMap<String, EngineClockSync>
    private val events: MutableList<SignedEvent>
    private val eventWireCache: MutableList<CborValue>
    private val streamEvents: MutableMap<String, TreeMap<Long, SignedEvent>>
    private var controlHead: ByteArray? = null
    private var durableState: CborValue? = null

    @Synchronized
    internal fun validateBoutStartAt(matchId: String, currentTimeMs: Long) {
        val allBouts = body.array("bouts").map { it.jsonObject }
        val athletes = body.array("athletes").map { it.jsonObject }.associateBy { it.string("athlete_id") }
        val target = allBouts.first { it.string("match_id") == matchId }

        // A configured cap of zero or less is treated as one, so the cap check never locks every
        // athlete out.
        val maxMatchesPerDay = rules.maxMatchesPerDay.coerceAtLeast(1L)
        // Open bouts that can still be scheduled; when all of them are cap-locked, every open bout counts
        val eligibleBouts = allBouts.filter { bout ->
            !isEffectiveByeBout(bout, allBouts) &&
                !isVenueBoutFinishedForSchedule(bout) &&
                !isBoutCapLocked(athletes, maxMatchesPerDay, bout)
        }.ifEmpty {
            allBouts.filter { bout ->
                !isEffectiveByeBout(bout, allBouts) && !isVenueBoutFinishedForSchedule(bout)
            }
        }
        // The lowest round among eligible bouts sets the desk round. With eligible rounds 2 and 3,
        // a round-3 target is rejected. With no eligible bouts, any round passes.
        val deskRound = eligibleBouts.minOfOrNull { it.optLong("round_index", 1L) } ?: Long.MAX_VALUE
        val targetRound = target.optLong("round_index", 1L)
        require(targetRound <= deskRound) {
            "Complete the current round across all weight classes before advancing"
        }

        val restCleared = target.bool("rest_lock_cleared_by_official")
        val restMs = if (target["is_consolation"] == JsonPrimitive(true)) {
            rules.minRestConsolationMs
        } else {
            rules.minRestChampionshipMs
        }
        for (athleteId in listOf(target.string("red_athlete_id"), target.string("green_athlete_id"))) {
            val athlete = athletes[athleteId] ?: error("Missing participant")
            val matchesToday = athlete.optLong("matches_wrestled_today")
            require(matchesToday < maxMatchesPerDay) {
                "NFHS daily match limit (${maxMatchesPerDay}) reached for ${athlete.string("public_display_name")}"
            }
            // Official clearance skips only the rest check. The daily cap above still applies.
            if (restCleared) {
                continue
            }
            val lastBoutEnded = allBouts
                .filter {
                    // Forfeits, medical forfeits and byes do not start a rest period.
                    it.string("match_id") != matchId &&
                        !isEffectiveByeBout(it, allBouts) &&
                        isVenueBoutFinishedForSchedule(it) &&
                        canonicalWinType(it.string("win_type")) !in setOf("FORFEIT", "MEDICAL_FORFEIT", "BYE") &&
                        (it.string("red_athlete_id") == athleteId || it.string("green_athlete_id") == athleteId)
                }.maxOfOrNull { it.optLong("completed_at_ms") } ?: 0L
            // Zero means no prior bout is known, so no rest is enforced.
            val endedAt = maxOf(athlete.optLong("last_bout_ended_ms"), lastBoutEnded)
            if (endedAt != 0L) {
                // Ended at 1_000_000 with restMs 1_800_000, the bout may start from 2_800_000. A
                // clock behind the end time fails even when restMs is zero.
                require(currentTimeMs >= endedAt && currentTimeMs - endedAt >= restMs) {
                    "Mandatory 30-minute rest has not elapsed for ${athlete.string("public_display_name")}"
                }
            }
        }
    }

    private fun isBoutCapLocked(
        athletes: Map<String, JsonObject>,
        maxMatchesPerDay: Long,
        bout: JsonObject
    ): Boolean {
        val redId = bout.string("red_athlete_id")
        val greenId = bout.string("green_athlete_id")
        // A blank or unknown athlete counts as zero matches.
        val redTonight = redId.takeIf { it.isNotBlank() }
            ?.let { athletes[it]?.let { athlete -> athlete.optLong("matches_wrestled_today") } }
            ?: 0L
        val greenTonight = greenId.takeIf { it.isNotBlank() }
            ?.let { athletes[it]?.let { athlete -> athlete.optLong("matches_wrestled_today") } }
            ?: 0L
        return redTonight >= maxMatchesPerDay || greenTonight >= maxMatchesPerDay
    }

    /**
     * Highest sequence stored for the stream, or null when it is empty.
     */
    private fun streamHead(stream: String): SignedEvent? =
        streamEvents[stream]?.lastEntry()?.value

    /**
     * A batch is all-or-nothing. If any event was appended before a failure, state is reinstalled
     * from durableState. A batch of duplicates only returns DUPLICATE_IGNORED without publishing.
     */
    internal fun submitScoreEvents(batch: List<SignedEvent>): String {
        require(role == VenueServerRole.PRIMARY && !mirrorReadOnly) { "Backup is read-only" }
        val previousEvents = events.size
        try {
            batch.forEach { acceptEvent(it) }
        } catch (error: Exception) {
            if (events.size != previousEvents) installState(checkNotNull(durableState))
            throw error
        }
        if (events.size == previousEvents) return "DUPLICATE_IGNORED"
        publish()
        return "APPLIED"
    }

    private fun acceptEvent(event: SignedEvent, restoring: Boolean = false) {
        val mat = event.streamId.removePrefix("mat:").toIntOrNull() ?: error("Invalid mat stream")
        // The equality check rejects forms that toIntOrNull accepts, such as "mat:01".
        require(mat in 1..20 && event.streamId == "mat:$mat" && event.tournamentId == tournamentId) { "Event tournament or stream mismatch" }
        val streamIndex = streamEvents.getOrPut(event.streamId) { TreeMap() }
        // A repeated sequence with identical wire bytes is silently ignored. Different bytes are
        // equivocation, and during restore any repeat fails.
        streamIndex[event.sequence]?.let { existing ->
            require(!restoring && existing.encodeWireCbor().getOrThrow().contentEquals(event.encodeWireCbor().getOrThrow())) { "Equivocation" }
            return
        }
        val head = streamHead(event.streamId)
        // Each event must be head + 1 and chain to the head's id. The first event is sequence 1
        // with the placeholder previous hash.
        require(event.sequence == (head?.sequence ?: 0L) + 1L && event.previousEventHash.contentEquals(head?.eventId ?: ByteArray(32))) { "Event stream has a gap or hash mismatch" }
        val certificate = certificates[event.certificateId]
        val bout = body.array("bouts").map { it.jsonObject }.firstOrNull { it.string("match_id") == event.matchId }
        var engine: NfhsMatchEngine? = null
        if (!restoring) {
            requireNotNull(bout) { "Unknown bout" }
            // Lifecycle 7 or above accepts no further events.
            require(bout.long("lifecycle") < 7L) { "Bout result is already finalized" }
            val active = certificate?.let { currentCertificate(mat) }
            require(certificate != null &&
                active?.certificateId == certificate.certificateId &&
                certificate.assignedMatId == mat &&
                event.authorityEpoch == certificate.authorityGeneration &&
                event.authorityEpoch == bout.long("authority_epoch")) { "Mat authority superseded" }
            // Any assignment revision from 1 up to the bout's current one is accepted.
            require(bout.long("assigned_mat_id") == mat.toLong() && event.assignmentRevision in 1..bout.long("assignment_revision") &&
                event.rulesHash.contentEquals(rules.rulesHash()) && event.requiredPublicControlHead.contentEquals(controlHead)) { "Event assignment/rules mismatch" }
            // Bouts with lifecycle below 4 rerun the round, cap and rest checks at venue time.
            if (bout.long("lifecycle") < 4L) validateBoutStartAt(event.matchId, venueTimeMs())
        }
        val payload = (event.payload as? CborValue.BytesValue)?.let { DeterministicCbor.decode(it.bytes).getOrThrow() } ?: event.payload
        // Read before this event is stored, so it is the previous event of the same match on this
        // stream.
        val previousEventMonotonicNs = streamIndex
            .values
            .lastOrNull { it.matchId == event.matchId }
            ?.monotonicTimeNs
        if (bout != null) engine = replayScoreEvent(event.copy(payload = payload), bout, mat, previousEventMonotonicNs)
        val winType = if (restoring) "" else payload.find("public_state")!!.text("win_type")
        PrivacyGuard.validatePublicPayloadPrivacy(event.payload).getOrThrow()
        if (certificate != null) {
            val root = certificateRoots.getValue(certificate.certificateId)
            // The mat's verifier is reused only while its root matches the certificate's.
            // Otherwise a new one replaces it.
            val verifier = verifiers[mat]?.takeIf { verifierRoots[mat]!!.contentEquals(root) } ?: StreamVerifier(root).also {
                verifiers[mat] = it
                verifierRoots[mat] = root
            }
            // A newer certificate generation first fences the verifier at the current head via a
            // transfer record.
            if (certificate.authorityGeneration > verifier.activeEpoch(event.streamId)) {
                val transfer = AuthorityTransferRecord(
                    transferHash = certificate.certificateId,
                    tournamentId = tournamentId,
                    streamId = event.streamId,
                    matchId = event.matchId,
                    previousAuthorityEpoch = certificate.authorityGeneration,
                    fencedEpochExclusive = verifier.activeEpoch(event.streamId),
                    fencedSequenceLastInclusive = head?.sequence ?: 0L,
                    fencedHeadEventHash = head?.eventId ?: ByteArray(32),
                    successorAuthorityEpoch = certificate.authorityGeneration,
                    fencedEpochCarriedForward = true,
                )
                verifier.applyAuthorityTransfer(transfer, head?.eventId ?: ByteArray(32)).getOrThrow()
            }
            verifier.registerCertificate(certificate).getOrThrow()
            verifier.markControlHeadKnown(event.requiredPublicControlHead)
            val boutStatus = engines[event.matchId]?.currentProjection()?.boutStatus
            val boutActive = boutStatus == BoutLifecycleStatus.IN_PROGRESS || boutStatus == BoutLifecycleStatus.ENDED_LOCAL
            // Verification time is never earlier than issuance. Restore uses issuance time so
            // replay does not depend on the wall clock.
            val verifiedAtMs = if (restoring) certificate.issuedAtMs else maxOf(System.currentTimeMillis(), certificate.issuedAtMs)
            val outcome = verifier.verifyAndAccept(
                event,
                "PriveLor:event:v1",
                (if (event.eventType == "MATCH_CONFIRM_RESULT") 4 else 0) or 2,
                verifiedAtMs,
                boutActive,
            ).getOrThrow()
            require(outcome == ApplyOutcome.APPLIED) { "Event not applied: $outcome" }
        }
        // Indexing happens only after verification, so a rejected event leaves the stream, event
        // list and engines unchanged.
        streamIndex[event.sequence] = event
        events += event
        eventWireCache += CborValue.makeBytes(event.encodeWireCbor().getOrThrow())
        if (engine != null) {
            engines[event.matchId] = engine
            // A restored engine's clock is anchored back by the time elapsed since the event's audit time
            val receivedAtNs = if (restoring) System.nanoTime() - (System.currentTimeMillis() - event.auditTimeMs).coerceAtLeast(0L) * 1_000_000L else System.nanoTime()
            // An audit time 5_000 ms in the past anchors against now minus 5_000_000_000 ns.
            // Future audit times clamp to now.
            engineClockSync[event.matchId] = EngineClockSync(event.monotonicTimeNs, receivedAtNs)
            if (!restoring) updateScoredBout(event, bout!!, engine, winType)
        }
    }
}
