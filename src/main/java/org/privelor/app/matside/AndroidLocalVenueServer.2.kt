package org.privelor.app.matside

import io.ktor.server.engine.ApplicationEngine
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Socket
import java.nio.file.Path
import java.util.TreeMap
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLServerSocket
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonObject
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.SignedEvent
import org.privelor.core.protocol.StreamVerifier
import org.privelor.core.rules.NfhsMatchEngine
import org.privelor.feature.p2p.VenuePeerRegistry

@Suppress("LargeClass", "MagicNumber", "TooManyFunctions", "UnusedPrivateMember")
class AndroidLocalVenueServer(
    private val storageDirectory: Path,
    private val port: Int = DEFAULT_PORT,
    private val bindHost: String,
    private val rulesVersion: String,
    internal val assetLoader: (String) -> InputStream?,
    private val httpsPort: Int = DEFAULT_HTTPS_PORT,
) : AutoCloseable {
    private class PendingTapRequest(val bytes: ByteArray) {
        val done = CompletableFuture<ByteArray>()
        var receipt: ByteArray? = null
        var error: Throwable? = null
    }

    @Volatile private var backupEvents: HttpURLConnection? = null
    @Volatile private var backupGeneration = 0L
    private var backupTask: ScheduledFuture<*>? = null
    private var compactSseSeq: Long = 0L
    private var ktorServer: ApplicationEngine? = null
    @Volatile private var mirrorReadOnly = false
    private var peakGameActive = 0
    private var peakGameClients = 0
    @Volatile private var peerCertificate: DelegatedCertificate? = null
    @Volatile private var peerMat = 0
    private var registryTask: ScheduledFuture<*>? = null
    @Volatile private var replica: VenueQuorum? = null
    @Volatile private var sslServerSocket: SSLServerSocket? = null
    private var tapGame: TapGameAuthority? = null

    @Volatile private var publicPlayerWebBaseUrl = envValue(
        "PRIVELOR_PUBLIC_PLAYER_WEB_BASE_URL",
        DEFAULT_PUBLIC_PLAYER_WEB_BASE_URL,
    )
    /**
     * Splits on commas, trims each entry, drops blanks and removes duplicates while keeping
     * first-seen order. For example, " a, ,a" becomes [a]. If nothing survives, the three built-in
     * relays are used.
     */
    @Volatile private var publicNostrRelays = envValue(
        "PRIVELOR_PUBLIC_NOSTR_RELAYS",
        DEFAULT_PUBLIC_NOSTR_RELAYS.joinToString(","),
    ).split(',').map(String::trim).filter(String::isNotEmpty).distinct()
        .ifEmpty { DEFAULT_PUBLIC_NOSTR_RELAYS }
    @Volatile private var publicOrigin = envValue("PRIVELOR_PUBLIC_VENUE_ORIGIN", DEFAULT_CLOUD_VENUE_ORIGIN)
    /**
     * Entries that fail TURN_URL_REGEX are dropped without any error. An unset or empty value
     * leaves the list empty.
     */
    @Volatile private var turnUrls = envValue("PRIVELOR_PUBLIC_TURN_URLS", "")
        .split(',').map { it.trim() }.filter { it.isNotEmpty() && TURN_URL_REGEX.matches(it) }.distinct()
    /**
     * A blank or unset secret becomes null rather than an empty string.
     */
    @Volatile private var turnSecret = envValue("PRIVELOR_PUBLIC_TURN_SECRET", "").trim()
        .ifEmpty { null }
    /**
     * A value that does not parse as an Int falls back to 600 seconds.
     */
    @Volatile private var turnTtlSeconds = envValue("PRIVELOR_PUBLIC_TURN_TTL_SECONDS", "600")
        .toIntOrNull() ?: 600
    /**
     * Read once at construction. A blank or whitespace-only value counts as no password.
     */
    private val officialsPassword: String? = System.getenv("PRIVELOR_VENUE_PASSWORD")
        ?.trim()
        ?.takeIf(String::isNotEmpty)
    private val configuredDefaultTournamentId =
        System.getenv("PRIVELOR_DEFAULT_TOURNAMENT_ID")?.trim()?.takeIf(String::isNotEmpty)
    private val configuredDefaultTournamentName =
        System.getenv("PRIVELOR_DEFAULT_TOURNAMENT_NAME")?.trim()?.takeIf(String::isNotEmpty)
    /**
     * An unset or unparsable value falls back to DEFAULT_UPCOMING_MAT_COUNT. Negative numbers are
     * clamped to 0.
     */
    private val configuredInitialMatCount =
        System.getenv("PRIVELOR_INITIAL_MAT_COUNT")?.trim()?.toIntOrNull()
            ?.coerceAtLeast(0)
            ?: DEFAULT_UPCOMING_MAT_COUNT
    /**
     * An unset or unparsable value falls back to DEFAULT_UPCOMING_GROWTH_ALLOWANCE_TENTHS.
     * Negative numbers are clamped to 0.
     */
    private val configuredInitialGrowthAllowanceTenths =
        System.getenv("PRIVELOR_INITIAL_MAT_GROWTH_TENTHS")?.trim()?.toIntOrNull()
            ?.coerceAtLeast(0)
            ?: DEFAULT_UPCOMING_GROWTH_ALLOWANCE_TENTHS
    @Suppress("VariableMinLength")
    private val officialsAuthLock = Any()
    // Recent failed officials sign-in times, keyed by client.
    private val officialsAuthFailures = LinkedHashMap<String, ArrayDeque<Long>>()

    // This device's persistent identity.
    private val deviceKeyPair = KeyPairMaterial.persistentIdentity("android-local-venue", storageDirectory)
    @Volatile private var authorityKeyPair: KeyPairMaterial? = null
    @Volatile private var replicaAppliedVersion = 0L
    /**
     * Reading this before it is first assigned throws UninitializedPropertyAccessException.
     */
    @Volatile private lateinit var role: VenueServerRole
    @Volatile private var replicatedFromOrigin: String? = null
    @Volatile internal var signedProjection: String? = null
    @Volatile internal var signedProjectionBytes: ByteArray? = null
    @Volatile private var signedProjectionSha256: String? = null
    @Volatile internal var signedProjectionEtag: String? = null
    @Volatile internal var body: JsonObject? = null
    private var archivedGeneratedTournamentId: String? = null
    @Volatile private var actualBoundPort = port
    private var tlsCertificateDer: ByteArray? = null

    /**
     * Wall-clock time at the moment nanoTime() would read zero. Adding nanoTime()/1,000,000 to it
     * gives a wall-clock estimate that later system clock changes cannot move. For example, if
     * currentTimeMillis is 1,000,000 and nanoTime()/1e6 is 400, the epoch is 999,600, and a later
     * monotonic reading of 1,400 ms maps to 1,001,000.
     */
    private val venueEpochMs = System.currentTimeMillis() - (System.nanoTime() / 1_000_000L)
    private val venueMonotonicNs = System.nanoTime()
    internal val running = AtomicBoolean(false)
    private var tlsLanIp: String? = null
    @Suppress("VariableMinLength")
    private val tlsLock = Any()
    private val executor = Executors.newCachedThreadPool()
    /**
     * A single thread runs publication tasks one at a time, in the order they were submitted.
     */
    private val publications = Executors.newSingleThreadExecutor()
    // Dedicated daemon worker for Nostr relay I/O.
    private val nostrExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "privelor-nostr").apply { isDaemon = true }
    }
    private val publicationRunning = AtomicBoolean(false)
    private val publicationDirty = AtomicBoolean(false)
    private val lastNostrRelayPublishMs = AtomicLong(0L)
    private val lastNostrCreatedAtSec = AtomicLong(0L)
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    /**
     * Without this policy, a cancelled socket timer would stay in the work queue until its delay
     * expired. With it, cancellation removes the timer at once.
     */
    private val socketTimers = ScheduledThreadPoolExecutor(1).apply { removeOnCancelPolicy = true }
    private val clients = CopyOnWriteArrayList<Socket>()
    internal val sseClients = ConcurrentHashMap<Socket, ArrayBlockingQueue<String>>()
    // One channel per SSE subscriber.
    internal val sseQueues = ConcurrentHashMap.newKeySet<Channel<String>>()
    private val compactSseLock = Any()
    private var compactSseTournamentId: String? = null
    private var compactSseHeadSha256: String? = null
    private var compactSseInitPayloadJson: String? = null
    private val compactSseRing = ArrayDeque<CompactSseFrame>()
    internal val compactSseSignals =
        ConcurrentHashMap.newKeySet<Channel<Unit>>()
    internal val compactSseSocketClients =
        ConcurrentHashMap<Socket, ArrayBlockingQueue<Unit>>()
    internal val votes = linkedMapOf<String, String>()
    private val selfRegistrationsFile = storageDirectory.resolve("self-registrations.json")
    private val selfRegistrations = linkedMapOf<String, JsonObject>()
    private val selfRegistrationDispositions = linkedMapOf<String, JsonObject>()
    private val certificates = linkedMapOf<String, DelegatedCertificate>()
    private val certificateRoots = linkedMapOf<String, ByteArray>()
    private val verifiers = mutableMapOf<Int, StreamVerifier>()
    private val verifierRoots = mutableMapOf<Int, ByteArray>()
    private val engines = mutableMapOf<String, NfhsMatchEngine>()
    private val engineClockSync = mutableMapOf<String, EngineClockSync>()
    private val boutClockTrackers = mutableMapOf<String, BoutClockInterpolator>()
    private val events = mutableListOf<SignedEvent>()
    private val eventWireCache = mutableListOf<CborValue>()
    private val streamEvents = mutableMapOf<String, TreeMap<Long, SignedEvent>>()
    internal val backupKeys = linkedSetOf<String>()
    private var controlHead: ByteArray? = null
    private var durableRole: VenueServerRole? = null
    private val pendingTapRequests = ConcurrentLinkedQueue<PendingTapRequest>()
    private val gameTelemetry = linkedMapOf<String, Pair<Long, CborValue>>()
    private val registry: VenuePeerRegistry = VenuePeerRegistry.durableAtRoot(storageDirectory, deviceKeyPair)
    internal val broker: VenueRoomBroker = VenueRoomBroker { System.currentTimeMillis() }
    @Volatile private var peerTournament: String? = null
    @Volatile private var peerRoot: String? = null
    @Volatile private var peerGrant: String? = null
    @Volatile private var pinnedPrimary: ByteArray? = null
    private var durableState: CborValue? = null
    private var lastCompactPackets: Map<String, ByteArray> = emptyMap()
    private var lastCompactRawPackets: Map<String, ByteArray> = emptyMap()
    private var compactPublicationError: String? = null
    private var compactProjection: String? = null
    private var compactPacketCache: Map<String, VenueBracketPacket> = emptyMap()

    companion object {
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

        private val DEFAULT_PUBLIC_NOSTR_RELAYS = listOf(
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
    }
}
