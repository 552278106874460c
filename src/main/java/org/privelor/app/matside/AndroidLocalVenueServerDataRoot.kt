/*
 * Runs an embedded Ktor CIO HTTP server for one venue, with its state kept in files under
 * dataRoot. Construction makes sure dataRoot exists, loads or creates the authority key, and
 * builds the venue service around that key. start() first reloads persisted match states, then
 * installs two routing blocks covering health, attestation, state and ICE JSON, range claims,
 * pairing, provisioning, QR setup, mat resolution and activation, run start, and per-room SSE
 * streams for WebRTC signals and match state. close() persists every match state, closes the
 * tracked WebRTC sessions and stops the server; it also clears the server reference, so start()
 * can run again afterwards.
 */
package org.privelor.app.matside

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.utils.io.core.toByteArray
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.NetworkInterface
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.content
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial

/**
 * Owns the HTTP server's lifecycle through start() and close(); the TURN settings are constructor
 * inputs whose defaults come from environment variables or from companion helpers.
 */
class AndroidLocalVenueServer(
    private val bindHost: String = "0.0.0.0",
    private val port: Int = DEFAULT_PORT,
    private val dataRoot: File,
    private val configuredPublicOrigin: String = defaultConfiguredOrigin(),
    // Optional TURN relay list for peers, from PRIVELOR_TURN_URLS or GAME_ICE_SERVERS.
    private val turnUrls: List<String> = defaultTurnUrlList(),
    // Shared secret for per-peer time-limited TURN REST credentials (HMAC-SHA1).
    private val turnRestSecret: String = System.getenv("PRIVELOR_TURN_REST_SECRET").orEmpty(),
    // Whether TURN-backed joins default to relay-only.
    private val defaultTurnForceRelay: Boolean = true
) : AutoCloseable {
    // Authority identity: loaded once at construction from dataRoot and shared by
    // pairingAuthority and invitationGateway.
    private val authority = run {
        // The directory is created before the key is loaded, so on a first run a newly created key
        // has somewhere to be written.
        dataRoot.mkdirs()
        loadOrCreateAuthorityKey(dataRoot.toPath())
    }
    /**
     * The invitation gateway's origin provider always returns the fixed configuredPublicOrigin,
     * whereas most routes below build the origin from each request's headers.
     */
    private val service = AndroidVenueService(
        nodeName = "Open Mat Android Bare",
        counterPath = File(dataRoot, "counter.txt").toPath(),
        pairingAuthority = authority,
        invitationGateway = AuthorityInvitationGateway(
            venueService = this,
            venueIdentity = authority,
            publicOriginProvider = { configuredPublicOrigin },
        ),
    )
    /**
     * A null value means not started; start() uses it as its guard and close() resets it.
     */
    private var server: EmbeddedServer<*, *>? = null
    /**
     * Every access shown here is inside synchronized(activeWebRtcSessions), because the list is a
     * plain ArrayList.
     */
    private val activeWebRtcSessions = ArrayList<AndroidWebRtcSession>()

    // roomId -> live AndroidMatchState. Resumed from the on-disk match-state store on start.
    private val matchStates = ConcurrentHashMap<String, AndroidMatchState>()
    /**
     * Match states are persisted as files under dataRoot/matches and loaded back in start().
     */
    private val matchStateStore = MatchStateStore(File(dataRoot, "matches"))

    fun start() {
        // A repeated start() while a server is running does nothing.
        if (server != null) return
        // Any failure while loading becomes an empty map, so a damaged store never stops the
        // server from starting; it just starts with no resumed matches.
        val resumed = runCatching { matchStateStore.loadAll() }.getOrElse { emptyMap() }
        if (resumed.isNotEmpty()) {
            // putAll overwrites entries with the same roomId, so after close() and start() the
            // stored version replaces whatever was still in memory.
            matchStates.putAll(resumed)
        }
        server = embeddedServer(CIO, port = port, host = bindHost) {
            routing {
                get("/health") {
                    call.respondText("ok", ContentType.Text.Plain)
                }
                get("/attestation") {
                    call.respond(buildAttestation())
                }
                get("/matside-state.json") {
                    // The scheme comes from X-Forwarded-Proto, lowercased, and otherwise from the
                    // local port. For example, a direct hit on port 8443 gives "https", while port
                    // 8080 with no header gives "http".
                    val scheme = call.request.headers["X-Forwarded-Proto"]?.lowercase()
                        ?: if (call.request.local.localPort == 8443) "https" else "http"
                    val host = call.request.headers["Host"] ?: "privelor.local:$port"
                    // A missing runId query parameter is passed on as the empty string.
                    call.respond(service.matSideState(call.request.queryParameters["runId"].orEmpty(), "$scheme://$host"))
                }
                get("/venue-info.json") {
                    val scheme = call.request.headers["X-Forwarded-Proto"]?.lowercase()
                        ?: if (call.request.local.localPort == 8443) "https" else "http"
                    val host = call.request.headers["Host"] ?: "privelor.local:$port"
                    // Combines mat-side state, counter status and peer-independent ICE servers
                    // into one document; passing null means no peer-specific credentials are
                    // requested.
                    call.respond(
                        AndroidVenueRuntime(
                            matSideState = service.matSideState(call.request.queryParameters["runId"].orEmpty(), "$scheme://$host"),
                            counterStatus = service.counterStatus(),
                            iceServers = iceServersFor(null),
                        )
                    )
                }
                // ICE servers for the requesting peer, including TURN relay credentials.
                get("/ice.json") {
                    // Both headers are set because the body can carry per-peer TURN credentials
                    // that are only valid for a limited time.
                    call.response.header("Cache-Control", "no-store, no-cache")
                    call.response.header("X-Robots-Tag", "noindex, nofollow")
                    // The map is turned into a JSON string with a fresh Jackson mapper, and that
                    // string is sent rather than the map itself.
                    call.respond(
                        com.fasterxml.jackson.module.kotlin.jacksonObjectMapper().writeValueAsString(
                            mapOf("iceServers" to iceServersFor(call.parameters["peer"]))
                        )
                    )
                }

                // Range claims for accounts sharing one session; the venue arbitrates
                // so claims never collide.
                post("/claim") {
                    // The token can come from a path or query parameter, and a blank one is
                    // rejected with 400 before the body is read.
                    val token = call.parameters["token"].orEmpty()
                    if (token.isBlank()) {
                        call.respond(HttpStatusCode.BadRequest, mapOf("error" to "token required"))
                        return@post
                    }
                    // The body is optional. When it is blank, p is null and every field takes its
                    // default: owner and kind null, from, to and round -1, and mode "forever". An
                    // absent field in a non-blank body gets the same default.
                    val p = call.receiveText()
                        .takeIf(String::isNotBlank)
                        ?.let { com.fasterxml.jackson.module.kotlin.jacksonObjectMapper().readTree(it) }
                    val resp = service.claim(
                        token = token,
                        owner = p?.get("owner")?.asText(null),
                        from = p?.get("from")?.asLong(-1L) ?: -1L,
                        to = p?.get("to")?.asLong(-1L) ?: -1L,
                        round = p?.get("round")?.asInt(-1) ?: -1,
                        kind = p?.get("kind")?.asText(null),
                        mode = p?.get("mode")?.asText("forever") ?: "forever",
                    )
                    // A refused claim is answered with 409 Conflict, and the service's response
                    // object is still sent as the body.
                    call.respond(
                        if (resp.ok) HttpStatusCode.OK else HttpStatusCode.Conflict,
                        resp,
                    )
                }
                get("/claims") {
                    call.respond(service.claims(call.parameters["token"].orEmpty()))
                }
                get("/audit") {
                    // Always an empty body.
                    call.respondText("")
                }
                get("/peering-state") {
                    call.respond(
                        AndroidPeeringState(
                            sessionExists = service.matSideState().pairingRecord?.let { true } ?: false
                        )
                    )
                }
                post("/peering-state") {
                    // The posted state is deserialized and sent straight back in the response.
                    val incoming = call.receive<AndroidPeeringState>()
                    call.respond(incoming)
                }
                post("/pair/issue") {
                    // The service's ok flag picks 200 or 400, and the response object is the body
                    // either way.
                    val response = service.issuePairing(call.receive<AuthorityIssueRequest>())
                    call.respond(if (response.ok) HttpStatusCode.OK else HttpStatusCode.BadRequest, response)
                }
                post("/provision/accept") {
                    val response = service.acceptProvisioning(call.receive<ProvisioningAcceptRequest>())
                    call.respond(if (response.ok) HttpStatusCode.OK else HttpStatusCode.BadRequest, response)
                }
                get("/setup/qr.svg") {
                    // The QR code is built for the origin the client used to reach the server,
                    // derived in the same way as for the state routes.
                    val scheme = call.request.headers["X-Forwarded-Proto"]?.lowercase()
                        ?: if (call.request.local.localPort == 8443) "https" else "http"
                    val host = call.request.headers["Host"] ?: "privelor.local:$port"
                    call.respondText(
                        service.setupQrSvg("$scheme://$host"),
                        ContentType.Image.SVG
                    )
                }

                // ---- Match runner: resolve a QR marker → bound match (the "wire mat") ----
                post("/apltb1/resolve-mat") {
                    val p = call.receive<ResolveMatRequest>()
                    // Marker fields from the request are resolved together with the current ISO
                    // timestamp, and a not-ok result becomes 400.
                    val resp = MarkerResolution.resolve(
                        nonce = p.nonce,
                        observerId = p.observerId,
                        venuePublicKeyHex = p.venuePublicKeyHex,
                        matRoomId = p.matRoomId,
                        now = AndroidVenueMachine.nowIso(),
                    )
                    call.respond(
                        if (resp.ok) HttpStatusCode.OK else HttpStatusCode.BadRequest,
                        resp
                    )
                }

                // Activate one mat into several rooms. Only the owner or a request carrying a
                // privileged label ("admin"/"official"/"marshal") may do this.
                post("/apltb1/activate-mat") {
                    val p = call.receive<ActivateMatRequest>()
                    // Both the role and the authorization groups come only from the request
                    // headers.
                    val role = MatSideAccess.deriveRole(call.request.headers)
                    val groups = MatSideAccess.deriveAuthorizationGroups(call.request.headers)
                    // Access is granted to the owner role or to any one of the three group labels,
                    // so a single matching label is enough.
                    val authorized = role == MatSideRole.OWNER ||
                        "admin" in groups || "official" in groups || "marshal" in groups
                    if (!authorized) {
                        call.respond(
                            HttpStatusCode.Forbidden,
                            DemoEndpointEnvelope(ok = false, reason = "mat-side activation requires a bearer-authorized privileged label")
                        )
                        return@post
                    }
                    // Any Throwable thrown by activation, not only an exception, becomes a 400
                    // carrying its message, or a generic reason when the message is null.
                    val envelope = try {
                        DemoApplication.activateMatIntoRooms(
                            matRoomId = p.matRoomId,
                            createdByObserverId = ObserverId("observer.matside.activator.${AndroidVenueMachine.randomToken("op")}"),
                            pinHash = null,
                            nowIso = AndroidVenueMachine.nowIso(),
                            ttlMs = ACTIVATION_TTL_MS,
                            roomCount = p.roomCount,
                            publicOrigin = canonicalOrigin(),
                        )
                    } catch (failure: Throwable) {
                        call.respond(
                            HttpStatusCode.BadRequest,
                            DemoEndpointEnvelope(ok = false, reason = failure.message ?: "invalid activation request")
                        )
                        return@post
                    }
                    call.respond(envelope)
                }
            }
		
            // A second routing block adds more routes to the same application; paths stay distinct
            // from the first block except where the HTTP method differs.
            routing {
                get("/matside/start") {
					val scheme = call.request.headers["X-Forwarded-Proto"]?.lowercase()
						?: if (call.request.local.localPort == 8443) "https" else "http"
					val host = call.request.headers["Host"] ?: "privelor.local:$port"
					// The GET form takes runId and requestedBy from parameters; a missing runId is
					// passed as empty and a missing requestedBy as null.
					call.respond(service.startCurrentRun("$scheme://$host", call.parameters["runId"].orEmpty(), call.parameters["requestedBy"]))
				}
				get("/matside/state") {
					val scheme = call.request.headers["X-Forwarded-Proto"]?.lowercase()
						?: if (call.request.local.localPort == 8443) "https" else "http"
					val host = call.request.headers["Host"] ?: "privelor.local:$port"
					call.respond(service.matSideState(call.parameters["runId"].orEmpty(), "$scheme://$host"))
				}
				post("/matside/start") {
					val scheme = call.request.headers["X-Forwarded-Proto"]?.lowercase()
						?: if (call.request.local.localPort == 8443) "https" else "http"
					val host = call.request.headers["Host"] ?: "privelor.local:$port"
					// requestedBy is read from a JSON body; a blank body or a missing field gives
					// null.
					val requestedBy = call.receiveText().takeIf(String::isNotBlank)?.let {
						com.fasterxml.jackson.module.kotlin.jacksonObjectMapper().readTree(it).get("requestedBy")?.asText(null)
					}
					// No runId is passed here, so the service's default is used.
					val response = service.startCurrentRun("$scheme://$host", requestedBy = requestedBy)
					// The response is serialized by Jackson and labelled application/json
					// explicitly, while /api/matside/start hands the same object to respond.
					call.respondText(com.fasterxml.jackson.module.kotlin.jacksonObjectMapper().writeValueAsString(response), ContentType.Application.Json)
				}
				post("/api/matside/start") {
					val scheme = call.request.headers["X-Forwarded-Proto"]?.lowercase()
						?: if (call.request.local.localPort == 8443) "https" else "http"
					val host = call.request.headers["Host"] ?: "privelor.local:$port"
					val requestedBy = call.receiveText().takeIf(String::isNotBlank)?.let {
						com.fasterxml.jackson.module.kotlin.jacksonObjectMapper().readTree(it).get("requestedBy")?.asText(null)
					}
					call.respond(service.startCurrentRun("$scheme://$host", requestedBy = requestedBy))
				}
		
                // Per-room WebRTC signaling: a peer POSTs a WebRtcSignal and the venue
                // pushes it to the other connected peers of that room over an SSE stream.
                get("/matside/{roomCode}/signal-stream") {
					// A missing roomCode becomes the empty string, so such signals share the ""
					// room.
					val roomCode = call.parameters["roomCode"].orEmpty()
					// A peer id is required so that signals can be sent to this stream; without
					// one the request gets 400 before any stream opens.
					val peer = call.parameters["peer"]
						?: return@get call.respondText("missing peer", ContentType.Text.Plain, HttpStatusCode.BadRequest)
					call.respondTextWriter(ContentType.Text.EventStream) {
						// Each event is written as one SSE frame, "data: <json>" followed by a
						// blank line, and flushed at once so the peer gets it without delay.
						roomSignalHub.connect(roomCode, peer) { event ->
							write("data: ${serializeWebRtcSignal(event)}\n\n")
							flush()
						}
						// Keeps the response open, waking every 60 seconds, until the call's
						// coroutine is cancelled.
						while (coroutineContext.isActive) {
							delay(60_000)
						}
					}
				}
				post("/matside/{roomCode}/signal") {
					val roomCode = call.parameters["roomCode"].orEmpty()
					// A body that fails to deserialize gets 400 with ok=false.
					val signal = deserializeWebRtcSignal(call.receiveText())
						?: return@post call.respond(HttpStatusCode.BadRequest, mapOf("ok" to false, "reason" to "invalid signal"))
					call.respond(
						roomSignalHub.send(
							roomCode,
							WebRtcSignal(signal.from, signal.to, signal.type, signal.sdp?.takeIf(String::isNotBlank), signal.candidate?.takeIf(String::isNotBlank)),
						)
					)
				}

				// Match state: a peer publishes the game's state; readers get the current
				// snapshot and live updates over SSE.
				get("/matside/{roomCode}/match-stream") {
					val roomCode = call.parameters["roomCode"].orEmpty()
					call.respondTextWriter(ContentType.Text.EventStream) {
						// Subscribing before the snapshot is read means no update published
						// between the two steps is lost, though a client may see the same state
						// twice.
						matchStateHub.connect(roomCode) { state ->
							write("data: ${serializeMatchState(state)}\n\n")
							flush()
						}
						// A room that already has a state receives it at once as the first frame.
						val current = roomStates[roomCode]
						if (current != null) {
							write("data: ${serializeMatchState(current)}\n\n")
							flush()
						}
						while (coroutineContext.isActive) {
							delay(60_000)
						}
					}
				}
				post("/matside/{roomCode}/match-state") {
					val roomCode = call.parameters["roomCode"].orEmpty()
					val state = deserializeMatchState(call.receiveText())
						?: return@post call.respond(HttpStatusCode.BadRequest, mapOf("ok" to false, "reason" to "invalid match state"))
					// The reply echoes the posted revision, which may differ from the revision the
					// merge actually keeps.
					mergeMatchState(roomCode, state)
					call.respond(mapOf("ok" to true, "revision" to state.revision))
				}

                // Presence endpoints are accepted as no-ops.
                get("/presence-events.ndjson") { call.respondText("", ContentType.Text.Plain) }
                // Always answers ok with purged=true, whatever was posted.
                post("/presence-events") { call.respond(mapOf("ok" to true, "purged" to true)) }
            }
        }.also {
            // wait=false makes start() return once the engine is running instead of blocking the
            // caller.
            it.start(wait = false)
        }
    }

    override fun close() {
        // States are written to disk before the sessions and the server are shut down.
        matchStates.values.forEach { matchStateStore.persist(it) }
        synchronized(activeWebRtcSessions) {
            activeWebRtcSessions.forEach { it.close() }
            activeWebRtcSessions.clear()
        }
        // Allows 500 ms of grace for in-flight calls and gives up after 1000 ms.
        server?.stop(500, 1000)
        // Clearing the reference lets a later start() create a new server.
        server = null
    }

    companion object {
        // Serves bundled web assets: each app prefix maps to its own directory, everything else
        // to the bundle root. A file is only served if its canonical path stays inside its directory.
        private fun defaultDiskAssetLoader(
            officialsDir: File?,
            scorekeeperDir: File?,
            registerDir: File?,
            gameDir: File?,
            root: File?,
        ): (String) -> InputStream? = { name ->
            val candidate = name.removePrefix("/")
            when {
                // An app prefix matches either exactly or with a slash after it, and an empty
                // remainder serves index.html. For example, "/officials/" gives candidate
                // "officials/", rest "", and the file index.html.
                candidate == "officials" || candidate.startsWith("officials/") -> {
                    val rest = candidate.removePrefix("officials").removePrefix("/").ifEmpty { "index.html" }
                    // A file is served only if it exists as a regular file and its canonical path
                    // lies under the canonical app directory, so "officials/../x" resolves outside
                    // and yields null.
                    officialsDir?.let { dir ->
                        File(dir, rest)
                            .takeIf { it.isFile && it.canonicalFile.toPath().startsWith(dir.canonicalFile.toPath()) }
                    }?.inputStream()
                }
                candidate == "scorekeeper" || candidate.startsWith("scorekeeper/") -> {
                    val rest = candidate.removePrefix("scorekeeper").removePrefix("/").ifEmpty { "index.html" }
                    scorekeeperDir?.let { dir ->
                        File(dir, rest)
                            .takeIf { it.isFile && it.canonicalFile.toPath().startsWith(dir.canonicalFile.toPath()) }
                    }?.inputStream()
                }
                candidate == "register" || candidate.startsWith("register/") -> {
                    val rest = candidate.removePrefix("register").removePrefix("/").ifEmpty { "index.html" }
                    registerDir?.let { dir ->
                        File(dir, rest)
                            .takeIf { it.isFile && it.canonicalFile.toPath().startsWith(dir.canonicalFile.toPath()) }
                    }?.inputStream()
                }
                // The game app uses game.html as its index: "/game", "/game/" and
                // "/game/index.html" all map to game.html.
                candidate == "game" || candidate.startsWith("game/") -> {
                    val rest = candidate.removePrefix("game").removePrefix("/")
                        .let { if (it.isBlank() || it == "index.html") "game.html" else it }
                    gameDir?.let { dir ->
                        File(dir, rest)
                            .takeIf { it.isFile && it.canonicalFile.toPath().startsWith(dir.canonicalFile.toPath()) }
                    }?.inputStream()
                }
                else -> root?.let { dir ->
                    File(dir, candidate)
                        .takeIf { it.isFile && it.canonicalFile.toPath().startsWith(dir.canonicalFile.toPath()) }
                }?.inputStream()
            }
        }

        private val TURN_URL_REGEX = Regex(
            """^(stun|turn):[a-zA-Z0-9.\-\[\]:%]+(:\d{1,5})?(\?transport=(udp|tcp))?$""",
            RegexOption.IGNORE_CASE
        )

        /**
         * Network interface name prefixes for tunnels, container bridges and loopback, grouped as
         * not being LAN interfaces.
         */
        private val NON_LAN_IFACE_PREFIXES = listOf(
            "tun",    // VPN tunnel
            "ppp",    // VPN
            "ipsec",  // VPN
            "utun",   // macOS VPN tunnel
            "wg",     // WireGuard
            "tap",    // VPN TAP
            "veth",   // virtual ethernet (containers)
            "docker", // docker bridges
            "br-",    // docker bridge networks
            "virbr",  // libvirt
            "lo"      // loopback
        )
    }
}
