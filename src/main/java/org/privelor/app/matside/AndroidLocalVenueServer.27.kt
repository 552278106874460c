package org.privelor.app.matside

import java.nio.file.Path
import java.util.TreeMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.SignedEvent
import org.privelor.core.protocol.StreamVerifier
import org.privelor.core.rules.NfhsMatchEngine

class AndroidLocalVenueServer : AutoCloseable {
    @Volatile private var mirrorReadOnly = false
    @Volatile private var replica: VenueQuorum? = null
    private var tapGame: TapGameAuthority? = null
    private val storageDirectory: Path
    @Volatile private var authorityKeyPair: KeyPairMaterial
    @Volatile private var replicaAppliedVersion = 0L
    @Volatile var role: VenueServerRole
        private set
    @Volatile private var replicatedFromOrigin = ""
    @Volatile internal var signedProjection: String
    @Volatile internal var body: JsonObject
    internal val votes = LinkedHashMap<String, String>()
    private val certificates = LinkedHashMap<String, DelegatedCertificate>()
    private val certificateRoots = LinkedHashMap<String, ByteArray>()
    private val verifiers = mutableMapOf<Int, StreamVerifier>()
    private val verifierRoots = mutableMapOf<Int, ByteArray>()
    private val engines = mutableMapOf<String, NfhsMatchEngine>()
    private val engineClockSync = mutableMapOf<String, EngineClockSync>()
    private val boutClockTrackers = mutableMapOf<String, BoutClockInterpolator>()
    private val events = mutableListOf<SignedEvent>()
    private val eventWireCache = mutableListOf<CborValue>()
    private val streamEvents = mutableMapOf<String, TreeMap<Long, SignedEvent>>()
    internal val backupKeys = mutableSetOf<String>()
    private lateinit var controlHead: ByteArray
    private var durableRole = VenueServerRole.PRIMARY
    private var durableState: CborValue? = null

    /**
     * Both counters advance together by one only when advance is true; otherwise the projection is
     * re-signed with the same epoch and head and only the timestamp and tallies change.
     */
    @Synchronized private fun publish(advance: Boolean) {
        val tallies = votes.values.groupingBy { it }.eachCount()
            .mapValues { JsonPrimitive(it.value) }
        body = body.updated(
            "snapshot_epoch" to JsonPrimitive(snapshotEpoch + if (advance) 1 else 0),
            "control_sequence_head" to JsonPrimitive(controlSequenceHead + if (advance) 1 else 0),
            "published_at_ms" to JsonPrimitive(System.currentTimeMillis()),
            "ow_vote_tallies" to JsonObject(tallies),
        )
        // If signing fails, the last durable state is reinstalled so body never holds an unsigned
        // update, and the failure is still rethrown.
        try {
            updateSignedProjectionCache(signProjectionBodyJson(jsJson(body), authorityKeyPair))
        } catch (cause: Exception) {
            durableState?.let(::installState)
            throw cause
        }
        // Persist runs before broadcast, so peers only see a projection that has already been
        // committed locally and to any replica quorum.
        persist()
        broadcast()
    }

    private fun state(nonce: ByteArray = ByteArray(32)): CborValue {
        // A tap game is checkpointed only when its session matches this tournament; otherwise null
        // is written.
        val game = tapGame?.takeIf { it.session == "game:$tournamentId" }
        return CborValue.makeMap(listOf("nonce" to CborValue.makeBytes(nonce), "projection" to CborValue.makeText(signedProjection),
            "control_head" to CborValue.makeBytes(controlHead), "certificates" to CborValue.makeArray(certificates.values.map {
                            CborValue.makeMap(listOf("cert" to certificateValue(it), "root" to CborValue.makeBytes(certificateRoots.getValue(it.certificateId))))
                        }), "events" to CborValue.makeArray(eventWireCache.toList()),
            "votes" to CborValue.makeMap(votes.map { it.key to CborValue.makeText(it.value) }),
            "backup_keys" to CborValue.makeArray(backupKeys.map { CborValue.makeText(it) }),
            "tap_game" to (game?.checkpoint() ?: CborValue.makeNull())))
    }

    private fun persist() {
        try {
            val checkpoint = state()
            val wire = envelope(encode(checkpoint))
            var ack = replicaAppliedVersion
            // The quorum commit happens before the local file write, and its version must equal
            // the last acknowledged one, so a replica that has not applied committed state refuses
            // new writes.
            replica?.let { quorum ->
                check(tournamentId == quorum.group.tournament) { "Voting membership belongs to another tournament" }
                check(replicaAppliedVersion == quorum.version()) { "Applying committed replica state" }
                ack = quorum.commit(wire)
            }
            // With a replica quorum attached, the saved role is always BACKUP regardless of the
            // in-memory role.
            saveCheckpoint(wire, authorityKeyPair.publicKey, if (replica == null) role.name else "BACKUP")
            // The acknowledged version and durable snapshot move only after both the commit and
            // the file write succeed.
            replicaAppliedVersion = ack
            durableState = checkpoint; durableRole = role
        } catch (cause: Exception) {
            durableState?.let(::installState)
            role = durableRole
            throw cause
        }
    }

    private fun saveCheckpoint(wire: ByteArray, root: ByteArray, savedRole: String) {
        // The limit is one MiB above the envelope's 33 MiB because this row wraps the envelope
        // wire plus root, role and origin.
        val row = DeterministicCbor.encode(CborValue.makeMap(listOf("root" to CborValue.makeBytes(root),"wire" to CborValue.makeBytes(wire),"role" to CborValue.makeText(savedRole),"origin" to CborValue.makeText(replicatedFromOrigin))), 34 * 1024 * 1024).getOrThrow()
        val path = storageDirectory.resolve("venue-state.cbor")
        writeVenueFile(path, row)
    }
    private fun installState(state: CborValue) {
        val projection = text(state, "projection")
        // The stored projection's signature is checked before any field of the state is trusted.
        require(verifySignedPublicProjectionJson(projection))
        val parsed = parse(projection)
        // Signature fields are stripped so the next publish signs only the payload keys.
        body = parsed.filterKeys { it !in setOf("signature_hex","payload_sha256_hex") }.let(::JsonObject)
        updateSignedProjectionCache(projection, parsed)
        tapGame = (state.find("tap_game") as? CborValue.MapValue)?.let {
            TapGameAuthority.restore(it, authorityKeyPair) }
        controlHead = bytes(state, "control_head"); require(controlHead.size == 32)
        votes.clear(); votes.putAll((state.find("votes") as CborValue.MapValue).entries.associate { it.first to (it.second as CborValue.TextValue).value })
        // All derived caches are dropped and then rebuilt by replaying events, so verifiers and
        // engines never mix restored and previous state.
        certificates.clear(); certificateRoots.clear(); verifiers.clear(); verifierRoots.clear(); engines.clear(); engineClockSync.clear(); boutClockTrackers.clear(); events.clear(); eventWireCache.clear(); streamEvents.clear()
        for (item in (state.find("certificates") as CborValue.ArrayValue).elements) {
            val cert = decodeCertificate(item.find("cert")!!); val root = bytes(item, "root")
            DelegatedCertificate.verify(cert, root, cert.issuedAtMs, false).getOrThrow()
            certificates[cert.certificateId] = cert; certificateRoots[cert.certificateId] = root
        }
        for (item in (state.find("events") as CborValue.ArrayValue).elements) {
            val event = SignedEvent.decodeWireCbor((item as CborValue.BytesValue).bytes).getOrThrow()
            // Events from another tournament are skipped rather than rejected.
            if (event.tournamentId == tournamentId) acceptEvent(event, restoring = true)
        }
        backupKeys.clear()
        backupKeys.addAll((state.find("backup_keys") as CborValue.ArrayValue).elements.map { (it as CborValue.TextValue).value })
    }
    // Wraps the encoded body together with the authority's control-domain signature over it.
    private fun envelope(body: ByteArray): ByteArray = DeterministicCbor.encode(CborValue.makeMap(listOf("body" to CborValue.makeBytes(body), "signature" to CborValue.makeBytes(DomainCrypto.signDomainBytes("PriveLor:control:v1", body, authorityKeyPair.privateKey)))), 33 * 1024 * 1024).getOrThrow()

    @Synchronized fun handleMatsideRequest(bytes: ByteArray): ByteArray {
        // Only a writable primary accepts matside requests.
        require(role == VenueServerRole.PRIMARY && !mirrorReadOnly)
        val outer = decode(bytes); val inner = decode(bytes(outer, "body"))
        val mat = number(inner, "mat_number")
        val identity = bytes(inner, "device_public_key")
        // The mat number must be 1 to 20; event streams below must then be exactly "mat:N" for
        // that mat.
        require(bytes(inner, "nonce").size == 32 && mat in 1..20 && text(inner, "tournament_id") == tournamentId)
        // The signature covers the raw body bytes, checked against the key the body itself
        // declares.
        require(DomainCrypto.verifyDomainBytes("PriveLor:control:v1", bytes(outer, "body"), identity, bytes(outer, "signature")))
        val echo = listOf("nonce" to inner.find("nonce")!!, "tournament_id" to CborValue.makeText(tournamentId), "mat_number" to inner.find("mat_number")!!)
        val operation = text(inner, "operation")
        when (operation) {
            "provision" -> return envelope(encode(provision(inner)))
            "push_bout" -> return envelope(encode(pushBout(inner)))
            "event", "events" -> Unit
            else -> error("Unsupported operation")
        }
        val rawEvents = if (operation == "event") listOf(inner.find("event")!!)
            else (inner.find("events") as CborValue.ArrayValue).elements
        // A batch holds 1 to 128 events; a single "event" always counts as one.
        require(rawEvents.size in 1..128)
        val signedEvents = rawEvents.map { value ->
            val event = SignedEvent.decodeWireCbor((value as CborValue.BytesValue).bytes).getOrThrow()
            val certificate = certificates[event.certificateId]
            // Delegated streams must match the certificate subject; otherwise the event
            // signature itself is checked against the requesting device's key.
            val authorized = certificate?.let {
                it.subjectKeyId == text(inner, "device_key_id") && it.subjectPubkey.contentEquals(identity)
            } ?: (event.signerKeyId == text(inner, "device_key_id") &&
                DomainCrypto.verifyDomainBytes("PriveLor:event:v1", event.encodeBodyCbor().getOrThrow(),
                    identity, event.signature))
            require(authorized && event.streamId == "mat:$mat") { "Event does not belong to this device and mat" }
            event
        }
        submitScoreEvents(signedEvents)
        val result = if (operation == "event") {
            val value = signedEvents.single()
            CborValue.makeMap(echo + listOf(
                "match_id" to CborValue.makeText(value.matchId), "sequence" to CborValue.makeUInt(value.sequence),
                "event_id" to CborValue.makeBytes(value.eventId)))
        } else {
            // For a batch, only the highest sequence is returned, e.g. sequences 4, 5 and 7 report
            // 7.
            CborValue.makeMap(echo + ("accepted_sequence" to
                CborValue.makeUInt(signedEvents.maxOf { it.sequence })))
        }
        return envelope(encode(result))
    }

}
