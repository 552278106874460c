/*
 * Runs the background upload and provision sync for a mat scorekeeping session on Android. syncNow
 * checks the session, networking, mode and pause state, then hands one pass to a single-thread
 * worker. That pass drains the active journal outbox, and those of matching saved mats, over a
 * shared live connection, then pushes bout updates. It also fetches a signed provision at
 * intervals and checks it against the local journal before adopting it. Results return through the
 * main-thread handler, which sets the status text, pauses uploads on stream conflicts and
 * schedules another pass. A generation value is captured at the start and rechecked under
 * queueLock, and work is discarded once the two differ.
 */
package org.privelor.app.matside

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.rules.BoutLifecycleStatus

class AndroidMatsideApplication : Application() {
    private lateinit var device: KeyPairMaterial
    private var session: MatsideApplication? = null
    private var startupError: String? = null
    /**
     * Human-readable status label shown for the sync, for example "Synced · 2 pending".
     */
    @Volatile private var syncStatus = "Not connected"
    @Volatile private var matAssignmentStatus: MatAssignmentStatus = MatAssignmentStatus.UNVERIFIED
    /**
     * The single-thread executor means the body of a pass never runs concurrently with another
     * pass.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by compareAndSet when a pass starts and cleared only in the main-thread callback at its
     * end, so syncNow calls made in between become resync requests.
     */
    private val syncing = AtomicBoolean(false)
    /**
     * Guards creation of liveConnection, reads and writes of the pushed queue, and provision
     * persistence; generation is rechecked inside it before each of these writes.
     */
    private val queueLock = Any()
    /**
     * Created lazily on the first pass and then reused by later passes.
     */
    private var liveConnection: TournamentConnection? = null
    @Volatile private var generation = 0L
    /**
     * Collects any number of syncNow calls made during a pass into a single follow-up pass.
     */
    private val resyncRequested = AtomicBoolean(false)
    /**
     * Together with activeMatJournalId, identifies the mat and journal segment whose pause state
     * governs a pass.
     */
    @Volatile private var activeMatBaseKey: String = ""
    @Volatile private var activeMatJournalId: String = ""
    /**
     * Last adopted provision. When it is null, the pass falls back to latest-provision.cbor and
     * then to the session's own provision.
     */
    @Volatile private var activeProvisionState: TournamentProvision? = null
    @Volatile private var assignmentMonitor: MatAssignmentMonitor? = null
    /**
     * elapsedRealtime of the last stored provision; 0 means none has been stored yet, which makes
     * the next pass refresh.
     */
    @Volatile private var lastProvisionRefreshMs: Long = 0L
    /**
     * Sticky flag that is cleared only when a provision request actually starts.
     */
    @Volatile private var forceNextProvisionRefresh = false

    /**
     * Starts one sync pass, or marks a resync if a pass is already running. forceProvisionRefresh
     * makes the next provision fetch due regardless of the 5 s interval.
     */
    fun syncNow(forceProvisionRefresh: Boolean = false) {
        if (startupError != null || session == null) return
        if (!getSession().networkingEnabled || !getModeSelected()) return
        // While uploads are paused, only the label changes, for example "Uploads paused · 3
        // pending", and no work is queued.
        if (getUploadsPaused()) {
            syncStatus = "Uploads paused · ${getSession().journal.pendingOutbox().size} pending"
            return
        }
        // Set before the compareAndSet, so a forced request made while a pass runs still applies
        // to the follow-up pass.
        if (forceProvisionRefresh) forceNextProvisionRefresh = true
        // Exactly one caller wins the false-to-true switch and starts a pass.
        if (!syncing.compareAndSet(false, true)) {
            resyncRequested.set(true)
            return
        }
        // Values are captured here, so the worker uses the session, generation and mat identity as
        // they were when the call was made.
        val session = getSession()
        val active = session
        val generation = this.generation
        val ownerBaseKey = activeMatBaseKey
        val ownerJournalId = activeMatJournalId
        val application = this
        // The pass yields up to two eligible bouts, or null. Any exception becomes a failure that
        // the main-thread callback handles.
        worker.execute {
            val result = runCatching {
                if (application.isMatPaused(ownerBaseKey, ownerJournalId)) throw IllegalStateException("Uploads paused")
                val activeDir = active.journalDirectory.toFile()
                val meta = readMeta(activeDir)
                // The connection is created or reused only while the generation still matches.
                val live = synchronized(queueLock) {
                    if (application.generation != generation) throw IllegalStateException("Session changed")
                    liveConnection ?: connection(meta).also { liveConnection = it }
                }
                live.startRoomAsync(active.provision!!, active.p2pNode)
                drainJournalOutbox(application, generation, ownerBaseKey, ownerJournalId, live, active)
                // Other saved matches of the same tournament, endpoint and root upload their pending outbox too.
                for (dir in File(filesDir, "matches").listFiles().orEmpty()) {
                    // A saved mat is drained only if it is not archived, its metadata is readable,
                    // it shares endpoint, root and tournament, and it has pending outbox events.
                    if (dir.toPath() == active.journalDirectory) continue
                    if (!File(dir, "tournament-session.cbor").exists()) continue
                    if (application.generation != generation || isMatPaused(ownerBaseKey, ownerJournalId)) continue
                    if (dir.name.contains("_archived_")) continue
                    val other = runCatching { readMeta(dir) }.getOrNull() ?: continue
                    if (text(other, "endpoint") != text(meta, "endpoint")) continue
                    if (!bytes(other, "root").contentEquals(bytes(meta, "root"))) continue
                    val target = runCatching { openTournament(dir) }.getOrNull() ?: continue
                    val baseKey = matBaseKey(target.tournamentId, target.matNumber, bytes(other, "root"))
                    // The journal id is the directory-name suffix after "<baseKey>_". With baseKey
                    // "k", directory "k_2" gives "2"; a directory without that prefix gives "".
                    val journalId = if (dir.name.startsWith("${baseKey}_")) dir.name.removePrefix("${baseKey}_") else ""
                    // Only the mat's current journal segment is drained.
                    if (journalId != activeJournalIdForMat(baseKey)) continue
                    if (isMatPaused(baseKey, journalId)) continue
                    if (target.tournamentId != active.tournamentId || target.journal.pendingOutbox().isEmpty()) continue
                    drainJournalOutbox(application, generation, ownerBaseKey, ownerJournalId, live, target)
                }
                // Draining the active outbox again lets events appended while the sibling mats
                // uploaded go out in the same pass.
                drainJournalOutbox(application, generation, ownerBaseKey, ownerJournalId, live, active)
                drainBoutPushes(active, live, generation)
                // Provision work only starts if the session has not changed during the uploads.
                if (application.generation != generation) throw IllegalStateException("Session changed")
                val now = SystemClock.elapsedRealtime()
                val assignmentVerified = !isMatPaused(ownerBaseKey, ownerJournalId) &&
                    matAssignmentStatus == MatAssignmentStatus.ACTIVE
                // Refresh when forced, when the pushed queue awaits a provision, on the first sync,
                // or every 5 s while the mat assignment is active.
                val shouldRefreshProvision = !isMatPaused(ownerBaseKey, ownerJournalId) &&
                    (forceNextProvisionRefresh || readPushedQueue(activeDir).awaitingProvision || lastProvisionRefreshMs == 0L
                        || (assignmentVerified && now - lastProvisionRefreshMs >= 5_000L))
                // A null result leaves the upcoming bouts unchanged.
                if (!shouldRefreshProvision) return@runCatching null

                // Cleared before the request, so a failed request does not keep later passes
                // forced.
                forceNextProvisionRefresh = false
                val provisionResponse = live.request("provision", active.tournamentId, active.matNumber)
                // The response envelope is verified against the root public key, and decoding also
                // uses the device key material.
                val fresh = TournamentProvision.decode(live.verifyEnvelope(provisionResponse), live.rootPublicKey, device)
                // The baseline for comparison is the in-memory state, then the cached file, then
                // the session's own provision.
                val knownProvision = activeProvisionState ?: run {
                    val cachedProvision = File(activeDir, "latest-provision.cbor").takeIf { it.exists() }
                        ?.let { TournamentProvision.decode(live.verifyEnvelope(it.readBytes()), live.rootPublicKey, device) }
                    cachedProvision ?: active.provision!!
                }
                // The assignment monitor, when present, overlays its bout lifecycles on the fresh
                // provision.
                val authoritative = assignmentMonitor?.applyBoutLifecycles(fresh) ?: fresh
                val provision = ScorekeeperSyncPolicy.mergeProvisionSeedEvents(knownProvision, authoritative)
                // A provision with different rules is never adopted; the pass fails instead.
                if (!provision.rules.rulesHash().contentEquals(knownProvision.rules.rulesHash())) {
                    throw IllegalArgumentException("Venue rules conflict")
                }
                // Immediately invoked. It yields false when the journal has no hash at the
                // provision's head sequence.
                val prefixHashMatches = {
                    val hash = active.journal.hashAtSequence(provision.streamHeadSequence)
                    hash != null && hash.contentEquals(provision.streamHeadHash)
                }()
                // The provision continues our stream only under the same authority generation, a
                // replacement certificate must not fall behind our acknowledged sequence, the head must
                // lie within our journal, and the signed prefix hash must match the retained journal.
                val grantsContinuity = provision.certificate.certificateId != knownProvision.certificate.certificateId
                // Example: same authority generation, new certificate, head 10, acknowledged 8,
                // journal head 12; this is covered only if the journal hash at 10 matches. A head
                // of 0 or less skips the hash check.
                val coveredByCurrentAuthority = provision.certificate.authorityGeneration == knownProvision.certificate.authorityGeneration &&
                    (!grantsContinuity || provision.streamHeadSequence >= active.journal.acknowledgedSequence()) &&
                    provision.streamHeadSequence <= active.journal.headSequence() &&
                    (provision.streamHeadSequence <= 0 || prefixHashMatches)
                // A provision within our stream is ignored when its revision regresses.
                if (!coveredByCurrentAuthority || provision.revision >= knownProvision.revision) {
                    // Provisions outside our stream never update local state on the worker.
                    if (!coveredByCurrentAuthority) {
                        // A provision outside our stream is handed to the main thread once nothing is left to upload.
                        val hasPending = synchronized(queueLock) {
                            active.journal.pendingOutbox().isNotEmpty() ||
                                readPushedQueue(activeDir).pending.isNotEmpty()
                        }

                        // While uploads remain, nothing is handed off; a later pass retries once
                        // the outbox and pushed queue are empty.
                        if (!hasPending) {
                            val foreignProvision = provision
                            main.post {
                                reconcileForeignProvision(
                                    application, generation, activeDir, foreignProvision, active,
                                    live, provisionResponse, ownerJournalId, grantsContinuity, knownProvision,
                                )
                            }
                        }
                        return@runCatching null
                    }
                    // A replacement certificate restarts the assignment monitor in the ACTIVE
                    // state.
                    if (grantsContinuity) startAssignmentMonitor(provision, live.endpoint, live.rootPublicKey, MatAssignmentStatus.ACTIVE)
                    val pushedQueueState = synchronized(queueLock) { readPushedQueue(activeDir) }
                    // While a provision is awaited, the venue order is taken as is; otherwise the
                    // locally pushed queue order is reapplied.
                    val queuedProvision = if (pushedQueueState.awaitingProvision) provision
                        else applyPushedQueueOrder(activeDir, provision, pushedQueueState)
                    val previousBout = knownProvision.queue.firstOrNull { it.matchId == active.activeMatchId }
                    val updatedBout = queuedProvision.queue.firstOrNull { it.matchId == active.activeMatchId }
                    // Completion counts as covered when the venue marks the bout completed or its
                    // lifecycle is at least 5.
                    val completionIsCovered = updatedBout != null &&
                        (updatedBout.completed || (updatedBout.venueLifecycle ?: 0) >= 5)
                    // The active bout may only be left on a standby mat, for an unstarted saved bout,
                    // or once its result is confirmed or accepted.
                    val mayLeaveActiveBout = ScorekeeperSyncPolicy.isStandbyMatchId(active.activeMatchId) ||
                        isSavedMatchUnstarted(active, active.activeMatchId) ||
                        active.matchEngine.currentProjection().boutStatus == BoutLifecycleStatus.LOCALLY_CONFIRMED ||
                        active.matchEngine.currentProjection().boutStatus == BoutLifecycleStatus.RESULT_ACCEPTED
                    // Stay on the current bout when it still exists and either its completion is
                    // not covered or it is not an unstarted saved bout, or when the active bout
                    // may not be left at all.
                    if (updatedBout != null && (!completionIsCovered || !isSavedMatchUnstarted(active, active.activeMatchId)) ||
                        !mayLeaveActiveBout) {
                        // If updatedBout were null, this throws, so the calls below can use it
                        // directly.
                        if (updatedBout == null || (!mayLeaveActiveBout && !updatedBout.sameBoutIdentity(previousBout))) {
                            // Refuse a provision that drops or replaces the bout being scored.
                            throw IllegalArgumentException("Venue changed the active bout; assignment review required")
                        }
                        synchronized(queueLock) {
                            if (application.generation != generation) throw IllegalStateException("Session changed")
                            writeAtomic(File(activeDir, "latest-provision.cbor"), provisionResponse)
                            lastProvisionRefreshMs = SystemClock.elapsedRealtime()
                            // Once a provision has arrived, the pending pushed queue is reset.
                            if (pushedQueueState.awaitingProvision) savePushedQueue(activeDir, PushedQueue())
                            activeProvisionState = queuedProvision
                            active.matchEngine.updateBoutMetadata(
                                updatedBout.boutNumberLabel,
                                updatedBout.weightClassLabel,
                                updatedBout.redAthleteDisplayName,
                                updatedBout.redTeamName,
                                updatedBout.greenAthleteDisplayName,
                                updatedBout.greenTeamName,
                            )
                            // Surface the next eligible bouts of the mat queue.
                            ScorekeeperSyncPolicy.eligibleBouts(queuedProvision, active.activeMatchId, active.journal).take(2)
                        }
                    } else {
                        // Move to the next eligible bout, or to the idle match of this mat.
                        val nextMatchId = ScorekeeperSyncPolicy.eligibleBouts(queuedProvision, null, active.journal).firstOrNull()?.matchId
                            ?: ScorekeeperSyncPolicy.idleMatMatchId(queuedProvision.matNumber)
                        // Switching bouts is deferred to the main thread, and the pass returns
                        // null.
                        if (nextMatchId != active.activeMatchId) {
                            main.post {
                                synchronized(queueLock) {
                                    // Generation and pause state are rechecked when the posted
                                    // block runs, because either may have changed since the post.
                                    if (application.generation == generation && !application.getUploadsPaused()) {
                                        if (pushedQueueState.awaitingProvision) savePushedQueue(activeDir, PushedQueue())
                                        activateTournament(
                                            live, provisionResponse, queuedProvision, nextMatchId,
                                            fromSync = true, journalId = ownerJournalId,
                                        )
                                        application.syncStatus = connectedStatusLabel(queuedProvision, nextMatchId)
                                    }
                                }
                            }
                            null
                        } else {
                            // Same bout: the provision is persisted and adopted without changing
                            // bout metadata.
                            synchronized(queueLock) {
                                if (application.generation != generation) throw IllegalStateException("Session changed")
                                writeAtomic(File(activeDir, "latest-provision.cbor"), provisionResponse)
                                lastProvisionRefreshMs = SystemClock.elapsedRealtime()
                                if (pushedQueueState.awaitingProvision) savePushedQueue(activeDir, PushedQueue())
                                activeProvisionState = queuedProvision
                                ScorekeeperSyncPolicy.eligibleBouts(queuedProvision, active.activeMatchId, active.journal).take(2)
                            }
                        }
                    }
                } else {
                    // A covered provision whose revision is lower than the known one is ignored.
                    null
                }
            }
            // syncing is cleared first, so the syncNow call at the end of this block can start a
            // new pass.
            main.post {
                syncing.set(false)
                // Results from an older generation are dropped, but the resync check below still
                // runs.
                if (application.generation == generation) {
                    result.onSuccess {
                        // Only a non-null list replaces the upcoming bouts.
                        it?.let(active.matchEngine::updateUpcomingBouts)
                        if (!application.getUploadsPaused()) application.syncStatus = "Synced · ${active.journal.pendingOutbox().size} pending"
                    }.onFailure {
                        // A stream conflict pauses this mat's uploads instead of retrying.
                        if (ScorekeeperSyncPolicy.isStreamConflict(it)) {
                            // The pause records how many outbox events are pending on this mat.
                            application.pauseMatUploads(ownerBaseKey, ownerJournalId, active.journal.pendingOutbox().size)
                            Log.w("PriveLor", "Paused uploads on stream conflict: ${it.message}")
                        } else if (!application.getUploadsPaused()) {
                            // Only the label changes; no retry is scheduled here unless a resync
                            // was requested.
                            application.syncStatus = "Offline / retrying: ${it.message}"
                            Log.w("PriveLor", application.syncStatus)
                        }
                    }
                }
                // Sync again when requested meanwhile or when outbox events remain, unless uploads are paused.
                if (!application.getUploadsPaused() && (application.resyncRequested.getAndSet(false) || (application.generation == generation && result.isSuccess && active.journal.pendingOutbox().isNotEmpty()))) application.syncNow()
            }
        }
    }
}
