package org.privelor.app.matside

import android.app.Application
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.UUID
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.rules.MatBoutAssignment
import org.privelor.core.rules.MatsideOperatingMode

/**
 * Owns the single active mat session and the device key pair, and coordinates bout switching and
 * the background sending of queued bout pushes; `queueLock` keeps the pushed-queue file and bout
 * activation consistent between those paths.
 */
class AndroidMatsideApplication : Application() {
    private var session: MatsideApplication? = null
    private lateinit var device: KeyPairMaterial
    /**
     * `drainBoutPushes` captures this value when it starts and stops as soon as it differs, so a
     * new generation ends any earlier drain loop.
     */
    @Volatile private var generation = 0L
    /**
     * Cached provision; when null, the bout-switching methods decode and verify the stored
     * envelope instead.
     */
    @Volatile private var activeProvisionState: TournamentProvision? = null
    @Volatile var syncStatus = "Not connected"
        private set
    /**
     * Passed unchanged as `activeJournalId` on every tournament bout switch.
     */
    @Volatile private var activeMatJournalId = ""

    /**
     * Serializes `pushCurrentBout`, `newBout` and each pushed-queue read or write in
     * `drainBoutPushes`, so a drain step never sees a half-applied push.
     */
    private val queueLock = Any()

    /** Moves the current unstarted bout behind the next eligible bout and switches the mat to that bout. */
    @Throws(IOException::class)
    fun pushCurrentBout(): MatBoutAssignment = synchronized(queueLock) {
        ensureClockStopped()
        check(operatingMode == MatsideOperatingMode.TOURNAMENT && session != null) { "Push requires an active tournament mat" }
        check(!getSession().isStandby && isCurrentBoutUnstarted()) { "Only unstarted bouts can be pushed" }
        val active = getSession()
        val dir = active.journalDirectory.toFile()
        val meta = readMeta(dir)
        // The `latest-provision.cbor` file takes precedence over the provision bytes stored in the
        // journal metadata.
        val encoded = File(dir, "latest-provision.cbor").takeIf { it.exists() }?.readBytes() ?: meta.bytes("provision")
        val conn = connection(meta)
        val signed = activeProvisionState ?: TournamentProvision.decode(
            conn.verifyEnvelope(encoded), conn.rootPublicKey, device
        )
        // The certificate is checked against the root key at the current time even when the cached
        // provision is used; `getOrThrow` aborts the push on failure.
        DelegatedCertificate.verify(signed.certificate, conn.rootPublicKey, System.currentTimeMillis(), false).getOrThrow()
        val live = applyPushedQueueOrder(dir, signed)
        val current = active.activeMatchId
        val currentIndex = live.queue.indexOfFirst { it.matchId == current }.also {
            check(it >= 0) { "Current bout is not in the mat queue" }
        }
        // The successor is the first eligible bout after the current one; the mat queue is
        // unchanged if none exists.
        val successor = ScorekeeperSyncPolicy.eligibleBouts(live, current, active.journal).firstOrNull()
            ?: error("No unstarted upcoming bout is available on this mat")
        val moving = live.queue[currentIndex]
        // Example: queue [A, B, C], current A, successor B. Filtering gives [B, C],
        // `successorIndex` is 0, and inserting at 1 yields [B, A, C].
        val queue = live.queue.filter { it.matchId != current }.toMutableList().also {
            val successorIndex = it.indexOfFirst { item -> item.matchId == successor.matchId }
            check(successorIndex >= 0) { "Next bout not found in mat queue" }
            it.add(successorIndex + 1, moving)
        }
        // Snapshot restored whenever a later step throws, so a failed push leaves no recorded
        // reordering or pending push.
        val before = readPushedQueue(dir)
        val priorityMatchIds = queue.map { it.matchId }
        // Appended behind any earlier unsent pushes so `drainBoutPushes` sends them in order.
        val pushes = before.pending + BoutPush(current, successor.matchId)
        // Written before the preferences and activation steps so the new order exists before the
        // switch; both catch blocks undo it.
        savePushedQueue(dir, PushedQueue(priorityMatchIds, pushes))
        val reordered = try {
            // A false result from `commit` makes `check` throw, which the catch turns into a
            // rollback.
            check(getPreferences().edit().remove("swapped_match_id").commit())
            live.copy(queue = queue)
        } catch (e: Exception) {
            savePushedQueue(dir, before)
            throw e
        }
        try {
            activateTournament(
                conn,
                encoded,
                reordered,
                successor.matchId,
                switchingBout = true,
                activeJournalId = activeMatJournalId,
            )
        } catch (e: Exception) {
            savePushedQueue(dir, before)
            throw e
        }
        // The forced refresh runs only after activation succeeded; the method then returns the
        // bout now on the mat.
        syncNow(forceProvisionRefresh = true)
        successor
    }

    /**
     * Advances to the next eligible bout, or to the idle mat when none remain;
     * outside tournaments starts a fresh local match.
     */
    @Throws(IOException::class)
    fun newBout() {
        synchronized(queueLock) {
            ensureClockStopped()
            if (operatingMode == MatsideOperatingMode.TOURNAMENT) {
                // Tournament advancing requires the current result to be settled first.
                check(canSwitchBout()) { "Confirm the current result before advancing" }
                val active = getSession().journalDirectory.toFile()
                val meta = readMeta(active)
                val legacy = File(active, "latest-provision.cbor")
                val envelope = legacy.takeIf(File::exists)?.readBytes() ?: meta.bytes("provision")
                val connection = connection(meta)
                val verified = activeProvisionState ?: TournamentProvision.decode(
                    connection.verifyEnvelope(envelope),
                    connection.rootPublicKey,
                    device,
                )
                DelegatedCertificate.verify(verified.certificate,
                    connection.rootPublicKey, System.currentTimeMillis(), false)
                        .getOrThrow()
                // The bout search runs over this provision, not over `verified` directly.
                val provision = applyPushedQueueOrder(active, verified)
                val next = ScorekeeperSyncPolicy.eligibleBouts(
                    provision,
                    getSession().activeMatchId,
                    getSession().journal,
                ).firstOrNull() ?: run {
                    // The mat goes idle only when a search without a current bout also finds
                    // nothing; otherwise this throws instead of idling.
                    check(ScorekeeperSyncPolicy.eligibleBouts(provision, null, getSession().journal).isEmpty()) {
                        "No other bout is ready on this mat."
                    }
                    // The idle match id is derived from the mat number alone.
                    val idleMatchId = ScorekeeperSyncPolicy.idleMatMatchId(provision.matNumber)
                    check(getPreferences().edit().remove("swapped_match_id").commit())
                    activateTournament(
                        connection,
                        envelope,
                        provision,
                        idleMatchId,
                        switchingBout = true,
                        activeJournalId = activeMatJournalId,
                    )
                    // Only the idle branch sets the status here, since no bout is running to
                    // report.
                    syncStatus = connectedStatusLabel(provision, idleMatchId)
                    syncNow(forceProvisionRefresh = true)
                    // Leaves the synchronized block so the local-match branch below never runs in
                    // tournament mode.
                    return@synchronized
                }
                check(getPreferences().edit().remove("swapped_match_id").commit())
                activateTournament(
                    connection,
                    envelope,
                    provision,
                    next.matchId,
                    switchingBout = true,
                    activeJournalId = activeMatJournalId,
                )
                syncNow(forceProvisionRefresh = true)
                return@synchronized
            }
            // Outside tournaments each bout gets a random id, and its journal lives under
            // `matches/<id>` in app storage.
            val matchId = UUID.randomUUID().toString()
            activate(
                operatingMode,
                matchId,
                openLocal(operatingMode, matchId, File(filesDir, "matches/$matchId"), configuredPracticeRulesetId),
            )
        }
    }

    /**
     * Sends queued bout pushes to the venue until the queue is empty, a retryable failure
     * occurs, or the generation changes.
     */
    private fun drainBoutPushes(
        active: MatsideApplication,
        live: TournamentConnection,
        startedGeneration: Long,
    ) {
        val dir = active.journalDirectory.toFile()
        // Re-evaluated after every item, so a generation change stops the loop between requests.
        while (generation == startedGeneration) {
            // Only the head is read under the lock, and the network request runs outside it so
            // bout switching is not blocked.
            val next = synchronized(queueLock) { readPushedQueue(dir).pending.firstOrNull() } ?: break
            // A head whose match has already started is dropped without being sent.
            if (!isSavedMatchUnstarted(active, next.matchId)) {
                synchronized(queueLock) {
                    val state = readPushedQueue(dir)
                    savePushedQueue(dir, state.copy(pending = state.pending.drop(1)))
                }
                continue
            }
            val result = runCatching {
                live.request(
                    "push_bout",
                    active.tournamentId,
                    active.matNumber,
                    listOf(
                        "match_id" to CborValue.makeText(next.matchId),
                        "after_match_id" to CborValue.makeText(next.afterMatchId),
                    ),
                )
            }
            // The status comes from `VenueHttpException` or is parsed from a message such as
            // "Venue returned HTTP 503 ...", which gives 503.
            result.onFailure { error ->
                val status = (error as? VenueHttpException)?.statusCode
                    ?: error.message.orEmpty().removePrefix("Venue returned HTTP ").take(3).toIntOrNull()
                // No status, 408, 429 and 5xx other than 501 leave the head queued and end this
                // drain. Other failures, such as 400 or 501, fall through and drop the head.
                if (status == null || status in listOf(408, 429) || status >= 500 && status != 501) {
                    Log.w("PriveLor", "Bout push queued for retry", error)
                    return
                }
            }
            synchronized(queueLock) {
                // Checked again under the lock so a drain outdated during the request does not
                // alter the queue.
                if (generation != startedGeneration) return
                val state = readPushedQueue(dir)
                val pending = state.pending.drop(1)
                // `done` becomes true only when this request succeeded and emptied the queue; a
                // dropped failure writes false.
                savePushedQueue(dir, state.copy(pending = pending, done = result.isSuccess && pending.isEmpty()))
            }
        }
    }

}
