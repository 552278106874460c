package org.privelor.app.matside

import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.Role

class AndroidLocalVenueServer : AutoCloseable {

    companion object {

        /**
         * An unknown role code throws through !!, and a non-boolean allow_in_progress_completion
         * throws ClassCastException.
         */
        private fun decodeCertificate(c: CborValue): DelegatedCertificate = DelegatedCertificate(
            c.text("certificate_id"),
            c.text("tournament_id"),
            c.text("subject_key_id"),
            c.bytes("subject_pubkey"),
            Role.fromCode(c.number("role").toInt())!!,
            c.number("allowed_scopes").toInt(),
            c.text("allowed_stream_id"),
            c.number("assigned_mat_id").toInt(),
            c.number("assignment_revision"),
            c.number("authority_generation"),
            c.number("issued_at_ms"),
            c.number("expires_at_ms"),
            (c.find("allow_in_progress_completion") as CborValue.BoolValue).value,
            c.bytes("root_signature"))

        internal fun parse(text: String): JsonObject {
            // The limit is on UTF-8 bytes (32 MiB), not characters; exceeding it throws
            // IllegalArgumentException.
            require(text.toByteArray(Charsets.UTF_8).size <= 32 * 1024 * 1024)
            return Json.parseToJsonElement(text).jsonObject
        }
        /**
         * A missing key or JSON null gives ""; a nested object or array throws.
         */
        internal fun JsonObject.string(key: String): String = this[key]?.jsonPrimitive?.contentOrNull ?: ""
        internal fun JsonObject.optString(key: String): String =
            this[key]?.jsonPrimitive?.contentOrNull ?: ""
        /**
         * Missing, null or non-integer values read as 0.
         */
        internal fun JsonObject.long(key: String): Long = this[key]?.jsonPrimitive?.longOrNull ?: 0
        internal fun JsonObject.optLong(key: String, default: Long = 0): Long =
            this[key]?.jsonPrimitive?.longOrNull ?: default
        private fun JsonObject.bool(key: String): Boolean = this[key]?.jsonPrimitive?.booleanOrNull == true
        /**
         * Unlike the other readers, a missing key throws NoSuchElementException.
         */
        internal fun JsonObject.array(key: String): JsonArray = getValue(key).jsonArray
        /**
         * Existing keys keep their position and new keys go at the end, which jsJson preserves for
         * non-index keys.
         */
        private fun JsonObject.updated(vararg fields: Pair<String, JsonElement>): JsonObject =
            JsonObject(LinkedHashMap(this).apply { putAll(fields) })
        /**
         * Values that are not JSON, Boolean or Number are stored as their toString text; with
         * duplicate keys the last one wins.
         */
        internal fun obj(vararg fields: Pair<String, Any>): JsonObject = JsonObject(fields.associate { (k, v) ->
            k to when (v) {
                is JsonElement -> v
                is Boolean -> JsonPrimitive(v)
                is Number -> JsonPrimitive(v)
                else -> JsonPrimitive(v.toString())
            }
        })
        internal fun jsJson(value: JsonElement): String = when (value) {
            // Array-index-like keys come first in numeric order, then the remaining keys in their original order.
            is JsonObject -> value.keys
                .filter { it.toLongOrNull()?.let { n -> n in 0L..4_294_967_294L && n.toString() == it } == true }
                .sortedBy { it.toLong() }
                .let { arrayKeys -> arrayKeys + value.keys.filterNot(arrayKeys::contains) }
                .joinToString(",", "{", "}") { key ->
                    "${JsonPrimitive(key)}:${jsJson(value.getValue(key))}"
                }
            is JsonArray -> value.joinToString(",", "[", "]") { jsJson(it) }
            is JsonPrimitive -> when {
                // Strings, null and booleans are written with their JSON quoting and escaping, so
                // text hashed here is the literal JSON form.
                value.isString || value == JsonNull || value.booleanOrNull != null -> value.toString()
                // Only integers within ±(2^53 − 1) are allowed, so a JavaScript consumer reading
                // this text gets the same value and the same digest; anything wider fails the
                // require.
                value.longOrNull != null -> value.long.also { require(it in -9_007_199_254_740_991L..9_007_199_254_740_991L) }.toString()
                // Finite non-integers keep their source text verbatim rather than being
                // reformatted.
                value.doubleOrNull?.isFinite() == true -> value.content
                else -> error("Public records require safe integers or finite numbers")
            }
        }
        fun signProjectionBodyJson(bodyJson: String, keyPair: KeyPairMaterial): String {
            // The signature and hash fields are stripped first, so re-signing an already signed
            // record hashes the same body that verification rebuilds.
            val body = parse(bodyJson).filterKeys { it !in setOf("signature_hex", "payload_sha256_hex") }.let(::JsonObject)
            val bytes = projectionBytes(body)
            return jsJson(body.updated(
                "payload_sha256_hex" to JsonPrimitive(DomainCrypto.toHex(DomainCrypto.sha256(bytes))),
                "signature_hex" to JsonPrimitive(DomainCrypto.toHex(DomainCrypto.signDomainBytes(
                    "PriveLor:control:v1", bytes, keyPair.privateKey)))))
        }
        /**
         * The signed bytes are a CBOR map holding only the SHA-256 hex of the canonical body text,
         * not the body itself.
         */
        private fun projectionBytes(body: JsonObject): ByteArray =
            encode(CborValue.makeMap(listOf(
                "state_digest_hex" to CborValue.makeText(DomainCrypto.toHex(DomainCrypto.sha256(jsJson(body).toByteArray()))))))
        /**
         * Any parse, hex or oversize failure returns false instead of throwing. With
         * expectedPublisher null, the key named inside the record is accepted as is.
         */
        fun verifySignedPublicProjectionJson(json: String, expectedPublisher: ByteArray? = null): Boolean = try {
            val record = parse(json)
            val publisher = DomainCrypto.fromHex(record.string("publisher_pubkey_hex")).getOrThrow()
            val body = record.filterKeys { it !in setOf("signature_hex", "payload_sha256_hex") }.let(::JsonObject)
            val bytes = projectionBytes(body)
            (expectedPublisher == null || expectedPublisher.contentEquals(publisher)) &&
                DomainCrypto.toHex(DomainCrypto.sha256(bytes)) == record.string("payload_sha256_hex") &&
                DomainCrypto.verifyDomainBytes("PriveLor:control:v1", bytes, publisher,
                    DomainCrypto.fromHex(record.string("signature_hex")).getOrThrow())
        } catch (_: Exception) { false }

        private fun emptyProjection(
            id: String,
            name: String,
            rules: String,
            publisher: String,
            matCount: Int = 0,
            growthAllowanceTenths: Int = 0
        ): JsonObject = obj(
            "tournament_id" to id, "tournament_name" to name, "rules_version" to rules,
            "growth_allowance_tenths" to growthAllowanceTenths, "consecutive_day_allowance_tenths" to 0,
            "mat_count" to matCount, "snapshot_epoch" to 1, "control_sequence_head" to 1,
            "published_at_ms" to 0, "publisher_pubkey_hex" to publisher, "athletes" to JsonArray(emptyList()),
            "bouts" to JsonArray(emptyList()), "mats" to JsonArray(emptyList()), "standings" to JsonArray(emptyList()),
            "bracket_frozen_by_class" to JsonObject(emptyMap()), "ow_vote_tallies" to JsonObject(emptyMap()))

        @Throws(IOException::class)
        fun defaultDiskAssetLoader(): (String) -> InputStream? {
            // Searches the working directory and up to seven parents; the nearest directory with a
            // built index wins.
            val ancestors = generateSequence(File(".").canonicalFile) { it.parentFile }.take(8).toList()
            val webPlayers = ancestors.map { File(it, "web-players/dist") }.firstOrNull { File(it, "index.html").isFile }
            val webOfficials = ancestors.map { File(it, "web-officials/dist") }.firstOrNull { File(it, "index.html").isFile }
            val webScorekeeper = ancestors.map { File(it, "web-scorekeeper/dist") }.firstOrNull { File(it, "index.html").isFile }
            val webRegister = ancestors.map { File(it, "web-register/dist") }.firstOrNull { File(it, "index.html").isFile }
            val networkGame = ancestors.map { File(it, "build/network-game/site") }.firstOrNull { File(it, "game.html").isFile }
            return loader@{ name ->
                val segments = name.replace('\\', '/').split('/')
                // Any ".." segment is refused, after backslashes are treated as separators.
                if (segments.any { it == ".." }) return@loader null
                // Empty segments become index.html, so "admin/" is served as "admin/index.html"
                // and "" as "index.html".
                val normalized = segments.joinToString("/") { it.ifEmpty { "index.html" } }
                val relative = normalized
                    .ifEmpty { "index.html" }
                    .let { requested ->
                        when {
                            // This gives "wasm/talos.wasm" an assets/ prefix, making it
                            // "assets/wasm/talos.wasm", which the engine/wasm mapping below
                            // recognizes.
                            requested == "assets/engine.js" || requested.startsWith("wasm/") -> "assets/$requested"
                            File(webPlayers ?: File("missing"), requested).isFile -> requested
                            webOfficials != null && (requested == "engine.js" || requested == "talos.wasm") -> requested
                            networkGame != null && (requested == "engine.js" || requested == "talos.wasm") -> requested
                            webScorekeeper != null && (requested == "engine.js" || requested == "talos.wasm") -> requested
                            webRegister != null && (requested == "engine.js" || requested == "talos.wasm") -> requested
                            File(webRegister ?: File("missing"), requested).isFile -> requested
                            File(webScorekeeper ?: File("missing"), requested).isFile -> requested
                            File(networkGame ?: File("missing"), requested).isFile -> requested
                            webOfficials != null && File(webOfficials, requested).isFile -> requested
                            // Unknown paths fall back to index.html, so client-side routes load
                            // the app.
                            webOfficials != null && File(webOfficials, "index.html").isFile -> "index.html"
                            File(webPlayers ?: File("missing"), "index.html").isFile -> "index.html"
                            else -> requested
                        }
                    }
                // Engine and wasm files come from the network-game build first, then from the
                // web-players assets.
                when (relative) {
                    "engine.js", "assets/engine.js", "assets/wasm/talos.js" ->
                        networkGame?.let { File(it, "engine.js").takeIf(File::isFile)?.inputStream() }
                            ?: webPlayers?.let { File(it, "assets/engine.js").takeIf(File::isFile)?.inputStream() }
                    "talos.wasm", "wasm/talos.wasm", "assets/talos.wasm", "assets/wasm/talos.wasm" ->
                        networkGame?.let { File(it, "talos.wasm").takeIf(File::isFile)?.inputStream() }
                            ?: webPlayers?.let { File(it, "assets/talos.wasm").takeIf(File::isFile)?.inputStream() }
                    "game.html" ->
                        networkGame?.let { File(it, "game.html").takeIf(File::isFile)?.inputStream() }
                    else -> null
                } ?: when {
                    // Only the first existing root is tried here; only the officials and players
                    // roots fall back to their index.html.
                    webOfficials != null -> File(webOfficials, relative).takeIf(File::isFile)
                        ?: File(webOfficials, "index.html").takeIf(File::isFile)
                    webScorekeeper != null -> File(webScorekeeper, relative).takeIf(File::isFile)
                    webRegister != null -> File(webRegister, relative).takeIf(File::isFile)
                    webPlayers != null -> File(webPlayers, relative).takeIf(File::isFile)
                        ?: File(webPlayers, "index.html").takeIf(File::isFile)
                    else -> null
                }?.inputStream()
            }
        }
    }
}
