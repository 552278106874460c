package org.privelor.app.matside

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutionException
import kotlin.text.Regex
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial

class AndroidLocalVenueServer(
    publisherKeyPair: KeyPairMaterial,
    internal val broker: VenueRoomBroker,
) : AutoCloseable {
    @Volatile private var mirrorReadOnly: Boolean = false
    private var tapGame: TapGameAuthority? = null
    @Volatile private var publicOrigin: String = ""

    // TURN/STUN tuple. `turnUrls` holds `stun:` / `stuns:` / `turn:` /
    // `turns:` URIs. `turnSecret` is the shared secret; when set, ephemeral
    // credentials are minted for the TURN URLs.
    @Volatile private var turnUrls: List<String> = emptyList()
    @Volatile private var turnSecret: String = ""
    /**
     * The default TTL is 86400 seconds, one day.
     */
    @Volatile private var turnTtlSeconds: Int = 24 * 60 * 60

    /**
     * Only newly created authorities use this key. An existing authority keeps its key until the
     * session changes.
     */
    @Volatile private var authorityKeyPair: KeyPairMaterial = publisherKeyPair
    private val pendingTapRequests = ConcurrentLinkedQueue<PendingTapRequest>()
    // Telemetry reports the host has accepted from the Tap Battle
    // controller. Keyed by the controller's pubkey hex so a re-fire
    // replaces the prior report cleanly (UPSERT-style), but we cap the
    // map so a misbehaving client can't OOM the host.
    private val gameTelemetry: LinkedHashMap<String, Pair<Long, CborValue>> = linkedMapOf()

    /**
     * Queued tap request. Tap requests are queued onto [pendingTapRequests]
     * and drained in batches under the server monitor; the result is
     * signalled back through [done].
     */
    private class PendingTapRequest(val bytes: ByteArray) {
        val done: CompletableFuture<ByteArray> = CompletableFuture()
        var receipt: ByteArray? = null
        var error: Throwable? = null
    }

    private fun currentTapGame(): TapGameAuthority {
        require(role == VenueServerRole.PRIMARY && tournamentId.isNotBlank()) {
            "Primary Officials phone required"
        }
        val sessLocal = "game:$tournamentId"
        // The session is derived from `tournamentId`. Changing tournaments replaces the authority,
        // so the old scores are dropped.
        if (tapGame?.session != sessLocal) {
            // Callers hold the server monitor (acceptGameTap applies taps
            // inside a synchronized block), so construction here is not
            // guarded separately.
            tapGame = TapGameAuthority(sessLocal, authorityKeyPair, venueTimeMs())
        }
        // Safe because `tapGame` was just assigned or already matched, and callers hold the
        // monitor.
        return tapGame!!
    }

    @Synchronized
    fun gameScores(): LongArray = tapGame?.takeIf { it.session == "game:$tournamentId" }?.scores?.copyOf() ?: longArrayOf(0, 0)

    @Synchronized
    fun gameState(): ByteArray = currentTapGame().state(venueTimeMs())

    /**
     * Accept a signed tap from an admitted player.
     *
     * The request is queued on a [ConcurrentLinkedQueue] and waits on a
     * [CompletableFuture]. Whichever thread enters the monitor first drains
     * the whole queue and applies it as one batch, completing every queued
     * request's future. Only the state mutation and persistence happen
     * under the lock.
     */
    fun acceptGameTap(bytes: ByteArray): ByteArray {
        // A read-only backup is rejected before the request is queued, so nothing is left in the
        // queue.
        require(!mirrorReadOnly) { "Backup is read-only" }
        val req = PendingTapRequest(bytes)
        pendingTapRequests.add(req)
        synchronized(this) {
            // Another thread may already have drained and completed this request before we got the
            // monitor. In that case `get()` below returns at once.
            if (req.done.isDone) return@synchronized
            // Drain the entire queue under the monitor. Anything
            // queued by peer threads while this lock is held will be
            // applied in the same batch; their CompletableFutures
            // resolve as we walk the local list.
            val batch = ArrayList<PendingTapRequest>()
            while (true) {
                val next = pendingTapRequests.poll() ?: break
                batch += next
            }
            if (batch.isEmpty()) return@synchronized
            try {
                val auth = currentTapGame()
                // This holds a tap count, not a time. Comparing it after the loop means a batch
                // where every tap is rejected never calls `persist()`.
                val beforeMs = auth.acceptedTaps
                for (req in batch) {
                    try {
                        // Each tap is caught on its own, so one rejected tap fails only its own
                        // caller and the rest of the batch still applies.
                        req.receipt = auth.accept(req.bytes, venueTimeMs())
                    } catch (e: Throwable) {
                        req.error = e
                    }
                }
                // Persist once per batch, and only when at least one
                // tap actually changed authority state.
                if (auth.acceptedTaps != beforeMs) persist()
                for (req in batch) {
                    val error = req.error
                    if (error != null) {
                        req.done.completeExceptionally(error)
                        continue
                    }
                    // `receipt` is always set when `error` is null, because `accept` either
                    // returned or threw.
                    req.done.complete(req.receipt!!)
                }
            } catch (e: Throwable) {
                // Fail the whole batch, keeping a request's own error where it has one.
                batch.forEach { it.done.completeExceptionally(it.error ?: e) }
            }
        }
        // Unwraps the `ExecutionException` so callers see the exception thrown by `accept` or
        // `persist`, such as the `IllegalArgumentException` from a `require`.
        return try { req.done.get() } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    // Public-origin resolver: a configured public origin wins; otherwise the
    // scheme and host come from the forwarded headers, then the Host header,
    // then the discovered LAN address.
    internal fun requestOrigin(
        defaultScheme: String,
        defaultPort: Int,
        hostHeader: String? = null,
        forwardedProto: String? = null,
        forwardedHost: String? = null,
    ): String {
        var proto = defaultScheme
        var host = hostHeader
        // A non-blank configured origin returns before any request header is looked at.
        normalizeConfiguredOrigin(publicOrigin).takeIf { it.isNotBlank() }?.let { return it }
        // Forwarded-* headers for reverse-proxied deployments.
        forwardedProto?.split(",")?.firstOrNull()?.trim()?.lowercase()?.let { p ->
            if (p == "http" || p == "https") proto = p
        }
        // A forwarded host takes precedence over the Host header.
        forwardedHost?.let { host = it }
        val finalHost = host
            ?.split(",")?.firstOrNull()?.trim()
            ?: "${discoverLanIpv4()}:$defaultPort"
        // Allows only letters, digits, dots and hyphens, plus an optional port of 1 to 5 digits.
        // Bracketed IPv6, userinfo and paths fail with IllegalArgumentException.
        require(finalHost.matches(Regex("[a-zA-Z0-9.\\-]+(:[0-9]{1,5})?")))
        return "$proto://$finalHost"
    }

    fun mintTurnIceServersJson(peerId: String = "peer", nowMs: Long = System.currentTimeMillis()): JsonArray {
        // Keep trimmed URLs of sane length that look like STUN/TURN URIs.
        val urls = turnUrls.map { it.trim() }.filter { it.length in 1..512 && TURN_URL_REGEX.matches(it) }
        if (urls.isEmpty()) {
            return JsonArray(emptyList())
        }
        val stunUrls = urls.filter { it.startsWith("stun:", true) || it.startsWith("stuns:", true) }
        val relayUrls = urls.filter { it.startsWith("turn:", true) || it.startsWith("turns:", true) }
        val servers = ArrayList<JsonElement>()
        if (stunUrls.isNotEmpty()) {
            // A single URL is sent as a string and several as an array. Both shapes are valid for
            // an ICE server's `urls`.
            val urlsElement: JsonElement = if (stunUrls.size == 1) {
                JsonPrimitive(stunUrls.first())
            } else {
                JsonArray(stunUrls.map { JsonPrimitive(it) })
            }
            servers.add(JsonObject(mapOf("urls" to urlsElement)))
        }
        if (relayUrls.isNotEmpty()) {
            val urlsElement: JsonElement = if (relayUrls.size == 1) {
                JsonPrimitive(relayUrls.first())
            } else {
                JsonArray(relayUrls.map { JsonPrimitive(it) })
            }
            val secret = turnSecret
            // With a blank secret, the TURN entry is emitted without a username or credential.
            if (secret.isNotBlank()) {
                // Credentials depend on `peerId`, the TTL and `nowMs`, so each call can mint a
                // fresh pair.
                val (username, credential) = computeTurnRestCredential(secret, peerId, turnTtlSeconds, nowMs)
                servers.add(
                    JsonObject(
                        mapOf(
                            "urls" to urlsElement,
                            "username" to JsonPrimitive(username),
                            "credential" to JsonPrimitive(credential),
                        )
                    )
                )
            } else {
                servers.add(JsonObject(mapOf("urls" to urlsElement)))
            }
        }
        return JsonArray(servers)
    }

    fun mintTurnIceServersCbor(peerId: String = "peer", nowMs: Long = System.currentTimeMillis()): List<CborValue> {
        // Keep trimmed URLs of sane length that look like STUN/TURN URIs.
        val urls = turnUrls.map { it.trim() }.filter { it.length in 1..512 && TURN_URL_REGEX.matches(it) }
        if (urls.isEmpty()) {
            return emptyList()
        }
        val stunUrls = urls.filter { it.startsWith("stun:", true) || it.startsWith("stuns:", true) }
        val relayUrls = urls.filter { it.startsWith("turn:", true) || it.startsWith("turns:", true) }
        val servers = ArrayList<CborValue>()
        if (stunUrls.isNotEmpty()) {
            val urlsValue = if (stunUrls.size == 1) {
                CborValue.makeText(stunUrls.first())
            } else {
                CborValue.makeArray(stunUrls.map { CborValue.makeText(it) })
            }
            servers.add(CborValue.makeMap(listOf("urls" to urlsValue)))
        }
        if (relayUrls.isNotEmpty()) {
            val urlsValue = if (relayUrls.size == 1) {
                CborValue.makeText(relayUrls.first())
            } else {
                CborValue.makeArray(relayUrls.map { CborValue.makeText(it) })
            }
            val secret = turnSecret
            if (secret.isNotBlank()) {
                val (username, credential) = computeTurnRestCredential(secret, peerId, turnTtlSeconds, nowMs)
                servers.add(
                    CborValue.makeMap(
                        listOf(
                            "urls" to urlsValue,
                            "username" to CborValue.makeText(username),
                            "credential" to CborValue.makeText(credential),
                        )
                    )
                )
                return servers
            }
            servers.add(CborValue.makeMap(listOf("urls" to urlsValue)))
        }
        return servers
    }

    @Synchronized
    fun gameBootstrap(origin: String): JsonObject {
        val authority = currentTapGame()
        return obj(
            "session" to authority.session,
            "root" to publisherPubkeyHex,
            "startedAt" to authority.startedAt,
            "tournamentJoinQr" to createSignedJoinQrUri(origin),
            "iceServers" to mintTurnIceServersJson("game"),
            "mode" to "PRIVELOR",
        )
    }

    fun acceptGameTelemetry(bytes: ByteArray): JsonObject {
        // Admissions are fetched before taking the monitor, so the broker call never runs while it
        // is held.
        val admissions = broker.publicAdmissions(tournamentId)
        synchronized(this) {
            // The size is capped before decoding, so a large body is rejected without being
            // parsed.
            require(bytes.size <= 8192)
            val value = decode(bytes)
            val publicKeyHex = value.text("public_key")
            // The key must be exactly 64 lowercase hex characters. Uppercase hex fails here before
            // the admission comparison.
            require(
                Regex("[a-f0-9]{64}").matches(publicKeyHex) &&
                    value.text("session") == "game:$tournamentId" &&
                    value.text("app") == "privelor-tap-battle" &&
                    value.text("kind") == "telemetry"
            )
            // Only players admitted to this tournament may report.
            require(admissions.any { DomainCrypto.toHex(it.bytes("public_key")) == publicKeyHex }) {
                "Unadmitted game report"
            }
            // The signature covers the report without its own signature entry.
            val unsigned = CborValue.makeMap((value as CborValue.MapValue).entries.filter { it.first != "signature" })
            // The domain tag must match the one the controller signs with. A different tag makes
            // every report fail verification.
            require(
                DomainCrypto.verifyDomainBytes(
                    "PriveLor:control:v1",
                    encode(unsigned),
                    DomainCrypto.fromHex(publicKeyHex).getOrThrow(),
                    value.bytes("signature"),
                )
            )
            for (counter in listOf("acknowledged", "failed", "direct", "turn", "unknown", "forwarded")) {
                require(value.number(counter) >= 0L)
            }
            // At most 128 round-trip samples, each within JavaScript's safe-integer range.
            val rtts = (value.find("receipt_rtts_ms") as CborValue.ArrayValue).elements
            require(rtts.size <= 128 && rtts.all { it is CborValue.UIntValue && it.value <= 9_007_199_254_740_991uL })
            // At most 5000 distinct reporters are kept. A reporter already present can still
            // replace its report once the cap is reached.
            require(gameTelemetry.size < 5000 || gameTelemetry.containsKey(publicKeyHex))
            // A repeat report replaces the stored pair. LinkedHashMap keeps the key's original
            // insertion position.
            gameTelemetry[publicKeyHex] = venueTimeMs() to value
            return obj("ok" to true)
        }
    }
}
