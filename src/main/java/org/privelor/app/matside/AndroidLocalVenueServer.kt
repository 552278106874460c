package org.privelor.app.matside

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.withCharset
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.ConnectorType
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.request.uri
import io.ktor.server.response.ApplicationSendPipeline
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.core.toByteArray
import io.ktor.utils.io.core.use
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.ArrayList
import java.util.Base64
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import kotlin.Pair
import kotlin.Unit
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.text.Regex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import org.privelor.core.protocol.ApplyOutcome
import org.privelor.core.protocol.AuthorityTransferRecord
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.PinnedVenueTls
import org.privelor.core.protocol.PrivacyGuard
import org.privelor.core.protocol.Role
import org.privelor.core.protocol.SignedEvent
import org.privelor.core.protocol.StreamVerifier
import org.privelor.core.protocol.decodeBinaryBracketState
import org.privelor.core.protocol.decodeBinaryMatBoard
import org.privelor.core.protocol.decodeBinarySignedPacket
import org.privelor.core.protocol.decodeBinarySummary
import org.privelor.core.protocol.encodeBinaryBracketState
import org.privelor.core.protocol.encodeBinaryMatBoard
import org.privelor.core.protocol.encodeBinarySummary
import org.privelor.core.rules.BoutLifecycleStatus
import org.privelor.core.rules.MatBoutAssignment
import org.privelor.core.rules.MatchPeriod
import org.privelor.core.rules.MatsideOperatingMode
import org.privelor.core.rules.NfhsMatchEngine
import org.privelor.core.rules.PublicAllMatsScoreboardViewModel
import org.privelor.core.rules.PublicScoreboardViewModel
import org.privelor.core.rules.RulesBundle
import org.privelor.core.rules.TimerKind
import org.privelor.core.rules.WinType
import org.privelor.core.rules.WrestlerCorner
import org.privelor.core.rules.WrestlerPosition
import org.privelor.feature.control.replayMatchCommand
import org.privelor.feature.p2p.VenuePeerRegistry

/**
 * Writes to a sibling ".pending" file and syncs it, then renames it over the target, so readers
 * see either the old file or the new one. "bouts.json" uses "bouts.pending", and "venue" uses
 * "venue.pending".
 */
fun writeVenueFile(path: Path, bytes: ByteArray) {
    val pendingPath = path.resolveSibling(path.fileName.toString().substringBeforeLast('.') + ".pending")
    FileOutputStream(pendingPath.toFile()).use {
        it.write(bytes)
        it.fd.sync()
    }
    Files.move(pendingPath, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    // Syncing the directory makes the rename durable. It is best-effort because some filesystems
    // refuse to open a directory this way.
    runCatching {
        FileChannel.open(path.toAbsolutePath().parent, StandardOpenOption.READ).use { it.force(true) }
    }
}

/**
 * Local venue server: holds the venue authority identity and serves venue state to LAN clients
 * over HTTP/SSE. The role (PRIMARY or BACKUP) and the signed control state are persisted under
 * [storageDirectory] and restored on restart.
 */
@Suppress("LargeClass", "MagicNumber", "TooManyFunctions", "UnusedPrivateMember")
class AndroidLocalVenueServer(
    storageDirectory: Path,
    port: Int = DEFAULT_PORT,
    httpsPort: Int = DEFAULT_HTTPS_PORT,
    bindHost: String = "0.0.0.0",
    initialRole: VenueServerRole = VenueServerRole.PRIMARY,
    tournamentId: String = "",
    tournamentName: String = "PriveLor Local Venue",
    rulesVersion: String = "NFHS-2026-27-v1",
    initialMatCount: Int = 0,
    initialGrowthAllowanceTenths: Int = 0,
    authorityKeys: KeyPairMaterial? = null,
    assetLoader: (String) -> InputStream? = defaultDiskAssetLoader(),
    registryPath: Path = storageDirectory.resolve("venue-registry.json"),
    publicPlayerWebBaseUrl: String = "https://player-web.example/privelor",
    /** Public Nostr relay list. */
    publicNostrRelays: List<String> = emptyList(),
    /** Public HTTPS origin of the venue. */
    publicOrigin: String = defaultConfiguredOrigin(),
    /** TURN server URLs to advertise in ICE configuration (e.g. "turn:turn.example.com:3478"). */
    turnUrls: List<String> = defaultTurnUrlList(),
    /**
     * TURN server shared secret (coturn `static-auth-secret`).
     * Read from the `PRIVELOR_TURN_SECRET` environment variable when not passed explicitly.
     */
    turnSecret: String = System.getenv("PRIVELOR_TURN_SECRET").orEmpty(),
    /** Seconds until minted TURN credentials expire. Defaults to 3600 (1 hour). */
    turnTtlSeconds: Int = 3600,
    /**
     * Officials password; blank means officials auth is not required.
     * Read from the `PRIVELOR_OFFICIALS_PASSWORD` environment variable when not passed explicitly.
     */
    officialsPassword: String = System.getenv("PRIVELOR_OFFICIALS_PASSWORD").orEmpty(),
) : AutoCloseable {
    val storageDirectory: Path = storageDirectory
    val port: Int = port              // HTTP port (default 8480)
    val httpsPort: Int = httpsPort    // HTTPS port (default 8443)
    val bindHost: String = bindHost
    // Publicly reachable player-site base URL.
    @Volatile var publicPlayerWebBaseUrl: String = publicPlayerWebBaseUrl
    @Volatile var publicNostrRelays: List<String> = publicNostrRelays
    // Public HTTPS origin of the configured venue.
    @Volatile var publicOrigin: String = publicOrigin
    @Volatile var turnUrls: List<String> = turnUrls
    @Volatile var turnSecret: String = turnSecret
    @Volatile var turnTtlSeconds: Int = turnTtlSeconds

    val rulesVersion: String = rulesVersion
    internal val assetLoader: (String) -> InputStream? = assetLoader
    private val officialsPassword: String = officialsPassword
    /**
     * Only the empty string turns auth off. A whitespace-only password still requires officials
     * auth.
     */
    val officialsAuthRequired: Boolean
        get() = officialsPassword.isNotEmpty()
    private val configuredDefaultTournamentId: String = tournamentId
    private val configuredDefaultTournamentName: String = tournamentName
    /**
     * Out-of-range counts are clamped rather than rejected: 25 becomes 20 and -3 becomes 0.
     */
    private val configuredInitialMatCount: Int = initialMatCount.coerceIn(0, 20)
    /**
     * The value is in tenths and clamped to 0..200, so 350 is stored as 200 (20.0).
     */
    private val configuredInitialGrowthAllowanceTenths: Int = initialGrowthAllowanceTenths.coerceIn(0, 200)
    private val officialsAuthLock = Any()
    private val officialsAuthFailures = LinkedHashMap<String, ArrayDeque<Long>>()
    // Device key: the given authority keys, or one loaded or created in the storage directory.
    private val deviceKeyPair: KeyPairMaterial = authorityKeys ?: loadOrCreateAuthorityKey(storageDirectory)
    /**
     * Falls back to the device key when no replica authority can be loaded from
     * replica-authority.cbor.
     */
    @Volatile private var authorityKeyPair: KeyPairMaterial = ReplicaAuthorityBackup.load(storageDirectory.resolve("replica-authority.cbor"), deviceKeyPair)
        ?: deviceKeyPair // the stored replica authority wins over the device key
    /**
     * Starts at -1, below any non-negative version.
     */
    @Volatile private var replicaAppliedVersion = -1L

    // The role is persisted with the venue state and restored on restart.
    /** Current role. Derived from the quorum while one is installed
     *  (PRIMARY only when writable AND the applied version matches),
     *  else the server's own role. */
    @Volatile var role: VenueServerRole = initialRole
        get() {
            val q = replica
            if (q != null) {
                // While a quorum is installed, the stored field is ignored. A writable quorum
                // whose version is ahead of the applied one still reports BACKUP until it catches
                // up.
                return if (q.writable() && replicaAppliedVersion == q.version())
                    VenueServerRole.PRIMARY else VenueServerRole.BACKUP
            }
            return field
        }
        private set

    @Volatile var replicatedFromOrigin = ""
        private set

    private val publicationRunning = AtomicBoolean(false)

    private val publicationDirty = AtomicBoolean(false)
    private val lastNostrRelayPublishMs = AtomicLong(0L)

    private val lastNostrCreatedAtSec = AtomicLong(0L)

    @Volatile internal var signedProjection: String = ""

    @Volatile internal var signedProjectionBytes: ByteArray = ByteArray(0)

    @Volatile private var signedProjectionSha256: String = ""

    @Volatile internal var signedProjectionEtag: String = ""

    /**
     * Must stay below the clamped fields at 90 and 91. Declared above them, it would read their
     * backing fields still at 0.
     */
    @Volatile internal var body: JsonObject = emptyProjection(tournamentId, tournamentName, rulesVersion, publisherPubkeyHex, configuredInitialMatCount, configuredInitialGrowthAllowanceTenths)
    private var archivedGeneratedTournamentId: String = ""

    @Volatile private var actualBoundPort: Int = port
    private var tlsCertificateDer: ByteArray = ByteArray(0)
    /**
     * Both clocks are read once, together. An elapsed nanoTime can then be added to the wall-clock
     * epoch: 2_500_000_000 ns later is venueEpochMs + 2500.
     */
    private val venueEpochMs: Long = System.currentTimeMillis()
    private val venueMonotonicNs: Long = System.nanoTime()
    internal val running = AtomicBoolean(false)

    private var tlsLanIp: String = ""
    private val tlsLock = Any()

    /**
     * All pools use daemon threads, so they never keep the JVM alive after the main thread ends.
     */
    private val executor = Executors.newCachedThreadPool { task -> Thread(task, "privelor-venue").apply { isDaemon = true } }
    /**
     * A single thread means publications run one at a time, in submission order.
     */
    private val publications = Executors.newSingleThreadExecutor { task -> Thread(task, "privelor-publication").apply { isDaemon = true } }
    /**
     * At most three Nostr publishes run at once. Further tasks wait in the pool's queue.
     */
    private val nostrExecutor = Executors.newFixedThreadPool(3) { task -> Thread(task, "privelor-nostr-pub").apply { isDaemon = true } }
    private val scheduler = Executors.newSingleThreadScheduledExecutor { task -> Thread(task, "privelor-backup").apply { isDaemon = true } }
    // Socket timeouts run on their own timer rather than on the scheduler.
    private val socketTimers = ScheduledThreadPoolExecutor(1, ThreadFactory { task -> Thread(task, "privelor-socket-timer").apply { isDaemon = true } })
        .apply { removeOnCancelPolicy = true }

    /**
     * Iterators see a snapshot, so sockets can be added or removed while another thread walks the
     * list.
     */
    private val clients = CopyOnWriteArrayList<Socket>()
    // SSE subscribers each keep a bounded queue.
    internal val sseClients = ConcurrentHashMap<Socket, ArrayBlockingQueue<String>>()
    internal val sseQueues: java.util.concurrent.ConcurrentHashMap.KeySetView<kotlinx.coroutines.channels.Channel<String>, Boolean> =
        java.util.concurrent.ConcurrentHashMap.newKeySet()
    private val compactSseLock = Any()
    private var compactSseTournamentId: String = ""
    private var compactSseHeadSha256: String = ""
    private var compactSseInitPayloadJson: String = ""
    /**
     * 512 is only the starting capacity. ArrayDeque grows, so this does not cap the ring.
     */
    private val compactSseRing = ArrayDeque<CompactSseFrame>(512)
    internal val compactSseSignals: java.util.concurrent.ConcurrentHashMap.KeySetView<kotlinx.coroutines.channels.Channel<Unit>, Boolean> =
        java.util.concurrent.ConcurrentHashMap.newKeySet()
    internal val compactSseSocketClients = ConcurrentHashMap<Socket, ArrayBlockingQueue<Unit>>()
    internal val votes = LinkedHashMap<String, String>()
    // Self-registrations, persisted to their own file apart from the venue state.
    private val selfRegistrationsFile = storageDirectory.resolve("self-registrations.json")
    private val selfRegistrations = LinkedHashMap<String, JsonObject>()
    private val selfRegistrationDispositions = LinkedHashMap<String, JsonObject>()
    private val certificates = LinkedHashMap<String, DelegatedCertificate>()
    private val certificateRoots = LinkedHashMap<String, ByteArray>()
    private val verifiers: MutableMap<Int, StreamVerifier> = mutableMapOf()
    private val verifierRoots: MutableMap<Int, ByteArray> = mutableMapOf()
    private val engines: MutableMap<String, NfhsMatchEngine> = mutableMapOf()
    // Per-bout engine clock sync state.
    private val engineClockSync = mutableMapOf<String, EngineClockSync>()
    // Per-bout clock interpolators.
    private val boutClockTrackers = mutableMapOf<String, BoutClockInterpolator>()
    private val events = mutableListOf<SignedEvent>()
    // Cached wire forms of the signed events.
    private val eventWireCache = mutableListOf<CborValue>()
    private val streamEvents = mutableMapOf<String, TreeMap<Long, SignedEvent>>()
    internal val backupKeys = mutableSetOf<String>()
    private var controlHead = ByteArray(32)
    private var durableState: CborValue? = null
    private var durableRole = initialRole
    // Tap requests awaiting processing; handlers run on several threads.
    private val pendingTapRequests = ConcurrentLinkedQueue<PendingTapRequest>()
    // Latest telemetry per bout id.
    private val gameTelemetry = LinkedHashMap<String, Pair<Long, CborValue>>()
    // Known venue peers, persisted at registryPath.
    val registry: VenuePeerRegistry = VenuePeerRegistry(registryPath)
    // Peer room broker; admission requires a PRIMARY serving the admitted tournament.
    internal val broker: VenueRoomBroker = VenueRoomBroker(
        ::authorizeRoom,
        ::roomRpc,
        { admission: CborValue ->
            role == VenueServerRole.PRIMARY &&
                this.tournamentId.isNotBlank() &&
                admission.text("tournament_id") == this.tournamentId
        },
    ).also { created ->
        created.iceServers = { admission: CborValue ->
            val peerId = (admission.find("peer_id") as? CborValue.TextValue)?.value ?: "peer"
            mintTurnIceServersCbor(peerId)
        }
    }
    // Peer directory snapshot: tournament, root and grant.
    @Volatile internal var peerTournament: String = ""
    @Volatile internal var peerRoot: String = ""
    @Volatile internal var peerGrant: String = ""
    // Pinned primary authority key; a BACKUP seeds it from the persisted root.
    @Volatile private var pinnedPrimary: ByteArray? = null

    @Volatile private var replica: VenueQuorum? = null
    @Volatile private var sslServerSocket: SSLServerSocket? = null

    /** When set, the server reports itself as BACKUP. */
    @Volatile var mirrorReadOnly: Boolean = false

    val boundPort: Int get() = actualBoundPort

    /** Bound HTTPS port, or the configured one when no TLS socket is open. */
    val boundHttpsPort: Int get() = sslServerSocket?.localPort ?: httpsPort

    @Volatile private var peerMat: Int = 0
    @Volatile private var peerCertificate: DelegatedCertificate? = null
    /** Rules version from the body, or [rulesVersion] when the body has none. */
    val activeRulesVersion: String get() {
        val fromBody = body.string("rules_version")
        return if (fromBody.isNotBlank()) fromBody else rulesVersion
    }
    private val rules: RulesBundle get() = RulesBundle.forRulesetId(activeRulesVersion)

    val tournamentId: String get() = body.string("tournament_id")

    val tournamentName: String get() = body.string("tournament_name")

    val snapshotEpoch: Long get() = body.long("snapshot_epoch")

    val controlSequenceHead: Long get() = body.long("control_sequence_head")

    /** Get active mat number from first bout */
    val activeMatNumber: Int get() {
        val bouts = body.array("bouts")
        // Yields 0 when there are no bouts or the first bout has no mat assigned.
        return bouts.firstOrNull()?.jsonObject?.long("assigned_mat_id")?.toInt() ?: 0
    }

    /** Publisher ed25519 public key hex */
    val publisherPubkeyHex: String get() = DomainCrypto.toHex(authorityKeyPair.publicKey)

    /** Role name as reported on the wire; a read-only mirror reports BACKUP. */
    internal val effectiveRoleName: String
        get() = if (mirrorReadOnly) "BACKUP" else role.name

    val pinnedPrimaryHex: String
        get() = pinnedPrimary?.let { DomainCrypto.toHex(it) }.orEmpty()

    @Volatile private var backupEvents: HttpURLConnection? = null
    @Volatile private var backupGeneration = 0L
    private var backupTask: ScheduledFuture<*>? = null
    private var compactSseSeq: Long = 0L
    private var ktorServer: ApplicationEngine? = null
    private var peakGameActive = 0
    private var peakGameClients = 0
    private var registryTask: ScheduledFuture<*>? = null
    private var tapGame: TapGameAuthority? = null

    init {
        Files.createDirectories(storageDirectory)
        val saved = storageDirectory.resolve("venue-state.cbor")
        if (Files.exists(saved)) {
            val envelope = decode(Files.readAllBytes(saved))
            val root = envelope.bytes("root")
            // The wire state is checked against the envelope's root before any of it is installed.
            val wire = verifyEnvelope(envelope.bytes("wire"), root)
            val persistedRole = envelope.text("role")
            // Only a BACKUP may restore state rooted in a key other than the current authority key.
            if (persistedRole != VenueServerRole.BACKUP.name && !root.contentEquals(authorityKeyPair.publicKey)) {
                throw IllegalArgumentException("Venue authority key changed")
            }
            installState(wire)
            // The role is set only after installState succeeds. An unknown role name makes valueOf
            // throw.
            role = VenueServerRole.valueOf(persistedRole)
            // A BACKUP pins the persisted root as its primary.
            if (role == VenueServerRole.BACKUP && this.tournamentId.isNotBlank()) pinnedPrimary = root
            // An envelope without an origin text leaves this empty.
            replicatedFromOrigin = (envelope.find("origin") as? CborValue.TextValue)?.value.orEmpty()
            // These record the state and role exactly as persisted on disk.
            durableState = wire
            durableRole = role
        } else {
            // When no state file exists, an initial state is published instead of restored.
            publish(false)
        }

        // Restore the replica group membership and its genesis binding.
        val groupFile = storageDirectory.resolve("replica-group.cbor")
        if (Files.exists(groupFile)) {
            val persisted = ReplicaWire.decode(Files.readAllBytes(groupFile))
            // The group file must carry a "group" entry; without one, the !! throws and
            // construction fails.
            activateReplica(
                ReplicaGroup(persisted.find("group")!!, persisted.qBytes("root")),
                persisted.qBytes("genesis"),
            )
            applyReplicaState()
        } else {
            // Without a replica group, migrate state left by generated venues.
            archiveUntouchedGeneratedVenue(saved)
            upgradeUntouchedEmptyGeneratedVenue()
            upgradeGeneratedRunningOrder()
            upgradeCompletedVenueBouts()
        }
        // Runs on every start, whichever branch ran above, and last of all.
        loadSelfRegistrationsFromDisk()
    }

    /**
     * Kotlin runs property initializers and init blocks in source order, so these run after init
     * and reset anything init wrote to them back to these empty defaults.
     */
    private var lastCompactPackets: Map<String, ByteArray> = emptyMap()

    private var lastCompactRawPackets: Map<String, ByteArray> = emptyMap()

    private var compactPublicationError = ""

    private var compactProjection = ""

    private var compactPacketCache = emptyMap<String, VenueBracketPacket>()

    internal enum class OfficialsAuthOutcome { ALLOWED, UNAUTHORIZED, RATE_LIMITED }

    private fun isLoopbackAddr(addr: String): Boolean {
        return addr == "127.0.0.1" ||
            addr.startsWith("127.0.0.1:") ||
            addr == "::1" ||
            addr == "0:0:0:0:0:0:0:1" ||
            addr == "localhost" ||
            addr.startsWith("localhost:")
    }

    /**
     * Rate-limit key for officials-auth failure accounting.
     *
     * For a loopback peer the real-IP header is used, then the first
     * forwarded-for entry; otherwise the peer address. Capped at 64 chars.
     */
    internal fun resolveAuthClientKey(
        remoteAddr: String?,
        realIpHeader: String?,
        forwardedForHeader: String? = null,
    ): String {
        val peer = remoteAddr?.trim()?.removePrefix("/").orEmpty()
        // A bracketed IPv6 peer such as "[::1]:8080" becomes "::1". An unbracketed host keeps any
        // ":port" suffix.
        val peerHost = if (peer.startsWith("[")) peer.substringAfter("[").substringBefore("]") else peer
        // Headers count only when the direct peer is loopback. From any other peer they are
        // ignored, so a remote client cannot choose its own throttle key.
        if (isLoopbackAddr(peerHost)) {
            val trusted = realIpHeader?.trim().orEmpty()
            // A loopback real-IP value falls through to the forwarded-for entry before it is used.
            if (trusted.isNotEmpty() && !isLoopbackAddr(trusted)) return trusted.take(64)
            val forwarded = forwardedForHeader?.split(',')?.firstOrNull()?.trim().orEmpty()
            if (forwarded.isNotEmpty()) return forwarded.take(64)
            if (trusted.isNotEmpty()) return trusted.take(64)
        }
        // The 64-character cap bounds the size of keys stored in the failure map.
        return peerHost.ifEmpty { "unknown" }.take(64)
    }

    /**
     * Brute-force throttle + constant-time password check.
     */
    private fun evaluateOfficialsAuth(
        candidate: String?,
        clientKey: String,
        nowMs: Long = System.currentTimeMillis(),
    ): OfficialsAuthOutcome {
        // An empty configured password admits every caller, so failures are neither counted nor
        // throttled.
        if (officialsPassword.isEmpty()) return OfficialsAuthOutcome.ALLOWED
        val provided = candidate?.trim().orEmpty()
        synchronized(officialsAuthLock) {
            // Sliding 60-second window: stamps older than the cutoff are dropped, and a stamp
            // exactly at the cutoff still counts. Failures at 0 through 9 s block non-blank
            // attempts until 60.001 s, when the first one expires.
            val cutoff = nowMs - OFFICIALS_AUTH_WINDOW_MS
            officialsAuthFailures[clientKey]?.let { q ->
                while (q.isNotEmpty() && q.first() < cutoff) q.removeFirst()
                // Removing emptied queues keeps the map size equal to the number of clients with
                // recent failures.
                if (q.isEmpty()) officialsAuthFailures.remove(clientKey)
            }
            val q = officialsAuthFailures[clientKey]
            // Non-blank attempts are refused after 10 failures within the last minute.
            if (provided.isNotEmpty() && (q?.size ?: 0) >= OFFICIALS_AUTH_MAX_FAILURES) {
                return OfficialsAuthOutcome.RATE_LIMITED
            }
            // A blank code never matches.
            val match = provided.isNotEmpty() && MessageDigest.isEqual(
                officialsPassword.toByteArray(Charsets.UTF_8),
                provided.toByteArray(Charsets.UTF_8),
            )
            if (match) {
                // A correct code clears this client's failure history at once.
                officialsAuthFailures.remove(clientKey)
                return OfficialsAuthOutcome.ALLOWED
            }
            if (provided.isNotEmpty()) {
                // Caps the map at 1024 clients. LinkedHashMap keeps insertion order, so the client
                // that first failed earliest is evicted. Clients already in the map are never
                // evicted to make room for themselves.
                if (officialsAuthFailures.size >= 1024 && !officialsAuthFailures.containsKey(clientKey)) {
                    officialsAuthFailures.entries.iterator().let { itr ->
                        if (itr.hasNext()) {
                            officialsAuthFailures.remove(itr.next().key)
                        }
                    }
                }
                officialsAuthFailures.getOrPut(clientKey) { ArrayDeque() }.addLast(nowMs)
            }
            return OfficialsAuthOutcome.UNAUTHORIZED
        }
    }

    /**
     * Whether the payload carries a `"disposition": {...}` object, as a
     * self-registration request does. Malformed JSON yields false.
     */
    internal fun isSelfRegistrationDispositionPayload(rawJson: String): Boolean =
        runCatching { parse(rawJson)["disposition"] is JsonObject }.getOrDefault(false)

    /**
     * HTTP status and JSON body for an [OfficialsAuthOutcome].
     */
    internal fun officialsAuthPayload(outcome: OfficialsAuthOutcome): Pair<Int, JsonObject> {
        return when (outcome) {
            OfficialsAuthOutcome.ALLOWED -> 200 to obj(
                "ok" to true,
                "required" to officialsAuthRequired,
                "authorized" to true,
            )
            OfficialsAuthOutcome.UNAUTHORIZED -> 401 to obj(
                "ok" to false,
                "required" to true,
                "authorized" to false,
                "error" to "Officials access code required",
            )
            // The wait in the message matches the 60-second failure window.
            OfficialsAuthOutcome.RATE_LIMITED -> 429 to obj(
                "ok" to false,
                "required" to true,
                "authorized" to false,
                "error" to "Too many failed attempts. Wait 60 seconds and try again.",
            )
        }
    }

    /** Caches the signed projection with its UTF-8 bytes, payload SHA-256
     *  and quoted ETag (empty when the hash is missing). */
    private fun updateSignedProjectionCache(projection: String, parsedObj: JsonObject? = null) {
        val bytes = projection.toByteArray(Charsets.UTF_8)
        val obj = parsedObj ?: runCatching { parse(projection) }.getOrNull()
        val sha = obj?.string("payload_sha256_hex").orEmpty()
        this.signedProjection = projection
        this.signedProjectionBytes = bytes
        this.signedProjectionSha256 = sha
        // An empty ETag makes ifNoneMatchSatisfied return false, so no conditional match occurs
        // without a payload hash.
        this.signedProjectionEtag = if (sha.isNotEmpty()) "\"$sha\"" else ""
    }

    /** Venue monotonic time in ms, derived from anchored wall + monotonic ns. */
    private fun venueTimeMs(): Long = venueEpochMs + (System.nanoTime() - venueMonotonicNs) / 1_000_000L

    /**
     * Evaluate `If-None-Match` against [etag]. Handles a comma-separated
     * list, `*`, and `W/` weak tags.
     */
    internal fun ifNoneMatchSatisfied(header: String?, etag: String): Boolean {
        if (header.isNullOrBlank() || etag.isBlank()) return false
        return header.split(',').any { candidate ->
            val tag = candidate.trim().removePrefix("W/").trim()
            tag == "*" || tag == etag
        }
    }

    /**
     * Returns a copy made under the lock, so callers can iterate without holding it.
     */
    fun authorizedBackupKeys(): Set<String> = synchronized(this) { backupKeys.toSet() }

    @Synchronized
    fun registerMatPeer(
        tournament: String,
        root: String,
        mat: Int,
        grant: String,
        certificate: DelegatedCertificate? = null,
    ) {
        peerTournament = tournament
        peerRoot = root
        peerGrant = grant
        peerMat = mat
        peerCertificate = certificate
    }

    // Builds peer registry records and answers registry and occupancy queries for the local venue.

    /**
     * Builds and signs this device's registry record for one tournament and root. A prior entry
     * for the same device key and role supplies the previous epoch.
     */
    private fun peerRecord(tid: String, rootHex: String, peerRole: String, grant: String, mats: List<JsonElement>): JsonObject {
        val explicitOrigin = normalizeConfiguredOrigin(publicOrigin)
        // A configured public origin replaces discovery entirely; otherwise an HTTPS origin is
        // added only while a TLS socket exists.
        val origins = if (explicitOrigin.isNotBlank()) listOf(explicitOrigin) else listOf("http://${discoverLanIpv4()}:$boundPort") +
            (if (sslServerSocket != null) listOf("https://${discoverLanIpv4()}:$boundHttpsPort") else emptyList())
        val selfHex = DomainCrypto.toHex(deviceKeyPair.publicKey)
        val existing = registry.entries(rootHex, tid, false).firstOrNull { it.string("peer_pubkey_hex") == selfHex && it.string("role") == peerRole }
        val grantEpoch = existing?.long("authority_epoch") ?: 1L
        // Mat peers take the epoch from their delegated certificate; other roles use the highest
        // bout authority_epoch, never below 1.
        val bindingEpoch = if (peerRole == "MAT_PEER") peerCertificate?.authorityGeneration ?: 1L else body.array("bouts").maxOfOrNull { it.jsonObject.long("authority_epoch") }?.coerceAtLeast(1L) ?: 1L
        val unsigned = obj("tournament_id" to tid, "root_pubkey_hex" to rootHex, "peer_pubkey_hex" to selfHex,
            "authority_epoch" to max(bindingEpoch, grantEpoch), "role" to peerRole,
            "origins" to JsonArray(origins.map { JsonPrimitive(it) }), "nostr_relay_urls" to JsonArray(origins.map { JsonPrimitive(it.replaceFirst("http", "ws") + "/api/privelor-nostr") }),
            "p2p_broker_urls" to JsonArray(origins.map { JsonPrimitive(it.replaceFirst("http", "ws") + "/api/privelor-p2p") }),
            "active_rooms" to JsonArray((if (peerRole == "MAT_PEER") listOf("mat:$peerMat")
                else listOf("control:officials", "subtree:venue-super-seed") + (1..20).map { "mat:$it" }).map { JsonPrimitive(it) }), "assigned_mats" to JsonArray(mats), "updated_at_ms" to System.currentTimeMillis())
        // With a replica, non-mat-peer records carry a fresh authority signature over this
        // record's binding instead of the stored root_authorization.
        val adminGrant = if (replica != null && peerRole != "MAT_PEER") DomainCrypto.toHex(DomainCrypto.signDomainBytes("PriveLor:control:v1", VenuePeerRegistry.bytes(VenuePeerRegistry.binding(unsigned)), authorityKeyPair.privateKey)) else grant
        return VenuePeerRegistry.sign(unsigned, deviceKeyPair, adminGrant)
    }

    @Synchronized fun localRegistryRecord(): JsonObject? {
        // Without a local tournament, a record is produced only if this device has joined one as a
        // mat peer.
        if (tournamentId.isBlank()) return if (peerTournament.isNotBlank()) peerRecord(peerTournament, peerRoot, "MAT_PEER", peerGrant, listOf(JsonPrimitive(peerMat))) else null
        // A backup publishes under the pinned primary's key and produces nothing until a primary
        // is pinned.
        val rootHex = DomainCrypto.toHex(if (role == VenueServerRole.BACKUP) (pinnedPrimary ?: return null) else authorityKeyPair.publicKey)
        val roleName = effectiveRoleName
        val entry = registry.entries(rootHex, tournamentId, false).firstOrNull { it.string("peer_pubkey_hex") == DomainCrypto.toHex(deviceKeyPair.publicKey) && it.string("role") == roleName }
        // Empty when the registry holds no matching entry yet.
        val grant = entry?.let { it.string("root_authorization") }.orEmpty()
        val mats = body.array("mats").map { it.jsonObject.getValue("mat_id") }
        return peerRecord(tournamentId, rootHex, roleName, grant, mats)
    }

    /**
     * The mat peer record is added only when its tournament or root differs from the local one, so
     * the same pair is never listed twice.
     */
    @Synchronized fun localRegistryRecords(): List<JsonObject> =
        buildList { localRegistryRecord()?.let(::add) ; if (peerTournament.isNotBlank() && tournamentId.isNotBlank() && (peerTournament != tournamentId || peerRoot != publisherPubkeyHex)) add(peerRecord(peerTournament, peerRoot, "MAT_PEER", peerGrant, listOf(JsonPrimitive(peerMat)))) }

    @Synchronized fun registryResponse(): JsonObject {
        // Records failing verification are dropped and never reach the registry.
        val verified = localRegistryRecords().filter { VenuePeerRegistry.verify(it) }
        if (verified.isNotEmpty()) registry.merge(verified)
        return VenuePeerRegistry.json(registry.entries())
    }

    @Synchronized fun acceptRegistryJson(json: String): JsonObject {
        val parsed = parse(json)
        // Accepts either an object with an "entries" array or a single bare record.
        val records = (parsed["entries"] as? JsonArray)?.map { it.jsonObject } ?: listOf(parsed)
        // A primary countersigns entries from its known backups for the current tournament.
        registry.merge(records.map { record ->
            if (role == VenueServerRole.PRIMARY && record.string("root_pubkey_hex") == publisherPubkeyHex && record.string("role") == "BACKUP" && backupKeys.contains(record.string("peer_pubkey_hex")) && record.string("tournament_id") == tournamentId)
                JsonObject(record + ("root_authorization" to JsonPrimitive(DomainCrypto.toHex(DomainCrypto.signDomainBytes("PriveLor:control:v1", VenuePeerRegistry.bytes(VenuePeerRegistry.binding(record)), authorityKeyPair.privateKey)))))
            else record
        })
        return registryResponse()
    }

    @Synchronized
    fun configuredMatCount(): Int =
        body.optLong("mat_count", 20L).toInt().coerceIn(1, 20)

    @Synchronized
    fun occupiedMatsInfo(): List<JsonObject> {
        val bouts = body.array("bouts").map { it.jsonObject }
        val boutsByMat = bouts.groupBy { it.long("assigned_mat_id").toInt() }
        val mats = body.array("mats").map { it.jsonObject }
        return mats.map { mat ->
            val matId = mat.long("mat_id").toInt()
            // Lifecycle states 2 through 5 count as a bout in progress on the mat.
            val active = boutsByMat[matId].orEmpty().firstOrNull {
                it.long("lifecycle") in 2L until 6L
            }
            // Only a literal boolean true counts; missing or non-boolean values read as stopped.
            val running = active?.get("clock_running")?.jsonPrimitive?.booleanOrNull == true
            obj(
                "mat_id" to matId,
                "android_device_id" to mat.string("android_device_id"),
                "device_pubkey_hex" to mat.string("device_pubkey_hex"),
                "status" to mat.string("status"),
                "clock_running" to running,
                "bout_number" to (active?.let { it.long("bout_number") } ?: 0L),
            )
        }
    }

    internal fun joinBootstrap(origin: String, mat: Int?): JsonObject {
        if (role == VenueServerRole.PRIMARY && tournamentId.isBlank()) {
            ensureInteractiveTournamentReady()
        }
        val joinQrUri = if (role == VenueServerRole.PRIMARY && tournamentId.isNotBlank()) {
            createSignedJoinQrUri(origin, assignedMat = mat)
        } else {
            ""
        }
        val wifiPlayerWebUrl = if (role == VenueServerRole.PRIMARY && tournamentId.isNotBlank()) {
            createWifiPlayerWebUrl(origin)
        } else {
            origin
        }
        val publicPlayerWebUrl = if (role == VenueServerRole.PRIMARY && tournamentId.isNotBlank()) {
            createPublicPlayerWebUrl(publicPlayerWebBaseUrl, origin)
        } else {
            ""
        }
        val wifiOfficialsWebUrl = if (role == VenueServerRole.PRIMARY && tournamentId.isNotBlank()) {
            createWifiOfficialsWebUrl(origin)
        } else {
            origin.trimEnd(*charArrayOf()) + "/officials/"
        }
        val publicOfficialsWebUrl = if (role == VenueServerRole.PRIMARY && tournamentId.isNotBlank()) {
            createPublicOfficialsWebUrlWithDefaults("https://privelor-web.example/officials", origin)
        } else {
            "https://privelor-web.example/officials"
        }
        val wifiScorekeeperWebUrl = if (role == VenueServerRole.PRIMARY && tournamentId.isNotBlank()) {
            createWifiScorekeeperWebUrl(origin, mat)
        } else {
            origin.trimEnd(*charArrayOf()) + "/scorekeeper/"
        }
        val publicScorekeeperWebUrl = if (role == VenueServerRole.PRIMARY && tournamentId.isNotBlank()) {
            createPublicScorekeeperWebUrl("https://privelor-web.example/scorekeeper", origin, mat)
        } else {
            "https://privelor-web.example/scorekeeper"
        }
        val entries = registryResponse().getValue("entries").jsonArray
        val relays = publicNostrRelays.ifEmpty { DEFAULT_PUBLIC_NOSTR_RELAYS }
        val iceServers = mintTurnIceServersJson("bootstrap")

        // Collects the distinct URLs listed under [key] across all registry entries.
        fun urls(key: String): JsonArray =
            JsonArray(entries.flatMap { it.jsonObject.getValue(key).jsonArray }.distinct())

        return obj(
            "" to true,
            "joinQrUri" to joinQrUri,
            "qr_uri" to joinQrUri,
            "assigned_mat" to (mat ?: 0),
            "occupied_mats" to JsonArray(occupiedMatsInfo()),
            "wifi_player_web_url" to wifiPlayerWebUrl,
            "public_player_web_url" to publicPlayerWebUrl,
            "wifi_officials_web_url" to wifiOfficialsWebUrl,
            "public_officials_web_url" to publicOfficialsWebUrl,
            "wifi_scorekeeper_web_url" to wifiScorekeeperWebUrl,
            "public_scorekeeper_web_url" to publicScorekeeperWebUrl,
            "public_nostr_relays" to JsonArray(relays.map { JsonPrimitive(it) }),
            "role" to role.name,
            "candidate_origins" to urls("origins"),
            "nostr_relay_urls" to urls("nostr_relay_urls"),
            "p2p_broker_urls" to urls("p2p_broker_urls"),
            "ice_servers" to iceServers,
            "iceServers" to iceServers,
            "capabilities" to obj(
                "" to true,
                "" to true,
                "compactSse" to true,
                "webPush" to false,
                "turn" to turnUrls.isNotEmpty(),
            ),
        )
    }

    @Synchronized
    internal fun encodeBracketSyncCbor(requested: String): ByteArray {
        if (requested.isNotEmpty()) {
            require(Regex("").matches(requested))
        }
        return encode(
            CborValue.makeArray(
                currentBracketPackets()
                    .filter {
                        it.topic in listOf("tournament-summary", "mat-board") ||
                            (it.topic == "bracket-full" && it.bracketId == requested)
                    }
                    .sortedWith(EncodeBracketSyncCborComparator)
                    .map {
                        CborValue.makeMap(
                            listOf(
                                "topic" to CborValue.makeText(it.topic),
                                "bytes" to CborValue.makeBytes(it.bytes),
                            )
                        )
                    }
            )
        )
    }

    // Accepts the pinned authority key directly; otherwise the request must carry a
    // certificate delegated by that key for the requested room.
    internal fun authorizeRoom(request: CborValue): Boolean {
        return runCatching {
            val peerClaim = request.text("tournament_id") == peerTournament && peerRoot.isNotBlank()
            val ownClaim = request.text("tournament_id") == tournamentId && tournamentId.isNotBlank()
            require(ownClaim || peerClaim)
            val pinned = if (ownClaim) {
                if (role == VenueServerRole.BACKUP) {
                    pinnedPrimary ?: return false
                } else {
                    authorityKeyPair.publicKey
                }
            } else {
                DomainCrypto.fromHex(peerRoot).getOrThrow()
            }
            if (request.bytes("public_key").contentEquals(pinned)) {
                return true
            }
            if (request.text("room_id").startsWith("subtree:")) {
                return request.text("room_id") != "subtree:" + request.text("peer_id") || broker.hasParent(request)
            }
            synchronized(this) {
                val certificate = decodeCertificate(decode(request.bytes("certificate")))
                DelegatedCertificate.verify(certificate, pinned, System.currentTimeMillis(), false).getOrThrow()
                val current = if (ownClaim) {
                    currentCertificate(certificate.assignedMatId)
                } else {
                    peerCertificate
                }
                val roleAllowed = if (certificate.role == Role.MAT_OPERATOR) {
                    current?.certificateId == certificate.certificateId
                } else {
                    certificate.role == Role.RELAY_OPERATOR &&
                        (certificate.allowedScopes and 1) != 0 &&
                        (certificate.allowedScopes and 2) == 0 &&
                        current != null && current.authorityGeneration == certificate.authorityGeneration
                }
                roleAllowed &&
                    certificate.subjectPubkey.contentEquals(request.bytes("public_key")) &&
                    certificate.tournamentId == request.text("tournament_id") &&
                    certificate.allowedStreamId == request.text("room_id") &&
                    request.text("room_id") == "" + certificate.assignedMatId
            }
        }.getOrDefault(false)
    }

    internal fun roomRpc(operation: String, bytes: ByteArray, room: String): ByteArray = when (operation) {
        "projection" -> {
            require(room.startsWith("subtree:"))
            signedProjectionBytes
        }
        "" -> {
            require(room.startsWith("subtree:"))
            acceptGameTap(bytes)
        }
        "ow-vote" -> synchronized(this) {
            require(room.startsWith("subtree:") && role == VenueServerRole.PRIMARY)
            val response = runCatching {
                val vote = parse(String(bytes, Charsets.UTF_8))
                val voterId = vote.string("voterId")
                val athleteId = vote.string("athleteId")
                require(
                    vote.string("tournamentId") == tournamentId &&
                        voterId.length in 1..128 &&
                        athleteId.length in 1..128 &&
                        body.array("athletes").any { it.jsonObject.string("athlete_id") == athleteId }
                ) { "Invalid tournament, voter or athlete" }
                if (votes[voterId] != athleteId) {
                    votes[voterId] = athleteId
                    publish()
                }
                obj(
                    "" to true,
                    "result" to "APPLIED",
                    "envelope" to parse(signedProjection),
                )
            }.getOrElse {
                obj("" to false, "error" to (it.message ?: "Invalid vote"))
            }
            jsJson(response).toByteArray()
        }
        "status" -> encode(CborValue.makeMap(listOf("room_id" to CborValue.makeText(room))))
        "ping" -> bytes
        "scorekeeper-event" -> synchronized(this) {
            require((room.startsWith("subtree:") || room.startsWith("")) && role == VenueServerRole.PRIMARY)
            val response = runCatching {
                val event = SignedEvent.decodeWireCbor(bytes).getOrThrow()
                val outcome = submitScoreEvents(listOf(event))
                obj(
                    "" to true,
                    "result" to obj(
                        "outcome" to outcome,
                        "eventIdHex" to DomainCrypto.toHex(event.eventId),
                        "matchId" to event.matchId,
                    ),
                    "envelope" to parse(signedProjection),
                )
            }.getOrElse {
                obj("" to false, "error" to (it.message ?: "Invalid scorekeeper event"))
            }
            jsJson(response).toByteArray()
        }
        "matside" -> synchronized(this) {
            require(room == "" + decode(decode(bytes).bytes("body")).number("mat_number"))
            handleMatsideRequest(bytes)
        }
        "bracket-sync" -> {
            require(room.startsWith("subtree:"))
            encodeBracketSyncCbor(String(bytes, Charsets.UTF_8))
        }
        "game-sync" -> synchronized(this) {
            require(room.startsWith("subtree:"))
            currentTapGame().state(venueTimeMs(), true)
        }
        else -> error("RPC forbidden in this room")
    }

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
        val session = "game:$tournamentId"
        // The session is derived from `tournamentId`. Changing tournaments replaces the authority,
        // so the old scores are dropped.
        if (tapGame?.session != session) {
            // Callers hold the server monitor (acceptGameTap applies taps
            // inside a synchronized block), so construction here is not
            // guarded separately.
            tapGame = TapGameAuthority(session, authorityKeyPair, venueTimeMs())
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
                // Comparing it after the loop means a batch where every tap is rejected never
                // calls `persist()`.
                val acceptedTapsBefore = auth.acceptedTaps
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
                if (auth.acceptedTaps != acceptedTapsBefore) persist()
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

    fun gameNetworkStats(): JsonObject {
        val admissions = broker.publicAdmissions(tournamentId)
        return synchronized(this) {
            val now = venueTimeMs()
            val connectedKeys = admissions.map { DomainCrypto.toHex(it.bytes("public_key")) }.toSet()
            // Depth of each subtree room, found level by level from the super seed room.
            val depths = linkedMapOf("subtree:venue-super-seed" to 0)
            // Six passes are enough because each pass adds only rooms one level below the previous
            // one. A peer's own subtree room gets depth index only when that same peer, with the
            // same public key, is admitted to a room already at depth index - 1. Rooms that would
            // sit deeper than 6 never get a depth.
            for (index in 1 until 7) {
                admissions.forEach { candidate ->
                    if (candidate.text("room_id") == "subtree:${candidate.text("peer_id")}" && candidate.text("room_id") !in depths) {
                        admissions.find {
                            it.text("peer_id") == candidate.text("peer_id") && depths[it.text("room_id")] == index - 1 && it.bytes("public_key").contentEquals(candidate.bytes("public_key"))
                        }?.let { depths[candidate.text("room_id")] = index }
                    }
                }
            }
            val keyDepth = linkedMapOf<String, Int>()
            admissions.forEach { admission ->
                val room = admission.text("room_id")
                // A peer's own subtree room is skipped, so hosting a room does not root the host.
                // A member sits one level below its room; members of the super seed room are at
                // depth 1.
                if (room != "subtree:${admission.text("peer_id")}" && room in depths) {
                    val key = DomainCrypto.toHex(admission.bytes("public_key"))
                    // A key admitted to several rooms keeps its shallowest depth. The 7 default
                    // loses to any real depth.
                    keyDepth[key] = minOf(keyDepth[key] ?: 7, depths.getValue(room) + 1)
                }
            }
            val levels = MutableList(7) { 0 }
            // Slot 0 counts this device itself, and only while it is primary for a non-blank
            // tournament.
            levels[0] = if (role == VenueServerRole.PRIMARY && tournamentId.isNotBlank()) 1 else 0
            // Key depths can reach 7, but levels only has slots 0 to 6, so depth-7 keys are left
            // out here. They are still counted in rooted and maxDepth.
            keyDepth.values.forEach { if (it <= 6) levels[it] += 1 }

            val rooms = admissions.groupBy { it.text("room_id") }
            val fanout = MutableList(11) { 0 }
            rooms.forEach { (room, members) ->
                if (room == "subtree:venue-super-seed" || members.any { room == "subtree:${it.text("peer_id")}" }) {
                    // The room's owner is not counted as one of its children.
                    val children = members.count { it.text("peer_id") != room.removePrefix("subtree:") }
                    // The last bucket holds every room with 10 or more children.
                    fanout[children.coerceAtMost(10)] += 1
                }
            }
            val relayHosts = rooms.count { (room, members) ->
                room != "subtree:venue-super-seed" && members.any { room == "subtree:${it.text("peer_id")}" } && members.count { it.text("peer_id") != room.removePrefix("subtree:") } > 0
            }

            // Reports count only for keys that are connected now and were received less than 15 s
            // ago.
            val recentTelemetry = gameTelemetry.filter { (key, value) -> connectedKeys.contains(key) && now - value.first < 15_000L }
            val telemetry = recentTelemetry.values.map { it.second }
            val rtts = telemetry.flatMap { report ->
                (report.find("receipt_rtts_ms") as CborValue.ArrayValue).elements.map { (it as CborValue.UIntValue).value.toLong() }
            }.sorted()
            fun sum(field: String) = telemetry.sumOf { it.number(field) }
            val activeKeys = tapGame?.activeKeys(now).orEmpty()
            val activeCount = activeKeys.count(connectedKeys::contains)
            // Peaks only ever rise during the life of this server object.
            peakGameClients = maxOf(peakGameClients, connectedKeys.size)
            peakGameActive = maxOf(peakGameActive, activeCount)
            val voting = replica?.let { quorum ->
                val st = ReplicaWire.verify(quorum.status(), deviceKeyPair.publicKey)
                obj(
                    "voters" to quorum.group.members.size,
                    "quorum" to st.qNum("quorum"),
                    "recentVoters" to quorum.heardVoters(),
                    "term" to st.qNum("term"),
                    "version" to st.qNum("version"),
                    "leader" to st.qText("leader"),
                    "ready" to (role == VenueServerRole.PRIMARY),
                    "automatic" to (quorum.group.members.size > 2),
                )
            } ?: JsonNull
            obj(
                "observedAt" to now,
                "connected" to connectedKeys.size,
                "active" to activeCount,
                "reporting" to telemetry.size,
                "voting" to voting,
                "peakConnected" to peakGameClients,
                "peakActive" to peakGameActive,
                "acceptedTaps" to (tapGame?.acceptedTaps ?: 0L),
                "rooted" to keyDepth.size,
                "orphaned" to connectedKeys.size - keyDepth.size,
                "rooms" to rooms.keys.plus("subtree:venue-super-seed").size,
                "maxDepth" to (keyDepth.values.maxOrNull() ?: 0),
                "levels" to JsonArray(levels.map(::JsonPrimitive)),
                "fanout" to JsonArray(fanout.map(::JsonPrimitive)),
                "relayHosts" to relayHosts,
                "rootChildren" to rooms["subtree:venue-super-seed"].orEmpty().size,
                "directFrames" to sum("direct"),
                "turnFrames" to sum("turn"),
                "unknownRtcFrames" to sum("unknown"),
                "brokerFrames" to sum("forwarded"),
                "acknowledged" to sum("acknowledged"),
                "failed" to sum("failed"),
                "p95ReceiptMs" to (if (rtts.isEmpty()) JsonNull else JsonPrimitive(rtts[(rtts.size * 95 / 100).coerceAtMost(rtts.lastIndex)])),
            )
        }
    }

    /**
     * For example, "a\t b\n\nc " becomes "a b c". Trimming runs before truncation, so leading
     * spaces never use up maxLen.
     */
    private fun cleanSelfRegText(raw: String, maxLen: Int): String {
        // Normalise: replace control chars with spaces, collapse whitespace, bound length.
        return raw.replace(Regex("[\\u0000-\\u001F\\u007F]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(maxLen)
    }

    @Synchronized
    private fun loadSelfRegistrationsFromDisk() {
        // A missing file leaves the in-memory maps as they are.
        if (!Files.exists(selfRegistrationsFile)) return
        try {
            val text = Files.readAllBytes(selfRegistrationsFile).toString(Charsets.UTF_8)
            val root = parse(text)
            val arr = root["registrations"] as? JsonArray ?: return
            for (item in arr) {
                val obj = item as? JsonObject ?: continue
                val id = obj.string("registration_id").trim().uppercase()
                // IDs are upper-cased before matching, so lower-case hex on disk still loads.
                // Entries without an SR- plus 16-hex-digit ID are dropped.
                if (id.matches(Regex("^SR-[0-9A-F]{16}$"))) {
                    selfRegistrations[id] = obj
                }
            }
            (root["dispositions"] as? JsonArray)?.forEach { item ->
                val obj = item as? JsonObject ?: return@forEach
                val id = obj.string("registration_id").trim().uppercase()
                if (id.matches(Regex("^SR-[0-9A-F]{16}$"))) selfRegistrationDispositions[id] = obj
            }
        } catch (_: Throwable) {
        }
    }

    @Synchronized
    private fun saveSelfRegistrationsToDisk() {
        val items = selfRegistrations.values.toList()
        val decisions = selfRegistrationDispositions.values.toList()
        writeVenueFile(
            selfRegistrationsFile,
            jsJson(obj("registrations" to JsonArray(items), "dispositions" to JsonArray(decisions))).toByteArray(Charsets.UTF_8),
        )
    }

    @Synchronized
    fun listSelfRegistrationsJson(requestedTournamentId: String = ""): JsonObject {
        val items = selfRegistrations.values
            .filter { requestedTournamentId.isBlank() || it.string("tournament_id") == requestedTournamentId }
            .sortedByDescending { it.string("received_at_ms") }
        val decisions = selfRegistrationDispositions.values.toList()
        return obj(
            "ok" to true,
            "registrations" to JsonArray(items),
            "dispositions" to JsonArray(decisions),
        )
    }

    // Self-registration intake, embedded server start-up, the periodic tasks,
    // and LAN address and TLS refresh.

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
        val expectedTournament = tournamentId.ifBlank { "channel-league-novice-2026-11-20" }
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
        ktorServer = engine.engine
        // resolvedConnectors is a suspend call. It yields the real port when port 0 asked for an
        // ephemeral one.
        actualBoundPort = runBlocking {
            val boundHttp = engine.engine.resolvedConnectors().firstOrNull {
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
                val tournamentAndState = synchronized(this) {
                    if (role != VenueServerRole.PRIMARY || tapGame?.session != "game:${tournamentId}") {
                        null
                    } else {
                        Pair(tournamentId, gameState())
                    }
                }
                if (tournamentAndState != null) {
                    broker.broadcastData(tournamentAndState.first, tournamentAndState.second, "game-state", 2)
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
            role == VenueServerRole.BACKUP &&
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
                bout.long("lifecycle") >= 7L ||
                    (
                        bout.long("red_score") == 0L &&
                            bout.long("green_score") == 0L &&
                            bout["clock_running"] == JsonPrimitive(false)
                        )
            },
        ) { "Active scoring requires the full signed venue checkpoint; a public roster import has no replayable journal" }
        require(
            bouts.all { bout ->
                val matchId = bout.string("match_id")
                matchId.matches(Regex("[A-Za-z0-9_-]{1,100}")) &&
                    bout.long("assigned_mat_id") in 0..20 &&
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
        if (bouts.all { it["is_bye"] == JsonPrimitive(true) || it.long("lifecycle") < 3L }) {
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

    @Synchronized
    fun acceptOfficialProjectionUpdate(
        json: String,
        internalMirrorSync: Boolean = false,
        promoteMirroredState: Boolean = false,
    ): JsonObject {
        // Only the primary accepts updates. While the mirror is read-only, an update passes only
        // as an internal mirror sync or as a promotion of mirrored state.
        require(role == VenueServerRole.PRIMARY && (!mirrorReadOnly || internalMirrorSync || promoteMirroredState)) { "Only primary venue server accepts official projection updates" }
        require(verifySignedPublicProjectionJson(json)) { "Invalid projection signature" }
        val envelope = parse(json)
        val incomingTournamentId =
            envelope.string("tournament_id").ifBlank { tournamentId.ifBlank { "PRIVELOR-VENUE" } }
        val incomingName =
            envelope.string("tournament_name").ifBlank { tournamentName.ifBlank { "PriveLor Tournament" } }
        val incomingAthletes = envelope["athletes"] as? JsonArray ?: JsonArray(emptyList())
        val incomingBouts =
            (envelope["bouts"] as? JsonArray)?.map { it.jsonObject }.orEmpty()
        // Guard against empty projections clearing a populated local tournament unless a reset is requested.
        if (incomingAthletes.isEmpty() && incomingBouts.isEmpty()) {
            val currentAthletes = body.array("athletes")
            val currentBouts = body.array("bouts")
            // An empty projection is ignored while local athletes or bouts exist, unless
            // allow_reset is exactly JSON true. Nothing is republished, and the current signed
            // envelope is returned.
            if ((currentAthletes.isNotEmpty() || currentBouts.isNotEmpty()) && envelope["allow_reset"] != JsonPrimitive(true)) {
                return obj(
                    "ok" to true,
                    "ignoredEmpty" to true,
                    "snapshotEpoch" to snapshotEpoch,
                    "envelope" to parse(signedProjection),
                )
            }
        }
        var standings = envelope["standings"] as? JsonArray ?: JsonArray(emptyList())
        val frozenByClass =
            envelope["bracket_frozen_by_class"] as? JsonObject ?: JsonObject(emptyMap())
        val sameTournament = incomingTournamentId == tournamentId
        val existingAthletes =
            if (sameTournament) {
                body.array("athletes").map { it.jsonObject }
                    .associateBy { it.string("athlete_id") }
            } else {
                emptyMap()
            }
        val existingBouts =
            if (sameTournament) {
                body.array("bouts").map { it.jsonObject }
                    .associateBy { it.string("match_id") }
            } else {
                emptyMap()
            }
        // When promoting mirrored state, local mats are ignored, so no local mat delegation or
        // epoch is applied to incoming bouts.
        val existingMats =
            if (sameTournament && !promoteMirroredState) {
                body.array("mats").map { it.jsonObject }.associateBy { it.long("mat_id") }
            } else {
                emptyMap()
            }
        var boutMetadataPreserved = false
        var staleIncomingResetDetected = false
        val mergedBouts = incomingBouts.map { rawIncomingBout ->
            var incomingBout = rawIncomingBout
            val matchId = incomingBout.string("match_id")
            val previousBout = existingBouts[matchId]
            // An official finish overrides local progress only if the incoming bout is at
            // lifecycle 7, the local one reached at least 5, and the incoming assignment revision
            // is strictly higher.
            val officialAdvanced =
                previousBout != null && incomingBout.long("lifecycle") == 7L && previousBout.long("lifecycle") >= 5L && incomingBout.long("assignment_revision") > previousBout.long("assignment_revision")
            // A source reset is accepted only for a local bye or forfeit at lifecycle 6 or 7 with
            // no signed events for that match. The incoming bout must be back at lifecycle 3 or
            // lower with a higher revision.
            val officialSourceReset =
                previousBout != null &&
                    incomingBout.long("lifecycle") <= 3L &&
                    previousBout.long("lifecycle") in 6L until 8L &&
                    (previousBout.bool("is_bye") || previousBout.string("win_type") == "FORFEIT") &&
                    incomingBout.long("assignment_revision") > previousBout.long("assignment_revision") &&
                    events.none { it.matchId == matchId }
            if (officialSourceReset) staleIncomingResetDetected = true
            val materialChanged =
                previousBout != null && (
                    previousBout.string("red_athlete_id") != incomingBout.string("red_athlete_id") ||
                        previousBout.string("green_athlete_id") != incomingBout.string("green_athlete_id")
                )
            // If the local bout has started (lifecycle at least 4, clock running or any score) and
            // the incoming one is not final, the local bout is kept whole. This applies only when
            // both athletes are unchanged and no override above applies.
            val incomingIsRegression =
                !promoteMirroredState && previousBout != null && !materialChanged && !officialAdvanced && !officialSourceReset && (
                    previousBout.long("lifecycle") >= 4L ||
                        previousBout.bool("clock_running") ||
                        previousBout.long("red_score") > 0 ||
                        previousBout.long("green_score") > 0
                ) && incomingBout.long("lifecycle") < 7L
            if (incomingIsRegression) {
                boutMetadataPreserved = true
                incomingBout =
                    if (incomingBout.bool("rest_lock_cleared_by_official")) {
                        if (previousBout!!.bool("rest_lock_cleared_by_official")) {
                            previousBout
                        } else {
                            previousBout.updated("rest_lock_cleared_by_official" to JsonPrimitive(true))
                        }
                    } else {
                        previousBout!!
                    }
            } else if (previousBout != null && previousBout.long("assigned_mat_id") == incomingBout.long("assigned_mat_id")) {
                // On the same mat, the local queue position wins if it was ever set and its
                // assignment revision is not older. With local revision 3 and incoming revision 3,
                // the local queue order is kept.
                val previousQueueIsNewer =
                    previousBout.long("mat_queue_revision") > 0 &&
                        previousBout.long("assignment_revision") >= incomingBout.long("assignment_revision")
                if (previousQueueIsNewer) {
                    incomingBout =
                        incomingBout.updated(
                            "mat_queue_order" to previousBout.getValue("mat_queue_order"),
                            "mat_queue_revision" to previousBout.getValue("mat_queue_revision"),
                            "assignment_revision" to previousBout.getValue("assignment_revision"),
                        )
                }
            }
            val assignedMat = existingMats[incomingBout.long("assigned_mat_id")]
            val previousMatchSameMat =
                previousBout != null && previousBout.long("assigned_mat_id") == incomingBout.long("assigned_mat_id")
            if (assignedMat != null) {
                val incomingEpoch = incomingBout.long("authority_epoch")
                // The epoch never goes down. With incoming 2, previous 5 on the same mat and mat
                // 4, the result is 5.
                val currentEpoch =
                    maxOf(
                        incomingEpoch,
                        (if (previousMatchSameMat) previousBout!!.long("authority_epoch") else 1L),
                        assignedMat.long("authority_epoch"),
                    )
                incomingBout =
                    incomingBout.updated(
                        "authority_epoch" to JsonPrimitive(currentEpoch),
                        "delegated_android_device_id" to JsonPrimitive(assignedMat.string("android_device_id")),
                    )
            } else if (previousMatchSameMat) {
                val previousEpoch = previousBout!!.long("authority_epoch")
                val currentEpoch = incomingBout.long("authority_epoch")
                if (previousEpoch > currentEpoch) {
                    incomingBout = incomingBout.updated("authority_epoch" to JsonPrimitive(previousEpoch))
                }
            }
            incomingBout
        }.let { incoming ->
            if (incoming.isNotEmpty() && incoming.all {
                    it.long("mat_queue_revision") <= 0 &&
                        (it.bool("is_bye") || it.long("lifecycle") < 3L)
                }) {
                boutsInRunningOrder(incoming).map { it.jsonObject }
            } else {
                incoming
            }
        }
        val incomingIds = mergedBouts.map { it.string("match_id") }.toSet()
        val hasOfficialControlEvidenceOutsideIncoming = events.any { it.matchId !in incomingIds }
        val hasOfficialControlEvidenceForIncoming = events.any { it.matchId in incomingIds }
        val allIncomingBoutsAreUnstarted =
            mergedBouts.isNotEmpty() && mergedBouts.all {
                it.bool("is_bye") ||
                    (
                        it.long("lifecycle") < 4L &&
                            !it.bool("clock_running") &&
                            it.long("red_score") == 0L &&
                            it.long("green_score") == 0L &&
                            it.string("winner_athlete_id").isBlank()
                    )
            }
        val allowSignedReset =
            envelope["allow_reset"] == JsonPrimitive(true)
        // A different tournament or a signed reset always resets. Within the same tournament, a
        // reset also happens when local events exist only for matches outside the projection, or
        // when events exist but every incoming bout is unstarted.
        val destructiveReset =
            !(
                sameTournament &&
                    !allowSignedReset &&
                    (!hasOfficialControlEvidenceOutsideIncoming || hasOfficialControlEvidenceForIncoming) &&
                    (events.isEmpty() || !allIncomingBoutsAreUnstarted)
            )
        if (destructiveReset) {
            // Full reset of the local control state.
            events.clear(); eventWireCache.clear(); streamEvents.clear()
            engines.clear()
            engineClockSync.clear()
            boutClockTrackers.clear()
            verifiers.clear()
            verifierRoots.clear()
            certificates.clear()
            certificateRoots.clear()
            // Votes survive a reset caused only by the event checks above.
            if (!sameTournament || allowSignedReset) votes.clear()
            // Because && binds first, this reads as: a new tournament, or a signed reset that
            // carries no athletes.
            if (!sameTournament || allowSignedReset && incomingAthletes.isEmpty()) {
                selfRegistrations.clear()
                selfRegistrationDispositions.clear()
                // A failed save is ignored, so the reset still completes.
                runCatching { saveSelfRegistrationsToDisk() }
                tapGame = null
            }
        } else {
            // Engines for untouched bouts are dropped so they are rebuilt from the merged bout
            // state.
            mergedBouts.forEach { bout ->
                if (!bout.bool("is_bye") && bout.long("lifecycle") < 4L && !bout.bool("clock_running") && bout.long("red_score") == 0L && bout.long("green_score") == 0L && bout.string("winner_athlete_id").isBlank()) {
                    engines.remove(bout.string("match_id"))
                    engineClockSync.remove(bout.string("match_id"))
                    boutClockTrackers.remove(bout.string("match_id"))
                }
            }
        }
        val mergedAthletes = LinkedHashMap<String, JsonObject>()
        for (rawAthlete in incomingAthletes) {
            val athlete = rawAthlete.jsonObject
            val athleteId = athlete.string("athlete_id")
            // After a reset, incoming athletes are taken as they are.
            val existing = if (destructiveReset) null else existingAthletes[athleteId]
            mergedAthletes[athleteId] =
                if (existing == null) {
                    athlete
                } else {
                    val incomingUpdated = athlete.optLong("updated_at_ms")
                    val localUpdated = existing.optLong("updated_at_ms")
                    // The local end time is kept only when a bout was preserved, the local end is
                    // later, and the incoming record is not newer.
                    val existingEndedLaterButIncomingIsOlder =
                        boutMetadataPreserved &&
                            existing.optLong("last_bout_ended_ms") > athlete.optLong("last_bout_ended_ms") &&
                            incomingUpdated <= localUpdated
                    athlete.updated(
                        "matches_wrestled_today" to JsonPrimitive(
                            if (boutMetadataPreserved) {
                                maxOf(
                                    athlete.optLong("matches_wrestled_today"),
                                    existing.optLong("matches_wrestled_today")
                                )
                            } else {
                                athlete.optLong("matches_wrestled_today")
                            }
                        ),
                        "last_bout_ended_ms" to JsonPrimitive(
                            if (existingEndedLaterButIncomingIsOlder) existing.optLong("last_bout_ended_ms") else athlete.optLong(
                                "last_bout_ended_ms"
                            )
                        ),
                        "updated_at_ms" to JsonPrimitive(maxOf(incomingUpdated, localUpdated)),
                    )
                }
        }
        // After a reset every bout returns to epoch 1 with no delegated device, matching the
        // cleared mats.
        val mergedBoutMap = mergedBouts.map {
            if (destructiveReset) {
                it.updated(
                    "authority_epoch" to JsonPrimitive(1L),
                    "delegated_android_device_id" to JsonPrimitive(""),
                )
            } else {
                it
            }
        }.associateBy { it.string("match_id") }.toMutableMap()
        // Refill brackets and mat queues when terminal results, withdrawals or source resets arrive.
        val hasNewTerminalIncoming =
            !destructiveReset && mergedBoutMap.values.any {
                !it.bool("is_bye") &&
                    it.long("lifecycle") in 5L until 8L &&
                    it.string("winner_athlete_id").isNotBlank()
            }
        val hasWithdrawnIncoming = !destructiveReset && mergedBoutMap.isNotEmpty() && mergedAthletes.values.any { isAthleteWithdrawn(it) }
        if (hasNewTerminalIncoming || hasWithdrawnIncoming || staleIncomingResetDetected) {
            val nowMs = venueTimeMs()
            reconcileVenueBracketsAndWorkload(mergedBoutMap, mergedAthletes, nowMs)
            val matCount = envelope.optLong("mat_count", body.optLong("mat_count", 4L))
            // The mat count defaults to 4 and is clamped to 1..20. A count of 0 promotes mat 1
            // only, and 30 promotes mats 1 to 20.
            for (m in 1..matCount.toInt().coerceIn(1, 20)) {
                promoteVenueMatReadyBout(m, mergedBoutMap, mergedAthletes, nowMs)
            }
        }
        val mergedAthletesArray = JsonArray(mergedAthletes.values.toList())
        val mergedBoutsArray = JsonArray(mergedBoutMap.values.toList())
        // Re-compute venue standings from the merged athletes and bouts.
        if ((hasNewTerminalIncoming || hasWithdrawnIncoming || staleIncomingResetDetected) &&
            (boutMetadataPreserved || standings.isEmpty() || hasWithdrawnIncoming || staleIncomingResetDetected)
        ) {
            standings = computeVenueTeamStandings(mergedAthletes.values.toList(), mergedBoutMap.values.toList())
        }
        body = body.updated(
            "tournament_id" to JsonPrimitive(incomingTournamentId),
            "tournament_name" to JsonPrimitive(incomingName),
            "rules_version" to JsonPrimitive(
                envelope.string("rules_version")
                    .let { if (events.isNotEmpty() || it.isBlank()) activeRulesVersion else it }),
            "snapshot_epoch" to JsonPrimitive(
                if (sameTournament) {
                    // Within a tournament the snapshot epoch only rises. A new tournament takes
                    // the incoming value even if it is lower.
                    maxOf(snapshotEpoch, envelope.optLong("snapshot_epoch"))
                } else {
                    envelope.optLong("snapshot_epoch")
                }
            ),
            "control_sequence_head" to JsonPrimitive(
                if (sameTournament) {
                    maxOf(controlSequenceHead, envelope.optLong("control_sequence_head"))
                } else {
                    envelope.optLong("control_sequence_head")
                }
            ),
            "growth_allowance_tenths" to JsonPrimitive(
                envelope.optLong("growth_allowance_tenths", body.optLong("growth_allowance_tenths"))),
            "consecutive_day_allowance_tenths" to JsonPrimitive(
                envelope.optLong("consecutive_day_allowance_tenths", body.optLong("consecutive_day_allowance_tenths"))),
            "mat_count" to JsonPrimitive(
                envelope.optLong("mat_count", body.optLong("mat_count", 4L)).coerceIn(1L, 20L)),
            "athletes" to mergedAthletesArray,
            "bouts" to mergedBoutsArray,
            "mats" to if (destructiveReset || promoteMirroredState) JsonArray(emptyList()) else body.array("mats"),
            "standings" to standings,
            "bracket_frozen_by_class" to frozenByClass,
        )
        // The response echoes the newly signed projection that publish() produced.
        publish()
        return obj("ok" to true, "snapshotEpoch" to snapshotEpoch, "envelope" to parse(signedProjection))
    }

    // Bout numbers start at 101 in schedule order; queue order counts up separately per mat.
    private fun boutsInRunningOrder(bouts: List<JsonObject>): JsonArray {
        val nextQueueOrder = mutableMapOf<Long, Long>()
        // Sort keys are round (default 1), numeric weight class with non-numeric classes last,
        // upper-cased division, regular before consolation, then old bout number and match id. For
        // example, sorted bouts on mats 1, 2, 1 become bouts 101, 102, 103 with queue orders 1, 1,
        // 2.
        return JsonArray(
            bouts.sortedWith(
                compareBy<JsonObject> { it.optLong("round_index", 1) }
                    .thenBy { it.string("weight_class_id").toIntOrNull() ?: Int.MAX_VALUE }
                    .thenBy { it.string("division_id").uppercase() }
                    .thenBy { it["is_consolation"] == JsonPrimitive(true) }
                    .thenBy { it.long("bout_number") }
                    .thenBy { it.string("match_id") },
            ).mapIndexed { schedulePosition, bout ->
                val mat = bout.long("assigned_mat_id")
                // Each mat's queue counter starts at 1 and is independent of the other mats.
                val queueOrder = (nextQueueOrder[mat] ?: 0L) + 1L
                nextQueueOrder[mat] = queueOrder
                bout.updated(
                    "bout_number" to JsonPrimitive(101 + schedulePosition),
                    "mat_queue_order" to JsonPrimitive(queueOrder),
                )
            },
        )
    }

    private fun upgradeGeneratedRunningOrder() {
        val currentBouts = body.array("bouts").map { it.jsonObject }
        // The captured digit 1 to 3 becomes the bout's round_index before renumbering.
        val generatedDefaultNumbering = Regex("mat-\\d+-bout-([123])")
        // Renumbers only on a primary with no events, at least one bout, and every bout generated
        // and untouched (no queue revision, lifecycle below 4, clock stopped, both scores zero).
        if (role != VenueServerRole.PRIMARY || events.isNotEmpty() || currentBouts.isEmpty() || currentBouts.any {
                !generatedDefaultNumbering.matches(it.string("match_id")) ||
                    it.long("mat_queue_revision") > 0L ||
                    it.long("lifecycle") >= 4 ||
                    it.bool("clock_running") ||
                    it.long("red_score") != 0L ||
                    it.long("green_score") != 0L
            }
        ) return
        val roundedBouts = currentBouts.map { bout ->
            bout.updated(
                "round_index" to JsonPrimitive(
                    generatedDefaultNumbering.matchEntire(bout.string("match_id"))!!.groupValues[1].toInt(),
                ),
            )
        }
        val upgradedBouts = boutsInRunningOrder(roundedBouts)
        // Publishes only when renumbering actually changed the bouts.
        if (upgradedBouts != body["bouts"]) {
            body = body.updated("bouts" to upgradedBouts)
            publish()
        }
    }

    @Synchronized
    fun authorizeMat(mat: Int, deviceKeyId: String, devicePublicKey: ByteArray): DelegatedCertificate {
        require(role == VenueServerRole.PRIMARY && !mirrorReadOnly && mat in 1..20 && devicePublicKey.size == 32 && deviceKeyId.isNotBlank())
        val now = System.currentTimeMillis()
        val existing = currentCertificate(mat)
        // Reuses the current certificate when the key and key id match, it expires more than one
        // hour (60 * 60_000 ms) from now, and it was signed by the current authority key.
        if (existing != null && existing.subjectPubkey.contentEquals(devicePublicKey) && existing.subjectKeyId == deviceKeyId && existing.expiresAtMs > now + 60 * 60_000 && certificateRoots[existing.certificateId]!!.contentEquals(authorityKeyPair.publicKey)) return existing
        // A different key on an already assigned mat is refused. The same key with a new id or a
        // near expiry gets a fresh certificate.
        require(existing == null || existing.subjectPubkey.contentEquals(devicePublicKey)) { "Mat already assigned; physically stopped handoff required" }
        val publicKey = DomainCrypto.toHex(devicePublicKey)
        // Another mat counts as held by this device if its hex key matches ignoring case or its
        // device id matches. Those mats are revoked.
        val revoked = body.array("mats").map { it.jsonObject }.filter { it.long("mat_id").toInt() != mat && (it.string("device_pubkey_hex").equals(publicKey, true) || it.string("android_device_id") == deviceKeyId) }.map { it.long("mat_id") to it.string("certificate_id") }
        // Certificates of other mats held by this device are dropped unless events already reference them.
        revoked.forEach { (_, certificateId) ->
            if (certificateId.isNotBlank() && events.none { it.certificateId == certificateId }) {
                certificates.remove(certificateId)
                certificateRoots.remove(certificateId)
            }
        }
        val revokedMats = revoked.map { it.first }.toSet()
        val activeBouts = body.array("bouts").map { it.jsonObject }.filter { it.long("assigned_mat_id") == mat.toLong() }
        // The generation is the highest epoch among this mat's bouts, else the existing
        // certificate's, else 1, and never below 1.
        val priorAuthorityGeneration = (activeBouts.maxOfOrNull { it.long("authority_epoch") } ?: existing?.authorityGeneration ?: 1L).coerceAtLeast(1L)
        val assignmentRevision = (activeBouts.firstOrNull()?.long("assignment_revision") ?: existing?.assignmentRevision ?: 1L).coerceAtLeast(1L)
        val certificate = DelegatedCertificate.issue(
            DelegatedCertificate(
                "mat-${UUID.randomUUID()}",
                tournamentId,
                deviceKeyId,
                devicePublicKey,
                Role.MAT_OPERATOR,
                6,
                "mat:$mat",
                mat,
                assignmentRevision,
                priorAuthorityGeneration,
                (now - 300_000).coerceAtLeast(1L),
                now + 72 * 60 * 60_000,
                true,
            ),
            authorityKeyPair.privateKey,
        ).getOrThrow()
        certificates[certificate.certificateId] = certificate
        certificateRoots[certificate.certificateId] = authorityKeyPair.publicKey
        val deviceRecord = obj(
            "mat_id" to mat,
            "android_device_id" to deviceKeyId,
            "operator_name" to "human",
            "authority_epoch" to priorAuthorityGeneration,
            "device_pubkey_hex" to publicKey,
            "certificate_id" to certificate.certificateId,
            "allowed_scopes" to certificate.allowedScopes,
            "issued_at_ms" to certificate.issuedAtMs,
            "expires_at_ms" to certificate.expiresAtMs,
            "cert_cbor_hex" to DomainCrypto.toHex(encode(certificateValue(certificate))),
            "scorekeeper_qr_uri" to "",
            "status" to "ONLINE_SYNCED",
            "last_heartbeat_ms" to now,
        )
        // Drops the old records for this mat and for revoked mats, then appends the new record.
        val retainedMats = body.array("mats").filterNot { it.jsonObject.long("mat_id") == mat.toLong() || it.jsonObject.long("mat_id") in revokedMats }
        val revokedAuthorityBouts = body.array("bouts").map { bout ->
            val boutMat = bout.jsonObject.long("assigned_mat_id")
            when {
                boutMat == mat.toLong() -> bout.jsonObject.updated(
                    "delegated_android_device_id" to JsonPrimitive(deviceKeyId),
                    "authority_epoch" to JsonPrimitive(priorAuthorityGeneration),
                )
                // Bouts on revoked mats lose their delegate, and their epoch rises by one.
                boutMat in revokedMats -> bout.jsonObject.updated(
                    "delegated_android_device_id" to JsonPrimitive(""),
                    "authority_epoch" to JsonPrimitive(bout.jsonObject.long("authority_epoch") + 1),
                )
                else -> bout
            }
        }
        body = body.updated("mats" to JsonArray(retainedMats + deviceRecord), "bouts" to JsonArray(revokedAuthorityBouts))
        publish()
        return certificate
    }

    /**
     * Backup keys are persisted but not published in the projection.
     */
    @Synchronized fun authorizeBackup(publicKey: ByteArray) { require(role == VenueServerRole.PRIMARY && publicKey.size == 32); backupKeys += DomainCrypto.toHex(publicKey); persist() }

    @Synchronized fun syncFromLocalMatside(app: MatsideApplication, monotonicNowNs: Long = System.nanoTime()): String {
        // Outside primary tournament mode, or for another tournament's app, returns the current
        // projection without ingesting events.
        if (role != VenueServerRole.PRIMARY || app.operatingMode != MatsideOperatingMode.TOURNAMENT || app.tournamentId != tournamentId) return signedProjection
        submitScoreEvents(app.journal.committedEvents())
        return signedProjection
    }

    @Synchronized
    fun hasOnlyGeneratedDefaultBouts(): Boolean {
        val currentBouts = body.array("bouts").map { it.jsonObject }
        // Returns true for an empty bout list.
        val generatedDefaultNumbering = Regex("mat-\\d+-bout-[123]")
        return currentBouts.all { generatedDefaultNumbering.matches(it.string("match_id")) }
    }

    @Synchronized
    fun ensureInteractiveTournamentReady(defaultName: String = "PriveLor Local Tournament") {
        // Assigns an id only once. An existing tournament name is kept.
        if (role != VenueServerRole.PRIMARY || tournamentId.isNotBlank()) return
        body = body.updated(
            "tournament_id" to JsonPrimitive("PRIVELOR-VENUE-${UUID.randomUUID()}"),
            "tournament_name" to JsonPrimitive(tournamentName.ifBlank { defaultName }),
        )
        publish()
    }

    private fun archiveUntouchedGeneratedVenue(saved: Path) {
        if (role != VenueServerRole.PRIMARY ||
            !tournamentId.startsWith("PRIVELOR-VENUE-") ||
            events.isNotEmpty() ||
            !java.nio.file.Files.exists(saved)
        ) return
        val athletes = body.array("athletes").map { it.jsonObject }
        val bouts = body.array("bouts").map { it.jsonObject }
        if (athletes.isEmpty() || bouts.isEmpty() || body.array("standings").isNotEmpty()) return
        val generatedRosterPattern =
            Regex("mat-([1-9]|1[0-9]|20)(?:-q([23]))?-(red|green)")
        val expectedAthleteKeys =
            setOf(
                "athlete_id",
                "public_display_name",
                "team_id",
                "team_name",
                "weight_class_id",
                "seed_rank",
                "check_in_stage",
            )
        val allowedWeightIds =
            listOf("106", "113", "120", "126", "132", "138", "144", "150", "157", "165", "175", "190", "215", "285")
        var expected = true
        for (athlete in athletes) {
            val idMatch = generatedRosterPattern.matchEntire(athlete.string("athlete_id"))
            if (idMatch == null || athlete.keys != expectedAthleteKeys) { expected = false; break }
            val matNumber = idMatch.groupValues[1].toInt()
            val queueSlot = idMatch.groupValues[2].ifEmpty { "1" }
            val red = idMatch.groupValues[3] == "red"
            val colorLabel = if (red) "Red" else "Green"
            val suffix = when (queueSlot) { "2" -> " (On Deck)"; "3" -> " (In Hole)"; else -> "" }
            if (
                athlete.string("public_display_name") != "$matNumber $colorLabel$suffix" ||
                athlete.string("team_name") != (if (red) "Red Corner" else "Green Corner") ||
                athlete.string("team_id") != (if (red) "RED" else "") ||
                athlete.long("check_in_stage") != 5L ||
                athlete.long("seed_rank") !=
                queueSlot.toLong() * 2 - (if (red) 1 else 0) ||
                athlete.string("weight_class_id") !=
                allowedWeightIds[
                    (matNumber + queueSlot.toInt() - 2) % allowedWeightIds.size
                ]
            ) { expected = false; break }
        }
        if (expected) {
            for (bout in bouts) {
                if (
                    !Regex("").matches(bout.string("match_id")) ||
                    bout.long("red_score") != 0L ||
                    bout.long("green_score") != 0L ||
                    bout.bool("clock_running") ||
                    bout.long("lifecycle") > 3L ||
                    bout.long("mat_queue_revision") != 0L
                ) { expected = false; break }
            }
        }
        if (expected) {
            val rosterIds = athletes.map { it.string("athlete_id") }.toSet()
            if (
                !bouts.all {
                    it.string("red_athlete_id") in rosterIds &&
                        it.string("green_athlete_id") in rosterIds
                } || !votes.values.all { it in rosterIds }
            ) expected = false
        }
        if (!expected) return
        val bytes = java.nio.file.Files.readAllBytes(saved)
        val archiveDirectory = storageDirectory.resolve("generated-venue-archives")
        java.nio.file.Files.createDirectories(archiveDirectory)
        val archive =
            archiveDirectory.resolve(
                "checkpoint-${DomainCrypto.toHex(DomainCrypto.sha256(bytes))}.cbor",
            )
        if (!java.nio.file.Files.exists(archive)) {
            FileOutputStream(archive.toFile()).use {
                it.write(bytes)
                it.fd.sync()
            }
        }
        if (!java.nio.file.Files.readAllBytes(archive).contentEquals(bytes)) {
            throw IllegalArgumentException("Generated checkpoint archive verification failed")
        }
        votes.clear()
        body =
            body.updated(
                "athletes" to JsonArray(emptyList()),
                "bouts" to JsonArray(emptyList()),
                "standings" to JsonArray(emptyList()),
                "ow_vote_tallies" to JsonObject(emptyMap()),
            )
        // The generated roster and schedule are archived; publish the emptied venue.
        publish()
    }

    private fun upgradeUntouchedEmptyGeneratedVenue() {
        if (
            role != VenueServerRole.PRIMARY ||
            configuredDefaultTournamentId.isBlank() ||
            !tournamentId.startsWith("PRIVELOR-VENUE-") ||
            events.isNotEmpty() ||
            body.array("athletes").isNotEmpty() ||
            body.array("bouts").isNotEmpty()
        ) return

        // An empty generated venue takes over the configured tournament identity.
        body = body.updated(
            "tournament_id" to JsonPrimitive(configuredDefaultTournamentId),
            "tournament_name" to JsonPrimitive(configuredDefaultTournamentName),
            "rules_version" to JsonPrimitive(rulesVersion),
            "growth_allowance_tenths" to
                JsonPrimitive(configuredInitialGrowthAllowanceTenths),
            "mat_count" to JsonPrimitive(configuredInitialMatCount),
        )
        publish()
    }

    /**
     * Validates the mat number and, on the primary, makes sure the interactive
     * tournament is ready.
     *
     * @param mat The target mat identification number.
     * @throws IllegalArgumentException if mat index is outside [1, 20].
     */
    @Synchronized
    fun ensureMatHasReadyBout(mat: Int) {
        require(mat in 1..20)
        if (role != VenueServerRole.PRIMARY) return
        ensureInteractiveTournamentReady()
    }

    @Synchronized
    fun releaseMatAssignment(mat: Int) {
        if (role != VenueServerRole.PRIMARY) return
        // The mat's certificate is dropped unless an event was signed with it.
        val certificateId = body.array("mats")
            .firstOrNull { it.jsonObject.long("") == mat.toLong() }
            ?.jsonObject
            ?.string("certificate_id")
        if (certificateId != null && events.none { it.certificateId == certificateId }) {
            certificates.remove(certificateId)
            certificateRoots.remove(certificateId)
        }
        body = body.updated(
            "mats" to JsonArray(body.array("mats").filterNot { it.jsonObject.long("") == mat.toLong() }),
            "bouts" to JsonArray(
                body.array("bouts").map {
                    val bout = it.jsonObject
                    if (bout.long("assigned_mat_id") == mat.toLong())
                        bout.updated(
                            "authority_epoch" to
                                JsonPrimitive(bout.long("authority_epoch") + 1)
                        )
                    else bout
                },
            ),
        )
        publish()
    }

    @Synchronized
    fun createSignedJoinQrUri(
        relayOrigin: String = "http://${discoverLanIpv4()}:$boundPort",
        issuedAtMs: Long = System.currentTimeMillis(),
        assignedMat: Int? = null,
    ): String {
        if (role != VenueServerRole.PRIMARY)
            throw IllegalStateException("Backup viewers must enroll with the primary's QR")
        val activeRules = activeRulesVersion
        val payload = listOf(
            "issued_at_ms" to CborValue.makeUInt(issuedAtMs),
            "publisher_pubkey_hex" to CborValue.makeText(publisherPubkeyHex),
            "relay_origin" to CborValue.makeText(relayOrigin),
            "rules_version" to CborValue.makeText(activeRules),
            "tournament_id" to CborValue.makeText(tournamentId),
            "tournament_name" to CborValue.makeText(tournamentName),
        )
        val signature = DomainCrypto.toHex(
            DomainCrypto.signDomainBytes(
                "PriveLor:control:v1",
                encode(CborValue.makeMap(payload)),
                authorityKeyPair.privateKey,
            ),
        )
        val parameters = buildList {
            add("" to tournamentId)
            add("name" to tournamentName)
            add("rules" to activeRules)
            add("" to publisherPubkeyHex)
            add("origin" to relayOrigin)
            add("" to issuedAtMs.toString())
            add("" to signature)
            if (assignedMat != null && assignedMat in 1..20) {
                add("" to assignedMat.toString())
            }
        }.joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value, "UTF-8")}"
        }
        return "privelor://join?$parameters"
    }

    /**
     * The LAN origin at which this server is reachable.
     */
    fun lanOriginUrl(): String = "http://${discoverLanIpv4()}:$boundPort"

    @Synchronized
    fun createWifiPlayerWebUrl(
        relayOrigin: String = "http://${discoverLanIpv4()}:$boundPort",
        issuedAtMs: Long = System.currentTimeMillis(),
    ): String {
        val localOrigin = relayOrigin.trim().trimEnd(*charArrayOf())
        // Without an active tournament there is no join to sign.
        if (role != VenueServerRole.PRIMARY || tournamentId.isBlank())
            return "$localOrigin/"
        val joinUri = createSignedJoinQrUri(localOrigin, issuedAtMs, null)
        return "$localOrigin/?join=${URLEncoder.encode(joinUri, "UTF-8")}"
    }

    @Synchronized
    fun createPublicPlayerWebUrl(
        baseUrl: String = publicPlayerWebBaseUrl,
        relayOrigin: String = "http://${discoverLanIpv4()}:$boundPort",
        relays: List<String> =
            if (publicNostrRelays.isEmpty()) DEFAULT_PUBLIC_NOSTR_RELAYS else publicNostrRelays,
        issuedAtMs: Long = System.currentTimeMillis(),
    ): String {
        val root = baseUrl.trim().trimEnd(*charArrayOf())
        val localOrigin = relayOrigin.trim().trimEnd(*charArrayOf())
        if (role != VenueServerRole.PRIMARY || tournamentId.isBlank())
            return "$root/"
        // The signed join points at the local origin; the relay list travels alongside it.
        val joinUri = createSignedJoinQrUri(localOrigin, issuedAtMs, null)
        val relayList = relays.joinToString(",")
        return "$root/?join=${URLEncoder.encode(joinUri, "UTF-8")}" +
            "&relays=${URLEncoder.encode(relayList, "UTF-8")}"
    }

    /**
     * Officials web URL on the local origin, carrying a signed join while a
     * tournament is active.
     */
    @Synchronized
    fun createWifiOfficialsWebUrl(
        relayOrigin: String = "http://${discoverLanIpv4()}:$boundPort",
        issuedAtMs: Long = System.currentTimeMillis(),
    ): String {
        val localOrigin = relayOrigin.trim().trimEnd(*charArrayOf())
        if (role != VenueServerRole.PRIMARY || tournamentId.isBlank())
            return "$localOrigin/officials/"
        val joinUri = createSignedJoinQrUri(localOrigin, issuedAtMs, null)
        return "$localOrigin/officials/?join=${URLEncoder.encode(joinUri, "UTF-8")}"
    }

    fun createPublicOfficialsWebUrlWithDefaults(
        baseUrl: String = "https://venue-web.example/privelor/officials",
        relayOrigin: String = "http://${discoverLanIpv4()}:$boundPort",
        relays: List<String> =
            if (publicNostrRelays.isEmpty()) DEFAULT_PUBLIC_NOSTR_RELAYS else publicNostrRelays,
        issuedAtMs: Long = System.currentTimeMillis(),
    ): String = createPublicOfficialsWebUrl(baseUrl, relayOrigin, relays, issuedAtMs)

  @Synchronized
  fun createPublicOfficialsWebUrl(baseUrl: String, relayOrigin: String, relays: List<String>, issuedAtMs: Long): String {
    val origin = baseUrl.trim().trimEnd()
    val trustedRelayOrigin = relayOrigin.trim().trimEnd()
    return if (role == VenueServerRole.PRIMARY && tournamentId.isNotBlank()) {
      val join = createSignedJoinQrUri(trustedRelayOrigin, issuedAtMs, null)
      "$origin/?join=${URLEncoder.encode(join, Charsets.UTF_8.name())}&relays=${URLEncoder.encode(relays.joinToString(","), Charsets.UTF_8.name())}"
    } else {
      "$origin/"
    }
  }

  @Synchronized
  fun createWifiScorekeeperWebUrl(
    relayOrigin: String = "http://${discoverLanIpv4()}:$boundPort",
    assignedMat: Int? = null,
    issuedAtMs: Long = System.currentTimeMillis(),
  ): String {
    val trustedRelayOrigin = relayOrigin.trim().trimEnd()
    return if (role == VenueServerRole.PRIMARY && tournamentId.isNotBlank()) {
      val trustedAssignedMat = assignedMat?.takeIf { it in 1..20 }
      val join = createSignedJoinQrUri(trustedRelayOrigin, issuedAtMs, trustedAssignedMat)
      val matPart = trustedAssignedMat?.let { "" + it }.orEmpty()
      "$trustedRelayOrigin/scorekeeper/?join=${URLEncoder.encode(join, Charsets.UTF_8.name())}$matPart"
    } else {
      "$trustedRelayOrigin/scorekeeper/"
    }
  }

  @Synchronized
  fun createPublicScorekeeperWebUrl(
    baseUrl: String = "https://scorekeeper-pages.example/privelor/scorekeeper",
    relayOrigin: String = "http://${discoverLanIpv4()}:$boundPort",
    assignedMat: Int? = null,
    issuedAtMs: Long = System.currentTimeMillis(),
  ): String {
    val origin = baseUrl.trim().trimEnd()
    val trustedRelayOrigin = relayOrigin.trim().trimEnd()
    return if (role == VenueServerRole.PRIMARY && tournamentId.isNotBlank()) {
      val trustedAssignedMat = assignedMat?.takeIf { it in 1..20 }
      val join = createSignedJoinQrUri(trustedRelayOrigin, issuedAtMs, trustedAssignedMat)
      val matPart = trustedAssignedMat?.let { "$it" }.orEmpty()
      "$origin/?join=${URLEncoder.encode(join, Charsets.UTF_8.name())}$matPart"
    } else {
      "$origin/"
    }
  }

  fun replicateFromPrimary(primaryOriginUrl: String, expectedRoot: ByteArray): Boolean {
    if (replica != null) return false
    val origin = URI(primaryOriginUrl.trim().trimEnd())
    TournamentConnection("$origin/venue", expectedRoot, deviceKeyPair)
    val generation = backupGeneration
    return try {
      val nonce = ByteArray(32)
      SecureRandom().nextBytes(nonce)
      val boxPrivate = ReplicaAuthorityBackup.ephemeral()
      val request = CborValue.makeMap(
        listOf(
          "nonce" to CborValue.makeBytes(nonce),
          "device_public_key" to CborValue.makeBytes(deviceKeyPair.publicKey),
          // Fresh X25519 key the primary seals the replica authority to.
          "replica_box_key" to CborValue.makeBytes(boxPrivate.generatePublicKey().encoded),
        ),
      )
      val http = origin.resolve("/api/privelor-backup-sync").toURL().openConnection() as HttpURLConnection
      if (http is HttpsURLConnection) {
        http.sslSocketFactory = PinnedVenueTls(expectedRoot).socketFactory
      }
      val wire = try {
        http.apply {
          connectTimeout = 4_000
          readTimeout = 4_000
          instanceFollowRedirects = false
          requestMethod = "POST"
          doOutput = true
          setRequestProperty("Content-Type", "application/cbor")
          ReplicaWire.encode(ReplicaWire.sign(request, deviceKeyPair)).let { body ->
            setFixedLengthStreamingMode(body.size)
            outputStream.use { it.write(body) }
          }
        }
        require(http.responseCode == HttpURLConnection.HTTP_OK)
        val received = http.inputStream.use { it.readNBytes(MAX_STATE_BYTES + 1) }
        require(received.size <= MAX_STATE_BYTES)
        received
      } finally {
        http.disconnect()
      }
      val response = verifyEnvelope(wire, expectedRoot)
      require(response.bytes("nonce").contentEquals(nonce)) { "Stale backup reply" }
      synchronized(this) {
        require(generation == backupGeneration) { "Backup role changed during transfer" }
        val projectionJson = response.text("projection")
        require(verifySignedPublicProjectionJson(projectionJson, expectedRoot))
        val projection = parse(projectionJson)
        val pinned = pinnedPrimary
        if (pinned != null) {
          require(pinned.contentEquals(expectedRoot) && projection.string("tournament_id") == tournamentId)
          require(projection.long("snapshot_epoch") >= snapshotEpoch && projection.long("control_sequence_head") >= controlSequenceHead) { "Backup rollback" }
          require(
            projection.long("snapshot_epoch") != snapshotEpoch ||
              projection.long("control_sequence_head") != controlSequenceHead ||
              projection.string("payload_sha256_hex") == parse(signedProjection).string("payload_sha256_hex"),
          ) { "Conflicting checkpoint at the same revision" }
        }
        val previousState = state()
        val previousRole = role
        try {
          val group = response.find("replica_group")
            ?.let { it as? CborValue.MapValue }
            ?.let { ReplicaGroup(it, expectedRoot) }
          if (group?.members?.containsKey(org.privelor.core.protocol.DomainCrypto.toHex(deviceKeyPair.publicKey)) == true) {
            require(group.tournament == projection.string("tournament_id"))
            val encryptedAuthority = response.find("replica_authority_box")!!
            val authoritySecret = ReplicaAuthorityBackup.open(encryptedAuthority, boxPrivate, expectedRoot + deviceKeyPair.publicKey + nonce)
            val authorityKeys = org.privelor.core.protocol.DomainCrypto.deriveEd25519KeyPairFromSeed("replica-authority", authoritySecret)
            require(authorityKeys.publicKey.contentEquals(expectedRoot)) // prove the received seed controls the pinned replica-group root
            ReplicaAuthorityBackup.save(storageDirectory.resolve("replica-authority.cbor"), deviceKeyPair, authorityKeys)
            authorityKeyPair = authorityKeys
            // Drop the cached TLS LAN address and refresh it in the background.
            synchronized(tlsLock) { tlsLanIp = "" }
            executor.execute { runCatching { refreshLanAddresses() } }
            activateReplica(group, response.bytes("replica_genesis"))
          }
          installState(response)
          role = VenueServerRole.BACKUP
          replicatedFromOrigin = origin.toString()
          saveCheckpoint(wire, expectedRoot, "BACKUP")
          pinnedPrimary = expectedRoot.copyOf()
          durableState = response
          durableRole = role
          if (replica != null) {
            backupGeneration += 1
            backupTask?.cancel(false)
            backupEvents?.disconnect()
            applyReplicaState()
          }
        } catch (error: Exception) {
          installState(previousState)
          role = previousRole
          throw error
        }
        broadcast()
      }
      true
    } catch (_: Exception) {
      false
    }
  }

  fun switchToBackupRole(primaryOriginUrl: String, expectedRoot: ByteArray, allowRePin: Boolean = false): Boolean {
    if (replica != null) return false
    backupTask?.cancel(false)
    backupEvents?.disconnect()
    backupGeneration += 1
    val previousPinned = synchronized(this) {
      pinnedPrimary.also {
        if (allowRePin && it != null && !it.contentEquals(expectedRoot)) pinnedPrimary = null
      }
    }
    if (!replicateFromPrimary(primaryOriginUrl, expectedRoot)) {
      synchronized(this) { if (pinnedPrimary == null && previousPinned != null) pinnedPrimary = previousPinned }
      return false
    }
    if (replica == null) followPrimary(primaryOriginUrl, expectedRoot)
    return true
  }

  @Synchronized
  fun updateBackupTargetOrigin(primaryOriginUrl: String) {
    if (role != VenueServerRole.BACKUP) return
    val origin = primaryOriginUrl.trim().trimEnd()
    if (!(origin.startsWith("http://") || origin.startsWith("https://"))) return
    replicatedFromOrigin = origin
    val file = storageDirectory.resolve("venue-state.cbor")
    if (Files.exists(file)) {
      runCatching {
        val checkpoint = decode(Files.readAllBytes(file))
        saveCheckpoint(checkpoint.bytes("wire"), checkpoint.bytes("root"), "BACKUP")
      }
    }
    backupEvents?.disconnect()
  }

  private fun followPrimary(origin: String, root: ByteArray) {
    if (replica != null) return
    val generation = backupGeneration
    val currentRoot = DomainCrypto.toHex(root)
    val lastDiscovery = AtomicLong(0L)
    backupTask = scheduler.scheduleWithFixedDelay(
        { followPrimaryTask(this, root, origin, lastDiscovery, currentRoot) },
        2000L,
        2000L,
        TimeUnit.MILLISECONDS,
      )
    executor.execute { followPrimaryLoop(this, generation, root, origin, lastDiscovery, currentRoot) }
  }

  private fun followPrimaryCurrentTargetOrigin(origin: String): String =
    synchronized(this) { replicatedFromOrigin.ifBlank { origin } }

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
            val primaryOrigin = server.followPrimaryCurrentTargetOrigin(controlOrigin)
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
            val primaryOrigin = server.followPrimaryCurrentTargetOrigin(controlOrigin)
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
                            server.replicateFromPrimary(server.followPrimaryCurrentTargetOrigin(controlOrigin), backupRoot)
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

    fun discoverLanPrimaryVenues(portToProbe: Int = DEFAULT_PORT): List<Pair<String, String>> {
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

    @Synchronized
    fun promoteToPrimary(oldPrimaryStopped: Boolean): String {
        require(role == VenueServerRole.BACKUP && oldPrimaryStopped) {
            "Stop the old primary before promotion"
        }
        // With voting configured, promotion is a forced campaign that is allowed only in a
        // two-member group. The single-phone steps below are skipped.
        replica?.let {
            require(it.group.members.size == 2) { "Three or more enrolled phones use majority voting" }
            check(it.campaign(force = true)) { "Takeover vote failed" }
            applyReplicaState()
            return signedProjection
        }
        // cancel(false) does not interrupt a pass already running, so the generation is advanced
        // and the event stream closed as well.
        backupTask?.cancel(false)
        backupGeneration += 1
        backupEvents?.disconnect()
        role = VenueServerRole.PRIMARY
        pinnedPrimary = null
        replicatedFromOrigin = ""
        // Stop every bout clock and advance each bout's authority epoch.
        val bouts = body.array("bouts").map {
            val bout = it.jsonObject
            bout.updated(
                "clock_running" to JsonPrimitive(false),
                "authority_epoch" to JsonPrimitive(bout.long("authority_epoch") + 1),
            )
        }
        body = body.updated(
            "publisher_pubkey_hex" to JsonPrimitive(publisherPubkeyHex),
            "bouts" to JsonArray(bouts),
            "mats" to JsonArray(emptyList()),
        )
        publish()
        return signedProjection
    }

    /** Paired backup phones with a plain-HTTP origin, plus this phone's own LAN origin. */
    fun pairedVotingMembers(): Map<String, String> = synchronized(this) {
        val candidates = registry.entries(publisherPubkeyHex, tournamentId, false)
            .filter { backupKeys.contains(it.string("peer_pubkey_hex")) && it.string("role") == "BACKUP" }
            .mapNotNull { peer ->
                peer.array("origins").map { it.jsonPrimitive.content }
                    .firstOrNull { it.startsWith("http://") }?.let { peer.string("peer_pubkey_hex") to it }
            }.toMap()
        // This phone's entry is added last and replaces any registry entry under the same key.
        candidates + (DomainCrypto.toHex(deviceKeyPair.publicKey) to "http://${discoverLanIpv4()}:$boundPort")
    }

    @Synchronized
    fun configureVoting(members: Map<String, String>) {
        require(replica == null && role == VenueServerRole.PRIMARY && tournamentId.isNotBlank())
        val primaryHex = DomainCrypto.toHex(deviceKeyPair.publicKey)
        // Members must include this phone and otherwise only paired backup keys.
        require(members.containsKey(primaryHex) && members.keys.all { it == primaryHex || backupKeys.contains(it) }) {
            "Pair every voting phone first"
        }
        // The genesis is the current state. Its hash is signed into the group, so every member
        // starts from the same bytes.
        val genesisBytes = envelope(encode(state()))
        val signedGroup = ReplicaWire.sign(
            ReplicaWire.map(
                "kind" to ReplicaWire.text("privelor-replica-group"),
                "tournament" to ReplicaWire.text(tournamentId),
                "initial_primary" to ReplicaWire.text(primaryHex),
                "genesis_hash" to ReplicaWire.text(ReplicaWire.hash(genesisBytes)),
                "members" to ReplicaWire.array(
                    members.toSortedMap().map { (key, origin) ->
                        ReplicaWire.map("key" to ReplicaWire.text(key), "origin" to ReplicaWire.text(origin.trimEnd('/')))
                    },
                ),
            ),
            authorityKeyPair,
        )
        val group = ReplicaGroup(signedGroup, authorityKeyPair.publicKey)
        // The authority key is saved before the quorum starts using it.
        ReplicaAuthorityBackup.save(storageDirectory.resolve("replica-authority.cbor"), deviceKeyPair, authorityKeyPair)
        activateReplica(group, genesisBytes)
        applyReplicaState()
    }

    /** Installs quorum authority without making the configuration phone the logical primary. */
    @Synchronized
    private fun activateReplica(group: ReplicaGroup, genesis: ByteArray) {
        // Repeating activation with the same group does nothing. A different group is rejected.
        replica?.let {
            require(it.group.id == group.id)
            return
        }
        // The genesis must hash to the signed value, and the group must be rooted in this phone's
        // authority key.
        require(
            ReplicaWire.hash(genesis) == group.genesisHash &&
                group.root.contentEquals(authorityKeyPair.publicKey),
        )
        ReplicaWire.save(
            storageDirectory.resolve("replica-group.cbor"),
            ReplicaWire.map(
                "root" to ReplicaWire.bytes(group.root),
                "group" to group.signed,
                "genesis" to ReplicaWire.bytes(genesis),
            ),
        )
        replica = VenueQuorum(
            group,
            deviceKeyPair,
            storageDirectory.resolve("replica-quorum.cbor"),
            genesis,
            ::sendReplica,
        )
        pinnedPrimary = group.root.copyOf()
        backupGeneration += 1
        backupTask?.cancel(false)
        backupEvents?.disconnect()
    }

    internal fun sendReplica(origin: String, bytes: ByteArray): ByteArray {
        val quorum = checkNotNull(replica) { "Voting is not configured" }
        val message = ReplicaWire.decode(ReplicaWire.decode(bytes).qBytes("body"))
        val recipient = message.qText("recipient").also {
            require(quorum.group.members.containsKey(it))
        }
        val reachable = registry.entries(DomainCrypto.toHex(quorum.group.root), quorum.group.tournament, false)
            .filter { it.string("peer_pubkey_hex") == recipient && it.string("role") in listOf("PRIMARY", "BACKUP") }
            .maxByOrNull { it.long("updated_at_ms") }
            ?.array("origins")?.map { it.jsonPrimitive.content }.orEmpty()
        // Prefer a registry origin whose scheme matches the caller's, else the first registered
        // one. The caller's own origin is always appended as the last fallback, and distinct()
        // drops it if it repeats the registry pick.
        val candidates = listOfNotNull(reachable.firstOrNull { URI(it).scheme == URI(origin).scheme } ?: reachable.firstOrNull(), origin).distinct()
        // Candidates always include the caller's origin, so this never divides by zero. With two
        // candidates each gets 750 ms, and connect is capped at min(700, 750) = 700 ms.
        val requestBudgetMs = 1_500 / candidates.size
        var lastFailure: Exception? = null
        candidates.forEach { candidate ->
            val connection = (java.net.URI(candidate).resolve("/api/privelor-replica").toURL().openConnection() as HttpURLConnection)
            try {
                val startNanos = System.nanoTime()
                connection.connectTimeout = minOf(700, requestBudgetMs)
                connection.readTimeout = requestBudgetMs
                // Redirects are refused so the POST only reaches the chosen origin.
                connection.instanceFollowRedirects = false
                (connection as? HttpsURLConnection)?.sslSocketFactory = PinnedVenueTls(quorum.group.root).socketFactory
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.setRequestProperty("Content-Type", "application/cbor")
                connection.connect()
                connection.outputStream.use { it.write(bytes) }
                // What is left of this candidate's budget after connecting and writing. A read
                // timeout of 0 would mean waiting forever, so a spent budget fails here instead.
                val remaining = requestBudgetMs - ((System.nanoTime() - startNanos) / 1_000_000L).toInt()
                require(remaining > 0) { "Voter request timed out" }
                connection.readTimeout = remaining
                require(connection.responseCode == 200)
                // Replies are capped at 32 MiB; reading one extra byte detects an oversized reply.
                val response = connection.inputStream.use { it.readNBytes(ReplicaWire.LIMIT + 1) }
                require(response.size <= ReplicaWire.LIMIT)
                val decoded = ReplicaWire.verify(ReplicaWire.decode(response), quorum.group.key(recipient))
                // A validly signed reply must also echo this request's nonce, so an earlier reply
                // from the same voter is rejected.
                require((decoded.qBytes("nonce")).contentEquals(message.qBytes("nonce"))) { "Stale replica reply" }
                return response.also { connection.disconnect() }
            } catch (e: Exception) {
                connection.disconnect()
                lastFailure = e
            } catch (e: Throwable) {
                connection.disconnect()
                throw e
            }
        }
        throw lastFailure ?: IllegalStateException("No reachable voter origin")
    }

    fun replicaRpc(bytes: ByteArray): ByteArray = (checkNotNull(replica) { "Voting is not configured" }).receive(bytes)

    fun replicaStatus(): ByteArray {
        val quorum = checkNotNull(replica) { "Voting is not configured" }
        val status = ReplicaWire.verify(quorum.status(), deviceKeyPair.publicKey) as CborValue.MapValue
        // The stored writable flag is dropped and replaced with one from the current role, and the
        // map is then re-signed.
        val fields = status.entries.filterNot { it.first == "writable" }
        return ReplicaWire.encode(
            ReplicaWire.sign(
                CborValue.makeMap(fields + ("writable" to CborValue.makeBool(role == VenueServerRole.PRIMARY))),
                deviceKeyPair,
            ),
        )
    }

    fun votingDetails(): String =
        replica?.let {
            val status = ReplicaWire.verify(it.status(), deviceKeyPair.publicKey)
            "Voting phones: ${it.group.members.size} · majority: ${it.group.quorum}\n" + (if (it.group.members.size==2) "Manual takeover required" else "Automatic majority takeover") + "\nTerm ${status.qNum("term")} · committed ${status.qNum("version")} · ${if (role == VenueServerRole.PRIMARY) "leader ready" else "following / waiting for majority"}"
        } ?: "Voting is not configured"

    private fun applyReplicaState() {
        val quorum = replica ?: return
        val (version, wire) = quorum.value()
        // Skips the reinstall when this version is already applied. replicaAppliedVersion is set
        // only after the install succeeds, so a failed verify or install is retried on the next
        // call.
        if (version == replicaAppliedVersion) return
        val verified = Companion.verifyEnvelope(wire, quorum.group.root)
        // The envelope and its public projection must both verify against the group root before
        // anything is installed. A failure throws and leaves the state unchanged.
        require(Companion.verifySignedPublicProjectionJson(verified.text("projection"), quorum.group.root))
        installState(verified)
        saveCheckpoint(wire, quorum.group.root, "BACKUP")
        durableState = verified
        durableRole = VenueServerRole.BACKUP
        replicaAppliedVersion = version
        broadcast()
    }

    @Synchronized internal fun backupReply(bytes: ByteArray): ByteArray {
        require(role == VenueServerRole.PRIMARY || replica != null)
        val outer = Companion.decode(bytes)
        // The signing key is read from the body itself. Pairing is enforced by the backupKeys
        // check on the next line, not by this verification.
        val signed = ReplicaWire.verify(outer, Companion.decode(outer.bytes("body")).bytes("device_public_key"))
        val key = signed.bytes("device_public_key")
        require(DomainCrypto.toHex(key) in backupKeys && signed.bytes("nonce").size==32) { "Backup not paired" }
        // Only voting members receive the group, genesis and authority box. Paired backups outside
        // the group get the plain state.
        val membershipAndKey = replica?.takeIf { DomainCrypto.toHex(key) in it.group.members }?.let {
            val genesis = ReplicaWire.decode(Files.readAllBytes(storageDirectory.resolve("replica-group.cbor"))).find("genesis")!!
            // The authority private key is boxed to the requester's replica_box_key and bound to
            // the group root, the device key and the nonce.
            listOf("replica_group" to it.group.signed, "replica_genesis" to genesis, "replica_authority_box" to ReplicaAuthorityBackup.transfer(authorityKeyPair.privateKey, signed.bytes("replica_box_key"), it.group.root + key + signed.bytes("nonce")))
        }.orEmpty()
        // state() must return a map, otherwise the cast throws. The member entries are appended
        // after the state entries.
        return envelope(Companion.encode(state(signed.bytes("nonce")).let { CborValue.makeMap((it as CborValue.MapValue).entries + membershipAndKey) }))
    }

    private fun currentCertificate(mat:Int):DelegatedCertificate? { val m=body.array("mats").firstOrNull{ it.jsonObject.long("mat_id")==mat.toLong()}?.jsonObject ?: return null; return certificates[m.string("certificate_id")] }

    @Synchronized private fun provision(request: CborValue):CborValue {
        require(role==VenueServerRole.PRIMARY && !mirrorReadOnly && request.text("tournament_id")==tournamentId)
        val mat=request.number("mat_number").toInt()
        ensureMatHasReadyBout(mat)
        val existing=currentCertificate(mat)
        // Only an explicit boolean true forces takeover. A missing or non-boolean value counts as
        // false.
        val forceTakeover=(request.find("force_takeover") as? CborValue.BoolValue)?.value == true
        val now=System.currentTimeMillis(); val certificate=when {
            existing==null -> authorizeMat(mat,request.text("device_key_id"),request.bytes("device_public_key"))
            // The old assignment is released before the new certificate is issued.
            forceTakeover -> { releaseMatAssignment(mat); authorizeMat(mat,request.text("device_key_id"),request.bytes("device_public_key")) }
            // The existing certificate is reused only when it has more than one hour (3,600,000
            // ms) left. One expiring in 30 minutes is reissued by the next branch.
            existing.subjectKeyId==request.text("device_key_id") && existing.subjectPubkey.contentEquals(request.bytes("device_public_key")) && existing.expiresAtMs>now+3_600_000L -> existing
            existing.subjectKeyId==request.text("device_key_id") && existing.subjectPubkey.contentEquals(request.bytes("device_public_key")) -> authorizeMat(mat,request.text("device_key_id"),request.bytes("device_public_key"))
            else -> error("MAT_OCCUPIED: Mat $mat already has an active scorekeeper (${existing.subjectKeyId}). Confirm takeover to replace them or pick another mat.")
        }
        return provisionReply(request,certificate)
    }

    private fun scorekeeperQueue(mat:Int,bouts:List<JsonObject>,athleteIds:Set<String>):List<JsonObject> =
        orderUpcomingBouts(bouts.filter { it.long("assigned_mat_id")==mat.toLong() && it.long("lifecycle") in 2L..7L && it.string("red_athlete_id") in athleteIds && it.string("green_athlete_id") in athleteIds && !isEffectiveByeBout(it,bouts) }).sortedBy { it.long("lifecycle") >= 6L }

    private fun provisionReply(request: CborValue, cert: DelegatedCertificate):CborValue { val mat=cert.assignedMatId; val athletes=body.array("athletes").associate { it.jsonObject.string("athlete_id") to it.jsonObject }
        // The 128 cap applies after sorting, so pending bouts fill it first. getValue cannot miss
        // because the queue was filtered to known athletes.
        val queue=scorekeeperQueue(mat,body.array("bouts").map{it.jsonObject},athletes.keys).take(128).map { b->val red=athletes.getValue(b.string("red_athlete_id")); val green=athletes.getValue(b.string("green_athlete_id")); CborValue.makeMap(listOf("match_id" to CborValue.makeText(b.string("match_id")),"bout_number" to CborValue.makeText(b.long("bout_number").toString()),"weight_class" to CborValue.makeText(b.string("weight_class_id")),"red_name" to CborValue.makeText(red.string("public_display_name")),"red_school" to CborValue.makeText(red.string("team_name")),"green_name" to CborValue.makeText(green.string("public_display_name")),"green_school" to CborValue.makeText(green.string("team_name")),"assignment_revision" to CborValue.makeUInt(b.long("assignment_revision")),"completed" to CborValue.makeBool(b.long("lifecycle")>=6L),"venue_lifecycle" to CborValue.makeUInt(b.long("lifecycle"))) ) }
        // Events are sent only for queued bouts that are not completed. With none, an empty list
        // is sent.
        val activeEvents=queue.filterNot { it.find("completed").let { value -> value is CborValue.BoolValue && value.value } }.map{it.text("match_id")}.toSet().takeUnless{it.isEmpty()}?.let{ids -> (streamEvents["mat:$mat"]?.values?.filter{it.matchId in ids}?.map{CborValue.makeBytes(it.encodeWireCbor().getOrThrow())} ) ?: emptyList()} ?: emptyList()
        // The request nonce is echoed back, and a request without one throws.
        return CborValue.makeMap(listOf("tournament_id" to CborValue.makeText(tournamentId),"mat_number" to CborValue.makeUInt(mat),"registry_authorization" to CborValue.makeText(DomainCrypto.toHex(DomainCrypto.signDomainBytes("PriveLor:control:v1",VenuePeerRegistry.bytes(obj("tournament_id" to tournamentId,"peer_pubkey_hex" to DomainCrypto.toHex(cert.subjectPubkey),"role" to "MAT_PEER")),authorityKeyPair.privateKey))),"transport" to CborValue.makeText("p2p"),"revision" to CborValue.makeUInt(cert.assignmentRevision),"nonce" to request.find("nonce")!!,"certificate" to Companion.certificateValue(cert),"stream_head_sequence" to CborValue.makeUInt(streamHead("mat:$mat")?.sequence ?: 0L),"stream_head_hash" to CborValue.makeBytes(streamHead("mat:$mat")?.eventId ?: ByteArray(32)),"active_bout_events" to CborValue.makeArray(activeEvents),"rules" to rules.toCbor(),"rules_hash" to CborValue.makeBytes(rules.rulesHash()),"control_head" to CborValue.makeBytes(controlHead),"queue" to CborValue.makeArray(queue))) }

    // Moves an unstarted bout to directly after another bout in the mat's active queue.
    private fun pushBout(request: CborValue): CborValue {
        val mat = request.number("mat_number").toInt()
        val certificate = currentCertificate(mat) ?: throw IllegalStateException("Unassigned mat")
        // The certificate must name the requesting device's key, be a mat operator with scope bit
        // 2 set, and be bound to this mat, its "mat:N" stream and this tournament.
        require(
            certificate.subjectKeyId == request.text("device_key_id") &&
                certificate.subjectPubkey.contentEquals(request.bytes("device_public_key")) &&
                certificate.role == Role.MAT_OPERATOR &&
                certificate.allowedScopes and 2 != 0 &&
                certificate.assignedMatId == mat &&
                certificate.allowedStreamId == "mat:$mat" &&
                certificate.tournamentId == tournamentId
        ) { "Mat authority required" }
        val now = System.currentTimeMillis()
        // A certificate whose issue time is up to five minutes ahead of this device's clock is
        // still accepted.
        require(certificate.issuedAtMs <= now + 5 * 60_000) { "Mat certificate is not yet valid" }
        DelegatedCertificate.verify(certificate, authorityKeyPair.publicKey, now, false).getOrThrow()

        val selectedId = request.text("match_id")
        val afterId = request.text("after_match_id")
        require(selectedId != afterId) { "Select a different bout" }
        val allBouts = body.array("bouts").map { it.jsonObject }
        val ordered = scorekeeperQueue(
            mat,
            allBouts,
            body.array("athletes").map { it.jsonObject.string("athlete_id") }.toSet(),
        ).filter { it.long("lifecycle") in 2L..5L }
        val selectedIndex = ordered.indexOfFirst { it.string("match_id") == selectedId }
        val afterIndex = ordered.indexOfFirst { it.string("match_id") == afterId }
        require(selectedIndex >= 0 && afterIndex >= 0) { "Both bouts must be in the active mat queue" }
        val selected = ordered[selectedIndex]
        val engine = engines[selectedId]
        // With no engine for the bout, nothing has been scored, so it counts as untouched.
        val controlsClean = engine == null || engine.currentProjection().let { projection ->
            val state = projection.boutState
            !state.boutEnded &&
                projection.boutStatus != BoutLifecycleStatus.LOCALLY_CONFIRMED &&
                !projection.isMatchClockRunning && !projection.periodClockStarted && state.period == MatchPeriod.PERIOD_1 &&
                projection.matchRemainingMsAt(0) == engine.rules.period1DurationMs && state.redScore == 0 && state.greenScore == 0 &&
                state.redStalling == 0 && state.greenStalling == 0 && state.redCautions == 0 && state.greenCautions == 0 &&
                state.redTechPenalties == 0 && state.greenTechPenalties == 0 && state.redUnsportsmanlike == 0 && state.greenUnsportsmanlike == 0 &&
                state.redTeamPointDeductions == 0 && state.greenTeamPointDeductions == 0 && state.diskTossWinner == null &&
                state.redPosition == WrestlerPosition.NEUTRAL && state.greenPosition == WrestlerPosition.NEUTRAL &&
                projection.activeMedical == null && !projection.timers.any { it.kind != TimerKind.MATCH_PERIOD && it.running }
        }
        // A bout at lifecycle 4 passes only when its engine is untouched. In every case the row
        // must show no running clock, zero scores and no completion time.
        require(
            (selected.long("lifecycle") in 2L until 4L || (selected.long("lifecycle") == 4L && controlsClean)) &&
                !selected.bool("clock_running") && selected.long("red_score") == 0L && selected.long("green_score") == 0L &&
                selected.long("completed_at_ms") == 0L && controlsClean,
        ) {
            "Only unstarted bouts can be pushed"
        }

        val insertionIndex = afterIndex + 1
        // An index one past the target bout means the selected bout already sits there, so the
        // queue is left untouched. Equal ids were rejected above, so the two indices never
        // coincide.
        if (selectedIndex == insertionIndex) return provisionReply(request, certificate)
        val reordered = ordered.toMutableList()
        reordered.removeAt(selectedIndex)
        // The target's index is looked up again because removing an earlier bout shifts it down by
        // one. For example, moving A after C in [A,B,C,D] leaves [B,C,D], where C is at 1, and
        // inserting at 2 gives [B,C,A,D].
        val adjustedAfter = reordered.indexOfFirst { it.string("match_id") == afterId }
        reordered.add(adjustedAfter + 1, selected)
        // The first bout at lifecycle 2 or 3, or the moved bout even at 4, becomes the single
        // lifecycle-3 entry. Every other 2 or 3 becomes 2, and 5 stays as it is.
        val effectiveActive = reordered.indexOfFirst {
            it.long("lifecycle") in 2L until 4L || it.string("match_id") == selectedId
        }
        val replacements = reordered.mapIndexed { index, bout ->
            bout.string("match_id") to bout.updated(
                "mat_queue_order" to JsonPrimitive(index + 1),
                "mat_queue_revision" to JsonPrimitive(controlSequenceHead + 1),
                "lifecycle" to JsonPrimitive(
                    when {
                        bout.string("match_id") == selectedId -> if (index == effectiveActive) 3L else 2L
                        bout.long("lifecycle") in 2L until 4L -> if (index == effectiveActive) 3L else 2L
                        else -> bout.long("lifecycle")
                    },
                ),
                "assignment_revision" to JsonPrimitive(bout.long("assignment_revision")),
            )
        }.toMap()
        // Bouts outside the reordered set, including other mats, stay unchanged, and the array
        // keeps its original order.
        body = body.updated("bouts" to JsonArray(allBouts.map { replacements[it.string("match_id")] ?: it }))
        publish()
        return provisionReply(request, certificate)
    }

    @Synchronized
    internal fun renderJoinMatHtml(origin: String, requestedMat: Int?): String {
        ensureInteractiveTournamentReady()
        // A mat outside 1..20 is treated as no mat, which gives the generic join page.
        val targetMat = requestedMat?.takeIf { it in 1..20 }
        if (targetMat != null) {
            ensureMatHasReadyBout(targetMat)
        }
        val joinUri = createSignedJoinQrUri(origin, assignedMat = targetMat)
        val webUrl = createWifiScorekeeperWebUrl(origin, targetMat)
        val directIntentLink = "intent://join?" + joinUri.substringAfter("privelor://join?", "") +
            "#Intent;scheme=privelor;package=org.privelor.app.matside;end"

        val title = targetMat?.let { "MAT $it · SCOREKEEPER" } ?: "JOIN TOURNAMENT · SCOREKEEPER"
        val subtitleSuffix = targetMat?.let { "Open Web Scorekeeper · Mat $it (iPhone / iPad / Laptop)" } ?: "Open Web Scorekeeper (iPhone / iPad / Laptop)"
        val mobileLabel = targetMat?.let { "Scorekeep Mat $it in Android App" } ?: "Open in Android App &amp; Pick Mat"
        val directLabel = targetMat?.let { "Open Direct App Link (Mat $it)" } ?: "Open Direct App Link"

        // Mats are sorted so the status line lists them in a fixed order.
        val occupiedMats = occupiedMatsInfo().map { it.long("mat_id").toInt() }.sorted()
        val occupiedText = if (occupiedMats.isEmpty()) {
            "All mats currently open"
        } else {
            "Active scorekeepers on: " + occupiedMats.joinToString(", ") { "Mat $it" }
        }
        // The tournament name is free text, so it is escaped before going into the page.
        val safeTournamentName = tournamentName
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")

        return """
<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="utf-8"/>
<meta name="viewport" content="width=device-width,initial-scale=1"/>
<title>PriveLor · ${title}</title>
<style>
  body { margin:0; font-family:system-ui,-apple-system,sans-serif; background:#0c121c; color:#f8fafc; display:flex; align-items:center; justify-content:center; min-height:100vh; padding:16px; box-sizing:border-box; }
  .card { max-width:440px; width:100%; background:#122030; border:2px solid #10b981; border-radius:16px; padding:22px; text-align:center; box-shadow:0 12px 32px rgba(0,0,0,0.45); }
  h1 { margin:0 0 6px; font-size:22px; color:#facc15; }
  p { margin:0 0 12px; font-size:14px; color:#cbd5e1; }
  .status { margin:0 0 16px; padding:8px 10px; border-radius:8px; background:#182b40; font-size:13px; color:#6ee7b7; }
  .btn { display:block; width:100%; box-sizing:border-box; padding:15px 14px; border-radius:12px; font-size:16px; font-weight:800; text-decoration:none; margin-bottom:10px; border:none; cursor:pointer; }
  .btn-primary { background:#10b981; color:#04130e; }
  .btn-web { background:#d97706; color:#080c14; }
  .btn-secondary { background:#1e3a5f; color:#f8fafc; font-size:15px; }
</style>
<script>
  window.addEventListener('DOMContentLoaded', function() {
    if (/Android/i.test(navigator.userAgent || '')) {
      setTimeout(function() { window.location.href = "${joinUri}"; }, 120);
    }
  });
</script>
</head>
<body>
  <div class="card">
    <h1>${title}</h1>
    <p>${safeTournamentName}</p>
    <div class="status">$occupiedText</div>
    <a class="btn btn-web" href="$webUrl">$subtitleSuffix</a>
    <a class="btn btn-primary" href="$directIntentLink">${mobileLabel}</a>
    <a class="btn btn-secondary" href="$joinUri">$directLabel</a>
    <a class="btn btn-secondary" href="/">View Live Scoreboard &amp; Brackets</a>
  </div>
</body>
</html>
""".trimIndent()
    }

    // Venue-side holder of the tournament body, mat certificates, per-mat stream verifiers and the
    // match engines rebuilt from accepted score events.

    @Synchronized
    internal fun validateBoutStartAt(matchId: String, currentTimeMs: Long) {
        val allBouts = body.array("bouts").map { it.jsonObject }
        val athletes = body.array("athletes").map { it.jsonObject }.associateBy { it.string("athlete_id") }
        val target = allBouts.first { it.string("match_id") == matchId }

        // A configured cap of zero or less is treated as one, so the cap check never locks every
        // athlete out.
        val maxMatchesPerDay = rules.maxMatchesPerDay.toLong().coerceAtLeast(1L)
        // Open bouts that can still be scheduled; when all of them are cap-locked, every open bout counts
        val eligibleBouts = allBouts.filter { bout ->
            !isEffectiveByeBout(bout, allBouts) &&
                !isVenueBoutFinishedForSchedule(bout) &&
                !isBoutCapLocked(athletes, maxMatchesPerDay, bout)
        }.ifEmpty {
            allBouts.filter { bout ->
                !isEffectiveByeBout(bout, allBouts) && !isVenueBoutFinishedForSchedule(bout)
            }
        }
        // The lowest round among eligible bouts sets the desk round. With eligible rounds 2 and 3,
        // a round-3 target is rejected. With no eligible bouts, any round passes.
        val deskRound = eligibleBouts.minOfOrNull { it.optLong("round_index", 1L) } ?: Long.MAX_VALUE
        val targetRound = target.optLong("round_index", 1L)
        require(targetRound <= deskRound) {
            "Complete the current round across all weight classes before advancing"
        }

        val restCleared = target.bool("rest_lock_cleared_by_official")
        val restMs = if (target["is_consolation"] == JsonPrimitive(true)) {
            rules.minRestConsolationMs
        } else {
            rules.minRestChampionshipMs
        }
        for (athleteId in listOf(target.string("red_athlete_id"), target.string("green_athlete_id"))) {
            val athlete = athletes[athleteId] ?: error("Missing participant")
            val matchesToday = athlete.optLong("matches_wrestled_today")
            require(matchesToday < maxMatchesPerDay) {
                "NFHS daily match limit (${maxMatchesPerDay}) reached for ${athlete.string("public_display_name")}"
            }
            // Official clearance skips only the rest check. The daily cap above still applies.
            if (restCleared) {
                continue
            }
            val lastBoutEnded = allBouts
                .filter {
                    // Forfeits, medical forfeits and byes do not start a rest period.
                    it.string("match_id") != matchId &&
                        !isEffectiveByeBout(it, allBouts) &&
                        isVenueBoutFinishedForSchedule(it) &&
                        canonicalWinType(it.string("win_type")) !in setOf("FORFEIT", "MEDICAL_FORFEIT", "BYE") &&
                        (it.string("red_athlete_id") == athleteId || it.string("green_athlete_id") == athleteId)
                }.maxOfOrNull { it.optLong("completed_at_ms") } ?: 0L
            // Zero means no prior bout is known, so no rest is enforced.
            val endedAt = maxOf(athlete.optLong("last_bout_ended_ms"), lastBoutEnded)
            if (endedAt != 0L) {
                // Ended at 1_000_000 with restMs 1_800_000, the bout may start from 2_800_000. A
                // clock behind the end time fails even when restMs is zero.
                require(currentTimeMs >= endedAt && currentTimeMs - endedAt >= restMs) {
                    "Mandatory 30-minute rest has not elapsed for ${athlete.string("public_display_name")}"
                }
            }
        }
    }

    private fun isBoutCapLocked(
        athletes: Map<String, JsonObject>,
        maxMatchesPerDay: Long,
        bout: JsonObject
    ): Boolean {
        val redId = bout.string("red_athlete_id")
        val greenId = bout.string("green_athlete_id")
        // A blank or unknown athlete counts as zero matches.
        val redTonight = redId.takeIf { it.isNotBlank() }
            ?.let { athletes[it]?.let { athlete -> athlete.optLong("matches_wrestled_today") } }
            ?: 0L
        val greenTonight = greenId.takeIf { it.isNotBlank() }
            ?.let { athletes[it]?.let { athlete -> athlete.optLong("matches_wrestled_today") } }
            ?: 0L
        return redTonight >= maxMatchesPerDay || greenTonight >= maxMatchesPerDay
    }

    /**
     * Highest sequence stored for the stream, or null when it is empty.
     */
    private fun streamHead(stream: String): SignedEvent? =
        streamEvents[stream]?.lastEntry()?.value

    /**
     * A batch is all-or-nothing. If any event was appended before a failure, state is reinstalled
     * from durableState. A batch of duplicates only returns DUPLICATE_IGNORED without publishing.
     */
    internal fun submitScoreEvents(batch: List<SignedEvent>): String {
        require(role == VenueServerRole.PRIMARY && !mirrorReadOnly) { "Backup is read-only" }
        val previousEvents = events.size
        try {
            batch.forEach { acceptEvent(it) }
        } catch (error: Exception) {
            if (events.size != previousEvents) installState(checkNotNull(durableState))
            throw error
        }
        if (events.size == previousEvents) return "DUPLICATE_IGNORED"
        publish()
        return "APPLIED"
    }

    private fun acceptEvent(event: SignedEvent, restoring: Boolean = false) {
        val mat = event.streamId.removePrefix("mat:").toIntOrNull() ?: error("Invalid mat stream")
        // The equality check rejects forms that toIntOrNull accepts, such as "mat:01".
        require(mat in 1..20 && event.streamId == "mat:$mat" && event.tournamentId == tournamentId) { "Event tournament or stream mismatch" }
        val streamIndex = streamEvents.getOrPut(event.streamId) { TreeMap() }
        // A repeated sequence with identical wire bytes is silently ignored. Different bytes are
        // equivocation, and during restore any repeat fails.
        streamIndex[event.sequence]?.let { existing ->
            require(!restoring && existing.encodeWireCbor().getOrThrow().contentEquals(event.encodeWireCbor().getOrThrow())) { "Equivocation" }
            return
        }
        val head = streamHead(event.streamId)
        // Each event must be head + 1 and chain to the head's id. The first event is sequence 1
        // with the placeholder previous hash.
        require(event.sequence == (head?.sequence ?: 0L) + 1L && event.previousEventHash.contentEquals(head?.eventId ?: ByteArray(32))) { "Event stream has a gap or hash mismatch" }
        val certificate = certificates[event.certificateId]
        val bout = body.array("bouts").map { it.jsonObject }.firstOrNull { it.string("match_id") == event.matchId }
        var engine: NfhsMatchEngine? = null
        if (!restoring) {
            requireNotNull(bout) { "Unknown bout" }
            // Lifecycle 7 or above accepts no further events.
            require(bout.long("lifecycle") < 7L) { "Bout result is already finalized" }
            val active = certificate?.let { currentCertificate(mat) }
            require(certificate != null &&
                active?.certificateId == certificate.certificateId &&
                certificate.assignedMatId == mat &&
                event.authorityEpoch == certificate.authorityGeneration &&
                event.authorityEpoch == bout.long("authority_epoch")) { "Mat authority superseded" }
            // Any assignment revision from 1 up to the bout's current one is accepted.
            require(bout.long("assigned_mat_id") == mat.toLong() && event.assignmentRevision in 1..bout.long("assignment_revision") &&
                event.rulesHash.contentEquals(rules.rulesHash()) && event.requiredPublicControlHead.contentEquals(controlHead)) { "Event assignment/rules mismatch" }
            // Bouts with lifecycle below 4 rerun the round, cap and rest checks at venue time.
            if (bout.long("lifecycle") < 4L) validateBoutStartAt(event.matchId, venueTimeMs())
        }
        val payload = (event.payload as? CborValue.BytesValue)?.let { DeterministicCbor.decode(it.bytes).getOrThrow() } ?: event.payload
        // Read before this event is stored, so it is the previous event of the same match on this
        // stream.
        val previousEventMonotonicNs = streamIndex
            .values
            .lastOrNull { it.matchId == event.matchId }
            ?.monotonicTimeNs
        if (bout != null) engine = replayScoreEvent(event.copy(payload = payload), bout, mat, previousEventMonotonicNs)
        val winType = if (restoring) "" else payload.find("public_state")!!.text("win_type")
        PrivacyGuard.validatePublicPayloadPrivacy(event.payload).getOrThrow()
        if (certificate != null) {
            val root = certificateRoots.getValue(certificate.certificateId)
            // The mat's verifier is reused only while its root matches the certificate's.
            // Otherwise a new one replaces it.
            val verifier = verifiers[mat]?.takeIf { verifierRoots[mat]!!.contentEquals(root) } ?: StreamVerifier(root).also {
                verifiers[mat] = it
                verifierRoots[mat] = root
            }
            // A newer certificate generation first fences the verifier at the current head via a
            // transfer record.
            if (certificate.authorityGeneration > verifier.activeEpoch(event.streamId)) {
                val transfer = AuthorityTransferRecord(
                    transferId = certificate.certificateId,
                    tournamentId = tournamentId,
                    streamId = event.streamId,
                    matchId = event.matchId,
                    directorGeneration = certificate.authorityGeneration,
                    oldEpoch = verifier.activeEpoch(event.streamId),
                    oldLastSequence = head?.sequence ?: 0L,
                    oldHeadHash = head?.eventId ?: ByteArray(32),
                    newEpoch = certificate.authorityGeneration,
                    oldOperatorPhysicallyStopped = true,
                )
                verifier.applyAuthorityTransfer(transfer, head?.eventId ?: ByteArray(32)).getOrThrow()
            }
            verifier.registerCertificate(certificate).getOrThrow()
            verifier.markControlHeadKnown(event.requiredPublicControlHead)
            val boutStatus = engines[event.matchId]?.currentProjection()?.boutStatus
            val boutActive = boutStatus == BoutLifecycleStatus.IN_PROGRESS || boutStatus == BoutLifecycleStatus.ENDED_LOCAL
            // Verification time is never earlier than issuance. Restore uses issuance time so
            // replay does not depend on the wall clock.
            val verifiedAtMs = if (restoring) certificate.issuedAtMs else maxOf(System.currentTimeMillis(), certificate.issuedAtMs)
            val outcome = verifier.verifyAndAccept(
                event,
                "PriveLor:event:v1",
                (if (event.eventType == "MATCH_CONFIRM_RESULT") 4 else 0) or 2,
                verifiedAtMs,
                boutActive,
            ).getOrThrow()
            require(outcome == ApplyOutcome.APPLIED) { "Event not applied: $outcome" }
        }
        // Indexing happens only after verification, so a rejected event leaves the stream, event
        // list and engines unchanged.
        streamIndex[event.sequence] = event
        events += event
        eventWireCache += CborValue.makeBytes(event.encodeWireCbor().getOrThrow())
        if (engine != null) {
            engines[event.matchId] = engine
            // A restored engine's clock is anchored back by the time elapsed since the event's audit time
            val receivedAtNs = if (restoring) System.nanoTime() - (System.currentTimeMillis() - event.auditTimeMs).coerceAtLeast(0L) * 1_000_000L else System.nanoTime()
            // An audit time 5_000 ms in the past anchors against now minus 5_000_000_000 ns.
            // Future audit times clamp to now.
            engineClockSync[event.matchId] = EngineClockSync(event.monotonicTimeNs, receivedAtNs)
            if (!restoring) updateScoredBout(event, bout!!, engine, winType)
        }
    }

    /** Replays a signed score event on a fork of the bout's engine and checks the result against the signed public state. */
    private fun replayScoreEvent(
        event: SignedEvent,
        bout: JsonObject,
        mat: Int,
        prevEventMonotonicNs: Long?,
    ): NfhsMatchEngine {
        // associateBy keeps the last athlete when two share an athlete_id.
        val athletesById = body.array("athletes")
            .map { it.jsonObject }
            .associateBy { it.string("athlete_id") }
        val redAthlete = athletesById[bout.string("red_athlete_id")]
        val greenAthlete = athletesById[bout.string("green_athlete_id")]
        // When no engine is stored for the match, one is built from the bout record but not
        // stored. The bout number is used only when it is positive, otherwise the match id. A
        // blank display name falls back to the athlete id, then to "RED" or "GREEN".
        val engine = engines[event.matchId] ?: NfhsMatchEngine(
            event.matchId,
            rules,
            event.bootId,
            0L,
            mat,
            bout.long("bout_number").takeIf { it > 0L }?.toString() ?: event.matchId,
            bout.string("weight_class_id").ifBlank { "Open" },
            redAthlete?.string("public_display_name")?.takeIf { it.isNotBlank() }
                ?: bout.string("red_athlete_id").ifBlank { "RED" },
            redAthlete?.string("team_name") ?: "",
            greenAthlete?.string("public_display_name")?.takeIf { it.isNotBlank() }
                ?: bout.string("green_athlete_id").ifBlank { "GREEN" },
            greenAthlete?.string("team_name") ?: "",
        )
        // The replay runs on a fork, and the caller gets that fork back. This method never writes
        // into engines, so a rejected event leaves the stored engine as it was.
        val replayed = engine.forkForCommand()
        // The event was recorded under another boot: rebuild the clocks from the previous event's monotonic time.
        if (replayed.clockEngine().currentBootId() != event.bootId) {
            replayed.recoverClocksAfterRestart(
                event.bootId,
                event.monotonicTimeNs,
                prevEventMonotonicNs?.takeIf { it > 0L },
            )
        }
        replayMatchCommand(replayed, event)
        val projection = replayed.currentProjection()
        val publicState = event.payload.find("public_state") ?: error("Missing signed public state")
        // Every field must match exactly. The remaining clock is computed at the event's own
        // monotonic time, not at the current time.
        require(
            publicState.number("red_score") == projection.boutState.redScore.toLong() &&
                publicState.number("green_score") == projection.boutState.greenScore.toLong() &&
                publicState.number("period") == projection.boutState.period.code.toLong() &&
                publicState.number("clock_remaining_ms") == projection.matchRemainingMsAt(event.monotonicTimeNs) &&
                (publicState.find("clock_running") as CborValue.BoolValue).value == projection.isMatchClockRunning
        ) { "Command and signed state disagree" }
        return replayed
    }

    /**
     * Aliases collapse to short codes, and PIN maps to FALL. Unknown values pass through trimmed
     * and uppercased, so " pin " gives "FALL" and "xyz" gives "XYZ".
     */
    private fun canonicalWinType(raw: String): String = when (raw.trim().uppercase()) {
        "DEC", "DECISION" -> "DEC"
        "MD", "MAJOR_DECISION" -> "MD"
        "TF", "TECHNICAL_FALL" -> "TF"
        "FORFEIT" -> "FORFEIT"
        "INJURY_DEFAULT" -> "INJURY_DEFAULT"
        "DQ", "DISQUALIFICATION" -> "DQ"
        "PIN", "PIN_FALL" -> "FALL"
        "MEDICAL_FORFEIT" -> "MEDICAL_FORFEIT"
        "FALL" -> "FALL"
        "BYE" -> "BYE"
        else -> raw.trim().uppercase()
    }

    /** True when a bye has reached lifecycle 7, or a winner is set and the lifecycle is between 5 and 7. */
    private fun isVenueBoutWinnerDetermined(bout: JsonObject): Boolean {
        if (bout.bool("is_bye")) return bout.long("lifecycle") == 7L
        if (bout.string("winner_athlete_id").isBlank()) return false
        // The range 5 until 8 covers lifecycles 5, 6 and 7.
        return bout.long("lifecycle") in 5L until 8L
    }

    /** True when the bout has reached lifecycle 7 or its winner is already determined. */
    private fun isVenueBoutFinishedForSchedule(bout: JsonObject): Boolean =
        bout.long("lifecycle") == 7L || isVenueBoutWinnerDetermined(bout)

    /** True when the athlete's check-in stage is 6 or 7. */
    private fun isAthleteWithdrawn(athlete: JsonObject?): Boolean {
        // A missing stage counts as 0, which is not withdrawn.
        val stage = athlete?.optLong("check_in_stage") ?: 0L
        return stage == 6L || stage == 7L
    }

    private fun advanceVenueParticipantToDownstream(
        boutsMap: MutableMap<String, JsonObject>,
        targetMatchId: String,
        athleteId: String,
        sourceMatchId: String = "",
    ) {
        // An unknown target, a blank athlete or a BEST_OF_THREE target returns without any change.
        val targetBout = boutsMap[targetMatchId] ?: return
        if (athleteId.isBlank()) return
        if (targetBout.string("format") == "BEST_OF_THREE") return
        var red = targetBout.string("red_athlete_id")
        var green = targetBout.string("green_athlete_id")
        // An athlete who is already seated changes no slot. Only the 1 to 2 promotion can happen,
        // so repeated calls are harmless.
        if (red == athleteId || green == athleteId) {
            if (red.isNotBlank() &&
                green.isNotBlank() &&
                targetBout.long("lifecycle") == 1L
            ) {
                boutsMap[targetMatchId] = targetBout.updated(
                    "lifecycle" to JsonPrimitive(2L),
                )
            }
            return
        }
        // With two non-bye parents, the athlete coming from the later parent takes the green slot.
        val sourceIsLaterParent =
            sourceMatchId.isNotBlank() &&
                boutsMap.values
                    .filter {
                        !it.bool("is_bye") &&
                            (it.string("winner_next_match_id") == targetMatchId ||
                                it.string("loser_next_match_id") == targetMatchId)
                    }
                    .sortedWith(compareBy<JsonObject> { it.long("bout_number") }.thenBy { it.string("match_id") })
                    .let { parents -> parents.size == 2 && parents[1].string("match_id") == sourceMatchId }
        when {
            sourceIsLaterParent && green.isBlank() -> green = athleteId
            red.isBlank() -> red = athleteId
            green.isBlank() -> green = athleteId
        }
        // The lifecycle moves from 1 to 2 only once both slots are filled. Any other lifecycle is
        // kept.
        val nextLifecycle = if (red.isNotBlank() && green.isNotBlank() && targetBout.long("lifecycle") == 1L) {
            2L
        } else {
            targetBout.long("lifecycle")
        }
        boutsMap[targetMatchId] = targetBout.updated(
            "red_athlete_id" to JsonPrimitive(red),
            "green_athlete_id" to JsonPrimitive(green),
            "lifecycle" to JsonPrimitive(nextLifecycle),
        )
    }

    private fun revertVenueProvisionalDownstream(boutsMap: MutableMap<String, JsonObject>, revertedMatchId: String) {
        val source = boutsMap[revertedMatchId] ?: return
        val targets = ArrayDeque<String>().apply {
            source.string("winner_next_match_id").takeIf { it.isNotBlank() }?.let { add(it) }
            source.string("loser_next_match_id").takeIf { it.isNotBlank() }?.let { add(it) }
        }
        val visited = mutableSetOf<String>()
        while (targets.isNotEmpty()) {
            val next = targets.removeFirst()
            // The visited set stops bouts reached by both links, or by a loop, from being handled
            // twice.
            if (!visited.add(next)) continue
            val target = boutsMap[next] ?: continue
            val settledBye = target.long("lifecycle") == 7L && target.bool("is_bye")
            // Downstream bouts below lifecycle 4, and settled byes, are reset to an empty pending bout.
            if (target.long("lifecycle") < 4L || settledBye) {
                boutsMap[next] = target.updated(
                    "red_athlete_id" to JsonPrimitive(""),
                    "green_athlete_id" to JsonPrimitive(""),
                    "winner_athlete_id" to JsonPrimitive(""),
                    "loser_athlete_id" to JsonPrimitive(""),
                    "is_bye" to JsonPrimitive(false),
                    "lifecycle" to JsonPrimitive(1L),
                    "red_score" to JsonPrimitive(0L),
                    "green_score" to JsonPrimitive(0L),
                    "win_type" to JsonPrimitive(""),
                    "completed_at_ms" to JsonPrimitive(0L),
                    "period_number" to JsonPrimitive(1L),
                    "clock_running" to JsonPrimitive(false),
                    "clock_remaining_ms" to JsonPrimitive(rules.period1DurationMs),
                )
            }
            // Descendants are queued even when this target was left intact, so a reset can reach
            // past a bout at lifecycle 4 or above.
            target.string("winner_next_match_id").takeIf { it.isNotBlank() }?.let(targets::add)
            target.string("loser_next_match_id").takeIf { it.isNotBlank() }?.let(targets::add)
        }
    }

    private fun reconcileBestOfThreeVenueBracket(
        boutsMap: MutableMap<String, JsonObject>,
        bracketId: String,
        nowMs: Long,
    ) {
        if (bracketId.isBlank()) return
        val series = boutsMap.values
            .filter {
                it.string("bracket_id") == bracketId &&
                    it.string("format") == "BEST_OF_THREE"
            }
            .sortedBy { it.long("period_number") }
        // Fewer than three periods means nothing is touched. Periods are ordered by period_number,
        // and only the first three are read, so any further bouts with this bracket_id are
        // ignored.
        if (series.size < 3) return

        val g1 = series[0]
        val g2 = series[1]
        val g3 = series[2]
        val red = g1.string("red_athlete_id")
        val green = g1.string("green_athlete_id")
        // Corners always come from period 1. If either athlete is still blank, periods 2 and 3 are
        // left exactly as stored.
        if (red.isBlank() || green.isBlank()) return

        // Period 2 swaps Red/Green of Period 1; Period 3 keeps Period 1's corners.
        var normalizedG2 = g2.updated("red_athlete_id" to JsonPrimitive(green), "green_athlete_id" to JsonPrimitive(red))
        var normalizedG3 = g3.updated("red_athlete_id" to JsonPrimitive(red), "green_athlete_id" to JsonPrimitive(green))

        // While period 1 is undecided, a period 2 at lifecycle 2 is pushed back to 1. Period 3 is
        // reset to an open rank-1 placement bout with its result cleared, which undoes any bye
        // written by an earlier 2-0 pass.
        if (!isVenueBoutWinnerDetermined(g1)) {
            // Period 1 undecided: reset the later periods.
            if (normalizedG2.long("lifecycle") == 2L) {
                normalizedG2 = normalizedG2.updated("lifecycle" to JsonPrimitive(1L))
            }
            normalizedG2 = normalizedG2.updated("is_placement_bout" to JsonPrimitive(false), "placement_rank" to JsonPrimitive(0L))
            normalizedG3 = normalizedG3.updated(
                "is_bye" to JsonPrimitive(false),
                "lifecycle" to JsonPrimitive(1L),
                "is_placement_bout" to JsonPrimitive(true),
                "placement_rank" to JsonPrimitive(1L),
                "winner_athlete_id" to JsonPrimitive(""),
                "loser_athlete_id" to JsonPrimitive(""),
                "win_type" to JsonPrimitive(""),
                "completed_at_ms" to JsonPrimitive(0L),
            )
            boutsMap[normalizedG2.string("match_id")] = normalizedG2
            boutsMap[normalizedG3.string("match_id")] = normalizedG3
            return
        }

        // Period 1 is decided but period 2 is not. Period 2 moves from lifecycle 1 to 2, and other
        // lifecycle values are kept. Period 3 gets the same reset as above.
        if (!isVenueBoutWinnerDetermined(normalizedG2)) {
            if (normalizedG2.long("lifecycle") == 1L) {
                normalizedG2 = normalizedG2.updated("lifecycle" to JsonPrimitive(2L))
            }
            normalizedG2 = normalizedG2.updated("is_placement_bout" to JsonPrimitive(false), "placement_rank" to JsonPrimitive(0L))
            normalizedG3 = normalizedG3.updated(
                "is_bye" to JsonPrimitive(false),
                "lifecycle" to JsonPrimitive(1L),
                "is_placement_bout" to JsonPrimitive(true),
                "placement_rank" to JsonPrimitive(1L),
                "winner_athlete_id" to JsonPrimitive(""),
                "loser_athlete_id" to JsonPrimitive(""),
                "win_type" to JsonPrimitive(""),
                "completed_at_ms" to JsonPrimitive(0L),
            )
            boutsMap[normalizedG2.string("match_id")] = normalizedG2
            boutsMap[normalizedG3.string("match_id")] = normalizedG3
            return
        }

        // Same winner in periods 1 and 2 makes the series 2-0. The placement flag moves to period
        // 2, and period 3 becomes a bye copying period 2's winner and loser.
        if (g1.string("winner_athlete_id") == normalizedG2.string("winner_athlete_id")) {
            val placementDetermined = normalizedG2.string("winner_athlete_id").isNotBlank()
            normalizedG2 = normalizedG2.updated(
                "is_placement_bout" to JsonPrimitive(placementDetermined),
                "placement_rank" to JsonPrimitive(if (placementDetermined) 1L else 0L),
            )
            normalizedG3 = normalizedG3.updated(
                "is_placement_bout" to JsonPrimitive(false),
                "placement_rank" to JsonPrimitive(0L),
                "is_bye" to JsonPrimitive(true),
                "lifecycle" to JsonPrimitive(7L),
                "winner_athlete_id" to JsonPrimitive(normalizedG2.string("winner_athlete_id")),
                "loser_athlete_id" to JsonPrimitive(normalizedG2.string("loser_athlete_id")),
                "win_type" to JsonPrimitive("BYE"),
                "completed_at_ms" to JsonPrimitive(
                    normalizedG2.optLong("completed_at_ms").takeIf { it > 0L } ?: nowMs,
                ),
            )
        } else {
            normalizedG2 = normalizedG2.updated("is_placement_bout" to JsonPrimitive(false), "placement_rank" to JsonPrimitive(0L))
            normalizedG3 = normalizedG3.updated("is_placement_bout" to JsonPrimitive(true), "placement_rank" to JsonPrimitive(1L))
            // The series is split 1-1. `&&` binds tighter than `||`, so period 3 reopens at
            // lifecycle 2 when it is a bye that already holds a winner, or when it is still at
            // lifecycle 1.
            if (normalizedG3.bool("is_bye") && normalizedG3.string("winner_athlete_id").isNotBlank() || normalizedG3.long("lifecycle") == 1L) {
                normalizedG3 = normalizedG3.updated(
                    "is_bye" to JsonPrimitive(false),
                    "lifecycle" to JsonPrimitive(2L),
                    "winner_athlete_id" to JsonPrimitive(""),
                    "loser_athlete_id" to JsonPrimitive(""),
                    "win_type" to JsonPrimitive(""),
                    "completed_at_ms" to JsonPrimitive(0L),
                )
            }
        }

        boutsMap[normalizedG2.string("match_id")] = normalizedG2
        boutsMap[normalizedG3.string("match_id")] = normalizedG3
    }

    private fun resolveCompletedByesForVenueBracket(
        boutsMap: MutableMap<String, JsonObject>,
        athletesMap: Map<String, JsonObject>,
        bracketId: String,
        nowMs: Long,
    ) {
        if (bracketId.isBlank()) return

        // Best-of-three series are reconciled once, up front. The loop below skips them.
        reconcileBestOfThreeVenueBracket(boutsMap, bracketId, nowMs)

        // This repeats until a whole pass changes nothing, because a bye or advance can make a
        // later bout ready. Each pass reads a fresh list, so edits made in one pass are only seen
        // in the next. Every shown write moves a bout out of the state its check looks for, such
        // as lifecycle 1 or a challenge below 4.
        var advanced: Boolean
        do {
            advanced = false
            val bouts = boutsMap.values.filter { it.string("bracket_id") == bracketId }
            for (bout in bouts) {
                if (bout.string("format") == "BEST_OF_THREE") continue
                val matchId = bout.string("match_id")

                // If a true 2nd-chance bout references a prior matchup that was already decided
                // normally, prune the challenge and promote its reserve slot as a bye.
                if (bout.bool("is_true_second_challenge") &&
                    bout.long("lifecycle") < 4L &&
                    bout.string("red_athlete_id").isNotBlank() &&
                    bout.string("green_athlete_id").isNotBlank()
                ) {
                    val red = bout.string("red_athlete_id")
                    val green = bout.string("green_athlete_id")
                    val previousMeeting = bouts.firstOrNull {
                        !it.bool("is_true_second_challenge") &&
                            !it.bool("is_bye") &&
                            isVenueBoutWinnerDetermined(it) &&
                            ((it.string("red_athlete_id") == red && it.string("green_athlete_id") == green) ||
                                (it.string("red_athlete_id") == green && it.string("green_athlete_id") == red))
                    }
                    if (previousMeeting != null) {
                        val placementBout = bouts.firstOrNull {
                            !it.bool("is_true_second_challenge") &&
                                it.bool("is_placement_bout") &&
                                it.long("placement_rank") == 1L
                        }
                        // The reserve athlete is the loser of the rank-1 placement bout, falling
                        // back to red when there is none or it is blank. The other athlete takes
                        // the green slot, and the reserve is recorded as winner by DEC.
                        val reserveAthleteId = placementBout?.string("loser_athlete_id").orEmpty().ifBlank { red }
                        val byeAthleteId = if (reserveAthleteId == red) green else red
                        boutsMap[matchId] = bout.updated(
                            "red_athlete_id" to JsonPrimitive(reserveAthleteId),
                            "green_athlete_id" to JsonPrimitive(byeAthleteId),
                            "is_bye" to JsonPrimitive(true),
                            "lifecycle" to JsonPrimitive(7L),
                            "winner_athlete_id" to JsonPrimitive(reserveAthleteId),
                            "loser_athlete_id" to JsonPrimitive(byeAthleteId),
                            "win_type" to JsonPrimitive("DEC"),
                            "completed_at_ms" to JsonPrimitive(nowMs),
                        )
                        advanced = true
                        continue
                    }
                }

                if (bout.long("lifecycle") != 1L) continue
                val parentMatches = bouts.filter {
                    it.string("winner_next_match_id") == matchId || it.string("loser_next_match_id") == matchId
                }
                // Wait until every feeding bout has a decided winner.
                if (parentMatches.isEmpty() || parentMatches.any { !isVenueBoutWinnerDetermined(it) }) {
                    continue
                }
                val red = bout.string("red_athlete_id")
                val green = bout.string("green_athlete_id")

                when {
                    red.isNotBlank() && green.isNotBlank() -> {
                        boutsMap[matchId] = bout.updated("lifecycle" to JsonPrimitive(2L))
                        advanced = true
                    }
                    // With both corners empty, the bye has no winner and nothing is sent
                    // downstream.
                    red.isBlank() && green.isBlank() -> {
                        boutsMap[matchId] = bout.updated(
                            "is_bye" to JsonPrimitive(true),
                            "lifecycle" to JsonPrimitive(7L),
                            "winner_athlete_id" to JsonPrimitive(""),
                            "loser_athlete_id" to JsonPrimitive(""),
                            "win_type" to JsonPrimitive("BYE"),
                            "completed_at_ms" to JsonPrimitive(nowMs),
                        )
                        advanced = true
                    }
                    else -> {
                        val singleAthlete = red.ifBlank { green }
                        // If the lone athlete is withdrawn, the bye is recorded with an empty
                        // winner and no downstream advance happens.
                        val byeAthleteId = if (isAthleteWithdrawn(athletesMap[singleAthlete])) "" else singleAthlete
                        boutsMap[matchId] = bout.updated(
                            "red_athlete_id" to JsonPrimitive(byeAthleteId),
                            "green_athlete_id" to JsonPrimitive(""),
                            "is_bye" to JsonPrimitive(true),
                            "lifecycle" to JsonPrimitive(7L),
                            "winner_athlete_id" to JsonPrimitive(byeAthleteId),
                            "loser_athlete_id" to JsonPrimitive(""),
                            "win_type" to JsonPrimitive("BYE"),
                            "completed_at_ms" to JsonPrimitive(nowMs),
                        )
                        val downstream = bout.string("winner_next_match_id").takeIf { it.isNotBlank() }
                        // Only the winner path is followed. loser_next_match_id is not fed from a
                        // bye.
                        if (downstream != null && byeAthleteId.isNotBlank()) {
                            advanceVenueParticipantToDownstream(boutsMap, downstream, byeAthleteId, matchId)
                        }
                        advanced = true
                    }
                }
            }
        } while (advanced)
    }

    private fun reconcileVenueBracketsAndWorkload(
        boutsMap: MutableMap<String, JsonObject>,
        athletesMap: MutableMap<String, JsonObject>,
        nowMs: Long,
        newlyCompletedMatchId: String? = null,
        revertedMatchId: String? = null,
    ) {
        // Undo the reverted bout's downstream placements before anything is advanced again, so the
        // loop below does not re-advance from stale downstream slots.
        if (revertedMatchId != null) {
            revertVenueProvisionalDownstream(boutsMap, revertedMatchId)
        }
        // Move lifecycle 6 bouts that already have a winner to lifecycle 7 (completed),
        // filling in the loser, win type and completion time.
        for ((matchId, bout) in boutsMap.entries.toList()) {
            if (bout.long("lifecycle") != 6L) continue
            if (bout.string("winner_athlete_id").isBlank()) continue
            val winner = bout.string("winner_athlete_id")
            val loser = bout.string("loser_athlete_id").ifBlank {
                if (winner == bout.string("red_athlete_id")) bout.string("green_athlete_id")
                else bout.string("red_athlete_id")
            }
            val winType = canonicalWinType(bout.string("win_type")).ifBlank { "DEC" }
            // An existing completion time is kept; nowMs fills in only when none was recorded.
            val completedMs = bout.optLong("completed_at_ms").takeIf { it > 0 } ?: nowMs
            boutsMap[matchId] = bout.updated(
                "lifecycle" to JsonPrimitive(7L),
                "loser_athlete_id" to JsonPrimitive(loser),
                "win_type" to JsonPrimitive(winType),
                "clock_running" to JsonPrimitive(false),
                "completed_at_ms" to JsonPrimitive(completedMs),
            )
        }

        val boutCmp = compareBy<JsonObject> { it.optLong("round_index", 1L) }
        // Earlier rounds advance first, and match_id breaks ties so the order is the same on every
        // run; a missing round_index counts as round 1.
        val boutsSorted = boutsMap.values.sortedWith(boutCmp.thenBy { it.string("match_id") })

        for (bout in boutsSorted) {
            if (!isVenueBoutWinnerDetermined(bout)) continue
            val matchId = bout.string("match_id")
            val winnerNext = bout.string("winner_next_match_id")
            val winnerId = bout.string("winner_athlete_id")
            if (winnerNext.isNotBlank() && winnerId.isNotBlank()) {
                advanceVenueParticipantToDownstream(boutsMap, winnerNext, winnerId, matchId)
            }
            val loserNext = bout.string("loser_next_match_id")
            var loserId = bout.string("loser_athlete_id")
            // A bye has no loser to infer, so only non-bye bouts take the opposite corner as
            // loser.
            if (loserId.isBlank() && !bout.bool("is_bye") && winnerId.isNotBlank()) {
                loserId = if (winnerId == bout.string("red_athlete_id")) {
                    bout.string("green_athlete_id")
                } else {
                    bout.string("red_athlete_id")
                }
            }
            // DQ and medical-forfeit losers, and withdrawn losers, are never placed into a
            // loser-side bout.
            val skipLoser = canonicalWinType(bout.string("win_type")) in setOf("DQ", "MEDICAL_FORFEIT")
            if (loserNext.isNotBlank() && loserId.isNotBlank() && !skipLoser &&
                !isAthleteWithdrawn(athletesMap[loserId])
            ) {
                advanceVenueParticipantToDownstream(boutsMap, loserNext, loserId, matchId)
            }
        }

        val bracketIds = boutsMap.values.map { it.string("bracket_id") }.filter { it.isNotBlank() }.distinct()
        for (bid in bracketIds) {
            resolveCompletedByesForVenueBracket(boutsMap, athletesMap, bid, nowMs)
        }

        // Close out pending bouts with a withdrawn athlete, one at a time, until none remain.
        while (true) {
            val withdrawnAutoAdvance = boutsMap.values.firstOrNull { candidate ->
                if (candidate.bool("is_bye") || candidate.bool("clock_running")) return@firstOrNull false
                val lc = candidate.long("lifecycle")
                if (lc !in 2..3) return@firstOrNull false
                val red = candidate.string("red_athlete_id")
                val green = candidate.string("green_athlete_id")
                if (red.isBlank() || green.isBlank()) return@firstOrNull false
                isAthleteWithdrawn(athletesMap[red]) || isAthleteWithdrawn(athletesMap[green])
            } ?: break
            var winnerId = ""
            var loserId = ""
            var winType = "BYE"
            val red = withdrawnAutoAdvance.string("red_athlete_id")
            val green = withdrawnAutoAdvance.string("green_athlete_id")
            val redAth = athletesMap[red]
            val greenAth = athletesMap[green]
            val redWd = isAthleteWithdrawn(redAth)
            val greenWd = isAthleteWithdrawn(greenAth)
            when {
                // When both athletes are withdrawn, the bout is recorded as a bye with no winner
                // and nothing advances.
                redWd && greenWd -> { winnerId = ""; loserId = "" }
                redWd -> { winnerId = green; loserId = red; winType = "FORFEIT" }
                greenWd -> { winnerId = red; loserId = green; winType = "FORFEIT" }
            }
            val matchId = withdrawnAutoAdvance.string("match_id")
            boutsMap[matchId] = withdrawnAutoAdvance.updated(
                "is_bye" to JsonPrimitive(redWd && greenWd),
                "lifecycle" to JsonPrimitive(7L),
                "winner_athlete_id" to JsonPrimitive(winnerId),
                "loser_athlete_id" to JsonPrimitive(loserId),
                "win_type" to JsonPrimitive(winType),
                "red_score" to JsonPrimitive(0L),
                "green_score" to JsonPrimitive(0L),
                "clock_running" to JsonPrimitive(false),
                "clock_remaining_ms" to JsonPrimitive(0L),
                "completed_at_ms" to JsonPrimitive(nowMs),
            )
            val winnerNext = withdrawnAutoAdvance.string("winner_next_match_id")
            if (winnerNext.isNotBlank() && winnerId.isNotBlank()) {
                advanceVenueParticipantToDownstream(boutsMap, winnerNext, winnerId, matchId)
            }
            val loserNext = withdrawnAutoAdvance.string("loser_next_match_id")
            if (loserNext.isNotBlank() && loserId.isNotBlank() &&
                !isAthleteWithdrawn(athletesMap[loserId])
            ) {
                advanceVenueParticipantToDownstream(boutsMap, loserNext, loserId, matchId)
            }
            val bid = withdrawnAutoAdvance.string("bracket_id")
            if (bid.isNotBlank()) {
                resolveCompletedByesForVenueBracket(boutsMap, athletesMap, bid, nowMs)
            }
        }

        // Recompute each athlete's workload from completed bouts that were actually wrestled.
        val completedCountable = boutsMap.values.filter { b ->
            b.long("lifecycle") == 7L && !b.bool("is_bye") &&
                canonicalWinType(b.string("win_type")) !in setOf("FORFEIT", "MEDICAL_FORFEIT", "BYE")
        }
        val completedNewCountable = newlyCompletedMatchId?.let { mid ->
            boutsMap[mid]?.takeIf { b ->
                !b.bool("is_bye") && canonicalWinType(b.string("win_type")) !in setOf("FORFEIT", "MEDICAL_FORFEIT", "BYE")
            }
        }
        for ((aid, athlete) in athletesMap.entries.toList()) {
            val wrestled = completedCountable.count { b ->
                b.string("red_athlete_id") == aid || b.string("green_athlete_id") == aid
            }
            val baselinePd = athlete.optLong("prior_day_matches")
            // For example, 5 countable bouts with prior_day_matches of 2 gives 3 today. The result
            // is clamped at 0, and maxOf keeps a stored count from ever going down.
            val todayFromBouts = (wrestled - baselinePd).coerceAtLeast(0L)
            val todayReconciled = maxOf(athlete.optLong("matches_wrestled_today"), todayFromBouts)
            // The rest clock uses the just-completed bout's time. It is backfilled from the
            // athlete's latest countable bout only when the athlete has no timestamps at all.
            // Otherwise it stays 0 and leaves the stored values unchanged.
            val completedAtForRest = when {
                completedNewCountable != null &&
                    (completedNewCountable.string("red_athlete_id") == aid ||
                        completedNewCountable.string("green_athlete_id") == aid) ->
                    completedNewCountable.optLong("completed_at_ms").takeIf { it > 0L } ?: nowMs
                athlete.optLong("last_bout_ended_ms") == 0L &&
                    athlete.optLong("updated_at_ms") == 0L &&
                    wrestled > 0L -> {
                    completedCountable.filter { b ->
                        b.string("red_athlete_id") == aid || b.string("green_athlete_id") == aid
                    }.maxOfOrNull { it.optLong("completed_at_ms") } ?: 0L
                }
                else -> 0L
            }
            var lastBoutEnd = athlete.optLong("last_bout_ended_ms")
            if (completedAtForRest > 0L) lastBoutEnd = maxOf(lastBoutEnd, completedAtForRest)
            var updatedCand = athlete.optLong("updated_at_ms")
            if (completedAtForRest > 0L) updatedCand = maxOf(updatedCand, completedAtForRest)
            // The athlete is rewritten only when a value actually changed.
            if (todayReconciled != athlete.optLong("matches_wrestled_today") ||
                lastBoutEnd != athlete.optLong("last_bout_ended_ms") ||
                updatedCand != athlete.optLong("updated_at_ms")
            ) {
                athletesMap[aid] = athlete.updated(
                    "matches_wrestled_today" to JsonPrimitive(todayReconciled),
                    "last_bout_ended_ms" to JsonPrimitive(lastBoutEnd),
                    "updated_at_ms" to JsonPrimitive(updatedCand),
                )
            }
        }
    }

    private fun promoteVenueMatReadyBout(
        mat: Int,
        boutsMap: MutableMap<String, JsonObject>,
        athletesMap: MutableMap<String, JsonObject>,
        nowMs: Long,
    ) {
        // Only mats 1 through 20 are handled.
        if (mat !in 1..20) return
        val all = boutsMap.values.toList()
        // A mat that already has a lifecycle-4 bout gets no promotion, and its candidates keep
        // their lifecycles.
        if (all.any { it.long("assigned_mat_id") == mat.toLong() && it.long("lifecycle") == 4L }) return

        val candidates = all.filter { b ->
            b.long("assigned_mat_id") == mat.toLong() &&
                !isEffectiveByeBout(b, all) &&
                b.long("lifecycle") in 2..3 &&
                b.string("red_athlete_id").isNotBlank() &&
                b.string("green_athlete_id").isNotBlank()
        }
        if (candidates.isEmpty()) return

        val roster = all.filter { !isEffectiveByeBout(it, all) && !isVenueBoutFinishedForSchedule(it) }
        // When no unfinished non-bye bout remains, Long.MAX_VALUE lets the round gate pass for
        // every round.
        val earliestIncompleteRound = roster.minOfOrNull { it.optLong("round_index", 1L) } ?: Long.MAX_VALUE

        val cmp = compareBy<JsonObject> { it.optLong("round_index", 1L) }
        val sorted = candidates.sortedWith(cmp.thenBy { it.string("match_id") })

        fun restSatisfied(athlete: JsonObject, minRestMs: Long): Boolean {
            if (isAthleteWithdrawn(athlete)) return false
            val lastEnded = athlete.optLong("last_bout_ended_ms")
            // A zero timestamp means no recorded bout, so the athlete counts as rested.
            if (lastEnded == 0L) return true
            // An end time later than nowMs is treated as not rested rather than producing a
            // negative gap.
            if (nowMs < lastEnded) return false
            return (nowMs - lastEnded) >= minRestMs
        }

        fun bracketPhaseGatePasses(bout: JsonObject): Boolean {
            if (bout.optLong("round_index", 1L) > earliestIncompleteRound) return false
            // An official's clearance skips the rest check, but both athletes must still be known
            // and not withdrawn.
            if (bout.bool("rest_lock_cleared_by_official")) {
                val redId = bout.string("red_athlete_id")
                val grnId = bout.string("green_athlete_id")
                val redA = athletesMap[redId] ?: return false
                val grnA = athletesMap[grnId] ?: return false
                return !isAthleteWithdrawn(redA) && !isAthleteWithdrawn(grnA)
            }
            val cons = bout.bool("is_consolation")
            // Consolation and championship bouts use different minimum rest times.
            val minRest = if (cons) rules.minRestConsolationMs else rules.minRestChampionshipMs
            val redId = bout.string("red_athlete_id")
            val grnId = bout.string("green_athlete_id")
            val redA = athletesMap[redId] ?: return false
            val grnA = athletesMap[grnId] ?: return false
            return !isAthleteWithdrawn(redA) && !isAthleteWithdrawn(grnA) &&
                restSatisfied(redA, minRest) &&
                restSatisfied(grnA, minRest)
        }

        val toActivate = sorted.firstOrNull { candidate ->
            if (bracketPhaseGatePasses(candidate)) {
                bracketPhaseGatePasses(candidate)
            } else {
                false
            }
        }

        // This leaves at most one candidate per mat at lifecycle 3, the first that passes the gate
        // in round-then-id order. Every other candidate is set back to 2, and only bouts whose
        // lifecycle differs are rewritten.
        for (b in sorted) {
            val desired = if (b == toActivate) 3L else 2L
            if (b.long("lifecycle") == desired) continue
            val mid = b.string("match_id")
            boutsMap[mid] = b.updated("lifecycle" to JsonPrimitive(desired))
        }
    }

    // Ranks the athletes of one weight class (and division) in a pool by their decided bouts;
    // a two-way tie on wins and losses is settled by head-to-head results.
    private fun computeVenueBracketPoolStandings(
        athletes: List<JsonObject>,
        bouts: List<JsonObject>,
        weightClassId: String,
        divisionId: String,
    ): List<Pair<JsonObject, Int>> {
        val divN = divisionId.trim().uppercase()

        val poolBouts = bouts.filter {
            it.string("weight_class_id") == weightClassId &&
                (divN.isEmpty() || divN == "ALL" || it.string("division_id").ifBlank { "VARSITY" }.uppercase() == divN)
        }
        val athleteIdsInBouts = poolBouts.flatMap { listOf(it.string("red_athlete_id"), it.string("green_athlete_id")) }.filter { it.isNotBlank() }.toSet()

        val poolAthletes = athletes.filter { a ->
            a.string("weight_class_id") == weightClassId &&
                (divN.isEmpty() || divN == "ALL" || a.string("division_id").ifBlank { "VARSITY" }.uppercase() == divN) &&
                (a.optLong("check_in_stage") == 5L || a.string("athlete_id") in athleteIdsInBouts)
        }

        // Unseeded or non-positive seeds sort last.
        fun effectiveSeed(a: PoolAcc): Long {
            val slot = a.athlete.optLong("seed_rank", 9999L)
            return if (slot > 0L) slot else 9999L
        }

        // A duplicate athlete_id keeps only the last record.
        val acc = linkedMapOf<String, PoolAcc>()
        poolAthletes.forEach { a -> acc[a.string("athlete_id")] = PoolAcc(a) }
        val h2h = mutableMapOf<String, Int>()

        poolBouts.forEach { b ->
            if (isVenueBoutWinnerDetermined(b) && !b.bool("is_bye")) {
                val winId = b.string("winner_athlete_id")
                val loseId = b.string("loser_athlete_id")
                // A winner id that isn't the red id is scored with the green side's points.
                val winnerIsRed = winId == b.string("red_athlete_id")
                val winScore = b.optLong(if (winnerIsRed) "red_score" else "green_score")
                val loseScore = b.optLong(if (winnerIsRed) "green_score" else "red_score")
                val wt = canonicalWinType(b.string("win_type"))
                acc[winId]?.let {
                    it.wins++
                    it.ptsScored += winScore
                    it.ptsAllowed += loseScore
                    // bonusHalf weights: fall, forfeit, DQ or injury default 4, TF 3, MD 2, other
                    // win types 0. For example, two falls and one MD give 10.
                    when (wt) {
                        "FALL", "FORFEIT", "MEDICAL_FORFEIT" -> { it.falls++; it.bonusHalf += 4 }
                        "TF" -> { it.tfs++; it.bonusHalf += 3 }
                        "MD" -> { it.mds++; it.bonusHalf += 2 }
                        "DQ", "INJURY_DEFAULT" -> { it.falls++; it.bonusHalf += 4 }
                    }
                }
                acc[loseId]?.let {
                    it.losses++
                    it.ptsScored += loseScore
                    it.ptsAllowed += winScore
                }
                // Head-to-head is recorded even when either athlete is outside the pool.
                if (winId.isNotBlank() && loseId.isNotBlank()) {
                    val key = "$winId:$loseId"
                    h2h[key] = (h2h[key] ?: 0) + 1
                }
            }
        }

        val list = acc.values.sortedWith(
            Comparator { x, y ->
                val xId = x.athlete.string("athlete_id")
                val yId = y.athlete.string("athlete_id")
                when {
                    y.wins != x.wins -> y.wins - x.wins
                    x.losses != y.losses -> x.losses - y.losses
                    y.bonusHalf != x.bonusHalf -> y.bonusHalf - x.bonusHalf
                    y.falls != x.falls -> y.falls - x.falls
                    y.tfs != x.tfs -> y.tfs - x.tfs
                    y.mds != x.mds -> y.mds - x.mds
                    else -> {
                        val xTd = x.ptsScored - x.ptsAllowed
                        val yTd = y.ptsScored - y.ptsAllowed
                        when {
                            // Long compareTo avoids the overflow that subtraction could hit on
                            // point totals.
                            yTd != xTd -> yTd.compareTo(xTd)
                            y.ptsScored != x.ptsScored -> y.ptsScored.compareTo(x.ptsScored)
                            effectiveSeed(x) != effectiveSeed(y) ->
                                effectiveSeed(x).compareTo(effectiveSeed(y))
                            else -> xId.compareTo(yId)
                        }
                    }
                }
            },
        ).toMutableList()

        var i = 0
        while (i < list.size) {
            var j = i + 1
            while (j < list.size && list[j].wins == list[i].wins && list[j].losses == list[i].losses) {
                j++
            }
            // Only an exact two-way tie on wins and losses is settled head-to-head, and the pair
            // swaps only when the lower one won more of their meetings. Groups of three or more
            // keep the comparator order.
            if (j - i == 2) {
                val aId = list[i].athlete.string("athlete_id")
                val cId = list[i + 1].athlete.string("athlete_id")
                val aBeatC = h2h["$aId:$cId"] ?: 0
                val cBeatA = h2h["$cId:$aId"] ?: 0
                if (cBeatA > aBeatC) {
                    val tmp = list[i]
                    list[i] = list[i + 1]
                    list[i + 1] = tmp
                }
            }
            i = j
        }
        return list.map { it.athlete to it.wins }
    }

  // All point totals are kept in half points.
  // Builds the team standings for a venue from its athletes and bouts, as a JSON array.
  private fun computeVenueTeamStandings(athletes: List<JsonObject>, bouts: List<JsonObject>): JsonArray {
    // Placement points for places 1..8, in half points.
    val pts8 = longArrayOf(32, 24, 18, 14, 10, 6, 4, 2)
    fun awardPlacement(athletesById: Map<String, JsonObject>, accs: Map<String, TeamAcc>, pts8: LongArray, aId: String, pr: Int) {
      if (aId.isBlank() || pr !in 1..8) return
      val a = athletesById[aId] ?: return
      val acc = accs[a.string("team_id")] ?: return
      // In whole points this is 16, 12, 9, 7, 5, 3, 2, 1.
      acc.placeHalf += pts8[pr - 1]
      if (pr == 1) acc.champs += 1L
    }
    // Half points back to points: whole numbers stay integral.
    fun ptsJson(x: Long): JsonPrimitive = if (x % 2L == 0L) JsonPrimitive(x / 2L) else JsonPrimitive(x / 2.0)

    // For a duplicate athlete_id, the last athlete wins.
    val athletesById = athletes.associateBy { it.string("athlete_id") }
    val accs = LinkedHashMap<String, TeamAcc>()
    for (a in athletes) {
      val tid = a.string("team_id")
      if (tid.isBlank()) continue
      if (!accs.containsKey(tid)) {
        // The first athlete seen sets the team name.
        accs[tid] = TeamAcc(tid, a.string("team_name").ifBlank { tid })
      }
    }
    val boutsByBracket = LinkedHashMap<String, MutableList<JsonObject>>()
    for (b in bouts) {
      // Bouts without a bracket_id are grouped by division and weight class, so "jv" and "106"
      // give "JV:106". A blank division counts as VARSITY, which keeps those bouts in one group.
      val bid = b.string("bracket_id").ifBlank {
        "${b.string("division_id").ifBlank { "VARSITY" }.uppercase(java.util.Locale.ROOT)}:${b.string("weight_class_id")}"
      }
      boutsByBracket.getOrPut(bid) { mutableListOf() }.add(b)
      if (isVenueBoutWinnerDetermined(b) && b.string("winner_athlete_id").isNotBlank()) {
        val winner = athletesById[b.string("winner_athlete_id")] ?: continue
        val wtid = winner.string("team_id")
        val acc = accs[wtid] ?: continue
        val isBye = b.bool("is_bye")
        // Byes earn neither advancement nor bonus. A consolation win earns 1 point and a
        // championship win 2. Bonus is 2 for a fall or similar, 1.5 for a TF and 1 for an MD.
        if (!isBye) {
          acc.advHalf += if (b.bool("is_consolation")) 2L else 4L
          when (canonicalWinType(b.string("win_type"))) {
            "FALL", "MEDICAL_FORFEIT", "FORFEIT", "INJURY_DEFAULT", "DQ" -> { acc.bonusHalf += 4L; acc.falls += 1L }
            "TF" -> { acc.bonusHalf += 3L; acc.tfs += 1L }
            "MD" -> { acc.bonusHalf += 2L; acc.mds += 1L }
          }
        }
      }
    }
    for ((_, bs) in boutsByBracket) {
      val bFormat = bs.firstOrNull()?.let { it.string("format") } ?: ""
      when (bFormat) {
        "ROUND_ROBIN_POOL" -> {
          val contenders = bs.filter { !it.bool("is_bye") }
          if (contenders.isEmpty()) {
            // A pool made up only of byes gives its bye winner first place.
            bs.firstOrNull { it.bool("is_bye") && it.string("winner_athlete_id").isNotBlank() }?.let { bye ->
              awardPlacement(athletesById, accs, pts8, bye.string("winner_athlete_id"), pr = 1)
            }
          } else if (contenders.all { isVenueBoutWinnerDetermined(it) }) {
            val first = contenders.first()
            val wid = first.string("weight_class_id")
            val divId = first.string("division_id").ifBlank { "VARSITY" }
            val standings = computeVenueBracketPoolStandings(athletes, bs, wid, divId)
            for ((i, st) in standings.take(8).withIndex()) {
              val sid = st.first.string("athlete_id")
              val hasWrestledBout = contenders.any { b2 ->
                (b2.string("red_athlete_id") == sid || b2.string("green_athlete_id") == sid) &&
                canonicalWinType(b2.string("win_type")) !in setOf("FORFEIT", "MEDICAL_FORFEIT", "BYE")
              }
              // A listed athlete scores only with a positive second value or a bout not settled by
              // forfeit or bye.
              if (st.second > 0 || hasWrestledBout)
                awardPlacement(athletesById, accs, pts8, sid, pr = i + 1)
            }
          }
        }
        "BEST_OF_THREE" -> {
          val decided = bs.filter { !it.bool("is_bye") && isVenueBoutWinnerDetermined(it) }
          val wins = decided.groupingBy { it.string("winner_athlete_id") }.eachCount()
          val declaredChampion = wins.entries.find { it.value >= 2 }
          // With no two-win athlete, a champion is named only once every non-bye bout is decided.
          // On a tie in wins, maxByOrNull keeps the first entry.
          val inProgressChampion = if (declaredChampion == null && bs.none { !it.bool("is_bye") && !isVenueBoutWinnerDetermined(it) })
            wins.entries.maxByOrNull { it.value } else null
          val champ = declaredChampion ?: inProgressChampion
          if (champ != null && champ.key.isNotBlank()) {
            awardPlacement(athletesById, accs, pts8, champ.key, pr = 1)
            val allAthleteIds = bs.flatMap { listOf(it.string("red_athlete_id"), it.string("green_athlete_id")) }
            // The runner-up is the first other athlete found in bout order, checking red before
            // green.
            val runnerUpId = allAthleteIds.firstOrNull { it.isNotBlank() && it != champ.key } ?: ""
            if (runnerUpId.isNotBlank() && !isAthleteWithdrawn(athletesById[runnerUpId])) awardPlacement(athletesById, accs, pts8, runnerUpId, pr = 2)
          }
        }
        else -> {
          // Other formats: places come from is_placement_bout / placement_rank
          val placements = mutableMapOf<Int, String>()
          for (b in bs.filter { isVenueBoutWinnerDetermined(it) && it.bool("is_placement_bout") && !it.bool("is_true_second_challenge") }) {
            var pr = b.long("placement_rank").toInt()
            if (pr !in 1..8) continue
            val wId = b.string("winner_athlete_id")
            val lId = b.string("loser_athlete_id")
            // The winner takes placement_rank and the loser takes the next place. A rank-3 bout
            // gives 3rd and 4th. A later bout for the same place replaces an earlier one.
            if (wId.isNotBlank()) placements[pr] = wId
            if (lId.isNotBlank() && pr + 1 <= 8 && !isAthleteWithdrawn(athletesById[lId])) placements[pr + 1] = lId
          }
          // This runs after the placement bouts so that its result overwrites places 2 and 3.
          for (b in bs.filter { isVenueBoutWinnerDetermined(it) && it.bool("is_true_second_challenge") }) {
            val wId = b.string("winner_athlete_id")
            val lId = b.string("loser_athlete_id")
            if (wId.isNotBlank()) placements[2] = wId
            if (lId.isNotBlank() && !isAthleteWithdrawn(athletesById[lId])) placements[3] = lId
          }
          val placed = mutableSetOf<String>()
          // Places are visited in ascending order, so an athlete listed at more than one place
          // scores only the best of them.
          for ((pr, aId) in placements.entries.sortedBy { it.key }) {
            if (placed.add(aId)) awardPlacement(athletesById, accs, pts8, aId, pr)
          }
        }
      }
    }
    // The sort is stable, so teams equal on every key keep the order their athletes were first
    // seen.
    val sorted = accs.values.sortedWith(
      compareByDescending<TeamAcc> { it.totalHalf }
        .thenByDescending { it.advHalf }
        .thenByDescending { it.placeHalf }
        .thenByDescending { it.bonusHalf }
        .thenByDescending { it.falls }
        .thenBy { it.teamName.lowercase() }
    )
    return JsonArray(sorted.mapIndexed { i, a ->
      obj(
        "rank" to (i + 1),
        "team_id" to a.teamId,
        "team_name" to a.teamName,
        "total_points" to ptsJson(a.totalHalf),
        "advancement_points" to ptsJson(a.advHalf),
        "placement_points" to ptsJson(a.placeHalf),
        "bonus_points" to ptsJson(a.bonusHalf),
        "falls_forfeits_dq" to a.falls,
        "tech_falls" to a.tfs,
        "major_decisions" to a.mds,
        "first_place_winners" to a.champs
      )
    })
  }

    /**
     * On the primary, re-runs bracket reconciliation and mat promotion when a completed bout
     * is in lifecycle 6, or its winner or loser has not been placed into its next match.
     */
    private fun upgradeCompletedVenueBouts() {
        if (role != VenueServerRole.PRIMARY) return
        val original = body.array("bouts").map { it.jsonObject }
        // Only decided bouts count: byes and bouts without a winner are skipped even when their
        // lifecycle is 5 to 7.
        val completed = original.filter {
            !it.bool("is_bye") &&
                it.long("lifecycle") in 5..7 &&
                it.string("winner_athlete_id").isNotBlank()
        }
        if (completed.isEmpty()) return
        val byMatchId = original.associateBy { it.string("match_id") }
        // Reconcile if any completed bout is in lifecycle 6, or if any next-match link names a
        // bout whose corners do not yet hold the advancing athlete.
        val needsUpgrade = completed.any { bout ->
            if (bout.long("lifecycle") == 6L) return@any true
            val winnerNext = bout.string("winner_next_match_id").takeIf { it.isNotBlank() }
                ?.let { byMatchId[it] }
            if (winnerNext != null &&
                bout.string("winner_athlete_id") !in
                setOf(winnerNext.string("red_athlete_id"), winnerNext.string("green_athlete_id"))
            ) {
                return@any true
            }
            // A bout with no loser path cannot need loser placement.
            val loserNextId = bout.string("loser_next_match_id").takeIf { it.isNotBlank() }
                ?: return@any false
            val loserNext = byMatchId[loserNextId]
            val loserId = bout.string("loser_athlete_id")
            loserNext != null &&
                loserId.isNotBlank() &&
                loserId !in setOf(loserNext.string("red_athlete_id"), loserNext.string("green_athlete_id"))
        }
        if (!needsUpgrade) return
        val nowMs = venueTimeMs()
        val boutsMap = original.associateBy { it.string("match_id") }.toMutableMap()
        val athletesMap = body.array("athletes").map { it.jsonObject }
            .associateBy { it.string("athlete_id") }.toMutableMap()
        // A missing mat_count means 20, and any value is clamped to 1..20, so 0 gives 1 mat and 32
        // gives 20.
        val matCount = body.optLong("mat_count", 20).toInt().coerceIn(1, 20)
        reconcileVenueBracketsAndWorkload(boutsMap, athletesMap, nowMs)
        for (mat in 1..matCount) promoteVenueMatReadyBout(mat, boutsMap, athletesMap, nowMs)
        body = body.updated(
            "athletes" to JsonArray(athletesMap.values.toList()),
            "bouts" to JsonArray(boutsMap.values.toList()),
            "standings" to computeVenueTeamStandings(athletesMap.values.toList(), boutsMap.values.toList()),
        )
        publish()
    }

    private fun updateScoredBout(
        event: SignedEvent,
        bout: JsonObject,
        engine: NfhsMatchEngine,
        winType: String,
    ) {
        val projection = engine.currentProjection()
        // A bout already ended locally with a winner; if it now projects to lifecycle 4, its
        // result is being reverted.
        val isFaultOverride = bout.long("lifecycle") == 5L &&
            bout.string("winner_athlete_id").isNotBlank()
        val winnerId = when (projection.boutState.winner) {
            WrestlerCorner.RED -> bout.string("red_athlete_id")
            WrestlerCorner.GREEN -> bout.string("green_athlete_id")
            else -> ""
        }
        val loserId = when (projection.boutState.winner) {
            WrestlerCorner.RED -> bout.string("green_athlete_id")
            WrestlerCorner.GREEN -> bout.string("red_athlete_id")
            else -> ""
        }
        // Only a literal true under_protest counts, and only a locally confirmed bout becomes
        // lifecycle 8.
        val systemAnnulled = (event.payload.find("under_protest") as? CborValue.BoolValue)?.value == true
        val lifecycle = when {
            projection.boutStatus == BoutLifecycleStatus.LOCALLY_CONFIRMED && systemAnnulled -> 8L
            projection.boutStatus == BoutLifecycleStatus.LOCALLY_CONFIRMED -> 7L
            projection.boutStatus == BoutLifecycleStatus.ENDED_LOCAL -> 5L
            else -> 4L
        }
        val completedAtMs = if (projection.boutState.boutEnded) {
            // Keeps the first completion time, so repeated end events do not move it.
            bout.optLong("completed_at_ms").takeIf { it > 0L } ?: venueTimeMs()
        } else {
            0L
        }
        val updatedBout = bout.updated(
            "red_score" to JsonPrimitive(projection.boutState.redScore),
            "green_score" to JsonPrimitive(projection.boutState.greenScore),
            "period_number" to JsonPrimitive(projection.boutState.period.code),
            "clock_remaining_ms" to JsonPrimitive(projection.matchRemainingMsAt(event.monotonicTimeNs)),
            "clock_running" to JsonPrimitive(projection.isMatchClockRunning),
            "lifecycle" to JsonPrimitive(lifecycle),
            "winner_athlete_id" to JsonPrimitive(winnerId),
            "loser_athlete_id" to JsonPrimitive(loserId),
            "win_type" to JsonPrimitive(if (projection.boutState.boutEnded) canonicalWinType(winType) else ""),
            "completed_at_ms" to JsonPrimitive(completedAtMs),
        )
        // If this event did not complete (or revert) a bout, persist only the
        // scoreboard projection.
        val shouldReconcile =
            lifecycle == 7L ||
                (lifecycle == 5L && winnerId.isNotBlank()) ||
                (isFaultOverride && lifecycle == 4L)
        // Lifecycle 8, a bout still in progress, and an ended bout with no winner skip bracket and
        // mat updates.
        if (!shouldReconcile) {
            body = body.updated(
                "bouts" to JsonArray(
                    body.array("bouts").map {
                        // If no bout matches event.matchId, the list is unchanged.
                        if (it.jsonObject.string("match_id") == event.matchId) updatedBout else it
                    },
                ),
            )
            return
        }
        // Reconciliation is stamped with the bout's completion time when there is one.
        val nowMs = completedAtMs.takeIf { it > 0L } ?: venueTimeMs()
        val boutsMap = body.array("bouts").map { it.jsonObject }
            .associateBy { it.string("match_id") }
            .mapValues { (matchId, existing) ->
                if (matchId == event.matchId) updatedBout else existing
            }.toMutableMap()
        val athletesMap = body.array("athletes").map { it.jsonObject }
            .associateBy { it.string("athlete_id") }.toMutableMap()
        reconcileVenueBracketsAndWorkload(
            boutsMap,
            athletesMap,
            nowMs,
            newlyCompletedMatchId = event.matchId.takeIf {
                // A result counts as new only on the step from below 5 to 5 or 7, so re-sent end
                // events are not counted twice.
                lifecycle in setOf(5L, 7L) && bout.long("lifecycle") < 5L
            },
            revertedMatchId = event.matchId.takeIf { isFaultOverride && lifecycle == 4L },
        )
        val matCount = body.optLong("mat_count", 20).toInt().coerceIn(1, 20)
        for (mat in 1..matCount) promoteVenueMatReadyBout(mat, boutsMap, athletesMap, nowMs)
        body = body.updated(
            "athletes" to JsonArray(athletesMap.values.toList()),
            "bouts" to JsonArray(boutsMap.values.toList()),
            "standings" to computeVenueTeamStandings(athletesMap.values.toList(), boutsMap.values.toList()),
        )
    }

    @Synchronized
    fun liveMatViewModel(
        matNumber: Int,
        nowMonotonicNs: Long = System.nanoTime(),
        localSession: MatsideApplication? = null,
    ): PublicScoreboardViewModel {
        ensureInteractiveTournamentReady()
        return synthesizeMatViewModelInternal(
            matNumber.coerceIn(1, 20),
            nowMonotonicNs,
            localSession,
        )
    }

    /**
     * Scoreboard for one mat: the focus bout (active, engine-backed, next upcoming or last) plus the
     * next two queued bouts, projected from the local engine, a remote engine or the bout JSON.
     */
    private fun synthesizeMatViewModelInternal(
        matNumber: Int,
        nowMonotonicNs: Long,
        localSession: MatsideApplication?,
    ): PublicScoreboardViewModel {
        val athletes = body.array("athletes").map { it.jsonObject }
        // With duplicate athlete ids, the last athlete in the list wins.
        val athletesById = athletes.associateBy { it.string("athlete_id") }
        val bouts = body.array("bouts").map { it.jsonObject }
        val matBouts =
            bouts.filter { bout ->
                bout.long("assigned_mat_id").toInt() == matNumber && !isEffectiveByeBout(bout, bouts)
            }.sortedBy { it.long("bout_number") }
        val orderedUpcoming = orderUpcomingBouts(matBouts.filter { it.long("lifecycle") < 6 })
        val activeBout =
            matBouts.firstOrNull { bout ->
                val lifecycle = bout.long("lifecycle")
                // Lifecycle 4 or 5, or a running clock, marks the active bout. The first such bout
                // by bout number wins.
                lifecycle in 4..5 || bout.bool("clock_running")
            }
        val engineBout =
            matBouts.firstOrNull { bout ->
                engines.containsKey(bout.string("match_id")) && bout.long("lifecycle") < 6
            }
        // Focus falls back from the active bout to an engine-backed bout below lifecycle 6, then
        // the first upcoming bout, then the highest-numbered bout.
        val focusBout = activeBout ?: engineBout ?: orderedUpcoming.firstOrNull() ?: matBouts.lastOrNull()
        val activeMatchId = focusBout?.string("match_id").orEmpty()
        // The focus bout is dropped so that "On Deck" and "In Hole" never repeat it.
        val upcoming = orderedUpcoming.filter { it.string("match_id") != activeMatchId }
        val nextTwo = upcoming.take(2).map { toMatBoutAssignment(it, athletesById, bouts) }
        val nextBoutSummary = upcoming.getOrNull(0)?.let { formatBoutSummary("On Deck", it, athletesById, bouts) }.orEmpty()
        val inHoleSummary = upcoming.getOrNull(1)?.let { formatBoutSummary("In Hole", it, athletesById, bouts) }.orEmpty()

        // The local official's engine wins when it runs outside practice on this mat and on the focus bout.
        val matchEngine = localSession?.matchEngine?.takeUnless { engine ->
            engine.operatingMode == MatsideOperatingMode.PRACTICE ||
                engine.matNumber != matNumber ||
                (activeMatchId.isNotBlank() && engine.matchId != activeMatchId)
        }
        if (matchEngine != null) {
            val projected = matchEngine.currentProjection().toPublicScoreboardViewModel(nowMonotonicNs)
            // Without a focus bout, the engine projection is returned as it stands.
            if (focusBout == null) return projected
            // Names from the bout JSON follow the engine's colour swap: when swapped, the red side
            // shows the green slot's athlete and team, and the reverse.
            val flipped = matchEngine.uniformColorsSwapped
            val redNames = resolveBoutSlotAthleteLabel(focusBout, isRed = true, athletesById, bouts)
            val greenNames = resolveBoutSlotAthleteLabel(focusBout, isRed = false, athletesById, bouts)
            return projected.copy(
                matNumber = matNumber,
                boutNumberLabel = focusBout.long("bout_number").takeIf { it > 0 }?.toString() ?: projected.boutNumberLabel,
                weightClassLabel = boutWeightClassLabel(focusBout).ifBlank { projected.weightClassLabel },
                redDisplayName = (if (flipped) greenNames.first else redNames.first).ifBlank { projected.redDisplayName },
                redTeamName = (if (flipped) greenNames.second else redNames.second).ifBlank { projected.redTeamName },
                greenDisplayName = (if (flipped) redNames.first else greenNames.first).ifBlank { projected.greenDisplayName },
                greenTeamName = (if (flipped) redNames.second else greenNames.second).ifBlank { projected.greenTeamName },
                nextBoutSummary = nextBoutSummary.ifBlank { projected.nextBoutSummary },
                inTheHoleSummary = inHoleSummary.ifBlank { projected.inTheHoleSummary },
                upcomingBouts = nextTwo.ifEmpty { projected.upcomingBouts },
            )
        }

        // Another official's engine for the focus bout: shift this device's monotonic time into the
        // engine's time domain using the last clock sync, when there is one.
        val remoteEngine = engines[activeMatchId]
        if (remoteEngine != null && focusBout != null) {
            val sync = engineClockSync[activeMatchId]
            val extendedMonotonicNs = if (sync != null) {
                // Map this device's time into the engine's clock domain. With remote 5_000_000_000
                // and local 2_000_000_000 at sync, and now 2_500_000_000, this gives
                // 5_500_000_000. Elapsed time is clamped at zero, so a now before the sync never
                // goes behind the synced remote time.
                sync.remoteMonotonicNs + (nowMonotonicNs - sync.localMonotonicNs).coerceAtLeast(0L)
            } else {
                // With no sync yet, local monotonic time is used unchanged.
                nowMonotonicNs
            }
            val projected = remoteEngine.currentProjection()
            val projectedView = projected.toPublicScoreboardViewModel(extendedMonotonicNs)
            val boutRedNames = resolveBoutSlotAthleteLabel(focusBout, isRed = true, athletesById, bouts)
            val boutGreenNames = resolveBoutSlotAthleteLabel(focusBout, isRed = false, athletesById, bouts)
            // Names are not colour-swapped here.
            return projectedView.copy(
                matNumber = matNumber,
                boutNumberLabel = focusBout.long("bout_number").takeIf { it > 0 }?.toString() ?: projectedView.boutNumberLabel,
                weightClassLabel = boutWeightClassLabel(focusBout).ifBlank { projectedView.weightClassLabel },
                redDisplayName = boutRedNames.first.ifBlank { projectedView.redDisplayName },
                redTeamName = boutRedNames.second.ifBlank { projectedView.redTeamName },
                greenDisplayName = boutGreenNames.first.ifBlank { projectedView.greenDisplayName },
                greenTeamName = boutGreenNames.second.ifBlank { projectedView.greenTeamName },
                nextBoutSummary = nextBoutSummary,
                inTheHoleSummary = inHoleSummary,
                upcomingBouts = nextTwo,
            )
        }

        // With no engine for the focus bout, the view is built from the bout JSON, with per-bout
        // clock trackers.
        return synthesizeMatViewModelFromBoutJson(
            matNumber = matNumber,
            currentBout = focusBout,
            athletesById = athletesById,
            allBouts = bouts,
            nextBoutSummary = nextBoutSummary,
            inTheHoleSummary = inHoleSummary,
            upcomingBouts = nextTwo,
            nowMonotonicNs = nowMonotonicNs,
            clockTrackers = boutClockTrackers,
            defaultPeriod1DurationMs = rules.period1DurationMs,
        )
    }

    /** Live scoreboard of all displayed mats, one synthesised view model per mat. */
    @Synchronized
    fun liveAllMatsViewModel(
        nowMonotonicNs: Long,
        localSession: MatsideApplication?,
    ): PublicAllMatsScoreboardViewModel {
        ensureInteractiveTournamentReady()
        val configuredMats =
            body.array("mats").map { element -> element.jsonObject.long("mat_id").toInt() }.filter { it > 0 }.toSet()
        val bouts = body.array("bouts").map { it.jsonObject }
        val sortedCandidates =
            (configuredMats + bouts.map { it.long("assigned_mat_id").toInt() }).filter { it in 1..20 }.toSortedSet()
        val activeMatNumbers =
            sortedCandidates.filter { matNumber ->
                val matIsConfigured = matNumber in configuredMats
                val assignedBouts =
                    bouts.filter { it.long("assigned_mat_id").toInt() == matNumber }
                val boutHasLiveWork =
                    assignedBouts.any { bout ->
                        val lc = bout.long("lifecycle")
                        val running = bout.bool("clock_running")
                        lc >= 4 ||
                            running ||
                            bout.long("red_score") > 0 ||
                            bout.long("green_score") > 0 ||
                            bout.long("clock_remaining_ms") != rules.period1DurationMs
                    }
                val boutIdsLookPlaceholder =
                    assignedBouts.any { bout ->
                        val mid = bout.string("match_id")
                        val ra = bout.string("red_athlete_id")
                        // True when any bout's ids do not follow the "mat-N-bout-" and "mat-N-"
                        // pattern for this mat.
                        !(mid.startsWith("mat-$matNumber-bout-") && ra.startsWith("mat-$matNumber-"))
                    }
                val boutIsEnginePreview =
                    assignedBouts.any { bout -> engines.containsKey(bout.string("match_id")) }
                var includeForCapping = matIsConfigured || boutHasLiveWork || boutIsEnginePreview || boutIdsLookPlaceholder
                if (
                    localSession != null &&
                    localSession.matchEngine.operatingMode != MatsideOperatingMode.PRACTICE &&
                    matNumber == localSession.matchEngine.matNumber
                ) {
                    // The local official's non-practice mat is always shown.
                    includeForCapping = true
                }
                includeForCapping
            }
        // A missing or out-of-range mat_count falls back to 6, and at most 6 mats are shown, so 10
        // gives 6 and 3 gives 3.
        val cappedCount = body.optLong("mat_count", 0L).toInt().takeIf { it in 1..20 } ?: 6
        val displayCount = cappedCount.coerceAtMost(6)
        // Show the busy mats; when fewer than `displayCount` are busy and enough mats exist, add the first
        // mat slots, and when none is busy show the first slots alone.
        val slotIndices = sortedCandidates.take(displayCount).ifEmpty { (1..displayCount).toList() }
        val matNumbers =
            when {
                // Busy mats are merged with the first slots. Candidates 1..8, displayCount 6 and
                // active {3, 7} give 1..7, so the list can exceed displayCount by busy mats beyond
                // the first slots.
                sortedCandidates.size >= displayCount && activeMatNumbers.size in 1..(displayCount - 1) ->
                    (activeMatNumbers + slotIndices).distinct().sorted()
                // Here either every busy mat is listed, even more than displayCount, or there are
                // fewer candidates than displayCount.
                activeMatNumbers.isNotEmpty() -> activeMatNumbers
                else -> slotIndices
            }
        val mats =
            matNumbers.map { matNumber ->
                synthesizeMatViewModelInternal(matNumber = matNumber, nowMonotonicNs = nowMonotonicNs, localSession = localSession)
            }
        val lanIp = discoverLanIpv4()
        return PublicAllMatsScoreboardViewModel(
            tournamentId = tournamentId,
            tournamentName = tournamentName.ifBlank { "PriveLor Live Tournament" },
            lanPlayerWebUrl = if (boundPort > 0) "http://$lanIp:$boundPort" else "",
            publicPlayerWebUrl = runCatching { createPublicPlayerWebUrl() }.getOrDefault(""),
            snapshotEpoch = snapshotEpoch,
            mats = mats,
            nowMonotonicNs = nowMonotonicNs,
        )
    }

    /**
     * Both counters advance together by one only when advance is true; otherwise the projection is
     * re-signed with the same epoch and head and only the timestamp and tallies change.
     */
    @Synchronized private fun publish(advance: Boolean = true) {
        val tallies = votes.values.groupingBy { it }.eachCount()
            .mapValues { JsonPrimitive(it.value) }
        body = body.updated(
            "snapshot_epoch" to JsonPrimitive(snapshotEpoch + if (advance) 1 else 0),
            "control_sequence_head" to JsonPrimitive(controlSequenceHead + if (advance) 1 else 0),
            "published_at_ms" to JsonPrimitive(System.currentTimeMillis()),
            "ow_vote_tallies" to JsonObject(tallies),
        )
        // If signing fails, the last durable state is reinstalled so body never holds an unsigned
        // update, and the failure is still rethrown.
        try {
            updateSignedProjectionCache(signProjectionBodyJson(jsJson(body), authorityKeyPair))
        } catch (cause: Exception) {
            durableState?.let(::installState)
            throw cause
        }
        // Persist runs before broadcast, so peers only see a projection that has already been
        // committed locally and to any replica quorum.
        persist()
        broadcast()
    }

    private fun state(nonce: ByteArray = ByteArray(32)): CborValue {
        // A tap game is checkpointed only when its session matches this tournament; otherwise null
        // is written.
        val game = tapGame?.takeIf { it.session == "game:$tournamentId" }
        return CborValue.makeMap(listOf("nonce" to CborValue.makeBytes(nonce), "projection" to CborValue.makeText(signedProjection),
            "control_head" to CborValue.makeBytes(controlHead), "certificates" to CborValue.makeArray(certificates.values.map {
                            CborValue.makeMap(listOf("cert" to certificateValue(it), "root" to CborValue.makeBytes(certificateRoots.getValue(it.certificateId))))
                        }), "events" to CborValue.makeArray(eventWireCache.toList()),
            "votes" to CborValue.makeMap(votes.map { it.key to CborValue.makeText(it.value) }),
            "backup_keys" to CborValue.makeArray(backupKeys.map { CborValue.makeText(it) }),
            "tap_game" to (game?.checkpoint() ?: CborValue.makeNull())))
    }

    private fun persist() {
        try {
            val checkpoint = state()
            val wire = envelope(encode(checkpoint))
            var ack = replicaAppliedVersion
            // The quorum commit happens before the local file write, and its version must equal
            // the last acknowledged one, so a replica that has not applied committed state refuses
            // new writes.
            replica?.let { quorum ->
                check(tournamentId == quorum.group.tournament) { "Voting membership belongs to another tournament" }
                check(replicaAppliedVersion == quorum.version()) { "Applying committed replica state" }
                ack = quorum.commit(wire)
            }
            // With a replica quorum attached, the saved role is always BACKUP regardless of the
            // in-memory role.
            saveCheckpoint(wire, authorityKeyPair.publicKey, if (replica == null) role.name else "BACKUP")
            // The acknowledged version and durable snapshot move only after both the commit and
            // the file write succeed.
            replicaAppliedVersion = ack
            durableState = checkpoint; durableRole = role
        } catch (cause: Exception) {
            durableState?.let(::installState)
            role = durableRole
            throw cause
        }
    }

    private fun saveCheckpoint(wire: ByteArray, root: ByteArray, savedRole: String) {
        // The limit is one MiB above the envelope's 33 MiB because this row wraps the envelope
        // wire plus root, role and origin.
        val row = DeterministicCbor.encode(CborValue.makeMap(listOf("root" to CborValue.makeBytes(root),"wire" to CborValue.makeBytes(wire),"role" to CborValue.makeText(savedRole),"origin" to CborValue.makeText(replicatedFromOrigin))), 34 * 1024 * 1024).getOrThrow()
        val path = storageDirectory.resolve("venue-state.cbor")
        writeVenueFile(path, row)
    }

    private fun installState(state: CborValue) {
        val projection = state.text("projection")
        // The stored projection's signature is checked before any field of the state is trusted.
        require(verifySignedPublicProjectionJson(projection))
        val parsed = parse(projection)
        // Signature fields are stripped so the next publish signs only the payload keys.
        body = parsed.filterKeys { it !in setOf("signature_hex","payload_sha256_hex") }.let(::JsonObject)
        updateSignedProjectionCache(projection, parsed)
        tapGame = (state.find("tap_game") as? CborValue.MapValue)?.let {
            TapGameAuthority.restore(it, authorityKeyPair) }
        controlHead = state.bytes("control_head"); require(controlHead.size == 32)
        votes.clear(); votes.putAll((state.find("votes") as CborValue.MapValue).entries.associate { it.first to (it.second as CborValue.TextValue).value })
        // All derived caches are dropped and then rebuilt by replaying events, so verifiers and
        // engines never mix restored and previous state.
        certificates.clear(); certificateRoots.clear(); verifiers.clear(); verifierRoots.clear(); engines.clear(); engineClockSync.clear(); boutClockTrackers.clear(); events.clear(); eventWireCache.clear(); streamEvents.clear()
        for (item in (state.find("certificates") as CborValue.ArrayValue).elements) {
            val cert = decodeCertificate(item.find("cert")!!); val root = item.bytes("root")
            DelegatedCertificate.verify(cert, root, cert.issuedAtMs, false).getOrThrow()
            certificates[cert.certificateId] = cert; certificateRoots[cert.certificateId] = root
        }
        for (item in (state.find("events") as CborValue.ArrayValue).elements) {
            val event = SignedEvent.decodeWireCbor((item as CborValue.BytesValue).bytes).getOrThrow()
            // Events from another tournament are skipped rather than rejected.
            if (event.tournamentId == tournamentId) acceptEvent(event, restoring = true)
        }
        backupKeys.clear()
        backupKeys.addAll((state.find("backup_keys") as CborValue.ArrayValue).elements.map { (it as CborValue.TextValue).value })
    }

    // Wraps the encoded body together with the authority's control-domain signature over it.
    private fun envelope(body: ByteArray): ByteArray = DeterministicCbor.encode(CborValue.makeMap(listOf("body" to CborValue.makeBytes(body), "signature" to CborValue.makeBytes(DomainCrypto.signDomainBytes("PriveLor:control:v1", body, authorityKeyPair.privateKey)))), 33 * 1024 * 1024).getOrThrow()

    @Synchronized fun handleMatsideRequest(bytes: ByteArray): ByteArray {
        // Only a writable primary accepts matside requests.
        require(role == VenueServerRole.PRIMARY && !mirrorReadOnly)
        val outer = decode(bytes); val inner = decode(outer.bytes("body"))
        val mat = inner.number("mat_number")
        val identity = inner.bytes("device_public_key")
        // The mat number must be 1 to 20; event streams below must then be exactly "mat:N" for
        // that mat.
        require(inner.bytes("nonce").size == 32 && mat in 1..20 && inner.text("tournament_id") == tournamentId)
        // The signature covers the raw body bytes, checked against the key the body itself
        // declares.
        require(DomainCrypto.verifyDomainBytes("PriveLor:control:v1", outer.bytes("body"), identity, outer.bytes("signature")))
        val echo = listOf("nonce" to inner.find("nonce")!!, "tournament_id" to CborValue.makeText(tournamentId), "mat_number" to inner.find("mat_number")!!)
        val operation = inner.text("operation")
        when (operation) {
            "provision" -> return envelope(encode(provision(inner)))
            "push_bout" -> return envelope(encode(pushBout(inner)))
            "event", "events" -> Unit
            else -> error("Unsupported operation")
        }
        val rawEvents = if (operation == "event") listOf(inner.find("event")!!)
            else (inner.find("events") as CborValue.ArrayValue).elements
        // A batch holds 1 to 128 events; a single "event" always counts as one.
        require(rawEvents.size in 1..128)
        val signedEvents = rawEvents.map { value ->
            val event = SignedEvent.decodeWireCbor((value as CborValue.BytesValue).bytes).getOrThrow()
            val certificate = certificates[event.certificateId]
            // Delegated streams must match the certificate subject; otherwise the event
            // signature itself is checked against the requesting device's key.
            val authorized = certificate?.let {
                it.subjectKeyId == inner.text("device_key_id") && it.subjectPubkey.contentEquals(identity)
            } ?: (event.signerKeyId == inner.text("device_key_id") &&
                DomainCrypto.verifyDomainBytes("PriveLor:event:v1", event.encodeBodyCbor().getOrThrow(),
                    identity, event.signature))
            require(authorized && event.streamId == "mat:$mat") { "Event does not belong to this device and mat" }
            event
        }
        submitScoreEvents(signedEvents)
        val result = if (operation == "event") {
            val value = signedEvents.single()
            CborValue.makeMap(echo + listOf(
                "match_id" to CborValue.makeText(value.matchId), "sequence" to CborValue.makeUInt(value.sequence),
                "event_id" to CborValue.makeBytes(value.eventId)))
        } else {
            // For a batch, only the highest sequence is returned, e.g. sequences 4, 5 and 7 report
            // 7.
            CborValue.makeMap(echo + ("accepted_sequence" to
                CborValue.makeUInt(signedEvents.maxOf { it.sequence })))
        }
        return envelope(encode(result))
    }

    private fun subtreeResponse(tournament: String?, bracket: String?, peer: String?, parameter: (String) -> String?): Pair<JsonObject, Int> {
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
        return Pair(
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
    }

    private fun acceptOwVote(requestBody: ByteArray): JsonObject = synchronized(this) {
        require(role == VenueServerRole.PRIMARY && !mirrorReadOnly)
        val vote = parse(String(requestBody, Charsets.UTF_8))
        val voterId = vote.string("voterId")
        val athleteId = vote.string("athleteId")
        require(
            vote.string("tournamentId") == tournamentId &&
                voterId.length in 1..128 &&
                athleteId.length in 1..128 &&
                body.array("athletes").any { it.jsonObject.string("athlete_id") == athleteId },
        ) { "Invalid tournament, voter or athlete" }
        if (votes[voterId] != athleteId) {
            votes[voterId] = athleteId
            publish()
        }
        obj("" to true, "result" to "APPLIED", "envelope" to parse(signedProjection))
    }

    private fun acceptScorekeeperEvent(requestBody: ByteArray): JsonObject = synchronized(this) {
        val event = SignedEvent.decodeWireCbor(requestBody).getOrThrow()
        val outcome = synchronized(this) { submitScoreEvents(listOf(event)) }
        obj(
            "" to true,
            "result" to obj(
                "outcome" to outcome,
                "eventIdHex" to DomainCrypto.toHex(event.eventId),
                "matchId" to event.matchId,
            ),
            "envelope" to parse(signedProjection),
        )
    }

    private fun serverStatus(): JsonObject {
        val lanIp = discoverLanIpv4()
        return synchronized(this) {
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
    }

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
                    cacheControl = "no-store", extraResponseHeaders = retryAfter,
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
                        cacheControl = "no-store", extraResponseHeaders = retryAfter,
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
                        val (initialSeq, initialTid, initialFrames) = compactSseInitialFrames(sinceSeq)
                        var lastSeq = initialSeq
                        var lastTid = initialTid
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
                            val (nextSeq, nextTid, nextFrames) = compactSseNextFrames(lastSeq, lastTid)
                            lastSeq = nextSeq
                            lastTid = nextTid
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
                val (payload, status) = subtreeResponse(tournament, bracket, peer, ::parameter)
                jsonResponse(out, payload, status)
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
                jsonResponse(out, acceptOwVote(requestBody))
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
                            cacheControl = "no-store", extraResponseHeaders = retryAfter,
                        )
                        return
                    }
                }
                jsonResponse(out, acceptSelfRegistrationJson(payload))
                return
            }
            if (method == "POST" && path == "/api/privelor-scorekeeper-event") {
                jsonResponse(out, acceptScorekeeperEvent(requestBody))
                return
            }
            if (method == "POST" && path in listOf("/venue", "/matside")) {
                synchronized(this) {
                    respond(out, 200, "application/cbor", handleMatsideRequest(requestBody))
                }
                return
            }
            if (method == "GET" && path == "/api/privelor-server-status") {
                jsonResponse(out, serverStatus())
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
        val queuedBytes = AtomicLong()
        fun enqueue(data: ByteArray) = serveTlsWebSocketEnqueue(queuedBytes, acceptedSocket, queue, data)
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
                    queuedBytes.addAndGet(-data.size.toLong())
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
                    serveWebSocket(this, path)
                }
            }
        }
        application.intercept(ApplicationCallPipeline.Call) {
            handleKtorCall(call)
        }
    }

    /**
     * Serves every non-WebSocket call on the CIO (plain HTTP) port: the routes of [handleClient]'s
     * table, answered by the same handlers. Live events stream through the ktor SSE helpers.
     */
    private suspend fun handleKtorCall(call: ApplicationCall) {
        if (call.response.isCommitted) return
        val request = call.request
        val method = request.httpMethod.value
        val path = request.path()
        val query = request.queryParameters
        val headers = request.headers
        suspend fun reply(status: Int, contentType: String, bytes: ByteArray, etag: String = "", cacheControl: String = "no-cache") {
            call.response.header("Cache-Control", cacheControl)
            call.response.header("Access-Control-Allow-Origin", "*")
            if (etag.isNotEmpty()) {
                call.response.header("ETag", etag)
                call.response.header("X-PriveLor-Capabilities", "compact-sse")
                call.response.header("Access-Control-Expose-Headers", "ETag, X-PriveLor-Capabilities")
            }
            call.respondBytes(bytes, ContentType.parse(contentType), HttpStatusCode.fromValue(status))
        }
        suspend fun json(value: JsonObject, status: Int = 200) =
            reply(status, "application/json; charset=utf-8", jsJson(value).encodeToByteArray())
        fun officialsAuth() = evaluateOfficialsAuth(
            headers["x-privelor-officials-password"],
            resolveAuthClientKey(request.local.remoteAddress, null, headers["x-forwarded-for"]),
        )
        suspend fun officialsAuthReply(outcome: OfficialsAuthOutcome) {
            val (status, payload) = officialsAuthPayload(outcome)
            if (status == 429) call.response.header("Retry-After", "60")
            reply(status, "application/json; charset=utf-8", jsJson(payload).encodeToByteArray(), cacheControl = "no-store")
        }
        val origin = { requestOrigin("http", boundPort, headers["host"], headers["x-forwarded-proto"], headers["x-forwarded-host"]) }
        val mat = { query["mat"]?.toIntOrNull()?.takeIf { it in 1..20 } }
        try {
            val requestBody = if (method == "POST") call.receive<ByteArray>() else ByteArray(0)
            require(requestBody.size <= 33554432) { "Request too large" }
            // The handlers block (locks, disk, replica votes), so they run on the IO dispatcher.
            withContext(Dispatchers.IO) { when {
                method == "OPTIONS" -> reply(204, "text/plain", ByteArray(0))
                method == "GET" && path == "/api/privelor-live-events" -> serveKtorLiveEvents(call)
                method == "GET" && path == "/api/privelor-officials-auth" -> officialsAuthReply(officialsAuth())
                method == "POST" && path == "/api/privelor-live-projection" -> {
                    val outcome = officialsAuth()
                    if (outcome != OfficialsAuthOutcome.ALLOWED) officialsAuthReply(outcome)
                    else json(acceptOfficialProjectionUpdate(String(requestBody, Charsets.UTF_8)))
                }
                method == "POST" && path == "/api/privelor-replica" -> reply(200, "application/cbor", replicaRpc(requestBody))
                method == "GET" && path == "/api/privelor-replica-status" -> reply(200, "application/cbor", replicaStatus())
                method == "GET" && path == "/api/game/bootstrap" -> json(gameBootstrap(origin()))
                method == "GET" && path == "/api/game/state" -> reply(200, "application/cbor", gameState())
                method == "POST" && path == "/api/game/tap" -> reply(200, "application/cbor", acceptGameTap(requestBody))
                method == "POST" && path == "/api/game/telemetry" -> json(acceptGameTelemetry(requestBody))
                method == "GET" && path == "/api/game/stats" -> json(gameNetworkStats())
                method == "GET" && path == "/game/game-config.json" -> json(obj())
                method == "GET" && path == "/api/privelor-subtree" -> {
                    val (payload, status) = subtreeResponse(query["tournament"], query["bracket"], query["peer"]) { query[it] }
                    json(payload, status)
                }
                method == "GET" && path == "/api/privelor-registry" -> json(registryResponse())
                method == "POST" && path == "/api/privelor-registry" -> json(acceptRegistryJson(String(requestBody, Charsets.UTF_8)))
                method == "GET" && path == "/api/privelor-join-bootstrap" -> json(joinBootstrap(origin(), mat()))
                method == "GET" && path == "/join" -> reply(200, "text/html; charset=utf-8", renderJoinMatHtml(origin(), mat()).encodeToByteArray())
                method == "GET" && path == "/privelor-venue-ca.crt" -> reply(200, "application/x-x509-ca-cert", tlsCertificateDer)
                method == "GET" && path == "/api/privelor-bracket-sync" -> reply(200, "application/cbor", encodeBracketSyncCbor(query["bracket"] ?: ""))
                method in listOf("GET", "HEAD") && path == "/api/privelor-live-projection" -> {
                    val (bytes, etag) = synchronized(this) { signedProjectionBytes to signedProjectionEtag }
                    if (ifNoneMatchSatisfied(headers["if-none-match"], etag)) reply(304, "application/json; charset=utf-8", ByteArray(0), etag)
                    else reply(200, "application/json; charset=utf-8", if (method == "HEAD") ByteArray(0) else bytes, etag)
                }
                method == "GET" && path == "/api/privelor-backup-sync" -> reply(200, "application/json", synchronized(this) { signedProjectionBytes })
                method == "POST" && path == "/api/privelor-backup-sync" -> reply(200, "application/cbor", synchronized(this) { backupReply(requestBody) })
                method == "POST" && path == "/api/privelor-ow-vote" -> json(acceptOwVote(requestBody))
                method == "GET" && path == "/api/privelor-self-registrations" -> json(listSelfRegistrationsJson(query["tournament"].orEmpty().trim()))
                method == "POST" && path == "/api/privelor-self-register" -> {
                    require(requestBody.size <= 8192) { "Self-registration payload too large" }
                    val payload = String(requestBody, Charsets.UTF_8)
                    val outcome = if (isSelfRegistrationDispositionPayload(payload)) officialsAuth() else OfficialsAuthOutcome.ALLOWED
                    if (outcome != OfficialsAuthOutcome.ALLOWED) officialsAuthReply(outcome) else json(acceptSelfRegistrationJson(payload))
                }
                method == "POST" && path == "/api/privelor-scorekeeper-event" -> json(acceptScorekeeperEvent(requestBody))
                method == "POST" && path in listOf("/venue", "/matside") -> reply(200, "application/cbor", handleMatsideRequest(requestBody))
                method == "GET" && path == "/api/privelor-server-status" -> json(serverStatus())
                !path.startsWith("/api/") && method !in listOf("GET", "HEAD") -> reply(405, "text/plain", "Method Not Allowed".encodeToByteArray())
                !path.startsWith("/api/") -> {
                    val (assetPath, stream) = openAsset(path)
                    val (status, type, content) = stream?.use { input ->
                        Triple(200, assetContentType(assetPath), if (method == "HEAD") ByteArray(0) else input.readBytes())
                    } ?: missingAsset(assetPath, method == "HEAD")
                    reply(status, type, content)
                }
                else -> reply(404, "text/plain", "Not Found".encodeToByteArray())
            } }
        } catch (e: Exception) {
            if (!call.response.isCommitted) json(obj("error" to (e.message ?: "Bad request")), 400)
        }
    }

    private suspend fun serveKtorLiveEvents(call: ApplicationCall) {
        call.response.header("Cache-Control", "no-cache")
        call.response.header("X-Accel-Buffering", "no")
        call.response.header("Access-Control-Allow-Origin", "*")
        val eventStream = ContentType.Text.EventStream.withCharset(Charsets.UTF_8)
        if (call.request.queryParameters["mode"] == "compact") {
            val cursor = call.request.headers["last-event-id"]?.trim()?.takeIf { it.isNotEmpty() }
                ?: call.request.queryParameters["since"].orEmpty().trim()
            val signal = Channel<Unit>(Channel.CONFLATED)
            compactSseSignals += signal
            try {
                val (seq, tid, frames) = compactSseInitialFrames(cursor.toLongOrNull()?.coerceAtLeast(0L) ?: 0L)
                call.respondBytesWriter(eventStream) {
                    sseStreamLoop(this, Ref.LongRef().apply { element = seq }, Ref.ObjectRef<String?>().apply { element = tid },
                        Ref.ObjectRef<List<ByteArray>>().apply { element = frames }, signal)
                }
            } finally {
                compactSseSignals.remove(signal)
            }
            return
        }
        val queue = Channel<String>(Channel.CONFLATED)
        synchronized(this) {
            queue.trySend(signedProjection)
            sseQueues += queue
        }
        try {
            call.respondBytesWriter(eventStream) { relaySseQueue(queue, this) }
        } finally {
            sseQueues.remove(queue)
        }
    }

    /** The asset path a request path names, and the asset's stream (null when none stands there). */
    private fun openAsset(requestPath: String): Pair<String, InputStream?> {
        require(!requestPath.contains('\\') && requestPath.split(*charArrayOf()).none { segment -> segment == ".." || segment == "." } && !requestPath.contains('\u0000'))
        val path = when (requestPath) {
            "/", "/players", "/players/" -> "index.html"
            "/game", "/game/" -> "game/index.html"
            "/officials", "/officials/" -> "officials/index.html"
            "/register", "/register/" -> "register/index.html"
            "/scorekeeper", "/scorekeeper/" -> "scorekeeper/index.html"
            else -> requestPath.removePrefix("/")
        }
        return path to assetLoader(path)
    }

    /** Status, content type and body for an asset path with no asset behind it. */
    private fun missingAsset(path: String, headOnly: Boolean): Triple<Int, String, ByteArray> =
        if (path.startsWith("officials/assets/index-") && path.endsWith("")) Triple(200, "text/javascript; charset=utf-8", if (headOnly) ByteArray(0) else LEGACY_SW_RECOVERY_JS)
        else Triple(404, "text/plain", "Asset not found".toByteArray())

    private fun assetContentType(path: String) = when (path.substringAfterLast('.', "").lowercase()) { "html" -> "text/html; charset=utf-8"; "js", "mjs" -> "text/javascript; charset=utf-8"; "css" -> "text/css; charset=utf-8"; "json", "map" -> "application/json"; "webmanifest" -> "application/manifest+json"; "svg" -> "image/svg+xml"; "png" -> "image/png"; "ico" -> "image/x-icon"; "wasm" -> "application/wasm"; "woff2" -> "font/woff2"; "csv" -> "text/csv; charset=utf-8"; else -> "application/octet-stream" }

    private fun serveAsset(output: OutputStream, requestPath: String, headOnly: Boolean) {
        val (path, stream) = openAsset(requestPath)
        if (stream == null) {
            val (status, type, body) = missingAsset(path, headOnly)
            return respond(output, status, type, body)
        }
        val type = assetContentType(path)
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
        "id: $seq\nevent: $eventName\ndata: $dataJson\n\n".toByteArray()

    private fun notifyCompactSseSubscribers() {
        // Both sends are non-blocking, so a subscriber whose channel or queue is full misses this
        // wakeup. Signals carry no data, and readers fetch frames by cursor.
        compactSseSignals.forEach { it.trySend(Unit) }
        compactSseSocketClients.values.forEach { it.offer(Unit) }
    }

    /**
     * Re-encodes a bracket-state packet with the per-bout score fields zeroed, so two states
     * can be compared structurally. Copies are positional: the zeroed fields are the 8th, 9th,
     * 12th to 17th, 20th and 22nd bout fields and the 5th state field.
     */
    private fun stripBracketBoutScores(rawPacketBytes: ByteArray): ByteArray {
        val state = decodeBinaryBracketState(
            decodeBinarySignedPacket(rawPacketBytes).body,
        )
        val bouts = state.bouts.map {
            it.copy(
                it.component1(), it.component2(), it.component3(), it.component4(),
                it.component5(), it.component6(), it.component7(),
                0L, 0L,
                it.component10(), it.component11(),
                0L, 0L, 0L, 0L, 0L, 0L,
                it.component18(), it.component19(),
                0L,
                it.component21(),
                0L,
            )
        }
        return encodeBinaryBracketState(
            state.copy(
                state.component1(), state.component2(), state.component3(), state.component4(),
                0L,
                state.component6(),
                bouts,
            ),
        )
    }

    /**
     * Re-encodes a summary packet with the per-bracket hashes and counters zeroed. Copies are
     * positional: the 4th to 6th directory entry fields and the 3rd summary field are replaced.
     */
    private fun stripSummaryBracketHashes(rawPacketBytes: ByteArray): ByteArray {
        val summary = decodeBinarySummary(
            decodeBinarySignedPacket(rawPacketBytes).body,
        )
        // Each bracket hash is replaced by 32 zero bytes, so only the other fields take part in
        // the comparison.
        val zeroHash = ByteArray(32)
        val brackets = summary.brackets.map {
            it.copy(it.component1(), it.component2(), it.component3(), 0L, 0L, zeroHash)
        }
        return encodeBinarySummary(
            summary.copy(
                summary.component1(), summary.component2(),
                0L,
                summary.component4(), summary.component5(), summary.component6(), summary.component7(),
                brackets,
            ),
        )
    }

    /**
     * Re-encodes a mat-board packet with the live score fields of every mat zeroed. Copies are
     * positional: the 7th to 11th, 14th and 17th mat fields and the 3rd board field are replaced.
     */
    private fun stripMatBoardLiveScores(rawPacketBytes: ByteArray): ByteArray {
        val board = decodeBinaryMatBoard(
            decodeBinarySignedPacket(rawPacketBytes).body,
        )
        // The 14th mat field is replaced by an empty byte array instead of a zero.
        val emptyBytes = ByteArray(0)
        val mats = board.mats.map {
            it.copy(
                it.component1(), it.component2(), it.component3(),
                it.component4(), it.component5(), it.component6(),
                0L, 0L, 0L, 0L, 0L,
                it.component12(), it.component13(),
                emptyBytes,
                it.component15(), it.component16(),
                0L,
            )
        }
        return encodeBinaryMatBoard(
            board.copy(mats, board.component2(), 0L),
        )
    }

    /**
     * Drops changed bracket-state, mat-board and summary packets whose only difference from
     * the previous raw packet lies in the stripped score or hash fields, since the accompanying
     * bout and mat updates already carry that change.
     */
    private fun selectMinimalCompactSseDelta(
        changedPackets: List<VenueBracketPacket>,
        previousRawByKey: Map<String, ByteArray>,
    ): List<VenueBracketPacket> {
        val boutUpdatesByBracket = changedPackets
            .filter { it.topic == "bout-update" }
            .groupBy { it.bracketId }
        val matBoardItemIds = changedPackets
            .filter { it.topic == "mat-update" }
            .map { it.itemId }
            .toSet()
        // A packet with no previous raw bytes under its key is always kept.
        return changedPackets.filterNot { packet ->
            val previousRaw = previousRawByKey["${packet.topic}:${packet.bracketId}:${packet.itemId}"]
                ?: return@filterNot false
            when (packet.topic) {
                "bracket-state" ->
                    boutUpdatesByBracket[packet.bracketId].orEmpty().size == 1 &&
                        runCatching {
                            stripBracketBoutScores(previousRaw).contentEquals(
                                stripBracketBoutScores(packet.bytes),
                            )
                        }.getOrDefault(false)
                "mat-board" ->
                    matBoardItemIds.isNotEmpty() &&
                        runCatching {
                            stripMatBoardLiveScores(previousRaw).contentEquals(
                                stripMatBoardLiveScores(packet.bytes),
                            )
                        }.getOrDefault(false)
                "tournament-summary" ->
                    runCatching {
                        stripSummaryBracketHashes(previousRaw).contentEquals(
                            stripSummaryBracketHashes(packet.bytes),
                        )
                    }.getOrDefault(false)
                else -> false
            }
        }
    }

    private fun syncCompactPublication(broadcastToBroker: Boolean) {
        // The state is snapshotted under this lock, and that lock is released before
        // compactSseLock is taken. The two locks are never held together.
        val (tid, sha, packets) = synchronized(this) {
            val currentTournamentId = tournamentId
            val currentSha = signedProjectionSha256
            val currentPackets = if (
                role == VenueServerRole.PRIMARY &&
                currentTournamentId.isNotBlank() &&
                body.array("athletes").isNotEmpty()
            ) {
                currentBracketPackets()
                    .filterNot {
                        it.topic == "bracket-full" ||
                            it.topic == "bracket-eventlog"
                    }
            } else {
                emptyList()
            }
            Triple(currentTournamentId, currentSha, currentPackets)
        }

        val changedPackets = mutableListOf<VenueBracketPacket>()
        var frameBroadcast: ByteArray? = null

        synchronized(compactSseLock) {
            // Nothing changed since the last sync and nothing to hand to the broker
            if (compactSseSeq > 0 && sha == compactSseHeadSha256 && tid == compactSseTournamentId) {
                if (!broadcastToBroker) return
            }

            // A tournament switch or an empty packet set drops the ring and both previous maps.
            // Every packet then counts as new, and later cursors cannot match old frames.
            if (tid != compactSseTournamentId || packets.isEmpty()) {
                compactSseRing.clear()
                lastCompactPackets = emptyMap()
                lastCompactRawPackets = emptyMap()
            }
            val currentByKey = packets.associate {
                "${it.topic}:${it.bracketId}:${it.itemId}" to bracketPacketContent(it)
            }
            val currentRawByKey = packets.associate { "${it.topic}:${it.bracketId}:${it.itemId}" to it.bytes }
            val diffChanged = packets.filterNot { packet ->
                val key = "${packet.topic}:${packet.bracketId}:${packet.itemId}"
                val prior = lastCompactPackets[key]
                // A packet counts as changed when it has no prior entry or when its content
                // differs. Raw bytes are not compared here.
                prior != null && prior.contentEquals(currentByKey.getValue(key))
            }
            // SSE frames carry the minimal delta; the broker still gets every changed packet.
            val frameChanged = selectMinimalCompactSseDelta(diffChanged, lastCompactRawPackets)
            if (broadcastToBroker) {
                changedPackets.addAll(diffChanged)
            }
            lastCompactPackets = currentByKey
            lastCompactRawPackets = currentRawByKey

            // After a full baseline, avoid waking SSE subscribers on fingerprint-only syncs.
            if (compactSseSeq == 0L || sha != compactSseHeadSha256 || tid != compactSseTournamentId || diffChanged.isNotEmpty()) {
                val seq = compactSseSeq + 1
                compactSseSeq = seq
                compactSseTournamentId = tid
                compactSseHeadSha256 = sha
                // Baseline payload for subscribers that open or reconnect.
                val sseInitTopics = setOf(
                    "tournament-summary",
                    "bracket-state",
                    "mat-board",
                    "mat-update",
                )
                // An empty string means there is no baseline. Readers then send a sync frame in
                // its place.
                compactSseInitPayloadJson = if (packets.any { it.topic in sseInitTopics }) {
                    encodeCompactPacketsJson(seq, tid, sha, packets.filter { it.topic in sseInitTopics })
                } else {
                    ""
                }
                val frameBytes = if (frameChanged.isNotEmpty()) {
                    formatNamedSseFrame(
                        seq,
                        "compact",
                        encodeCompactPacketsJson(seq, tid, sha, frameChanged),
                    )
                } else {
                    // When every changed packet was dropped as redundant, or only the sha moved, a
                    // resync frame carrying just seq, tid and sha is emitted.
                    formatNamedSseFrame(seq, "resync", encodeCompactSyncJson(seq, tid, sha))
                }
                // The ring is capped at 512 frames. Subscribers further behind than that fall back
                // to the baseline plus a resync frame.
                while (compactSseRing.size >= 512) compactSseRing.removeFirst()
                compactSseRing.addLast(CompactSseFrame(seq, tid, sha, frameBytes))
                frameBroadcast = frameBytes
            }
        }

        // Broker sends and subscriber wakeups run outside compactSseLock, so slow I/O does not
        // block readers of the ring.
        if (broadcastToBroker && tid.isNotBlank()) {
            changedPackets.forEach { packet ->
                broker.broadcastData(
                    tid,
                    packet.bytes,
                    packet.topic,
                    2,
                    packet.bracketId.ifBlank { null },
                )
            }
        }
        if (frameBroadcast != null) notifyCompactSseSubscribers()
    }

    /** Frames to send when a subscriber opens or reconnects after [sinceSeq]. */
    internal fun compactSseInitialFrames(sinceSeq: Long): Triple<Long, String, List<ByteArray>> {
        // The first subscriber triggers a sync that does not reach the broker. If that sync fails,
        // seq stays 0 and a sync frame for seq 0 is returned.
        val needsSync = synchronized(compactSseLock) { compactSseSeq == 0L }
        if (needsSync) {
            runCatching { syncCompactPublication(broadcastToBroker = false) }
        }
        return synchronized(compactSseLock) {
            val seq = compactSseSeq
            val tid = compactSseTournamentId
            val sha = compactSseHeadSha256
            val initPayload = compactSseInitPayloadJson
                .takeIf { it.isNotEmpty() }
                ?.let { formatNamedSseFrame(seq, "compact", it) }
            val syncFrame = formatNamedSseFrame(seq, "sync", encodeCompactSyncJson(seq, tid, sha))
            val frames = when {
                // A cursor of zero or below means a fresh subscriber, which gets the baseline when
                // one exists.
                sinceSeq <= 0L -> listOf(initPayload ?: syncFrame)
                sinceSeq == seq -> listOf(syncFrame)
                // The ring can serve a cursor only if it still holds every frame after it. The
                // client has seen up to sinceSeq, so the oldest held frame must be at most
                // sinceSeq + 1. For example, with frames 10..521 held, sinceSeq 9 gets 10..521,
                // while sinceSeq 8 has lost frame 9 and gets the baseline plus a resync frame.
                compactSseRing.isNotEmpty() &&
                    sinceSeq >= compactSseRing.first().seq - 1L &&
                    sinceSeq < seq ->
                    compactSseRing.filter { it.seq > sinceSeq }.map { it.wireBytes }
                else -> listOfNotNull(
                    initPayload,
                    formatNamedSseFrame(seq, "resync", encodeCompactSyncJson(seq, tid, sha)),
                )
            }
            Triple(seq, tid, frames)
        }
    }

    /**
     * Frames after [cursor] for a subscriber following tournament [cursorTid]; falls back to
     * the baseline plus a resync frame when the ring cannot serve the cursor.
     */
    internal fun compactSseNextFrames(
        cursor: Long,
        cursorTid: String,
    ): Triple<Long, String, List<ByteArray>> {
        return synchronized(compactSseLock) {
            val seq = compactSseSeq
            val tid = compactSseTournamentId
            val sha = compactSseHeadSha256
            when {
                // A subscriber that is already current gets no frames.
                cursor == seq && cursorTid == tid -> Triple(seq, tid, emptyList<ByteArray>())
                // A cursor from another tournament can never be served from the ring, because the
                // ring is cleared when the tournament changes. Such a subscriber gets the baseline
                // instead.
                cursorTid == tid &&
                    compactSseRing.isNotEmpty() &&
                    cursor >= compactSseRing.first().seq - 1L &&
                    cursor < seq ->
                    Triple(
                        seq,
                        tid,
                        compactSseRing.filter { it.seq > cursor }.map { it.wireBytes },
                    )
                else -> {
                    val initPayload = compactSseInitPayloadJson
                        .takeIf { it.isNotEmpty() }
                        ?.let { formatNamedSseFrame(seq, "compact", it) }
                    Triple(
                        seq,
                        tid,
                        listOfNotNull(
                            initPayload,
                            formatNamedSseFrame(seq, "resync", encodeCompactSyncJson(seq, tid, sha)),
                        ),
                    )
                }
            }
        }
    }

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
                        val snapshotTournamentId = publish.component1()
                        val snapshotProjectionJson = publish.component2()
                        val snapshotProjectionBytes = publish.component3()
                        val authority = publish.component4()
                        val relayUrls = publish.component5()
                        runCatching {
                            syncCompactPublication(true)
                            compactPublicationError = ""
                        }.onFailure { error ->
                            compactPublicationError =
                                error.message ?: "Compact publication failed"
                        }
                        runCatching { broker.broadcastProjection(snapshotTournamentId, snapshotProjectionBytes) }
                        runCatching {
                            val createdAt = System.currentTimeMillis() / 1_000L
                            // created_at increases strictly even within one second or if the wall
                            // clock steps back. For example, a previous value of 100 and now=100
                            // give 101.
                            val updated = lastNostrCreatedAtSec.updateAndGet { maxOf(it + 1, createdAt) }
                            val nostrEvent = NostrEventVerifier.signProjectionNostrEvent(
                                authority.privateKey.copyOfRange(0, 32),
                                snapshotTournamentId,
                                snapshotProjectionJson,
                                createdAtSeconds = updated,
                                publisherPubkeyHex = DomainCrypto.toHex(authority.publicKey)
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

    private data class EngineClockSync(
        val remoteMonotonicNs: Long,
        val localMonotonicNs: Long,
    )

    private data class Quintuple<A, B, C, D, E>(
        val first: A,
        val second: B,
        val third: C,
        val fourth: D,
        val fifth: E,
    )

    companion object {
        // Hands a frame to the writer thread; fails once the peer falls too far behind.
        internal fun serveTlsWebSocketEnqueue(queuedBytes: AtomicLong, acceptedSocket: Socket, queue: ArrayBlockingQueue<ByteArray>, data: ByteArray) {
            if (queuedBytes.addAndGet(data.size.toLong()) > 8L * 1024 * 1024 || acceptedSocket.isClosed || !queue.offer(data)) {
                throw IllegalStateException("Slow peer")
            }
        }

        const val DEFAULT_CLOUD_VENUE_ORIGIN = "https://venue-origin.example"

        const val DEFAULT_HTTPS_PORT = 8443

        const val DEFAULT_PORT = 8480

        const val DEFAULT_PUBLIC_OFFICIALS_WEB_BASE_URL = "https://web-host.example/privelor/officials"

        const val DEFAULT_PUBLIC_PLAYER_WEB_BASE_URL = "https://web-host.example/privelor"

        const val DEFAULT_PUBLIC_SCOREKEEPER_WEB_BASE_URL = "https://web-host.example/privelor/scorekeeper"

        const val DEFAULT_UPCOMING_GROWTH_ALLOWANCE_TENTHS = 20

        const val DEFAULT_UPCOMING_MAT_COUNT = 5

        const val DEFAULT_UPCOMING_TOURNAMENT_ID = "harbor-league-novice-2026-11-20"

        const val DEFAULT_UPCOMING_TOURNAMENT_NAME = "Nov 20 - Harbor League Novice Tournament"

        // 33,554,432 bytes is 32 × 1024 × 1024, or 32 MiB.
        const val MAX_STATE_BYTES = 33554432

        private const val OFFICIALS_AUTH_MAX_FAILURES = 10

        // 60,000 ms is one minute.
        private const val OFFICIALS_AUTH_WINDOW_MS = 60000L

        // In SSE, a line starting with ':' is a comment that EventSource clients ignore. Sending
        // it keeps the connection from idling without delivering an event.
        internal val COMPACT_SSE_KEEPALIVE_BYTES: ByteArray = ": keepalive\n\n".encodeToByteArray()

        // Unregisters service workers and drops cached player assets, then reloads the page.
        internal val LEGACY_SW_RECOVERY_JS: ByteArray =
            "void (async () => {\n  try {\n    if ('serviceWorker' in navigator) {\n      const regs = await navigator.serviceWorker.getRegistrations();\n      await Promise.all(regs.map((r) => r.unregister()));\n    }\n    if (typeof caches !== 'undefined') {\n      const keys = await caches.keys();\n      await Promise.all(keys.filter((k) => k.startsWith('privelor-players-')).map((k) => caches.delete(k)));\n    }\n  } catch {}\n  window.location.reload();\n})();"
                .encodeToByteArray()

        val DEFAULT_PUBLIC_NOSTR_RELAYS = listOf(
            "wss://relay.damus.io",
            "wss://nos.lol",
            "wss://relay.primal.net",
        )

        private val TURN_URL_REGEX = Regex("^(?:stuns?|turns?):[A-Za-z0-9.\\-_:?=&]+$", RegexOption.IGNORE_CASE)

        // Interface name prefixes that are not the venue LAN.
        private val NON_LAN_IFACE_PREFIXES = listOf(
            "docker", "br-", "veth", "virbr", "cni", "podman",
            "flannel", "tun", "tap", "tailscale", "wg", "zt", "vboxnet", "vmnet", "rmnet", "v4-rmnet", "ccmni",
            "pdp_ip", "clat", "dummy", "sit", "ip6tnl",
        )

        private fun encode(value: CborValue): ByteArray = DeterministicCbor.encode(value, MAX_STATE_BYTES).getOrThrow()

        private fun decode(bytes: ByteArray): CborValue = DeterministicCbor.decode(bytes, MAX_STATE_BYTES).getOrThrow()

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

        /**
         * An unknown role code throws through !!, and a non-boolean allow_in_progress_completion
         * throws ClassCastException.
         */
        private fun decodeCertificate(c: CborValue): DelegatedCertificate = DelegatedCertificate(
            c.text("certificate_id"),
            c.text("tournament_id"),
            c.text("subject_key_id"),
            c.bytes("subject_pubkey"),
            Role.fromCode(c.number("role").toInt())!!,
            c.number("allowed_scopes").toInt(),
            c.text("allowed_stream_id"),
            c.number("assigned_mat_id").toInt(),
            c.number("assignment_revision"),
            c.number("authority_generation"),
            c.number("issued_at_ms"),
            c.number("expires_at_ms"),
            (c.find("allow_in_progress_completion") as CborValue.BoolValue).value,
            c.bytes("root_signature"))

        internal fun parse(text: String): JsonObject {
            // The limit is on UTF-8 bytes (32 MiB), not characters; exceeding it throws
            // IllegalArgumentException.
            require(text.toByteArray(Charsets.UTF_8).size <= MAX_STATE_BYTES)
            return Json.parseToJsonElement(text).jsonObject
        }

        /**
         * A missing key or JSON null gives ""; a nested object or array throws.
         */
        internal fun JsonObject.string(key: String): String = this[key]?.jsonPrimitive?.contentOrNull ?: ""

        internal fun JsonObject.optString(key: String): String =
            this[key]?.jsonPrimitive?.contentOrNull ?: ""

        /**
         * Missing, null or non-integer values read as 0.
         */
        internal fun JsonObject.long(key: String): Long = this[key]?.jsonPrimitive?.longOrNull ?: 0

        internal fun JsonObject.optLong(key: String, default: Long = 0): Long =
            this[key]?.jsonPrimitive?.longOrNull ?: default

        private fun JsonObject.bool(key: String): Boolean = this[key]?.jsonPrimitive?.booleanOrNull == true

        /**
         * Unlike the other readers, a missing key throws NoSuchElementException.
         */
        internal fun JsonObject.array(key: String): JsonArray = getValue(key).jsonArray

        /**
         * Existing keys keep their position and new keys go at the end, which jsJson preserves for
         * non-index keys.
         */
        private fun JsonObject.updated(vararg fields: Pair<String, JsonElement>): JsonObject =
            JsonObject(LinkedHashMap(this).apply { putAll(fields) })

        /**
         * Values that are not JSON, Boolean or Number are stored as their toString text; with
         * duplicate keys the last one wins.
         */
        internal fun obj(vararg fields: Pair<String, Any>): JsonObject = JsonObject(fields.associate { (k, v) ->
            k to when (v) {
                is JsonElement -> v
                is Boolean -> JsonPrimitive(v)
                is Number -> JsonPrimitive(v)
                else -> JsonPrimitive(v.toString())
            }
        })

        internal fun jsJson(value: JsonElement): String = when (value) {
            // Array-index-like keys come first in numeric order, then the remaining keys in their original order.
            is JsonObject -> value.keys
                .filter { it.toLongOrNull()?.let { n -> n in 0L..4_294_967_294L && n.toString() == it } == true }
                .sortedBy { it.toLong() }
                .let { arrayKeys -> arrayKeys + value.keys.filterNot(arrayKeys::contains) }
                .joinToString(",", "{", "}") { key ->
                    "${JsonPrimitive(key)}:${jsJson(value.getValue(key))}"
                }
            is JsonArray -> value.joinToString(",", "[", "]") { jsJson(it) }
            is JsonPrimitive -> when {
                // Strings, null and booleans are written with their JSON quoting and escaping, so
                // text hashed here is the literal JSON form.
                value.isString || value == JsonNull || value.booleanOrNull != null -> value.toString()
                // Only integers within ±(2^53 − 1) are allowed, so a JavaScript consumer reading
                // this text gets the same value and the same digest; anything wider fails the
                // require.
                value.longOrNull != null -> value.long.also { require(it in -9_007_199_254_740_991L..9_007_199_254_740_991L) }.toString()
                // Finite non-integers keep their source text verbatim rather than being
                // reformatted.
                value.doubleOrNull?.isFinite() == true -> value.content
                else -> error("Public records require safe integers or finite numbers")
            }
        }

        fun signProjectionBodyJson(bodyJson: String, keyPair: KeyPairMaterial): String {
            // The signature and hash fields are stripped first, so re-signing an already signed
            // record hashes the same body that verification rebuilds.
            val body = parse(bodyJson).filterKeys { it !in setOf("signature_hex", "payload_sha256_hex") }.let(::JsonObject)
            val bytes = projectionBytes(body)
            return jsJson(body.updated(
                "payload_sha256_hex" to JsonPrimitive(DomainCrypto.toHex(DomainCrypto.sha256(bytes))),
                "signature_hex" to JsonPrimitive(DomainCrypto.toHex(DomainCrypto.signDomainBytes(
                    "PriveLor:control:v1", bytes, keyPair.privateKey)))))
        }

        /**
         * The signed bytes are a CBOR map holding only the SHA-256 hex of the canonical body text,
         * not the body itself.
         */
        private fun projectionBytes(body: JsonObject): ByteArray =
            encode(CborValue.makeMap(listOf(
                "state_digest_hex" to CborValue.makeText(DomainCrypto.toHex(DomainCrypto.sha256(jsJson(body).toByteArray()))))))

        /**
         * Any parse, hex or oversize failure returns false instead of throwing. With
         * expectedPublisher null, the key named inside the record is accepted as is.
         */
        fun verifySignedPublicProjectionJson(json: String, expectedPublisher: ByteArray? = null): Boolean = try {
            val record = parse(json)
            val publisher = DomainCrypto.fromHex(record.string("publisher_pubkey_hex")).getOrThrow()
            val body = record.filterKeys { it !in setOf("signature_hex", "payload_sha256_hex") }.let(::JsonObject)
            val bytes = projectionBytes(body)
            (expectedPublisher == null || expectedPublisher.contentEquals(publisher)) &&
                DomainCrypto.toHex(DomainCrypto.sha256(bytes)) == record.string("payload_sha256_hex") &&
                DomainCrypto.verifyDomainBytes("PriveLor:control:v1", bytes, publisher,
                    DomainCrypto.fromHex(record.string("signature_hex")).getOrThrow())
        } catch (_: Exception) { false }

        private fun emptyProjection(
            id: String,
            name: String,
            rules: String,
            publisher: String,
            matCount: Int = 0,
            growthAllowanceTenths: Int = 0
        ): JsonObject = obj(
            "tournament_id" to id, "tournament_name" to name, "rules_version" to rules,
            "growth_allowance_tenths" to growthAllowanceTenths, "consecutive_day_allowance_tenths" to 0,
            "mat_count" to matCount, "snapshot_epoch" to 1, "control_sequence_head" to 1,
            "published_at_ms" to 0, "publisher_pubkey_hex" to publisher, "athletes" to JsonArray(emptyList()),
            "bouts" to JsonArray(emptyList()), "mats" to JsonArray(emptyList()), "standings" to JsonArray(emptyList()),
            "bracket_frozen_by_class" to JsonObject(emptyMap()), "ow_vote_tallies" to JsonObject(emptyMap()))

        @Throws(IOException::class)
        fun defaultDiskAssetLoader(): (String) -> InputStream? {
            // Searches the working directory and up to seven parents; the nearest directory with a
            // built index wins.
            val ancestors = generateSequence(File(".").canonicalFile) { it.parentFile }.take(8).toList()
            val webPlayers = ancestors.map { File(it, "web-players/dist") }.firstOrNull { File(it, "index.html").isFile }
            val webOfficials = ancestors.map { File(it, "web-officials/dist") }.firstOrNull { File(it, "index.html").isFile }
            val webScorekeeper = ancestors.map { File(it, "web-scorekeeper/dist") }.firstOrNull { File(it, "index.html").isFile }
            val webRegister = ancestors.map { File(it, "web-register/dist") }.firstOrNull { File(it, "index.html").isFile }
            val networkGame = ancestors.map { File(it, "build/network-game/site") }.firstOrNull { File(it, "game.html").isFile }
            return loader@{ name ->
                val segments = name.replace('\\', '/').split('/')
                // Any ".." segment is refused, after backslashes are treated as separators.
                if (segments.any { it == ".." }) return@loader null
                // Empty segments become index.html, so "admin/" is served as "admin/index.html"
                // and "" as "index.html".
                val normalized = segments.joinToString("/") { it.ifEmpty { "index.html" } }
                val relative = normalized
                    .ifEmpty { "index.html" }
                    .let { requested ->
                        when {
                            // This gives "wasm/talos.wasm" an assets/ prefix, making it
                            // "assets/wasm/talos.wasm", which the engine/wasm mapping below
                            // recognizes.
                            requested == "assets/engine.js" || requested.startsWith("wasm/") -> "assets/$requested"
                            File(webPlayers ?: File("missing"), requested).isFile -> requested
                            webOfficials != null && (requested == "engine.js" || requested == "talos.wasm") -> requested
                            networkGame != null && (requested == "engine.js" || requested == "talos.wasm") -> requested
                            webScorekeeper != null && (requested == "engine.js" || requested == "talos.wasm") -> requested
                            webRegister != null && (requested == "engine.js" || requested == "talos.wasm") -> requested
                            File(webRegister ?: File("missing"), requested).isFile -> requested
                            File(webScorekeeper ?: File("missing"), requested).isFile -> requested
                            File(networkGame ?: File("missing"), requested).isFile -> requested
                            webOfficials != null && File(webOfficials, requested).isFile -> requested
                            // Unknown paths fall back to index.html, so client-side routes load
                            // the app.
                            webOfficials != null && File(webOfficials, "index.html").isFile -> "index.html"
                            File(webPlayers ?: File("missing"), "index.html").isFile -> "index.html"
                            else -> requested
                        }
                    }
                // Engine and wasm files come from the network-game build first, then from the
                // web-players assets.
                when (relative) {
                    "engine.js", "assets/engine.js", "assets/wasm/talos.js" ->
                        networkGame?.let { File(it, "engine.js").takeIf(File::isFile)?.inputStream() }
                            ?: webPlayers?.let { File(it, "assets/engine.js").takeIf(File::isFile)?.inputStream() }
                    "talos.wasm", "wasm/talos.wasm", "assets/talos.wasm", "assets/wasm/talos.wasm" ->
                        networkGame?.let { File(it, "talos.wasm").takeIf(File::isFile)?.inputStream() }
                            ?: webPlayers?.let { File(it, "assets/talos.wasm").takeIf(File::isFile)?.inputStream() }
                    "game.html" ->
                        networkGame?.let { File(it, "game.html").takeIf(File::isFile)?.inputStream() }
                    else -> null
                } ?: when {
                    // Only the first existing root is tried here; only the officials and players
                    // roots fall back to their index.html.
                    webOfficials != null -> File(webOfficials, relative).takeIf(File::isFile)
                        ?: File(webOfficials, "index.html").takeIf(File::isFile)
                    webScorekeeper != null -> File(webScorekeeper, relative).takeIf(File::isFile)
                    webRegister != null -> File(webRegister, relative).takeIf(File::isFile)
                    webPlayers != null -> File(webPlayers, relative).takeIf(File::isFile)
                        ?: File(webPlayers, "index.html").takeIf(File::isFile)
                    else -> null
                }?.inputStream()
            }
        }

        // Loads the 32-byte authority seed from dir, creating it on first use. A seed of the
        // wrong size is never replaced.
        @Throws(IOException::class)
        private fun loadOrCreateAuthorityKey(dir: Path): KeyPairMaterial {
            Files.createDirectories(dir)
            val seedPath = dir.resolve("venue-authority-seed.bin")
            val seed: ByteArray
            if (Files.exists(seedPath)) {
                seed = Files.readAllBytes(seedPath)
                require(seed.size == 32) { "Corrupt authority key; refusing replacement" }
            } else {
                seed = ByteArray(32)
                SecureRandom().nextBytes(seed)
                writeVenueFile(seedPath, seed)
            }
            return DomainCrypto.deriveEd25519KeyPairFromSeed("android-venue-authority", seed)
        }

        // Reduces a configured public origin to scheme://host[:port]; default ports are dropped.
        fun normalizeConfiguredOrigin(raw: String): String {
            val trimmed = raw.trim().trimEnd(*charArrayOf())
            if (trimmed.isEmpty()) {
                return ""
            }
            val uri = URI(trimmed)
            val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: ""
            val host = uri.host?.trim() ?: ""
            if (scheme in listOf("http", "https") && host.isNotBlank() && uri.userInfo == null &&
                uri.rawQuery == null && uri.rawFragment == null
            ) {
                val path = uri.path
                if (path.isNullOrEmpty() || uri.path == "/") {
                    val portSuffix = if (uri.port > 0 &&
                        (scheme != "http" || uri.port != 80) &&
                        (scheme != "https" || uri.port != 443)
                    ) ":${uri.port}" else ""
                    return "$scheme://$host$portSuffix"
                }
            }
            throw IllegalArgumentException("Invalid configured public origin: $raw")
        }

        // Turns a user-entered venue endpoint into an origin. Without a scheme, local hosts get
        // http and everything else https; plain http without a port gets 8480.
        fun resolveOriginFromEndpoint(rawInput: String): String {
            var candidate = rawInput.trim()
            require(candidate.isNotEmpty()) { "Missing venue endpoint" }
            if (!candidate.startsWith("http://", ignoreCase = true) &&
                !candidate.startsWith("https://", ignoreCase = true)
            ) {
                candidate = if (!candidate.startsWith("localhost", ignoreCase = true) &&
                    !candidate.startsWith("127.") &&
                    !Regex("").matches(candidate)
                ) {
                    "https://$candidate"
                } else {
                    "http://$candidate"
                }
            }
            val uri = URI(candidate)
            val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: "http"
            val host = uri.host?.trim() ?: ""
            require(scheme in listOf("http", "https") && host.isNotEmpty()) { "Invalid venue endpoint: $rawInput" }
            val portSuffix = if (uri.port > 0 &&
                (scheme != "http" || uri.port != 80) &&
                (scheme != "https" || uri.port != 443)
            ) {
                ":${uri.port}"
            } else if (uri.port <= 0 && scheme == "http") {
                ":$DEFAULT_PORT"
            } else {
                ""
            }
            return "$scheme://$host$portSuffix"
        }

        fun defaultConfiguredOrigin(): String {
            System.getenv("PRIVELOR_PUBLIC_ORIGIN")
                ?.takeIf { it.isNotBlank() }
                ?.let { return normalizeConfiguredOrigin(it) }
            return normalizeConfiguredOrigin(System.getenv("VENUE_PUBLIC_ORIGIN") ?: "")
        }

        fun defaultTurnUrlList(): List<String> {
            val primary = parseTurnUrlList(System.getenv("PRIVELOR_TURN_URLS") ?: "")
            if (primary.isNotEmpty()) {
                return primary
            }
            return parseTurnUrlList(System.getenv("GAME_ICE_SERVERS") ?: "")
        }

        // Accepts either a JSON array of ICE server objects ("urls" as string or array) or a
        // delimited list; keeps only distinct, well-formed STUN/TURN URLs.
        fun parseTurnUrlList(raw: String): List<String> {
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) {
                return emptyList()
            }
            if (trimmed.startsWith("[")) {
                val urls = runCatching {
                    Json.parseToJsonElement(trimmed).jsonArray.flatMap { element ->
                        when (val entry = element.jsonObject["urls"]) {
                            is JsonPrimitive -> listOf(entry.content)
                            is JsonArray -> entry.map { it.jsonPrimitive.content }
                            else -> emptyList()
                        }
                    }
                }.getOrDefault(emptyList())
                return urls
                    .map { it.trim() }
                    .filter { it.isNotEmpty() && it.length <= 512 && TURN_URL_REGEX.matches(it) }
                    .distinct()
            }
            return trimmed.split(*charArrayOf())
                .map { it.trim() }
                .filter { it.isNotEmpty() && it.length <= 512 && TURN_URL_REGEX.matches(it) }
                .distinct()
        }

        // TURN REST credential: username "<expiry seconds>:<peer>", password
        // Base64(HMAC-SHA1(secret, username)). The lifetime is at least 60 seconds.
        fun computeTurnRestCredential(
            secret: String,
            peerId: String,
            ttlSeconds: Int = 3600,
            nowMs: Long = System.currentTimeMillis(),
        ): Pair<String, String> {
            val safePeer = Regex("").replace(peerId, "").take(48).ifEmpty { "peer" }
            val username = "${nowMs / 1000L + ttlSeconds.coerceAtLeast(60)}:$safePeer"
            val mac = Mac.getInstance("HmacSHA1")
            mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA1"))
            return username to Base64.getEncoder().encodeToString(mac.doFinal(username.toByteArray(Charsets.UTF_8)))
        }

        /** Interfaces that look right for talking to a phone on the LAN: up, not loopback,
         * not virtual, and not named like a non-LAN or cellular (rmnet) interface. Any error
         * while inspecting the interface counts as not usable. */
        fun isPhysicalLanInterface(iface: NetworkInterface): Boolean {
            return runCatching {
                if (!iface.isUp || iface.isLoopback || iface.isVirtual) {
                    return false
                }
                val name = iface.name.lowercase(Locale.ROOT)
                NON_LAN_IFACE_PREFIXES.none { prefix ->
                    name.startsWith(prefix) || name.contains("rmnet") || name.contains("")
                }
            }.getOrDefault(false)
        }

        fun discoverLanIpv4(): String =
            runCatching {
                val candidates =
                    Collections.list(NetworkInterface.getNetworkInterfaces())
                        .asSequence()
                        .filter { isPhysicalLanInterface(it) }
                        .sortedWith(compareBy<NetworkInterface> {
                            when {
                                it.name.startsWith("wlan") -> 0
                                it.name.startsWith("eth") -> 1
                                it.name.startsWith("en") -> 2
                                else -> 3
                            }
                        })
                        .flatMap { iface -> Collections.list(iface.inetAddresses).asSequence() }
                        .filterIsInstance<Inet4Address>()
                        .filter { it.isSiteLocalAddress }
                        .map { it.hostAddress }
                        .toList()
                // The local address of a connected UDP socket is the one the OS routes from;
                // prefer it when it is among the LAN candidates.
                val routeAddress =
                    runCatching {
                        DatagramSocket().use { socket ->
                            socket.connect(InetAddress.getByName(""), 53)
                            (socket.localAddress as? Inet4Address)
                                ?.takeIf { it.isSiteLocalAddress }
                                ?.hostAddress
                        }
                    }.getOrNull()
                when {
                    routeAddress != null && candidates.contains(routeAddress) -> routeAddress
                    else -> candidates.firstOrNull().orEmpty()
                }
            }.getOrDefault("")

        /**
         * Generates an ephemeral in-memory EC key pair and a self-signed X.509 certificate,
         * assembled by hand in DER and signed with the leaf key. The certificate carries
         * subject alt names for localhost, privelor.local and the LAN IP, plus an extension
         * holding a domain signature over the public key made with [authorityKeyPair].
         *
         * Returns an SSLContext serving that certificate together with the certificate's DER bytes.
         */
        fun createSelfSignedTlsMaterial(
            lanIp: String,
            authorityKeyPair: KeyPairMaterial,
        ): Pair<SSLContext, ByteArray> {
            // 1. Generate the leaf key pair first (needed to sign the outer cert).
            val leafKeyPairGen = KeyPairGenerator.getInstance("")
            leafKeyPairGen.initialize(ECGenParameterSpec(""), SecureRandom())
            val leafKeyPair = leafKeyPairGen.generateKeyPair()
            val leafPrivateKey = leafKeyPair.private
            val leafPublicKey = leafKeyPair.public

            // 2. Build X.509 certificate DER manually.
            //    TBS = ToBeSigned portion (signed by the leaf key below).

            // DER helpers
            fun derTl(tag: Int, value: ByteArray): ByteArray {
                fun derLen(n: Int): ByteArray = when {
                    n < 0x80 -> byteArrayOf(n.toByte())
                    n < 0x100 -> byteArrayOf(0x81.toByte(), n.toByte())
                    else -> byteArrayOf()
                }
                return byteArrayOf(tag.toByte()) + derLen(value.size) + value
            }
            fun derSeq(vararg parts: ByteArray): ByteArray {
                val body = ByteArrayOutputStream().also { out -> parts.forEach { out.write(it) } }.toByteArray()
                return derTl(0x30, body)
            }
            fun derSet(vararg parts: ByteArray): ByteArray {
                val body = ByteArrayOutputStream().also { out -> parts.forEach { out.write(it) } }.toByteArray()
                return derTl(0x31, body)
            }
            fun derOid(encoded: ByteArray): ByteArray = derTl(0x06, encoded)
            fun derUtf8(s: String): ByteArray = derTl(0x0C, s.encodeToByteArray())
            fun derGeneralizedTime(s: String): ByteArray = derTl(0x18, s.toByteArray(Charsets.US_ASCII))
            fun derBitString(value: ByteArray): ByteArray =
                derTl(0x03, byteArrayOf(0x00) + value) // 0 unused bits
            fun derOctetString(value: ByteArray): ByteArray = derTl(0x04, value)

            val serialNumber = ByteArray(16).also { SecureRandom().nextBytes(it); it[0] = (it[0].toInt() and 0x7F).toByte(); if (it[0].toInt() == 0) it[0] = 1 }

            val signingAlgSeq = derSeq()

            val issuerDn = derSeq(
                derSet(
                    derSeq(
                        derOid(byteArrayOf()),
                        derUtf8("PriveLor Local Venue"),
                    )
                )
            )

            val notBefore = derGeneralizedTime("")
            val notAfter  = derGeneralizedTime("")
            val validity  = derSeq(notBefore, notAfter)

            val spki = leafPublicKey.encoded   // SubjectPublicKeyInfo DER

            // SAN extension
            val sanEntries = mutableListOf<ByteArray>()
            sanEntries += derTl(0x82, "localhost".toByteArray(Charsets.US_ASCII))   // DNS
            sanEntries += derTl(0x82, "privelor.local".toByteArray(Charsets.US_ASCII)) // DNS
            sanEntries += derTl(0x87, byteArrayOf())                     // iPAddress (empty)
            // Add the LAN IP as an iPAddress entry unless it is IPv4 loopback 127.0.0.1
            val ipBytes = runCatching {
                java.net.InetAddress.getByName(lanIp).address
            }.getOrNull()
            if (ipBytes != null && ipBytes.size == 4 && (ipBytes[0] != 127.toByte() || ipBytes[1] != 0.toByte() || ipBytes[2] != 0.toByte() || ipBytes[3] != 1.toByte())) {
                sanEntries += derTl(0x87, ipBytes)
            }
            val sanValue = derOctetString(derSeq(*sanEntries.toTypedArray()))
            val sanExtension = derSeq(derOid(byteArrayOf()), sanValue)

            val leadingExtension = derSeq(
                derOid(byteArrayOf()),
                byteArrayOf(),
                derOctetString(derSeq()),
            )

            // PriveLor device-level domain signature extension
            // (signs over the SPKI DER, using PriveLor domain gate "PriveLor:cert:v1")
            val domainSigBytes = DomainCrypto.signDomainBytes("PriveLor:cert:v1", spki, authorityKeyPair.privateKey)
            val domainSigExtension = derSeq(
                derOid(byteArrayOf()),
                derOctetString(domainSigBytes),   // non-critical (no BOOLEAN flag)
            )

            val extensions = derTl(0xA3, derSeq(
                leadingExtension,
                sanExtension,
                domainSigExtension,
            ))

            val tbsCert = derSeq(
                derTl(0xA0, byteArrayOf()),  // explicit [0] version
                derTl(0x02, serialNumber),
                signingAlgSeq,
                issuerDn,
                validity,
                issuerDn,  // subject == issuer (self-signed)
                spki,
                extensions,
            )

            // Sign TBS with leaf key
            val sig = Signature.getInstance("")
            sig.initSign(leafPrivateKey)
            sig.update(tbsCert)
            val signature = sig.sign()

            val certDer = derSeq(tbsCert, signingAlgSeq, derBitString(signature))

            // 3. Import as X509Certificate + PrivateKey into an in-memory KeyStore.
            val cf = CertificateFactory.getInstance("")
            val cert = cf.generateCertificate(ByteArrayInputStream(certDer)) as X509Certificate

            val p12Password = CharArray(0)   // no password for ephemeral local cert
            val ks = KeyStore.getInstance(KeyStore.getDefaultType())
            ks.load(null, null)
            ks.setKeyEntry("privelor-tls", leafPrivateKey, p12Password, arrayOf(cert))

            // 4. Build the SSLContext from the KeyStore.
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(ks, p12Password)
            val sslCtx = SSLContext.getInstance("TLS")
            sslCtx.init(kmf.keyManagers, null, SecureRandom())

            return sslCtx to certDer
        }

        fun athleteDisplayName(athlete: JsonObject?, fallbackId: String): String = athlete?.let {
            val publicDisplayName = it.optString("public_display_name")
            if (publicDisplayName.isNotBlank()) {
                publicDisplayName
            } else {
                it.optString("display_name").takeIf(String::isNotBlank)
            }
        } ?: fallbackId

        fun boutWeightClassLabel(bout: JsonObject): String {
            val explicit = bout.optString("weight_class_id").ifBlank { bout.optString("weight_class") }
                .trim()
            val label = when {
                explicit.isBlank() -> return "Open"
                explicit.all(Char::isDigit) -> explicit + ""
                else -> explicit
            }
            val divisionId = bout.optString("division_id").trim().uppercase(Locale.ROOT)
            return if (divisionId.isBlank() || divisionId == "VARSITY" || label.uppercase(Locale.ROOT).startsWith(divisionId)) {
                label
            } else {
                "$divisionId $label"
            }
        }

        fun orderUpcomingBouts(candidates: List<JsonObject>): List<JsonObject> {
            return candidates.sortedWith(
                compareBy<JsonObject> { it.optString("ring_id") }
                    .thenBy { it.optString("round_block").toIntOrNull() ?: 0 }
                    .thenBy { it.optString("classification_level").toIntOrNull() ?: Int.MAX_VALUE },
            )
        }

        fun isEffectiveByeBout(bout: JsonObject, bouts: List<JsonObject>): Boolean {
            if (bout.bool("is_bye")) return true
            val matchId = bout.optString("match_id")
            // Without a match id or bout list no feeder can be found, so only the explicit flag
            // counts.
            if (matchId.isBlank() || bouts.isEmpty()) return false
            val bothAthletesEmpty = bout.optString("red_athlete_id").isBlank() && bout.optString("green_athlete_id").isBlank()
            // A bout with any athlete already placed is never treated as an implied bye.
            if (!bothAthletesEmpty) return false
            val feeders = bouts.filter { it.optString("winner_next_match_id") == matchId || it.optString("loser_next_match_id") == matchId }
            // Counts as a bye only when a bye feeder sends its loser here (so no one arrives that
            // way) and at most one real bout feeds this one.
            return feeders.any { it.bool("is_bye") && it.optString("loser_next_match_id") == matchId } && feeders.count { !it.bool("is_bye") } <= 1
        }

        fun resolveBoutSlotAthleteLabel(
            bout: JsonObject,
            isRed: Boolean,
            athletesById: Map<String, JsonObject>,
            allBouts: List<JsonObject>,
        ): Pair<String, String> {
            val id = bout.optString(if (isRed) "red_athlete_id" else "green_athlete_id")
            if (id.isNotBlank()) {
                val athlete = athletesById[id]
                val label = athleteDisplayName(athlete, id)
                val teamName = athlete?.optString("team_name")
                return label to (teamName ?: "")
            }
            val matchId = bout.optString("match_id")
            if (matchId.isNotBlank() && allBouts.isNotEmpty()) {
                val feeders = allBouts.filter { it.optString("winner_next_match_id") == matchId || it.optString("loser_next_match_id") == matchId }
                    .sortedBy { it.optLong("bout_number") }
                // Feeders are ordered by bout number: red takes the first feeder and green the
                // second.
                val feederAt = feeders.getOrNull(if (isRed) 0 else 1)
                val realFeeders = feeders.filter { !it.bool("is_bye") }
                val hasByeFeeder = feeders.any { it.bool("is_bye") && it.optString("loser_next_match_id") == matchId }
                // One real feeder plus a bye feeder that sends its loser here means green is never
                // filled, while red waits on the real bout.
                if (hasByeFeeder && realFeeders.size == 1 && !isRed) return "BYE" to ""
                if (feederAt != null && feederAt.bool("is_bye")) {
                    if (feederAt.optString("winner_next_match_id") == matchId) {
                        // The athlete holding the bye advances straight into this slot.
                        val byeAthleteId = feederAt.optString("red_athlete_id").ifBlank { feederAt.optString("green_athlete_id") }
                        val byeAthlete = athletesById[byeAthleteId]
                        // If the bye athlete is unknown, this falls through to the feeder-based
                        // label.
                        if (byeAthlete != null) return athleteDisplayName(byeAthlete, byeAthleteId) to byeAthlete.optString("team_name")
                    } else if (!isRed || realFeeders.isEmpty()) {
                        return "BYE" to ""
                    }
                }
                // A bye in this slot's position is skipped and the real feeder at the same index
                // is used instead.
                val effectiveFeeder = when {
                    hasByeFeeder && realFeeders.size == 1 && isRed -> realFeeders[0]
                    feederAt == null || feederAt.bool("is_bye") -> realFeeders.getOrNull(if (isRed) 0 else 1)
                    else -> feederAt
                }
                // When the chosen feeder is itself an implied bye, naming moves one round back to
                // what feeds that bout.
                val updatedMatchId = if (effectiveFeeder != null && isEffectiveByeBout(effectiveFeeder, allBouts)) effectiveFeeder.optString("match_id") else matchId
                // When the feeder is itself only a bye, label the slot by the real bout that feeds it.
                val resolvedFeeder = if (effectiveFeeder != null && updatedMatchId != matchId) {
                    allBouts.firstOrNull { !it.bool("is_bye") && (it.optString("winner_next_match_id") == updatedMatchId || it.optString("loser_next_match_id") == updatedMatchId) } ?: effectiveFeeder
                } else effectiveFeeder
                if (resolvedFeeder != null) {
                    // Bout number 0 or less falls back to the match id, so bout 12 shows as "12".
                    val shortNum = resolvedFeeder.optLong("bout_number").takeIf { it > 0 }?.toString() ?: resolvedFeeder.optString("match_id")
                    // W# or L# follows whichever route of the feeder leads to the bout being
                    // labelled.
                    val prefix = if (resolvedFeeder.optString("winner_next_match_id") == updatedMatchId) "W#" else "L#"
                    var redName = athletesById[resolvedFeeder.optString("red_athlete_id")]?.let { athleteDisplayName(it, "") }.orEmpty()
                    var greenName = athletesById[resolvedFeeder.optString("green_athlete_id")]?.let { athleteDisplayName(it, "") }.orEmpty()
                    // Empty feeder corners are filled from the bouts that feed the feeder.
                    if (redName.isBlank() || greenName.isBlank()) {
                        val childMatchId = resolvedFeeder.optString("match_id")
                        val childBouts = allBouts.filter { !it.bool("is_bye") && (it.optString("winner_next_match_id") == childMatchId || it.optString("loser_next_match_id") == childMatchId) }
                            .sortedBy { it.optLong("bout_number") }
                        if (redName.isBlank()) {
                            childBouts.getOrNull(0)?.let { c -> redName = firstKnownAthleteName(athletesById, allBouts, c, true) }
                        }
                        if (greenName.isBlank()) {
                            (childBouts.getOrNull(1) ?: childBouts.getOrNull(0))?.let { c ->
                                val candidate = firstKnownAthleteName(athletesById, allBouts, c, childBouts.size < 2)
                                greenName = if (candidate != redName) candidate else firstKnownAthleteName(athletesById, allBouts, c, false)
                            }
                        }
                    }
                    val label = when {
                        // For example "W#12 (Ann / Bea)", or "W#12 (Ann)" when only one name is
                        // known.
                        redName.isNotBlank() && greenName.isNotBlank() -> "$prefix$shortNum ($redName / $greenName)"
                        redName.isNotBlank() || greenName.isNotBlank() -> "$prefix$shortNum (${redName.ifBlank { greenName }})"
                        else -> "$prefix$shortNum"
                    }
                    return label to ""
                }
            }
            // No athlete and no usable feeder leaves the slot as "TBD".
            return "TBD" to ""
        }

        // Walks back through feeder bouts (at most four levels) until an athlete name is known.
        private fun firstKnownAthleteName(
            athletesById: Map<String, JsonObject>,
            allBouts: List<JsonObject>,
            bout: JsonObject,
            preferRed: Boolean,
            depth: Int = 0,
        ): String {
            val redName = athletesById[bout.optString("red_athlete_id")]?.let { athleteDisplayName(it, "") }.orEmpty()
            val greenName = athletesById[bout.optString("green_athlete_id")]?.let { athleteDisplayName(it, "") }.orEmpty()
            val direct = when {
                preferRed && redName.isNotBlank() -> redName
                !preferRed && greenName.isNotBlank() -> greenName
                redName.isNotBlank() -> redName
                greenName.isNotBlank() -> greenName
                else -> ""
            }
            if (direct.isNotBlank()) return direct
            // The depth cap also ends the search if feeder links loop back on themselves.
            if (depth >= 4) return ""
            val matchId = bout.optString("match_id")
            if (matchId.isBlank()) return ""
            val feeders = allBouts.filter {
                !it.bool("is_bye") && (it.optString("winner_next_match_id") == matchId || it.optString("loser_next_match_id") == matchId)
            }.sortedBy { it.optLong("bout_number") }
            if (feeders.isEmpty()) return ""
            // Red follows the lowest-numbered feeder and green the highest; the others are then
            // tried with the opposite corner preferred.
            val preferred = if (preferRed) feeders.first() else feeders.last()
            val preferredName = firstKnownAthleteName(athletesById, allBouts, preferred, preferRed, depth + 1)
            if (preferredName.isNotBlank()) return preferredName
            feeders.forEach { feeder ->
                val name = firstKnownAthleteName(athletesById, allBouts, feeder, !preferRed, depth + 1)
                if (name.isNotBlank()) return name
            }
            return ""
        }

        fun formatBoutSummary(
            prefix: String,
            bout: JsonObject,
            athletesById: Map<String, JsonObject>,
            allBouts: List<JsonObject> = emptyList(),
        ): String {
            val boutNumber = bout.optLong("bout_number").takeIf { it > 0 }?.toString() ?: bout.optString("match_id")
            val weightClass = boutWeightClassLabel(bout)
            // Only the label is used here; the team name is dropped.
            val (redName) = resolveBoutSlotAthleteLabel(bout, true, athletesById, allBouts)
            val (greenName) = resolveBoutSlotAthleteLabel(bout, false, athletesById, allBouts)
            return "$prefix: #$boutNumber · $weightClass ($redName vs. $greenName)"
        }

        fun toMatBoutAssignment(
            bout: JsonObject,
            athletesById: Map<String, JsonObject>,
            allBouts: List<JsonObject> = emptyList(),
        ): MatBoutAssignment {
            val matchId = bout.optString("match_id")
            val boutNumber = bout.optLong("bout_number").takeIf { it > 0 }?.toString() ?: matchId
            val weightClass = boutWeightClassLabel(bout)
            val (redName, redTeam) = resolveBoutSlotAthleteLabel(bout, true, athletesById, allBouts)
            val (greenName, greenTeam) = resolveBoutSlotAthleteLabel(bout, false, athletesById, allBouts)
            return MatBoutAssignment(
                boutNumber,
                weightClass,
                redName,
                redTeam,
                greenName,
                greenTeam,
                matchId,
            )
        }

        /**
         * Synthesize a [PublicScoreboardViewModel] for [matNumber] from the
         * projected JSON of its current bout.
         *
         * With no current bout, a "READY" placeholder showing the full
         * period-1 clock is returned instead.
         */
        fun synthesizeMatViewModelFromBoutJson(
            matNumber: Int,
            currentBout: JsonObject?,
            athletesById: Map<String, JsonObject>,
            allBouts: List<JsonObject>,
            nextBoutSummary: String,
            inTheHoleSummary: String,
            upcomingBouts: List<MatBoutAssignment>,
            nowMonotonicNs: Long,
            clockTrackers: MutableMap<String, BoutClockInterpolator>,
            defaultPeriod1DurationMs: Long,
        ): PublicScoreboardViewModel {
            // No current bout on this mat: show the placeholder rather than
            // any previous bout.
            if (currentBout == null) {
                return PublicScoreboardViewModel(
                    matNumber,
                    "--",
                    "READY",
                    "MAT $matNumber RED",
                    "",
                    0,
                    WrestlerPosition.NEUTRAL,
                    0,
                    0,
                    "MAT $matNumber GREEN",
                    "",
                    0,
                    WrestlerPosition.NEUTRAL,
                    0,
                    0,
                    MatchPeriod.PERIOD_1.displayLabel,
                    PublicAllMatsScoreboardViewModel.formatClockMs(defaultPeriod1DurationMs),
                    defaultPeriod1DurationMs,
                    false,
                    null,
                    0L,
                    false,
                    null,
                    WinType.IN_PROGRESS,
                    nextBoutSummary,
                    inTheHoleSummary,
                    false,
                    upcomingBouts,
                )
            }

            val boutId = currentBout.string("match_id")
            val redAthleteId = currentBout.string("red_athlete_id")
            val greenAthleteId = currentBout.string("green_athlete_id")

            val redSlotLabel = resolveBoutSlotAthleteLabel(currentBout, true, athletesById, allBouts)
            val redAthleteName = redSlotLabel.first
            val redTeamLabel = redSlotLabel.second

            val greenSlotLabel = resolveBoutSlotAthleteLabel(currentBout, false, athletesById, allBouts)
            val greenAthleteName = greenSlotLabel.first
            val greenTeamLabel = greenSlotLabel.second

            // Time Interpolation bridging
            val projectedRemainingMs = currentBout.long("clock_remaining_ms")
            // A bout that is running, final (lifecycle 5 or more) or has time left shows its
            // projected time, with negatives floored to 0. Only an idle bout at 0 shows the full
            // period-1 time. For example, 0 ms remaining, lifecycle 3 and a stopped clock give
            // defaultPeriod1DurationMs.
            val snapshotRemainingMs = if (
                projectedRemainingMs > 0 ||
                currentBout.long("lifecycle") >= 5 ||
                currentBout.bool("clock_running")
            ) {
                projectedRemainingMs.coerceAtLeast(0L)
            } else {
                defaultPeriod1DurationMs
            }
            val clockRunning = currentBout.bool("clock_running")
            // A period number below 1 becomes 1, and a code with no MatchPeriod entry falls back
            // to PERIOD_1.
            val periodNumber = currentBout.long("period_number").toInt().coerceAtLeast(1)
            val matchPeriod = MatchPeriod.entries.find { it.code == periodNumber } ?: MatchPeriod.PERIOD_1

            // Initialize or update clock interpolator (includes currentPeriod tracking to reset on period jumps)
            val interpolator = clockTrackers.getOrPut(boutId) {
                BoutClockInterpolator(snapshotRemainingMs, clockRunning, periodNumber, nowMonotonicNs)
            }

            // Reset interpolator under a new monotonic timebase if the projected remaining time jumps,
            // if the running state flips, or if the period code jumps.
            if (interpolator.snapshotRemainingMs != snapshotRemainingMs || interpolator.clockRunning != clockRunning || interpolator.periodNumber != periodNumber) {
                // The interpolator keeps its original timebase while the projection repeats the
                // same snapshot, so the clock keeps counting between updates. Any change in
                // remaining time, running state or period starts a new baseline at nowMonotonicNs.
                clockTrackers[boutId] = BoutClockInterpolator(snapshotRemainingMs, clockRunning, periodNumber, nowMonotonicNs)
            }

            // The entry always exists here, inserted by getOrPut or replaced just above.
            val currentInterpActiveState = clockTrackers[boutId]!!
            val interpolatedMs = currentInterpActiveState.remainingMsAt(nowMonotonicNs)
            val clockLabel = PublicAllMatsScoreboardViewModel.formatClockMs(interpolatedMs)

            // A missing lifecycle defaults to 3, which keeps the bout non-final.
            val lifecycle = currentBout.optLong("lifecycle", 3L)
            val isFinalBout = lifecycle >= 5L

            // Winner/Loser finishing labels
            val winnerAthleteId = currentBout.optString("winner_athlete_id")
            // An explicit winner id takes precedence, and blank ids never match. Scores decide the
            // winner only once the bout is final, and a tie leaves no winner.
            val winnerCorner = when {
                winnerAthleteId.isNotBlank() && winnerAthleteId == redAthleteId -> WrestlerCorner.RED
                winnerAthleteId.isNotBlank() && winnerAthleteId == greenAthleteId -> WrestlerCorner.GREEN
                isFinalBout && currentBout.optLong("red_score") > currentBout.optLong("green_score") -> WrestlerCorner.RED
                isFinalBout && currentBout.optLong("green_score") > currentBout.optLong("red_score") -> WrestlerCorner.GREEN
                else -> null
            }

            val winTypeCode = currentBout.optString("win_type")
            // The win type matches either the enum name or its display label, ignoring case.
            // Without a match, a final bout with a known winner counts as DECISION and anything
            // else stays IN_PROGRESS.
            val winTypeEnum = WinType.entries.find { it.name.equals(winTypeCode, ignoreCase = true) || it.displayLabel.equals(winTypeCode, ignoreCase = true) } ?: if (isFinalBout && winnerCorner != null) WinType.DECISION else WinType.IN_PROGRESS

            val boutNumberValue = currentBout.long("bout_number")
            return PublicScoreboardViewModel(
                matNumber,
                if (boutNumberValue > 0) boutNumberValue.toString() else boutId,
                boutWeightClassLabel(currentBout),
                redAthleteName.ifBlank { "RED" },
                redTeamLabel,
                currentBout.long("red_score").toInt(),
                WrestlerPosition.NEUTRAL,
                0,
                0,
                greenAthleteName.ifBlank { "GREEN" },
                greenTeamLabel,
                currentBout.long("green_score").toInt(),
                WrestlerPosition.NEUTRAL,
                0,
                0,
                matchPeriod.displayLabel,
                clockLabel,
                interpolatedMs,
                clockRunning && !isFinalBout && interpolatedMs > 0,
                null,
                0L,
                isFinalBout,
                winnerCorner,
                winTypeEnum,
                nextBoutSummary,
                inTheHoleSummary,
                false,
                upcomingBouts,
            )
        }

        /**
         * Parse the latest projection JSON into the view model for [matNumber]
         * (clamped to 1..20). Returns null when the JSON is blank or cannot be
         * parsed.
         *
         * The current bout, the on-deck and in-the-hole bouts and the period-1
         * duration are resolved here and handed to
         * [synthesizeMatViewModelFromBoutJson].
         */
        fun parseProjectionToSingleMatViewModel(
            projectionJson: String,
            matNumber: Int,
            nowMonotonicNs: Long,
            clockTrackers: MutableMap<String, BoutClockInterpolator>,
        ): PublicScoreboardViewModel? {
            if (projectionJson.isBlank()) return null
            // Malformed JSON yields null instead of throwing.
            val root = runCatching { parse(projectionJson) }.getOrNull() ?: return null
            // Out-of-range mats are clamped, for example 0 becomes 1 and 25 becomes 20. The
            // clamped value is also the mat number that is displayed.
            val matId = matNumber.coerceIn(1, 20)
            // With duplicate athlete ids, the last object in the array wins.
            val athletesById = root.array("athletesById").map { it.jsonObject }.associateBy { it.string("athlete_id") }
            val bouts = root.array("bouts").map { it.jsonObject }
            // Bye bouts are dropped before ordering, so they never become current, on deck or in
            // the hole.
            val boutsOnMat = bouts
                .filter { it.long("assigned_mat_id").toInt() == matId && !isEffectiveByeBout(it, bouts) }
                .sortedBy { it.long("bout_number") }

            // Only bouts with lifecycle below 6 are still candidates for the upcoming queue.
            val scheduledUpcoming = orderUpcomingBouts(
                boutsOnMat.filter { it.long("lifecycle") < 6L },
            )

            // Current bout: prefer one with lifecycle 4 or 5 or a running clock,
            // then the first scheduled upcoming bout, finally the last bout on the mat.
            val currentBout = boutsOnMat.firstOrNull { bout ->
                bout.long("lifecycle") in 4L..5L || bout.bool("clock_running")
            } ?: scheduledUpcoming.firstOrNull()
                ?: boutsOnMat.lastOrNull()

            val currentBoutId = currentBout?.string("match_id").orEmpty()
            // The current bout is removed so it is not also listed as on deck.
            val upcomingFiltered = scheduledUpcoming.filter { bout ->
                bout.string("match_id") != currentBoutId
            }

            // Compute upcoming bout assignment list
            val upcomingAssignments = upcomingFiltered.take(2).map { toMatBoutAssignment(it, athletesById, bouts) }

            // Compute on deck and in hole summaries
            val onDeckBout = upcomingFiltered.getOrNull(0)
            val upcomingOnDeck = onDeckBout?.let { formatBoutSummary("On Deck", it, athletesById, bouts) }.orEmpty()

            val inHoleBout = upcomingFiltered.getOrNull(1)
            val upcomingInHole = inHoleBout?.let { formatBoutSummary("In Hole", it, athletesById, bouts) }.orEmpty()

            // Determine Period-1 duration
            val rulesVersion = root.string("rules_version")
            // A blank rules version falls back to this ruleset id so a period-1 duration is always
            // available.
            val resolvedRulesVersion = if (rulesVersion.isBlank()) "NFHS-2026-27-v1" else rulesVersion
            val period1DurationMs = RulesBundle.forRulesetId(resolvedRulesVersion)
                .period1DurationMs

            return synthesizeMatViewModelFromBoutJson(
                matNumber = matId,
                currentBout = currentBout,
                athletesById = athletesById,
                allBouts = bouts,
                nextBoutSummary = upcomingOnDeck,
                inTheHoleSummary = upcomingInHole,
                upcomingBouts = upcomingAssignments,
                nowMonotonicNs = nowMonotonicNs,
                clockTrackers = clockTrackers,
                defaultPeriod1DurationMs = period1DurationMs,
            )
        }

        fun parseProjectionToAllMatsViewModel(
            projectionJson: String,
            nowMonotonicNs: Long,
            clockTrackers: MutableMap<String, BoutClockInterpolator>,
            lanUrl: String,
            publicUrl: String,
        ): PublicAllMatsScoreboardViewModel? {
            if (projectionJson.isBlank()) return null
            // Unparseable JSON yields null, just like blank input.
            val root = runCatching { parse(projectionJson) }.getOrNull() ?: return null
            // A blank rules_version falls back to the default ruleset. Its period-1 length is how
            // untouched bouts are recognised below.
            val period1DurationMs = RulesBundle.forRulesetId(
                root.string("rules_version").ifBlank { "NFHS-2026-27-v1" },
            ).period1DurationMs

            val declaredMatIds = root.array("mats")
                .map { it.jsonObject.long("mat_id").toInt() }
                .filter { it > 0 }
                .toSet()
            val bouts = root.array("bouts").map { it.jsonObject }
            // Only mats 1..20 are shown on the all-mats board.
            val candidateMatIds = (declaredMatIds + bouts.map { it.long("assigned_mat_id").toInt() })
                .filter { it in 1..20 }
                .toSortedSet()
            var activeMatIds: List<Int> = candidateMatIds.filter { matId ->
                val matBouts = bouts.filter { it.long("assigned_mat_id").toInt() == matId }
                val declared = matId in declaredMatIds
                // A bout counts as active once it has left the untouched pre-start state.
                val hasActivity = matBouts.any { bout ->
                    !(bout.long("lifecycle") < 4L &&
                        !bout.bool("clock_running") &&
                        bout.long("red_score") <= 0L &&
                        bout.long("green_score") <= 0L &&
                        bout.long("clock_remaining_ms") == period1DurationMs)
                }
                // Bouts that are not generated placeholders for this mat.
                val hasRealBouts = matBouts.any { bout ->
                    !(bout.string("match_id").startsWith("mat-$matId-bout-") &&
                        bout.string("red_athlete_id").startsWith("mat-$matId-"))
                }
                declared || hasActivity || hasRealBouts
            }

            val matCount = root.optLong("mat_count", 0L).toInt().takeIf { it in 1..20 }
            // A missing or out-of-range mat_count falls back to 6, and any count is capped at 6:
            // mat_count 10 shows 6 mats, mat_count 3 shows 3.
            val displayCount = (matCount ?: 6).coerceAtMost(6)
            // If no mat ids were found at all, this uses mats 1..displayCount so the board is
            // never empty.
            val fallbackMats = candidateMatIds.take(displayCount).ifEmpty { (1..displayCount).toList() }
            // Padding happens only when there are at least displayCount candidates, and it never
            // drops an active mat. So the result can exceed displayCount: active [5,9], candidates
            // [1,2,5,9] and displayCount 3 give [1,2,5,9].
            if (activeMatIds.size < displayCount) {
                if (activeMatIds.isNotEmpty() && candidateMatIds.size >= displayCount) {
                    activeMatIds = (activeMatIds + fallbackMats).distinct().sorted()
                } else if (activeMatIds.isEmpty()) {
                    activeMatIds = fallbackMats
                }
            }

            // If an athlete_id is duplicated, the last entry wins.
            val athletesById = root.array("athletes")
                .map { it.jsonObject }
                .associateBy { it.string("athlete_id") }

            val mats = activeMatIds.map { matId ->
                val matBouts = bouts
                    .filter { it.long("assigned_mat_id").toInt() == matId && !isEffectiveByeBout(it, bouts) }
                    .sortedBy { it.long("bout_number") }
                val upcoming = orderUpcomingBouts(matBouts.filter { it.long("lifecycle") < 6L })
                // Pick a bout that is in lifecycle 4 or 5 or has its clock running. Otherwise take
                // the next upcoming bout, and after that the highest-numbered bout on the mat.
                val currentBout = matBouts.firstOrNull { it.long("lifecycle") in 4L until 6L || it.bool("clock_running") }
                    ?: upcoming.firstOrNull()
                    ?: matBouts.lastOrNull()
                val currentMatchId = currentBout?.string("match_id") ?: ""
                // The current bout is removed from the queue so it cannot also be shown as On
                // Deck.
                val queued = upcoming.filter { it.string("match_id") != currentMatchId }
                val assignments = queued.take(2).map { toMatBoutAssignment(it, athletesById, bouts) }
                val onDeckLabel = queued.getOrNull(0)
                    ?.let { formatBoutSummary("On Deck", it, athletesById, bouts) } ?: ""
                val inTheHoleLabel = queued.getOrNull(1)
                    ?.let { formatBoutSummary("In Hole", it, athletesById, bouts) } ?: ""
                synthesizeMatViewModelFromBoutJson(
                    matId,
                    currentBout,
                    athletesById,
                    bouts,
                    onDeckLabel,
                    inTheHoleLabel,
                    assignments,
                    nowMonotonicNs,
                    clockTrackers,
                    period1DurationMs,
                )
            }

            return PublicAllMatsScoreboardViewModel(
                root.string("tournament_id"),
                root.string("tournament_name").ifBlank { "PriveLor Live Tournament" },
                lanUrl,
                publicUrl,
                root.long("snapshot_epoch"),
                mats,
                nowMonotonicNs,
            )
        }

        fun extractVerifiedMatCount(
            projectionJson: String,
            expectedRoot: ByteArray? = null,
            expectedTournamentId: String = "",
        ): Int? {
            if (projectionJson.isBlank()) return null
            // The signature is checked before any field is read. A failed check returns null.
            if (!verifySignedPublicProjectionJson(projectionJson, expectedRoot)) return null
            val envelope = runCatching { parse(projectionJson) }.getOrNull() ?: return null
            // Signed projections wrap the payload in a "body" object.
            val body = envelope["body"] as? JsonObject ?: envelope
            // A blank expectedTournamentId skips the tournament match.
            if (expectedTournamentId.isNotBlank() && body.string("tournament_id") != expectedTournamentId) {
                return null
            }
            return body.optLong("mat_count", 0L).toInt().takeIf { it in 1..20 }
        }
    }
}
