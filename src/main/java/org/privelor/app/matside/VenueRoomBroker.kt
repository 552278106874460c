/*
 * Relays room traffic between connected clients. Binary clients join a room with a signed
 * deterministic CBOR admission, then exchange frames and RPC messages with other room members or
 * with the local venue authority. Nostr clients exchange NIP-01 JSON text to publish and subscribe
 * to events tagged with "x" topics. All shared state (clients, room passwords, admission nonces,
 * announcements and the message-id counter) changes only under the broker's lock; RPC work for the
 * venue runs after the lock is released. A transport must call connect first, pass each inbound
 * message to receive, call tick periodically and call disconnect when it closes.
 */
package org.privelor.app.matside

import java.security.SecureRandom
import java.util.ArrayDeque
import java.util.Base64
import java.util.concurrent.CompletableFuture
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.privelor.core.protocol.BracketBinaryProtocol
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.DomainCrypto
import org.privelor.feature.p2p.MatsideP2pNode

/**
 * authorize is checked at join, on every later message and on each tick. rpc receives an
 * operation, a payload and the caller's room id, and is always called outside the lock.
 * localAuthority decides whether the venue counts as a member of an eligible room.
 */
class VenueRoomBroker(
    private val authorize: (CborValue) -> Boolean,
    private val rpc: (String, ByteArray, String) -> ByteArray,
    private val localAuthority: (CborValue) -> Boolean
) {
    /**
     * Volatile, so another thread can replace it without taking the lock; it is called once per
     * accepted join, and an empty list leaves ice_servers out of the reply.
     */
    @Volatile
    var iceServers: (CborValue) -> List<CborValue> = { emptyList() }

    /**
     * nostr selects the JSON text protocol instead of CBOR; the Boolean passed to send tells the
     * transport whether the bytes are a binary frame or UTF-8 text.
     */
    inner class Client(val nostr: Boolean, val send: (ByteArray, Boolean) -> Unit, val close: () -> Unit) {
        /**
         * Null until a join is accepted; afterwards it holds the signed join message, and its
         * tournament and room ids decide which room the client belongs to.
         */
        var admission: CborValue? = null
        /**
         * Counts game-tap and game-sync deliveries still running on the async pool; it is only
         * changed under the broker lock.
         */
        var pendingTapFrames = 0
        /**
         * Maps each subscription id to its topic list in insertion order; REQ allows at most 64
         * entries.
         */
        val subscriptions = LinkedHashMap<String, List<String>>()
        /**
         * tick uses this to drop a binary client that has not joined within 8 seconds.
         */
        var joinedAt = System.currentTimeMillis()
    }

    /**
     * connect limits this set to 8192 entries, and deliver skips any client that is no longer in
     * it.
     */
    private val clients = mutableSetOf<Client>()
    /**
     * One password per room key, created by the first join and removed when the room empties; 32
     * random bytes in hex give 64 characters.
     */
    private val passwords = mutableMapOf<String, String>()
    /**
     * Hex nonce mapped to acceptance time; entries live 30 seconds, which matches the allowed
     * timestamp skew at join.
     */
    private val nonces = mutableMapOf<String, Long>()
    /**
     * Shared by broadcast frames and venue tap replies, so each frame the venue sends gets a new
     * id.
     */
    private var nextBroadcastMessageId = 1L
    /**
     * owner is null for events that must outlive their sender's connection; otherwise disconnect
     * removes the event.
     */
    private data class Announcement(val event: JsonObject, val at: Long, val owner: Client?)
    /**
     * Keyed "pubkey:topic", so a newer event from the same key on the same topic replaces the
     * older one.
     */
    private val announcements = mutableMapOf<String, Announcement>()

    /**
     * The size limit is 4 MiB (4 * 1024 * 1024); an encoding failure is thrown, and receive turns
     * it into an error reply.
     */
    private fun encode(v: CborValue) = DeterministicCbor.encode(v, 4_194_304).getOrThrow()
    private fun map(vararg fields: Pair<String, CborValue>) = CborValue.makeMap(fields.toList())
    /**
     * These accessors cast the field directly, so a missing or wrongly typed field throws and the
     * packet is rejected.
     */
    private fun CborValue.text(k: String) = (find(k) as CborValue.TextValue).value
    private fun CborValue.bytes(k: String) = (find(k) as CborValue.BytesValue).bytes
    private fun CborValue.number(k: String) = (find(k) as CborValue.UIntValue).value.toLong()
    private fun textValue(s: String) = CborValue.makeText(s)
    /**
     * The NUL separator keeps pairs such as ("a","bc") and ("ab","c") apart.
     */
    private fun CborValue.key() = text("tournament_id") + "\u0000" + text("room_id")
    /**
     * Includes the caller itself once its admission is set.
     */
    private fun CborValue.members() = clients.filter { it.admission?.key() == key() }
    /**
     * The venue acts as a member only in mat rooms, the super-seed room and bracket rooms, and
     * only when localAuthority accepts the admission.
     */
    private fun CborValue.local() = (text("room_id").startsWith("mat:") || text("room_id") == "subtree:venue-super-seed" || text("room_id").startsWith("subtree:b:")) && localAuthority(this)
    /**
     * Builds the roster from the stored admissions; a missing role becomes empty text, and in
     * local rooms the venue is listed first with role "primary".
     */
    private fun CborValue.memberList(): CborValue {
        val peers = members().map {
            val admission = it.admission!!
            map("peer_id" to admission.find("peer_id")!!, "trystero_id" to admission.find("trystero_id")!!, "role" to (admission.find("role") ?: textValue("")))
        }.toMutableList()
        if (local()) peers.add(0, map("peer_id" to textValue("official-venue"), "trystero_id" to textValue(""), "role" to textValue("primary")))
        return CborValue.makeArray(peers)
    }

    /**
     * A send that throws drops the client, and the resulting disconnect can notify the rest of the
     * room.
     */
    private fun deliver(c: Client, bytes: ByteArray, binary: Boolean) {
        if (c in clients) try { c.send(bytes, binary) } catch (_: Exception) { drop(c) }
    }
    private fun send(c: Client, v: CborValue) = deliver(c, encode(v), true)
    /**
     * Errors from close are ignored so that disconnect still runs.
     */
    private fun drop(c: Client) { runCatching { c.close() }; disconnect(c) }
    /**
     * Every member, including a new one, receives the full roster and not a diff.
     */
    private fun notify(a: CborValue) { a.members().forEach { send(it, map("type" to textValue("members"), "members" to a.memberList())) } }

    @Synchronized
    fun connect(nostr: Boolean, send: (ByteArray, Boolean) -> Unit, close: () -> Unit): Client {
        val c = Client(nostr, send, close)
        // Past 8192 clients this throws and the new client is not added.
        require(clients.size < 8192)
        clients.add(c)
        return c
    }

    @Synchronized
    fun disconnect(c: Client) {
        // A client already removed returns at once, so a drop during disconnect or a second
        // disconnect does nothing more.
        if (!clients.remove(c)) return
        // Forget announcements published by the departing client.
        announcements.entries.removeIf { it.value.owner === c }
        // The roster is built after removal, so it leaves out the departed client; when the room
        // is empty its password is discarded and the next join gets a new one.
        c.admission?.let { a -> notify(a); if (a.members().isEmpty()) passwords.remove(a.key()) }
    }

    @Synchronized
    fun tick() {
        val now = System.currentTimeMillis()
        // Nonces older than the join skew window can no longer be replayed, because the timestamp
        // check rejects them.
        nonces.entries.removeIf { now - it.value > 30000 }
        announcements.entries.removeIf { now - it.value.at > 90000 }
        // The list is copied because drop removes clients during the loop; Nostr clients are never
        // dropped here.
        clients.toList().filter { !it.nostr && (it.admission == null && now - it.joinedAt > 8000 || it.admission != null && !authorize(it.admission!!)) }.forEach { drop(it) }
    }

    /**
     * True when another client with the same tournament, peer id and public key is admitted to a
     * different subtree room. For example, a peer in "subtree:p1" that also sits in
     * "subtree:venue-super-seed" has a parent.
     */
    @Synchronized
    fun hasParent(a: CborValue) = clients.any { (it.admission?.text("tournament_id") ?: "") == a.text("tournament_id") && (it.admission?.text("peer_id") ?: "") == a.text("peer_id") && (it.admission?.text("room_id") ?: "").startsWith("subtree:") && it.admission?.text("room_id") != a.text("room_id") && it.admission?.bytes("public_key")?.contentEquals(a.bytes("public_key")) == true }

    /**
     * Deduplicates only by room id, so equal room ids from different tournaments appear once.
     */
    @Synchronized
    fun rooms() = clients.mapNotNull { it.admission?.text("room_id") }.distinct()

    @Synchronized
    // Returns the first suggested parent room, if any.
    fun spectatorRoom(tournamentId: String, rootAvailable: Boolean, bracketId: String? = null, requestingPeerId: String? = null): String? =
        spectatorParents(tournamentId, rootAvailable, bracketId, requestingPeerId).firstOrNull()

    @Synchronized
    fun spectatorParents(
        tournamentId: String,
        rootAvailable: Boolean,
        bracketId: String? = null,
        requestingPeerId: String? = null,
        count: Int = 1,
        children: Int = 10,
        current: Set<String> = emptySet()
    ): List<String> {
        // Asks for one to three parents, with two to ten children allowed per room; other values
        // throw.
        require(count in 1..3 && children in 2..10) { "Invalid spectator topology" }
        // When the root is unavailable, no parents are offered.
        if (!rootAvailable) return emptyList()
        val admissions = clients.mapNotNull { it.admission }
            .filter { it.text("tournament_id") == tournamentId && it.text("room_id").startsWith("subtree:") }
        // A bracket id selects that bracket's room as the tree root; without one the super-seed
        // room is the root.
        val target = bracketId?.let {
            require(it.matches(Regex("[A-Za-z0-9_-]{1,100}"))) { "Invalid bracket id" }
            "subtree:b:$it"
        } ?: "subtree:venue-super-seed"
        requestingPeerId?.let { require(it.matches(Regex("[A-Za-z0-9_-]{1,100}"))) { "Invalid requesting peer id" } }

        val presentByRoom = admissions.groupBy { it.text("room_id") }
        // Identity joins the peer id with the Base64 public key, so equal peer ids with different
        // keys stay separate.
        fun identity(admission: CborValue) = "${admission.text("peer_id")}:${Base64.getEncoder().encodeToString(admission.bytes("public_key"))}"
        val admissionsByIdentity = admissions.groupBy { identity(it) }

        // A peer's own room ("subtree:<peer>") has the other rooms that peer sits in as parents.
        val parents = LinkedHashMap<String, List<String>>()
        val childRooms = mutableMapOf<String, MutableList<String>>()
        // Example: if peer p sits in "subtree:p" and "subtree:venue-super-seed",
        // parents["subtree:p"] is the super-seed room and the super-seed room lists "subtree:p" as
        // a child.
        admissions.filter { it.text("room_id") == "subtree:" + it.text("peer_id") }.forEach { admission ->
            val room = admission.text("room_id")
            val roomParents = admissionsByIdentity[identity(admission)].orEmpty().map { it.text("room_id") }.filter { it != room }
            parents[room] = roomParents
            roomParents.forEach { parent -> childRooms.getOrPut(parent) { mutableListOf() }.add(room) }
        }

        // Rooms below the requesting peer are never offered, as that would form a cycle.
        val descendants = mutableSetOf<String>()
        // The same queue is reused by the depth search below; this loop leaves it empty.
        val queue = ArrayDeque<String>()
        // The search starts at the requester's own room, so that room is itself excluded.
        if (requestingPeerId != null) queue.add("subtree:$requestingPeerId")
        while (queue.isNotEmpty()) {
            val room = queue.removeFirst()
            if (descendants.add(room)) queue.addAll(childRooms[room].orEmpty())
        }

        // Depth of each reachable room below the target, up to five levels.
        val depths = LinkedHashMap<String, Int>()
        // If the root lies below the requester, no depths are recorded and the result is empty.
        if (target !in descendants) {
            depths[target] = 0
            queue.add(target)
        }
        while (queue.isNotEmpty()) {
            val room = queue.removeFirst()
            val depth = depths.getValue(room)
            // Rooms at depth 5 are recorded, but their children are not explored.
            if (depth < 5) childRooms[room].orEmpty().forEach { child ->
                if (child !in descendants && child !in depths) {
                    depths[child] = depth + 1
                    queue.add(child)
                }
            }
        }

        val ancestorCache = mutableMapOf<String, Set<String>>()
        // Walks upward through parents, never adding or expanding the root. The set contains the
        // room itself, so the root's own set is empty; results are cached for this call only.
        fun ancestors(room: String): Set<String> = ancestorCache.getOrPut(room) {
            val seen = mutableSetOf<String>()
            val pending = ArrayDeque<String>().apply { add(room) }
            while (pending.isNotEmpty()) {
                val next = pending.removeFirst()
                if (next != target && seen.add(next)) pending.addAll(parents[next].orEmpty())
            }
            seen
        }

        val available = depths.keys
            .filter { room ->
                val present = presentByRoom[room].orEmpty()
                // The root reserves one extra place for the venue. With children = 10, a non-root
                // room with 10 present is full (10 < 11 fails), while the root is already full at
                // 10 present (11 < 11 fails).
                present.size + (if (room == target) 1 else 0) < children + 1 &&
                    present.none { it.text("peer_id") == requestingPeerId } &&
                    room !in current
            }
            .toMutableList()
        // chosen starts with the current parents, so new picks avoid sharing ancestry with them.
        val chosen = current.toMutableList()
        val result = mutableListOf<String>()
        while (result.size < count && available.isNotEmpty()) {
            // Recomputed each round because chosen grows with each pick.
            val chosenAncestors = chosen.flatMap(::ancestors).toSet()
            val blockedOverlap = available.associateWith { ancestors(it).count(chosenAncestors::contains) }
            // Ranks rooms by fewest ancestors shared with chosen rooms, then by smaller depth,
            // then by fewer present peers, then by name. For example, two unshared depth-1 rooms
            // with 3 and 5 peers resolve to the 3-peer room.
            available.sortWith(
                compareBy<String>(
                    { blockedOverlap.getValue(it) },
                    { depths.getValue(it) },
                    { presentByRoom[it].orEmpty().size },
                    { it }
                )
            )
            val selected = available.removeAt(0)
            chosen.add(selected)
            result.add(selected)
        }
        return result
    }

    /**
     * Returns the full admission values, signatures included, for every subtree room in the
     * tournament.
     */
    @Synchronized
    fun publicAdmissions(tournamentId: String) = clients.mapNotNull { it.admission }
        .filter { it.text("tournament_id") == tournamentId && it.text("room_id").startsWith("subtree:") }

    @Synchronized
    fun broadcastProjection(tournamentId: String, payload: ByteArray) {
        // Projections go on channel 1, and broadcastData routes them only to super-seed rooms.
        broadcastData(tournamentId, payload, "public-projection", 1)
    }

    @Synchronized
    fun broadcastData(tournamentId: String, payload: ByteArray, topic: String, channel: Int, bracketId: String? = null) {
        // An empty payload or one over 4 MiB is ignored without error; an unknown topic throws.
        if (payload.isEmpty() || payload.size > 4_194_304) return
        require(topic in BracketBinaryProtocol.topics || topic in listOf(
            "public-projection", "game-tap", "game-state", "game-snapshot", "snapshot-manifest", "snapshot-chunk"))
        // Nostr clients and clients that have not joined never receive frames.
        val targets = clients.filter { !it.nostr }.filter {
            val a = it.admission ?: return@filter false
            val room = a.text("room_id")
            // Example: bracket "b7" with topic "game-state" reaches only "subtree:b:b7"; with no
            // bracket id it reaches the super-seed room and every bracket room.
            a.text("tournament_id") == tournamentId && when {
                topic == "public-projection" -> room == "subtree:venue-super-seed"
                bracketId != null && topic == "mat-update" ->
                    room == "subtree:venue-super-seed" || room == "subtree:b:$bracketId"
                // Bracket-scoped data goes only to that bracket's room.
                bracketId != null -> room == "subtree:b:$bracketId"
                else -> room == "subtree:venue-super-seed" || room.startsWith("subtree:b:")
            }
        }.let { candidates ->
            // Mat updates reach each peer key once, preferring the super-seed room.
            if (topic != "mat-update") candidates else candidates
                .sortedBy { if (it.admission!!.text("room_id") == "subtree:venue-super-seed") 0 else 1 }
                .distinctBy { it.admission!!.text("peer_id") to DomainCrypto.toHex(it.admission!!.bytes("public_key")) }
        }
        // When nobody would receive the broadcast, no message id is used.
        if (targets.isEmpty()) return
        // The frame count is the payload size divided by the frame payload size, rounded up; a
        // payload of 2.5 frame sizes gives 3 frames, and the last one is shorter.
        val messageId = nextBroadcastMessageId++
        val count = ((payload.size + MatsideP2pNode.FRAME_PAYLOAD_BYTES - 1) / MatsideP2pNode.FRAME_PAYLOAD_BYTES).coerceAtLeast(1)
        repeat(count) { index ->
            // Each frame is encoded once and the same packet is sent to every target.
            val chunk = payload.copyOfRange(index * MatsideP2pNode.FRAME_PAYLOAD_BYTES, ((index + 1) * MatsideP2pNode.FRAME_PAYLOAD_BYTES).coerceAtMost(payload.size))
            val encoded = encode(map("c" to CborValue.makeUInt(channel.toLong()), "id" to CborValue.makeUInt(messageId),
                "fi" to CborValue.makeUInt(index.toLong()), "fc" to CborValue.makeUInt(count.toLong()),
                "t" to textValue(topic), "p" to CborValue.makeBytes(chunk)))
            // An oversized frame throws out of this method after all lower-indexed frames have
            // already been sent.
            require(encoded.size <= MatsideP2pNode.MAX_FRAME_BYTES) { "Encoded venue frame exceeds 16 KiB" }
            targets.forEach { client ->
                val recipient = client.admission!!
                // Each recipient gets the frame under its own admitted room id, so one broadcast
                // can reach several rooms.
                send(client, map("type" to textValue("frame"), "from" to textValue("official-venue"),
                    "room_id" to recipient.find("room_id")!!, "frame" to CborValue.makeBytes(encoded)))
            }
        }
    }

    /**
     * Decides what to do while holding the lock, but runs any venue RPC after releasing it, so
     * slow handlers do not block other clients.
     */
    fun receive(c: Client, data: ByteArray, binary: Boolean) {
        var asyncTapFrame: (() -> Unit)? = null
        synchronized(this) {
            // Messages from a client that has already been removed are ignored.
            if (c !in clients) return
            try {
                require(data.size <= 4_194_304)
                if (c.nostr) {
                    // A Nostr client sending binary data throws and is dropped by the handler
                    // below.
                    require(!binary)
                    receiveNostr(c, data)
                    return
                }
                require(binary) { "Deterministic CBOR required" }
                val msg = DeterministicCbor.decode(data, 4_194_304).getOrThrow()
                // Until a client is admitted, its only accepted message is a join.
                val admission = c.admission
                    ?: run {
                        require(msg.text("type") == "join")
                        val room = msg.text("room_id")
                        // capacity throws for an unknown room. In a subtree room (capacity 11)
                        // that is not local, the 11th peer joins; in a local one the venue takes a
                        // place, so at most 10 peers fit.
                        val max = capacity(room)
                        require(msg.text("tournament_id").length in 1..150)
                        require(msg.text("peer_id").matches(Regex("[A-Za-z0-9_-]{1,100}")) && msg.text("trystero_id").length <= 100)
                        // The timestamp may differ from the broker clock by up to 30 seconds in
                        // either direction.
                        require(msg.bytes("public_key").size == 32 && msg.bytes("nonce").size == 32 && abs(System.currentTimeMillis() - msg.number("timestamp_ms")) <= 30_000L)
                        // The signature covers the message minus its signature field, re-encoded
                        // deterministically, under the control domain tag.
                        val signed = CborValue.makeMap((msg as CborValue.MapValue).entries.filterNot { it.first == "signature" })
                        require(DomainCrypto.verifyDomainBytes("PriveLor:control:v1", encode(signed), msg.bytes("public_key"), msg.bytes("signature")) && authorize(msg)) { "Room admission denied" }
                        val nonce = DomainCrypto.toHex(msg.bytes("nonce"))
                        // Expired nonces are purged before the check so they do not occupy the
                        // table.
                        nonces.entries.removeIf { System.currentTimeMillis() - it.value > 30_000L }
                        require(nonce !in nonces) { "Replayed admission" }
                        // Reject a full room, a duplicate peer id and the venue's own peer id.
                        require(msg.members().size + (if (msg.local()) 1 else 0) < max && msg.members().none { it.admission!!.text("peer_id") == msg.text("peer_id") } && msg.text("peer_id") != "official-venue") { "Room full or duplicate peer" }
                        // The nonce is recorded and the admission stored only after every check
                        // passes; setting the admission first puts the joiner in its own roster.
                        nonces[nonce] = System.currentTimeMillis(); c.admission = msg
                        val key = msg.key()
                        // Every member of the same tournament and room receives the same password
                        // until the room empties.
                        val password = passwords.getOrPut(key) { SecureRandom().let { random -> DomainCrypto.toHex(ByteArray(32).also(random::nextBytes)) } }

                        val ice = iceServers(msg)
                        // Reply with the room password and roster, then tell the room about the new member.
                        val fields = mutableListOf("type" to textValue("joined"), "room_id" to textValue(room), "password" to textValue(password), "members" to msg.memberList())
                        if (ice.isNotEmpty()) fields.add("ice_servers" to CborValue.makeArray(ice))
                        send(c, CborValue.makeMap(fields))
                        // The joiner also receives this roster, right after its joined reply.
                        notify(msg)
                        return
                    }
                // Authorization is checked again on every message after the join, so a revoked
                // admission fails here.
                require(authorize(admission)) { "Room authorization expired or revoked" }
                require(msg.text("type") in listOf("frame", "rpc", "rpc-result"))
                // Frames are checked against the topic list allowed for the sender's room; RPC
                // messages need an id of 1 to 100 characters.
                if (msg.text("type") == "frame") validateFrame(admission.text("room_id"), msg.bytes("frame"))
                else {
                    require(msg.text("id").length in 1..100)
                    // Only the listed operation names may be forwarded or executed; rpc-result
                    // needs no operation.
                    if (msg.text("type") == "rpc") require(msg.text("operation") in listOf("ping", "status", "matside", "projection", "bracket-sync", "control-sync", "om-sig", "ow-vote", "scorekeeper-event", "game-tap", "game-sync"))
                }
                // A message without a "to" field throws here.
                val to = msg.text("to")
                // In rooms where the venue is not local, "official-venue" matches no member,
                // because join rejects that peer id, so the lookup below fails.
                if (to == "official-venue" && admission.local()) {
                    val room = admission.text("room_id")
                    val callerRoom = admission.find("room_id")!!
                    if (msg.text("type") == "frame") {
                        // The frame is decoded again to read its topic and fragment fields.
                        val frame = DeterministicCbor.decode(msg.bytes("frame"), 4_194_304).getOrThrow()
                        // The venue itself only answers single-frame game taps on subtree rooms.
                        require(room.startsWith("subtree:") && frame.text("t") == "game-tap" && frame.number("c") == 1L && frame.number("fc") == 1L && frame.number("fi") == 0L && frame.bytes("p").size <= 1024) { "Unsupported authority data frame" }
                        val payload = frame.bytes("p")
                        val broker = this
                        // Runs outside the lock; asynchronously while fewer than 64 taps are pending.
                        val delivery: () -> Unit = {
                            try {
                                val result = rpc("game-tap", payload, room)
                                // The client may have disconnected while the RPC ran, so
                                // membership is checked again under the lock.
                                synchronized(broker) { if (c in clients) {
                                    // The reply is a single-fragment game-tap frame on channel 1
                                    // with a new broadcast message id.
                                    val encoded = encode(map("c" to CborValue.makeUInt(1), "id" to CborValue.makeUInt(nextBroadcastMessageId++), "fi" to CborValue.makeUInt(0), "fc" to CborValue.makeUInt(1), "t" to textValue("game-tap"), "p" to CborValue.makeBytes(result)))
                                    send(c, map("type" to textValue("frame"), "from" to textValue(to), "room_id" to callerRoom,
                                        "frame" to CborValue.makeBytes(encoded)))
                                } }
                            } catch (error: Exception) {
                                synchronized(broker) { if (c in clients) send(c, broker.map("type" to textValue("error"), "error" to textValue(error.message ?: "Invalid packet"))) }
                            }
                        }
                        // At 64 pending taps the delivery runs synchronously on this thread after
                        // the lock, which slows that sender. Otherwise the counter rises under the
                        // lock and falls in the finally block.
                        asyncTapFrame = if (c.pendingTapFrames >= 64) delivery else { c.pendingTapFrames++; { CompletableFuture.runAsync { try { delivery() } finally { synchronized(broker) { c.pendingTapFrames-- } } } } }
                        return@synchronized
                    }
                    // An rpc-result addressed to the venue fails here.
                    require(msg.text("type") == "rpc")
                    val operation = msg.text("operation")
                    val payload = msg.bytes("payload")
                    // The request id is echoed so the caller can match the reply.
                    val correlation = msg.find("id")!!
                    val broker = this
                    // Runs outside the lock; game taps and syncs asynchronously while fewer than 64 are pending.
                    val delivery: () -> Unit = {
                        try {
                            val result = rpc(operation, payload, room)
                            synchronized(broker) { if (c in clients) send(c, map("type" to textValue("rpc-result"), "id" to correlation,
                                    "from" to textValue(to), "ok" to CborValue.makeBool(true), "payload" to CborValue.makeBytes(result))) }
                        } catch (error: Exception) {
                            synchronized(broker) { if (c in clients) send(c, broker.map("type" to textValue("rpc-result"), "id" to correlation,
                                    "from" to textValue(to), "ok" to CborValue.makeBool(false), "error" to textValue(error.message ?: "Invalid request"))) }
                        }
                    }
                    // Only game-tap and game-sync can run asynchronously; other operations always
                    // run on the receiving thread once the lock is released.
                    asyncTapFrame = if ((operation == "game-tap" || operation == "game-sync") && c.pendingTapFrames < 64) {
                        c.pendingTapFrames++
                        {
                            CompletableFuture.runAsync { try { delivery() } finally { synchronized(broker) { c.pendingTapFrames-- } } }
                        }
                    } else delivery
                    return@synchronized
                }
                // Forwarding stays within the sender's room and never targets the sender itself.
                val target = admission.members().firstOrNull { it !== c && it.admission!!.text("peer_id") == to } ?: error("Target is outside this room")
                // The sender's admitted peer id and room replace any from or room_id the sender
                // supplied.
                val forwarded = (msg as CborValue.MapValue).entries.filterNot { it.first == "from" || it.first == "room_id" }
                send(target, CborValue.makeMap(forwarded + listOf("from" to admission.find("peer_id")!!, "room_id" to admission.find("room_id")!!)))
            } catch (error: Exception) {
                // Any error drops a Nostr client. A binary client gets an error message, and is
                // also closed if it had not yet joined, so a failed join ends the connection.
                if (c.nostr) drop(c) else {
                    send(c, map("type" to textValue("error"), "error" to textValue(error.message ?: "Invalid packet")))
                    if (c.admission == null) drop(c)
                }
            }
        }
        // Invoked after the lock is released; it is null when no venue RPC was requested.
        asyncTapFrame?.invoke()
    }

    @Synchronized
    // Publishes a locally produced Nostr event to subscribed Nostr clients once its signature verifies.
    fun publishLocalNostrEvent(e: JsonObject) {
        // Unlike inbound events, local events skip the kind and format checks; an event that fails
        // verification, or would push the store past 4096 entries, is dropped without error.
        if (!NostrEventVerifier.verify(e)) return
        val topics = eventTopics(e)
        announcements.entries.removeIf { System.currentTimeMillis() - it.value.at > 90_000 }
        if (announcements.size + topics.size > 4_096) return
        // With a null owner the event stays until the 90-second expiry, whatever happens to any
        // client.
        topics.forEach { announcements["${e["pubkey"]}:$it"] = Announcement(e, System.currentTimeMillis(), null) }
        // One EVENT goes out for each subscription that shares at least one topic with the event.
        clients.filter { it.nostr }.forEach { client -> client.subscriptions.forEach { (id, filter) -> if (topics.any(filter::contains)) emit(client, buildJsonArray { add("EVENT"); add(id); add(e) }) } }
    }

    private fun receiveNostr(c: Client, data: ByteArray) {
        // Malformed JSON or a missing array element throws, and receive then drops the client.
        val packet = Json.parseToJsonElement(data.decodeToString()).jsonArray
        when (packet[0].jsonPrimitive.content) {
            "EVENT" -> {
                val event = packet[1].jsonObject
                // Only kinds 20000 to 39999 are accepted, the ephemeral and addressable ranges in
                // NIP-01, with at most 64 tags and string content.
                require(event["kind"]!!.jsonPrimitive.int in 20000 until 40000 && event["tags"]!!.jsonArray.size <= 64 && event["content"]!!.jsonPrimitive.isString)
                require(event["id"]!!.jsonPrimitive.content.matches(Regex("[0-9a-f]{64}")) && event["pubkey"]!!.jsonPrimitive.content.matches(Regex("[0-9a-f]{64}")) && event["sig"]!!.jsonPrimitive.content.matches(Regex("[0-9a-f]{128}")))
                require(NostrEventVerifier.verify(event)) { "Invalid Nostr signature" }
                val topics = eventTopics(event)
                announcements.entries.removeIf { System.currentTimeMillis() - it.value.at > 90_000 }
                // When the store is full this throws, and the sender is dropped.
                require(announcements.size + topics.size <= 4_096)
                val eventKind = event["kind"]!!.jsonPrimitive.int
                // Ephemeral kinds belong to their sender and vanish on its disconnect; addressable
                // kinds stay until they expire.
                val owner = if (eventKind in 30_000 until 40_000) null else c
                topics.forEach { announcements["${event["pubkey"]}:$it"] = Announcement(event, System.currentTimeMillis(), owner) }
                // The sender's own matching subscriptions also receive the event.
                clients.filter { it.nostr }.forEach { client -> client.subscriptions.forEach { (id, filter) ->
                    if (topics.any(filter::contains)) emit(client, buildJsonArray { add("EVENT"); add(id); add(event) })
                } }
                // The OK reply carries the event id, true and an empty message.
                emit(c, buildJsonArray { add("OK"); add(event["id"]!!); add(true); add("") })
            }
            "REQ" -> {
                val id = packet[1].jsonPrimitive.content
                // The filter must contain an "#x" array, and any other filter fields are ignored.
                val topics = packet[2].jsonObject["#x"]!!.jsonArray.map { it.jsonPrimitive.content }
                // The limit is checked before insertion, so with 64 subscriptions even reusing an
                // id is rejected; a reused id otherwise replaces the earlier topics.
                require(id.length <= 100 && topics.size <= 250 && c.subscriptions.size < 64)
                require(topics.none { it.length > 256 })
                c.subscriptions[id] = topics
                // Stored events are replayed unless the requester owns them. An event stored under
                // two matching topics is emitted twice.
                announcements.values.forEach { if (it.owner !== c && System.currentTimeMillis() - it.at < 90_000 && eventTopics(it.event).any(topics::contains)) emit(c, buildJsonArray { add("EVENT"); add(id); add(it.event) }) }
                // EOSE closes the replay of stored events for this subscription.
                emit(c, buildJsonArray { add("EOSE"); add(id) })
            }
            "CLOSE" -> c.subscriptions.remove(packet[1].jsonPrimitive.content)
            else -> error("Invalid NIP-01 packet")
        }
    }
    private fun emit(client: Client, value: JsonArray) {
        // NIP-01 messages go out as UTF-8 text frames.
        deliver(client, value.toString().encodeToByteArray(), false)
    }
    /**
     * Keeps the second element of every tag named "x" that has at least two elements; a tag that
     * is not an array throws.
     */
    private fun eventTopics(event: JsonObject) = event["tags"]!!.jsonArray.map { it.jsonArray }.filter { it.size >= 2 && it[0].jsonPrimitive.content == "x" }.map { it[1].jsonPrimitive.content }
    private fun capacity(room: String) = when {
        room == "control:officials" -> 12
        // Matches "mat:1" to "mat:20" without leading zeros.
        Regex("mat:([1-9]|1[0-9]|20)").matches(room) -> MatsideP2pNode.MAX_MAT_ROOM_PEERS
        // Both peer subtree rooms and "subtree:b:" bracket rooms allow 11 members.
        Regex("subtree:(?:b:)?[A-Za-z0-9_-]{1,100}").matches(room) -> 11
        else -> error("Invalid room")
    }
    private fun validateFrame(room: String, frame: ByteArray) {
        // The size limit applies to the encoded frame, before decoding.
        require(frame.size <= MatsideP2pNode.MAX_FRAME_BYTES) { "Encoded venue frame exceeds 16 KiB" }
        val decoded = DeterministicCbor.decode(frame, 4_194_304).getOrThrow()
        val topics = if (room == "control:officials") listOf("control-state", "public-projection")
            else if (room.startsWith("mat:")) listOf("signed-event", "clock", "heartbeat")
            else listOf("public-projection", "snapshot-manifest", "snapshot-chunk", "game-tap", "game-state", "game-snapshot", *BracketBinaryProtocol.topics.toTypedArray())
        // Channel must be 1, 2 or 3, the message id at least 1, and the fragment count 1 to 261,
        // with the index below it; for example, fc 3 allows fi 0, 1 and 2.
        require(decoded.text("t") in topics && decoded.number("c") in listOf(1L, 2L, 3L) && decoded.number("id") >= 1 && decoded.number("fc") in 1L..261L && decoded.number("fi") in 0L until decoded.number("fc") && decoded.bytes("p").size <= 16_384)
    }
}
