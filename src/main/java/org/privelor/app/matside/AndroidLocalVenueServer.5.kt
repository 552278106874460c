package org.privelor.app.matside

import javax.net.ssl.SSLServerSocket
import kotlin.math.max
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.feature.p2p.VenuePeerRegistry

// Builds peer registry records and answers registry and occupancy queries for the local venue.
class AndroidLocalVenueServer : AutoCloseable {
    @Volatile private var publicOrigin: String?
    @Volatile private var sslServerSocket: SSLServerSocket? = null
    private val deviceKeyPair: KeyPairMaterial
    @Volatile private var authorityKeyPair: KeyPairMaterial
    @Volatile internal var body: JsonObject
    internal val backupKeys: Set<String>
    private val registry = VenuePeerRegistry()
    @Volatile private var peerTournament = ""
    @Volatile private var peerRoot = ""
    @Volatile private var peerGrant = ""
    @Volatile private var peerMat = 0
    @Volatile private var peerCertificate: DelegatedCertificate? = null
    @Volatile private var replica: VenueQuorum? = null
    @Volatile private var pinnedPrimary: ByteArray? = null
    /**
     * Builds and signs this device's registry record for one tournament and root. A prior entry
     * for the same device key and role supplies the previous epoch.
     */
    private fun peerRecord(tid: String, rootHex: String, peerRole: String, grant: String, mats: List<JsonElement>): JsonObject {
        val explicitOrigin = normalizeConfiguredOrigin(publicOrigin)
        // A configured public origin replaces discovery entirely; otherwise an HTTPS origin is
        // added only while a TLS socket exists.
        val origins = if (explicitOrigin.isNotBlank()) listOf(explicitOrigin) else listOf("http://${discoverLanIpv4()}:$boundPort") +
            (if (sslServerSocket != null) listOf("https://${discoverLanIpv4()}:$boundHttpsPort") else emptyList())
        val selfHex = DomainCrypto.toHex(deviceKeyPair.publicKey)
        val existing = registry.entries(rootHex, tid, false).firstOrNull { it.string("peer_pubkey_hex") == selfHex && it.string("role") == peerRole }
        val grantEpoch = existing?.long("authority_epoch") ?: 1L
        // Mat peers take the epoch from their delegated certificate; other roles use the highest
        // bout authority_epoch, never below 1.
        val bindingEpoch = if (peerRole == "MAT_PEER") peerCertificate?.authorityGeneration ?: 1L else body.array("bouts").maxOfOrNull { it.jsonObject.long("authority_epoch") }?.coerceAtLeast(1L) ?: 1L
        val unsigned = obj("tournament_id" to tid, "root_pubkey_hex" to rootHex, "peer_pubkey_hex" to selfHex,
            "authority_epoch" to max(bindingEpoch, grantEpoch), "role" to peerRole,
            "origins" to JsonArray(origins.map { JsonPrimitive(it) }), "nostr_relay_urls" to JsonArray(origins.map { JsonPrimitive(it.replaceFirst("http", "ws") + "/api/privelor-nostr") }),
            "p2p_broker_urls" to JsonArray(origins.map { JsonPrimitive(it.replaceFirst("http", "ws") + "/api/privelor-p2p") }),
            "active_rooms" to JsonArray((if (peerRole == "MAT_PEER") listOf("mat:$peerMat")
                else listOf("control:officials", "subtree:venue-super-seed") + (1..20).map { "mat:$it" }).map { JsonPrimitive(it) }), "assigned_mats" to JsonArray(mats), "updated_at_ms" to System.currentTimeMillis())
        // With a replica, non-mat-peer records carry a fresh authority signature over this
        // record's binding instead of the stored root_authorization.
        val adminGrant = if (replica != null && peerRole != "MAT_PEER") DomainCrypto.toHex(DomainCrypto.signDomainBytes("PriveLor:control:v1", VenuePeerRegistry.bytes(VenuePeerRegistry.binding(unsigned)), authorityKeyPair.privateKey)) else grant
        return VenuePeerRegistry.sign(unsigned, deviceKeyPair, adminGrant)
    }
    @Synchronized fun localRegistryRecord(): JsonObject? {
        // Without a local tournament, a record is produced only if this device has joined one as a
        // mat peer.
        if (tournamentId.isBlank()) return if (peerTournament.isNotBlank()) peerRecord(peerTournament, peerRoot, "MAT_PEER", peerGrant, listOf(JsonPrimitive(peerMat))) else null
        // A backup publishes under the pinned primary's key and produces nothing until a primary
        // is pinned.
        val rootHex = DomainCrypto.toHex(if (role == VenueServerRole.BACKUP) (pinnedPrimary ?: return null) else authorityKeyPair.publicKey)
        val roleName = effectiveRoleName
        val entry = registry.entries(rootHex, tournamentId, false).firstOrNull { it.string("peer_pubkey_hex") == DomainCrypto.toHex(deviceKeyPair.publicKey) && it.string("role") == roleName }
        // Empty when the registry holds no matching entry yet.
        val grant = entry?.let { it.string("root_authorization") }.orEmpty()
        val mats = body.array("mats").map { it.jsonObject.getValue("mat_id") }
        return peerRecord(tournamentId, rootHex, roleName, grant, mats)
    }

    /**
     * The mat peer record is added only when its tournament or root differs from the local one, so
     * the same pair is never listed twice.
     */
    @Synchronized fun localRegistryRecords(): List<JsonObject> =
        buildList { localRegistryRecord()?.let(::add) ; if (peerTournament.isNotBlank() && tournamentId.isNotBlank() && (peerTournament != tournamentId || peerRoot != publisherPubkeyHex)) add(peerRecord(peerTournament, peerRoot, "MAT_PEER", peerGrant, listOf(JsonPrimitive(peerMat)))) }

    @Synchronized fun registryResponse(): JsonObject {
        // Records failing verification are dropped and never reach the registry.
        val verified = localRegistryRecords().filter { VenuePeerRegistry.verify(it) }
        if (verified.isNotEmpty()) registry.merge(verified)
        return VenuePeerRegistry.json(registry.entries())
    }
    @Synchronized fun acceptRegistryJson(json: String): JsonObject {
        val parsed = parse(json)
        // Accepts either an object with an "entries" array or a single bare record.
        val records = (parsed["entries"] as? JsonArray)?.map { it.jsonObject } ?: listOf(parsed)
        // A primary countersigns entries from its known backups for the current tournament.
        registry.merge(records.map { record ->
            if (role == VenueServerRole.PRIMARY && record.string("root_pubkey_hex") == publisherPubkeyHex && record.string("role") == "BACKUP" && backupKeys.contains(record.string("peer_pubkey_hex")) && record.string("tournament_id") == tournamentId)
                JsonObject(record + ("root_authorization" to JsonPrimitive(DomainCrypto.toHex(DomainCrypto.signDomainBytes("PriveLor:control:v1", VenuePeerRegistry.bytes(VenuePeerRegistry.binding(record)), authorityKeyPair.privateKey)))))
            else record
        })
        return registryResponse()
    }

    @Synchronized
    fun configuredMatCount(): Int =
        body.optLong("mat_count", 20L).toInt().coerceIn(1, 20)

    @Synchronized
    fun occupiedMatsInfo(): List<JsonObject> {
        val bouts = body.array("bouts").map { it.jsonObject }
        val boutsByMat = bouts.groupBy { it.long("assigned_mat_id").toInt() }
        val mats = body.array("mats").map { it.jsonObject }
        return mats.map { mat ->
            val matId = mat.long("mat_id").toInt()
            // Lifecycle states 2 through 5 count as a bout in progress on the mat.
            val active = boutsByMat[matId].orEmpty().firstOrNull {
                it.long("lifecycle") in 2L until 6L
            }
            // Only a literal boolean true counts; missing or non-boolean values read as stopped.
            val running = active?.get("clock_running")?.jsonPrimitive?.booleanOrNull == true
            obj(
                "mat_id" to matId,
                "android_device_id" to mat.string("android_device_id"),
                "device_pubkey_hex" to mat.string("device_pubkey_hex"),
                "status" to mat.string("status"),
                "clock_running" to running,
                "bout_number" to (active?.let { it.long("bout_number") } ?: 0L),
            )
        }
    }

}
