package org.privelor.app.matside

import java.net.HttpURLConnection
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection
import kotlinx.serialization.json.jsonPrimitive
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.PinnedVenueTls
import org.privelor.feature.p2p.VenuePeerRegistry

class AndroidLocalVenueServer(
    private val deviceKeyPair: KeyPairMaterial,
) : AutoCloseable {
    private val running = AtomicBoolean(true)
    private val registry = VenuePeerRegistry()
    @Volatile private var backupGeneration = 0L
    @Volatile private var backupEvents: HttpURLConnection? = null

    private fun tryRebindIfPrimaryMoved(
        server: AndroidLocalVenueServer,
        backupRoot: ByteArray,
        lastDiscovery: AtomicLong,
        primaryPublisher: String,
        currentOrigin: String,
    ): Boolean {
        // The registry is read under the server's lock. Only PRIMARY entries from the expected
        // publisher key are kept, compared case-insensitively, with http(s) origins and no
        // duplicates.
        val discoveredCandidates = synchronized(server) {
            server.registry.entries(primaryPublisher, server.tournamentId, false)
                .filter { it.string("peer_pubkey_hex").equals(primaryPublisher, true) &&
                    it.string("role") == "PRIMARY" }
                .flatMap { it.array("origins").map { value -> value.jsonPrimitive.content } }
                .filter { it.startsWith("http://") || it.startsWith("https://") }
                .distinct()
        }
        for (candidate in discoveredCandidates) {
            // The first discovered origin that replicates wins. Closing the open event stream
            // makes the follow loop fail its read and reconnect through currentTargetOrigin.
            if (candidate != currentOrigin && server.replicateFromPrimary(candidate, backupRoot)) {
                server.backupEvents?.disconnect()
                return true
            }
        }
        // No LAN sweep is made while following a loopback origin.
        if (!currentOrigin.contains("127.0.0.1") && !currentOrigin.contains("localhost")) {
            val now = System.currentTimeMillis()
            // A LAN sweep runs at most once per 10 s across callers sharing lastDiscovery. The
            // time is stored before sweeping, so a failed sweep still counts.
            if (now - lastDiscovery.get() >= 10000) {
                lastDiscovery.set(now)
                server.discoverLanPrimaryVenues().forEach { (candidate, publisher) ->
                    if (publisher.equals(primaryPublisher, true) && candidate != currentOrigin &&
                        server.replicateFromPrimary(candidate, backupRoot)
                    ) {
                        server.backupEvents?.disconnect()
                        return true
                    }
                }
            }
        }
        return false
    }

    private fun followPrimaryTask(
        server: AndroidLocalVenueServer,
        backupRoot: ByteArray,
        controlOrigin: String,
        lastDiscovery: AtomicLong,
        primaryPublisher: String,
    ) {
        // Any failure in one pass is swallowed, so the caller sees no error.
        runCatching {
            val primaryOrigin = currentTargetOrigin(server, controlOrigin)
            if (!server.replicateFromPrimary(primaryOrigin, backupRoot)) {
                tryRebindIfPrimaryMoved(server, backupRoot, lastDiscovery, primaryPublisher, primaryOrigin)
            }
        }
    }

    private fun followPrimaryLoop(
        server: AndroidLocalVenueServer,
        generation: Long,
        backupRoot: ByteArray,
        controlOrigin: String,
        lastDiscovery: AtomicLong,
        primaryPublisher: String,
    ) {
        // The loop ends when the server stops, leaves BACKUP or a newer backup generation starts.
        while (server.running.get() && server.role == VenueServerRole.BACKUP && generation == server.backupGeneration) {
            val primaryOrigin = currentTargetOrigin(server, controlOrigin)
            val connection = (java.net.URI(
                "${primaryOrigin.trimEnd('/')}/api/privelor-live-events",
            ).toURL().openConnection() as HttpURLConnection)
            // This is published so that a rebind can disconnect the stream from another thread.
            server.backupEvents = connection
            try {
                connection.connectTimeout = 4_000
                connection.readTimeout = 25_000
                connection.instanceFollowRedirects = false
                if (connection is HttpsURLConnection) {
                    connection.sslSocketFactory = PinnedVenueTls(backupRoot).socketFactory
                }
                // A non-200 response or a wrong content type throws and takes the rebind-and-retry
                // path. A missing content type also lands there.
                require(connection.responseCode == HttpURLConnection.HTTP_OK &&
                    connection.contentType.startsWith("text/event-stream"))
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                    while (server.running.get() && server.role == VenueServerRole.BACKUP &&
                        generation == server.backupGeneration) {
                        // At end of stream the outer loop reconnects.
                        val line = reader.readLine() ?: break
                        // Lines are capped at 32 * 1024 * 1024 = 33,554,432 chars.
                        require(line.length <= 32 * 1024 * 1024)
                        if (!line.startsWith("data: ")) continue
                        val json = line.removePrefix("data: ")
                        // Events that fail signature checks against backupRoot are skipped
                        // silently.
                        if (!verifySignedPublicProjectionJson(json, backupRoot)) continue
                        val head = parse(json).long("control_sequence_head")
                        // A full replication runs only when the primary's control head is ahead of
                        // ours.
                        if (head > server.controlSequenceHead) {
                            server.replicateFromPrimary(currentTargetOrigin(server, controlOrigin), backupRoot)
                        }
                    }
                }
            } catch (_: Exception) {
                // Stop once this backup generation is no longer current.
                if (!server.running.get() || generation != server.backupGeneration) return
                runCatching {
                    tryRebindIfPrimaryMoved(
                        server,
                        backupRoot,
                        lastDiscovery,
                        primaryPublisher,
                        primaryOrigin,
                    )
                }
                // A 250 ms pause limits reconnect churn. Interruption restores the flag and exits
                // the loop.
                try {
                    Thread.sleep(250)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return
                }
            } finally {
                // This runs every iteration, including after a normal end of stream.
                connection.disconnect()
            }
        }
    }

    fun discoverLanPrimaryVenues(portToProbe: Int = 8480): List<Pair<String, String>> {
        val localIp = discoverLanIpv4()
        if (localIp.isBlank() || localIp == "127.0.0.1" || '.' !in localIp) return emptyList()
        val subnet = localIp.substringBeforeLast('.')
        val local = DomainCrypto.toHex(deviceKeyPair.publicKey)
        val discovered = CopyOnWriteArrayList<Triple<String, String, Long>>()
        val pool = Executors.newFixedThreadPool(16) { runnable ->
            Thread(runnable, "privelor-lan-probe").apply { isDaemon = true }
        }
        try {
            val futures = (1..254).mapNotNull { host ->
                val target = "$subnet.$host"
                // 16 daemon threads with 250 ms connect and 700 ms read timeouts keep the sweep
                // short.
                if (target == localIp) null else pool.submit {
                    var connection: HttpURLConnection? = null
                    try {
                        val origin = "http://$target:$portToProbe"
                        connection = (java.net.URI("$origin/api/privelor-server-status")
                            .toURL().openConnection() as HttpURLConnection)
                        connection.connectTimeout = 250
                        connection.readTimeout = 700
                        connection.instanceFollowRedirects = false
                        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                            val descriptor = parse(connection.inputStream.bufferedReader(Charsets.UTF_8)
                                .use { it.readText() })
                            // Only other primaries with a well-formed publisher key are kept.
                            val publisher = descriptor.string("publisherPubkeyHex").lowercase()
                            // Only other primaries with a 64-hex-char publisher key are kept.
                            if (descriptor.string("role") == "PRIMARY" &&
                                Regex("[0-9a-f]{64}").matches(publisher)
                                && !publisher.equals(local, true)
                            ) {
                                // A missing snapshotEpoch counts as 0 and sorts last.
                                discovered.add(Triple(origin, publisher, descriptor.optLong("snapshotEpoch", 0L)))
                            }
                        }
                    } catch (_: Throwable) {
                    } finally {
                        connection?.disconnect()
                    }
                }
            }
            futures.forEach {
                try {
                    // Each future is waited on for up to 3 s. Timeouts and probe failures are
                    // ignored.
                    it.get(3, java.util.concurrent.TimeUnit.SECONDS)
                } catch (_: Throwable) {
                }
            }
        } finally {
            // Interrupts stragglers. A late add is still safe on the copy-on-write list.
            pool.shutdownNow()
        }
        // Newest snapshot first.
        return discovered.sortedByDescending { it.third }.map { it.first to it.second }
    }

    fun probePrimaryVenueOrigin(
        originUrl: String = "https://venue-primary.example",
    ): Pair<String, String>? = runCatching {
        val gatewayOrigin = resolveOriginFromEndpoint(originUrl)
        val local = DomainCrypto.toHex(deviceKeyPair.publicKey)
        val connection = (java.net.URI(
            "$gatewayOrigin/api/privelor-server-status",
        ).toURL().openConnection() as HttpURLConnection)
        try {
            connection.connectTimeout = 2_500
            connection.readTimeout = 2_500
            connection.instanceFollowRedirects = false
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return@runCatching null
            val descriptor = parse(connection.inputStream.bufferedReader(Charsets.UTF_8)
                .use { it.readText() })
            val publisher = descriptor.string("publisherPubkeyHex").lowercase()
            if (descriptor.string("role") == "PRIMARY" &&
                Regex("[0-9a-f]{64}").matches(publisher)
                && !publisher.equals(local, true)
            ) gatewayOrigin to publisher else null
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

}
