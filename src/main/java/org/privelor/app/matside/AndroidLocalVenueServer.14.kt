package org.privelor.app.matside

import io.ktor.utils.io.core.use
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.PinnedVenueTls

class AndroidLocalVenueServer private constructor(
  private val storageDirectory: Path,
  private val deviceKeyPair: KeyPairMaterial,
  authorityKeyPair: KeyPairMaterial?,
  role: VenueServerRole,
) : AutoCloseable {
  @Volatile private var authorityKeyPair: KeyPairMaterial? = authorityKeyPair
  @Volatile var role: VenueServerRole = role
    private set
  @Volatile private var replicatedFromOrigin: String = ""
  @Volatile private var signedProjection: String = ""
  private var tlsLanIp: String? = ""
  private val tlsLock = Any()
  private val executor = Executors.newCachedThreadPool()
  private val scheduler = Executors.newSingleThreadScheduledExecutor()
  private var backupTask: ScheduledFuture<*>? = null
  @Volatile private var backupEvents: HttpURLConnection? = null
  @Volatile private var backupGeneration = 0L
  @Volatile private var replica: VenueQuorum? = null
  private var durableRole: VenueServerRole? = null
  @Volatile private var pinnedPrimary: ByteArray? = null
  private var durableState: CborValue? = null

  @Synchronized
  fun createPublicOfficialsWebUrl(baseUrl: String, relayOrigin: String, relays: List<String>, issuedAtMs: Long): String {
    val origin = baseUrl.trim().trimEnd()
    val trustedRelayOrigin = relayOrigin.trim().trimEnd()
    return if (role == VenueServerRole.PRIMARY && tournamentId.isNotBlank()) {
      val join = createSignedJoinQrUri(trustedRelayOrigin, issuedAtMs, null)
      "$origin/?join=${URLEncoder.encode(join, Charsets.UTF_8.name())}&relays=${URLEncoder.encode(relays.joinToString(","), Charsets.UTF_8.name())}"
    } else {
      "$origin/"
    }
  }

  @Synchronized
  fun createWifiScorekeeperWebUrl(
    relayOrigin: String = "http://${discoverLanIpv4()}:$boundPort",
    assignedMat: Int? = null,
    issuedAtMs: Long = System.currentTimeMillis(),
  ): String {
    val trustedRelayOrigin = relayOrigin.trim().trimEnd()
    return if (role == VenueServerRole.PRIMARY && tournamentId.isNotBlank()) {
      val trustedAssignedMat = assignedMat?.takeIf { it in 1..20 }
      val join = createSignedJoinQrUri(trustedRelayOrigin, issuedAtMs, trustedAssignedMat)
      val matPart = trustedAssignedMat?.let { "" + it }.orEmpty()
      "$trustedRelayOrigin/scorekeeper/?join=${URLEncoder.encode(join, Charsets.UTF_8.name())}$matPart"
    } else {
      "$trustedRelayOrigin/scorekeeper/"
    }
  }

  @Synchronized
  fun createPublicScorekeeperWebUrl(
    baseUrl: String = "https://scorekeeper-pages.example/privelor/scorekeeper",
    relayOrigin: String = "http://${discoverLanIpv4()}:$boundPort",
    assignedMat: Int? = null,
    issuedAtMs: Long = System.currentTimeMillis(),
  ): String {
    val origin = baseUrl.trim().trimEnd()
    val trustedRelayOrigin = relayOrigin.trim().trimEnd()
    return if (role == VenueServerRole.PRIMARY && tournamentId.isNotBlank()) {
      val trustedAssignedMat = assignedMat?.takeIf { it in 1..20 }
      val join = createSignedJoinQrUri(trustedRelayOrigin, issuedAtMs, trustedAssignedMat)
      val matPart = trustedAssignedMat?.let { "$it" }.orEmpty()
      "$origin/?join=${URLEncoder.encode(join, Charsets.UTF_8.name())}$matPart"
    } else {
      "$origin/"
    }
  }

  fun replicateFromPrimary(primaryOriginUrl: String, expectedRoot: ByteArray): Boolean {
    if (replica != null) return false
    val origin = URI(primaryOriginUrl.trim().trimEnd())
    TournamentConnection("$origin/venue", expectedRoot, deviceKeyPair)
    val generation = backupGeneration
    return try {
      val nonce = ByteArray(32)
      SecureRandom().nextBytes(nonce)
      val boxPrivate = ReplicaAuthorityBackup.ephemeral()
      val request = CborValue.makeMap(
        listOf(
          "nonce" to CborValue.makeBytes(nonce),
          "device_public_key" to CborValue.makeBytes(deviceKeyPair.publicKey),
          // Fresh X25519 key the primary seals the replica authority to.
          "replica_box_key" to CborValue.makeBytes(boxPrivate.generatePublicKey().encoded),
        ),
      )
      val http = origin.resolve("/api/privelor-backup-sync").toURL().openConnection() as HttpURLConnection
      if (http is HttpsURLConnection) {
        http.sslSocketFactory = PinnedVenueTls(expectedRoot).socketFactory
      }
      val wire = try {
        http.apply {
          connectTimeout = 4_000
          readTimeout = 4_000
          instanceFollowRedirects = false
          requestMethod = "POST"
          doOutput = true
          setRequestProperty("Content-Type", "application/cbor")
          ReplicaWire.encode(ReplicaWire.sign(request, deviceKeyPair)).let { body ->
            fixedLengthStreamingMode = body.size
            outputStream.use { it.write(body) }
          }
        }
        require(http.responseCode == HttpURLConnection.HTTP_OK)
        val received = http.inputStream.use { it.readNBytes(33_554_433) }
        require(received.size <= 33_554_432)
        received
      } finally {
        http.disconnect()
      }
      val response = verifyEnvelope(wire, expectedRoot)
      require(response.bytes("nonce").contentEquals(nonce)) { "Stale backup reply" }
      synchronized(this) {
        require(generation == backupGeneration) { "Backup role changed during transfer" }
        val projectionJson = response.text("projection")
        require(verifySignedPublicProjectionJson(projectionJson, expectedRoot))
        val projection = parse(projectionJson)
        val pinned = pinnedPrimary
        if (pinned != null) {
          require(pinned.contentEquals(expectedRoot) && string(projection, "tournament_id") == tournamentId)
          require(long_(projection, "snapshot_epoch") >= snapshotEpoch && long_(projection, "control_sequence_head") >= controlSequenceHead) { "Backup rollback" }
          require(
            long_(projection, "snapshot_epoch") != snapshotEpoch ||
              long_(projection, "control_sequence_head") != controlSequenceHead ||
              string(projection, "payload_sha256_hex") == string(parse(signedProjection), "payload_sha256_hex"),
          ) { "Conflicting checkpoint at the same revision" }
        }
        val previousState = state()
        val previousRole = role
        try {
          val group = response.find("replica_group")
            ?.let { it as? CborValue.MapValue }
            ?.let { ReplicaGroup(it, expectedRoot) }
          if (group?.members?.containsKey(org.privelor.core.protocol.DomainCrypto.toHex(deviceKeyPair.publicKey)) == true) {
            require(group.tournament == string(projection, "tournament_id"))
            val encryptedAuthority = response.find("replica_authority_box")!!
            val authoritySecret = ReplicaAuthorityBackup.open(encryptedAuthority, boxPrivate, expectedRoot + deviceKeyPair.publicKey + nonce)
            val authorityKeys = org.privelor.core.protocol.DomainCrypto.deriveEd25519KeyPairFromSeed("replica-authority", authoritySecret)
            require(authorityKeys.publicKey.contentEquals(expectedRoot)) // prove the received seed controls the pinned replica-group root
            ReplicaAuthorityBackup.save(storageDirectory.resolve("replica-authority.cbor"), deviceKeyPair, authorityKeys)
            authorityKeyPair = authorityKeys
            // Drop the cached TLS LAN address and refresh it in the background.
            synchronized(tlsLock) { tlsLanIp = "" }
            executor.execute { runCatching { refreshLanAddresses() } }
            activateReplica(group, response.bytes("replica_genesis"))
          }
          installState(response)
          role = VenueServerRole.BACKUP
          replicatedFromOrigin = origin.toString()
          saveCheckpoint(wire, expectedRoot, "BACKUP")
          pinnedPrimary = expectedRoot.copyOf()
          durableState = response
          durableRole = role
          if (replica != null) {
            backupGeneration += 1
            backupTask?.cancel(false)
            backupEvents?.disconnect()
            applyReplicaState()
          }
        } catch (error: Exception) {
          installState(previousState)
          role = previousRole
          throw error
        }
        broadcast()
      }
      true
    } catch (_: Exception) {
      false
    }
  }

  fun switchToBackupRole(primaryOriginUrl: String, expectedRoot: ByteArray, allowRePin: Boolean = false): Boolean {
    if (replica != null) return false
    backupTask?.cancel(false)
    backupEvents?.disconnect()
    backupGeneration += 1
    val previousPinned = synchronized(this) {
      pinnedPrimary.also {
        if (allowRePin && it != null && !it.contentEquals(expectedRoot)) pinnedPrimary = null
      }
    }
    if (!replicateFromPrimary(primaryOriginUrl, expectedRoot)) {
      synchronized(this) { if (pinnedPrimary == null && previousPinned != null) pinnedPrimary = previousPinned }
      return false
    }
    if (replica == null) followPrimary(primaryOriginUrl, expectedRoot)
    return true
  }

  @Synchronized
  fun updateBackupTargetOrigin(primaryOriginUrl: String) {
    if (role != VenueServerRole.BACKUP) return
    val origin = primaryOriginUrl.trim().trimEnd()
    if (!(origin.startsWith("http://") || origin.startsWith("https://"))) return
    replicatedFromOrigin = origin
    val file = storageDirectory.resolve("venue-state.cbor")
    if (Files.exists(file)) {
      runCatching {
        val checkpoint = decode(Files.readAllBytes(file))
        saveCheckpoint(checkpoint.bytes("wire"), checkpoint.bytes("root"), "BACKUP")
      }
    }
    backupEvents?.disconnect()
  }

  private fun followPrimary(origin: String, root: ByteArray) {
    if (replica != null) return
    val generation = backupGeneration
    val currentRoot = DomainCrypto.toHex(root)
    val failures = AtomicLong(0L)
    backupTask = scheduler.scheduleWithFixedDelay(
        { followPrimaryTick(this, root, origin, failures, currentRoot) },
        2000L,
        2000L,
        TimeUnit.MILLISECONDS,
      )
    executor.execute { followPrimaryRun(this, generation, root, origin, failures, currentRoot) }
  }

  private fun followPrimaryCurrentTargetOrigin(origin: String): String =
    synchronized(this) { replicatedFromOrigin.ifBlank { origin } }

}
