package org.privelor.feature.p2p

import kotlin.math.max
import org.privelor.core.journal.DurableEventJournal
import org.privelor.core.protocol.ErrorCode
import org.privelor.core.protocol.ProtocolResult
import org.privelor.core.protocol.SignedEvent

/**
 * MATSIDE P2P TRANSPORT NODE
 * Implements restricted mat-side rooms, bounded upstream peers, and strict 16,128-byte WireFrame fragmentation.
 */
class MatsideP2pNode(
    val nodeId: String,
    val matNumber: Int, // Mat number (1..20)
    val highWatermarkBytes: Int = 65536, // 64KB live high watermark limit
    val lowWatermarkBytes: Int = 32768   // 32KB low watermark for draining
) {
    companion object {
        const val MAX_MAT_ROOM_PEERS = 4
        const val MAX_TOURNAMENT_MATS = 20 // Mats 1..20
        const val MAX_MAT_UPSTREAM_PEERS = 3 // Upstream peers per mat
        const val FRAME_PAYLOAD_BYTES = 16128 // 16,128 bytes raw payload (under MAX_FRAME_BYTES)
        const val MAX_FRAME_BYTES = 16384
        const val TRYSTERO_ACTION_SIG = "om-sig"
        const val TRYSTERO_ACTION_RPC = "om-rpc"
        const val CONTROL_OFFICIALS_ROOM_ID = "control:officials" // Officials control room

        /**
         * Derives the mat-side room ID for a given mat number.
         * Isolated from officials control bucket.
         */
        fun matRoomId(matNumber: Int): String {
            require(matNumber in 1..MAX_TOURNAMENT_MATS) { "matNumber ($matNumber) must be in 1..$MAX_TOURNAMENT_MATS" }
            // Namespaced custom bucket (prefixed mat:) to prevent collisions with control:officials
            return "mat:$matNumber"
        }
    }

    init {
        require(matNumber in 1..MAX_TOURNAMENT_MATS) { "matNumber ($matNumber) must be in 1..$MAX_TOURNAMENT_MATS" }
    }

    val roomId: String = matRoomId(matNumber)

    val signalingAction: String = TRYSTERO_ACTION_SIG
    val rpcAction: String = TRYSTERO_ACTION_RPC

    // Local upstream peer connections (max 3 peers upstream)
    private val upstreamPeers = mutableSetOf<String>()

    /**
     * Registers a new upstream peer.
     * Enforces maximum of 3 upstream peers per device.
     */
    @Synchronized
    fun registerUpstreamPeer(peerId: String): ProtocolResult<Boolean> {
        if (upstreamPeers.contains(peerId)) {
            return ProtocolResult.ok(true)
        }
        if (upstreamPeers.size >= MAX_MAT_UPSTREAM_PEERS) {
            return ProtocolResult.fail(
                ErrorCode.BOUNDS_EXCEEDED,
                "Mat device upstream peers bounded to $MAX_MAT_UPSTREAM_PEERS (REQ-NET-08)"
            )
        }
        upstreamPeers.add(peerId)
        return ProtocolResult.ok(true)
    }

    private var nextMessageId: Long = 1L

    private val officialQueue = ArrayDeque<WireFrame>()
    private val currentStateQueue = ArrayDeque<WireFrame>()
    private val bulkQueue = ArrayDeque<WireFrame>()

    private var queuedLiveBytes: Int = 0
    private var bulkPaused = false

    /**
     * Validates that private medical/weigh-in traffic is bounded to control:officials and never leaked to mats.
     */
    @Synchronized
    fun validateRoomDomainTraffic(domainPrefix: String): ProtocolResult<Boolean> {
        if (domainPrefix == "PriveLor:control:v1") {
            return ProtocolResult.fail(
                ErrorCode.PRIVACY_VIOLATION,
                "PriveLor:control:v1 private weigh-in/medical traffic is strictly isolated to control:officials and forbidden on $roomId"
            )
        }
        val allowedPrefixes = setOf(
            "PriveLor:event:v1", "PriveLor:clock:v1", "PriveLor:heartbeat:v1", "PriveLor:cert:v1"
        )
        if (domainPrefix !in allowedPrefixes) {
            return ProtocolResult.fail(
                ErrorCode.INVALID_ARGUMENT,
                "Unsupported domain prefix $domainPrefix on room $roomId"
            )
        }
        return ProtocolResult.ok(true)
    }

    /**
     * Updates the live mat-side WebRTC peer ids for admission accounting.
     * This does not authenticate peers or establish trust.
     */
    @Synchronized
    fun replaceLivePeers(peers: Set<String>) {
        require(peers.size <= MAX_MAT_UPSTREAM_PEERS)
        upstreamPeers.clear()
        upstreamPeers.addAll(peers)
    }

    @Synchronized
    fun upstreamPeers(): Set<String> = upstreamPeers.toSet()

    /**
     * Enqueues a message to the appropriate prioritized channel class queue.
     * Automatically fragments messages exceeding FRAME_PAYLOAD_BYTES into sequential WireFrames.
     */
    @Synchronized
    fun enqueueMessage(
        channel: ChannelClass,
        topic: String,
        payload: ByteArray,
        stateScope: String = topic
    ): ProtocolResult<List<WireFrame>> {
        if (topic.isEmpty()) {
            return ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "WireFrame topic must not be empty")
        }

        val messageId = nextMessageId++
        val totalLength = payload.size
        val fragmentCount = if (totalLength == 0) 1 else (totalLength + FRAME_PAYLOAD_BYTES - 1) / FRAME_PAYLOAD_BYTES
        val frames = mutableListOf<WireFrame>()

        if (channel == ChannelClass.CURRENT_STATE && currentStateQueue.any { it.stateScope == stateScope }) {
            // Keep a message whose first queued frame is a later fragment (already partly sent); drop the rest of the scope
            val frontMessageId = currentStateQueue.firstOrNull { it.stateScope == stateScope }
                ?.takeIf { it.fragmentIndex > 0 }?.messageId
            val replaced = currentStateQueue.filter {
                it.stateScope == stateScope && (frontMessageId == null || it.messageId != frontMessageId)
            }
            currentStateQueue.removeAll(replaced.toSet())
            queuedLiveBytes -= replaced.sumOf { it.payload.size }
        }

        for (i in 0 until fragmentCount) {
            val start = i * FRAME_PAYLOAD_BYTES
            val end = minOf(start + FRAME_PAYLOAD_BYTES, totalLength)
            val chunkPayload = if (totalLength == 0) ByteArray(0) else payload.copyOfRange(start, end)

            val frame = WireFrame(
                channel = channel,
                messageId = messageId,
                fragmentIndex = i,
                fragmentCount = fragmentCount,
                topic = topic,
                payload = chunkPayload,
                stateScope = stateScope
            )

            frames.add(frame)

            when (channel) {
                ChannelClass.OFFICIAL_EVENTS -> {
                    officialQueue.addLast(frame)
                    queuedLiveBytes += chunkPayload.size
                }
                ChannelClass.CURRENT_STATE -> {
                    currentStateQueue.addLast(frame)
                    queuedLiveBytes += chunkPayload.size
                }
                ChannelClass.BULK_CHUNKS -> {
                    bulkQueue.addLast(frame)
                }
            }
        }

        // Enforce backpressure watermarks
        if (queuedLiveBytes >= highWatermarkBytes) {
            bulkPaused = true
        }

        return ProtocolResult.ok(frames)
    }

    /**
     * Drains frames given a total byte budget, respecting priority:
     * 1. OFFICIAL_EVENTS (Total priority)
     * 2. CURRENT_STATE (Only while budget remains after official events)
     * 3. BULK_CHUNKS (Only when not paused by the watermarks and both live queues are empty)
     */
    @Synchronized
    fun drainNextFrames(maxBytesBudget: Int): List<WireFrame> {
        val drained = mutableListOf<WireFrame>()
        var budgetRemaining = maxBytesBudget

        // Helper to pop frames from queue until budget reached or queue empty
        fun drainQueue(queue: ArrayDeque<WireFrame>, isLiveChannel: Boolean) {
            while (queue.isNotEmpty()) {
                val next = queue.first()
                // Sequential frame drain while budget allows; the first frame of a drain is always taken.
                if (drained.isEmpty() || next.payload.size <= budgetRemaining) {
                    val popped = queue.removeFirst()
                    budgetRemaining = (budgetRemaining - popped.payload.size).coerceAtLeast(0)
                    if (isLiveChannel) {
                        queuedLiveBytes = (queuedLiveBytes - popped.payload.size).coerceAtLeast(0)
                    }
                    drained.add(popped)
                    if (budgetRemaining == 0) break
                } else {
                    break
                }
            }
        }

        // Drain Total Priority Channels
        drainQueue(officialQueue, isLiveChannel = true)
        if (budgetRemaining > 0) {
            drainQueue(currentStateQueue, isLiveChannel = true)
        }

        // Check if live queue has fallen below low watermark to resume bulk channels
        if (queuedLiveBytes <= lowWatermarkBytes) {
            bulkPaused = false
        } else if (queuedLiveBytes >= highWatermarkBytes) {
            bulkPaused = true
        }

        // Drain Bulk Channels ONLY if not paused, budget remains and no live frames are waiting
        if (!bulkPaused && budgetRemaining > 0 && officialQueue.isEmpty() && currentStateQueue.isEmpty()) {
            drainQueue(bulkQueue, isLiveChannel = false)
        }

        return drained
    }

    // Reassemble fragmented frames back into complete payload, per sender and message id
    private data class ReassemblyBuffer(
        val totalFragments: Int,
        val parts: MutableMap<Int, ByteArray> = mutableMapOf()
    )

    private val reassemblyMap = mutableMapOf<Pair<String, Long>, ReassemblyBuffer>()

    @Synchronized
    fun reassembleFrame(frame: WireFrame, senderPeerId: String): ProtocolResult<ByteArray?> {
        if (frame.fragmentCount <= 0 || frame.fragmentIndex >= frame.fragmentCount) {
            return ProtocolResult.fail(ErrorCode.MALFORMED_CBOR, "Invalid WireFrame fragment bounds")
        }

        if (frame.fragmentCount == 1) {
            return ProtocolResult.ok(frame.payload.copyOf())
        }

        val buffer = reassemblyMap.getOrPut(senderPeerId to frame.messageId) { ReassemblyBuffer(frame.fragmentCount) }
        if (buffer.totalFragments != frame.fragmentCount) {
            return ProtocolResult.fail(ErrorCode.MALFORMED_CBOR, "Fragment count mismatch during reassembly")
        }

        buffer.parts[frame.fragmentIndex] = frame.payload.copyOf()

        if (buffer.parts.size >= buffer.totalFragments) {
            // Assemble all parts in order
            var fullLength = 0
            for (i in 0 until buffer.totalFragments) {
                val part = buffer.parts[i] ?: return ProtocolResult.fail(ErrorCode.MALFORMED_CBOR, "Missing fragment $i")
                fullLength += part.size
            }
            val fullPayload = ByteArray(fullLength)
            var cursor = 0
            for (i in 0 until buffer.totalFragments) {
                val part = buffer.parts.getValue(i)
                part.copyInto(fullPayload, cursor)
                cursor += part.size
            }
            reassemblyMap.remove(senderPeerId to frame.messageId)
            return ProtocolResult.ok(fullPayload)
        }

        return ProtocolResult.ok(null) // Still waiting for more fragments
    }

    /**
     * Synchronizes pending events from the durable journal outbox
     * over the OFFICIAL_EVENTS channel class, acknowledging them once each receipt is verified.
     */
    @Synchronized
    fun syncPendingJournalOutboxToBackup(
        journal: DurableEventJournal,
        ackMonotonicMs: Long,
        sendAndVerifyReceipt: ((SignedEvent) -> Unit)? = null
    ): ProtocolResult<Int> {
        if (sendAndVerifyReceipt == null) {
            return ProtocolResult.fail(
                ErrorCode.INVALID_ARGUMENT,
                "A verified remote receipt is required"
            )
        }

        val pending = journal.pendingOutbox()
        var count = 0
        var lastSeq = 0L

        for (event in pending) {
            val encoded = event.encodeWireCbor()
            if (encoded is ProtocolResult.Failure) return encoded
            val bytes = encoded.getOrThrow()

            val enqResult = enqueueMessage(
                channel = ChannelClass.OFFICIAL_EVENTS,
                topic = "mat.$matNumber.events",
                payload = bytes
            )
            if (enqResult is ProtocolResult.Failure) return enqResult

            try {
                sendAndVerifyReceipt(event)
            } catch (e: Exception) {
                if (count > 0) {
                    journal.acknowledgeOutboxThrough(lastSeq, ackMonotonicMs)
                }
                throw e
            }
            replicatedBackupEvents.add(event)
            lastSeq = max(lastSeq, event.sequence)
            count++
        }

        if (count > 0) {
            journal.acknowledgeOutboxThrough(lastSeq, ackMonotonicMs)
        }
        return ProtocolResult.ok(count)
    }

    private val replicatedBackupEvents = mutableListOf<SignedEvent>()

    @Synchronized
    fun isBulkChannelPaused(): Boolean = bulkPaused

    @Synchronized
    fun queuedLiveBytes(): Int = queuedLiveBytes

    @Synchronized
    fun replicatedBackupEvents(): List<SignedEvent> = replicatedBackupEvents.toList()
}
