/*
 * Keeps one WebSocket session to a venue room broker over pinned TLS, joins the room with a signed
 * join frame, and carries request/response RPCs to the peer chosen as the room's authority.
 * Construction queues connect on a single-thread executor; onOpen sends the join, onMessage
 * handles membership lists, RPC results and inbound ping/status calls, and every error path goes
 * through fail, which clears session state, fails pending calls and schedules a connect to the
 * next candidate broker. The socket field marks the live attempt, so callbacks and timers from an
 * older socket are dropped by identity checks. Callers use awaitReady and request; close stops
 * reconnects and shuts the client down.
 */
package org.privelor.feature.p2p

import java.net.URI
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.privelor.app.matside.TournamentConnection
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.PinnedVenueTls

class MatsideRoomConnection(
    endpoint: String, private val tournament: String, private val device: KeyPairMaterial,
    private val certificate: DelegatedCertificate, private val node: MatsideP2pNode,
    rootPublicKey: ByteArray, private val candidateBrokers: () -> List<String> = { emptyList() },
    private val authorizedPeerKeys: () -> List<ByteArray> = { emptyList() }
) : AutoCloseable {
    private val tls = PinnedVenueTls(rootPublicKey, authorizedPeerKeys)
    // A zero read timeout disables read timeouts, so a dead link is found through the 5-second
    // pings, which OkHttp reports through onFailure.
    private val client = OkHttpClient.Builder()
        .sslSocketFactory(tls.socketFactory, tls.trustManager)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(5, TimeUnit.SECONDS)
        .build()

    @Volatile
    private var ready = CompletableFuture<Unit>()

    @Volatile
    private var closed = false

    @Volatile
    private var socket: WebSocket? = null

    @Volatile
    private var connected = false

    @Volatile
    private var authority: String? = null

    @Volatile
    var reconnectCount = 0
        private set

    @Volatile
    var rpcReceipts = 0L
        private set

    @Volatile
    var framesReceived = 0L
        private set

    @Volatile
    var activeBroker = ""
        private set

    // Read and advanced only inside connect, which runs on the single reconnect thread.
    private var candidateIndex = 0
    private val reconnect = Executors.newSingleThreadScheduledExecutor { Thread(it, "privelor-room-reconnect").apply { isDaemon = true } }
    private val initialBroker: String = run { val uri = URI(endpoint); URI(if (uri.scheme == "https") "wss" else "ws", null, uri.host, uri.port, "/api/privelor-p2p", null, null).toString() }
    // RPC id to waiting caller; completed by rpc-result frames and failed in bulk by fail or
    // close.
    private val pending = ConcurrentHashMap<String, CompletableFuture<ByteArray>>()
    private val roomId = node.roomId

    val isConnected get() = connected && !closed

    init {
        // Connects and timers share this one thread, so connection attempts never run
        // concurrently.
        reconnect.execute { connect() }
    }

    private fun encode(value: CborValue) = DeterministicCbor.encode(value, 4_194_304).getOrThrow()
    private fun decode(bytes: ByteArray) = DeterministicCbor.decode(bytes, 4_194_304).getOrThrow()
    // A missing or non-text field throws a ClassCastException, which onMessage treats as an
    // invalid frame.
    private fun CborValue.field(key: String) = (find(key) as CborValue.TextValue).value
    private fun send(entries: List<Pair<String, CborValue>>) {
        // A null socket gives null, which is not true, so a missing socket also throws, as does a
        // send that OkHttp refuses.
        if (closed || socket?.send(encode(CborValue.makeMap(entries)).toByteString()) != true) throw IllegalStateException("Room socket unavailable")
    }

    private fun connect() {
        if (closed) return
        // Loopback candidates are only accepted when the initial broker is itself loopback.
        val initialLocal = runCatching { URI(initialBroker).host.orEmpty() }.getOrDefault("") in listOf("127.0.0.1", "localhost", "[::1]")
        // The initial broker stays first and duplicates are dropped; a URL passes only with scheme
        // ws or wss, no user info and the exact broker path, and plain ws is kept under a wss
        // initial broker only for loopback or private LAN hosts.
        val brokers = (listOf(initialBroker) + candidateBrokers().filter { initialLocal || runCatching { URI(it).host !in listOf("127.0.0.1", "localhost", "[::1]") }.getOrElse { false } })
            .distinct().filter { runCatching { val uri = URI(it); uri.scheme in listOf("ws", "wss") && (uri.scheme == "wss" || !initialBroker.startsWith("wss:") || uri.host in listOf("127.0.0.1", "localhost", "[::1]") || TournamentConnection.isPrivateLanIp(uri.host)) && uri.userInfo == null && uri.path == "/api/privelor-p2p" }.getOrElse { false } }
        // Each attempt moves one place through the list: with three brokers, attempts 0, 1, 2, 3
        // use indices 0, 1, 2, 0.
        activeBroker = brokers[candidateIndex++ % brokers.size]
        val next = client.newWebSocket(Request.Builder().url(activeBroker).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The certificate is re-encoded as its canonical body map plus root_signature, and
                // each join carries the current time and 32 fresh random bytes.
                val unsigned = listOf("type" to CborValue.makeText("join"), "tournament_id" to CborValue.makeText(tournament), "room_id" to CborValue.makeText(roomId), "peer_id" to CborValue.makeText(node.nodeId), "trystero_id" to CborValue.makeText(""), "public_key" to CborValue.makeBytes(device.publicKey), "certificate" to CborValue.makeBytes(encode(CborValue.makeMap((decode(certificate.toCanonicalBody().getOrThrow()) as CborValue.MapValue).entries + ("root_signature" to CborValue.makeBytes(certificate.rootSignature))))), "timestamp_ms" to CborValue.makeUInt(System.currentTimeMillis()), "nonce" to CborValue.makeBytes(ByteArray(32).also { SecureRandom().nextBytes(it) }))
                // The signature covers the deterministic encoding of the unsigned fields under the
                // "PriveLor:control:v1" domain, and is then added as one more map entry.
                webSocket.send(encode(CborValue.makeMap(unsigned + ("signature" to CborValue.makeBytes(DomainCrypto.signDomainBytes("PriveLor:control:v1", encode(CborValue.makeMap(unsigned)), device.privateKey))))).toByteString())
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Frames from a socket that is no longer current are ignored.
                if (closed || socket !== webSocket) return
                framesReceived++
                try {
                    val message = decode(bytes.toByteArray())
                    when (message.field("type")) {
                        "joined", "members" -> {
                            val members = (message.find("members") as CborValue.ArrayValue).elements
                            val peerIds = members.map { it.field("peer_id") }.toSet()
                            // A list with more peers than the room limit, or one that leaves out
                            // this node, fails the require and closes the socket with 1008.
                            require(peerIds.size <= MatsideP2pNode.MAX_MAT_ROOM_PEERS && peerIds.contains(node.nodeId))
                            node.replaceLivePeers(peerIds - node.nodeId)
                            // Prefer the venue, then a primary peer, then any other official peer.
                            authority = if (peerIds.contains("official-venue")) "official-venue"
                            else {
                                val selected = members.firstOrNull { it.field("peer_id") != node.nodeId && (it.find("role") as? CborValue.TextValue)?.value == "primary" }
                                selected?.field("peer_id") ?: peerIds.firstOrNull { it != node.nodeId && it.startsWith("official-") }
                            }
                            // Only "joined" admits the session; later "members" frames just
                            // refresh the peer set and the authority.
                            if (message.field("type") == "joined") { connected = true; ready.complete(Unit) }
                        }
                        "rpc-result" -> pending.remove(message.field("id"))?.let {
                            if ((message.find("ok") as CborValue.BoolValue).value) {
                                rpcReceipts++
                                it.complete((message.find("payload") as CborValue.BytesValue).bytes)
                            }
                            else it.completeExceptionally(IllegalStateException(message.field("error")))
                        }
                        "rpc" -> {
                            // Only ping and status are served; the request payload is echoed back,
                            // or empty bytes when it has none.
                            require(message.field("operation") == "ping" || message.field("operation") == "status")
                            send(listOf("type" to CborValue.makeText("rpc-result"), "to" to CborValue.makeText(message.field("from")), "id" to CborValue.makeText(message.field("id")), "ok" to CborValue.makeBool(true), "payload" to (message.find("payload") ?: CborValue.makeBytes(ByteArray(0)))))
                        }
                        "error" -> throw IllegalStateException(message.field("error"))
                    }
                } catch (error: Exception) { fail(webSocket, error); webSocket.close(1008, "Invalid room message") }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = fail(webSocket, t)
            // Answers the broker's close handshake before treating the session as lost.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason); fail(webSocket, IllegalStateException("Room closing: $code")) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = fail(webSocket, IllegalStateException("Room closed: $code $reason"))
        })
        socket = next
        // Captured so the timer acts only if this same attempt is still current.
        val attempt = socket
        // Six seconds after dialing, an attempt still not admitted is cancelled and fails into the
        // next broker.
        reconnect.schedule({ if (!connected && !closed && socket === attempt && attempt != null) { attempt.cancel(); fail(attempt, IllegalStateException("Room admission timed out")) } }, 6, TimeUnit.SECONDS)
    }

    // Synchronized with the identity check so that when several callbacks and timeouts report one
    // socket, only the first clears state and schedules a reconnect.
    @Synchronized
    private fun fail(failed: WebSocket, error: Throwable) {
        if (closed || socket !== failed) return
        socket = null; connected = false; authority = null
        node.replaceLivePeers(emptySet())
        pending.values.forEach { it.completeExceptionally(error) }
        pending.clear()
        reconnectCount++
        reconnect.schedule({ connect() }, 500, TimeUnit.MILLISECONDS)
    }

    // Polls every 20 ms and gives up early once closed; at the deadline it throws unless the
    // session is admitted.
    fun awaitReady(timeoutMs: Long = 15_000) {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        while (!isConnected && !closed && System.nanoTime() < deadline) Thread.sleep(20)
        if (!isConnected) throw IllegalStateException("No admitted venue broker available")
    }

    // Blocks until the room is joined, then sends one "matside" RPC to the authority and waits up
    // to 3.5 seconds for its payload; a remote error comes back as the future's exception.
    fun request(payload: ByteArray): ByteArray {
        awaitReady()
        val peer = authority ?: throw IllegalStateException("Head table is not in $roomId")
        val id = UUID.randomUUID().toString()
        val future = CompletableFuture<ByteArray>()
        pending[id] = future
        // Kept so a timeout tears down the socket this call used, not one opened since.
        val current = socket
        try {
            send(listOf("type" to CborValue.makeText("rpc"), "id" to CborValue.makeText(id), "to" to CborValue.makeText(peer), "operation" to CborValue.makeText("matside"), "payload" to CborValue.makeBytes(payload)))
            return future.get(3_500, TimeUnit.MILLISECONDS)
        } catch (error: TimeoutException) {
            // A timeout is treated as a broken link: the socket is cancelled and fail schedules a
            // reconnect.
            current?.cancel()
            current?.let { fail(it, error) }
            throw error
        } finally { pending.remove(id) }
    }

    override fun close() {
        // Setting closed first makes fail, onMessage and scheduled connects ignore the callbacks
        // that the shutdown below triggers.
        closed = true; connected = false; authority = null
        node.replaceLivePeers(emptySet())
        pending.values.forEach { it.completeExceptionally(IllegalStateException("Room stopped")) }
        pending.clear()
        // shutdownNow drops queued reconnects and admission timers.
        reconnect.shutdownNow()
        socket?.close(1000, "Session changed")
        socket = null
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }
}
