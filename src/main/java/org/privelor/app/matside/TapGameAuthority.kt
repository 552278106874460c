/*
 * Runs a two-sided tap game for one session. accept checks a player's signed CBOR tap, adds it to
 * one side's score and returns a receipt signed with the authority key, while state and checkpoint
 * report the totals. The per-key entries in players hold the last accepted sequence, time, tap
 * hash and receipt, and they drive the duplicate, replay and rate checks. history keeps the newest
 * 256 accepted taps. Every outgoing message passes through signed, and checkpoint and restore
 * round-trip scores, players and history under a given key.
 */
package org.privelor.app.matside

import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import kotlin.collections.ArrayDeque

class TapGameAuthority(
    val session: String, private val key: KeyPairMaterial, val startedAt: Long
) {
    /**
     * Written only when a tap is accepted: the last accepted sequence and time in ms, the hex
     * SHA-256 of that tap's raw bytes, and the receipt returned for it.
     */
    private data class Player(val sequence: Long, val at: Long, val id: String, val receipt: ByteArray)

    /**
     * Insertion-ordered, so checkpoint lists keys in order of first acceptance; accept admits at
     * most 5000 keys.
     */
    private val players = linkedMapOf<String, Player>()
    private val history = ArrayDeque<CborValue>()
    /**
     * Each accepted tap adds its count to one side, so acceptedTaps is a weighted total that also
     * serves as the revision.
     */
    val scores = longArrayOf(0, 0)
    val acceptedTaps: Long get() = scores.sum()

    private fun CborValue.encode() = DeterministicCbor.encode(this, 4 * 1024 * 1024).getOrThrow()
    private fun ByteArray.cbor() = DeterministicCbor.decode(this, 4 * 1024 * 1024).getOrThrow()
    private fun map(vararg pairs: Pair<String, CborValue>) = CborValue.makeMap(pairs.toList())
    private fun text(value: String) = CborValue.makeText(value)
    private fun number(value: Long) = CborValue.makeUInt(value)
    private fun CborValue.text(name: String) = (find(name) as CborValue.TextValue).value
    /**
     * The casts throw when the field is missing or of another type; the require rejects unsigned
     * values that wrap to a negative Long.
     */
    private fun CborValue.num(name: String) =
        (find(name) as CborValue.UIntValue).value.toLong().also { require(it >= 0) }
    private fun CborValue.bytes(name: String) = (find(name) as CborValue.BytesValue).bytes

    /**
     * Signs the encoded app, session and fields, then decodes those bytes and appends the
     * signature. accept verifies by dropping the signature and re-encoding the rest, so this
     * relies on the same entries encoding to the same bytes.
     */
    private fun signed(fields: List<Pair<String, CborValue>>): ByteArray {
        val unsigned = map("app" to text("privelor-tap-battle"), "session" to text(session), *fields.toTypedArray()).encode()
        val signature = DomainCrypto.signDomainBytes("PriveLor:control:v1", unsigned, key.privateKey)
        return map(*(unsigned.cbor() as CborValue.MapValue).entries.toTypedArray(),
            "signature" to CborValue.makeBytes(signature)).encode()
    }

    /**
     * Malformed or badly signed input throws. A well-formed tap that breaks a game rule still gets
     * a signed receipt, with ok false and the reason in error.
     */
    fun accept(bytes: ByteArray, now: Long): ByteArray {
        require(bytes.size <= 1024) { "Tap is too large" }
        val tap = bytes.cbor() as CborValue.MapValue
        val publicKey = tap.text("public_key")
        require(Regex("[a-f0-9]{64}").matches(publicKey))
        val unsigned = CborValue.makeMap(
            tap.entries.filterNot { it.first == "signature" })
        require(tap.text("app") == "privelor-tap-battle" && tap.text("session") == session &&
            tap.text("kind") == "tap")
        require(DomainCrypto.verifyDomainBytes(
            "PriveLor:control:v1", unsigned.encode(), DomainCrypto.fromHex(publicKey).getOrThrow(),
            tap.bytes("signature"))) { "Invalid signed game tap" }
        val sequence = tap.num("sequence")
        require(sequence in 1..<(1L shl 53))
        val count = tap.find("count")?.let { value ->
            require(value is CborValue.UIntValue) { "Invalid tap" }
            value.value.toLong()
        } ?: 1L
        require(count in 1..10L) { "Invalid tap" }
        // The id hashes the exact received bytes, so only a byte-identical resend matches the
        // stored tap, and it is answered before any rule is checked or score added.
        val id = DomainCrypto.toHex(DomainCrypto.sha256(bytes))
        // A repeated tap gets its stored receipt back, re-signed if it no longer verifies
        players[publicKey]?.takeIf { it.id == id }?.let { existing ->
            val previous = existing.receipt.cbor() as CborValue.MapValue
            val signatureInput = CborValue.makeMap(
                previous.entries.filterNot { it.first == "signature" }).encode()
            if (DomainCrypto.verifyDomainBytes("PriveLor:control:v1", signatureInput,
                    key.publicKey, previous.bytes("signature"))) return existing.receipt
            // app and session are dropped because signed adds them back from this authority. A
            // stored receipt can fail to verify after restore under another key, since restore
            // keeps receipts as given.
            val repaired = signed(previous.entries.filterNot { it.first in listOf("signature", "app", "session") })
            players[publicKey] = existing.copy(receipt = repaired)
            return repaired
        }
        // The first matching rule wins, and an empty string means accepted. Example: with last
        // accepted sequence 7 at 1000 ms, sequence 8 at 1400 ms gives 400 < 500 and is refused as
        // too fast, while sequence 7 is refused as old.
        val reason = when {
            tap.num("round") != 0L -> "This game uses a tournament-long score"
            players[publicKey]?.let { sequence <= it.sequence } == true -> "Old tap"
            players[publicKey]?.let { now - it.at < 500 } == true -> "Tap a little slower"
            players[publicKey] == null && players.size >= 5000 -> "Game is full"
            else -> ""
        }
        val extra = if (count > 1) listOf("count" to number(count)) else emptyList()
        if (reason.isEmpty()) {
            // The side is picked by the parity of the key's first byte
            val side = (DomainCrypto.fromHex(publicKey).getOrThrow()[0].toInt() and 255) % 2
            scores[side] += count
            history.addLast(map("id" to text(id), "player" to text(publicKey), "sequence" to number(sequence),
                "round" to number(0), "at_ms" to number(now), *extra.toTypedArray()))
            if (history.size > 256) history.removeFirst()
        }
        // revision is read after scoring, so an accepted receipt already carries the new total.
        val receipt = signed(listOf("kind" to text("receipt"), "id" to text(id),
            "ok" to CborValue.makeBool(reason.isEmpty()), "error" to text(reason),
            "sequence" to number(sequence), "revision" to number(acceptedTaps), "round" to number(0),
            "at_ms" to number(now), *extra.toTypedArray()))
        // Rejected taps leave players unchanged, so a resend of one is judged again.
        if (reason.isEmpty()) players[publicKey] = Player(sequence, now, id, receipt)
        return receipt
    }

    /**
     * A snapshot differs only in its kind and the added history.
     */
    fun state(now: Long, snapshot: Boolean = false): ByteArray = signed(listOf(
        "kind" to text(if (snapshot) "snapshot" else "state"), "revision" to number(acceptedTaps),
        "round" to number(0), "scores" to CborValue.makeArray(scores.map { number(it) }),
        "players" to number(players.size.toLong()), "at_ms" to number(now),
        "started_at_ms" to number(startedAt),
        *(if (snapshot) listOf("history" to CborValue.makeArray(history.toList())).toTypedArray() else emptyArray())
    ))

    /**
     * Keys whose last accepted tap is less than 15 s before now.
     */
    fun activeKeys(now: Long): Set<String> = players.filterValues { now - it.at < 15_000 }.keys

    /**
     * Unsigned; revision and accepted_taps both hold the score sum, which restore checks.
     */
    fun checkpoint(): CborValue = map(
        "session" to text(session), "started_at_ms" to number(startedAt),
        "scores" to CborValue.makeArray(scores.map { number(it) }), "revision" to number(acceptedTaps),
        "accepted_taps" to number(acceptedTaps),
        "history" to CborValue.makeArray(history.toList()),
        "players" to CborValue.makeArray(players.map { (publicKey, player) ->
            map("key" to text(publicKey), "sequence" to number(player.sequence),
                "accepted_at_ms" to number(player.at), "id" to text(player.id),
                "receipt" to CborValue.makeBytes(player.receipt))
        }))

    companion object {
        // Requires exactly two non-negative scores whose sum equals both totals, at most 5000
        // players with unique 64-hex keys and positive sequences, and at most 256 history entries;
        // missing or mistyped fields throw.
        fun restore(value: CborValue, key: KeyPairMaterial): TapGameAuthority {
            fun CborValue.text(name: String) = (find(name) as CborValue.TextValue).value
            fun CborValue.num(name: String) = (find(name) as CborValue.UIntValue).value.toLong()
            val authority = TapGameAuthority(value.text("session"), key, value.num("started_at_ms"))
            ((value.find("scores") as CborValue.ArrayValue).elements.map {
                (it as CborValue.UIntValue).value.toLong()
            }).also { restored -> require(restored.size == 2 && restored.all { it >= 0 } &&
                restored.sum() == value.num("accepted_taps") && restored.sum() == value.num("revision")) }.let {
                authority.scores[0] = it[0]; authority.scores[1] = it[1]
            }
            ((value.find("players") as CborValue.ArrayValue).elements).also {
                require(it.size <= 5000)
                it.forEach { row ->
                    val playerKey = row.text("key"); val sequence = row.num("sequence")
                    require(playerKey.matches(Regex("[a-f0-9]{64}")) && sequence > 0 &&
                        playerKey !in authority.players)
                    authority.players[playerKey] = Player(sequence, row.num("accepted_at_ms"),
                        row.text("id"), (row.find("receipt") as CborValue.BytesValue).bytes)
                }
            }
            ((value.find("history") as CborValue.ArrayValue).elements).also {
                require(it.size <= 256); authority.history.addAll(it)
            }
            return authority
        }
    }
}
