package org.privelor.app.matside

import java.security.MessageDigest
import javax.net.ssl.SSLServerSocket
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.rules.RulesBundle
import org.privelor.feature.p2p.VenuePeerRegistry

class AndroidLocalVenueServer(
    tlsPort: Int,
    private val rulesVersion: String,
    private val officialsPassword: String,
) : AutoCloseable {
    private val httpsPort: Int = tlsPort

    /** Guards [officialsAuthFailures]. */
    private val officialsAuthLock = Any()
    private val officialsAuthFailures = LinkedHashMap<String, ArrayDeque<Long>>()

    val deviceKeyPair: KeyPairMaterial = DomainCrypto.generateKeyPair()
    /**
     * Until replaced, the publisher key is the device's own key.
     */
    @Volatile var authorityKeyPair: KeyPairMaterial = deviceKeyPair
        private set
    private val venueEpochMs = System.currentTimeMillis()
    private val venueMonotonicNs = System.nanoTime()
    @Volatile private var replica: VenueQuorum? = null
    @Volatile private var replicaAppliedVersion = 0L
    @Volatile var replicatedFromOrigin: String? = null
        private set

    @Volatile private var sslServerSocket: SSLServerSocket? = null

    /** Signed read projection. */
    @Volatile internal var signedProjection: String? = null
    /** UTF-8 bytes of [signedProjection]. */
    @Volatile internal var signedProjectionBytes: ByteArray? = null
    @Volatile private var signedProjectionSha256: String? = null
    @Volatile internal var signedProjectionEtag: String? = null

    /** When set, the server reports itself as BACKUP. */
    @Volatile var mirrorReadOnly: Boolean = false

    /**
     * Every body-derived getter throws until this is assigned.
     */
    @Volatile internal lateinit var body: JsonObject

    var archivedGeneratedTournamentId: String? = null
        private set

    var tlsCertificateDer: ByteArray? = null
        private set

    /** Bound port. */
    @Volatile private var actualBoundPort: Int = 0
    val boundPort: Int get() = actualBoundPort

    /** Bound HTTPS port, or the configured one when no TLS socket is open. */
    val boundHttpsPort: Int get() = sslServerSocket?.localPort ?: httpsPort

    internal val backupKeys: MutableSet<String> = mutableSetOf()

    val registry = VenuePeerRegistry()

    @Volatile private var peerTournament: String? = null
    @Volatile private var peerRoot: String? = null
    @Volatile private var peerGrant: String? = null
    @Volatile private var peerMat: Int = 0
    @Volatile private var peerCertificate: DelegatedCertificate? = null
    @Volatile private var pinnedPrimary: ByteArray? = null

    /** Rules version from the body, or [rulesVersion] when the body has none. */
    val activeRulesVersion: String get() {
        val fromBody = body.string("rules_version")
        return if (fromBody.isNotBlank()) fromBody else rulesVersion
    }
    private val rules: RulesBundle get() = RulesBundle.forRulesetId(activeRulesVersion)

    val tournamentId: String get() = body.string("tournament_id")

    val tournamentName: String get() = body.string("tournament_name")

    val snapshotEpoch: Long get() = body.long_("snapshot_epoch")

    val controlSequenceHead: Long get() = body.long_("control_sequence_head")

    /** Get active mat number from first bout */
    val activeMatNumber: Int get() {
        val bouts = body.array("bouts")
        // Yields 0 when there are no bouts or the first bout has no mat assigned.
        return bouts.firstOrNull()?.jsonObject?.long_("assigned_mat_id")?.toInt() ?: 0
    }

    /** Publisher ed25519 public key hex */
    val publisherPubkeyHex: String get() = DomainCrypto.toHex(authorityKeyPair.publicKey)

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
            val cutoff = nowMs - 60_000L
            officialsAuthFailures[clientKey]?.let { q ->
                while (q.isNotEmpty() && q.first() < cutoff) q.removeFirst()
                // Removing emptied queues keeps the map size equal to the number of clients with
                // recent failures.
                if (q.isEmpty()) officialsAuthFailures.remove(clientKey)
            }
            val q = officialsAuthFailures[clientKey]
            // Non-blank attempts are refused after 10 failures within the last minute.
            if (provided.isNotEmpty() && (q?.size ?: 0) >= 10) {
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

    /** Current role. Derived from the quorum while one is installed
     *  (PRIMARY only when writable AND the applied version matches),
     *  else the server's own role. */
    @Volatile var role: VenueServerRole = VenueServerRole.PRIMARY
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

    /** Role name as reported on the wire; a read-only mirror reports BACKUP. */
    internal val effectiveRoleName: String
        get() = if (mirrorReadOnly) "BACKUP" else role.name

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

    val pinnedPrimaryHex: String
        get() = pinnedPrimary?.let { DomainCrypto.toHex(it) }.orEmpty()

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
}
