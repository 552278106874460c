/*
 * Uploads a mat's pending journal events to the venue connection and activates a synced tournament
 * provision. Both paths take a generation value from the caller. Each time, before changing the
 * journal or the provision, they check it against the current generation and the pause state while
 * holding queueLock. A superseded sync or a pause therefore stops the work without acknowledging
 * or activating anything. syncStatus carries the visible connection label.
 */
package org.privelor.app.matside

import android.app.Application
import android.os.SystemClock
import java.io.File
import org.privelor.core.protocol.CborValue
import org.privelor.core.rules.MatBoutAssignment

class AndroidMatsideApplication : Application() {
    /**
     * Held around every generation and pause re-check together with the change that follows it, so
     * the check and the change run as one step.
     */
    private val queueLock = Any()

    /**
     * Volatile so the drain loop, which reads it outside the lock, sees a newer value without
     * locking; any mismatch with expectedGeneration ends the work.
     */
    @Volatile
    private var generation: Long = 0

    /**
     * Only this class can assign it; volatile so readers on other threads see the latest label.
     */
    @Volatile
    var syncStatus = "Not connected"
        private set

    data class MatRejoinReview(
        val matNumber: Int,
        val localSequence: Long,
        val venueSequence: Long,
        val headsMatch: Boolean,
        val pendingEvents: Int,
        val pendingPushes: Int,
        val confirm: () -> Unit
    )

    private data class BoutPush(
        val matchId: String,
        val afterMatchId: String
    )

    /**
     * The defaults describe an empty queue; activateSyncedTournament saves a default instance to
     * reset the pushed-queue state.
     */
    private data class PushedQueue(
        val order: List<String> = emptyList(),
        val pending: List<BoutPush> = emptyList(),
        val awaitingProvision: Boolean = false
    )

    data class QueuedBoutSummary(
        val assignment: MatBoutAssignment,
        val active: Boolean,
        val confirmed: Boolean,
        val started: Boolean,
        val canLoad: Boolean,
        val canPush: Boolean
    )

    // Uploads pending journal events until the outbox is empty, the mat is paused
    // or a newer sync generation has started.
    private fun drainJournalOutbox(
        baseKey: String,
        journalId: String,
        matside: MatsideApplication,
        expectedGeneration: Long,
        client: TournamentConnection
    ) {
        /**
         * The outbox is re-read each round, so events appended during a request are sent on a
         * later pass.
         */
        while (this.generation == expectedGeneration && !isMatPaused(baseKey, journalId)) {
            val pending = matside.journal.pendingOutbox()
            if (pending.isEmpty()) break
            // A lone event is sent on its own and must be echoed back exactly, by match id,
            // sequence and event id.
            if (pending.size == 1) {
                val event = pending.first()
                val ack = client.verifyEnvelope(
                    client.request(
                        "event",
                        matside.tournamentId,
                        matside.matNumber,
                        listOf("event" to CborValue.makeBytes(event.encodeWireCbor().getOrThrow()))
                    )
                )
                val accepted = ack.text("match_id") == event.matchId &&
                    ack.number("sequence") == event.sequence &&
                    ack.bytes("event_id").contentEquals(event.eventId)
                require(accepted) { "Venue acknowledged a different event" }
                synchronized(queueLock) {
                    // Returning rather than breaking drops the acknowledgement if a newer sync or
                    // a pause arrived during the request.
                    if (this.generation != expectedGeneration || isMatPaused(baseKey, journalId)) return
                    matside.journal.acknowledgeOutboxThrough(
                        event.sequence,
                        SystemClock.elapsedRealtime()
                    )
                }
                continue
            }
            // At most 128 events per request; any remainder is sent on the next pass.
            val batch = pending.take(128)
            val ack = client.verifyEnvelope(
                client.request(
                    "events",
                    matside.tournamentId,
                    matside.matNumber,
                    listOf(
                        "events" to CborValue.makeArray(
                            batch.map { CborValue.makeBytes(it.encodeWireCbor().getOrThrow()) }
                        )
                    )
                )
            )
            val accepted = ack.number("accepted_sequence")
            // For a batch with sequences 10 to 137, an accepted value of 137 or higher passes,
            // while 130 throws.
            require(accepted >= batch.last().sequence) {
                "Venue accepted sequence $accepted below batch tail ${batch.last().sequence}"
            }
            synchronized(queueLock) {
                if (this.generation != expectedGeneration || isMatPaused(baseKey, journalId)) return
                // Clamped to the local head: if the venue accepts 200 but the head is 150,
                // acknowledgement stops at 150.
                matside.journal.acknowledgeOutboxThrough(
                    minOf(accepted, matside.journal.headSequence()),
                    SystemClock.elapsedRealtime()
                )
            }
        }
    }

    // Activates the synced provision unless a newer sync started or uploads are paused.
    private fun activateSyncedTournament(
        expectedGeneration: Long,
        marker: File?,
        provision: TournamentProvision,
        matside: MatsideApplication,
        client: TournamentConnection,
        aggregateRoot: ByteArray,
        journalId: String,
        monitor: Boolean,
        previousProvision: TournamentProvision
    ) {
        // The re-check, reset, activation and status update all happen under the lock.
        synchronized(queueLock) {
            if (generation != expectedGeneration || uploadsPaused) return
            // A null marker throws here, before anything is activated.
            savePushedQueue(marker!!, PushedQueue())
            val initialMatchId = ScorekeeperSyncPolicy.selectInitialMatchId(
                provision,
                matside.activeMatchId,
                true,
                null,
                currentBootId(),
                SystemClock.elapsedRealtimeNanos()
            )
            activateTournament(client, aggregateRoot, provision, initialMatchId, rejoined = false, journalId = journalId)
            // The assignment monitor is started when requested, or when the authority generation
            // differs from the previous provision's.
            if (monitor || provision.certificate.authorityGeneration != previousProvision.certificate.authorityGeneration) {
                startAssignmentMonitor(
                    provision,
                    client.endpoint,
                    client.rootPublicKey,
                    MatAssignmentStatus.ACTIVE
                )
            }
            syncStatus = connectedStatusLabel(provision, initialMatchId)
        }
    }

    /**
     * Calls the overload with false.
     */
    fun syncNow() {
        syncNow(false)
    }

}
