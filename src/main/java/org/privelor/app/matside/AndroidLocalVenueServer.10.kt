package org.privelor.app.matside

import io.ktor.server.engine.ApplicationEngine
import java.net.HttpURLConnection
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLServerSocket
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.SignedEvent
import org.privelor.core.protocol.StreamVerifier
import org.privelor.core.rules.NfhsMatchEngine
import org.privelor.core.rules.RulesBundle

class AndroidLocalVenueServer(private val rulesVersion: String) : AutoCloseable {
    private val executor: ExecutorService = Executors.newCachedThreadPool(PriveLorThreadFactory("mat-side-venue-api"))
    private val socketTimers = ScheduledThreadPoolExecutor(1, PriveLorThreadFactory("mat-side-socket-timers"))
    private val publications: ExecutorService = Executors.newSingleThreadExecutor(PriveLorThreadFactory("mat-side-projection"))
    private val nostrExecutor: ExecutorService = Executors.newSingleThreadExecutor(PriveLorThreadFactory("mat-side-nostr-relay"))
    private val scheduler: ScheduledExecutorService = PriveLorScheduledExecutor("mat-side-relay-registry")
    private var registryTask: ScheduledFuture<*>? = null
    private var backupTask: ScheduledFuture<*>? = null
    private val clients = CopyOnWriteArrayList<Socket>()
    private val sseClients = ConcurrentHashMap<Socket, ArrayBlockingQueue<String>>()
    private val sseQueues = ConcurrentHashMap.newKeySet<Channel<String>>()
    private val compactSseSignals = ConcurrentHashMap.newKeySet<Channel<Unit>>()
    private val compactSseSocketClients = ConcurrentHashMap<Socket, ArrayBlockingQueue<Unit>>()
    private val running = AtomicBoolean(false)
    private val votes = LinkedHashMap<String, String>()
    private val certificates = LinkedHashMap<String, DelegatedCertificate>()
    private val certificateRoots = LinkedHashMap<String, ByteArray>()
    private val verifiers: MutableMap<Int, StreamVerifier> = mutableMapOf()
    private val engines: MutableMap<String, NfhsMatchEngine> = mutableMapOf()
    private val events: MutableList<SignedEvent> = mutableListOf()
    private var controlHead: ByteArray = ByteArray(32)

    @Volatile
    private var sslServerSocket: SSLServerSocket? = null
    private var ktorServer: ApplicationEngine? = null

    @Volatile
    private var backupEvents: HttpURLConnection? = null

    @Volatile
    internal var body: JsonObject = JsonObject(emptyMap())
        private set

    @Volatile
    internal var signedProjection: String = ""
        private set

    override fun close() {
        // Cleared first so loops that check running can stop before their sockets and executors go
        // away.
        running.set(false)
        registryTask?.cancel(true)
        backupTask?.cancel(true)
        backupEvents?.disconnect()
        scheduler.shutdownNow()
        // A failed or slow Ktor stop must not keep the sockets and executors below from being
        // released. The grace period is 50 ms and the timeout 100 ms.
        runCatching { ktorServer?.stop(50, 100) }
        ktorServer = null
        sslServerSocket?.close()
        clients.forEach { runCatching { it.close() } }
        clients.clear()
        sseClients.clear()
        sseQueues.forEach { it.cancel() }
        sseQueues.clear()
        compactSseSocketClients.clear()
        compactSseSignals.forEach { it.cancel() }
        compactSseSignals.clear()
        // Executors are shut down last, so tasks still running are interrupted only after their
        // sockets and channels are already closed.
        socketTimers.shutdownNow()
        nostrExecutor.shutdownNow()
        publications.shutdownNow()
        executor.shutdownNow()
    }

    @Synchronized
    fun currentSignedProjectionJson(): String = signedProjection

    @Synchronized
    fun importTournamentProjection(json: String, expectedPublisher: ByteArray) {
        // An import replaces the whole journal, so only a primary with no recorded events may take
        // one.
        require(role == VenueServerRole.PRIMARY && events.isEmpty()) {
            "Cannot replace an active venue journal"
        }
        // The signature is checked against the raw text before anything in it is parsed or
        // trusted.
        require(verifySignedPublicProjectionJson(json, expectedPublisher)) { "Untrusted tournament projection" }
        val imported = parse(json)
        val importedRules = imported.string("rules_version")
        require(
            imported.string("tournament_id").isNotBlank() &&
                importedRules in setOf(rulesVersion, activeRulesVersion) +
                RulesBundle.MATCH_PERIOD_PRESETS.map { it.rulesetId },
        ) { "Unsupported tournament/rules" }
        val athleteIds = imported.array("athletes")
            .map { it.jsonObject.string("athlete_id") }
            .toSet()
        val bouts = imported.array("bouts").map { it.jsonObject }
        // Match ids must be unique, because bouts are later looked up by id.
        require(bouts.map { it.string("match_id") }.distinct().size == bouts.size)
        // Bouts not yet finished must be unscored with a stopped clock.
        require(
            bouts.all { bout ->
                bout.long_("lifecycle") >= 7L ||
                    (
                        bout.long_("red_score") == 0L &&
                            bout.long_("green_score") == 0L &&
                            bout["clock_running"] == JsonPrimitive(false)
                        )
            },
        ) { "Active scoring requires the full signed venue checkpoint; a public roster import has no replayable journal" }
        require(
            bouts.all { bout ->
                val matchId = bout.string("match_id")
                matchId.matches(Regex("[A-Za-z0-9_-]{1,100}")) &&
                    bout.long_("assigned_mat_id") in 0..20 &&
                    listOf("red_athlete_id", "green_athlete_id").all { key ->
                        bout.string(key).isEmpty() || bout.string(key) in athleteIds
                    }
            },
        )
        // The source signature and hash are dropped because the body is republished under this
        // server's own publisher key.
        val sourceWithoutControl = JsonObject(
            imported.filterKeys { key -> key !in setOf("signature_hex", "payload_sha256_hex") },
        )
        body = sourceWithoutControl.updated(
            "publisher_pubkey_hex" to JsonPrimitive(publisherPubkeyHex),
            "mats" to JsonArray(emptyList()),
        )
        // Reorder only while no real bout has progressed past lifecycle 3.
        if (bouts.all { it["is_bye"] == JsonPrimitive(true) || it.long_("lifecycle") < 3L }) {
            body = body.updated("bouts" to boutsInRunningOrder(bouts))
        }
        // The journal chain is anchored to the hash of the exact imported bytes, not the rewritten
        // body.
        controlHead = DomainCrypto.sha256(json.encodeToByteArray())
        // Votes, certificates, verifiers and engines belonged to the replaced journal and must not
        // carry over.
        votes.clear()
        certificates.clear()
        certificateRoots.clear()
        verifiers.clear(); engines.clear()
        publish()
    }
}
