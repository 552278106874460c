package org.privelor.app.matside

import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonObject
import org.privelor.core.protocol.decodeBinaryBracketState
import org.privelor.core.protocol.decodeBinarySignedPacket
import org.privelor.core.protocol.decodeBinarySummary
import org.privelor.core.protocol.decodeBinaryMatBoard
import org.privelor.core.protocol.encodeBinaryBracketState
import org.privelor.core.protocol.encodeBinarySummary
import org.privelor.core.protocol.encodeBinaryMatBoard

internal class AndroidLocalVenueServer(
    private val sinkId: String,
    bindHost: String,
    endpointHosts: List<String>,
    role: VenueServerRole,
    private val broker: VenueRoomBroker,
    private val customServerCredential: String? = null,
) : AutoCloseable {
    private var running = false

    @Volatile
    private var signedProjectionSha256: String = ""

    @Volatile
    internal var body: JsonObject = JsonObject(emptyMap())

    private var lastCompactPackets: Map<String, ByteArray> = emptyMap()
    private var lastCompactRawPackets: Map<String, ByteArray> = emptyMap()

    internal val compactSseSignals = ConcurrentHashMap.newKeySet<Channel<Unit>>()
    internal val compactSseSocketClients = ConcurrentHashMap<Socket, ArrayBlockingQueue<Unit>>()
    private val compactSseLock = Any()

    // Most recent SSE wire frames, replayed to subscribers that reconnect with a since cursor
    private val compactSseRing = ArrayDeque<CompactSseFrame>()
    /**
     * Zero means no sync has been recorded yet.
     */
    private var compactSseSeq = 0L
    private var compactSseTournamentId = ""
    private var compactSseHeadSha256 = ""
    private var compactSseInitPayloadJson = ""

    private fun notifyCompactSseSubscribers() {
        // Both sends are non-blocking, so a subscriber whose channel or queue is full misses this
        // wakeup. Signals carry no data, and readers fetch frames by cursor.
        compactSseSignals.forEach { it.trySend(Unit) }
        compactSseSocketClients.values.forEach { it.offer(Unit) }
    }

    /**
     * Re-encodes a bracket-state packet with the per-bout score fields zeroed, so two states
     * can be compared structurally. Copies are positional: the zeroed fields are the 8th, 9th,
     * 12th to 17th, 20th and 22nd bout fields and the 5th state field.
     */
    private fun stripBracketBoutScores(rawPacketBytes: ByteArray): ByteArray {
        val state = decodeBinaryBracketState(
            decodeBinarySignedPacket(rawPacketBytes).body,
        )
        val bouts = state.bouts.map {
            it.copy(
                it.component1(), it.component2(), it.component3(), it.component4(),
                it.component5(), it.component6(), it.component7(),
                0L, 0L,
                it.component10(), it.component11(),
                0L, 0L, 0L, 0L, 0L, 0L,
                it.component18(), it.component19(),
                0L,
                it.component21(),
                0L,
            )
        }
        return encodeBinaryBracketState(
            state.copy(
                state.component1(), state.component2(), state.component3(), state.component4(),
                0L,
                state.component6(),
                bouts,
            ),
        )
    }

    /**
     * Re-encodes a summary packet with the per-bracket hashes and counters zeroed. Copies are
     * positional: the 4th to 6th directory entry fields and the 3rd summary field are replaced.
     */
    private fun stripSummaryBracketHashes(rawPacketBytes: ByteArray): ByteArray {
        val summary = decodeBinarySummary(
            decodeBinarySignedPacket(rawPacketBytes).body,
        )
        // Each bracket hash is replaced by 32 zero bytes, so only the other fields take part in
        // the comparison.
        val zeroHash = ByteArray(32)
        val brackets = summary.brackets.map {
            it.copy(it.component1(), it.component2(), it.component3(), 0L, 0L, zeroHash)
        }
        return encodeBinarySummary(
            summary.copy(
                summary.component1(), summary.component2(),
                0L,
                summary.component4(), summary.component5(), summary.component6(), summary.component7(),
                brackets,
            ),
        )
    }

    /**
     * Re-encodes a mat-board packet with the live score fields of every mat zeroed. Copies are
     * positional: the 7th to 11th, 14th and 17th mat fields and the 3rd board field are replaced.
     */
    private fun stripMatBoardLiveScores(rawPacketBytes: ByteArray): ByteArray {
        val board = decodeBinaryMatBoard(
            decodeBinarySignedPacket(rawPacketBytes).body,
        )
        // The 14th mat field is replaced by an empty byte array instead of a zero.
        val emptyBytes = ByteArray(0)
        val mats = board.mats.map {
            it.copy(
                it.component1(), it.component2(), it.component3(),
                it.component4(), it.component5(), it.component6(),
                0L, 0L, 0L, 0L, 0L,
                it.component12(), it.component13(),
                emptyBytes,
                it.component15(), it.component16(),
                0L,
            )
        }
        return encodeBinaryMatBoard(
            board.copy(mats, board.component2(), 0L),
        )
    }

    /**
     * Drops changed bracket-state, mat-board and summary packets whose only difference from
     * the previous raw packet lies in the stripped score or hash fields, since the accompanying
     * bout and mat updates already carry that change.
     */
    private fun selectMinimalCompactSseDelta(
        changedPackets: List<VenueBracketPacket>,
        previousRawByKey: Map<String, ByteArray>,
    ): List<VenueBracketPacket> {
        val boutUpdatesByBracket = changedPackets
            .filter { it.topic == "bout-update" }
            .groupBy { it.bracketId }
        val matBoardItemIds = changedPackets
            .filter { it.topic == "mat-update" }
            .map { it.itemId }
            .toSet()
        // A packet with no previous raw bytes under its key is always kept.
        return changedPackets.filterNot { packet ->
            val previousRaw = previousRawByKey["${packet.topic}:${packet.bracketId}:${packet.itemId}"]
                ?: return@filterNot false
            when (packet.topic) {
                "bracket-state" ->
                    boutUpdatesByBracket[packet.bracketId].orEmpty().size == 1 &&
                        runCatching {
                            stripBracketBoutScores(previousRaw).contentEquals(
                                stripBracketBoutScores(packet.bytes),
                            )
                        }.getOrDefault(false)
                "mat-board" ->
                    matBoardItemIds.isNotEmpty() &&
                        runCatching {
                            stripMatBoardLiveScores(previousRaw).contentEquals(
                                stripMatBoardLiveScores(packet.bytes),
                            )
                        }.getOrDefault(false)
                "tournament-summary" ->
                    runCatching {
                        stripSummaryBracketHashes(previousRaw).contentEquals(
                            stripSummaryBracketHashes(packet.bytes),
                        )
                    }.getOrDefault(false)
                else -> false
            }
        }
    }

    private fun syncCompactPublication(broadcastToBroker: Boolean) {
        // The state is snapshotted under this lock, and that lock is released before
        // compactSseLock is taken. The two locks are never held together.
        val (tid, sha, packets) = synchronized(this) {
            val currentTournamentId = tournamentId
            val currentSha = signedProjectionSha256
            val currentPackets = if (
                role == VenueServerRole.PRIMARY &&
                currentTournamentId.isNotBlank() &&
                body.array("athletes").isNotEmpty()
            ) {
                currentBracketPackets()
                    .filterNot {
                        it.topic == "bracket-full" ||
                            it.topic == "bracket-eventlog"
                    }
            } else {
                emptyList()
            }
            Triple(currentTournamentId, currentSha, currentPackets)
        }

        val changedPackets = mutableListOf<VenueBracketPacket>()
        var frameBroadcast: ByteArray? = null

        synchronized(compactSseLock) {
            // Nothing changed since the last sync and nothing to hand to the broker
            if (compactSseSeq > 0 && sha == compactSseHeadSha256 && tid == compactSseTournamentId) {
                if (!broadcastToBroker) return
            }

            // A tournament switch or an empty packet set drops the ring and both previous maps.
            // Every packet then counts as new, and later cursors cannot match old frames.
            if (tid != compactSseTournamentId || packets.isEmpty()) {
                compactSseRing.clear()
                lastCompactPackets = emptyMap()
                lastCompactRawPackets = emptyMap()
            }
            val currentByKey = packets.associate {
                "${it.topic}:${it.bracketId}:${it.itemId}" to bracketPacketContent(it)
            }
            val currentRawByKey = packets.associate { "${it.topic}:${it.bracketId}:${it.itemId}" to it.bytes }
            val diffChanged = packets.filterNot { packet ->
                val key = "${packet.topic}:${packet.bracketId}:${packet.itemId}"
                val prior = lastCompactPackets[key]
                // A packet counts as changed when it has no prior entry or when its content
                // differs. Raw bytes are not compared here.
                prior != null && prior.contentEquals(currentByKey.getValue(key))
            }
            // SSE frames carry the minimal delta; the broker still gets every changed packet.
            val frameChanged = selectMinimalCompactSseDelta(diffChanged, lastCompactRawPackets)
            if (broadcastToBroker) {
                changedPackets.addAll(diffChanged)
            }
            lastCompactPackets = currentByKey
            lastCompactRawPackets = currentRawByKey

            // After a full baseline, avoid waking SSE subscribers on fingerprint-only syncs.
            if (compactSseSeq == 0L || sha != compactSseHeadSha256 || tid != compactSseTournamentId || diffChanged.isNotEmpty()) {
                val seq = compactSseSeq + 1
                compactSseSeq = seq
                compactSseTournamentId = tid
                compactSseHeadSha256 = sha
                // Baseline payload for subscribers that open or reconnect.
                val sseInitTopics = setOf(
                    "tournament-summary",
                    "bracket-state",
                    "mat-board",
                    "mat-update",
                )
                // An empty string means there is no baseline. Readers then send a sync frame in
                // its place.
                compactSseInitPayloadJson = if (packets.any { it.topic in sseInitTopics }) {
                    encodeCompactPacketsJson(seq, tid, sha, packets.filter { it.topic in sseInitTopics })
                } else {
                    ""
                }
                val frameBytes = if (frameChanged.isNotEmpty()) {
                    formatNamedSseFrame(
                        seq,
                        "compact",
                        encodeCompactPacketsJson(seq, tid, sha, frameChanged),
                    )
                } else {
                    // When every changed packet was dropped as redundant, or only the sha moved, a
                    // resync frame carrying just seq, tid and sha is emitted.
                    formatNamedSseFrame(seq, "resync", encodeCompactSyncJson(seq, tid, sha))
                }
                // The ring is capped at 512 frames. Subscribers further behind than that fall back
                // to the baseline plus a resync frame.
                while (compactSseRing.size >= 512) compactSseRing.removeFirst()
                compactSseRing.addLast(CompactSseFrame(seq, tid, sha, frameBytes))
                frameBroadcast = frameBytes
            }
        }

        // Broker sends and subscriber wakeups run outside compactSseLock, so slow I/O does not
        // block readers of the ring.
        if (broadcastToBroker && tid.isNotBlank()) {
            changedPackets.forEach { packet ->
                broker.broadcastData(
                    tid,
                    packet.bytes,
                    packet.topic,
                    2,
                    packet.bracketId.ifBlank { null },
                )
            }
        }
        if (frameBroadcast != null) notifyCompactSseSubscribers()
    }

    /** Frames to send when a subscriber opens or reconnects after [sinceSeq]. */
    internal fun compactSseInitialFrames(sinceSeq: Long): Triple<Long, String, List<ByteArray>> {
        // The first subscriber triggers a sync that does not reach the broker. If that sync fails,
        // seq stays 0 and a sync frame for seq 0 is returned.
        val needsSync = synchronized(compactSseLock) { compactSseSeq == 0L }
        if (needsSync) {
            runCatching { syncCompactPublication(broadcastToBroker = false) }
        }
        return synchronized(compactSseLock) {
            val seq = compactSseSeq
            val tid = compactSseTournamentId
            val sha = compactSseHeadSha256
            val initPayload = compactSseInitPayloadJson
                .takeIf { it.isNotEmpty() }
                ?.let { formatNamedSseFrame(seq, "compact", it) }
            val syncFrame = formatNamedSseFrame(seq, "sync", encodeCompactSyncJson(seq, tid, sha))
            val frames = when {
                // A cursor of zero or below means a fresh subscriber, which gets the baseline when
                // one exists.
                sinceSeq <= 0L -> listOf(initPayload ?: syncFrame)
                sinceSeq == seq -> listOf(syncFrame)
                // The ring can serve a cursor only if it still holds every frame after it. The
                // client has seen up to sinceSeq, so the oldest held frame must be at most
                // sinceSeq + 1. For example, with frames 10..521 held, sinceSeq 9 gets 10..521,
                // while sinceSeq 8 has lost frame 9 and gets the baseline plus a resync frame.
                compactSseRing.isNotEmpty() &&
                    sinceSeq >= compactSseRing.first().seq - 1L &&
                    sinceSeq < seq ->
                    compactSseRing.filter { it.seq > sinceSeq }.map { it.wireBytes }
                else -> listOfNotNull(
                    initPayload,
                    formatNamedSseFrame(seq, "resync", encodeCompactSyncJson(seq, tid, sha)),
                )
            }
            Triple(seq, tid, frames)
        }
    }

    /**
     * Frames after [cursor] for a subscriber following tournament [cursorTid]; falls back to
     * the baseline plus a resync frame when the ring cannot serve the cursor.
     */
    internal fun compactSseNextFrames(
        cursor: Long,
        cursorTid: String,
    ): Triple<Long, String, List<ByteArray>> {
        return synchronized(compactSseLock) {
            val seq = compactSseSeq
            val tid = compactSseTournamentId
            val sha = compactSseHeadSha256
            when {
                // A subscriber that is already current gets no frames.
                cursor == seq && cursorTid == tid -> Triple(seq, tid, emptyList<ByteArray>())
                // A cursor from another tournament can never be served from the ring, because the
                // ring is cleared when the tournament changes. Such a subscriber gets the baseline
                // instead.
                cursorTid == tid &&
                    compactSseRing.isNotEmpty() &&
                    cursor >= compactSseRing.first().seq - 1L &&
                    cursor < seq ->
                    Triple(
                        seq,
                        tid,
                        compactSseRing.filter { it.seq > cursor }.map { it.wireBytes },
                    )
                else -> {
                    val initPayload = compactSseInitPayloadJson
                        .takeIf { it.isNotEmpty() }
                        ?.let { formatNamedSseFrame(seq, "compact", it) }
                    Triple(
                        seq,
                        tid,
                        listOfNotNull(
                            initPayload,
                            formatNamedSseFrame(seq, "resync", encodeCompactSyncJson(seq, tid, sha)),
                        ),
                    )
                }
            }
        }
    }

}
