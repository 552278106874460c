package org.privelor.app.matside

import io.ktor.utils.io.core.toByteArray
import io.ktor.utils.io.core.use
import java.io.BufferedInputStream
import java.io.InputStream
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.SignedEvent

class AndroidLocalVenueServer(
    private val assetLoader: (String) -> InputStream?,
    private val deviceKeyPair: KeyPairMaterial,
) : AutoCloseable {
    private enum class OfficialsAuthOutcome { ALLOWED, UNAUTHORIZED, RATE_LIMITED }

    @Volatile private var mirrorReadOnly: Boolean = false
    @Volatile private var replicatedFromOrigin: String? = null
    @Volatile var signedProjection: String = ""
    @Volatile private var signedProjectionBytes: ByteArray = "{}".toByteArray(Charsets.UTF_8)
    @Volatile private var signedProjectionEtag: String = ""
    @Volatile private var body: JsonObject = JsonObject(emptyMap())
    private var tlsCertificateDer: ByteArray = ByteArray(0)
    private val running = AtomicBoolean(false)
    private val clients = CopyOnWriteArrayList<Socket>()
    /** One-slot outbox per SSE client, polled by that client's writer loop. */
    private val sseClients = java.util.concurrent.ConcurrentHashMap<Socket, ArrayBlockingQueue<String>>()
    private val sseQueues: ConcurrentHashMap.KeySetView<Channel<String>, Boolean> = ConcurrentHashMap.newKeySet()
    private val compactSseSignals: ConcurrentHashMap.KeySetView<Channel<Unit>, Boolean> = ConcurrentHashMap.newKeySet()
    private val compactSseSocketClients = ConcurrentHashMap<Socket, ArrayBlockingQueue<Unit>>()
    private val votes = LinkedHashMap<String, String>()
    private val backupKeys: MutableSet<String> = mutableSetOf()
    private val broker = VenueRoomBroker()

    private fun handleClient(socket: Socket, isTls: Boolean) {
        // Once a streaming response has begun, a failure closes the socket without an error body.
        var streamStarted = false
        try {
            socket.soTimeout = 10000
            socket.tcpNoDelay = true
            val input = BufferedInputStream(socket.getInputStream())
            val out = socket.getOutputStream()
            val requestLine = line(input) ?: return
            val parts = requestLine.split(*charArrayOf())
            require(parts.size == 3 && parts[2] == "HTTP/1.1")
            val method = parts[0]
            val uri = URI(parts[1])
            require(!uri.isAbsolute)
            val path = uri.path

            fun parameter(name: String): String? =
                uri.rawQuery?.split(*charArrayOf())?.firstOrNull { it.startsWith("$name=") }
                    ?.substringAfter('=')?.let { URLDecoder.decode(it, "UTF-8") }

            val headers = LinkedHashMap<String, String>()
            var headerBytes = 0
            while (true) {
                val headerLine = line(input) ?: error("Incomplete headers")
                if (headerLine.isEmpty()) break
                headerBytes += headerLine.length
                require(headerBytes <= 32768 && headers.size < 100)
                val colon = headerLine.indexOf(':')
                require(colon > 0)
                val name = headerLine.substring(0, colon).lowercase(Locale.ROOT)
                require(!headers.containsKey(name)) { "Duplicate header" }
                headers[name] = headerLine.substring(colon + 1).trim()
            }

            if (method == "GET" && path in listOf("/api/privelor-p2p", "/api/privelor-nostr")) {
                if (headers["upgrade"]?.lowercase(Locale.ROOT) == "websocket") {
                    serveTlsWebSocket(socket, input, out, headers, path.endsWith("nostr"))
                    return
                }
            }
            require(headers["transfer-encoding"] == null) { "Use Content-Length for request bodies" }
            val contentLength = headers["content-length"]?.toLongOrNull()
                ?: if (headers.containsKey("content-length")) error("Invalid length") else 0L
            require(contentLength in 0L..33554432L) { "Request too large" }
            val length = contentLength.toInt()
            val requestBody = input.readNBytes(length)
            require(requestBody.size == length)
            if (method == "OPTIONS") {
                respond(out, 204, "text/plain", ByteArray(0))
                return
            }

            val clientKey = resolveAuthClientKey(
                socket.inetAddress?.hostAddress,
                headers[""],
                headers["x-forwarded-for"],
            )

            if (method == "GET" && path == "/api/privelor-officials-auth") {
                val (status, payload) = officialsAuthPayload(
                    evaluateOfficialsAuth(headers["x-privelor-officials-password"], clientKey),
                )
                val retryAfter = if (status == 429) "Retry-After: 60\r\n" else ""
                respond(
                    out, status, "application/json; charset=utf-8", jsJson(payload).toByteArray(),
                    cacheControl = "no-store", extraHeaders = retryAfter,
                )
                return
            }
            if (method == "POST" && path == "/api/privelor-live-projection") {
                val outcome = evaluateOfficialsAuth(headers["x-privelor-officials-password"], clientKey)
                if (outcome != OfficialsAuthOutcome.ALLOWED) {
                    val (status, payload) = officialsAuthPayload(outcome)
                    val retryAfter = if (status == 429) "Retry-After: 60\r\n" else ""
                    respond(
                        out, status, "application/json; charset=utf-8", jsJson(payload).toByteArray(),
                        cacheControl = "no-store", extraHeaders = retryAfter,
                    )
                    return
                }
            }
            if (method == "GET" && path == "/api/privelor-live-events") {
                val mode = uri.rawQuery?.split(*charArrayOf())?.firstOrNull { it.startsWith("mode=") }
                    ?.substringAfter('=')?.let { URLDecoder.decode(it, "UTF-8") }
                if (mode == "compact") {
                    val since = uri.rawQuery?.split(*charArrayOf())?.firstOrNull { it.startsWith("since=") }
                        ?.substringAfter('=')?.let { URLDecoder.decode(it, "UTF-8") }
                    val cursor = headers["last-event-id"]?.trim()?.takeIf { it.isNotEmpty() }
                        ?: (since ?: "").trim()
                    val sinceSeq = cursor.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
                    val wake = ArrayBlockingQueue<Unit>(1)
                    compactSseSocketClients[socket] = wake
                    try {
                        val (initialSeq, initialTag, initialFrames) = compactSseInitialFrames(sinceSeq)
                        var lastSeq = initialSeq
                        var lastTag = initialTag
                        streamStarted = true
                        writeSocket(
                            socket, out,
                            "HTTP/1.1 200 OK\r\nContent-Type: text/event-stream; charset=utf-8\r\nCache-Control: no-cache\r\nX-Accel-Buffering: no\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n"
                                .toByteArray(),
                        )
                        for (frame in initialFrames) {
                            writeSocket(socket, out, frame)
                        }
                        while (running.get() && !socket.isClosed) {
                            wake.poll(15L, TimeUnit.SECONDS)
                            val (nextSeq, nextTag, nextFrames) = compactSseNextFrames(lastSeq, lastTag)
                            lastSeq = nextSeq
                            lastTag = nextTag
                            if (nextFrames.isEmpty()) {
                                writeSocket(socket, out, COMPACT_SSE_KEEPALIVE_BYTES)
                                continue
                            }
                            for (frame in nextFrames) {
                                writeSocket(socket, out, frame)
                            }
                        }
                    } finally {
                        compactSseSocketClients.remove(socket)
                    }
                    return
                }
                val outbox = ArrayBlockingQueue<String>(1)
                synchronized(this) {
                    outbox.offer(signedProjection)
                    sseClients[socket] = outbox
                }
                streamStarted = true
                writeSocket(
                    socket, out,
                    "HTTP/1.1 200 OK\r\nContent-Type: text/event-stream; charset=utf-8\r\nCache-Control: no-cache\r\nX-Accel-Buffering: no\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n"
                        .toByteArray(),
                )
                while (running.get() && !socket.isClosed) {
                    writeSocket(socket, out, sseFrame(outbox.poll(10L, TimeUnit.SECONDS)))
                }
                return
            }
            if (method == "POST" && path == "/api/privelor-replica") {
                respond(out, 200, "application/cbor", replicaRpc(requestBody))
                return
            }
            if (method == "GET" && path == "/api/privelor-replica-status") {
                respond(out, 200, "application/cbor", replicaStatus())
                return
            }
            if (method == "GET" && path == "/api/game/bootstrap") {
                jsonResponse(
                    out,
                    gameBootstrap(
                        requestOrigin(
                            if (isTls) "https" else "http",
                            if (isTls) boundHttpsPort else boundPort,
                            headers["host"],
                            headers["x-forwarded-proto"],
                            headers["x-forwarded-host"],
                        ),
                    ),
                )
                return
            }
            if (method == "GET" && path == "/api/game/state") {
                respond(out, 200, "application/cbor", gameState())
                return
            }
            if (method == "POST" && path == "/api/game/tap") {
                respond(out, 200, "application/cbor", acceptGameTap(requestBody))
                return
            }
            if (method == "POST" && path == "/api/game/telemetry") {
                jsonResponse(out, acceptGameTelemetry(requestBody))
                return
            }
            if (method == "GET" && path == "/api/game/stats") {
                jsonResponse(out, gameNetworkStats())
                return
            }
            if (method == "GET" && path == "/game/game-config.json") {
                jsonResponse(out, obj())
                return
            }
            if (method == "GET" && path == "/api/privelor-subtree") {
                val tournament = uri.rawQuery?.split(*charArrayOf())?.firstOrNull { it.startsWith("tournament=") }
                    ?.substringAfter('=')?.let { URLDecoder.decode(it, "UTF-8") }
                val bracket = uri.rawQuery?.split(*charArrayOf())?.firstOrNull { it.startsWith("bracket=") }
                    ?.substringAfter('=')?.let { URLDecoder.decode(it, "UTF-8") }
                val peer = uri.rawQuery?.split(*charArrayOf())?.firstOrNull { it.startsWith("peer=") }
                    ?.substringAfter('=')?.let { URLDecoder.decode(it, "UTF-8") }
                val count = parameter("count")?.toIntOrNull()?.coerceIn(1, 3) ?: 1
                val children = parameter("children")?.toIntOrNull()?.coerceIn(2, 10) ?: 10
                val current = (parameter("current") ?: "").split(',')
                    .filter { Regex("subtree:(?:b:)?[A-Za-z0-9_-]{1,100}").matches(it) }
                    .take(16)
                    .toSet()
                val roomIds = broker.spectatorParents(
                    tournamentId,
                    role == VenueServerRole.PRIMARY && tournament == tournamentId && tournamentId.isNotBlank(),
                    bracket,
                    peer,
                    count,
                    children,
                    current,
                )
                jsonResponse(
                    out,
                    if (roomIds.isNotEmpty()) {
                        obj(
                            "roomId" to roomIds.first(),
                            "roomIds" to JsonArray(roomIds.map { JsonPrimitive(it) }),
                        )
                    } else {
                        obj("error" to "No available spectator parent")
                    },
                    if (roomIds.isNotEmpty()) 200 else 503,
                )
                return
            }
            if (method == "GET" && path == "/api/privelor-registry") {
                jsonResponse(out, registryResponse())
                return
            }
            if (method == "POST" && path == "/api/privelor-registry") {
                jsonResponse(out, acceptRegistryJson(String(requestBody, Charsets.UTF_8)))
                return
            }
            if (method == "GET" && path == "/api/privelor-join-bootstrap") {
                val origin = requestOrigin(
                    if (isTls) "https" else "http",
                    if (isTls) boundHttpsPort else boundPort,
                    headers["host"],
                    headers["x-forwarded-proto"],
                    headers["x-forwarded-host"],
                )
                val mat = uri.rawQuery?.split(*charArrayOf())?.firstOrNull { it.startsWith("") }
                    ?.substringAfter("")?.toIntOrNull()?.takeIf { it in 1..20 }
                jsonResponse(out, joinBootstrap(origin, mat))
                return
            }
            if (method == "GET" && path == "/join") {
                val origin = requestOrigin(
                    if (isTls) "https" else "http",
                    if (isTls) boundHttpsPort else boundPort,
                    headers["host"],
                    headers["x-forwarded-proto"],
                    headers["x-forwarded-host"],
                )
                val mat = uri.rawQuery?.split(*charArrayOf())?.firstOrNull { it.startsWith("") }
                    ?.substringAfter("")?.toIntOrNull()?.takeIf { it in 1..20 }
                respond(out, 200, "text/html; charset=utf-8", renderJoinMatHtml(origin, mat).toByteArray())
                return
            }
            if (method == "GET" && path == "/privelor-venue-ca.crt") {
                respond(out, 200, "application/x-x509-ca-cert", tlsCertificateDer)
                return
            }
            if (method == "GET" && path == "/api/privelor-bracket-sync") {
                val bracket = uri.rawQuery?.split(*charArrayOf())?.firstOrNull { it.startsWith("bracket=") }
                    ?.substringAfter('=')?.let { URLDecoder.decode(it, "UTF-8") }
                respond(out, 200, "application/cbor", encodeBracketSyncCbor(bracket ?: ""))
                return
            }
            if (method in listOf("GET", "HEAD") && path == "/api/privelor-live-projection") {
                val (bytes, etag) = synchronized(this) { signedProjectionBytes to signedProjectionEtag }
                if (ifNoneMatchSatisfied(headers["if-none-match"], etag)) {
                    respond(out, 304, "application/json; charset=utf-8", ByteArray(0), etag)
                    return
                }
                respond(
                    out, 200, "application/json; charset=utf-8",
                    if (method == "HEAD") ByteArray(0) else bytes, etag,
                )
                return
            }
            if (method == "GET" && path == "/api/privelor-backup-sync") {
                synchronized(this) {
                    respond(out, 200, "application/json", signedProjectionBytes)
                }
                return
            }
            if (method == "POST" && path == "/api/privelor-live-projection") {
                synchronized(this) {
                    jsonResponse(out, acceptOfficialProjectionUpdate(String(requestBody, Charsets.UTF_8)))
                }
                return
            }
            if (method == "POST" && path == "/api/privelor-backup-sync") {
                synchronized(this) {
                    respond(out, 200, "application/cbor", backupReply(requestBody))
                }
                return
            }
            if (method == "POST" && path == "/api/privelor-ow-vote") {
                synchronized(this) {
                    require(role == VenueServerRole.PRIMARY && !mirrorReadOnly)
                    val vote = parse(String(requestBody, Charsets.UTF_8))
                    val voterId = string(vote, "voterId")
                    val athleteId = string(vote, "athleteId")
                    require(
                        string(vote, "tournamentId") == tournamentId &&
                            voterId.length in 1..128 &&
                            athleteId.length in 1..128 &&
                            array(body, "athletes").any { string(it.jsonObject, "athlete_id") == athleteId },
                    ) { "Invalid tournament, voter or athlete" }
                    if (votes[voterId] != athleteId) {
                        votes[voterId] = athleteId
                        publish()
                    }
                    jsonResponse(
                        out,
                        obj("" to true, "result" to "APPLIED", "envelope" to parse(signedProjection)),
                    )
                }
                return
            }
            if (method == "GET" && path == "/api/privelor-self-registrations") {
                val tournament = uri.rawQuery?.split(*charArrayOf())?.firstOrNull { it.startsWith("tournament=") }
                    ?.substringAfter('=')?.let { URLDecoder.decode(it, "UTF-8") }
                jsonResponse(out, listSelfRegistrationsJson((tournament ?: "").trim()))
                return
            }
            if (method == "POST" && path == "/api/privelor-self-register") {
                require(requestBody.size <= 8192) { "Self-registration payload too large" }
                val payload = String(requestBody, Charsets.UTF_8)
                if (isSelfRegistrationDispositionPayload(payload)) {
                    val outcome = evaluateOfficialsAuth(headers["x-privelor-officials-password"], clientKey)
                    if (outcome != OfficialsAuthOutcome.ALLOWED) {
                        val (status, authPayload) = officialsAuthPayload(outcome)
                        val retryAfter = if (status == 429) "Retry-After: 60\r\n" else ""
                        respond(
                            out, status, "application/json; charset=utf-8", jsJson(authPayload).toByteArray(),
                            cacheControl = "no-store", extraHeaders = retryAfter,
                        )
                        return
                    }
                }
                jsonResponse(out, acceptSelfRegistrationJson(payload))
                return
            }
            if (method == "POST" && path == "/api/privelor-scorekeeper-event") {
                synchronized(this) {
                    val event = SignedEvent.decodeWireCbor(requestBody).getOrThrow()
                    val outcome = synchronized(this) { submitScoreEvents(listOf(event)) }
                    jsonResponse(
                        out,
                        obj(
                            "" to true,
                            "result" to obj(
                                "outcome" to outcome,
                                "eventIdHex" to DomainCrypto.toHex(event.eventId),
                                "matchId" to event.matchId,
                            ),
                            "envelope" to parse(signedProjection),
                        ),
                    )
                }
                return
            }
            if (method == "POST" && path in listOf("/venue", "/matside")) {
                synchronized(this) {
                    respond(out, 200, "application/cbor", handleMatsideRequest(requestBody))
                }
                return
            }
            if (method == "GET" && path == "/api/privelor-server-status") {
                val lanIp = discoverLanIpv4()
                val status = synchronized(this) {
                    obj(
                        "" to true,
                        "engine" to "",
                        "role" to effectiveRoleName,
                        "" to "http://$lanIp:$boundPort",
                        "lanHttpsUrl" to "https://$lanIp:$boundHttpsPort",
                        "tournamentId" to tournamentId,
                        "publisherPubkeyHex" to publisherPubkeyHex,
                        "devicePubkeyHex" to DomainCrypto.toHex(deviceKeyPair.publicKey),
                        "pinnedPrimaryPubkeyHex" to pinnedPrimaryHex,
                        "pairedBackupCount" to backupKeys.size,
                        "snapshotEpoch" to snapshotEpoch,
                        "connectedSseClients" to sseClients.size + sseQueues.size +
                            compactSseSignals.size + compactSseSocketClients.size,
                        "compactSseClients" to compactSseSignals.size + compactSseSocketClients.size,
                        "replicatedFromOrigin" to replicatedFromOrigin,
                        "officialsAuthRequired" to officialsAuthRequired,
                        "playersHtmlDeployed" to (assetLoader("index.html")?.use { true } ?: false),
                        "officialsHtmlDeployed" to (assetLoader("officials/index.html")?.use { true } ?: false),
                        "scorekeeperHtmlDeployed" to (assetLoader("scorekeeper/index.html")?.use { true } ?: false),
                        "registerHtmlDeployed" to (assetLoader("register/index.html")?.use { true } ?: false),
                    )
                }
                jsonResponse(out, status)
                return
            }
            if (!path.startsWith("/api/") && path !in listOf("/venue", "/matside")) {
                if (method != "GET" && method != "HEAD") {
                    respond(out, 405, "text/plain", "Method Not Allowed".toByteArray())
                    return
                }
                serveAsset(out, path, method == "HEAD")
                return
            }
            respond(out, 404, "text/plain", "Not Found".toByteArray())
        } catch (e: Exception) {
            if (!streamStarted) {
                runCatching {
                    jsonResponse(
                        socket.getOutputStream(),
                        obj("" to false, "error" to (e.message ?: "Bad request")),
                        400,
                    )
                }
            }
        } finally {
            compactSseSocketClients.remove(socket)
            sseClients.remove(socket)
            clients.remove(socket)
            runCatching { socket.close() }
        }
    }
}
