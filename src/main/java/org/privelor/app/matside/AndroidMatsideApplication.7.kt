/*
 * Rejoins a tournament mat in two phases. A background thread fetches and verifies the venue's
 * provision, then the main thread re-checks the snapshots and offers a review whose commit
 * switches the mat to a fresh journal. activateTournament decides whether an existing mat folder
 * continues, is archived or is deleted, and may seed a new folder from another one at the same
 * head. It then opens and recovers the session, rejects a head that disagrees with the accepted
 * one, verifies the certificate, writes the session files and records the active mat. The volatile
 * fields and queueLock carry state between the background fetch, the main thread and the commit.
 */
package org.privelor.app.matside

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.net.URI
import java.util.UUID
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.rules.MatsideOperatingMode

class AndroidMatsideApplication : Application() {

    /**
     * The last accepted, queue-ordered grant, set only after activateTournament succeeds. Rejoin
     * evaluation prefers it over the session's own provision.
     */
    @Volatile private var activeProvisionState: TournamentProvision? = null
    private lateinit var device: KeyPairMaterial
    /**
     * Compared against a snapshot at review time and again at commit, so any change between the
     * two makes the rejoin fail.
     */
    @Volatile private var generation: Long = 0L
    @Volatile private var syncStatus = "Not connected"
    /**
     * Posts the rejoin result to the main looper, so the checks, the review and the callback all
     * run on that thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Serializes pushed-queue reads with the rejoin commit, so the pending-count snapshot and its
     * later re-check each see a whole queue.
     */
    private val queueLock = Any()
    /**
     * Set together with activeMatJournalId by activateTournament. The pair selects the mat's
     * storage folder through storageFolderForMat.
     */
    @Volatile private var activeMatBaseKey = ""
    @Volatile private var activeMatJournalId = ""

    /**
     * Fetches the venue's provision for the current mat in the background and reports a
     * rejoin review on the main thread. The review's commit starts a fresh journal for the mat.
     */
    fun prepareMatRejoin(
        client: TournamentConnection,
        callback: (Result<MatRejoinReview>) -> Unit,
    ) {
        // These snapshots are taken on the calling thread before any background work.
        // checkSessionUnchanged compares them again later.
        val priorSession = session
        val priorGeneration = generation
        val base = activeMatBaseKey
        val priorJournalId = activeMatJournalId
        val priorHead = priorSession.journal.headSequence()
        val priorDirectory = File(filesDir, "matches/${storageFolderForMat(base, priorJournalId)}")
        val priorPendingCount = synchronized(queueLock) { readPushedQueue(priorDirectory).pending.size }
        // Network and verification run off the main thread, and runCatching turns any exception
        // into a failed Result rather than a crash.
        Thread {
            val review = runCatching {
                val bytes = client.request("provision", priorSession.tournamentId, priorSession.matNumber)
                val fetched = TournamentProvision.decode(
                    client.verifyEnvelope(bytes),
                    client.rootPublicKey,
                    device,
                    true
                )
                // The certificate is verified at the current wall-clock time, and getOrThrow turns
                // a rejection into a failure of the whole review.
                DelegatedCertificate.verify(
                    fetched.certificate,
                    client.rootPublicKey,
                    System.currentTimeMillis(),
                    false
                ).getOrThrow()
                // Yields headsMatch for the review and mergedProvision, which the commit
                // activates.
                val decision = ScorekeeperSyncPolicy.evaluateRejoinHead(
                    fetched,
                    activeProvisionState ?: priorSession.provision,
                    priorSession.journal
                )
                Triple(bytes, decision, fetched)
            }
            main.post {
                val result = review.mapCatching { (bytes, decision, fetched) ->
                    // Fails when the session, mat journal, head or pushed queue moved since the review started.
                    fun checkSessionUnchanged() {
                        check(
                            generation == priorGeneration &&
                                hasSession &&
                                session === priorSession &&
                                uploadsPaused &&
                                activeMatBaseKey == base &&
                                activeMatJournalId == priorJournalId &&
                                priorSession.journal.headSequence() == priorHead &&
                                synchronized(queueLock) { readPushedQueue(priorDirectory).pending.size == priorPendingCount }
                        ) { "The mat changed. Select Rejoin Mat again." }
                        DelegatedCertificate.verify(
                            fetched.certificate,
                            client.rootPublicKey,
                            System.currentTimeMillis(),
                            false
                        ).getOrThrow()
                    }
                    checkSessionUnchanged()
                    // The review carries the mat number, local head, venue head, whether they
                    // match, local outbox size, pushed pending count and the commit action.
                    MatRejoinReview(
                        priorSession.matNumber,
                        priorHead,
                        fetched.streamHeadSequence,
                        decision.headsMatch,
                        priorSession.journal.pendingOutbox().size,
                        priorPendingCount,
                        {
                            // The commit holds queueLock and re-runs every check first, so a mat
                            // that moved after the review makes the commit throw before anything
                            // changes.
                            synchronized(queueLock) {
                                checkSessionUnchanged()
                                // Running clocks are stopped before the journal is replaced.
                                if (priorSession.matchEngine.currentProjection().isMatchClockRunning) {
                                    priorSession.matchEngine.stopAllClocks(priorSession.monotonicClockProviderNs())
                                }
                                // The random id yields a new storage folder under the same base
                                // key, so the old folder stays where it is.
                                val freshId = UUID.randomUUID().toString()
                                val acceptedProvision = decision.mergedProvision
                                // Picks the match to open from the merged provision, using the
                                // current boot id and monotonic time.
                                val acceptedMatch = ScorekeeperSyncPolicy.selectInitialMatchId(
                                    acceptedProvision,
                                    null,
                                    true,
                                    null,
                                    currentBootId(),
                                    SystemClock.elapsedRealtimeNanos()
                                )
                                // commit() writes synchronously. The new journal id is persisted
                                // and swapped_match_id dropped before activation, and a failed
                                // write throws so activation never runs on an unsaved id.
                                if (!preferences.edit()
                                        .putString("mat_journal_id_$base", freshId)
                                        .remove("swapped_match_id")
                                        .commit()
                                ) {
                                    throw IllegalStateException("Check failed.")
                                }
                                activateTournament(
                                    client = client,
                                    wire = bytes,
                                    grant = acceptedProvision,
                                    match = acceptedMatch,
                                    preserveLocalJournal = false,
                                    journalIdOverride = freshId
                                )
                                // Marks the new journal's outbox as acknowledged through the
                                // venue's head, stamped with the current elapsed time.
                                session.journal.acknowledgeOutboxThrough(fetched.streamHeadSequence, SystemClock.elapsedRealtime())
                                startAssignmentMonitor(
                                    acceptedProvision,
                                    client.endpoint,
                                    client.rootPublicKey,
                                    MatAssignmentStatus.ACTIVE
                                )
                                syncStatus = connectedStatusLabel(acceptedProvision, acceptedMatch)
                                syncNow(false)
                            }
                        }
                    )
                }
                // Receives a failure for any thrown step, including the "mat changed" check.
                callback(result)
            }
        }.start()
    }

    /**
     * Activates the granted mat session: keeps, archives or discards the local journal,
     * recovers it, and fails when the local head is behind or differs from the accepted head.
     */
    private fun activateTournament(
        client: TournamentConnection,
        wire: ByteArray,
        grant: TournamentProvision,
        match: String,
        initialMonotonicNs: Long = SystemClock.elapsedRealtimeNanos(),
        monotonicClockProviderNs: () -> Long = { SystemClock.elapsedRealtimeNanos() },
        auditTimeMs: Long = System.currentTimeMillis(),
        preserveLocalJournal: Boolean = false,
        journalIdOverride: String? = null,
    ) {
        // Registers the mat with the local venue server, using the root key in hex.
        localVenueServer.registerMatPeer(
            grant.tournamentId,
            DomainCrypto.toHex(client.rootPublicKey),
            grant.matNumber,
            grant.registryAuthorization,
            grant.certificate
        )
        val endpoint = URI(client.endpoint)
        venueDiscovery.lan.discover("${endpoint.scheme}://${endpoint.authority}", "enrollment")
        val baseKey = matBaseKey(grant.tournamentId, grant.matNumber, client.rootPublicKey)
        // A rejoin passes its fresh id here. Otherwise the mat's currently active journal id is
        // used.
        val journalId = journalIdOverride ?: activeJournalIdForMat(baseKey)
        val storageFolder = storageFolderForMat(baseKey, journalId)
        val file = File(filesDir, "matches/$storageFolder")
        // Built now but written only after recovery and verification succeed.
        val envelope = CborValue.makeMap(listOf(
            "endpoint" to CborValue.makeText(client.endpoint),
            "root" to CborValue.makeBytes(client.rootPublicKey),
            "provision" to CborValue.makeBytes(wire),
            "match_id" to CborValue.makeText(match)
        ))
        // An existing folder is judged only when the caller does not preserve it and the mat is
        // not paused.
        if (file.exists() && !preserveLocalJournal && !isMatPaused(baseKey, journalId)) {
            // True only when the folder continues the accepted head. Any exception while opening
            // or reading it counts as false.
            val splitFromAcceptedHead = runCatching {
                val existing = openTournament(file)
                val journalEvents = existing.journal.committedEvents()
                val allFromContinuation = journalEvents.all {
                    it.authorityEpoch == grant.certificate.authorityGeneration
                }
                // Either the venue has no head yet, or the local hash at the venue's sequence
                // matches. For example, with a grant head of 5, the local event 5 must carry the
                // same hash.
                val retainedLocalHead = grant.streamHeadSequence == 0L ||
                    existing.journal.hashAtSequence(grant.streamHeadSequence)?.contentEquals(grant.streamHeadHash) == true
                val lastCertificateId = journalEvents.lastOrNull()?.certificateId
                // Without a matching enrollment, the journal is stale when the accepted head is behind
                // its acknowledgements, or when a fresh queue lacks a match it still has pending.
                val enrollmentDrifted = if (lastCertificateId != null &&
                    lastCertificateId == grant.certificate.certificateId
                ) {
                    false
                } else {
                    // For example, a grant head of 6 with local acknowledgements through 8 counts
                    // as drift.
                    grant.streamHeadSequence < existing.journal.acknowledgedSequence() ||
                        grant.streamHeadSequence == 0L &&
                        existing.journal.acknowledgedSequence() == 0L &&
                        grant.queue.isNotEmpty() &&
                        existing.journal.pendingOutbox().any { pending -> grant.queue.none { it.matchId == pending.matchId } }
                }
                // The heads must be equal with equal hashes, or the local head must be ahead with
                // uploads still pending. For example, a local head of 7 against a grant head of 5
                // is kept only with a non-empty outbox.
                existing.tournamentId == grant.tournamentId &&
                    existing.matNumber == grant.matNumber &&
                    (ScorekeeperSyncPolicy.isStandbyMatchId(existing.activeMatchId) || grant.queue.any { it.matchId == existing.activeMatchId }) &&
                    allFromContinuation &&
                    retainedLocalHead &&
                    !enrollmentDrifted &&
                    (existing.journal.headSequence() == grant.streamHeadSequence &&
                        existing.journal.headHash().contentEquals(grant.streamHeadHash) ||
                        existing.journal.headSequence() > grant.streamHeadSequence &&
                        existing.journal.pendingOutbox().isNotEmpty())
            }.getOrDefault(false)
            if (splitFromAcceptedHead) {
                // Honest rejoin: the same venue lineage and phone local continuation continue.
            } else {
                // Unreadable folders count as having nothing pending and are deleted.
                val preserveLocalCustody = runCatching {
                    openTournament(file).journal.pendingOutbox().isNotEmpty()
                }.getOrDefault(false)
                if (preserveLocalCustody) {
                    // A journal with pending uploads is archived instead of deleted.
                    val preserved = File(
                        filesDir,
                        "matches/${storageFolder}_archived_${System.currentTimeMillis()}"
                    )
                    // renameTo reports failure by returning false rather than throwing, so the
                    // exists check below is what catches a failed rename.
                    runCatching { file.renameTo(preserved) }
                    // Never fall through with a half-preserved custody directory still at the live path.
                    if (file.exists()) {
                        file.deleteRecursively()
                    }
                } else {
                    file.deleteRecursively()
                }
            }
        }
        // Everything below uses orderedGrant, the grant as ordered against this folder's pushed
        // queue.
        val orderedGrant = applyPushedQueueOrder(file, grant)
        // When the target folder is missing but the venue already has a head, another folder whose
        // session has the same tournament, mat, match, head sequence and head hash is copied in.
        // This is how a fresh rejoin folder starts from the old journal.
        if (!file.exists() && orderedGrant.streamHeadSequence > 0L) {
            val continuingFolder = filesDir.resolve("matches").listFiles().orEmpty().firstOrNull { folder ->
                if (folder == file || !File(folder, "tournament-session.cbor").exists()) return@firstOrNull false
                runCatching {
                    val folderSession = openTournament(folder)
                    folderSession.tournamentId == orderedGrant.tournamentId &&
                        folderSession.matNumber == orderedGrant.matNumber &&
                        folderSession.activeMatchId == match &&
                        folderSession.journal.headSequence() == orderedGrant.streamHeadSequence &&
                        folderSession.journal.headHash().contentEquals(orderedGrant.streamHeadHash)
                }.getOrDefault(false)
            }
            if (continuingFolder != null) {
                continuingFolder.copyRecursively(file, overwrite = true)
            }
        }

        // Construction, recovery, checks and writes form one Result chain, and the first failure
        // is rethrown at the end.
        val opened = runCatching {
            MatsideApplication(
                file.toPath(),
                orderedGrant.tournamentId,
                orderedGrant.matNumber,
                match,
                orderedGrant.rules,
                currentBootId(),
                initialMonotonicNs,
                device,
                mode = MatsideOperatingMode.TOURNAMENT,
                provision = orderedGrant,
                venueAvailableAtStart = true,
                monotonicClockProviderNs = monotonicClockProviderNs
            )
        }.mapCatching { recover(it, initialMonotonicNs) }
            .map { restored ->
                if (orderedGrant.streamHeadSequence > 0L &&
                    (restored.journal.headSequence() < orderedGrant.streamHeadSequence ||
                        restored.journal.headSequence() <= orderedGrant.streamHeadSequence &&
                        !restored.journal.headHash().contentEquals(orderedGrant.streamHeadHash))
                ) {
                    throw IllegalStateException("Accepted stream head differs; preserve and review the local journal")
                }
                // Verify all material before the first write can make startup fail closed.
                DelegatedCertificate.verify(
                    orderedGrant.certificate,
                    client.rootPublicKey,
                    auditTimeMs,
                    false
                ).getOrThrow()
                // The session envelope is encoded deterministically with a 4 MiB limit, and an
                // encoding failure aborts before the provision is written.
                writeAtomic(
                    File(file, "tournament-session.cbor"),
                    DeterministicCbor.encode(envelope, 4 * 1024 * 1024).getOrThrow()
                )
                writeAtomic(File(file, "latest-provision.cbor"), wire)
                // A swapped match id survives only when it names the match being opened, and a
                // failed removal throws.
                if (preferences.getString("swapped_match_id", "") != match &&
                    !preferences.edit().remove("swapped_match_id").commit()
                ) {
                    throw IllegalStateException("Check failed.")
                }
                activate(
                    mode = MatsideOperatingMode.TOURNAMENT,
                    storage = storageFolder,
                    opened = restored
                )
                // The active-mat fields change only after activate has succeeded.
                activeProvisionState = orderedGrant
                activeMatBaseKey = baseKey
                activeMatJournalId = journalId
                // Records this storage folder as the saved one for the mat's base key.
                if (!preferences.edit()
                        .putString("saved_tournament_$baseKey", storageFolder)
                        .commit()
                ) {
                    throw IllegalStateException("Check failed.")
                }
            }
        // Rethrows to the caller. Inside the rejoin commit, the exception leaves the commit
        // action.
        opened.exceptionOrNull()?.let { throw it }
    }
}
