/*
 * Binds the mat-side Android application to a venue tournament session and answers questions about
 * the mat's bout queue. prepareTournamentBoutSession provisions over a TournamentConnection and
 * verifies the result on the calling thread. It then activates the session and saves venue
 * settings on the main thread. cleanupTournamentStorage reverses this by closing the connection,
 * returning to practice mode and deleting the mat's journal directory. The queue functions read
 * activeProvisionState when it is set, fall back to session.provision, and classify assignments
 * through ScorekeeperSyncPolicy. Because session is lateinit, nearly every function checks
 * ::session.isInitialized first.
 */
package org.privelor.app.matside

import android.app.Application
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.rules.BoutLifecycleStatus
import org.privelor.core.rules.MatBoutAssignment
import org.privelor.core.rules.MatsideOperatingMode

class AndroidMatsideApplication : Application() {

    /**
     * Only this class assigns it, so outside readers cannot replace the session; code here checks
     * isInitialized before touching it.
     */
    lateinit var session: MatsideApplication
        private set
    private lateinit var device: KeyPairMaterial

    private var liveConnection: TournamentConnection? = null


    /**
     * Volatile because the main-thread activation runnable writes it while other threads may read
     * it.
     */
    @Volatile private var syncStatus: String = "Not connected"

    private val main = Handler(Looper.getMainLooper())

    /**
     * Passed as expectedCurrentJournalId when selectQueuedBout reactivates the session.
     */
    @Volatile private var activeMatJournalId: String = ""
    /**
     * Held for the whole of selectQueuedBout so two selections cannot interleave their checks and
     * activation.
     */
    private val queueLock = Any()

    @Volatile private var cachedRemoteProjectionJson: String = ""

    /**
     * When non-null it takes precedence over session.provision in the queue functions.
     */
    @Volatile private var activeProvisionState: TournamentProvision? = null


    /**
     * Blocks the caller for up to 15 seconds when called off the main thread. Returns the
     * connection and decoded provision, or throws on an unparsable root, failed verification, an
     * activation error, a failed preference commit or a timeout.
     */
    fun prepareTournamentBoutSession(
        endpoint: String,
        rootHex: String,
        tournament: String,
        mat: Int,
        matchId: String,
        initialMonotonicNs: Long,
        monotonicClockProviderNs: () -> Long,
        auditTimeMs: Long,
    ): Pair<TournamentConnection, TournamentProvision> {
        val tournamentId = tournament.trim()
        val rootId = DomainCrypto.fromHex(rootHex.trim()).getOrThrow()
        val venueEndpoint = endpoint.trim()
        val mat2go2client = device
        val conn = TournamentConnection(venueEndpoint, rootId, mat2go2client, localVenueServer.registry)
        // The provision request always carries force_takeover set to true.
        val provisionFrame = conn.request(
            verb = "provision",
            tournamentId = tournamentId,
            matNumber = mat,
            params = listOf("force_takeover" to CborValue.makeBool(true)),
        )
        // The provision is decoded only from the verified envelope, and its certificate is checked
        // against the root at auditTimeMs before any local state changes, so a rejected provision
        // leaves the current session as it was.
        val prov = TournamentProvision.decode(conn.verifyEnvelope(provisionFrame), rootId, device)
        DelegatedCertificate.verify(prov.certificate, rootId, auditTimeMs, false).getOrThrow()
        val latch = CountDownLatch(1)
        // Written inside the runnable and read after the latch; the latch wait orders that write
        // before the read.
        var startError: Throwable? = null
        // Activation has to run on the main thread; callers on other threads wait for it.
        val r = Runnable {
            try {
                // Clocks of the existing session are stopped before activation replaces it.
                if (::session.isInitialized) {
                    val nowNs = session.monotonicClockProviderNs()
                    session.matchEngine.clockEngine().stopAllClocks(nowNs)
                }
                activateTournament(
                    connection = conn,
                    tournamentProvisionFrame = provisionFrame,
                    tournamentProvision = prov,
                    matchId = matchId,
                    initialMonotonicNs = initialMonotonicNs,
                    monotonicClockProviderNs = monotonicClockProviderNs,
                    auditTimeMs = auditTimeMs,
                )
                // commit() writes synchronously; a false result makes check throw, and the
                // exception becomes startError.
                check(
                    preferences.edit()
                        .putString("venue_url", endpoint.trim())
                        .putString("venue_root", rootHex.trim())
                        .putString("tournament_id", tournamentId)
                        .putInt("mat_number", mat)
                        .commit(),
                )
                syncStatus = "Venue connected · Mat $mat · $matchId"
            } catch (t: Throwable) {
                startError = t
            } finally {
                latch.countDown()
            }
        }
        // On the main thread the runnable runs directly, because posting it and then waiting would
        // block the looper that must run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run()
        } else {
            main.post(r)
            // On timeout check throws, but the posted runnable stays queued and can still run
            // later.
            check(latch.await(15, TimeUnit.SECONDS)) { "Timed out activating tournament bout session on main thread" }
        }
        // Rethrows the exact throwable caught on the main thread.
        startError?.let { throw it }
        return conn to prov
    }

    /**
     * Returns silently if rootHex does not parse. Any exception inside the cleanup runnable stops
     * its remaining steps without being rethrown, and the latch is counted down either way.
     */
    @Throws(InterruptedException::class)
    fun cleanupTournamentStorage(tournament: String, mat: Int, rootHex: String) {
        val rootBytes = runCatching { DomainCrypto.fromHex(rootHex.trim()).getOrThrow() }.getOrNull() ?: return
        // Journal id is the hex SHA-256 of "tournament:mat:roothex", with the root re-encoded from
        // the parsed bytes, e.g. " T1 ", 3 hashes "T1:3:<hex>".
        val journalId = DomainCrypto.toHex(
            DomainCrypto.sha256("${tournament.trim()}:$mat:${DomainCrypto.toHex(rootBytes)}".toByteArray(Charsets.UTF_8))
        )
        val latch = CountDownLatch(1)
        val cleanup = Runnable {
            runCatching {
                if (::session.isInitialized) {
                    val nowNs = session.monotonicClockProviderNs()
                    session.matchEngine.clockEngine().stopAllClocks(nowNs)
                }
                liveConnection?.close()
                liveConnection = null
                cachedRemoteProjectionJson = ""
                runCatching { File(filesDir, "cached-remote-projection.json").delete() }
                startPracticeMode()
                preferences.edit()
                    .remove("saved_tournament_$journalId")
                    .putBoolean("mode_selected", false)
                    .commit()
                File(filesDir, "matches/$journalId").deleteRecursively()
                ensureValidDefaultVenueConfig()
            }
            latch.countDown()
        }
        if (Looper.myLooper() == Looper.getMainLooper()) cleanup.run() else {
            main.post(cleanup)
            // Waits at most 10 seconds for the posted cleanup.
            latch.await(10, TimeUnit.SECONDS)
        }
    }

    /**
     * The active match is judged from the live engine projection; any other match is judged from
     * the journal with the matching provision.
     */
    private fun isSavedMatchUnstarted(target: MatsideApplication, matchId: String): Boolean {
        if (target.activeMatchId == matchId) {
            return ScorekeeperSyncPolicy.isProjectionUnstarted(
                projection = target.matchEngine.currentProjection(),
                rules = target.matchEngine.rules,
                clockNowNs = target.monotonicClockProviderNs(),
            )
        }
        // activeProvisionState is used only if it belongs to the same tournament and mat as
        // target.
        val p = activeProvisionState?.takeIf {
            it.tournamentId == target.tournamentId && it.matNumber == target.matNumber
        } ?: target.provision
        return ScorekeeperSyncPolicy.isMatchUnstarted(
            matchId = matchId,
            provision = p,
            journal = target.journal,
            rulesBundle = target.rulesBundle,
            bootId = currentBootId(),
            clockNowNs = target.monotonicClockProviderNs(),
        )
    }

    /**
     * Returns false with no session and true in standby; otherwise the live projection decides.
     */
    fun isCurrentBoutUnstarted(): Boolean {
        if (!::session.isInitialized) return false
        if (session.isStandby) return true
        val nowNs = session.monotonicClockProviderNs()
        return ScorekeeperSyncPolicy.isProjectionUnstarted(
            projection = session.matchEngine.currentProjection(),
            rules = session.matchEngine.rules,
            clockNowNs = nowNs,
        )
    }

    /**
     * Switching is allowed with no session, outside tournament mode, in standby, after local
     * confirmation or accepted result, or before the current bout has started.
     */
    fun canSwitchBout(): Boolean {
        if (!::session.isInitialized) return true
        val projection = session.matchEngine.currentProjection()
        return operatingMode != MatsideOperatingMode.TOURNAMENT ||
            session.isStandby ||
            projection.boutStatus == BoutLifecycleStatus.LOCALLY_CONFIRMED ||
            projection.boutStatus == BoutLifecycleStatus.RESULT_ACCEPTED ||
            isCurrentBoutUnstarted()
    }

    /**
     * Returns empty outside tournament mode. Confirmed ids and the eligible set are computed once
     * and reused for every queue entry.
     */
    fun queuedBouts(): List<QueuedBoutSummary> {
        if (!::session.isInitialized || operatingMode != MatsideOperatingMode.TOURNAMENT) return emptyList()
        val activeProvision = activeProvisionState ?: session.provision ?: return emptyList()
        val completed = ScorekeeperSyncPolicy.confirmedMatchIds(activeProvision, session.journal)
        val selectable = ScorekeeperSyncPolicy.eligibleBouts(
            provision = activeProvision,
            selectedMatchId = null,
            journal = session.journal,
        )
        val bootId = currentBootId()
        val nowNs = session.monotonicClockProviderNs()
        return activeProvision.queue.map { assignment ->
            val handledByVenue = assignment.matchId in completed
            // Venue lifecycle 5 counts as started regardless of the local journal.
            val started = handledByVenue || assignment.venueLifecycle == 5 ||
                !isSavedMatchUnstarted(session, assignment.matchId)
            // A bout the venue already confirmed is never reported recoverable.
            val recoverable = !handledByVenue && ScorekeeperSyncPolicy.canRecoverBout(
                assignment = assignment,
                provision = activeProvision,
                journal = session.journal,
                currentBootId = bootId,
                clockNowNs = nowNs,
            )
            // Preparing needs at least two eligible bouts including this one; with eligible A and
            // B and queue A, B, C unstarted, A and B are preparing and C is not.
            val preparing = !handledByVenue && !started &&
                selectable.size >= 2 && selectable.any { it.matchId == assignment.matchId }
            // Positional arguments: assignment, whether it is the active match, then the handled,
            // started, recoverable and preparing flags in that order.
            QueuedBoutSummary(
                assignment,
                assignment.matchId == session.activeMatchId,
                handledByVenue,
                started,
                recoverable,
                preparing,
            )
        }
    }

    /**
     * Under queueLock, validates mode, switchability and that the bout is assigned, unconfirmed
     * and recoverable, then reactivates on it and syncs.
     */
    @Throws(IOException::class)
    fun selectQueuedBout(matchId: String) = synchronized(queueLock) {
        ensureClockStopped()
        check(operatingMode == MatsideOperatingMode.TOURNAMENT && ::session.isInitialized) {
            "Select bout requires tournament mode."
        }
        check(canSwitchBout()) { "Confirm the current bout result before you load another bout." }
        val provision = activeProvisionState ?: session.provision
            ?: throw IllegalStateException("No active tournament provision.")
        val assignment = provision.queue.find { it.matchId == matchId }
            ?: throw IllegalStateException("Bout is not assigned to this mat.")
        check(
            matchId !in ScorekeeperSyncPolicy.confirmedMatchIds(provision, session.journal) &&
                ScorekeeperSyncPolicy.canRecoverBout(
                    assignment = assignment,
                    provision = provision,
                    journal = session.journal,
                    currentBootId = currentBootId(),
                    clockNowNs = session.monotonicClockProviderNs(),
                )
        ) { "This bout has ended on the mat." }
        val meta = readMeta(session.journalDirectory.toFile())
        // The latest-provision.cbor file is preferred over the provision bytes stored in the
        // journal metadata.
        val frame = File(session.journalDirectory.toFile(), "latest-provision.cbor")
            .takeIf { it.exists() }?.readBytes() ?: meta.bytes("provision")
        val conn = connection(meta)
        // The stored swapped match id is cleared before activation; a failed commit aborts the
        // selection.
        check(preferences.edit().remove("swapped_match_id").commit())
        activateTournament(
            connection = conn,
            tournamentProvisionFrame = frame,
            tournamentProvision = provision,
            matchId = assignment.matchId,
            useBootstrapToken = true,
            expectedCurrentJournalId = activeMatJournalId,
        )
        // Syncs straight after activation without forcing a provision refresh.
        syncNow(forceProvisionRefresh = false)
    }

    /**
     * Returns null unless a tournament session is active, not in standby and the current bout has
     * not started.
     */
    fun nextBoutAfterPush(): MatBoutAssignment? {
        if (!::session.isInitialized || operatingMode != MatsideOperatingMode.TOURNAMENT || session.isStandby) return null
        if (!isCurrentBoutUnstarted()) return null
        val activeProvision = activeProvisionState ?: session.provision ?: return null
        val selectable = ScorekeeperSyncPolicy.eligibleBouts(
            provision = activeProvision,
            selectedMatchId = null,
            journal = session.journal,
        )
        // The active match must be one of at least two eligible bouts; the first eligible bout
        // returned when it is passed as selectedMatchId is then used.
        if (selectable.size >= 2 && selectable.any { it.matchId == session.activeMatchId }) {
            return ScorekeeperSyncPolicy.eligibleBouts(
                provision = activeProvision,
                selectedMatchId = session.activeMatchId,
                journal = session.journal,
            ).firstOrNull()
        }
        return null
    }

    /**
     * Pushing is possible exactly when nextBoutAfterPush finds a bout.
     */
    fun canPushCurrentBout(): Boolean = nextBoutAfterPush() != null

}
