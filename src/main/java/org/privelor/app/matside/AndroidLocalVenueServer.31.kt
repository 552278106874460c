package org.privelor.app.matside

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonObject
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial

class AndroidLocalVenueServer : AutoCloseable {
    @Volatile private var mirrorReadOnly: Boolean
    @Volatile private var publicNostrRelays: List<String>
    @Volatile private var authorityKeyPair: KeyPairMaterial
    @Volatile internal var signedProjection: String
    @Volatile internal var signedProjectionBytes: ByteArray
    @Volatile internal var body: JsonObject
    private val publications: ExecutorService
    private val nostrExecutor: ExecutorService
    private val publicationRunning = AtomicBoolean(false)
    private val publicationDirty = AtomicBoolean(false)
    private val lastNostrRelayPublishMs = AtomicLong(0L)
    private val lastNostrCreatedAtSec = AtomicLong(System.currentTimeMillis() / 1_000L)
    internal val sseClients: ConcurrentHashMap<Socket, ArrayBlockingQueue<String>>
    internal val sseQueues: ConcurrentHashMap.KeySetView<Channel<String>, Boolean>
    internal val broker: VenueRoomBroker
    private var compactPublicationError: String

    private fun broadcast() {
        if (!publications.isShutdown) {
            publicationDirty.set(true)
            // A single worker drains the dirty flag, so bursts of updates collapse into one publication.
            if (publicationRunning.compareAndSet(false, true)) {
                try {
                    publications.execute {
                        try {
                    // The loop runs until no update arrived during the previous pass, so a burst
                    // of calls produces one publication per pass rather than one per call.
                    while (publicationDirty.getAndSet(false)) {
                        // The fields are read together under the lock so one pass never mixes a
                        // projection with another update's bytes, key or relays.
                        val publish = synchronized(this) {
                            // A non-primary, read-only, unnamed or athlete-less venue still
                            // refreshes the compact publication, but it is never signed or sent to
                            // Nostr.
                            if (role != VenueServerRole.PRIMARY || mirrorReadOnly || tournamentId.isBlank() || body.array("athletes").isEmpty()) null
                            else Quintuple(tournamentId, signedProjection, signedProjectionBytes, authorityKeyPair, publicNostrRelays.toList())
                        } ?: run {
                            runCatching { syncCompactPublication(false) }
                            continue
                        }
                        val projection = publish.component1()
                        val event = publish.component2()
                        val eventBytes = publish.component3()
                        val authority = publish.component4()
                        val relayUrls = publish.component5()
                        runCatching {
                            syncCompactPublication(true)
                            compactPublicationError = ""
                        }.onFailure { error ->
                            compactPublicationError =
                                error.message ?: "Compact publication failed"
                        }
                        runCatching { broker.broadcastProjection(projection, eventBytes) }
                        runCatching {
                            val createdAt = System.currentTimeMillis() / 1_000L
                            // created_at increases strictly even within one second or if the wall
                            // clock steps back. For example, a previous value of 100 and now=100
                            // give 101.
                            val updated = lastNostrCreatedAtSec.updateAndGet { maxOf(it + 1, createdAt) }
                            val nostrEvent = NostrEventVerifier.signProjectionNostrEvent(
                                authority.privateKey.copyOfRange(0, 32),
                                projection,
                                event,
                                created_at = updated,
                                authorUniqueId = DomainCrypto.toHex(authority.publicKey)
                            )
                            broker.publishLocalNostrEvent(nostrEvent)
                            val now = System.currentTimeMillis()
                            val last = lastNostrRelayPublishMs.get()
                            // Public relays get at most one publish round every 3 seconds.
                            if (
                                relayUrls.isNotEmpty() && now - last >= 3_000L &&
                                lastNostrRelayPublishMs.compareAndSet(last, now) &&
                                !nostrExecutor.isShutdown
                            ) {
                                relayUrls.forEach { relay ->
                                    nostrExecutor.execute {
                                        runCatching {
                                            NostrEventVerifier.publishToNostrRelay(relay, nostrEvent)
                                        }
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    publicationRunning.set(false)
                    // This covers an update that set the dirty flag after the loop's last check
                    // but before the running flag was cleared. Without it, that update would wait
                    // for the next broadcast.
                    if (publicationDirty.get() && publicationRunning.compareAndSet(false, true)) {
                        runCatching { publications.execute {
                            publicationRunning.set(false)
                            broadcast()
                        } }
                    }
                }
                    }
                } catch (e: RejectedExecutionException) {
                    // The running flag is cleared on rejection so later broadcasts can try again
                    // instead of seeing a worker that never started.
                    publicationRunning.set(false)
                }
            }
        }
        for (queue in sseClients.values) {
            // The head is dropped first so the offer has room. A slow SSE client then skips stale
            // projections instead of blocking this thread.
            queue.poll()
            queue.offer(signedProjection)
        }
        // trySend never suspends. A full or closed channel simply misses this frame.
        for (queue in sseQueues) queue.trySend(signedProjection)
    }

    private fun jsonResponse(output: OutputStream, value: JsonObject, status: Int = 200) {
        respond(output, status, "application/json; charset=utf-8", jsJson(value).encodeToByteArray())
    }

    private fun respond(
        output: OutputStream,
        status: Int,
        contentType: String,
        body: ByteArray,
        etag: String = "",
        cacheControl: String = "no-cache",
        extraResponseHeaders: String = ""
    ) {
        // Any status not listed here is sent with the text "Bad Request".
        val statusText = when (status) {
            200 -> "OK"
            204 -> "No Content"
            304 -> "Not Modified"
            401 -> "Unauthorized"
            429 -> "Too Many Requests"
            404 -> "Not Found"
            405 -> "Method Not Allowed"
            else -> "Bad Request"
        }
        val etagHeader = if (etag.isNotEmpty()) {
            "ETag: $etag\r\nX-PriveLor-Capabilities: compact-sse\r\nAccess-Control-Expose-Headers: ETag, X-PriveLor-Capabilities\r\n"
        } else {
            ""
        }
        // Every response closes the connection, so Content-Length alone delimits the body.
        val header = "HTTP/1.1 $status $statusText\r\n" +
            "Content-Type: $contentType\r\n" +
            "Content-Length: ${body.size}\r\n" +
            "Cache-Control: $cacheControl\r\n" +
            etagHeader +
            extraResponseHeaders +
            "X-Content-Type-Options: nosniff\r\n" +
            "Access-Control-Allow-Origin: *\r\n" +
            "Access-Control-Allow-Methods: GET, HEAD, POST, OPTIONS\r\n" +
            "Access-Control-Allow-Headers: Content-Type, If-None-Match, Last-Event-ID, x-privelor-authority-override, x-privelor-officials-password\r\n" +
            "Connection: close\r\n\r\n"
        output.write(header.encodeToByteArray())
        if (body.isNotEmpty()) output.write(body)
        output.flush()
    }

    private fun line(input: InputStream): String? {
        val buffer = ByteArrayOutputStream()
        while (true) {
            val value = input.read()
            // End of stream before any byte means no more lines. End of stream in the middle of a
            // line is an error.
            if (value < 0) return if (buffer.size() == 0) null else throw IllegalStateException("Truncated HTTP line")
            if (value == '\n'.code) break
            // Lines are capped at 8192 bytes. A longer line throws IllegalArgumentException.
            require(buffer.size() < 8192)
            buffer.write(value)
        }
        // Bare LF and CRLF endings both yield the same line.
        return buffer.toString("US-ASCII").removeSuffix("\r")
    }

    data class BoutClockInterpolator(
        val snapshotRemainingMs: Long,
        val clockRunning: Boolean,
        val periodNumber: Int,
        val observedAtMonotonicNs: Long
    ) {
        fun remainingMsAt(nowMonotonicNs: Long): Long {
            if (!clockRunning) return snapshotRemainingMs.coerceAtLeast(0)
            // A timestamp earlier than the snapshot counts as zero elapsed. For example, 5000 ms
            // remaining and 1_500_000_000 ns later gives 3500 ms.
            val elapsedMs = ((nowMonotonicNs - observedAtMonotonicNs).coerceAtLeast(0L)) / 1_000_000L
            return (snapshotRemainingMs - elapsedMs).coerceAtLeast(0)
        }
    }

    private data class CompactSseFrame(
        val seq: Long,
        val tournamentId: String,
        val sha256Hex: String,
        val wireBytes: ByteArray
    )

    companion object {
        val DEFAULT_PUBLIC_NOSTR_RELAYS: List<String>

        private fun encode(value: CborValue): ByteArray = DeterministicCbor.encode(value, 33_554_432).getOrThrow()

        private fun decode(bytes: ByteArray): CborValue = DeterministicCbor.decode(bytes, 33_554_432).getOrThrow()

        private fun verifyEnvelope(wire: ByteArray, root: ByteArray): CborValue {
            val envelope = decode(wire)
            val body = envelope.bytes("body")
            // The signature is checked over the raw body bytes before they are decoded. The domain
            // string keeps control signatures separate from other signed data.
            require(DomainCrypto.verifyDomainBytes("PriveLor:control:v1", body, root, envelope.bytes("signature"))) {
                "Invalid checkpoint signature"
            }
            return decode(body)
        }

        private fun certificateValue(certificate: DelegatedCertificate): CborValue {
            val body = (DeterministicCbor.decode(certificate.toCanonicalBody().getOrThrow()).getOrThrow() as CborValue.MapValue).entries
            // The canonical body is kept as signed, and the root signature is added beside it as
            // its own entry.
            val signed = body + ("root_signature" to CborValue.makeBytes(certificate.rootSignature))
            return CborValue.makeMap(signed)
        }
    }
}
