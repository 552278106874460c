package org.privelor.app.matside

import android.util.Log
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Probes candidate venue origins (NSD finds, the venue a mat enrolled with) one at a time on a
 * daemon thread: a venue that answers /api/privelor-server-status with a publisher key has its
 * /api/privelor-registry records merged into the local server's registry. Only origins handed to
 * [discover] are probed, so nothing sweeps the LAN.
 */
class VenueLanDiscovery(private val server: AndroidLocalVenueServer) : AutoCloseable {
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "privelor-lan-discovery").apply { isDaemon = true }
    }
    private val candidates = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var running = false

    fun start() {
        running = true
        refresh()
    }

    /** Probes every origin seen so far again, e.g. after a network change. */
    fun refresh() {
        candidates.forEach { discover(it, "refresh") }
    }

    fun discover(origin: String, reason: String = "nsd") {
        val clean = origin.trim().trimEnd('/')
        if (!running || clean.isBlank()) return
        candidates += clean
        runCatching {
            executor.execute {
                runCatching { probe(clean) }
                    .onFailure { Log.w("PriveLorDiscovery", "Venue probe $clean ($reason) failed: ${it.message}") }
            }
        }
    }

    private fun probe(origin: String) {
        val status = Json.parseToJsonElement(get("$origin/api/privelor-server-status")).jsonObject
        val publisher = status["publisherPubkeyHex"]?.jsonPrimitive?.content.orEmpty().lowercase()
        require(Regex("[0-9a-f]{64}").matches(publisher)) { "No venue publisher key" }
        val registry = Json.parseToJsonElement(get("$origin/api/privelor-registry")).jsonObject
        // Records that fail their signature or roll back are dropped by mergeDiscovered.
        server.registry.mergeDiscovered(registry["entries"]?.jsonArray.orEmpty().map { it.jsonObject })
    }

    private fun get(url: String): String {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 2_500
            connection.readTimeout = 2_500
            connection.instanceFollowRedirects = false
            check(connection.responseCode == HttpURLConnection.HTTP_OK) { "HTTP ${connection.responseCode}" }
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    override fun close() {
        running = false
        executor.shutdownNow()
    }
}
