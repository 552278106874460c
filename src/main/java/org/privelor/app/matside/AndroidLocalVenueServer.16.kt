package org.privelor.app.matside

import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.ScheduledFuture
import javax.net.ssl.HttpsURLConnection
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.PinnedVenueTls
import org.privelor.feature.p2p.VenuePeerRegistry

class AndroidLocalVenueServer : AutoCloseable {

    private val storageDirectory: Path
    private val deviceKeyPair: KeyPairMaterial
    @Volatile
    private lateinit var authorityKeyPair: KeyPairMaterial
    @Volatile
    lateinit var role: VenueServerRole
        private set
    @Volatile
    private lateinit var replicatedFromOrigin: String
    private val registry: VenuePeerRegistry
    @Volatile
    private var pinnedPrimary: ByteArray? = null
    @Volatile
    private var backupEvents: HttpURLConnection? = null
    private var backupTask: ScheduledFuture<*>? = null
    @Volatile
    private var backupGeneration = 0L
    @Volatile
    internal lateinit var body: JsonObject
    @Volatile
    internal lateinit var signedProjection: String
    internal val backupKeys: Set<String>

    @Volatile
    private var replica: VenueQuorum? = null

    @Synchronized
    fun promoteToPrimary(oldPrimaryStopped: Boolean): String {
        require(role == VenueServerRole.BACKUP && oldPrimaryStopped) {
            "Stop the old primary before promotion"
        }
        // With voting configured, promotion is a forced campaign that is allowed only in a
        // two-member group. The single-phone steps below are skipped.
        replica?.let {
            require(it.group.members.size == 2) { "Three or more enrolled phones use majority voting" }
            check(it.campaign(force = true)) { "Takeover vote failed" }
            applyReplicaState()
            return signedProjection
        }
        // cancel(false) does not interrupt a pass already running, so the generation is advanced
        // and the event stream closed as well.
        backupTask?.cancel(false)
        backupGeneration += 1
        backupEvents?.disconnect()
        role = VenueServerRole.PRIMARY
        pinnedPrimary = null
        replicatedFromOrigin = ""
        // Stop every bout clock and advance each bout's authority epoch.
        val bouts = body.array("bouts").map {
            val bout = it.jsonObject
            bout.updated(
                "clock_running" to JsonPrimitive(false),
                "authority_epoch" to JsonPrimitive(bout.long("authority_epoch") + 1),
            )
        }
        body = body.updated(
            "publisher_pubkey_hex" to JsonPrimitive(publisherPubkeyHex),
            "bouts" to JsonArray(bouts),
            "mats" to JsonArray(emptyList()),
        )
        publish()
        return signedProjection
    }

    /** Paired backup phones with a plain-HTTP origin, plus this phone's own LAN origin. */
    fun pairedVotingMembers(): Map<String, String> = synchronized(this) {
        val candidates = registry.entries(publisherPubkeyHex, tournamentId, false)
            .filter { backupKeys.contains(it.string("peer_pubkey_hex")) && it.string("role") == "BACKUP" }
            .mapNotNull { peer ->
                peer.array("origins").map { it.jsonPrimitive.content }
                    .firstOrNull { it.startsWith("http://") }?.let { peer.string("peer_pubkey_hex") to it }
            }.toMap()
        // This phone's entry is added last and replaces any registry entry under the same key.
        candidates + (DomainCrypto.toHex(deviceKeyPair.publicKey) to "http://${discoverLanIpv4()}:$boundPort")
    }

    @Synchronized
    fun configureVoting(members: Map<String, String>) {
        require(replica == null && role == VenueServerRole.PRIMARY && tournamentId.isNotBlank())
        val primaryHex = DomainCrypto.toHex(deviceKeyPair.publicKey)
        // Members must include this phone and otherwise only paired backup keys.
        require(members.containsKey(primaryHex) && members.keys.all { it == primaryHex || backupKeys.contains(it) }) {
            "Pair every voting phone first"
        }
        // The genesis is the current state. Its hash is signed into the group, so every member
        // starts from the same bytes.
        val genesisBytes = envelope(encode(state()))
        val signedGroup = ReplicaWire.sign(
            ReplicaWire.map(
                "kind" to ReplicaWire.text("privelor-replica-group"),
                "tournament" to ReplicaWire.text(tournamentId),
                "initial_primary" to ReplicaWire.text(primaryHex),
                "genesis_hash" to ReplicaWire.text(ReplicaWire.hash(genesisBytes)),
                "members" to ReplicaWire.array(
                    members.toSortedMap().map { (key, origin) ->
                        ReplicaWire.map("key" to ReplicaWire.text(key), "origin" to ReplicaWire.text(origin.trimEnd('/')))
                    },
                ),
            ),
            authorityKeyPair,
        )
        val group = ReplicaGroup(signedGroup, authorityKeyPair.publicKey)
        // The authority key is saved before the quorum starts using it.
        ReplicaAuthorityBackup.save(storageDirectory.resolve("replica-authority.cbor"), deviceKeyPair, authorityKeyPair)
        activateReplica(group, genesisBytes)
        applyReplicaState()
    }

    /** Installs quorum authority without making the configuration phone the logical primary. */
    @Synchronized
    private fun activateReplica(group: ReplicaGroup, genesis: ByteArray) {
        // Repeating activation with the same group does nothing. A different group is rejected.
        replica?.let {
            require(it.group.id == group.id)
            return
        }
        // The genesis must hash to the signed value, and the group must be rooted in this phone's
        // authority key.
        require(
            ReplicaWire.hash(genesis) == group.genesisHash &&
                group.root.contentEquals(authorityKeyPair.publicKey),
        )
        ReplicaWire.save(
            storageDirectory.resolve("replica-group.cbor"),
            ReplicaWire.map(
                "root" to ReplicaWire.bytes(group.root),
                "group" to group.signed,
                "genesis" to ReplicaWire.bytes(genesis),
            ),
        )
        replica = VenueQuorum(
            group,
            deviceKeyPair,
            storageDirectory.resolve("replica-quorum.cbor"),
            genesis,
            ::replicaUpdateHandler,
        )
        pinnedPrimary = group.root.copyOf()
        backupGeneration += 1
        backupTask?.cancel(false)
        backupEvents?.disconnect()
    }

    internal fun sendReplica(origin: String, bytes: ByteArray): ByteArray {
        val quorum = checkNotNull(replica) { "Voting is not configured" }
        val message = ReplicaWire.decode(ReplicaWire.decode(bytes).qBytes("body"))
        val recipient = message.qText("recipient").also {
            require(quorum.group.members.containsKey(it))
        }
        val reachable = registry.entries(DomainCrypto.toHex(quorum.group.root), quorum.group.tournament, false)
            .filter { it.string("peer_pubkey_hex") == recipient && it.string("role") in listOf("PRIMARY", "BACKUP") }
            .maxByOrNull { it.long("updated_at_ms") }
            ?.array("origins")?.map { it.jsonPrimitive.content }.orEmpty()
        // Prefer a registry origin whose scheme matches the caller's, else the first registered
        // one. The caller's own origin is always appended as the last fallback, and distinct()
        // drops it if it repeats the registry pick.
        val candidates = listOfNotNull(reachable.firstOrNull { URI(it).scheme == URI(origin).scheme } ?: reachable.firstOrNull(), origin).distinct()
        // Candidates always include the caller's origin, so this never divides by zero. With two
        // candidates each gets 750 ms, and connect is capped at min(700, 750) = 700 ms.
        val requestBudgetMs = 1_500 / candidates.size
        var lastFailure: Exception? = null
        candidates.forEach { candidate ->
            val connection = (java.net.URI(candidate).resolve("/api/privelor-replica").toURL().openConnection() as HttpURLConnection)
            try {
                val deadlineNanos = System.nanoTime()
                connection.connectTimeout = minOf(700, requestBudgetMs)
                connection.readTimeout = requestBudgetMs
                // Redirects are refused so the POST only reaches the chosen origin.
                connection.instanceFollowRedirects = false
                (connection as? HttpsURLConnection)?.sslSocketFactory = PinnedVenueTls(quorum.group.root).socketFactory
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.setRequestProperty("Content-Type", "application/cbor")
                connection.connect()
                connection.outputStream.use { it.write(bytes) }
                // What is left of this candidate's budget after connecting and writing. A read
                // timeout of 0 would mean waiting forever, so a spent budget fails here instead.
                val remaining = requestBudgetMs - ((System.nanoTime() - deadlineNanos) / 1_000_000L).toInt()
                require(remaining > 0) { "Voter request timed out" }
                connection.readTimeout = remaining
                require(connection.responseCode == 200)
                // Replies are capped at 32 MiB; reading one extra byte detects an oversized reply.
                val response = connection.inputStream.use { it.readNBytes(33_554_433) }
                require(response.size <= 33_554_432)
                val decoded = ReplicaWire.verify(ReplicaWire.decode(response), quorum.group.key(recipient))
                // A validly signed reply must also echo this request's nonce, so an earlier reply
                // from the same voter is rejected.
                require((decoded.qBytes("nonce")).contentEquals(message.qBytes("nonce"))) { "Stale replica reply" }
                return response.also { connection.disconnect() }
            } catch (e: Exception) {
                connection.disconnect()
                lastFailure = e
            } catch (e: Throwable) {
                connection.disconnect()
                throw e
            }
        }
        throw lastFailure ?: IllegalStateException("No reachable voter origin")
    }

    fun replicaRpc(bytes: ByteArray): ByteArray = (checkNotNull(replica) { "Voting is not configured" }).receive(bytes)

    fun replicaStatus(): ByteArray {
        val quorum = checkNotNull(replica) { "Voting is not configured" }
        val status = ReplicaWire.verify(quorum.status(), deviceKeyPair.publicKey) as CborValue.MapValue
        // The stored writable flag is dropped and replaced with one from the current role, and the
        // map is then re-signed.
        val fields = status.entries.filterNot { it.first == "writable" }
        return ReplicaWire.encode(
            ReplicaWire.sign(
                CborValue.makeMap(fields + ("writable" to CborValue.makeBool(role == VenueServerRole.PRIMARY))),
                deviceKeyPair,
            ),
        )
    }
}
