package org.privelor.app.matside

import io.ktor.utils.io.core.toByteArray
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.Role
import org.privelor.core.protocol.SignedEvent

class AndroidLocalVenueServer : AutoCloseable {
    @Volatile
    private var peerCertificate: DelegatedCertificate? = null

    @Volatile
    private var publicPlayerWebBaseUrl: String? = null

    @Volatile
    private var publicNostrRelays: List<String> = emptyList()

    @Volatile
    private var turnUrls: List<String> = emptyList()

    @Volatile
    private lateinit var authorityKeyPair: KeyPairMaterial

    @Volatile
    internal var signedProjection: String = ""

    @Volatile
    internal var signedProjectionBytes: ByteArray = ByteArray(0)

    @Volatile
    internal var body: JsonObject = JsonObject(emptyMap())

    internal val votes = LinkedHashMap<String, String>()

    internal val broker = VenueRoomBroker(this)

    @Volatile
    private var peerTournament: String = ""

    @Volatile
    private var peerRoot: String = ""

    @Volatile
    private var pinnedPrimary: ByteArray? = null

    internal fun joinBootstrap(origin: String, mat: Int?): JsonObject {
        if (role == VenueServerRole.PRIMARY && tournamentId.isBlank()) {
            ensureInteractiveTournamentReady()
        }
        val joinQrUri = if (role == VenueServerRole.PRIMARY && tournamentId.isNotBlank()) {
            createSignedJoinQrUri(origin, mat = mat)
        } else {
            ""
        }
        val wifiPlayerWebUrl = if (role == VenueServerRole.PRIMARY && tournamentId.isNotBlank()) {
            createWifiPlayerWebUrl(origin)
        } else {
            origin
        }
        val publicPlayerWebUrl = if (role == VenueServerRole.PRIMARY && tournamentId.isNotBlank()) {
            createPublicPlayerWebUrl(publicPlayerWebBaseUrl, origin)
        } else {
            ""
        }
        val wifiOfficialsWebUrl = if (role == VenueServerRole.PRIMARY && tournamentId.isNotBlank()) {
            createWifiOfficialsWebUrl(origin)
        } else {
            origin.trimEnd(*charArrayOf()) + "/officials/"
        }
        val publicOfficialsWebUrl = if (role == VenueServerRole.PRIMARY && tournamentId.isNotBlank()) {
            createPublicOfficialsWebUrl("https://privelor-web.example/officials", origin)
        } else {
            "https://privelor-web.example/officials"
        }
        val wifiScorekeeperWebUrl = if (role == VenueServerRole.PRIMARY && tournamentId.isNotBlank()) {
            createWifiScorekeeperWebUrl(origin, mat)
        } else {
            origin.trimEnd(*charArrayOf()) + "/scorekeeper/"
        }
        val publicScorekeeperWebUrl = if (role == VenueServerRole.PRIMARY && tournamentId.isNotBlank()) {
            createPublicScorekeeperWebUrl("https://privelor-web.example/scorekeeper", origin, mat)
        } else {
            "https://privelor-web.example/scorekeeper"
        }
        val entries = registryResponse().getValue("entries").jsonArray
        val relays = publicNostrRelays.ifEmpty { DEFAULT_PUBLIC_NOSTR_RELAYS }
        val iceServers = mintTurnIceServersJson("bootstrap")

        // Collects the distinct URLs listed under [key] across all registry entries.
        fun urls(key: String): JsonArray =
            JsonArray(entries.flatMap { it.jsonObject.getValue(key).jsonArray }.distinct())

        return obj(
            "" to true,
            "joinQrUri" to joinQrUri,
            "qr_uri" to joinQrUri,
            "assigned_mat" to (mat ?: 0),
            "occupied_mats" to JsonArray(occupiedMatsInfo()),
            "wifi_player_web_url" to wifiPlayerWebUrl,
            "public_player_web_url" to publicPlayerWebUrl,
            "wifi_officials_web_url" to wifiOfficialsWebUrl,
            "public_officials_web_url" to publicOfficialsWebUrl,
            "wifi_scorekeeper_web_url" to wifiScorekeeperWebUrl,
            "public_scorekeeper_web_url" to publicScorekeeperWebUrl,
            "public_nostr_relays" to JsonArray(relays.map { JsonPrimitive(it) }),
            "role" to role.name,
            "candidate_origins" to urls("origins"),
            "nostr_relay_urls" to urls("nostr_relay_urls"),
            "p2p_broker_urls" to urls("p2p_broker_urls"),
            "ice_servers" to iceServers,
            "iceServers" to iceServers,
            "capabilities" to obj(
                "" to true,
                "" to true,
                "compactSse" to true,
                "webPush" to false,
                "turn" to turnUrls.isNotEmpty(),
            ),
        )
    }

    @Synchronized
    internal fun encodeBracketSyncCbor(requested: String): ByteArray {
        if (requested.isNotEmpty()) {
            require(Regex("").matches(requested))
        }
        return encode(
            CborValue.makeArray(
                currentBracketPackets()
                    .filter {
                        it.topic in listOf("tournament-summary", "mat-board") ||
                            (it.topic == "bracket-full" && it.bracketId == requested)
                    }
                    .sortedBy { it.seq }
                    .map {
                        CborValue.makeMap(
                            listOf(
                                "topic" to CborValue.makeText(it.topic),
                                "bytes" to CborValue.makeBytes(it.bytes),
                            )
                        )
                    }
            )
        )
    }

    // Accepts the pinned authority key directly; otherwise the request must carry a
    // certificate delegated by that key for the requested room.
    internal fun authorizeRoom(request: CborValue): Boolean {
        return runCatching {
            val peerClaim = request.text("tournament_id") == peerTournament && peerRoot.isNotBlank()
            val ownClaim = request.text("tournament_id") == tournamentId && tournamentId.isNotBlank()
            require(ownClaim || peerClaim)
            val pinned = if (ownClaim) {
                if (role == VenueServerRole.BACKUP) {
                    pinnedPrimary ?: return false
                } else {
                    authorityKeyPair.publicKey
                }
            } else {
                DomainCrypto.fromHex(peerRoot).getOrThrow()
            }
            if (request.bytes("public_key").contentEquals(pinned)) {
                return true
            }
            if (request.text("room_id").startsWith("subtree:")) {
                return request.text("room_id") != "subtree:" + request.text("peer_id") || broker.hasParent(request)
            }
            synchronized(this) {
                val certificate = decodeCertificate(decode(request.bytes("certificate")))
                DelegatedCertificate.verify(certificate, pinned, System.currentTimeMillis(), false).getOrThrow()
                val current = if (ownClaim) {
                    currentCertificate(certificate.assignedMatId)
                } else {
                    peerCertificate
                }
                val roleAllowed = if (certificate.role == Role.MAT_OPERATOR) {
                    current?.certificateId == certificate.certificateId
                } else {
                    certificate.role == Role.RELAY_OPERATOR &&
                        (certificate.allowedScopes and 1) != 0 &&
                        (certificate.allowedScopes and 2) == 0 &&
                        current != null && current.authorityGeneration == certificate.authorityGeneration
                }
                roleAllowed &&
                    certificate.subjectPubkey.contentEquals(request.bytes("public_key")) &&
                    certificate.tournamentId == request.text("tournament_id") &&
                    certificate.allowedStreamId == request.text("room_id") &&
                    request.text("room_id") == "" + certificate.assignedMatId
            }
        }.getOrDefault(false)
    }

    internal fun roomRpc(operation: String, bytes: ByteArray, room: String): ByteArray = when (operation) {
        "projection" -> {
            require(room.startsWith("subtree:"))
            signedProjectionBytes
        }
        "" -> {
            require(room.startsWith("subtree:"))
            acceptGameTap(bytes)
        }
        "ow-vote" -> synchronized(this) {
            require(room.startsWith("subtree:") && role == VenueServerRole.PRIMARY)
            val response = runCatching {
                val vote = parse(String(bytes, Charsets.UTF_8))
                val voterId = vote.string("voterId")
                val athleteId = vote.string("athleteId")
                require(
                    vote.string("tournamentId") == tournamentId &&
                        voterId.length in 1..128 &&
                        athleteId.length in 1..128 &&
                        body.array("athletes").any { it.jsonObject.string("athlete_id") == athleteId }
                ) { "Invalid tournament, voter or athlete" }
                if (votes[voterId] != athleteId) {
                    votes[voterId] = athleteId
                    publish()
                }
                obj(
                    "" to true,
                    "result" to "APPLIED",
                    "envelope" to parse(signedProjection),
                )
            }.getOrElse {
                obj("" to false, "error" to (it.message ?: "Invalid vote"))
            }
            jsJson(response).toByteArray()
        }
        "status" -> encode(CborValue.makeMap(listOf("room_id" to CborValue.makeText(room))))
        "ping" -> bytes
        "scorekeeper-event" -> synchronized(this) {
            require((room.startsWith("subtree:") || room.startsWith("")) && role == VenueServerRole.PRIMARY)
            val response = runCatching {
                val event = SignedEvent.decodeWireCbor(bytes).getOrThrow()
                val outcome = submitScoreEvents(listOf(event))
                obj(
                    "" to true,
                    "result" to obj(
                        "outcome" to outcome,
                        "eventIdHex" to DomainCrypto.toHex(event.eventId),
                        "matchId" to event.matchId,
                    ),
                    "envelope" to parse(signedProjection),
                )
            }.getOrElse {
                obj("" to false, "error" to (it.message ?: "Invalid scorekeeper event"))
            }
            jsJson(response).toByteArray()
        }
        "matside" -> synchronized(this) {
            require(room == "" + decode(decode(bytes).bytes("body")).number("mat_number"))
            handleMatsideRequest(bytes)
        }
        "bracket-sync" -> {
            require(room.startsWith("subtree:"))
            encodeBracketSyncCbor(String(bytes, Charsets.UTF_8))
        }
        "game-sync" -> synchronized(this) {
            require(room.startsWith("subtree:"))
            currentTapGame().state(venueTimeMs(), true)
        }
        else -> error("RPC forbidden in this room")
    }
}
