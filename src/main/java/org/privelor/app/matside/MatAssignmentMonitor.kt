/*
 * Decides whether this device's delegated mat certificate is ACTIVE, INACTIVE or UNVERIFIED by
 * reading the venue's signed public projection. A background thread from start() fetches one
 * snapshot, then follows a server-sent event stream, reconnecting after each drop, over HTTPS
 * pinned to publisherRoot. Every snapshot body and every event data line goes through
 * acceptProjectionJson, which verifies the signature, drops anything older than what was already
 * applied, and updates status and bout lifecycles under stateLock. applyBoutLifecycles lays those
 * lifecycles over a matching provision's queue. onChange always runs outside the lock, and close()
 * stops the loop and forces UNVERIFIED.
 */
package org.privelor.app.matside

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.PinnedVenueTls
import org.privelor.core.rules.MatBoutAssignment

/** Tracks whether this device's mat grant is still active in the venue's signed public projection. */
class MatAssignmentMonitor(
    val grant: DelegatedCertificate,
    val origin: String,
    val publisherRoot: ByteArray,
    private val onChange: (Boolean, MatAssignmentMonitor) -> Unit,
    initialStatus: MatAssignmentStatus = MatAssignmentStatus.UNVERIFIED,
) : AutoCloseable {
    /**
     * Trims whitespace and trailing slashes so that appending "/api/..." never produces a double
     * slash.
     */
    private val cleanOrigin = origin.trim().trimEnd('/')
    /**
     * Stored lowercase; the projection's key is lowercased too before comparing, so letter case on
     * either side never matters.
     */
    private val deviceKeyHex = DomainCrypto.toHex(grant.subjectPubkey).lowercase()
    /**
     * Built lazily, on the first HTTPS connection; plain HTTP connections skip the cast below and
     * never build it.
     */
    private val tlsFactory: SSLSocketFactory by lazy { PinnedVenueTls(publisherRoot).socketFactory }
    /**
     * Guards the ordering values, authorityGeneration, bouts and every write to status.
     */
    private val stateLock = Any()
    /**
     * Each -1 start lets the first projection with non-negative values pass the ordering checks.
     */
    private var snapshotEpoch = -1L
    private var controlHead = -1L
    private var publishedAt = -1L
    /**
     * Starts at the grant's generation and is only raised by accepted projections; a mat entry
     * whose authority_epoch is below it causes the whole projection to be dropped.
     */
    private var authorityGeneration = grant.authorityGeneration
    /**
     * Keyed by match ID and replaced wholesale, never mutated, so a reference read under the lock
     * stays consistent afterwards.
     */
    private var bouts = mapOf<String, ProjectedBoutLifecycle>()
    /**
     * Counts stream data lines so that readSnapshot can tell whether the stream delivered anything
     * while its fetch was running.
     */
    private val streamMessages = AtomicLong(0)
    /**
     * Volatile because close() reads and clears these from another thread.
     */
    @Volatile private var sseConnection: HttpURLConnection? = null
    @Volatile private var sseThread: Thread? = null

    /**
     * Read without the lock; writes happen only under stateLock in setStatus or
     * acceptProjectionJson.
     */
    @Volatile var status: MatAssignmentStatus = initialStatus
        private set

    private val running = AtomicBoolean(false)
    /**
     * A second concurrent readSnapshot call returns false at once instead of fetching in parallel.
     */
    private val snapshotInFlight = AtomicBoolean(false)

    fun matchesGrant(provision: TournamentProvision): Boolean =
        provision.tournamentId == grant.tournamentId &&
            provision.matNumber == grant.assignedMatId &&
            provision.certificate.certificateId == grant.certificateId &&
            provision.certificate.authorityGeneration == grant.authorityGeneration

    /**
     * Overlays a projected lifecycle only when its assignment revision matches the provision's
     * revision for that match, falling back to provision.revision. Example: no per-match entry for
     * "A", provision.revision 7, projected revision 7 with lifecycle 3 against queued lifecycle 2
     * gives a copy with 3. It returns the same instance when nothing changed.
     */
    fun applyBoutLifecycles(provision: TournamentProvision): TournamentProvision {
        if (!matchesGrant(provision)) return provision
        val current = synchronized(stateLock) { bouts }
        if (current.isEmpty()) return provision
        var changed = false
        val queue = provision.queue.map { assignment ->
            val projected = current[assignment.matchId]
            val revision = provision.assignmentRevisions[assignment.matchId] ?: provision.revision
            if (projected == null || projected.assignmentRevision != revision ||
                assignment.venueLifecycle == projected.lifecycle
            ) {
                assignment
            } else {
                changed = true
                assignment.copy(venueLifecycle = projected.lifecycle)
            }
        }
        return if (changed) provision.copy(queue = queue) else provision
    }

    /**
     * Compares and writes under the lock but calls onChange outside it, and only when the value
     * actually differs.
     */
    private fun setStatus(next: MatAssignmentStatus) {
        val changed = synchronized(stateLock) {
            if (status == next) {
                false
            } else {
                status = next
                true
            }
        }
        if (changed) {
            onChange(true, this)
        }
    }

    /** Verifies the signed projection before any state changes, then applies it
     *  only if it is not older than the last projection seen. */
    fun acceptProjectionJson(projectionJson: String) {
        // The signature is checked before any field is read; every failure surfaces as an
        // exception that the stream and snapshot paths catch.
        if (!AndroidLocalVenueServer.verifySignedPublicProjectionJson(projectionJson, publisherRoot)) {
            throw IllegalArgumentException("Cannot verify the mat assignment")
        }
        val root = Json.parseToJsonElement(projectionJson).jsonObject
        if (root["tournament_id"]?.jsonPrimitive?.content != grant.tournamentId) {
            throw IllegalArgumentException("Projection belongs to a different tournament")
        }
        val epoch = root["snapshot_epoch"]?.jsonPrimitive?.longOrNull
            ?: error("Missing snapshot_epoch")
        val sequenceHead = root["control_sequence_head"]?.jsonPrimitive?.longOrNull
            ?: error("Missing control_sequence_head")
        val generatedAt = root["published_at_ms"]?.jsonPrimitive?.longOrNull
            ?: error("Missing published_at_ms")
        // A missing array becomes empty, and elements of the wrong JSON type are skipped silently.
        val projectedMats = (root["mats"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
        val projectedBouts = (root["bouts"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
        val revokedCertificates = (root["revoked_certificate_ids"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.content }
            ?.toSet()
            .orEmpty()

        var changed = false
        var shouldNotify = true
        synchronized(stateLock) {
            // These returns leave the whole method, so a stale projection changes nothing and
            // fires no callback. Example: with epoch 4, head 10 and published 1000 already stored,
            // (4, 10, 999) is dropped and (4, 11, 500) is accepted. A projection published before
            // the grant was issued is always dropped.
            if (epoch < snapshotEpoch) return
            if (
                sequenceHead < controlHead ||
                (sequenceHead == controlHead && generatedAt < publishedAt) ||
                generatedAt < grant.issuedAtMs
            ) return
            val projectedList = projectedMats.filter {
                it["mat_id"]?.jsonPrimitive?.longOrNull?.toInt() == grant.assignedMatId
            }
            val projected = projectedList.firstOrNull()
            val authorityEpoch = projected?.get("authority_epoch")?.jsonPrimitive?.longOrNull
            // A missing authority_epoch passes this check, but it later makes a well-formed entry
            // INACTIVE because null never equals the grant's generation.
            if (projected != null && authorityEpoch != null && authorityEpoch < authorityGeneration) return
            // The ordering values are recorded even when the result below is UNVERIFIED.
            snapshotEpoch = epoch
            controlHead = sequenceHead
            publishedAt = generatedAt

            val nextStatus: MatAssignmentStatus
            // Two or more entries for this mat are ambiguous; authorityGeneration and bouts are
            // left as they were.
            if (projectedList.size > 1) {
                nextStatus = MatAssignmentStatus.UNVERIFIED
            } else {
                projected?.let { if (authorityEpoch != null) authorityGeneration = authorityEpoch }
                val state = projected?.get("status")?.jsonPrimitive?.content.orEmpty()
                // A missing entry or HANDOFF_STOPPED gives INACTIVE without clearing the stored
                // bouts.
                nextStatus = if (projected == null || state == "HANDOFF_STOPPED") {
                    MatAssignmentStatus.INACTIVE
                } else {
                    val deviceHex = projected["device_pubkey_hex"]?.jsonPrimitive?.content.orEmpty()
                    val deviceId = projected["android_device_id"]?.jsonPrimitive?.content.orEmpty()
                    // Malformed entries (unknown state, key not 64 hex digits, blank device ID)
                    // give UNVERIFIED; well-formed entries naming another key, device, generation,
                    // or a revoked certificate give INACTIVE.
                    val verdict = when {
                        (state != "ONLINE_SYNCED" && state != "OFFLINE_SCORING") ||
                            !HEX_64.matches(deviceHex) ||
                            deviceId.isBlank() ->
                            MatAssignmentStatus.UNVERIFIED
                        deviceHex.lowercase() != deviceKeyHex ||
                            deviceId != grant.subjectKeyId ||
                            authorityEpoch != grant.authorityGeneration ||
                            grant.certificateId in revokedCertificates ->
                            MatAssignmentStatus.INACTIVE
                        else -> MatAssignmentStatus.ACTIVE
                    }
                    // Bout lifecycles are only taken from a projection naming this exact certificate.
                    if (verdict == MatAssignmentStatus.ACTIVE &&
                        projected["certificate_id"]?.jsonPrimitive?.content.orEmpty() == grant.certificateId
                    ) {
                        // Bouts are replaced only here. Each bout needs a mat, an authority epoch,
                        // a match ID, a revision and a lifecycle, or it is skipped; a blank or
                        // missing delegate accepts any device.
                        bouts = projectedBouts.mapNotNull { bout ->
                            val mat = bout["assigned_mat_id"]?.jsonPrimitive?.longOrNull?.toInt()
                                ?: return@mapNotNull null
                            val epochAtOpen = bout["authority_epoch"]?.jsonPrimitive?.longOrNull
                                ?: return@mapNotNull null
                            val delegate = bout["delegated_android_device_id"]?.jsonPrimitive?.contentOrNull
                                ?.takeIf { it.isNotBlank() }
                            if (
                                mat != grant.assignedMatId ||
                                epochAtOpen != authorityEpoch ||
                                (delegate != null && delegate != deviceId)
                            ) return@mapNotNull null
                            ProjectedBoutLifecycle(
                                matchId = bout["match_id"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                                    ?: return@mapNotNull null,
                                assignedMatId = mat,
                                assignmentRevision = bout["assignment_revision"]?.jsonPrimitive?.longOrNull
                                    ?: return@mapNotNull null,
                                authorityEpoch = epochAtOpen,
                                delegatedDeviceId = delegate,
                                lifecycle = bout["lifecycle"]?.jsonPrimitive?.longOrNull?.toInt()
                                    ?: return@mapNotNull null,
                            )
                        }.associateBy { it.matchId }
                    }
                    verdict
                }
            }
            // Compared before the write below, so the callback learns whether the status itself
            // moved.
            changed = status != nextStatus
            // An active projection always notifies, since its bouts may have changed.
            shouldNotify = changed || nextStatus == MatAssignmentStatus.ACTIVE
            status = nextStatus
        }
        // Called outside the lock, so the callback may call back into this monitor without
        // deadlocking.
        if (shouldNotify) onChange(changed, this@MatAssignmentMonitor)
    }

    /**
     * Redirects are not followed, so a 3xx reply fails the 200 check in readSnapshot.
     */
    private fun openSnapshotConnection(): HttpURLConnection =
        (URI("$cleanOrigin/api/privelor-live-projection").toURL().openConnection() as HttpURLConnection).apply {
            (this as? HttpsURLConnection)?.sslSocketFactory = tlsFactory
            connectTimeout = 5000
            readTimeout = 5000
            instanceFollowRedirects = false
            setRequestProperty("Cache-Control", "no-cache")
        }

    /**
     * Returns true whenever acceptProjectionJson did not throw, even if it ignored the projection
     * as stale.
     */
    fun readSnapshot(keepGrantOnFailure: Boolean = false): Boolean {
        if (!snapshotInFlight.compareAndSet(false, true)) return false
        val messageMark = streamMessages.get()
        var connection: HttpURLConnection? = null
        return try {
            try {
                connection = openSnapshotConnection()
                if (connection.responseCode != 200) error("Mat snapshot unavailable (${connection.responseCode})")
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                acceptProjectionJson(body)
                true
            } catch (e: Exception) {
                // Example: the mark is 5, and the stream delivers a line during the fetch, so the
                // count becomes 6; the fresher stream data wins and the status is not downgraded.
                if (!keepGrantOnFailure && streamMessages.get() == messageMark) {
                    setStatus(MatAssignmentStatus.UNVERIFIED)
                }
                false
            }
        } finally {
            connection?.disconnect()
            snapshotInFlight.set(false)
        }
    }

    private fun openEventConnection(): HttpURLConnection =
        (URI("$cleanOrigin/api/privelor-live-events").toURL().openConnection() as HttpURLConnection).apply {
            (this as? HttpsURLConnection)?.sslSocketFactory = tlsFactory
            connectTimeout = 5000
            // A stream silent for more than 35 seconds times out, ending this cycle and triggering
            // a reconnect.
            readTimeout = 35000
            instanceFollowRedirects = false
            setRequestProperty("Accept", "text/event-stream")
            setRequestProperty("Cache-Control", "no-cache")
        }

    /**
     * Each "data:" line is treated as one complete projection; other lines are ignored, and
     * multi-line data fields are not joined.
     */
    private fun BufferedReader.readEventLines() {
        while (running.get()) {
            val line = readLine() ?: break
            if (!line.startsWith("data:")) continue
            val data = line.substring(5).trim()
            if (data.isEmpty()) continue
            // Counted before parsing, so even a line that fails to parse blocks a concurrent
            // snapshot from downgrading.
            streamMessages.incrementAndGet()
            try {
                acceptProjectionJson(data)
            } catch (e: Exception) {
                // A bad line downgrades status but does not end the stream.
                setStatus(MatAssignmentStatus.UNVERIFIED)
            }
        }
    }

    /**
     * Returns false only when an exception escapes; a non-200 reply or a normally ended stream
     * returns true after its status handling.
     */
    private fun streamEvents(connection: HttpURLConnection): Boolean {
        sseConnection = connection
        return try {
            if (connection.responseCode != 200) {
                setStatus(MatAssignmentStatus.UNVERIFIED)
            } else {
                // The snapshot is read only after the stream is confirmed open, keeping an ACTIVE
                // grant if that fetch fails.
                readSnapshot(status == MatAssignmentStatus.ACTIVE)
                BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8))
                    .use { reader -> reader.readEventLines() }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Any failure while still running downgrades to UNVERIFIED and tries one snapshot before the
     * caller pauses.
     */
    private fun runEventCycle() {
        var connection: HttpURLConnection? = null
        try {
            connection = try {
                openEventConnection()
            } catch (e: Exception) {
                null
            }
            if (connection == null || !streamEvents(connection)) {
                if (running.get()) {
                    setStatus(MatAssignmentStatus.UNVERIFIED)
                    readSnapshot()
                }
            }
        } finally {
            connection?.disconnect()
            // Cleared only if close() has not already replaced or cleared it.
            if (sseConnection === connection) sseConnection = null
        }
    }

    /** Reads a snapshot, then follows the live event stream, reconnecting after a pause whenever it ends. */
    fun start() {
        // Ignored while running; after close() it can start a fresh thread.
        if (!running.compareAndSet(false, true)) return
        val thread = Thread({
            readSnapshot(keepGrantOnFailure = status == MatAssignmentStatus.ACTIVE)
            while (running.get()) {
                runEventCycle()
                // Re-tests the loop condition, so a close() during the cycle ends the loop without
                // the pause.
                if (!running.get()) continue
                try {
                    // Interrupting the thread during this pause ends the loop.
                    Thread.sleep(2500)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }, "privelor-mat-monitor-${grant.assignedMatId}").apply { isDaemon = true }
        thread.start()
        sseThread = thread
    }

    /**
     * Disconnecting unblocks a pending read and interrupting ends the pause; a cycle already in
     * progress may still apply one last projection.
     */
    override fun close() {
        running.set(false)
        try { sseConnection?.disconnect() } catch (e: Throwable) {}
        sseConnection = null
        sseThread?.interrupt()
        sseThread = null
        setStatus(MatAssignmentStatus.UNVERIFIED)
    }

    companion object {
        /**
         * Accepts exactly 64 hexadecimal characters in either case.
         */
        private val HEX_64 = Regex("^[a-f0-9]{64}$", RegexOption.IGNORE_CASE)
    }
}
