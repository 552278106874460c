package org.privelor.app.matside

import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial

/**
 * Each accessor throws when the key is missing or holds another CBOR type.
 */
internal fun CborValue.qText(k: String) = (find(k) as CborValue.TextValue).value

internal fun CborValue.qBytes(k: String) = (find(k) as CborValue.BytesValue).bytes

/**
 * Fails for any value whose toLong result comes out negative.
 */
internal fun CborValue.qNum(k: String): Long = (find(k) as CborValue.UIntValue).value.toLong().also { require(it >= 0L) }

internal fun CborValue.qArray(k: String) = (find(k) as CborValue.ArrayValue).elements

/**
 * Majority-vote replication of the venue's signed checkpoint among the members of a [ReplicaGroup].
 * The leader of the current term commits a new value once a majority (itself included) has taken
 * it; a member that hears no leader for a while campaigns for the next term, and a voter grants
 * its vote only to a candidate whose (version, term) is not behind its own. Term, vote, leader and
 * the committed value are saved in [file]. Messages are signed with the device key and carried by
 * [transport] (member origin, request) -> reply.
 */
internal class VenueQuorum(
    val group: ReplicaGroup,
    private val deviceKeyPair: KeyPairMaterial,
    private val file: Path,
    genesis: ByteArray,
    private val transport: (String, ByteArray) -> ByteArray,
) {
    private val self = DomainCrypto.toHex(deviceKeyPair.publicKey)
    private var term = 0L
    private var votedFor = ""
    private var leader = group.body.qText("initial_primary")
    private var version = 0L
    private var value = genesis
    // Set when this phone took over by force (the operator stopped the old primary): it then
    // commits on its own vote.
    private var forced = false
    private val heard = ConcurrentHashMap<String, Long>()
    private var lastLeaderContactMs = System.currentTimeMillis()
    private val electionTimeoutMs = 3_000L + SecureRandom().nextInt(2_000)
    private val order = VenueQuorumCampaignTermComparator(VenueQuorumCampaignVersionComparator())

    init {
        require(self in group.members) { "This phone is not a voting member" }
        if (Files.exists(file)) {
            val saved = ReplicaWire.verify(ReplicaWire.decode(Files.readAllBytes(file)), deviceKeyPair.publicKey)
            require(saved.qText("group") == group.id)
            term = saved.qNum("term"); votedFor = saved.qText("voted_for"); leader = saved.qText("leader")
            version = saved.qNum("version"); value = saved.qBytes("value"); forced = saved.find("forced") == CborValue.makeBool(true)
        }
    }

    @Synchronized fun version(): Long = version

    @Synchronized fun value(): Pair<Long, ByteArray> = version to value

    @Synchronized fun writable(): Boolean = leader == self

    /** Members heard from in the last 5 s, this phone included. */
    fun heardVoters(): Int = 1 + heard.count { it.key != self && System.currentTimeMillis() - it.value <= 5_000L }

    @Synchronized fun status(): CborValue = ReplicaWire.sign(
        ReplicaWire.map(
            "quorum" to ReplicaWire.num(group.quorum.toLong()), "term" to ReplicaWire.num(term),
            "version" to ReplicaWire.num(version), "leader" to ReplicaWire.text(leader),
            "writable" to CborValue.makeBool(writable()),
        ),
        deviceKeyPair,
    )

    /** Leader only: replicates [wire] as the next version; returns it once a majority holds it. */
    fun commit(wire: ByteArray): Long {
        val (t, next) = synchronized(this) {
            check(writable()) { "Not the voting leader" }
            term to version + 1
        }
        val acks = 1 + broadcast("append", t, next, wire).values.count { it.find("ok") == CborValue.makeBool(true) }
        synchronized(this) {
            check((acks >= group.quorum || forced) && term == t && leader == self) { "No voting majority" }
            version = next; value = wire; save()
            return version
        }
    }

    /** Asks the other members for their votes in a new term; [force] wins on this phone's vote alone. */
    fun campaign(force: Boolean): Boolean {
        val (t, v) = synchronized(this) {
            term += 1; votedFor = self; leader = ""; save()
            term to version
        }
        val votes = 1 + broadcast("vote", t, v, null).values.count { it.find("granted") == CborValue.makeBool(true) }
        synchronized(this) {
            if (term != t || (votes < group.quorum && !force)) return false
            leader = self; forced = votes < group.quorum; lastLeaderContactMs = System.currentTimeMillis(); save()
        }
        broadcast("append", t, v, value)
        return true
    }

    /**
     * Periodic step: the leader sends a heartbeat, and its value to members whose version differs;
     * a follower that hears no leader campaigns.
     */
    fun tick() {
        val (lead, t, v, data) = synchronized(this) { Quad(writable(), term, version, value) }
        if (lead) {
            val behind = broadcast("append", t, v, null).filterValues { it.qNum("version") != v }.keys
            broadcast("append", t, v, data, behind)
        } else if (group.members.size > 2 && System.currentTimeMillis() - lastLeaderContactMs > electionTimeoutMs) {
            synchronized(this) { lastLeaderContactMs = System.currentTimeMillis() }
            campaign(force = false)
        }
    }

    /** Answers another member's signed "vote" or "append" request with a signed reply. */
    fun receive(bytes: ByteArray): ByteArray {
        val outer = ReplicaWire.decode(bytes)
        val sender = ReplicaWire.decode(outer.qBytes("body")).qText("sender")
        val message = ReplicaWire.verify(outer, group.key(sender))
        require(message.qText("recipient") == self && message.qText("group") == group.id) { "Not for this phone" }
        heard[sender] = System.currentTimeMillis()
        val t = message.qNum("term")
        val reply = synchronized(this) {
            val before = listOf(term, votedFor, leader, version)
            if (t > term) { term = t; votedFor = ""; forced = false; if (leader == self) leader = "" }
            val key = if (message.qText("type") == "vote") "granted" else "ok"
            val ok = t == term && when (message.qText("type")) {
                "vote" -> (votedFor.isEmpty() || votedFor == sender) &&
                    order.compare(message, ReplicaWire.map("version" to ReplicaWire.num(version), "term" to ReplicaWire.num(term))) >= 0
                else -> true
            }
            if (ok && key == "granted") votedFor = sender
            if (ok && key == "ok") {
                leader = sender; lastLeaderContactMs = System.currentTimeMillis()
                if (message.find("value") != null && message.qNum("version") >= version) { version = message.qNum("version"); value = message.qBytes("value") }
            }
            if (listOf(term, votedFor, leader, version) != before) save()
            ReplicaWire.map(
                "nonce" to ReplicaWire.bytes(message.qBytes("nonce")), "term" to ReplicaWire.num(term),
                "version" to ReplicaWire.num(version), key to CborValue.makeBool(ok),
            )
        }
        return ReplicaWire.encode(ReplicaWire.sign(reply, deviceKeyPair))
    }

    /** Sends one signed request to each other member (or to [only]); the verified replies by member. */
    private fun broadcast(type: String, t: Long, v: Long, data: ByteArray?, only: Set<String>? = null): Map<String, CborValue> =
        group.members.filterKeys { it != self && (only == null || it in only) }.mapNotNull { (member, origin) ->
            runCatching {
                val nonce = ByteArray(32).also { SecureRandom().nextBytes(it) }
                val fields = listOf(
                    "type" to ReplicaWire.text(type), "group" to ReplicaWire.text(group.id),
                    "sender" to ReplicaWire.text(self), "recipient" to ReplicaWire.text(member),
                    "nonce" to ReplicaWire.bytes(nonce), "term" to ReplicaWire.num(t), "version" to ReplicaWire.num(v),
                ) + listOfNotNull(data?.let { "value" to ReplicaWire.bytes(it) })
                val request = ReplicaWire.encode(ReplicaWire.sign(CborValue.makeMap(fields), deviceKeyPair))
                val reply = ReplicaWire.verify(ReplicaWire.decode(transport(origin, request)), group.key(member))
                require(reply.qBytes("nonce").contentEquals(nonce))
                heard[member] = System.currentTimeMillis()
                synchronized(this) {
                    if (reply.qNum("term") > term) { term = reply.qNum("term"); votedFor = ""; leader = ""; forced = false; save() }
                }
                member to reply
            }.getOrNull()
        }.toMap()

    private fun save() = ReplicaWire.save(
        file,
        ReplicaWire.sign(
            ReplicaWire.map(
                "group" to ReplicaWire.text(group.id), "term" to ReplicaWire.num(term),
                "voted_for" to ReplicaWire.text(votedFor), "leader" to ReplicaWire.text(leader),
                "version" to ReplicaWire.num(version), "value" to ReplicaWire.bytes(value),
                "forced" to CborValue.makeBool(forced),
            ),
            deviceKeyPair,
        ),
    )

    private data class Quad(val lead: Boolean, val term: Long, val version: Long, val value: ByteArray)
}
