/*
 * The application object holds the device key pair, the current matside session, one single-thread
 * worker and a main-thread handler, and runs the mat join and mat rejoin flows. Both flows
 * snapshot `generation` when they start. They do their network provisioning off the main thread,
 * then post the outcome to the main looper, where it is dropped if `generation` has changed. A
 * join requests a mat grant and may retry through the venue's join bootstrap. It then reconciles
 * the assignment monitor, chooses a local journal and match to resume, activates the tournament,
 * stores the venue choice in preferences and starts a sync. A failed join may restore a cached mat
 * directory instead.
 */
package org.privelor.app.matside

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.PinnedVenueTls
import org.privelor.core.rules.MatsideOperatingMode

class AndroidMatsideApplication : Application() {
    /**
     * Compared against the value captured when an operation began; a mismatch means the posted
     * result belongs to an older operation and is ignored.
     */
    @Volatile private var generation = 0L
    private lateinit var device: KeyPairMaterial
    /**
     * Held while reading a mat's pushed queue file, so the pending count is taken under the same
     * lock as other queue access.
     */
    private val queueLock = Any()
    /**
     * `lateinit`: callers check `hasSession` before reading it, as both flows here do.
     */
    lateinit var session: MatsideApplication
        private set
    /**
     * Only one task runs at a time, so rejoin provisioning requests queued here never overlap.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var syncStatus = "Not connected"
    @Volatile private var activeMatBaseKey = ""
    @Volatile private var activeMatJournalId = ""
    @Volatile private var activeProvisionState: TournamentProvision? = null
    @Volatile private var assignmentMonitor: MatAssignmentMonitor? = null

    /**
     * Does its network steps on the calling thread and delivers exactly one `completed` call on
     * the main thread, with null for success or an error text, unless the generation changed
     * first, in which case `completed` is never called.
     */
    private fun joinTournamentTask(
        initialConnection: TournamentConnection,
        rootBytes: ByteArray,
        rootHex: String,
        initialEndpoint: String,
        initialTournamentId: String,
        matNumber: Int,
        forceTakeover: Boolean,
        operationGeneration: Long,
        completed: (String?) -> Unit,
    ) {
        // These three are reassigned if the bootstrap fallback succeeds; later steps read the
        // reassigned values.
        var connection = initialConnection
        var joinEndpoint = initialEndpoint
        var joinTournamentId = initialTournamentId
        // When `forceTakeover` is false the list is empty, so the provision request carries no
        // extra field.
        val forceTakeoverBody = if (forceTakeover) listOf("force_takeover" to CborValue.makeBool(true)) else emptyList()
        // Any throw from the request, envelope check, decode or certificate check becomes a
        // failure rather than escaping.
        var provisionResult = runCatching {
            val bytes = connection.request("provision", joinTournamentId, matNumber, forceTakeoverBody)
            val value = connection.verifyEnvelope(bytes)
            val provision = TournamentProvision.decode(value, rootBytes, device)
            DelegatedCertificate.verify(provision.certificate, rootBytes, System.currentTimeMillis(), false).getOrThrow()
            bytes to provision
        }
        val firstError = provisionResult.exceptionOrNull()
        // The fallback runs only after a failure whose message lacks `MAT_OCCUPIED`; an occupied
        // mat keeps its original error.
        if (provisionResult.isFailure && firstError?.message?.contains("MAT_OCCUPIED") != true) {
            // Fall back to the venue's join bootstrap, which may name a different endpoint or tournament.
            runCatching {
                val bootstrapUrl = AndroidLocalVenueServer.resolveOriginFromEndpoint(joinEndpoint) + "/api/privelor-join-bootstrap?mat=$matNumber"
                val http = (URI(bootstrapUrl).toURL().openConnection() as HttpURLConnection).apply {
                    // The pinned socket factory is applied only to HTTPS when the root key is
                    // exactly 32 bytes; plain HTTP connections are left unchanged.
                    if (this is HttpsURLConnection && rootBytes.size == 32) sslSocketFactory = PinnedVenueTls(rootBytes).socketFactory
                    connectTimeout = 3_000
                    readTimeout = 3_000
                }
                // Every null branch leaves `provisionResult` holding the first failure.
                if (http.responseCode != 200) {
                    null
                } else {
                    // Pulls the first `joinQrUri` string value out of the JSON body with a regex;
                    // a missing field yields an empty string, which then fails the scheme check.
                    val uri = http.inputStream.reader(Charsets.UTF_8).buffered().use { it.readText() }
                        .let { Regex("\"joinQrUri\"\\s*:\\s*\"([^\"]+)\"").find(it)?.groupValues?.get(1).orEmpty() }
                    if (!uri.startsWith("privelor://")) {
                        null
                    } else {
                        val bootstrap = TournamentQrBootstrap.parseAndVerify(uri)
                        // The bootstrap must name the same root key, compared as hex ignoring
                        // case, so the fallback cannot move the join to a different trust root.
                        if (!bootstrap.rootPublicKeyHex.equals(rootHex, true)) {
                            null
                        } else {
                            // Updated before the retried request, so if that request fails, the
                            // cached-mat lookup in the catch block uses the bootstrap tournament.
                            joinTournamentId = bootstrap.tournamentId
                            joinEndpoint = bootstrap.endpoint
                            connection = TournamentConnection(joinEndpoint, rootBytes, device, localVenueServer.registry)
                            val bytes = connection.request("provision", joinTournamentId, matNumber, forceTakeoverBody)
                            val value = connection.verifyEnvelope(bytes)
                            val provision = TournamentProvision.decode(value, rootBytes, device)
                            DelegatedCertificate.verify(provision.certificate, rootBytes, System.currentTimeMillis(), false).getOrThrow()
                            bytes to provision
                        }
                    }
                }
            }.getOrNull()?.let { provisionResult = Result.success(it) }
        }
        var providedMonitor: MatAssignmentMonitor? = null
        // Runs only on success; a throw here, such as the pause errors, turns the result into a
        // failure.
        provisionResult = provisionResult.mapCatching { (bytes, provision) ->
            val baseKey = matBaseKey(provision.tournamentId, provision.matNumber, connection.rootPublicKey)
            val journalId = activeJournalIdForMat(baseKey)
            if (isMatPaused(baseKey, journalId)) error("Uploads paused. Select Rejoin Mat.")
            val joinOrigin = AndroidLocalVenueServer.resolveOriginFromEndpoint(connection.endpoint)
            // An existing monitor is reused only if it matches the new grant and the same origin,
            // ignoring case; otherwise a fresh one reports changes to `handleMonitorChange`.
            val monitor = assignmentMonitor
                ?.takeIf { it.matchesGrant(provision) && it.origin.equals(joinOrigin, true) }
                ?: MatAssignmentMonitor(
                    provision.certificate,
                    joinOrigin,
                    connection.rootPublicKey,
                    { changed, source -> handleMonitorChange(changed, source) },
                    MatAssignmentStatus.ACTIVE,
                )
            // The snapshot is read only when the provision carries a queue.
            if (provision.queue.isNotEmpty()) monitor.readSnapshot(postEvents = true)
            // Rechecked after the snapshot read, so the pause state is tested again once that call
            // has returned.
            if (isMatPaused(baseKey, journalId)) error("Uploads paused. Select Rejoin Mat.")
            providedMonitor = monitor
            // Seed events from the previous active provision are merged with the new ones before
            // bout lifecycles are applied.
            bytes to monitor.applyBoutLifecycles(ScorekeeperSyncPolicy.mergeProvisionSeedEvents(activeProvisionState, provision))
        }
        main.post {
            // A stale result returns here without touching state or calling `completed`.
            if (generation != operationGeneration) return@post
            try {
                val (bytes, initialProvision) = provisionResult.getOrThrow()
                val baseKey = matBaseKey(initialProvision.tournamentId, initialProvision.matNumber, connection.rootPublicKey)
                val journalId = activeJournalIdForMat(baseKey)
                val directory = storageFolderForMat(baseKey, journalId)
                val destination = File(filesDir, "matches/$directory")
                val provision = applyPushedQueueOrder(destination, initialProvision)
                // Reuse the local journal only if it matches the current authority and the venue's stream head.
                val candidateJournal = destination.takeIf { it.exists() }?.let {
                    runCatching {
                        val openedCandidate = openTournament(it)
                        val authorityCurrent = openedCandidate.journal.committedEvents().all { candidateEvent ->
                            candidateEvent.authorityEpoch == provision.certificate.authorityGeneration
                        }
                        val headHash = openedCandidate.journal.hashAtSequence(provision.streamHeadSequence)
                        val provisionHead = provision.streamHeadSequence == 0L || headHash?.contentEquals(provision.streamHeadHash) == true
                        openedCandidate.journal.takeIf { authorityCurrent && provisionHead }
                    }.getOrNull()
                }
                // The current match is resumed only when the live session is tournament mode on
                // this same tournament and mat.
                val activeMatchId = if (
                    hasSession &&
                    session.operatingMode == MatsideOperatingMode.TOURNAMENT &&
                    session.tournamentId == provision.tournamentId &&
                    session.matNumber == provision.matNumber
                ) session.activeMatchId else null
                val bootId = currentBootId()
                val monotonicNow = SystemClock.elapsedRealtimeNanos()
                val matchId = ScorekeeperSyncPolicy.selectInitialMatchId(
                    provision = provision,
                    resumeMatchId = activeMatchId,
                    wifiValidated = true,
                    localJournal = candidateJournal,
                    currentBootId = bootId,
                    monotonicNowNanos = monotonicNow,
                )
                // Activation comes before the monitor starts, and the monitor from the worker step
                // is handed over instead of being rebuilt.
                activateTournament(connection, bytes, provision, matchId, journalId = journalId)
                startAssignmentMonitor(provision, connection.endpoint, connection.rootPublicKey, MatAssignmentStatus.ACTIVE, providedMonitor)
                // `commit()` writes synchronously and returns false on failure; the resulting
                // `IllegalStateException` lands in the catch block below.
                if (!preferences.edit()
                    .putString("venue_url", joinEndpoint)
                    .putString("venue_root", rootHex)
                    .putString("tournament_id", joinTournamentId)
                    .putInt("mat_number", matNumber)
                    .commit()) {
                    error("Check failed.")
                }
                syncStatus = connectedStatusLabel(provision, matchId)
                syncNow(false)
                completed(null)
            } catch (cause: Exception) {
                // The stored value under this key is a directory name under `matches/`.
                val baseKey = "saved_tournament_${matBaseKey(joinTournamentId, matNumber, rootBytes)}"
                val pauseReason = cause.message?.contains("Uploads paused") == true
                val cached = preferences.getString(baseKey, null)
                    .takeIf { !forceTakeover && !pauseReason && !(cause.message?.contains("MAT_OCCUPIED") == true) }
                    ?.let { restorableDirectory ->
                        runCatching {
                            val directory = File(filesDir, "matches/$restorableDirectory")
                            val meta = readMeta(directory)
                            require(meta.bytes("root").contentEquals(rootBytes)) { "Cached venue root differs" }
                            // When the venue endpoint moved, the session metadata is rewritten
                            // with only the endpoint entry replaced, encoded deterministically
                            // with a 4 MiB limit. A non-map meta throws inside `runCatching`, so
                            // no cache is used.
                            if (meta.text("endpoint") != connection.endpoint) writeAtomic(
                                File(directory, "tournament-session.cbor"),
                                DeterministicCbor.encode(CborValue.makeMap((meta as CborValue.MapValue).entries.filter { it.first != "endpoint" } + ("endpoint" to CborValue.makeText(connection.endpoint))), 4 * 1024 * 1024).getOrThrow(),
                            )
                            restorableDirectory to openTournament(directory)
                        }.getOrNull()
                    }
                if (cached != null) {
                    activate(MatsideOperatingMode.TOURNAMENT, cached.first, cached.second)
                    if (!preferences.edit()
                        .putString("venue_url", joinEndpoint)
                        .putString("venue_root", rootHex)
                        .putString("tournament_id", joinTournamentId)
                        .putInt("mat_number", matNumber)
                        .commit()) {
                        error("Check failed.")
                    }
                    syncStatus = "Cached mat restored · reconnecting"
                    // Forces a fresh provision, because the restored state came from disk rather
                    // than from the venue.
                    syncNow(forceProvisionRefresh = true)
                    completed(null)
                } else {
                    // Pause messages are shown as they are; any other error gets the `Join
                    // failed:` prefix.
                    syncStatus = if (pauseReason) cause.message ?: "Uploads paused. Select Rejoin Mat." else "Join failed: ${cause.message}"
                    completed(syncStatus)
                }
            }
        }
    }

    /**
     * Reports the result through `callback`: on the caller thread for guard or metadata failures,
     * on the main thread after the venue round trip otherwise.
     */
    fun prepareMatRejoin(callback: (Result<MatRejoinReview>) -> Unit) {
        if (!hasSession || session.operatingMode != MatsideOperatingMode.TOURNAMENT || !uploadsPaused) {
            callback(Result.failure(IllegalStateException("This mat has no paused uploads.")))
            return
        }
        // These values are captured on the caller thread before the worker runs, so the review
        // describes the session as it was when requested.
        val activeSession = session
        val operationGeneration = generation
        val baseKey = activeMatBaseKey
        val journalId = activeMatJournalId
        val directory = activeSession.journalDirectory.toFile()
        val trustedHead = activeSession.journal.headSequence()
        val queuedEvents = synchronized(queueLock) { readPushedQueue(directory).pending.size }
        runCatching { readMeta(directory) }.fold(
            {
                val connection = connection(it)
                worker.execute {
                    runCatching {
                        // Unlike a join, no force-takeover field is sent; this request only
                        // inspects the grant.
                        val bytes = connection.request("provision", activeSession.tournamentId, activeSession.matNumber)
                        val provision = TournamentProvision.decode(connection.verifyEnvelope(bytes), connection.rootPublicKey, device)
                        DelegatedCertificate.verify(provision.certificate, connection.rootPublicKey, System.currentTimeMillis(), false).getOrThrow()
                        // The grant must be venue-issued and must name the same tournament and
                        // mat; anything else fails the review.
                        require(!provision.certificate.tournamentId.isLocalLedger) { "The venue is offline or no longer issuing this mat grant." }
                        require(provision.certificate.tournamentId == activeSession.tournamentId && provision.certificate.matNumber == activeSession.matNumber) { "The venue redirected the restore request." }
                        MatRejoinReview(
                            provision.tournamentName,
                            provision.matLabel,
                            provision.persistedLeaseDeviceName,
                            provision.certificate.deviceName,
                            queuedEvents,
                            trustedHead,
                        )
                    }.also { result -> main.post { if (generation == operationGeneration) callback(result) } }
                }
            },
            { callback(Result.failure(it)) },
        )
    }

}
