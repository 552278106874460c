/*
 * Creates and checks signed Nostr events and exchanges them with relays over a small built-in
 * WebSocket client, doing all curve math with BigInteger. Signing turns a 32-byte seed into a
 * cached key, hashes the canonical event array into the id, and signs that id. verify rebuilds the
 * same canonical array, checks the id and that the timestamp is recent, then checks the signature.
 * The relay functions open a connection with openWebSocket, send one masked text frame, read
 * server frames with readServerTextFrame, and close the socket. Any exception becomes false or an
 * empty list.
 */
package org.privelor.app.matside

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import org.privelor.core.protocol.DomainCrypto
import kotlin.text.Charsets

/** Pure-Kotlin Nostr event verification for BIP-340 schnorr signatures; no native deps. */
object NostrEventVerifier {
  /**
   * Affine point; null stands for the point at infinity in add, mul and every caller.
   */
  private data class Point(val x: BigInteger, val y: BigInteger)

  /**
   * Modulus for all coordinate arithmetic; verifySignature also requires public key x and r to be
   * below it.
   */
  private val p = BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFC2F", 16)
  /**
   * Modulus for scalars, which are secret keys, nonces, challenges and s; keys and nonces are
   * mapped into 1..n-1.
   */
  private val n = BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16)
  /**
   * Base point; each public key and nonce point is a multiple of it.
   */
  private val g = Point(
    BigInteger("79BE667EF9DCBBAC55A06295CE870B07029BFCDB2DCE28D959F2815B16F81798", 16),
    BigInteger("483ADA7726A3C4655DA4FBFC0E1108A8FD17B448A68554199C47D08FFB10D4B8", 16),
  )

  /**
   * Treats null as the identity. It returns infinity (null) for P + (−P), which shares x with a
   * different y, and when doubling a point whose y is zero.
   */
  private fun add(a: Point?, b: Point?): Point? {
    if (a == null) return b
    if (b == null) return a
    if (a.x == b.x && a.y != b.y) return null
    if (a.x == b.x && a.y == BigInteger.ZERO) return null
    /**
     * Tangent slope 3x²/(2y), which fits the y² = x³ + 7 equation that verifySignature uses to
     * lift x.
     */
    val slope = if (a == b) {
      BigInteger.valueOf(3L)
        .multiply(a.x)
        .multiply(a.x)
        .multiply(BigInteger.TWO.multiply(a.y).modInverse(p))
        .mod(p)
    } else {
      // Chord slope (y2 − y1)/(x2 − x1). The x difference is reduced mod p before it is inverted.
      b.y.subtract(a.y)
        .multiply(b.x.subtract(a.x).mod(p).modInverse(p))
        .mod(p)
    }
    /**
     * The final mod p keeps both coordinates in 0..p-1 even when the subtractions go negative.
     */
    val x = slope.multiply(slope).subtract(a.x).subtract(b.x).mod(p)
    val y = slope.multiply(a.x.subtract(x)).subtract(a.y).mod(p)
    return Point(x, y)
  }

  /**
   * Double-and-add, from the lowest bit up. For scalar 5 (binary 101): bit 0 sets result=P and
   * current=2P; bit 1 only doubles to 4P; bit 2 gives result=5P. A zero scalar skips the loop and
   * returns null.
   */
  private fun mul(point: Point, scalar: BigInteger): Point? {
    var current: Point? = point
    var result: Point? = null
    for (bit in 0 until scalar.bitLength()) {
      if (scalar.testBit(bit)) result = add(result, current)
      current = add(current, current)
    }
    return result
  }

  /**
   * toByteArray is signed, so a value with its top bit set comes back as 33 bytes with a leading
   * zero, which is dropped here. Small values are left-padded with zeros to 32 bytes.
   */
  private fun BigInteger.toBytes32(): ByteArray {
    val bytes = toByteArray()
    return when {
      bytes.size == 32 -> bytes
      bytes.size > 32 -> bytes.copyOfRange(bytes.size - 32, bytes.size)
      else -> ByteArray(32 - bytes.size) + bytes
    }
  }

  /** Per-process cache: deriveKey does 256 EC point doublings for scalar multiplication. */
  private data class DerivedNostrKey(val d: BigInteger, val pubkeyBytes: ByteArray, val pubkeyHex: String)
  /**
   * Keyed by the hex of the seed because arrays compare by identity. computeIfAbsent stores one
   * entry per distinct seed.
   */
  private val derivedKeyCache = ConcurrentHashMap<String, DerivedNostrKey>()

  private fun deriveKey(secretSeed32: ByteArray): DerivedNostrKey {
    val cacheKey = DomainCrypto.toHex(secretSeed32)
    return derivedKeyCache.computeIfAbsent(cacheKey) {
      val seed = DomainCrypto.sha256("PriveLor:nostr-secp256k1:v1".toByteArray() + secretSeed32)
      // Domain-separated hash of the seed. mod (n−1) gives 0..n-2, and +1 moves this to 1..n-1, so
      // d is never zero.
      var d = BigInteger(1, seed).mod(n.subtract(BigInteger.ONE)).add(BigInteger.ONE)
      val point = mul(g, d) ?: error("Invalid curve point")
      // Negating d flips the point to its even-y twin, so the 32-byte x alone stands for the key.
      // verifySignature assumes this by always lifting to the even y.
      if (point.y.testBit(0)) d = n.subtract(d)
      val pubkeyBytes = point.x.toBytes32()
      DerivedNostrKey(d, pubkeyBytes, DomainCrypto.toHex(pubkeyBytes))
    }
  }

  /**
   * Returns a full event whose sig is the 64-byte r‖s in hex, signed over the sha256 of the
   * canonical array.
   */
  fun signEvent(
    secretSeed32: ByteArray,
    kind: Int,
    tags: JsonArray,
    content: String,
    createdAtSeconds: Long = System.currentTimeMillis() / 1000,
  ): JsonObject {
    val (d, pubkeyBytes, pubHex) = deriveKey(secretSeed32)
    // The field order must match the array built in verify, or ids will not agree.
    val canonical = buildJsonArray {
      add(0)
      add(pubHex)
      add(createdAtSeconds)
      add(kind)
      add(tags)
      add(content)
    }.toString()
    val id = DomainCrypto.sha256(canonical.toByteArray())
    val idHex = DomainCrypto.toHex(id)

    // The nonce is fixed by the secret scalar and the event id. Re-signing the same event gives
    // the same signature, and any change to the id gives a new nonce.
    val nonceInput = "BIP0340/nonce".toByteArray() + d.toBytes32() + id
    val nonceSeed = DomainCrypto.sha256(nonceInput)
    var k = BigInteger(1, nonceSeed).mod(n.subtract(BigInteger.ONE)).add(BigInteger.ONE)
    val point = mul(g, k) ?: error("Invalid nonce point")
    // Same even-y normalization as deriveKey, so only R's x goes into the signature.
    if (point.y.testBit(0)) k = n.subtract(k)
    val rBytes = point.x.toBytes32()

    // Tagged-hash form sha256(tag)‖sha256(tag)‖r‖P‖id. verifySignature rebuilds exactly this to
    // get the same e.
    val challengeTag = DomainCrypto.sha256("BIP0340/challenge".toByteArray())
    val challengeHash =
      DomainCrypto.sha256(challengeTag + challengeTag + rBytes + pubkeyBytes + id)
    val e = BigInteger(1, challengeHash).mod(n)
    // s = k + e·d mod n. verifySignature checks that s·G − e·P gives back the point whose x is r.
    val s = k.add(e.multiply(d)).mod(n)

    return buildJsonObject {
      put("id", idHex)
      put("pubkey", pubHex)
      put("created_at", createdAtSeconds)
      put("kind", kind)
      put("tags", tags)
      put("content", content)
      put("sig", DomainCrypto.toHex(rBytes + s.toBytes32()))
    }
  }

  fun signProjectionNostrEvent(
    secretSeed32: ByteArray,
    tournamentId: String,
    signedProjectionJson: String,
    kind: Int = 30078,
    createdAtSeconds: Long = System.currentTimeMillis() / 1000,
    publisherPubkeyHex: String = "",
  ): JsonObject {
    // The x tags are what fetchEventsFromNostrRelay matches through its "#x" filter, for example
    // privelor-proj:<tournamentId>.
    val tags = buildJsonArray {
      add(
        buildJsonArray {
          add("d")
          add("privelor:$tournamentId")
        },
      )
      add(
        buildJsonArray {
          add("x")
          add("privelor-proj:$tournamentId")
        },
      )
      // A blank publisher key leaves out the privelor-pub tag entirely.
      if (publisherPubkeyHex.isNotBlank()) {
        add(
          buildJsonArray {
            add("x")
            // Lowercasing makes the tag match whatever case the caller used for the hex key.
            add("privelor-pub:${publisherPubkeyHex.lowercase()}")
          },
        )
      }
      add(
        buildJsonArray {
          add("x")
          add("privelor:v1")
        },
      )
    }
    return signEvent(secretSeed32, kind, tags, signedProjectionJson, createdAtSeconds)
  }

  /**
   * Checks sizes and ranges, lifts x to its even-y point, recomputes e, and accepts only if s·G +
   * (n−e)·P is a finite point with even y and x equal to r. A thrown require or an arithmetic
   * error returns false.
   */
  fun verifySignature(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean =
    runCatching {
      require(publicKey.size == 32 && signature.size == 64)
      val x = BigInteger(1, publicKey)
      require(x < p)
      val ySquared = x.modPow(BigInteger.valueOf(3L), p).add(BigInteger.valueOf(7L)).mod(p)
      // Raising to (p+1)/4 gives a square root for this p when one exists. The next check rejects
      // an x that has no point on the curve.
      var y = ySquared.modPow(p.add(BigInteger.ONE).shiftRight(2), p)
      require(y.multiply(y).remainder(p) == ySquared)
      // Picks the even y to match the signer's normalization.
      if (y.testBit(0)) y = p.subtract(y)
      val r = BigInteger(1, signature.copyOfRange(0, 32))
      val s = BigInteger(1, signature.copyOfRange(32, 64))
      require(r < p && s < n)
      val challengeTag = DomainCrypto.sha256("BIP0340/challenge".toByteArray())
      val e = BigInteger(
        1,
        DomainCrypto.sha256(
          challengeTag + challengeTag + signature.copyOfRange(0, 32) + publicKey + message,
        ),
      ).mod(n)
      val left = mul(g, s)
      val pubPoint = Point(x, y)
      // BIP-340: verify s·G == R + e·P → R = s·G − e·P = s·G + (n−e)·P
      val negE = n.subtract(e).mod(n)
      // An infinity result cannot match r, so it is rejected.
      val right = add(left, mul(pubPoint, negE)) ?: return false
      !right.y.testBit(0) && right.x == r
    }.getOrDefault(false)

  /**
   * Rebuilds the id from the event's own fields, so an edit to any field breaks the id match. A
   * missing field throws and yields false.
   */
  fun verify(event: JsonObject): Boolean = runCatching {
    val canonical = buildJsonArray {
      add(0)
      add(event.getValue("pubkey"))
      add(event.getValue("created_at"))
      add(event.getValue("kind"))
      add(event.getValue("tags"))
      add(event.getValue("content"))
    }.toString()
    val id = DomainCrypto.sha256(canonical.toByteArray())
    event.getValue("id").jsonPrimitive.content == DomainCrypto.toHex(id) &&
      kotlin.math.abs(System.currentTimeMillis() / 1000 - event.getValue("created_at").jsonPrimitive.long) <= 120 &&
      verifySignature(
        DomainCrypto.fromHex(event.getValue("pubkey").jsonPrimitive.content).getOrThrow(),
        id,
        DomainCrypto.fromHex(event.getValue("sig").jsonPrimitive.content).getOrThrow(),
      )
  }.getOrDefault(false)

  /** RFC 6455 client handshake (wss:// uses TLS). */
  private fun openWebSocket(relayUrl: String, timeoutMs: Int): Triple<Socket, DataInputStream, DataOutputStream> {
    val uri = URI(relayUrl.trim())
    // Only ws and wss are accepted; any other scheme throws before a socket is made.
    val secure = when {
      uri.scheme.equals("wss", ignoreCase = true) -> true
      uri.scheme.equals("ws", ignoreCase = true) -> false
      else -> throw IllegalArgumentException("Unsupported Nostr relay scheme")
    }
    val host = uri.host ?: error("Missing relay host")
    val port = if (uri.port > 0) uri.port else if (secure) 443 else 80
    val path = uri.rawPath?.takeIf { it.isNotEmpty() } ?: "/"
    val query = uri.rawQuery?.let { "?$it" }.orEmpty()
    val pathAndQuery = path + query

    val plain = Socket()
    return runCatching {
      plain.connect(InetSocketAddress(host, port), timeoutMs)
      val socket: Socket = if (secure) {
        // Layers TLS over the already connected socket. autoClose=true means closing the TLS
        // socket also closes plain.
        val ssl = SSLContext.getDefault().socketFactory.createSocket(plain, host, port, true) as SSLSocket
        ssl.soTimeout = timeoutMs
        val sslParams = ssl.sslParameters
        // Makes the handshake check that the certificate matches host.
        sslParams.endpointIdentificationAlgorithm = "HTTPS"
        ssl.sslParameters = sslParams
        ssl.startHandshake()
        ssl
      } else {
        plain.soTimeout = timeoutMs
        plain
      }
      val input = BufferedInputStream(socket.getInputStream())
      val output = DataOutputStream(socket.getOutputStream())
      val keyBytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
      val webKey = Base64.getEncoder().encodeToString(keyBytes)
      // The port is added only when it is not the default, for example wss on 8443 gives
      // "host:8443".
      val hostHeader = if (secure && port != 443 || !secure && port != 80) "$host:$port" else host
      val upgrade = buildString {
        append("GET ").append(pathAndQuery).append(" HTTP/1.1\r\n")
        append("Host: ").append(hostHeader).append("\r\n")
        append("Upgrade: websocket\r\n")
        append("Connection: Upgrade\r\n")
        append("Sec-WebSocket-Key: ").append(webKey).append("\r\n")
        append("Sec-WebSocket-Version: 13\r\n\r\n")
      }
      output.write(upgrade.toByteArray(Charsets.US_ASCII))
      output.flush()
      val statusLine = readAsciiLine(input) ?: error("Empty WebSocket upgrade response")
      // Only a 101 status line is accepted. The remaining headers are read and thrown away up to
      // the blank line.
      require(statusLine.contains(" 101 ")) { "WebSocket upgrade failed: $statusLine" }
      while (true) {
        val line = readAsciiLine(input) ?: error("Truncated WebSocket headers")
        if (line.isEmpty()) break
      }
      // The same buffered stream is wrapped so that bytes already buffered while reading headers
      // reach the frame reader.
      Triple(socket, DataInputStream(input), output)
    }.getOrElse { error ->
      runCatching { plain.close() }
      // The plain socket is closed before the original error is thrown again, so a failed
      // handshake does not leave it open.
      throw error
    }
  }

  /**
   * Reads up to LF and strips a trailing CR. Returns null only at EOF with nothing read. Bytes
   * past 8192 are dropped.
   */
  private fun readAsciiLine(input: InputStream): String? {
    val bytes = ByteArrayOutputStream()
    while (true) {
      val next = input.read()
      if (next < 0) return if (bytes.size() == 0) null else bytes.toString("US-ASCII").removeSuffix("\r")
      if (next == 10) return bytes.toString("US-ASCII").removeSuffix("\r")
      if (bytes.size() < 8192) bytes.write(next)
    }
  }

  private fun writeMaskedTextFrame(out: DataOutputStream, text: String) {
    val payload = text.toByteArray(Charsets.UTF_8)
    val mask = ByteArray(4).also { SecureRandom().nextBytes(it) }
    // 0x81 is FIN plus the text opcode.
    out.writeByte(0x81)
    when {
      payload.size < 126 -> out.writeByte(0x80 or payload.size)
      payload.size <= 0xFFFF -> {
        // 0xFE is the mask bit plus 126, followed by a 16-bit length; 300 bytes gives 0xFE 0x012C.
        // 0xFF (mask plus 127) takes a 64-bit length.
        out.writeByte(0xFE)
        out.writeShort(payload.size)
      }
      else -> {
        out.writeByte(0xFF)
        out.writeLong(payload.size.toLong())
      }
    }
    out.write(mask)
    val masked = ByteArray(payload.size)
    // Each byte is XORed with mask[i % 4], as client-to-server frames require.
    payload.indices.forEach { index -> masked[index] = (payload[index].toInt() xor mask[index % 4].toInt()).toByte() }
    out.write(masked)
    out.flush()
  }

  /**
   * Returns the payload of text frames and null on a close frame. Other opcodes such as ping,
   * binary or continuation are read and skipped.
   */
  private fun readServerTextFrame(stream: DataInputStream): String? {
    while (true) {
      val header = stream.readUnsignedByte()
      val second = stream.readUnsignedByte()
      val opcode = header and 0x0F
      val masked = second and 0x80 != 0
      val length = when (second and 0x7F) {
        126 -> stream.readUnsignedShort().toLong()
        127 -> stream.readLong()
        else -> (second and 0x7F).toLong()
      }
      // Bounds the length to 4 MiB before allocating; a negative 64-bit length also fails here.
      require(length in 0..(4L * 1024 * 1024))
      val mask = if (masked) ByteArray(4).also { stream.readFully(it) } else null
      val payload = ByteArray(length.toInt())
      stream.readFully(payload)
      if (mask != null) {
        payload.indices.forEach { index ->
          payload[index] = (payload[index].toInt() xor mask[index % 4].toInt()).toByte()
        }
      }
      when (opcode) {
        0x1 -> return String(payload, Charsets.UTF_8)
        0x8 -> return null
        else -> continue
      }
    }
  }

  /** Publishes a Nostr event via NIP-01 ["EVENT", event]. Returns true if relay accepts. */
  fun publishToNostrRelay(relayUrl: String, event: JsonObject, timeoutMs: Int = 3_500): Boolean =
    runCatching {
      // Sends ["EVENT", event] and reads one text frame. Success needs ["OK", same id, true, …]
      // with at least four elements.
      val (socket, input, output) = openWebSocket(relayUrl, timeoutMs)
      socket.use {
        writeMaskedTextFrame(output, buildJsonArray {
          add("EVENT")
          add(event)
        }.toString())
        // A close frame instead of a reply counts as rejection.
        val okFrame = readServerTextFrame(input) ?: return@runCatching false
        val response = Json.parseToJsonElement(okFrame).jsonArray
        response.size >= 4 &&
          response[0].jsonPrimitive.content == "OK" &&
          response[1].jsonPrimitive.content == event["id"]?.jsonPrimitive?.content &&
          response[2].jsonPrimitive.booleanOrNull == true
      }
    }.getOrDefault(false)

  /** Fetches events by NIP-01 ["REQ", subId, filter]. Returns parsed Nostr event objects. */
  fun fetchEventsFromNostrRelay(relayUrl: String, topicTag: String, timeoutMs: Int = 3_500): List<JsonObject> =
    runCatching {
      // Sends REQ with subscription id "om-fetch" and filter {"#x":[topicTag]}, and collects
      // events until EOSE or a close frame. A timeout or malformed frame first yields an empty
      // list, not a partial one.
      val (socket, input, output) = openWebSocket(relayUrl, timeoutMs)
      socket.use {
        writeMaskedTextFrame(output, buildJsonArray {
          add("REQ")
          add("om-fetch")
          add(buildJsonObject {
            put("#x", buildJsonArray { add(topicTag) })
          })
        }.toString())
        val collected = mutableListOf<JsonObject>()
        while (true) {
          val frame = readServerTextFrame(input) ?: break
          val msg = Json.parseToJsonElement(frame).jsonArray
          // Message types other than EVENT and EOSE are ignored, and EVENT messages shorter than
          // three elements are skipped.
          when (msg[0].jsonPrimitive.content) {
            "EVENT" -> if (msg.size >= 3) collected.add(msg[2].jsonObject)
            "EOSE" -> break
          }
        }
        collected
      }
    }.getOrDefault(emptyList())
}
