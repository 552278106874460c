package org.privelor.app.matside

import android.app.Application
import android.os.SystemClock
import android.util.AtomicFile
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.PinnedVenueTls
import org.privelor.core.rules.MatsideOperatingMode
import org.privelor.core.rules.PublicAllMatsScoreboardViewModel
import org.privelor.core.rules.RulesBundle

/**
 * Holds the device key, the open scoring session, the local venue server and a verified copy of a
 * remote signed projection; it builds sessions from local or tournament directories and picks
 * which source feeds the all-mats scoreboard.
 */
class AndroidMatsideApplication : Application() {
    /**
     * Remote projection polls run here, one at a time, off the caller's thread.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set by compareAndSet before a poll is queued and cleared in its finally block, so at most
     * one poll is in flight and extra requests are dropped rather than queued.
     */
    private val remoteProjectionPolling = AtomicBoolean(false)
    /**
     * The same map is passed into every parse of the remote projection, so clock state survives
     * between calls.
     */
    private val remoteClockTrackers =
        ConcurrentHashMap<String, AndroidLocalVenueServer.BoutClockInterpolator>()
    private var session: MatsideApplication? = null
    /**
     * Read by openLocal, connection and openTournament, so it must be assigned before any of them
     * runs, or Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var device: KeyPairMaterial
    private var localVenueServer: AndroidLocalVenueServer? = null

    /**
     * Volatile so the last poll time written by one caller thread is seen by the throttle check on
     * another.
     */
    @Volatile
    private var lastRemoteProjectionPollMs: Long = 0L

    private fun openLocal(
        mode: MatsideOperatingMode,
        identity: String,
        directory: File,
        matRulesetId: String,
    ): MatsideApplication {
        // Keep each local mat's rules stable across restarts.
        val rulesetFile = File(directory, "practice-ruleset.txt")
        // A saved ruleset id takes precedence over the argument: if the file holds "X" and the
        // caller passes "Y", the mat keeps "X". An unreadable or blank file falls back to the
        // argument.
        val resolvedRulesetId =
            if (rulesetFile.isFile) {
                runCatching { rulesetFile.readText(Charsets.UTF_8).trim() }.getOrNull()
                    ?.takeIf { it.isNotBlank() } ?: matRulesetId
            } else {
                // On first open the id is saved; a failed write is swallowed, so the mat still
                // opens with the argument and the next open tries to save it again.
                runCatching {
                    writeAtomic(rulesetFile, matRulesetId.toByteArray(Charsets.UTF_8))
                }
                matRulesetId
            }
        // recover() runs on the new session before it is handed back.
        return MatsideApplication(
            root = directory.toPath(),
            tournamentId = "PRIVELOR-LOCAL-PRACTICE",
            matchId = identity,
            rules = RulesBundle.forRulesetId(resolvedRulesetId),
            bootNonce = currentBootId(),
            bootMonotonicNs = SystemClock.elapsedRealtimeNanos(),
            privateKey = device,
            mode = mode,
        ).recover()
    }

    /**
     * Reads the session metadata through AtomicFile and decodes it with a 4 * 1024 * 1024 =
     * 4,194,304-byte limit; getOrThrow turns a decode failure into an exception.
     */
    @Throws(IOException::class)
    private fun readMeta(directory: File) =
        DeterministicCbor.decode(
            AtomicFile(File(directory, "tournament-session.cbor")).readFully(),
            4 * 1024 * 1024,
        ).getOrThrow()

    /**
     * A new connection is built on each call from the metadata's endpoint and root, the device key
     * and the local server's registry.
     */
    private fun connection(meta: org.privelor.core.protocol.CborValue) =
        TournamentConnection(
            text(meta, "endpoint"),
            bytes(meta, "root"),
            device,
            getLocalVenueServer().registry,
        )

    private fun openTournament(directory: File): MatsideApplication {
        val meta = readMeta(directory)
        // The base assignment comes from the metadata's signed provision; a verification or decode
        // failure here escapes openTournament.
        var provision =
            TournamentProvision.decode(
                connection(meta).verifyEnvelope(bytes(meta, "provision")),
                bytes(meta, "root"),
                device,
            )
        // Prefer the latest signed queue when one is cached.
        val latestProvisionFile =
            File(directory, "latest-provision.cbor").takeIf { it.exists() }
        if (latestProvisionFile != null) {
            // A cached queue replaces the base only if its rules hash matches and its revision is
            // not lower; for example base revision 5 and cached revision 3 fails the require, and
            // the base is kept.
            runCatching {
                val latestProvision =
                    TournamentProvision.decode(
                        connection(meta).verifyEnvelope(latestProvisionFile.readBytes()),
                        bytes(meta, "root"),
                        device,
                    )
                require(
                    latestProvision.rules.rulesHash().contentEquals(provision.rules.rulesHash()) &&
                            latestProvision.revision >= provision.revision,
                )
                ScorekeeperSyncPolicy.mergeProvisionSeedEvents(provision, latestProvision)
            }
                .onFailure { error ->
                    Log.w("PriveLor", "Rejected cached queue update; retaining original signed assignment", error)
                    // Any failure moves the cached file to rejected-provision.cbor, overwriting an
                    // earlier one, so it is not retried on the next open.
                    Files.move(
                        latestProvisionFile.toPath(),
                        File(directory, "rejected-provision.cbor").toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }
                .onSuccess { provision = it }
        }
        // Pushed queue order is applied after the cache decision, so it acts on whichever
        // provision survived.
        provision = applyPushedQueueOrder(directory, provision)
        var matchId = text(meta, "match_id")
        // The stored match id is kept only when it is the mat's idle id or still in the queue;
        // otherwise the first eligible bout is used, or the idle id when none is eligible.
        if (matchId != ScorekeeperSyncPolicy.idleMatMatchId(provision.matNumber) &&
            provision.queue.none { queueItem -> queueItem.matchId == matchId }
        ) {
            matchId =
                ScorekeeperSyncPolicy.eligibleBouts(provision, null, null).firstOrNull()?.matchId
                    ?: ScorekeeperSyncPolicy.idleMatMatchId(provision.matNumber)
        }
        val application = MatsideApplication(
            root = directory.toPath(),
            tournamentId = provision.tournamentId,
            matId = provision.matNumber,
            matchId = matchId,
            rules = provision.rules,
            bootNonce = currentBootId(),
            bootMonotonicNs = SystemClock.elapsedRealtimeNanos(),
            privateKey = device,
            mode = MatsideOperatingMode.TOURNAMENT,
            tournamentProvision = provision,
            startFromNextEligibleBout = true,
        ).recover()
        // Upcoming bouts are refreshed from the provision queue only after recovery has rebuilt
        // the session.
        application.refreshUpcomingFromJournal(provision.queue)
        return application
    }

    /**
     * Both callers wrap this in runCatching, so failures here never stop them.
     */
    private fun writeAtomic(
        file: File,
        bytes: ByteArray,
    ) {
        // Creates missing parent directories so startWrite has somewhere to write.
        file.parentFile?.mkdirs()
        val atomicFile = AtomicFile(file)
        val stream = atomicFile.startWrite()
        try {
            stream.write(bytes)
            atomicFile.finishWrite(stream)
        } catch (error: Exception) {
            // failWrite discards the partial write, leaving any previous file contents in place,
            // and the error is rethrown.
            atomicFile.failWrite(stream)
            throw error
        }
    }

    /**
     * Returns only the in-memory copy; loading from disk happens in
     * currentAllMatsScoreboardViewModel.
     */
    fun currentCachedRemoteProjectionJson(): String = cachedRemoteProjectionJson

    /**
     * Written from the worker thread and read by callers, hence volatile; an empty string means
     * nothing is cached.
     */
    @Volatile
    private var cachedRemoteProjectionJson: String = ""

    fun acceptVerifiedRemoteProjection(
        projectionJson: String,
        expectedRoot: ByteArray? = null,
    ): Boolean {
        // Blank input or a failed signature check leaves the cache unchanged and returns false.
        if (projectionJson.isBlank()) return false
        if (!AndroidLocalVenueServer.verifySignedPublicProjectionJson(projectionJson, expectedRoot)) {
            return false
        }
        // Memory is updated before the disk copy, and a failed disk write still returns true.
        cachedRemoteProjectionJson = projectionJson
        runCatching {
            val file = File(filesDir, "cached-remote-projection.json")
            writeAtomic(file, projectionJson.toByteArray(Charsets.UTF_8))
        }
        return true
    }

    fun isPointingToRemoteVenue(): Boolean {
        val rawUrl = getVenueUrl().trim()
        if (rawUrl.isBlank()) return false
        if (localVenueServer == null) {
            return true
        }
        val configuredRoot = getVenueRoot().trim()
        if (configuredRoot.isNotBlank() &&
            configuredRoot.equals(getLocalVenueServer().publisherPubkeyHex, ignoreCase = true)
        ) {
            return false
        }
        val localPort = getLocalVenueServer().boundPort
        if (localPort > 0 &&
            (
                rawUrl.contains("127.0.0.1:$localPort") ||
                    rawUrl.contains("localhost:$localPort")
            )
        ) {
            return false
        }
        if (rawUrl.startsWith(getLocalVenueServer().lanOriginUrl())) {
            return false
        }
        return true
    }

    fun refreshRemoteLiveProjectionIfNeeded(force: Boolean = false) {
        if (!isPointingToRemoteVenue()) return
        val now = SystemClock.elapsedRealtime()
        // Non-forced calls within 450 ms are skipped: last poll at 10,000 ms and now 10,300 skips,
        // while 10,450 proceeds.
        if (!force && now - lastRemoteProjectionPollMs < 450L) return
        if (!remoteProjectionPolling.compareAndSet(false, true)) return
        // The timestamp is set before the network call, so a slow poll still throttles the calls
        // that follow it.
        lastRemoteProjectionPollMs = now
        worker.execute {
            try {
                val baseUrl = AndroidLocalVenueServer.resolveOriginFromEndpoint(getVenueUrl())
                // The root is used only if it parses from hex to exactly 32 bytes; otherwise it is
                // null, so no pinned socket factory is installed and verification runs without an
                // expected root.
                val pinnedRoot =
                    runCatching {
                        DomainCrypto.fromHex(getVenueRoot().trim()).getOrThrow()
                    }.getOrNull()
                        ?.takeIf { it.size == 32 }
                val connection = URI("$baseUrl/api/privelor-live-projection").toURL().openConnection() as HttpURLConnection
                // Pinning is applied only to HTTPS connections when a valid root exists.
                if (connection is HttpsURLConnection && pinnedRoot != null) {
                    connection.sslSocketFactory = PinnedVenueTls(pinnedRoot).socketFactory
                }
                // 2.5 s connect and read timeouts bound how long the polling flag can stay set.
                connection.connectTimeout = 2500
                connection.readTimeout = 2500
                connection.requestMethod = "GET"
                if (connection.responseCode != 200) return@execute
                val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // The body replaces the cache only after its signature checks out against the
                // pinned root.
                if (AndroidLocalVenueServer.verifySignedPublicProjectionJson(body, pinnedRoot)) {
                    cachedRemoteProjectionJson = body
                    runCatching {
                        val file = File(filesDir, "cached-remote-projection.json")
                        writeAtomic(file, body.toByteArray(Charsets.UTF_8))
                    }
                }
            } catch (_: Exception) {
            } finally {
                // Runs on every path, including the non-200 early return and exceptions, so
                // polling can resume.
                remoteProjectionPolling.set(false)
            }
        }
    }

    /** Builds the all-mats scoreboard view model from the remote projection or the local venue server. */
    fun currentAllMatsScoreboardViewModel(
        nowMonotonicNs: Long = SystemClock.elapsedRealtimeNanos(),
    ): PublicAllMatsScoreboardViewModel {
        // Load the cached projection from disk when none is held in memory.
        if (cachedRemoteProjectionJson.isBlank()) {
            runCatching {
                val file = File(filesDir, "cached-remote-projection.json")
                if (file.isFile) {
                    val body = file.readText(Charsets.UTF_8)
                    // The disk copy is verified again before being put in memory, so a corrupt
                    // file leaves the cache empty.
                    if (AndroidLocalVenueServer.verifySignedPublicProjectionJson(body)) {
                        cachedRemoteProjectionJson = body
                    }
                }
            }
        }
        // The origin given to the parser is the resolved venue origin, unless it is blank or
        // loopback; then it is the local server's LAN origin, or "" when no server is held. An
        // exception falls back the same way.
        val possibleLocalOrigin =
            runCatching {
                val resolved = AndroidLocalVenueServer.resolveOriginFromEndpoint(getVenueUrl())
                if (resolved.isBlank() ||
                    resolved.contains("127.0.0.1") ||
                    resolved.contains("localhost")
                ) {
                    if (localVenueServer != null) getLocalVenueServer().lanOriginUrl() else ""
                } else {
                    resolved
                }
            }.getOrNull()
                ?: if (localVenueServer != null) getLocalVenueServer().lanOriginUrl() else ""

        // The refresh runs in the background, so this call parses the current cache; a newer
        // result affects only later calls. A remote model wins only with at least one active mat.
        if (isPointingToRemoteVenue()) {
            refreshRemoteLiveProjectionIfNeeded()
            val cached = cachedRemoteProjectionJson
            if (cached.isNotBlank()) {
                val model =
                    AndroidLocalVenueServer.parseProjectionToAllMatsViewModel(
                        cached,
                        nowMonotonicNs,
                        remoteClockTrackers,
                        possibleLocalOrigin,
                        getPublicPlayerWebBaseUrl(),
                    )
                if (model != null && model.activeMatCount > 0) {
                    return model
                }
            }
        }

        val local = getLocalVenueServer().liveAllMatsViewModel(
            nowMonotonicNs,
            if (session != null) getSession() else null,
        )
        // The local model wins only with active mats that are not all generated defaults;
        // otherwise the cached remote projection is tried even when the URL is not remote.
        if (local.activeMatCount > 0 && !getLocalVenueServer().hasOnlyGeneratedDefaultBouts()) {
            return local
        }
        val cached = cachedRemoteProjectionJson
        if (cached.isNotBlank()) {
            val remote =
                AndroidLocalVenueServer.parseProjectionToAllMatsViewModel(
                    cached,
                    nowMonotonicNs,
                    remoteClockTrackers,
                    possibleLocalOrigin,
                    getPublicPlayerWebBaseUrl(),
                )
            if (remote != null && remote.activeMatCount > 0) {
                return remote
            }
        }
        // Final fallback, returned even when it shows no active mats.
        return local
    }

}
