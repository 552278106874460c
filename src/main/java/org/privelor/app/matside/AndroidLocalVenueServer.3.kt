package org.privelor.app.matside

import java.io.InputStream
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.util.LinkedHashMap
import java.util.TreeMap
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.Pair
import kotlin.Unit
import kotlin.collections.ArrayDeque
import kotlinx.serialization.json.JsonObject
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.SignedEvent
import org.privelor.core.protocol.StreamVerifier
import org.privelor.core.rules.NfhsMatchEngine
import org.privelor.feature.p2p.VenuePeerRegistry

/**
 * Local venue server: holds the venue authority identity and serves venue state to LAN clients
 * over HTTP/SSE. The role (PRIMARY or BACKUP) and the signed control state are persisted under
 * [storageDirectory] and restored on restart.
 */
class AndroidLocalVenueServer(
    storageDirectory: Path,
    port: Int = 8480,
    httpsPort: Int = 8443,
    bindHost: String = "0.0.0.0",
    initialRole: VenueServerRole = VenueServerRole.PRIMARY,
    tournamentId: String = "",
    tournamentName: String = "PriveLor Local Venue",
    rulesVersion: String = "NFHS-2026-27-v1",
    initialMatCount: Int = 0,
    initialGrowthAllowanceTenths: Int = 0,
    authorityKeys: KeyPairMaterial? = null,
    assetLoader: (String) -> InputStream = defaultDiskAssetLoader(),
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
    internal val assetLoader: (String) -> InputStream = assetLoader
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
    @Volatile var role: VenueServerRole = initialRole

    @Volatile private var replicatedFromOrigin = ""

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
    private val registry: VenuePeerRegistry = VenuePeerRegistry(registryPath)
    // Peer room broker; admission requires a PRIMARY serving the admitted tournament.
    internal val broker: VenueRoomBroker = VenueRoomBroker(
        ::admitRoomPeer,
        ::relayRoomMessage,
        { admission: CborValue ->
            role == VenueServerRole.PRIMARY &&
                this.tournamentId.isNotBlank() &&
                text(admission, "tournament_id") == this.tournamentId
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

    init {
        Files.createDirectories(storageDirectory)
        val saved = storageDirectory.resolve("venue-state.cbor")
        if (Files.exists(saved)) {
            val envelope = decode(Files.readAllBytes(saved))
            val root = bytes(envelope, "root")
            // The wire state is checked against the envelope's root before any of it is installed.
            val wire = verifyEnvelope(bytes(envelope, "wire"), root)
            val persistedRole = text(envelope, "role")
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

}
