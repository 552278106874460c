/*
 * Sends device-signed control requests for a tournament mat and accepts only replies signed by the
 * root key. request encodes a body with a fresh nonce and wraps it in a signed envelope. It tries
 * the live room first when that room is connected, then POSTs to the last working origin, the
 * configured endpoint and the registry's PRIMARY origins in turn. Each reply must echo the
 * request's nonce, tournament and mat. connectRoom or startRoomAsync set up liveRoom and close
 * drops it, while preferredCandidate tracks the last HTTP origin that succeeded.
 */
package org.privelor.app.matside

import java.net.HttpURLConnection
import java.net.URI
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.PinnedVenueTls
import org.privelor.feature.p2p.MatsideP2pNode
import org.privelor.feature.p2p.MatsideRoomConnection
import org.privelor.feature.p2p.VenuePeerRegistry

/**
 * The casts throw on a missing or mistyped field, and number also rejects values that wrap
 * negative.
 */
fun CborValue.text(key: String): String = (find(key) as CborValue.TextValue).value
fun CborValue.bytes(key: String): ByteArray = (find(key) as CborValue.BytesValue).bytes
fun CborValue.number(key: String): Long =
    (find(key) as CborValue.UIntValue).value.toLong().also { require(it >= 0) }

class TournamentConnection(
  val endpoint: String,
  val rootPublicKey: ByteArray,
  private val device: KeyPairMaterial,
  private val registry: VenuePeerRegistry? = null,
) {
  /**
   * The root key must be 32 bytes and the URL must carry no user info, query or fragment. Plain
   * HTTP passes only for loopback hosts or private IPv4 literals.
   */
  init {
    val uri = URI(endpoint)
    require(rootPublicKey.size == 32 && uri.userInfo == null && uri.fragment == null && uri.query == null)
    require(
      uri.scheme == "https" ||
        (uri.scheme == "http" && (uri.host in listOf("127.0.0.1", "localhost", "[::1]") || isPrivateLanIp(uri.host)))
    ) { "Use an HTTPS venue URL (HTTP is allowed only on loopback or private RFC 1918 venue LAN)" }
  }

  /**
   * Counts requests answered through the room and over HTTP respectively.
   */
  var roomRequestsCompleted = 0L
    private set
  var httpRequestsCompleted = 0L
    private set

  private var liveRoom: MatsideRoomConnection? = null
  /**
   * Created on the first HTTPS connection from the root key.
   */
  private val pinnedSocketFactory: SSLSocketFactory by lazy { PinnedVenueTls(rootPublicKey).socketFactory }

  /**
   * Set when an HTTP origin returns a valid reply and cleared when that origin fails; the volatile
   * write makes the change visible to other threads.
   */
  @Volatile
  private var preferredCandidate: String? = null

  val roomConnected: Boolean
    get() = liveRoom?.isConnected == true

  /**
   * Blocks until ready. On failure the connection is closed and liveRoom stays null, so a later
   * call may try again.
   */
  fun connectRoom(provision: TournamentProvision, node: MatsideP2pNode) {
    if (!provision.liveRoomSupported || liveRoom != null) return
    val candidate = createRoomConnection(provision, node)
    try {
      candidate.awaitReady()
      liveRoom = candidate
    } catch (_: Exception) {
      candidate.close()
    }
  }

  /**
   * Stores the connection before it is ready and waits up to 250 ms, ignoring failure; request
   * uses it only once isConnected is true.
   */
  fun startRoomAsync(provision: TournamentProvision, node: MatsideP2pNode) {
    if (!provision.liveRoomSupported || liveRoom != null) return
    val candidate = createRoomConnection(provision, node)
    liveRoom = candidate
    runCatching { candidate.awaitReady(250L) }
  }

  /**
   * Brokers and peer keys are lambdas, so the registry is read when the connection invokes them;
   * with no registry both lists are empty.
   */
  private fun createRoomConnection(provision: TournamentProvision, node: MatsideP2pNode) =
    MatsideRoomConnection(
      endpoint = endpoint,
      tournament = provision.tournamentId,
      device = device,
      certificate = provision.certificate,
      node = node,
      rootPublicKey = rootPublicKey,
      candidateBrokers = {
        registry?.brokerUrls(DomainCrypto.toHex(rootPublicKey), provision.tournamentId).orEmpty()
      },
      authorizedPeerKeys = {
        registry
          ?.entries(DomainCrypto.toHex(rootPublicKey), provision.tournamentId)
          .orEmpty()
          .map { DomainCrypto.fromHex(it.getValue("peer_pubkey_hex").jsonPrimitive.content).getOrThrow() }
      },
    )

  fun close() {
    liveRoom?.close()
    liveRoom = null
  }

  /**
   * Checks the root signature over the raw body bytes before decoding them.
   */
  fun verifyEnvelope(wire: ByteArray): CborValue =
    DeterministicCbor.decode(wire, MAX_REPLY_BYTES).getOrThrow().let { envelope ->
      val body = envelope.bytes("body")
      require(
        DomainCrypto.verifyDomainBytes(
          "PriveLor:control:v1",
          body,
          rootPublicKey,
          envelope.bytes("signature"),
        )
      ) { "Invalid venue signature or root key" }
      DeterministicCbor.decode(body, MAX_REPLY_BYTES).getOrThrow()
    }

  fun request(
    operation: String,
    tournament: String,
    mat: Int,
    extra: List<Pair<String, CborValue>> = emptyList(),
  ): ByteArray {
    // Each call gets a new nonce, and a reply counts only if it echoes it.
    val nonce = ByteArray(32).also(SecureRandom()::nextBytes)
    val body = DeterministicCbor.encode(
      CborValue.makeMap(
        listOf(
          "operation" to CborValue.makeText(operation),
          "tournament_id" to CborValue.makeText(tournament),
          "mat_number" to CborValue.makeUInt(mat.toLong()),
          "device_key_id" to CborValue.makeText(device.keyId),
          "device_public_key" to CborValue.makeBytes(device.publicKey),
          "nonce" to CborValue.makeBytes(nonce),
        ) + extra,
      ),
      MAX_REPLY_BYTES,
    ).getOrThrow()
    val envelope = DeterministicCbor.encode(
      CborValue.makeMap(
        listOf(
          "body" to CborValue.makeBytes(body),
          "signature" to CborValue.makeBytes(
            DomainCrypto.signDomainBytes("PriveLor:control:v1", body, device.privateKey)
          ),
        )
      ),
      MAX_REPLY_BYTES,
    ).getOrThrow()
    val room = liveRoom?.let { candidate ->
      if (candidate.isConnected) candidate else null
    }
    // Any room failure, including a mismatched reply, falls through to HTTP with the same envelope
    // and nonce.
    room?.let {
      try {
        val responseBytes = it.request(envelope)
        val response = verifyEnvelope(responseBytes)
        require(
          response.bytes("nonce").contentEquals(nonce) &&
            response.text("tournament_id") == tournament &&
            response.number("mat_number") == mat.toLong(),
        ) { "Room reply does not match request" }
        roomRequestsCompleted += 1
        return responseBytes
      } catch (_: Exception) {
        // Fall back to the HTTP origins below.
      }
    }
    val connectionPath = runCatching { URI(endpoint).path }.getOrNull()?.takeIf { it.isNotBlank() && it != "/" } ?: "/venue"
    val deviceEntries = registry?.entries(DomainCrypto.toHex(rootPublicKey), tournament).orEmpty()
    val primaryOrigins = deviceEntries
      .filter { it.getValue("role").jsonPrimitive.content == "PRIMARY" }
      .flatMap { entry -> entry.getValue("origins").jsonArray.map { it.jsonPrimitive.content.trimEnd('/') + connectionPath } }
    // distinct removes repeats, such as a preferred origin equal to the endpoint.
    val candidates = listOfNotNull(preferredCandidate, endpoint)
      .plus(primaryOrigins)
      .distinct()
    val hasPublicTls = candidates.any { it.startsWith("https://", ignoreCase = true) }
    var lastError: Exception? = null
    for (candidate in candidates) {
      try {
        val candidateUrl = URI(candidate)
        // Registry origins face the endpoint's scheme rule; a failed check just moves on to the
        // next candidate.
        require(candidateUrl.scheme == "https" || (
          candidateUrl.scheme == "http" && (
            candidateUrl.host in listOf("localhost", "127.0.0.1", "[::1]") || isPrivateLanIp(candidateUrl.host)
          )
        ))
        val connection = (URI(candidate).toURL().openConnection() as HttpURLConnection).apply {
          if (this is HttpsURLConnection) sslSocketFactory = pinnedSocketFactory
          // When an HTTPS origin is known, non-preferred private LAN HTTP candidates
          // get a short connect timeout.
          connectTimeout = when {
            hasPublicTls && candidateUrl.scheme == "http" && candidate != preferredCandidate && isPrivateLanIp(candidateUrl.host) -> 900
            candidateUrl.scheme == "https" -> 6000
            else -> 4000
          }
          readTimeout = if (candidateUrl.scheme == "https") 8000 else 4000
          // A redirect is not followed, so its status surfaces as a VenueHttpException.
          instanceFollowRedirects = false
          requestMethod = "POST"
          doOutput = true
          setRequestProperty("Content-Type", "application/cbor")
          setFixedLengthStreamingMode(envelope.size)
        }
        try {
          connection.outputStream.use { it.write(envelope) }
          val status = connection.responseCode
          if (status != HttpURLConnection.HTTP_OK) {
            val responseBody = runCatching {
              connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            }.getOrDefault("")
            throw VenueHttpException(status, responseBody)
          }
          // Reading one byte past the limit detects an oversize reply without reading all of it.
          val response = connection.inputStream.use { it.readNBytes(MAX_REPLY_BYTES + 1) }
          require(response.size <= MAX_REPLY_BYTES) { "Venue reply exceeds size limit" }
          val decoded = verifyEnvelope(response)
          require(
            decoded.bytes("nonce").contentEquals(nonce) &&
              decoded.text("tournament_id") == tournament &&
              decoded.number("mat_number") == mat.toLong(),
          ) { "Venue reply does not match request" }
          // Only a verified, matching reply makes this origin preferred.
          preferredCandidate = candidate
          httpRequestsCompleted += 1
          return response
        } catch (failure: Throwable) {
          connection.disconnect()
          throw failure
        }
      } catch (exception: VenueHttpException) {
        // These statuses, or a message containing MAT_OCCUPIED, end the loop at once; any other
        // status tries the next candidate.
        if (
          exception.statusCode in listOf(400, 401, 403, 409) ||
          exception.message.orEmpty().contains("MAT_OCCUPIED")
        ) {
          throw exception
        }
        if (preferredCandidate == candidate) preferredCandidate = null
        lastError = exception
      } catch (exception: Exception) {
        // A failing candidate stops being the preferred one.
        if (preferredCandidate == candidate) preferredCandidate = null
        lastError = exception
      }
    }
    throw lastError ?: IllegalStateException("No reachable venue origin")
  }

  companion object {
    /**
     * Caps both encoded requests and decoded replies at 4 MiB.
     */
    const val MAX_REPLY_BYTES = 4_194_304

    // RFC 1918 private IPv4 literal check.
    internal fun isPrivateLanIp(host: String?): Boolean {
      host ?: return false
      val octets = host.split(".").takeIf { it.size == 4 }?.mapNotNull { it.toIntOrNull() } ?: return false
      if (octets.size != 4 || octets.any { it !in 0..255 }) return false
      val a = octets[0]
      val b = octets[1]
      return a == 10 || (a == 192 && b == 168) || (a == 172 && b in 16..31)
    }
  }
}
