package org.privelor.app.matside

import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.response.ApplicationSendPipeline
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.SignedEvent

class AndroidLocalVenueServer : AutoCloseable {
    internal lateinit var assetLoader: (String) -> InputStream?
    @Volatile private var authorityKeyPair: KeyPairMaterial? = null
    @Volatile var signedProjection: String? = null
    @Volatile var body: JsonObject? = null
    private lateinit var executor: ExecutorService
    private lateinit var socketTimers: ScheduledThreadPoolExecutor
    private lateinit var events: List<SignedEvent>
    internal lateinit var broker: VenueRoomBroker

    var compactPublicationError: String? = null
        private set

    private var compactProjection: String? = null
    private lateinit var compactPacketCache: Map<String, VenueBracketPacket>

    private fun clientParam(uri: URI, name: String): String? =
        uri.rawQuery
            ?.split(*charArrayOf())
            ?.firstOrNull { it.startsWith("$name=") }
            ?.substringAfter('=')
            ?.let { URLDecoder.decode(it, "UTF-8") }

    fun sseFrame(projection: String?): ByteArray =
        if (projection != null) "data: $projection\n\n".toByteArray() else ": keepalive\n\n".toByteArray()

    private fun writeSocket(socket: Socket, output: OutputStream, bytes: ByteArray) {
        val timeout = socketTimers.schedule({ runCatching { socket.close() } }, 20, TimeUnit.SECONDS)
        try {
            output.write(bytes)
            output.flush()
        } finally {
            timeout.cancel(false)
        }
    }

    private fun serveTlsWebSocket(
        acceptedSocket: Socket,
        sourceInput: InputStream,
        sourceOutput: OutputStream,
        headers: Map<String, String>,
        nostr: Boolean
    ) {
        val queue = ArrayBlockingQueue<ByteArray>(512)
        val bytes = AtomicLong()
        // Hands a frame to the writer thread; fails once the peer falls too far behind.
        fun enqueue(data: ByteArray) {
            if (bytes.addAndGet(data.size.toLong()) > 8L * 1024 * 1024 || acceptedSocket.isClosed || !queue.offer(data)) {
                throw IllegalStateException("Slow peer")
            }
        }
        val output = object : OutputStream() {
            override fun write(byte: Int) = enqueue(byteArrayOf(byte.toByte()))
            override fun write(buffer: ByteArray, offset: Int, length: Int) = enqueue(buffer.copyOfRange(offset, offset + length))
            override fun flush() = Unit
            override fun close() { queue.offer(ByteArray(0)); acceptedSocket.close() }
        }
        val timedInput = object : InputStream() {
            override fun read(): Int {
                val single = ByteArray(1)
                return if (read(single, 0, 1) < 0) -1 else single[0].toInt() and 0xff
            }
            override fun read(data: ByteArray?, offset: Int, length: Int): Int {
                val timeout = socketTimers.schedule({ runCatching { acceptedSocket.close() } }, 45, TimeUnit.SECONDS)
                return try { sourceInput.read(data, offset, length) } finally { timeout.cancel(false) }
            }
        }
        val writer = executor.submit {
            try {
                while (!acceptedSocket.isClosed) {
                    val data = queue.take()
                    if (data.isEmpty()) return@submit
                    writeSocket(acceptedSocket, sourceOutput, data)
                    bytes.addAndGet(-data.size.toLong())
                }
            } catch (_: Exception) {
                runCatching { acceptedSocket.close() }
            }
        }
        // Empty WebSocket ping frame every 10 seconds.
        val ping = socketTimers.scheduleWithFixedDelay({
            runCatching { enqueue(byteArrayOf(0x89.toByte(), 0)) }.onFailure { runCatching { acceptedSocket.close() } }
        }, 10, 10, TimeUnit.SECONDS)
        try {
            serveVenueWebSocket(acceptedSocket, timedInput, output, headers, nostr, broker)
            ping.cancel(false)
            if (queue.offer(ByteArray(0))) runCatching { writer.get(1, TimeUnit.SECONDS) }
        } catch (_: IOException) {
        } finally {
            ping.cancel(false)
            writer.cancel(true)
        }
    }

    private fun configureKtorRouting(application: Application) {
        application.install(WebSockets) {
            maxFrameSize = 4_194_304
            pingPeriodMillis = 10_000
            timeoutMillis = 20_000
        }
        application.sendPipeline.intercept(ApplicationSendPipeline.After) {
            call.response.headers.append("X-Content-Type-Options", "nosniff")
        }
        application.routing {
            listOf("/api/privelor-nostr", "/api/privelor-p2p").forEach { path ->
                webSocket(path) {
                    serveKtorVenueWebSocket(this, path == "/api/privelor-nostr", broker)
                }
            }
        }
        application.intercept(ApplicationCallPipeline.Call) {
            handleKtorCall(call)
        }
    }

    private fun serveAsset(output: OutputStream, requestPath: String, headOnly: Boolean) {
        require(!requestPath.contains('\\') && requestPath.split(*charArrayOf()).none { segment -> segment == ".." || segment == "." } && !requestPath.contains('\u0000'))
        val path = when (requestPath) {
            "/", "/players", "/players/" -> "index.html"
            "/game", "/game/" -> "game/index.html"
            "/officials", "/officials/" -> "officials/index.html"
            "/register", "/register/" -> "register/index.html"
            "/scorekeeper", "/scorekeeper/" -> "scorekeeper/index.html"
            else -> requestPath.removePrefix("/")
        }
        val stream = assetLoader(path)
        if (stream == null) {
            if (path.startsWith("officials/assets/index-") && path.endsWith("")) return respond(output, 200, "text/javascript; charset=utf-8", if (headOnly) ByteArray(0) else LEGACY_SW_RECOVERY_JS)
            return respond(output, 404, "text/plain", "Asset not found".toByteArray())
        }
        val type = when (path.substringAfterLast('.', "").lowercase()) { "html" -> "text/html; charset=utf-8"; "js", "mjs" -> "text/javascript; charset=utf-8"; "css" -> "text/css; charset=utf-8"; "json", "map" -> "application/json"; "webmanifest" -> "application/manifest+json"; "svg" -> "image/svg+xml"; "png" -> "image/png"; "ico" -> "image/x-icon"; "wasm" -> "application/wasm"; "woff2" -> "font/woff2"; "csv" -> "text/csv; charset=utf-8"; else -> "application/octet-stream" }
        stream.use { input ->
            output.write(("HTTP/1.1 200 OK\r\nContent-Type: $type\r\nTransfer-Encoding: chunked\r\nCache-Control: no-cache\r\nX-Content-Type-Options: nosniff\r\nConnection: close\r\n\r\n").toByteArray())
            if (!headOnly) {
                val buffer = ByteArray(65536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read > 0) {
                        output.write("${read.toString(16)}\r\n".toByteArray())
                        output.write(buffer, 0, read)
                        output.write("\r\n".toByteArray())
                    }
                }
                output.write("0\r\n\r\n".toByteArray())
            }
            output.flush()
        }
    }

    @Synchronized
    internal fun currentBracketPackets(): List<VenueBracketPacket> {
        require(role == VenueServerRole.PRIMARY) { "Only the current authority signs compact public state" }
        if (compactProjection == signedProjection && compactPacketCache.isNotEmpty()) return compactPacketCache.values.toList()
        val packets = bracketPublication(body, authorityKeyPair, rules.rulesHash(), events, compactPacketCache)
        compactPacketCache = packets.associateBy { "${it.topic}:${it.bracketId}:${it.itemId}" }
        compactProjection = signedProjection
        return packets
    }

    private fun compactTopicOrder(topic: String) = when (topic) {
        "tournament-summary" -> 0
        "bracket-state" -> 1
        "mat-board" -> 2
        "bout-update" -> 3
        "mat-update" -> 4
        else -> 5
    }

    private fun encodeCompactPacketsJson(sequence: Long, tournamentId: String, tournamentHash: String, packets: List<VenueBracketPacket>): String {
        val encoder = Base64.getEncoder()
        return jsJson(obj(
            "seq" to sequence,
            "tournamentId" to tournamentId,
            "sha256" to tournamentHash,
            "packets" to JsonArray(
                packets
                    .sortedWith(compareBy<VenueBracketPacket>({ compactTopicOrder(it.topic) }, { it.bracketId }, { it.itemId }))
                    .map { packet ->
                        obj(
                            "topic" to packet.topic,
                            "" to encoder.encodeToString(packet.bytes)
                        )
                    }
            )
        ))
    }

    private fun encodeCompactSyncJson(sequence: Long, tournamentId: String, tournamentHash: String) = jsJson(obj(
        "seq" to sequence,
        "tournamentId" to tournamentId,
        "sha256" to tournamentHash
    ))

    private fun formatNamedSseFrame(seq: Long, eventName: String, dataJson: String) =
        "$seq\nevent: $eventName\ndata: $dataJson\n\n".toByteArray()

}
