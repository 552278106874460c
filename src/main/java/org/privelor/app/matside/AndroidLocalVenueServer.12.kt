package org.privelor.app.matside

import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.Role
import org.privelor.core.protocol.SignedEvent
import org.privelor.core.rules.MatsideOperatingMode

class AndroidLocalVenueServer : AutoCloseable {
    @Volatile private var mirrorReadOnly = false
    @Volatile private lateinit var authorityKeyPair: KeyPairMaterial
    @Volatile lateinit var body: JsonObject private set
    @Volatile lateinit var signedProjection: String private set
    private lateinit var events: MutableList<SignedEvent>
    private lateinit var certificates: MutableMap<String, DelegatedCertificate>
    private lateinit var certificateRoots: MutableMap<String, ByteArray>
    internal lateinit var backupKeys: MutableSet<String>

    // Bout numbers start at 101 in schedule order; queue order counts up separately per mat.
    private fun boutsInRunningOrder(bouts: List<JsonObject>): JsonArray {
        val nextQueueOrder = mutableMapOf<Long, Long>()
        // Sort keys are round (default 1), numeric weight class with non-numeric classes last,
        // upper-cased division, regular before consolation, then old bout number and match id. For
        // example, sorted bouts on mats 1, 2, 1 become bouts 101, 102, 103 with queue orders 1, 1,
        // 2.
        return JsonArray(
            bouts.sortedWith(
                compareBy<JsonObject> { it.optLong("round_index", 1) }
                    .thenBy { it.string("weight_class_id").toIntOrNull() ?: Int.MAX_VALUE }
                    .thenBy { it.string("division_id").uppercase() }
                    .thenBy { it["is_consolation"] == JsonPrimitive(true) }
                    .thenBy { it.long("bout_number") }
                    .thenBy { it.string("match_id") },
            ).mapIndexed { schedulePosition, bout ->
                val mat = bout.long("assigned_mat_id")
                // Each mat's queue counter starts at 1 and is independent of the other mats.
                val queueOrder = (nextQueueOrder[mat] ?: 0L) + 1L
                nextQueueOrder[mat] = queueOrder
                bout.updated(
                    "bout_number" to JsonPrimitive(101 + schedulePosition),
                    "mat_queue_order" to JsonPrimitive(queueOrder),
                )
            },
        )
    }

    private fun upgradeGeneratedRunningOrder() {
        val currentBouts = body.array("bouts").map { it.jsonObject }
        // The captured digit 1 to 3 becomes the bout's round_index before renumbering.
        val generatedDefaultNumbering = Regex("mat-\\d+-bout-([123])")
        // Renumbers only on a primary with no events, at least one bout, and every bout generated
        // and untouched (no queue revision, lifecycle below 4, clock stopped, both scores zero).
        if (role != VenueServerRole.PRIMARY || events.isNotEmpty() || currentBouts.isEmpty() || currentBouts.any {
                !generatedDefaultNumbering.matches(it.string("match_id")) ||
                    it.long("mat_queue_revision") > 0L ||
                    it.long("lifecycle") >= 4 ||
                    it.bool("clock_running") ||
                    it.long("red_score") != 0L ||
                    it.long("green_score") != 0L
            }
        ) return
        val roundedBouts = currentBouts.map { bout ->
            bout.updated(
                "round_index" to JsonPrimitive(
                    generatedDefaultNumbering.matchEntire(bout.string("match_id"))!!.groupValues[1].toInt(),
                ),
            )
        }
        val upgradedBouts = boutsInRunningOrder(roundedBouts)
        // Publishes only when renumbering actually changed the bouts.
        if (upgradedBouts != body["bouts"]) {
            body = body.updated("bouts" to upgradedBouts)
            publish()
        }
    }

    @Synchronized
    fun authorizeMat(mat: Int, deviceKeyId: String, devicePublicKey: ByteArray): DelegatedCertificate {
        require(role == VenueServerRole.PRIMARY && !mirrorReadOnly && mat in 1..20 && devicePublicKey.size == 32 && deviceKeyId.isNotBlank())
        val now = System.currentTimeMillis()
        val existing = currentCertificate(mat)
        // Reuses the current certificate when the key and key id match, it expires more than one
        // hour (60 * 60_000 ms) from now, and it was signed by the current authority key.
        if (existing != null && existing.subjectPubkey.contentEquals(devicePublicKey) && existing.subjectKeyId == deviceKeyId && existing.expiresAtMs > now + 60 * 60_000 && certificateRoots[existing.certificateId]!!.contentEquals(authorityKeyPair.publicKey)) return existing
        // A different key on an already assigned mat is refused. The same key with a new id or a
        // near expiry gets a fresh certificate.
        require(existing == null || existing.subjectPubkey.contentEquals(devicePublicKey)) { "Mat already assigned; physically stopped handoff required" }
        val publicKey = DomainCrypto.toHex(devicePublicKey)
        // Another mat counts as held by this device if its hex key matches ignoring case or its
        // device id matches. Those mats are revoked.
        val revoked = body.array("mats").map { it.jsonObject }.filter { it.long("mat_id").toInt() != mat && (it.string("device_pubkey_hex").equals(publicKey, true) || it.string("android_device_id") == deviceKeyId) }.map { it.long("mat_id") to it.string("certificate_id") }
        // Certificates of other mats held by this device are dropped unless events already reference them.
        revoked.forEach { (_, certificateId) ->
            if (certificateId.isNotBlank() && events.none { it.certificateId == certificateId }) {
                certificates.remove(certificateId)
                certificateRoots.remove(certificateId)
            }
        }
        val revokedMats = revoked.map { it.first }.toSet()
        val activeBouts = body.array("bouts").map { it.jsonObject }.filter { it.long("assigned_mat_id") == mat.toLong() }
        // The generation is the highest epoch among this mat's bouts, else the existing
        // certificate's, else 1, and never below 1.
        val priorAuthorityGeneration = (activeBouts.maxOfOrNull { it.long("authority_epoch") } ?: existing?.authorityGeneration ?: 1L).coerceAtLeast(1L)
        val certificateBoutGeneration = (activeBouts.firstOrNull()?.long("assignment_revision") ?: existing?.assignmentRevision ?: 1L).coerceAtLeast(1L)
        val certificate = DelegatedCertificate.issue(
            DelegatedCertificate(
                "mat-${UUID.randomUUID()}",
                tournamentId,
                deviceKeyId,
                devicePublicKey,
                Role.MAT_OPERATOR,
                6,
                "mat:$mat",
                mat,
                certificateBoutGeneration,
                priorAuthorityGeneration,
                (now - 300_000).coerceAtLeast(1L),
                now + 72 * 60 * 60_000,
                true,
            ),
            authorityKeyPair.privateKey,
        ).getOrThrow()
        certificates[certificate.certificateId] = certificate
        certificateRoots[certificate.certificateId] = authorityKeyPair.publicKey
        val deviceRecord = obj(
            "mat_id" to mat,
            "android_device_id" to deviceKeyId,
            "operator_name" to "human",
            "authority_epoch" to priorAuthorityGeneration,
            "device_pubkey_hex" to publicKey,
            "certificate_id" to certificate.certificateId,
            "allowed_scopes" to certificate.allowedScopes,
            "issued_at_ms" to certificate.issuedAtMs,
            "expires_at_ms" to certificate.expiresAtMs,
            "cert_cbor_hex" to DomainCrypto.toHex(encode(certificateValue(certificate))),
            "scorekeeper_qr_uri" to "",
            "status" to "ONLINE_SYNCED",
            "last_heartbeat_ms" to now,
        )
        // Drops the old records for this mat and for revoked mats, then appends the new record.
        val currentOrGeneratedMats = body.array("mats").filterNot { it.jsonObject.long("mat_id") == mat.toLong() || it.jsonObject.long("mat_id") in revokedMats }
        val revokedAuthorityBouts = body.array("bouts").map { bout ->
            val boutMat = bout.jsonObject.long("assigned_mat_id")
            when {
                boutMat == mat.toLong() -> bout.jsonObject.updated(
                    "delegated_android_device_id" to JsonPrimitive(deviceKeyId),
                    "authority_epoch" to JsonPrimitive(priorAuthorityGeneration),
                )
                // Bouts on revoked mats lose their delegate, and their epoch rises by one.
                boutMat in revokedMats -> bout.jsonObject.updated(
                    "delegated_android_device_id" to JsonPrimitive(""),
                    "authority_epoch" to JsonPrimitive(bout.jsonObject.long("authority_epoch") + 1),
                )
                else -> bout
            }
        }
        body = body.updated("mats" to JsonArray(currentOrGeneratedMats + deviceRecord), "bouts" to JsonArray(revokedAuthorityBouts))
        publish()
        return certificate
    }

    /**
     * Backup keys are persisted but not published in the projection.
     */
    @Synchronized fun authorizeBackup(publicKey: ByteArray) { require(role == VenueServerRole.PRIMARY && publicKey.size == 32); backupKeys += DomainCrypto.toHex(publicKey); persist() }

    @Synchronized fun syncFromLocalMatside(app: MatsideApplication, monotonicNowNs: Long = System.nanoTime()): String {
        // Outside primary tournament mode, or for another tournament's app, returns the current
        // projection without ingesting events.
        if (role != VenueServerRole.PRIMARY || app.operatingMode != MatsideOperatingMode.TOURNAMENT || app.tournamentId != tournamentId) return signedProjection
        submitScoreEvents(app.journal.committedEvents())
        return signedProjection
    }

    @Synchronized
    fun hasOnlyGeneratedDefaultBouts(): Boolean {
        val currentBouts = body.array("bouts").map { it.jsonObject }
        // Returns true for an empty bout list.
        val generatedDefaultNumbering = Regex("mat-\\d+-bout-[123]")
        return currentBouts.all { generatedDefaultNumbering.matches(it.string("match_id")) }
    }

    @Synchronized
    fun ensureInteractiveTournamentReady(defaultName: String = "PriveLor Local Tournament") {
        // Assigns an id only once. An existing tournament name is kept.
        if (role != VenueServerRole.PRIMARY || tournamentId.isNotBlank()) return
        body = body.updated(
            "tournament_id" to JsonPrimitive("PRIVELOR-VENUE-${UUID.randomUUID()}"),
            "tournament_name" to JsonPrimitive(tournamentName.ifBlank { defaultName }),
        )
        publish()
    }

}
