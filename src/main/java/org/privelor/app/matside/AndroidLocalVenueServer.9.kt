package org.privelor.app.matside

import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.ConnectorType
import io.ktor.server.engine.embeddedServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.privelor.core.protocol.KeyPairMaterial
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLServerSocket

// Self-registration intake, embedded server start-up, the periodic tasks,
// and LAN address and TLS refresh.
// Members used here but declared elsewhere in this class:
//   fun getRole(): VenueServerRole
//   fun getTournamentId(): String
//   fun registryResponse(): JsonObject
//   fun gameState(): ByteArray
//   private fun cleanSelfRegText(raw: String, maxLen: Int): String
//   private fun saveSelfRegistrationsToDisk()
//   private fun followPrimary(origin: String, root: ByteArray)
//   private fun applyReplicaState()
//   private fun handleClient(socket: Socket, isTls: Boolean)
//   private fun configureKtorRouting(app: Application)
//   private fun broadcast()
//   Companion.parse(text: String): JsonObject
//   Companion: JsonObject.string(key: String): String
//   Companion: JsonObject.long(key: String): Long
//   Companion.obj(vararg fields: Pair<String, Any?>): JsonObject
//   Companion.discoverLanIpv4(): String
//   Companion.createSelfSignedTlsMaterial(ip: String, keyPair: KeyPairMaterial?): Pair<SSLContext, ByteArray>
class AndroidLocalVenueServer(
    role: VenueServerRole,
    private val port: Int,
    private val httpsPort: Int,
    private val bindHost: String,
    authorityKeyPair: KeyPairMaterial?,
) : AutoCloseable {
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * All periodic tasks share this one thread and run one at a time, so a slow task delays the
     * others.
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val clients = CopyOnWriteArrayList<Socket>()
    private val selfRegistrations = linkedMapOf<String, JsonObject>()
    private val selfRegistrationDispositions = linkedMapOf<String, JsonObject>()
    internal val broker = VenueRoomBroker()

    @Volatile private var role: VenueServerRole = role
    @Volatile private var authorityKeyPair: KeyPairMaterial? = authorityKeyPair
    @Volatile private var replicatedFromOrigin: String = ""
    @Volatile private var pinnedPrimary: ByteArray? = null
    @Volatile private var replica: VenueQuorum? = null
    private var tapGame: TapGameAuthority? = null
    private var registryTask: ScheduledFuture<*>? = null

    @Volatile private var sslServerSocket: SSLServerSocket? = null
    private var tlsCertificateDer: ByteArray? = null
    internal val running = AtomicBoolean(false)
    @Volatile private var actualBoundPort = 0
    private var tlsLanIp: String? = null
    private val tlsLock = Any()

    @Synchronized
    fun acceptSelfRegistrationSnapshotJson(rawJson: String) {
        // Dispositions go in before registrations, so approved or dismissed entries are already
        // settled and don't count toward the staging cap while registrations load. Each entry is
        // isolated, so one bad record is skipped and the rest still load.
        val root = parse(rawJson)
        (root["dispositions"] as? JsonArray ?: JsonArray(emptyList())).forEach { entry ->
            runCatching {
                acceptSelfRegistrationJson(
                    obj("disposition" to entry).toString(),
                )
            }
        }
        (root["registrations"] as? JsonArray ?: JsonArray(emptyList())).forEach { entry ->
            runCatching {
                acceptSelfRegistrationJson(entry.toString())
            }
        }
    }

    @Synchronized
    fun acceptSelfRegistrationJson(rawJson: String): JsonObject {
        val root = parse(rawJson)
        // A request carrying a disposition object is handled only as a disposition, and its
        // registration fields are ignored.
        val disposition = root["disposition"] as? JsonObject
        if (disposition != null) {
            val registrationId = cleanSelfRegText(disposition.string("registration_id"), 32).uppercase()
            require(registrationId.matches(Regex("""SR-[0-9A-F]{16}"""))) {
                "Invalid disposition ID"
            }
            val status = disposition.string("status")
            require(status == "APPROVED" || status == "DISMISSED" || status == "PENDING") {
                "Invalid disposition status"
            }
            val revision = disposition.long("revision")
            require(revision >= 1L) { "Invalid disposition revision" }
            val updatedAt = disposition.long("updated_at_ms")
            val existing = selfRegistrationDispositions[registrationId]
            val existingStatus = existing?.string("status")
            // An approved disposition never falls back to PENDING, whatever its revision. A later
            // DISMISSED with a higher revision still replaces it.
            if (
                existingStatus == "APPROVED" &&
                status == "PENDING"
            ) {
                // Cannot reverse approval — ignore silently.
            } else if (existing == null ||
                revision > existing.long("revision") ||
                (
                    revision == existing.long("revision") &&
                        updatedAt > existing.long("updated_at_ms")
                    )
            ) {
                val updated = obj(
                    "registration_id" to registrationId,
                    "status" to status,
                    "revision" to revision,
                    "updated_at_ms" to updatedAt,
                    "athlete_id" to disposition.string("athlete_id"),
                )
                selfRegistrationDispositions[registrationId] = updated
                try {
                    saveSelfRegistrationsToDisk()
                } catch (e: Exception) {
                    // Roll the map back to its prior state so memory never holds a disposition
                    // that failed to reach disk, then rethrow to the caller.
                    if (existing == null) {
                        selfRegistrationDispositions.remove(registrationId)
                    } else {
                        selfRegistrationDispositions[registrationId] = existing
                    }
                    throw e
                }
            }
            // This returns what is stored, which is the older entry when the incoming one was
            // stale or an ignored reversal.
            return obj(
                "ok" to true,
                "disposition" to selfRegistrationDispositions[registrationId]!!,
            )
        }
        val registrationId = cleanSelfRegText(root.string("registration_id"), 32).uppercase()
        require(registrationId.matches(Regex("""SR-[0-9A-F]{16}"""))) {
            "Registration ID must match format SR-<16 hex characters>"
        }
        val expectedTournament = getTournamentId().ifBlank { "channel-league-novice-2026-11-20" }
        val requestedTournament = cleanSelfRegText(root.string("tournament_id"), 64)
            .ifBlank { expectedTournament }
        // Any well-formed tournament id is accepted; the shape check keeps
        // malformed input out of storage.
        require(requestedTournament.matches(Regex("^[A-Za-z0-9][A-Za-z0-9_-]{1,63}$"))) {
            "Valid tournament ID is required"
        }
        val firstName = cleanSelfRegText(root.string("first_name"), 48)
        val lastName = cleanSelfRegText(root.string("last_name"), 48)
        require(firstName.isNotEmpty() && lastName.isNotEmpty()) { "First and last name are required" }
        // Uppercase, strip everything outside A-Z, 0-9, underscore and hyphen, then keep at most 8
        // characters. For example "ab-c.d" becomes "AB-CD".
        val teamId = cleanSelfRegText(root.string("team_id"), 12).uppercase()
            .replace(Regex("""[^A-Z0-9_-]"""), "")
            .take(8)
        val teamName = cleanSelfRegText(root.string("team_name"), 80)
        require(teamId.length >= 2 && teamName.length >= 2) { "School name and code are required" }
        val divisionId = cleanSelfRegText(root.string("division_id"), 24).uppercase()
            .ifBlank { "NOVICE" }
        require(divisionId in setOf("NOVICE", "JV", "VARSITY", "GIRLS", "BOYS", "U16", "U18")) {
            "Unsupported division"
        }
        val weightClassId = cleanSelfRegText(root.string("weight_class_id"), 8)
        require(
            weightClassId in setOf(
                "100", "106", "107", "113", "114", "120", "126", "132", "138", "144", "145",
                "150", "152", "157", "165", "175", "185", "190", "205", "215", "235", "285",
            ),
        ) {
            "Unsupported weight class"
        }
        // Zero or negative becomes 1 and 50000 becomes 10000, so the comparison below works on a
        // bounded range.
        val revision = root.long("revision").coerceIn(1L, 10_000L)
        // A non-positive submission time falls back to the local clock.
        val submittedAt = root.long("submitted_at_ms").takeIf { it > 0L } ?: System.currentTimeMillis()
        val updatedAt = root.long("updated_at_ms").coerceAtLeast(0L)
        val existing = selfRegistrations[registrationId]
        // Entries count as pending if they have no disposition, are PENDING, or were dismissed but
        // resubmitted at a higher revision. Approved entries, and dismissed ones not resubmitted,
        // free their slot.
        val pendingCount = selfRegistrations.count { (id, registration) ->
            val final = selfRegistrationDispositions[id]
            final == null ||
                final.string("status") == "PENDING" ||
                (
                    final.string("status") == "DISMISSED" &&
                        registration.long("revision") > final.long("revision")
                    )
        }
        // The cap applies only to new IDs. Updates to an already staged ID are accepted even when
        // the queue is full.
        require(existing != null || pendingCount < 2_500) {
            "Self-registration staging queue is full"
        }
        val input = obj(
            "registration_id" to registrationId,
            "tournament_id" to requestedTournament,
            "first_name" to firstName,
            "last_name" to lastName,
            "public_display_name" to "$firstName $lastName".take(96),
            "team_id" to teamId,
            "team_name" to teamName,
            "division_id" to divisionId,
            "weight_class_id" to weightClassId,
            "revision" to revision,
            "submitted_at_ms" to submittedAt,
            "updated_at_ms" to updatedAt,
        )
        val shouldReplace = existing == null ||
            revision > existing.long("revision") ||
            (
                revision == existing.long("revision") &&
                    updatedAt > existing.long("updated_at_ms")
                )
        val selfReg = if (shouldReplace) {
            selfRegistrations[registrationId] = input
            try {
                saveSelfRegistrationsToDisk()
            } catch (e: Exception) {
                if (existing == null) {
                    selfRegistrations.remove(registrationId)
                } else {
                    selfRegistrations[registrationId] = existing
                }
                throw e
            }
            input
        } else {
            existing
        }
        // UPDATED_PENDING is reported for any known ID, even when a stale request left the stored
        // entry unchanged.
        return obj(
            "ok" to true,
            "status" to if (existing == null) "STAGED_PENDING" else "UPDATED_PENDING",
            "registration" to selfReg!!,
        )
    }

    private var ktorServer: ApplicationEngine? = null

    @Throws(IOException::class, InterruptedException::class)
    fun start() {
        check(executor.isShutdown.not()) { "Closed server cannot restart" }
        // A second start while running does nothing. After close, the check above refuses a
        // restart.
        if (!running.compareAndSet(false, true)) return
        try {
        val engine = embeddedServer(CIO, port = port, host = bindHost, watchPaths = emptyList()) {
            configureKtorRouting(this)
        }
        engine.start(wait = false)
        ktorServer = engine
        // resolvedConnectors is a suspend call. It yields the real port when port 0 asked for an
        // ephemeral one.
        actualBoundPort = runBlocking {
            val boundHttp = engine.resolvedConnectors().firstOrNull {
                it.type == ConnectorType.HTTP
            }
                ?: error("CIO embedded server did not expose an HTTP connector")
            boundHttp.port
        }
        // A negative httpsPort disables TLS. Failure here is not fatal, so HTTP keeps serving and
        // the periodic task retries.
        if (httpsPort >= 0) runCatching { refreshLanAddresses() }
        runCatching { broadcast() }
        registryTask = scheduler.scheduleWithFixedDelay({
            // An exception escaping a fixed-delay task would cancel its later runs, so every task
            // body is wrapped.
            runCatching {
                refreshLanAddresses()
                registryResponse()
                broker.tick()
            }
        }, 0, 15, TimeUnit.SECONDS)
        scheduler.scheduleWithFixedDelay({
            runCatching {
                // The state snapshot is taken under the instance lock and the broadcast runs
                // outside it. Only a primary whose game session matches the current tournament
                // sends.
                val payloadAndLobby = synchronized(this) {
                    if (getRole() != VenueServerRole.PRIMARY || tapGame?.session != "game:${getTournamentId()}") {
                        null
                    } else {
                        Pair(getTournamentId(), gameState())
                    }
                }
                if (payloadAndLobby != null) {
                    broker.broadcastData(payloadAndLobby.first, payloadAndLobby.second, "game-state", 2)
                }
            }
        }, 500, 500, TimeUnit.MILLISECONDS)
        scheduler.scheduleWithFixedDelay({
            runCatching {
                replica?.tick()
                synchronized(this) {
                    applyReplicaState()
                }
            }
        }, 250, 500, TimeUnit.MILLISECONDS)
        // A backup follows the primary it was pinned to.
        val resumeOrigin = replicatedFromOrigin
        val resumeRoot = pinnedPrimary
        if (
            replica == null &&
            getRole() == VenueServerRole.BACKUP &&
            !resumeOrigin.isNullOrBlank() &&
            resumeRoot != null
        ) {
            // The copy keeps followPrimary from sharing the pinned array.
            followPrimary(resumeOrigin, resumeRoot.copyOf())
        }
        } catch (failure: Exception) {
            // Undo a partial start so running is false again and a later start can retry.
            running.set(false)
            runCatching { ktorServer?.stop(50, 100) }
            ktorServer = null
            sslServerSocket?.close()
            throw failure
        }
    }

    fun refreshLanAddresses() {
        // The lock serialises refreshes from start and from the scheduler, so only one listener is
        // ever being rebuilt.
        synchronized(tlsLock) {
            if (!running.get() || httpsPort < 0) return
            val ip = discoverLanIpv4()
            // An unchanged address with an open listener keeps the current certificate and socket.
            if (ip == tlsLanIp && sslServerSocket?.isClosed == false) return
            val (context, der) = createSelfSignedTlsMaterial(ip, authorityKeyPair)
            // A rebuild reuses the port actually bound, so an ephemeral port from httpsPort 0
            // stays stable across certificate changes.
            val desiredPort = sslServerSocket?.localPort?.takeIf { it > 0 } ?: httpsPort
            sslServerSocket?.close()
            sslServerSocket = null
            val listener = context.serverSocketFactory.createServerSocket() as SSLServerSocket
            // Lets the port just released by the old listener be bound again at once.
            listener.reuseAddress = true
            listener.bind(InetSocketAddress(bindHost, desiredPort), 64)
            sslServerSocket = listener
            tlsCertificateDer = der
            tlsLanIp = ip
            // Closing a listener makes accept throw, which ends that listener's loop. A replaced
            // listener's thread therefore exits on its own.
            executor.execute {
                while (running.get() && !listener.isClosed) {
                    val client = try {
                        listener.accept()
                    } catch (_: IOException) {
                        break
                    }
                    clients += client
                    executor.execute { handleClient(client, isTls = true) }
                }
            }
        }
    }

}
