/*
 * Keeps a file-backed registry of signed venue peer records and lets callers read, merge and take
 * broker URLs from them. Records are keyed by tournament, root key, peer key and role. Every
 * record passes verify, which checks field formats, freshness, URL rules, the root's authorization
 * of non-root peers and the peer's own signature. Merging refuses any record whose epoch or
 * timestamp goes backward, then writes a pending file and moves it over the registry before
 * updating memory. All methods that touch the map are synchronized on the instance.
 */
package org.privelor.feature.p2p

import java.io.FileOutputStream
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial

class VenuePeerRegistry(private val file: Path) {
    /**
     * Keyed by key(); a linked map keeps insertion order, and a newer record replaces the one at
     * its key without moving it.
     */
    private val records = linkedMapOf<String, JsonObject>()
    init {
        // Loading uses fresh = false, so expired records still load, but any record that fails
        // verification aborts construction.
        if (Files.exists(file)) Json.parseToJsonElement(String(Files.readAllBytes(file),Charsets.UTF_8)).jsonObject.getValue("entries").jsonArray.forEach {
            val value = it.jsonObject; require(verify(value, fresh = false)) { "Invalid durable registry signature" }; records[key(value)] = value
        }
    }
    /**
     * Expired records stay stored but are hidden here, because fresh defaults to true.
     */
    @Synchronized fun entries(root: String? = null, tournament: String? = null, fresh: Boolean = true): List<JsonObject> =
        records.values.filter { verify(it, root, tournament, fresh = fresh) }

    @Synchronized fun merge(incoming: List<JsonObject>, root: String? = null, tournament: String? = null) {
        require(incoming.size <= 128)
        val next = linkedMapOf<String, JsonObject>()
        // Expired records are dropped from the rewritten file.
        records.forEach { if (verify(it.value, fresh = true)) next[it.key] = it.value }
        incoming.forEach { v -> require(verify(v, root, tournament)) { "Untrusted registry record" }
            // Falling back to records means a record pruned as stale still blocks an older
            // incoming copy.
            val old = next[key(v)] ?: records[key(v)]
            // Both values must not decrease: with stored epoch 3 at 1000 ms, epoch 3 at 900 ms is
            // rejected, while epoch 4 at 1000 ms is accepted.
            require(old == null || v.long("authority_epoch") >= old.long("authority_epoch") && v.long("updated_at_ms") >= old.long("updated_at_ms")) { "Registry rollback" }
            next[key(v)] = v }
        require(next.size <= 128) { "Registry full" }
        Files.createDirectories(file.parent)
        // Write to a sibling file first, then atomically replace the registry.
        val pending = file.resolveSibling("${file.fileName}.pending")
        // Syncing before the move ensures the bytes reach disk before the new file takes the
        // registry's name.
        FileOutputStream(pending.toFile()).use {
            it.write(json(next.values.toList()).toString().toByteArray(Charsets.UTF_8))
            it.fd.sync()
        }
        Files.move(
            pending,
            file,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
        // Memory changes only after the move succeeds, so any earlier exception leaves records as
        // they were.
        records.clear(); records.putAll(next)
    }

    @Synchronized
    fun mergeDiscovered(incoming: List<JsonObject>) {
        // Unlike merge, invalid or older records are silently dropped here instead of throwing.
        val usable = incoming.filter { value ->
            if (!verify(value)) return@filter false
            val old = records[key(value)]
            old == null || value.long("authority_epoch") >= old.long("authority_epoch") &&
                value.long("updated_at_ms") >= old.long("updated_at_ms")
        }
        if (usable.isNotEmpty()) merge(usable)
    }

    /**
     * MAT_PEER records are skipped and PRIMARY URLs come before the rest; distinct keeps the first
     * occurrence of each URL.
     */
    fun brokerUrls(root: String, tournament: String): List<String> = entries(root, tournament).filter { it.text("role") != "MAT_PEER" }.sortedBy { if(it.text("role")=="PRIMARY") 0 else 1 }.flatMap { it.getValue("p2p_broker_urls").jsonArray.map { url -> url.jsonPrimitive.content } }.distinct()

    companion object {
        const val MAX_AGE_MS = 120_000L
        fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content
        fun JsonObject.long(key: String) = getValue(key).jsonPrimitive.long
        private fun key(r: JsonObject) = "${r.text("tournament_id")}:${r.text("root_pubkey_hex")}:${r.text("peer_pubkey_hex")}:${r.text("role")}"
        fun json(entries: List<JsonObject>): JsonObject = buildJsonObject { put("entries", JsonArray(entries)) }
        // Non-string primitives are encoded as unsigned integers from their long value.
        fun cbor(value: JsonElement): CborValue = when (value) {
            is JsonObject -> CborValue.makeMap(value.map { (k, x) -> k to cbor(x) })
            is JsonArray -> CborValue.makeArray(value.map(::cbor))
            else -> value.jsonPrimitive.let { if (it.isString) CborValue.makeText(it.content) else CborValue.makeUInt(it.long) }
        }
        // Encoding is capped at 256 KiB, and a failure is thrown.
        fun bytes(value: JsonElement) = DeterministicCbor.encode(cbor(value), 256 * 1024).getOrThrow()

        // The peer signature covers every field except the signature and the root authorization.
        fun body(r: JsonObject) = JsonObject(r.filterKeys { it != "signature" && it != "root_authorization" })
        // The root's authorization binds only tournament, peer key and role, not URLs or epochs.
        fun binding(r: JsonObject) = buildJsonObject {
            put("tournament_id", r.getValue("tournament_id"))
            put("peer_pubkey_hex", r.getValue("peer_pubkey_hex"))
            put("role", r.getValue("role"))
        }
        // The signature is made over the deterministic CBOR of body, so verify can rebuild the
        // same bytes from the stored record.
        fun sign(body: JsonObject, key: KeyPairMaterial, authorization: String = ""): JsonObject =
            JsonObject(body + mapOf("signature" to JsonPrimitive(DomainCrypto.toHex(
                DomainCrypto.signDomainBytes("PriveLor:control:v1", bytes(body), key.privateKey))),
                "root_authorization" to JsonPrimitive(authorization)))

        fun verify(r: JsonObject, root: String? = null, tournament: String? = null,
                   now: Long = System.currentTimeMillis(), fresh: Boolean = true): Boolean = runCatching {
            val rootHex = r.text("root_pubkey_hex"); val peer = r.text("peer_pubkey_hex")
            require(Regex("[0-9a-f]{64}").matches(rootHex) && Regex("[0-9a-f]{64}").matches(peer) &&
                Regex("[0-9a-f]{128}").matches(r.text("signature")))
            require(root == null || root == rootHex); require(tournament == null || tournament == r.text("tournament_id"))
            require(r.text("tournament_id").length in 1..150 && r.text("role") in listOf("PRIMARY","BACKUP","MAT_PEER")
                && r.long("authority_epoch") >= 1)
            // With now = 1,000,000, updated_at_ms 1,031,000 is too far ahead; 870,000 is 130 s old
            // and fails only when fresh is true.
            require(r.long("updated_at_ms") <= now + 30_000 && (!fresh || now - r.long("updated_at_ms") <= MAX_AGE_MS))
            val origins = r.getValue("origins").jsonArray.map { URI(it.jsonPrimitive.content) }
            // Relay and broker URLs must be served from one of the declared origins.
            listOf(Triple("origins", listOf("http","https"), ""), Triple("nostr_relay_urls", listOf("ws","wss"), "/api/privelor-nostr"),
                Triple("p2p_broker_urls", listOf("ws","wss"), "/api/privelor-p2p")).forEach { (field, schemes, requiredPath) ->
                val list = r.getValue(field).jsonArray; require(list.size <= 8)
                val uris = list.map { URI(it.jsonPrimitive.content) }
            uris.forEach {
                require(it.scheme in schemes && it.host != null && it.userInfo == null && it.query == null && it.fragment == null)
                require(if (requiredPath.isEmpty()) it.path in listOf("", "/") else it.path == requiredPath)
                // A relay or broker URL must match a declared origin's host and port, with wss
                // paired to an https origin and ws to any other origin.
                if (requiredPath.isNotEmpty()) require(origins.any { origin -> origin.host == it.host && origin.port == it.port && (origin.scheme == "https") == (it.scheme == "wss") })
            } }
            val rooms = r.getValue("active_rooms").jsonArray; require(rooms.size <= 64 && rooms.all { it.jsonPrimitive.content.length <= 120 })
            // Each mat number must fall within 1 to the tournament mat limit.
            val mats = r.getValue("assigned_mats").jsonArray; require(mats.size <= MatsideP2pNode.MAX_TOURNAMENT_MATS && mats.all { it.jsonPrimitive.int in 1..MatsideP2pNode.MAX_TOURNAMENT_MATS })
            val rootKey = DomainCrypto.fromHex(rootHex).getOrThrow()
            // A peer other than the root needs the root's signature over its binding.
            if (peer != rootHex) require(DomainCrypto.verifyDomainBytes(
                "PriveLor:control:v1", bytes(binding(r)), rootKey,
                DomainCrypto.fromHex(r.text("root_authorization")).getOrThrow()))
            DomainCrypto.verifyDomainBytes("PriveLor:control:v1", bytes(body(r)),
                DomainCrypto.fromHex(peer).getOrThrow(), DomainCrypto.fromHex(r.text("signature")).getOrThrow())
        }.getOrDefault(false)
    }
}
