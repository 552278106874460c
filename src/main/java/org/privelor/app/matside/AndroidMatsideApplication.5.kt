/*
 * Runs the mat-side app as an Android Application that owns the current match session and a local
 * venue server, and moves the device between practice mode, hosting a tournament and joining one.
 * Slow server and network work runs on one single-thread executor, and each result is posted back
 * to the main looper before it touches the session, the sync status or a callback. Every mode
 * change first requires all clocks to be stopped, writes the chosen mode to preferences with
 * synchronous commits, and only then installs the new session. A generation counter is bumped
 * whenever the live connection is dropped, so a join that finishes after a later reset is thrown
 * away rather than installed.
 */
package org.privelor.app.matside

import android.app.Application
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.URISyntaxException
import java.util.UUID
import java.util.concurrent.Executors
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.rules.MatsideOperatingMode

class AndroidMatsideApplication : Application() {
    private lateinit var device: KeyPairMaterial
    /**
     * A single thread runs queued jobs one at a time in the order they were submitted, so an
     * import and the join it triggers never overlap.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Bumped by openModeSelection and applyQrBootstrap. joinTournament captures it before its
     * background work and compares it again on the main thread.
     */
    @Volatile private var generation = 0L
    /**
     * The connection that backs the current tournament session. It is closed before it is replaced
     * or cleared.
     */
    private var liveConnection: TournamentConnection? = null
    lateinit var session: MatsideApplication
        private set
    lateinit var localVenueServer: AndroidLocalVenueServer
        private set
    /**
     * Status text shown to the user. It is set from main-thread posts and from the mode-change
     * methods.
     */
    @Volatile private var syncStatus = "Not connected"
    @Volatile private var externalDriverActive = false

    fun promoteBackupServerToPrimary(callback: (String) -> Unit) {
        worker.execute {
            // runCatching turns a failed promotion into a result, so the exception reaches the
            // callback and does not escape the worker thread.
            runCatching { localVenueServer.promoteToPrimary(true) }.also { result ->
                main.post {
                    syncStatus = when {
                        result.isSuccess -> "Primary active. ${localVenueServer.votingDetails()}"
                        else -> "Promotion failed: ${result.exceptionOrNull()?.message}"
                    }
                    callback(syncStatus)
                }
            }
        }
    }

    fun importHostedTournament(projection: String, sourceRoot: String, mat: Int, callback: (String) -> Unit) {
        // Throws on the caller's thread before anything is queued, so an import never starts while
        // a clock is running.
        ensureClockStopped()
        worker.execute {
            runCatching { 
                // Bad hex in sourceRoot makes getOrThrow throw inside runCatching, and the caller
                // sees it as "Import failed" instead of an exception.
                localVenueServer.importTournamentProjection(projection, DomainCrypto.fromHex(sourceRoot.trim()).getOrThrow())
                // Registers this device's own key for the chosen mat on the local server before
                // the join below connects to it.
                localVenueServer.authorizeMat(mat, device.keyId, device.publicKey)
            }.also { result ->
                main.post {
                    // On success, the app joins its own server over loopback at the bound port,
                    // using the server's publisher key and tournament id, and passes the caller's
                    // callback through as finished.
                    result.fold(
                        { _ ->
                            joinTournament(
                                endpoint = "http://127.0.0.1:${localVenueServer.boundPort}/venue",
                                rootHex = localVenueServer.publisherPubkeyHex,
                                tournament = localVenueServer.tournamentId,
                                mat = mat,
                                finished = callback
                            )
                        },
                        { callback("Import failed: ${it.message}") }
                    )
                }
            }
        }
    }

    /**
     * Invalid hex throws straight to the caller here, because nothing catches it, unlike the
     * import path.
     */
    fun authorizeHostedMat(mat: Int, deviceKeyId: String, publicKeyHex: String): DelegatedCertificate =
        localVenueServer.authorizeMat(mat, deviceKeyId, DomainCrypto.fromHex(publicKeyHex.trim()).getOrThrow())

    fun authorizeHostedBackup(publicKeyHex: String) {
        localVenueServer.authorizeBackup(DomainCrypto.fromHex(publicKeyHex.trim()).getOrThrow())
    }

    /**
     * Does nothing before a session is installed. It checkpoints only when an active medical timer
     * exists and is running, and any checkpoint failure is swallowed.
     */
    fun checkpointActiveMedicalIfNeeded() {
        if (::session.isInitialized) {
            val active = session
            val timer = active.matchEngine.currentProjection().activeMedical
            if (timer != null && active.matchEngine.clockEngine().isRunning(timer))
                runCatching { active.controlSurface.checkpointMedicalClock(active.monotonicClockProviderNs()) }
        }
    }

    /**
     * Checkpoints the medical clock first, then throws "Stop all clocks first" at the first
     * running timer. Without a session it always passes.
     */
    private fun ensureClockStopped() {
        if (::session.isInitialized) {
            checkpointActiveMedicalIfNeeded()
            session.matchEngine.currentProjection().timers.forEach {
                check(!it.running) { "Stop all clocks first" }
            }
        }
    }

    private fun activate(mode: MatsideOperatingMode, storage: String, opened: MatsideApplication) {
        ensureClockStopped()
        // The folder id is stored both as "match" and as "saved_<MODE>", so each mode can reopen
        // its own folder later. check aborts before installSession if the commit fails.
        val success = preferences.edit().putBoolean("mode_selected", true).putString("operating_mode", mode.name)
            .putString("match", storage).putString("saved_${mode.name}", storage).commit()
        check(success)
        installSession(opened)
    }

    fun startPracticeMode(rulesetId: String = configuredPracticeRulesetId) {
        ensureClockStopped()
        stopAssignmentMonitor()
        // Read before the new ruleset id is committed, so a change of ruleset can be detected.
        val previousRules = configuredPracticeRulesetId
        val rulesSaved = preferences.edit().putString("practice_ruleset_id", rulesetId).commit()
        check(rulesSaved)
        val existing = preferences.getString("saved_PRACTICE", null)
        // An existing practice folder is reused only if the ruleset is unchanged. Switching from
        // ruleset A to B gives a fresh UUID, so A's match data is not opened under B.
        val storage = if (existing == null || previousRules != rulesetId) UUID.randomUUID().toString() else existing
        activate(
            MatsideOperatingMode.PRACTICE,
            storage,
            openLocal(MatsideOperatingMode.PRACTICE, storage, File(filesDir, "matches/$storage"), rulesetId)
        )
    }

    fun openModeSelection() {
        ensureClockStopped()
        stopAssignmentMonitor()
        ensureValidDefaultVenueConfig()
        check(preferences.edit().putBoolean("mode_selected", false).commit())
        // Bumping generation makes any join still in flight discard its result when it lands.
        liveConnection?.close(); liveConnection = null; generation++
    }

    fun updateConfiguredMatNumber(mat: Int) {
        // Out-of-range values are clamped: 0 is saved as 1 and 25 as 20.
        check(preferences.edit().putInt("mat_number", mat.coerceIn(1, 20)).commit())
    }

    @Throws(URISyntaxException::class)
    fun applyQrBootstrap(rawUri: String): TournamentQrBootstrap {
        ensureClockStopped()
        // Parsing comes before the edit, so if it throws, no preference is changed.
        val bootstrap = TournamentQrBootstrap.parseAndVerify(rawUri)
        val edit = preferences.edit()
            .putString("tournament_id", bootstrap.tournamentId)
            .putString("venue_url", bootstrap.endpoint)
            .putString("venue_root", bootstrap.rootPublicKeyHex)
            .putBoolean("mode_selected", false)
        // The saved mat number is overwritten only when the QR code assigns one.
        bootstrap.assignedMatNumber?.let { edit.putInt("mat_number", it) }
        check(edit.commit())
        liveConnection?.close(); liveConnection = null; generation++
        syncStatus = "QR verified: ${bootstrap.tournamentName}${bootstrap.assignedMatNumber?.let { " · Mat $it" } ?: ""}"
        return bootstrap
    }

    fun joinTournament(
        endpoint: String,
        rootHex: String,
        tournament: String,
        mat: Int,
        finished: (String) -> Unit,
    ) = joinTournament(endpoint, rootHex, tournament, mat, false, finished)

    /**
     * Resolves the endpoint, root and tournament, resumes a paused local mat if one matches, and
     * otherwise joins the venue in the background.
     */
    fun joinTournament(
        endpoint: String,
        rootHex: String,
        tournament: String,
        mat: Int,
        forceTakeover: Boolean,
        finished: (String) -> Unit,
    ) {
        ensureClockStopped()
        // Falls back to 8480 while the local server is not yet initialized.
        val port = if (::localVenueServer.isInitialized) localVenueServer.boundPort else 8480
        var activeEndpoint = endpoint.trim()
        var activeRoot = rootHex.trim()
        var tt = tournament.trim()
        
        val endpointAmbiguous = (activeEndpoint.contains("127.0.0.1") || activeEndpoint.contains("localhost")) && !activeEndpoint.contains(":$port")
        
        // When the endpoint is ambiguous, all three values are taken from the stored venue config
        // together, so they stay consistent with each other.
        if (!externalDriverActive && (activeEndpoint.isBlank() || activeRoot.isBlank() || tt.isBlank() || endpointAmbiguous)) {
            ensureValidDefaultVenueConfig()
            if (activeEndpoint.isBlank() || endpointAmbiguous) {
                activeEndpoint = venueUrl.trim()
            }
            if (activeRoot.isBlank() || endpointAmbiguous) {
                activeRoot = venueRoot.trim()
            }
            if (tt.isBlank() || endpointAmbiguous) {
                tt = configuredTournamentId.trim()
            }
        }
        
        // Joining this device's own primary venue server: make sure the mat has a bout
        // and fill in the hosted tournament and publisher key where needed.
        if (::localVenueServer.isInitialized && (activeEndpoint.contains("127.0.0.1:$port") || activeEndpoint.contains("localhost:$port") || activeEndpoint.startsWith(localVenueServer.lanOriginUrl()))) {
            // Only a primary server fills in values. In any other role the values fall through as
            // given.
            if (localVenueServer.role == VenueServerRole.PRIMARY) {
                localVenueServer.ensureMatHasReadyBout(mat)
                // A blank id is replaced, and so is an "PRIVELOR-VENUE-" id that names a different
                // hosted tournament.
                if (tt.isBlank() || (tt.startsWith("PRIVELOR-VENUE-") && tt != localVenueServer.tournamentId)) {
                    tt = localVenueServer.tournamentId
                }
                if (activeRoot.isBlank()) {
                    activeRoot = localVenueServer.publisherPubkeyHex
                }
            }
        }

        require(tt.isNotBlank() && mat in 1..20) { "Enter a tournament ID and select a mat (1–20)" }
        // Exactly 64 hex characters, which is a 32-byte key once decoded below.
        require(activeRoot.matches(Regex("[0-9a-fA-F]{64}"))) { "Enter the venue root public key (64 hex characters)" }
        val root = DomainCrypto.fromHex(activeRoot).getOrThrow()
        val base = matBaseKey(tt, mat, root)
        val journal = activeJournalIdForMat(base)
        // A paused mat is looked up by a key built from the tournament, the mat and the root.
        if (isMatPaused(base, journal)) {
            val storage = storageFolderForMat(base, journal)
            val folder = File(filesDir, "matches/$storage")
            if (File(folder, "tournament-session.cbor").isFile) {
                val saved = runCatching { readMeta(folder) }.getOrNull()
                if (saved != null) {
                    val savedOrigin = runCatching { AndroidLocalVenueServer.resolveOriginFromEndpoint(saved.text("endpoint")) }.getOrNull().orEmpty()
                    val requestedOrigin = runCatching { AndroidLocalVenueServer.resolveOriginFromEndpoint(activeEndpoint) }.getOrNull().orEmpty()
                    
                    // Resumes only if the saved root bytes match and the origins match ignoring
                    // case. An origin that fails to resolve becomes an empty string.
                    if (saved.bytes("root").contentEquals(root) && savedOrigin.equals(requestedOrigin, ignoreCase = true)) {
                        // Reopens the folder only when the paused session for this tournament and
                        // mat is not already showing.
                        if (!uploadsPaused || !hasSession || session.tournamentId != tt || session.matNumber != mat) {
                            val paused = openTournament(folder)
                            activate(MatsideOperatingMode.TOURNAMENT, storage, paused)
                            val updated = preferences.edit().putString("venue_url", activeEndpoint).putString("venue_root", activeRoot)
                                .putString("tournament_id", tt).putInt("mat_number", mat).commit()
                            check(updated)
                        }
                        finished("Uploads paused. Select Rejoin Mat.")
                        return
                    }
                    // This mat is paused under a different venue, so no new join is attempted.
                    finished("Use the saved venue to rejoin this mat.")
                    return
                }
            }
        }
        // Built on the caller's thread. The blocking joinOrResume call runs on the worker.
        val connection = TournamentConnection(
            activeEndpoint,
            root,
            device,
            localVenueServer.registry,
        )
        val current = generation
        syncStatus = "Joining venue…"
        worker.execute {
            try {
                val accepted = connection.joinOrResume(mat, root, forceTakeover)
                main.post {
                    // The configuration changed while joining, so the new connection is closed and
                    // nothing is installed.
                    if (current != generation) {
                        connection.close()
                        return@post
                    }
                    // The previous connection is closed only once a newer one has been accepted.
                    liveConnection?.close()
                    liveConnection = connection
                    installSession(accepted.session)
                    preferences.edit()
                        .putBoolean("mode_selected", true)
                        .putString("operating_mode", MatsideOperatingMode.TOURNAMENT.name)
                        .putString("venue_url", activeEndpoint)
                        .putString("venue_root", activeRoot)
                        .putString("tournament_id", tt)
                        .putInt("mat_number", mat)
                        .commit()
                    val connectedStatus = "Connected · Mat ${accepted.assignment.mat} · Operator ${accepted.assignment.operatorId}"
                    syncStatus = connectedStatus
                    finished(connectedStatus)
                }
            } catch (failure: Throwable) {
                main.post {
                    // A stale failure is ignored so it cannot overwrite the status of a newer
                    // attempt.
                    if (current != generation) return@post
                    connection.close()
                    finished("Join failed: ${failure.message}")
                }
            }
        }
    }

}
