package org.privelor.app.matside

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial

class AndroidLocalVenueServer(
    private val deviceKeyPair: KeyPairMaterial,
    private val selfRegistrationsFile: Path,
    val broker: VenueRoomBroker,
) : AutoCloseable {
    private val gameTelemetry = linkedMapOf<String, Pair<Long, CborValue>>()
    private var peakGameClients = 0
    private var peakGameActive = 0
    private var tapGame: TapGameAuthority? = null
    @Volatile private var replica: VenueQuorum? = null
    private val selfRegistrations = linkedMapOf<String, JsonObject>()
    private val selfRegistrationDispositions = linkedMapOf<String, JsonObject>()

    fun gameNetworkStats(): JsonObject {
        val admissions = broker.publicAdmissions(tournamentId)
        return synchronized(this) {
            val now = venueTimeMs()
            val connectedKeys = admissions.map { DomainCrypto.toHex(it.bytes("public_key")) }.toSet()
            // Depth of each subtree room, found level by level from the super seed room.
            val depths = linkedMapOf("subtree:venue-super-seed" to 0)
            // Six passes are enough because each pass adds only rooms one level below the previous
            // one. A peer's own subtree room gets depth index only when that same peer, with the
            // same public key, is admitted to a room already at depth index - 1. Rooms that would
            // sit deeper than 6 never get a depth.
            for (index in 1 until 7) {
                admissions.forEach { candidate ->
                    if (candidate.text("room_id") == "subtree:${candidate.text("peer_id")}" && candidate.text("room_id") !in depths) {
                        admissions.find {
                            it.text("peer_id") == candidate.text("peer_id") && depths[it.text("room_id")] == index - 1 && it.bytes("public_key").contentEquals(candidate.bytes("public_key"))
                        }?.let { depths[candidate.text("room_id")] = index }
                    }
                }
            }
            val keyDepth = linkedMapOf<String, Int>()
            admissions.forEach { admission ->
                val room = admission.text("room_id")
                // A peer's own subtree room is skipped, so hosting a room does not root the host.
                // A member sits one level below its room; members of the super seed room are at
                // depth 1.
                if (room != "subtree:${admission.text("peer_id")}" && room in depths) {
                    val key = DomainCrypto.toHex(admission.bytes("public_key"))
                    // A key admitted to several rooms keeps its shallowest depth. The 7 default
                    // loses to any real depth.
                    keyDepth[key] = minOf(keyDepth[key] ?: 7, depths.getValue(room) + 1)
                }
            }
            val levels = MutableList(7) { 0 }
            // Slot 0 counts this device itself, and only while it is primary for a non-blank
            // tournament.
            levels[0] = if (role == VenueServerRole.PRIMARY && tournamentId.isNotBlank()) 1 else 0
            // Key depths can reach 7, but levels only has slots 0 to 6, so depth-7 keys are left
            // out here. They are still counted in rooted and maxDepth.
            keyDepth.values.forEach { if (it <= 6) levels[it] += 1 }

            val rooms = admissions.groupBy { it.text("room_id") }
            val fanout = MutableList(11) { 0 }
            rooms.forEach { (room, members) ->
                if (room == "subtree:venue-super-seed" || members.any { room == "subtree:${it.text("peer_id")}" }) {
                    // The room's owner is not counted as one of its children.
                    val children = members.count { it.text("peer_id") != room.removePrefix("subtree:") }
                    // The last bucket holds every room with 10 or more children.
                    fanout[children.coerceAtMost(10)] += 1
                }
            }
            val relayHosts = rooms.count { (room, members) ->
                room != "subtree:venue-super-seed" && members.any { room == "subtree:${it.text("peer_id")}" } && members.count { it.text("peer_id") != room.removePrefix("subtree:") } > 0
            }

            // Reports count only for keys that are connected now and were received less than 15 s
            // ago.
            val recentTelemetry = gameTelemetry.filter { (key, value) -> connectedKeys.contains(key) && now - value.first < 15_000L }
            val telemetry = recentTelemetry.values.map { it.second }
            val rtts = telemetry.flatMap { report ->
                (report.find("receipt_rtts_ms") as CborValue.ArrayValue).elements.map { (it as CborValue.UIntValue).value.toLong() }
            }.sorted()
            fun sum(field: String) = telemetry.sumOf { it.number(field) }
            val activeKeys = tapGame?.activeKeys(now).orEmpty()
            val activeCount = activeKeys.count(connectedKeys::contains)
            // Peaks only ever rise during the life of this server object.
            peakGameClients = maxOf(peakGameClients, connectedKeys.size)
            peakGameActive = maxOf(peakGameActive, activeCount)
            val voting = replica?.let { quorum ->
                val st = ReplicaWire.verify(quorum.status(), deviceKeyPair.publicKey)
                obj(
                    "voters" to quorum.group.members.size,
                    "quorum" to qNum(st, "quorum"),
                    "recentVoters" to quorum.heardVoters(),
                    "term" to qNum(st, "term"),
                    "version" to qNum(st, "version"),
                    "leader" to qText(st, "leader"),
                    "ready" to (role == VenueServerRole.PRIMARY),
                    "automatic" to (quorum.group.members.size > 2),
                )
            } ?: JsonNull
            obj(
                "observedAt" to now,
                "connected" to connectedKeys.size,
                "active" to activeCount,
                "reporting" to telemetry.size,
                "voting" to voting,
                "peakConnected" to peakGameClients,
                "peakActive" to peakGameActive,
                "acceptedTaps" to (tapGame?.acceptedTaps ?: 0L),
                "rooted" to keyDepth.size,
                "orphaned" to connectedKeys.size - keyDepth.size,
                "rooms" to rooms.keys.plus("subtree:venue-super-seed").size,
                "maxDepth" to (keyDepth.values.maxOrNull() ?: 0),
                "levels" to JsonArray(levels.map(::JsonPrimitive)),
                "fanout" to JsonArray(fanout.map(::JsonPrimitive)),
                "relayHosts" to relayHosts,
                "rootChildren" to rooms["subtree:venue-super-seed"].orEmpty().size,
                "directFrames" to sum("direct"),
                "turnFrames" to sum("turn"),
                "unknownRtcFrames" to sum("unknown"),
                "brokerFrames" to sum("forwarded"),
                "acknowledged" to sum("acknowledged"),
                "failed" to sum("failed"),
                "p95ReceiptMs" to (if (rtts.isEmpty()) JsonNull else JsonPrimitive(rtts[(rtts.size * 95 / 100).coerceAtMost(rtts.lastIndex)])),
            )
        }
    }

    /**
     * For example, "a\t b\n\nc " becomes "a b c". Trimming runs before truncation, so leading
     * spaces never use up maxLen.
     */
    private fun cleanSelfRegText(raw: String, maxLen: Int): String {
        // Normalise: replace control chars with spaces, collapse whitespace, bound length.
        return raw.replace(Regex("[\\u0000-\\u001F\\u007F]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(maxLen)
    }

    @Synchronized
    private fun loadSelfRegistrationsFromDisk() {
        // A missing file leaves the in-memory maps as they are.
        if (!Files.exists(selfRegistrationsFile)) return
        try {
            val text = Files.readAllBytes(selfRegistrationsFile).toString(Charsets.UTF_8)
            val root = parse(text)
            val arr = root["registrations"] as? JsonArray ?: return
            for (item in arr) {
                val obj = item as? JsonObject ?: continue
                val id = obj.string("registration_id").trim().uppercase()
                // IDs are upper-cased before matching, so lower-case hex on disk still loads.
                // Entries without an SR- plus 16-hex-digit ID are dropped.
                if (id.matches(Regex("^SR-[0-9A-F]{16}$"))) {
                    selfRegistrations[id] = obj
                }
            }
            (root["dispositions"] as? JsonArray)?.forEach { item ->
                val obj = item as? JsonObject ?: return@forEach
                val id = obj.string("registration_id").trim().uppercase()
                if (id.matches(Regex("^SR-[0-9A-F]{16}$"))) selfRegistrationDispositions[id] = obj
            }
        } catch (_: Throwable) {
        }
    }

    @Synchronized
    private fun saveSelfRegistrationsToDisk() {
        val items = selfRegistrations.values.toList()
        val decisions = selfRegistrationDispositions.values.toList()
        writeVenueFile(
            selfRegistrationsFile,
            jsJson(obj("registrations" to JsonArray(items), "dispositions" to JsonArray(decisions))).toByteArray(Charsets.UTF_8),
        )
    }

    @Synchronized
    fun listSelfRegistrationsJson(requestedTournamentId: String = ""): JsonObject {
        val items = selfRegistrations.values
            .filter { requestedTournamentId.isBlank() || it.string("tournament_id") == requestedTournamentId }
            .sortedByDescending { it.string("received_at_ms") }
        val decisions = selfRegistrationDispositions.values.toList()
        return obj(
            "ok" to true,
            "registrations" to JsonArray(items),
            "dispositions" to JsonArray(decisions),
        )
    }
}
