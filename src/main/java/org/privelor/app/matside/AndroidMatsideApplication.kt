/*
 * Holds the matside session, venue server, discovery and audio engine, plus the configuration and
 * per-mat upload pause flags read live from the "session" preferences. A venue assignment monitor
 * reports back through handleMonitorChange. When bout lifecycles change, that handler posts to the
 * main thread. Otherwise, when the status moves into ACTIVE, it requests a sync. Provision updates
 * then go through applyUpdatedAssignedBouts under queueLock, which either refreshes the active
 * bout's labels or moves to the next eligible bout. Volatile fields are shared between the single
 * worker thread, the main looper and monitor callbacks.
 */
package org.privelor.app.matside

import android.app.Application
import android.content.SharedPreferences
import android.content.res.AssetManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.net.ssl.HttpsURLConnection
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.PinnedVenueTls
import org.privelor.core.rules.BoutLifecycleStatus
import org.privelor.core.rules.MatBoutAssignment
import org.privelor.core.rules.MatsideOperatingMode
import org.privelor.core.rules.PublicAllMatsScoreboardViewModel
import org.privelor.core.rules.PublicScoreboardViewModel
import org.privelor.core.rules.RulesBundle

class AndroidMatsideApplication : Application() {
  lateinit var session: MatsideApplication
    private set
  lateinit var localVenueServer: AndroidLocalVenueServer
    private set
  lateinit var venueDiscovery: AndroidVenueDiscovery
    private set
  lateinit var audioEngine: MatsideAudioOutputEngine
    private set
  private lateinit var device: KeyPairMaterial
  /**
   * A single thread runs snapshot reads in submission order, so two refresh requests never read
   * concurrently.
   */
  private val worker = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())
  private val syncing = AtomicBoolean(false)
  private val queueLock = Any()
  private val resyncRequested = AtomicBoolean(false)
  @Volatile private var lastProvisionRefreshMs = 0L
  @Volatile private var forceNextProvisionRefresh = false
  @Volatile private var activeProvisionState: TournamentProvision? = null
  @Volatile private var generation = 0L
  @Volatile private var lastRemoteProjectionPollMs = 0L
  private var liveConnection: TournamentConnection? = null
  private val remoteProjectionPolling = AtomicBoolean(false)
  private val remoteClockTrackers = ConcurrentHashMap<String, AndroidLocalVenueServer.BoutClockInterpolator>()
  var startupError: String? = null
    private set
  @Volatile var syncStatus = "Not connected"
    private set

  /** Venue-confirmed state of this device's mat assignment, as last reported by the monitor. */
  @Volatile var matAssignmentStatus = MatAssignmentStatus.UNVERIFIED
    private set

  @Volatile private var assignmentMonitor: MatAssignmentMonitor? = null

  @Volatile var externalDriverActive = false

  /**
   * Looked up on every access, so each getter below sees values written since the last read.
   */
  private val preferences: SharedPreferences get() = getSharedPreferences("session", MODE_PRIVATE)

  val modeSelected: Boolean
    get() = preferences.getBoolean("mode_selected", false)

  val operatingMode: MatsideOperatingMode
    get() =
      MatsideOperatingMode.entries.firstOrNull {
        // A missing or unknown stored name matches no entry, so firstOrNull yields null and the
        // mode falls back to PRACTICE.
        it.name == preferences.getString("operating_mode", "PRACTICE")
      } ?: MatsideOperatingMode.PRACTICE

  /**
   * ifBlank turns an empty stored id into null, so both a missing and a blank value resolve to the
   * default ruleset id.
   */
  val configuredPracticeRulesetId: String
    get() =
      preferences.getString("practice_ruleset_id", "NFHS-2026-27-NOVICE-1-2-2")?.ifBlank { null }
        ?: "NFHS-2026-27-NOVICE-1-2-2"

  val configuredTournamentId: String
    get() = preferences.getString("tournament_id", "") ?: ""

  /**
   * Out-of-range values are clamped, so a stored 0 reads as 1 and a stored 25 reads as 20.
   */
  val configuredMatNumber: Int
    get() = preferences.getInt("mat_number", 1).coerceIn(1, 20)

  val venueUrl: String
    get() = preferences.getString("venue_url", "") ?: ""

  val venueRoot: String
    get() = preferences.getString("venue_root", "") ?: ""

  /** Stored player web base URL; a blank value or the retired host falls back to the default. */
  val publicPlayerWebBaseUrl: String
    get() =
      preferences.getString("public_player_web_base_url", "https://scoreboard-web.example/player")
        ?.takeIf { it.isNotBlank() && it != "https://old-scoreboard.example" }
        ?: "https://scoreboard-web.example/player"

  /**
   * These read the lateinit device key, so calling them before it is assigned throws
   * UninitializedPropertyAccessException.
   */
  val deviceKeyId: String
    get() = device.keyId

  val devicePublicKey: String
    get() = DomainCrypto.toHex(device.publicKey)

  val deviceKeyPair: KeyPairMaterial
    get() = device

  /** Re-reads the venue's assignment on the worker thread. */
  fun refreshAssignmentSnapshot() {
    // Without a running monitor this is a no-op.
    val monitor = assignmentMonitor ?: return
    // The status is captured on the caller's thread before the hand-off, so the read uses the
    // status as it was when the refresh was requested.
    val wasActive = matAssignmentStatus == MatAssignmentStatus.ACTIVE
    worker.execute { monitor.readSnapshot(wasActive) }
  }

  private fun stopAssignmentMonitor() {
    assignmentMonitor?.close()
    assignmentMonitor = null
    matAssignmentStatus = MatAssignmentStatus.UNVERIFIED
  }

  private fun startAssignmentMonitor(
    provision: TournamentProvision,
    endpoint: String,
    rootBytes: ByteArray,
    initialStatus: MatAssignmentStatus,
    existingMonitor: MatAssignmentMonitor? = null
  ) {
    // If resolving throws or yields a blank origin, any running monitor is closed and the status
    // drops to UNVERIFIED.
    val origin = runCatching { AndroidLocalVenueServer.resolveOriginFromEndpoint(endpoint) }.getOrDefault("")
    if (origin.isBlank()) {
      stopAssignmentMonitor()
      return
    }
    // Reuse the running monitor only when it watches the same grant at the same venue origin.
    val monitor =
      existingMonitor?.takeIf { it.matchesGrant(provision) && it.origin.equals(origin, ignoreCase = true) }
        ?: MatAssignmentMonitor(
          provision.certificate,
          origin,
          rootBytes,
          { changed: Boolean, source: MatAssignmentMonitor -> handleMonitorChange(changed, source) },
          initialStatus,
        )
    // The identity check keeps a reused monitor from closing itself. Only a different monitor
    // replaces and closes the old one.
    if (assignmentMonitor !== monitor) {
      assignmentMonitor?.close()
      assignmentMonitor = monitor
    }
    // The status is copied before start(), so readers see the monitor's current status right away.
    matAssignmentStatus = monitor.status
    monitor.start()
  }

  private fun handleMonitorChange(statusChanged: Boolean, source: MatAssignmentMonitor) {
    // Callbacks from a monitor that has since been replaced are dropped.
    if (source !== assignmentMonitor) return
    matAssignmentStatus = source.status
    // While paused, without a session or outside tournament mode, only the status is recorded.
    if (uploadsPaused || !hasSession || session.operatingMode != MatsideOperatingMode.TOURNAMENT) return
    // The locally tracked provision takes precedence over the session's own copy.
    val current = activeProvisionState ?: session.provision ?: return
    val updated = source.applyBoutLifecycles(current)
    // The identity comparison treats a returned instance equal to the input as meaning no bout
    // lifecycle changed.
    if (updated !== current) {
      // The conditions are checked again on the main thread, because the monitor may be replaced
      // or uploads paused between posting and running.
      main.post {
        if (source === assignmentMonitor &&
            !uploadsPaused &&
            hasSession &&
            session.operatingMode == MatsideOperatingMode.TOURNAMENT
        ) {
          applyUpdatedAssignedBouts(updated)
        }
      }
      return
    }
    // A sync is triggered only by a transition into ACTIVE when no bout changed.
    if (statusChanged && source.status == MatAssignmentStatus.ACTIVE) syncNow(false)
  }

  private fun applyUpdatedAssignedBouts(updatedProvision: TournamentProvision) {
    // Provision edits, the queue order and bout activation are serialized on queueLock.
    synchronized(queueLock) {
      if (!hasSession || session.operatingMode != MatsideOperatingMode.TOURNAMENT) return
      val dir = session.journalDirectory.toFile()
      val provision = applyPushedQueueOrder(dir, updatedProvision)
      activeProvisionState = provision
      val activeMatchId = session.activeMatchId
      val activeAssignment = provision.queue.firstOrNull { it.matchId == activeMatchId }
      // Lifecycle 5 or a completed flag means the venue has finished the active bout.
      val activeFinished =
        activeAssignment != null &&
          (activeAssignment.completed || (activeAssignment.venueLifecycle ?: 0) >= ScorekeeperSyncPolicy.ENDED_LOCAL_LIFECYCLE)
      // The current bout may be replaced only if it is a standby id or has not started yet.
      val standby = ScorekeeperSyncPolicy.isStandbyMatchId(activeMatchId)
      val canAdvance = standby || isCurrentBoutUnstarted()
      // If the active bout is still queued and is either unfinished or cannot be left, only its
      // labels and the next two bouts are refreshed. For example, lifecycle 3 with completed false
      // gives activeFinished false.
      if (activeAssignment != null && (!activeFinished || !canAdvance)) {
        session.matchEngine.updateBoutMetadata(
          activeAssignment.boutNumberLabel,
          activeAssignment.weightClassLabel,
          activeAssignment.redAthleteDisplayName,
          activeAssignment.redTeamName,
          activeAssignment.greenAthleteDisplayName,
          activeAssignment.greenTeamName,
        )
        session.matchEngine.updateUpcomingBouts(
          ScorekeeperSyncPolicy.eligibleBouts(provision, activeMatchId, session.journal).take(2)
        )
        return
      }
      // A finished bout that has already started stays on screen.
      if (!canAdvance) return
      // This takes the first eligible bout regardless of the active one. If no bout is eligible,
      // it uses the idle-mat placeholder for this mat number.
      val next =
        ScorekeeperSyncPolicy.eligibleBouts(provision, null, session.journal).firstOrNull()
          ?: ScorekeeperSyncPolicy.idleMatBout(provision.matNumber)
      // When the chosen bout is already active, only the upcoming list changes.
      if (next.matchId == activeMatchId) {
        session.matchEngine.updateUpcomingBouts(
          ScorekeeperSyncPolicy.eligibleBouts(provision, activeMatchId, session.journal).take(2)
        )
        return
      }
      // Missing or unreadable meta aborts without changing the bout.
      val meta = runCatching { readMeta(dir) }.getOrNull() ?: return
      // latest-provision.cbor on disk is preferred over the provision bytes stored in meta.
      val provisionBytes =
        File(dir, "latest-provision.cbor").takeIf { it.exists() }?.readBytes() ?: meta.bytes("provision")
      val connection = connection(meta)
      // Activation failures are swallowed, and syncStatus changes only when activation succeeds.
      runCatching {
        activateTournament(
          connection,
          provisionBytes,
          provision,
          next.matchId,
          preserveLocalJournal = true,
          journalIdOverride = activeMatJournalId,
        )
        syncStatus = connectedStatusLabel(provision, next.matchId)
      }
    }
  }

  @Volatile private var cachedRemoteProjectionJson = ""

  /** Base key and journal id of the active tournament mat; they select the per-mat upload pause flag. */
  @Volatile private var activeMatBaseKey = ""
  @Volatile private var activeMatJournalId = ""

  /**
   * True while this active mat is locally paused from queuing new uploads. Falls back to false
   * until a tournament is active and a mat key resolves. The pause is mat-scoped.
   */
  val uploadsPaused: Boolean
    get() =
      hasSession &&
        session.operatingMode == MatsideOperatingMode.TOURNAMENT &&
        activeMatBaseKey.isNotBlank() &&
        isMatPaused(activeMatBaseKey, activeMatJournalId)

  /** True once a session exists. */
  val hasSession: Boolean
    get() = ::session.isInitialized

  /** Pending (unconfirmed) matside-upload count, 0 before a session exists. */
  val pendingOutboxCount: Int
    get() = if (hasSession) session.journal.pendingOutbox().size else 0

  /**
   * This reads the kernel boot id from procfs and throws if the file cannot be read.
   */
  private fun currentBootId(): String = java.io.File("/proc/sys/kernel/random/boot_id").readText().trim()

  /** Stable per-mat key: SHA-256 over tournament id, mat number and the hex root key bytes. */
  private fun matBaseKey(tournamentId: String, matNumber: Int, rootBytes: ByteArray): String =
    DomainCrypto.toHex(DomainCrypto.sha256("$tournamentId:$matNumber:${DomainCrypto.toHex(rootBytes)}".toByteArray()))

  /** Journal id stored for the mat, or empty when none is stored. */
  private fun activeJournalIdForMat(baseKey: String): String =
    preferences.getString("mat_journal_id_$baseKey", "") ?: ""

  /**
   * With an empty journal id the folder is the base key alone; otherwise it is "<base>_<journal>".
   */
  private fun storageFolderForMat(baseKey: String, journalId: String): String =
    if (journalId.isBlank()) baseKey else "${baseKey}_$journalId"

  /** Per-mat local pause flag key. */
  private fun pausePrefKey(baseKey: String, journalId: String): String =
    "mat_paused_" + baseKey + "_" + journalId

  private fun isMatPaused(baseKey: String, journalId: String): Boolean =
    preferences.getBoolean(pausePrefKey(baseKey, journalId), false)

  private fun pauseMatUploads(baseKey: String, journalId: String, pendingCount: Int) {
    // commit() writes synchronously, so the pause is on disk before the status text changes.
    preferences.edit().putBoolean(pausePrefKey(baseKey, journalId), true).commit()
    syncStatus = "Uploads paused · $pendingCount pending"
  }

  /**
   * The label shows the bout count only when the active match is in the queue. A null or unqueued
   * id shows Standby.
   */
  private fun connectedStatusLabel(provision: TournamentProvision, activeMatchId: String?): String =
    if (provision.queue.any { it.matchId == activeMatchId }) {
      "Connected · Mat ${provision.matNumber} (${provision.queue.size} bouts)"
    } else {
      "Connected · Mat ${provision.matNumber} · Standby"
    }

  fun updatePublicPlayerWebBaseUrl(baseUrl: String) {
    val url = baseUrl.trim().trimEnd('/').ifBlank { "https://scoreboard-web.example/player" }
    preferences.edit().putString("public_player_web_base_url", url).apply()
    // The running venue server is updated only if it has already been created.
    if (::localVenueServer.isInitialized) {
      localVenueServer.publicPlayerWebBaseUrl = url
    }
  }

    /*
     * Boots the matside application process: it loads or creates a device signing key sealed under an
     * Android keystore key, migrates saved mode preferences, starts a local venue server and its
     * discovery, and then opens a tournament or local match session. ensureValidDefaultVenueConfig
     * keeps the venue_url, venue_root and tournament_id preferences pointing at this server or, on a
     * backup, at the origin it replicates from. Shared state lives in the preferences and in files
     * under filesDir, mostly written through AtomicFile. The pushed-queue helpers round-trip a
     * line-based file of local queue order and pending pushes, which applyPushedQueueOrder lays over a
     * provision's queue.
     */

    fun ensureValidDefaultVenueConfig(forceAdoptBackup: Boolean = false) {
        // Does nothing until onCreate has stored the started server, so it must not run before
        // that point.
        if (externalDriverActive || !::localVenueServer.isInitialized) return
        val server = localVenueServer
        val venue = venueUrl.trim()
        val root = venueRoot.trim()
        val tid = configuredTournamentId.trim()
        val defaultVenue = "http://127.0.0.1:${server.boundPort}/venue"
        // Stale means blank, loopback, or already aimed at this device's own LAN origin, so it is
        // safe to rewrite.
        val venueStale = venue.isBlank() || venue.contains("127.0.0.1") || venue.contains("localhost") ||
            venue.startsWith(server.lanOriginUrl())
        val configBlank = root.isBlank() || tid.isBlank()

        // A backup points its config at the origin it replicates from and the primary it has pinned.
        if (server.role == VenueServerRole.BACKUP && server.replicatedFromOrigin.isNotBlank()) {
            // A backup rewrites its config only when forced or when the current config is stale or
            // incomplete.
            if (forceAdoptBackup || venueStale || root.isBlank() || tid.isBlank()) {
                val backupTarget =
                    server.replicatedFromOrigin.trimEnd('/') + "/venue"
                val pinned = server.pinnedPrimaryHex
                val replicatedTid = server.tournamentId
                if (pinned.isNotBlank() && replicatedTid.isNotBlank() &&
                    (venue != backupTarget || !root.equals(pinned, ignoreCase = true) || tid != replicatedTid)
                ) {
                    preferences.edit()
                        .putString("venue_url", backupTarget)
                        .putString("venue_root", pinned)
                        .putString("tournament_id", replicatedTid)
                        .commit()
                }
            }
            // A backup always returns here, so it never falls through to the primary's seeding
            // below.
            return
        }
        if (!venueStale && !configBlank) return
        if (server.role == VenueServerRole.PRIMARY) {
            // Runs before the publisher key and tournament id are read.
            server.ensureInteractiveTournamentReady()
        }
        val publisherHex = server.publisherPubkeyHex
        val seededTid = server.tournamentId
        // Without a seeded tournament and publisher key there is nothing valid to write, so the
        // preferences are left as they are.
        if (seededTid.isBlank() || publisherHex.isBlank()) return
        // Keeps a URL that already points at this device's LAN origin; anything else becomes the
        // loopback default.
        val target = if (venue.startsWith(server.lanOriginUrl())) venue else defaultVenue
        if (venue != target || !root.equals(publisherHex, ignoreCase = true) || tid != seededTid) {
            preferences.edit()
                .putString("venue_url", target)
                .putString("venue_root", publisherHex)
                .putString("tournament_id", seededTid)
                .commit()
        }
    }

    override fun onCreate() {
        super.onCreate()
        try {
            device = loadDeviceKey()
            // Writes out the public half only; the private seed stays in the encrypted file.
            File(filesDir, "device-public-key.bin").writeBytes(device.publicKey)
            // The retired DEMO mode falls back to Practice and the mode chooser is shown again.
            if (preferences.getString("operating_mode", "PRACTICE") == "DEMO") {
                val migratedPractice = preferences.getString("saved_PRACTICE", null)
                    ?: UUID.randomUUID().toString()
                // check turns a failed commit into an exception, which the catch below turns into
                // a locked startup.
                check(
                    preferences.edit()
                        .putBoolean("mode_selected", false)
                        .putString("operating_mode", "PRACTICE")
                        .putString("match", migratedPractice)
                        .commit(),
                )
            }
            // A match id is made and committed once, so later launches reopen the same match
            // directory.
            val matchId = preferences.getString("match", null) ?: run {
                val generated = UUID.randomUUID().toString()
                check(preferences.edit().putString("match", generated).commit())
                generated
            }

            val matchDirectory = File(filesDir, "matches/$matchId")
            val venueDirectory = File(filesDir, "local-venue-server").toPath()
            val venueRegistryFile = File(filesDir, "venue-registry.json").toPath()
            val venuePlayerBase = publicPlayerWebBaseUrl
            // A host can point the relays at this machine, or keep them off with an empty list.
            val nostrRelays = System.getProperty("matside.nostr.relays")?.split(',')?.filter { it.isNotBlank() }
                ?: AndroidLocalVenueServer.DEFAULT_PUBLIC_NOSTR_RELAYS
            val localVenueServer = AndroidLocalVenueServer(
                storageDirectory = venueDirectory,
                // A host (tests, the Robolectric start) keeps the server on loopback and a free port.
                port = Integer.getInteger("matside.venue.port", AndroidLocalVenueServer.DEFAULT_PORT),
                bindHost = System.getProperty("matside.venue.host", "0.0.0.0"),
                httpsPort = Integer.getInteger("matside.venue.httpsPort", AndroidLocalVenueServer.DEFAULT_HTTPS_PORT),
                tournamentId = "channel-league-novice-2026-11-20",
                tournamentName = "Nov 20 - Channel League Novice Tournament",
                rulesVersion = "NFHS-2026-27-NOVICE-1-2-2",
                authorityKeys = device,
                assetLoader = { path ->
                    val page = path.removePrefix("/").replace("..", "")
                    val assetPath = when {
                        page == "officials" || page.startsWith("officials/") ->
                            "web-officials/" + page.removePrefix("officials").removePrefix("/").ifEmpty { "index.html" }
                        page == "scorekeeper" || page.startsWith("scorekeeper/") ->
                            "web-scorekeeper/" + page.removePrefix("scorekeeper").removePrefix("/").ifEmpty { "index.html" }
                        page == "register" || page.startsWith("register/") ->
                            "web-register/" + page.removePrefix("register").removePrefix("/").ifEmpty { "index.html" }
                        page == "game" || page.startsWith("game/") ->
                            "tap-game/" + page.removePrefix("game").removePrefix("/").ifBlank { "index.html" }
                        else -> "web-players/$page"
                    }
                    runCatching {
                        // A missing asset is returned as null rather than thrown.
                        assets.open(assetPath, AssetManager.ACCESS_STREAMING)
                    }.getOrNull()
                },
                registryPath = venueRegistryFile,
                publicPlayerWebBaseUrl = venuePlayerBase,
                publicNostrRelays = nostrRelays,
            )
            localVenueServer.start()
            // Must be assigned before ensureValidDefaultVenueConfig at the end of this block,
            // which returns early while the field is null.
            this.localVenueServer = localVenueServer
            AndroidVenueDiscovery(this, localVenueServer).also { discovery ->
                discovery.start()
                this.venueDiscovery = discovery
            }
            if (localVenueServer.role == VenueServerRole.BACKUP &&
                localVenueServer.replicatedFromOrigin.isNotBlank()
            ) {
                // Set only for a backup with a known origin; otherwise it keeps its initial value.
                syncStatus = "Backup server synced from ${localVenueServer.replicatedFromOrigin}"
            }
            ensureValidDefaultVenueConfig()

            val opened = if (operatingMode == MatsideOperatingMode.TOURNAMENT) {
                // A tournament that cannot be opened falls back to the saved Practice match.
                runCatching { openTournament(matchDirectory) }.getOrElse {
                    val practiceMatch = preferences.getString("saved_PRACTICE", null)
                        ?: UUID.randomUUID().toString()
                    check(
                        preferences.edit()
                            .putBoolean("mode_selected", false)
                            .putString("operating_mode", "PRACTICE")
                            .putString("match", practiceMatch)
                            .commit(),
                    )
                    // The mode and match preferences are committed before the Practice match is
                    // opened, so the next launch starts in Practice as well.
                    openLocal(MatsideOperatingMode.PRACTICE, practiceMatch, File(filesDir, "matches/$practiceMatch"))
                }
            } else {
                openLocal(operatingMode, matchId, matchDirectory)
            }
            // Reached only after a session has opened without throwing.
            installSession(opened)
        } catch (error: Exception) {
            // Any exception during startup lands here, leaving scoring locked and recording the
            // message for display.
            startupError = "Scoring locked: ${error.message}"
            Log.e("PriveLor", "Session recovery failed; scoring locked", error)
        }
    }

    /**
     * Loads the device signing seed, stored AES-GCM encrypted (IV followed by ciphertext) under a
     * key held in the Android keystore. A fresh seed is only generated when no journals exist yet.
     */
    private fun loadDeviceKey(): KeyPairMaterial {
        val file = AtomicFile(File(filesDir, "device-key.enc"))
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        val wrappingKey = if (keyStore.containsAlias("privelor-device-wrapping")) {
            keyStore.getKey("privelor-device-wrapping", null) as SecretKey
        } else {
            // If the sealed seed file exists but its keystore key is gone, startup stops rather
            // than making a new key that could never decrypt it.
            check(!file.baseFile.exists()) { "Device wrapping key is missing" }
            val generator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(
                    "privelor-device-wrapping",
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build(),
            )
            generator.generateKey()
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val seed = if (file.baseFile.exists()) {
            val stored = file.readFully()
            // The file must hold the 12-byte IV plus ciphertext, so 12 bytes or fewer cannot be
            // valid.
            require(stored.size > 12)
            // The first 12 bytes are the IV and the tag length is 128 bits; a changed or wrong
            // file makes doFinal throw.
            cipher.init(Cipher.DECRYPT_MODE, wrappingKey, GCMParameterSpec(128, stored.copyOfRange(0, 12)))
            cipher.doFinal(stored.copyOfRange(12, stored.size))
        } else {
            // A fresh key is refused once match journals exist, so journals signed under the old
            // key are not mixed with a new one.
            check(!File(filesDir, "matches").exists()) {
                "Device signing key is missing; existing journals preserved"
            }
            val generated = DomainCrypto.generateEd25519KeyPair("practice-device").privateKey
            // No IV is passed, so the cipher supplies one; it is read back from cipher.iv and
            // stored in front of the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, wrappingKey)
            val stream = file.startWrite()
            try {
                stream.write(cipher.iv + cipher.doFinal(generated))
                file.finishWrite(stream)
            } catch (e: Exception) {
                // failWrite discards the partial write and keeps any earlier file, then the error
                // propagates.
                file.failWrite(stream)
                throw e
            }
            generated
        }
        // Both paths end here, so a loaded seed and a new one yield the same key pair from the
        // same label.
        return DomainCrypto.deriveEd25519KeyPairFromSeed("practice-device", seed)
    }

    private fun readPushedQueue(dir: File): PushedQueue {
        val file = AtomicFile(File(dir, "pushed-queue-order.txt"))
        // AtomicFile keeps the previous contents of an interrupted write in a ".bak" file.
        if (!file.baseFile.isFile && !File(file.baseFile.path + ".bak").isFile) {
            return PushedQueue()
        }
        val lines = String(file.readFully(), Charsets.UTF_8).lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toList()
        // Lines holding a tab are pending pushes ("matchId<TAB>afterMatchId"); the rest is the queue order.
        val (pushLines, orderLines) = lines
            .filter { it != "awaiting-provision" }
            .partition { it.contains('\t') }
        return PushedQueue(
            orderLines.distinct(),
            pushLines.map { BoutPush(it.substringBefore('\t'), it.substringAfter('\t')) },
            lines.contains("awaiting-provision"),
        )
    }

    private fun savePushedQueue(dir: File, state: PushedQueue) {
        val file = File(dir, "pushed-queue-order.txt")
        // Writes the order lines first, then the pending pushes, then the marker, in the format
        // readPushedQueue parses.
        val lines = state.order +
            state.pending.map { push -> push.matchId + "\t" + push.afterMatchId } +
            listOfNotNull(if (state.awaitingProvision) "awaiting-provision" else null)
        if (lines.isEmpty()) {
            // An empty state removes the file, so the next read returns a default PushedQueue.
            AtomicFile(file).delete()
            return
        }
        writeAtomic(file, lines.joinToString("\n", postfix = "\n").toByteArray(Charsets.UTF_8))
    }

    private fun applyPushedQueueOrder(
        dir: File,
        grant: TournamentProvision,
        state: PushedQueue = readPushedQueue(dir),
    ): TournamentProvision {
        // With no saved order, the grant is returned as it came.
        if (state.order.isEmpty()) {
            return grant
        }
        return grant.copy(queue = MatsideApplication.applyLocalQueueOrder(grant.queue, state.order))
    }

    private fun recover(
        opened: MatsideApplication,
        nowNs: Long = SystemClock.elapsedRealtimeNanos(),
    ): MatsideApplication {
        // Pairs the recovery clock with this boot's id, because elapsedRealtimeNanos counts from
        // boot and is not comparable across reboots.
        val bootId = File("/proc/sys/kernel/random/boot_id").readText().trim()
        // getOrThrow lets a failed recovery propagate to the caller instead of returning a partly
        // recovered session.
        opened.controlSurface.recoverCommittedJournal(bootId, nowNs).getOrThrow()
        // The upcoming list is rebuilt only after the journal has been recovered.
        opened.refreshUpcomingFromJournal()
        return opened
    }

    /*
     * Holds the device key, the open scoring session, the local venue server and a verified copy of a
     * remote signed projection; it builds sessions from local or tournament directories and picks
     * which source feeds the all-mats scoreboard.
     */

    private fun openLocal(
        mode: MatsideOperatingMode,
        identity: String,
        directory: File,
        matRulesetId: String = configuredPracticeRulesetId,
    ): MatsideApplication {
        // Keep each local mat's rules stable across restarts.
        val rulesetFile = File(directory, "practice-ruleset.txt")
        // A saved ruleset id takes precedence over the argument: if the file holds "X" and the
        // caller passes "Y", the mat keeps "X". An unreadable or blank file falls back to the
        // argument.
        val resolvedRulesetId =
            if (rulesetFile.isFile) {
                runCatching { rulesetFile.readText(Charsets.UTF_8).trim() }.getOrNull()
                    ?.takeIf { it.isNotBlank() } ?: matRulesetId
            } else {
                // On first open the id is saved; a failed write is swallowed, so the mat still
                // opens with the argument and the next open tries to save it again.
                runCatching {
                    writeAtomic(rulesetFile, matRulesetId.toByteArray(Charsets.UTF_8))
                }
                matRulesetId
            }
        // recover runs on the new session before it is handed back.
        return recover(MatsideApplication(
            journalDirectory = directory.toPath(),
            tournamentId = "PRIVELOR-LOCAL-PRACTICE",
            activeMatchId = identity,
            rulesBundle = RulesBundle.forRulesetId(resolvedRulesetId),
            bootId = currentBootId(),
            initialMonotonicNs = SystemClock.elapsedRealtimeNanos(),
            deviceKeyPair = device,
            operatingMode = mode,
            monotonicClockProviderNs = { SystemClock.elapsedRealtimeNanos() },
        ))
    }

    /**
     * Reads the session metadata through AtomicFile and decodes it with a 4 * 1024 * 1024 =
     * 4,194,304-byte limit; getOrThrow turns a decode failure into an exception.
     */
    @Throws(IOException::class)
    private fun readMeta(directory: File) =
        DeterministicCbor.decode(
            AtomicFile(File(directory, "tournament-session.cbor")).readFully(),
            4 * 1024 * 1024,
        ).getOrThrow()

    /**
     * A new connection is built on each call from the metadata's endpoint and root, the device key
     * and the local server's registry.
     */
    private fun connection(meta: org.privelor.core.protocol.CborValue) =
        TournamentConnection(
            meta.text("endpoint"),
            meta.bytes("root"),
            device,
            localVenueServer.registry,
        )

    private fun openTournament(directory: File): MatsideApplication {
        val meta = readMeta(directory)
        // The base assignment comes from the metadata's signed provision; a verification or decode
        // failure here escapes openTournament.
        var provision =
            TournamentProvision.decode(
                connection(meta).verifyEnvelope(meta.bytes("provision")),
                meta.bytes("root"),
                device,
            )
        // Prefer the latest signed queue when one is cached.
        val latestProvisionFile =
            File(directory, "latest-provision.cbor").takeIf { it.exists() }
        if (latestProvisionFile != null) {
            // A cached queue replaces the base only if its rules hash matches and its revision is
            // not lower; for example base revision 5 and cached revision 3 fails the require, and
            // the base is kept.
            runCatching {
                val latestProvision =
                    TournamentProvision.decode(
                        connection(meta).verifyEnvelope(latestProvisionFile.readBytes()),
                        meta.bytes("root"),
                        device,
                    )
                require(
                    latestProvision.rules.rulesHash().contentEquals(provision.rules.rulesHash()) &&
                            latestProvision.revision >= provision.revision,
                )
                ScorekeeperSyncPolicy.mergeProvisionSeedEvents(provision, latestProvision)
            }
                .onFailure { error ->
                    Log.w("PriveLor", "Rejected cached queue update; retaining original signed assignment", error)
                    // Any failure moves the cached file to rejected-provision.cbor, overwriting an
                    // earlier one, so it is not retried on the next open.
                    Files.move(
                        latestProvisionFile.toPath(),
                        File(directory, "rejected-provision.cbor").toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }
                .onSuccess { provision = it }
        }
        // Pushed queue order is applied after the cache decision, so it acts on whichever
        // provision survived.
        provision = applyPushedQueueOrder(directory, provision)
        var matchId = meta.text("match_id")
        // The stored match id is kept only when it is the mat's idle id or still in the queue;
        // otherwise the first eligible bout is used, or the idle id when none is eligible.
        if (matchId != ScorekeeperSyncPolicy.idleMatMatchId(provision.matNumber) &&
            provision.queue.none { queueItem -> queueItem.matchId == matchId }
        ) {
            matchId =
                ScorekeeperSyncPolicy.eligibleBouts(provision, null, null).firstOrNull()?.matchId
                    ?: ScorekeeperSyncPolicy.idleMatMatchId(provision.matNumber)
        }
        val application = recover(MatsideApplication(
            journalDirectory = directory.toPath(),
            tournamentId = provision.tournamentId,
            matNumber = provision.matNumber,
            activeMatchId = matchId,
            rulesBundle = provision.rules,
            bootId = currentBootId(),
            initialMonotonicNs = SystemClock.elapsedRealtimeNanos(),
            deviceKeyPair = device,
            operatingMode = MatsideOperatingMode.TOURNAMENT,
            provision = provision,
            monotonicClockProviderNs = { SystemClock.elapsedRealtimeNanos() },
        ))
        // Upcoming bouts are refreshed from the provision queue only after recovery has rebuilt
        // the session.
        application.refreshUpcomingFromJournal(provision.queue)
        return application
    }

    /**
     * Both callers wrap this in runCatching, so failures here never stop them.
     */
    private fun writeAtomic(
        file: File,
        bytes: ByteArray,
    ) {
        // Creates missing parent directories so startWrite has somewhere to write.
        file.parentFile?.mkdirs()
        val atomicFile = AtomicFile(file)
        val stream = atomicFile.startWrite()
        try {
            stream.write(bytes)
            atomicFile.finishWrite(stream)
        } catch (error: Exception) {
            // failWrite discards the partial write, leaving any previous file contents in place,
            // and the error is rethrown.
            atomicFile.failWrite(stream)
            throw error
        }
    }

    /**
     * Returns only the in-memory copy; loading from disk happens in
     * currentAllMatsScoreboardViewModel.
     */
    fun currentCachedRemoteProjectionJson(): String = cachedRemoteProjectionJson

    fun acceptVerifiedRemoteProjection(
        projectionJson: String,
        expectedRoot: ByteArray? = null,
    ): Boolean {
        // Blank input or a failed signature check leaves the cache unchanged and returns false.
        if (projectionJson.isBlank()) return false
        if (!AndroidLocalVenueServer.verifySignedPublicProjectionJson(projectionJson, expectedRoot)) {
            return false
        }
        // Memory is updated before the disk copy, and a failed disk write still returns true.
        cachedRemoteProjectionJson = projectionJson
        runCatching {
            val file = File(filesDir, "cached-remote-projection.json")
            writeAtomic(file, projectionJson.toByteArray(Charsets.UTF_8))
        }
        return true
    }

    fun isPointingToRemoteVenue(): Boolean {
        val rawUrl = venueUrl.trim()
        if (rawUrl.isBlank()) return false
        if (!::localVenueServer.isInitialized) {
            return true
        }
        val configuredRoot = venueRoot.trim()
        if (configuredRoot.isNotBlank() &&
            configuredRoot.equals(localVenueServer.publisherPubkeyHex, ignoreCase = true)
        ) {
            return false
        }
        val localPort = localVenueServer.boundPort
        if (localPort > 0 &&
            (
                rawUrl.contains("127.0.0.1:$localPort") ||
                    rawUrl.contains("localhost:$localPort")
            )
        ) {
            return false
        }
        if (rawUrl.startsWith(localVenueServer.lanOriginUrl())) {
            return false
        }
        return true
    }

    fun refreshRemoteLiveProjectionIfNeeded(force: Boolean = false) {
        if (!isPointingToRemoteVenue()) return
        val now = SystemClock.elapsedRealtime()
        // Non-forced calls within 450 ms are skipped: last poll at 10,000 ms and now 10,300 skips,
        // while 10,450 proceeds.
        if (!force && now - lastRemoteProjectionPollMs < 450L) return
        if (!remoteProjectionPolling.compareAndSet(false, true)) return
        // The timestamp is set before the network call, so a slow poll still throttles the calls
        // that follow it.
        lastRemoteProjectionPollMs = now
        worker.execute {
            try {
                val baseUrl = AndroidLocalVenueServer.resolveOriginFromEndpoint(venueUrl)
                // The root is used only if it parses from hex to exactly 32 bytes; otherwise it is
                // null, so no pinned socket factory is installed and verification runs without an
                // expected root.
                val pinnedRoot =
                    runCatching {
                        DomainCrypto.fromHex(venueRoot.trim()).getOrThrow()
                    }.getOrNull()
                        ?.takeIf { it.size == 32 }
                val connection = URI("$baseUrl/api/privelor-live-projection").toURL().openConnection() as HttpURLConnection
                // Pinning is applied only to HTTPS connections when a valid root exists.
                if (connection is HttpsURLConnection && pinnedRoot != null) {
                    connection.sslSocketFactory = PinnedVenueTls(pinnedRoot).socketFactory
                }
                // 2.5 s connect and read timeouts bound how long the polling flag can stay set.
                connection.connectTimeout = 2500
                connection.readTimeout = 2500
                connection.requestMethod = "GET"
                if (connection.responseCode != 200) return@execute
                val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // The body replaces the cache only after its signature checks out against the
                // pinned root.
                if (AndroidLocalVenueServer.verifySignedPublicProjectionJson(body, pinnedRoot)) {
                    cachedRemoteProjectionJson = body
                    runCatching {
                        val file = File(filesDir, "cached-remote-projection.json")
                        writeAtomic(file, body.toByteArray(Charsets.UTF_8))
                    }
                }
            } catch (_: Exception) {
            } finally {
                // Runs on every path, including the non-200 early return and exceptions, so
                // polling can resume.
                remoteProjectionPolling.set(false)
            }
        }
    }

    /** Builds the all-mats scoreboard view model from the remote projection or the local venue server. */
    fun currentAllMatsScoreboardViewModel(
        nowMonotonicNs: Long = SystemClock.elapsedRealtimeNanos(),
    ): PublicAllMatsScoreboardViewModel {
        // Load the cached projection from disk when none is held in memory.
        if (cachedRemoteProjectionJson.isBlank()) {
            runCatching {
                val file = File(filesDir, "cached-remote-projection.json")
                if (file.isFile) {
                    val body = file.readText(Charsets.UTF_8)
                    // The disk copy is verified again before being put in memory, so a corrupt
                    // file leaves the cache empty.
                    if (AndroidLocalVenueServer.verifySignedPublicProjectionJson(body)) {
                        cachedRemoteProjectionJson = body
                    }
                }
            }
        }
        // The origin given to the parser is the resolved venue origin, unless it is blank or
        // loopback; then it is the local server's LAN origin, or "" when no server is held. An
        // exception falls back the same way.
        val possibleLocalOrigin =
            runCatching {
                val resolved = AndroidLocalVenueServer.resolveOriginFromEndpoint(venueUrl)
                if (resolved.isBlank() ||
                    resolved.contains("127.0.0.1") ||
                    resolved.contains("localhost")
                ) {
                    if (::localVenueServer.isInitialized) localVenueServer.lanOriginUrl() else ""
                } else {
                    resolved
                }
            }.getOrNull()
                ?: if (::localVenueServer.isInitialized) localVenueServer.lanOriginUrl() else ""

        // The refresh runs in the background, so this call parses the current cache; a newer
        // result affects only later calls. A remote model wins only with at least one active mat.
        if (isPointingToRemoteVenue()) {
            refreshRemoteLiveProjectionIfNeeded()
            val cached = cachedRemoteProjectionJson
            if (cached.isNotBlank()) {
                val model =
                    AndroidLocalVenueServer.parseProjectionToAllMatsViewModel(
                        cached,
                        nowMonotonicNs,
                        remoteClockTrackers,
                        possibleLocalOrigin,
                        publicPlayerWebBaseUrl,
                    )
                if (model != null && model.activeMatCount > 0) {
                    return model
                }
            }
        }

        val local = localVenueServer.liveAllMatsViewModel(
            nowMonotonicNs,
            if (hasSession) session else null,
        )
        // The local model wins only with active mats that are not all generated defaults;
        // otherwise the cached remote projection is tried even when the URL is not remote.
        if (local.activeMatCount > 0 && !localVenueServer.hasOnlyGeneratedDefaultBouts()) {
            return local
        }
        val cached = cachedRemoteProjectionJson
        if (cached.isNotBlank()) {
            val remote =
                AndroidLocalVenueServer.parseProjectionToAllMatsViewModel(
                    cached,
                    nowMonotonicNs,
                    remoteClockTrackers,
                    possibleLocalOrigin,
                    publicPlayerWebBaseUrl,
                )
            if (remote != null && remote.activeMatCount > 0) {
                return remote
            }
        }
        // Final fallback, returned even when it shows no active mats.
        return local
    }

    fun currentLiveMatProjectorViewModel(
        matNumber: Int,
        nowMonotonicNs: Long = SystemClock.elapsedRealtimeNanos(),
    ): PublicScoreboardViewModel {
        val mat = matNumber.coerceIn(1, 20)
        // Prefer the remote projection when pointing at a remote venue or when only default bouts exist locally.
        if (isPointingToRemoteVenue() || (::localVenueServer.isInitialized && localVenueServer.hasOnlyGeneratedDefaultBouts())) {
            if (isPointingToRemoteVenue()) {
                refreshRemoteLiveProjectionIfNeeded()
            }
            val projectionJson = cachedRemoteProjectionJson
            if (projectionJson.isNotBlank()) {
                AndroidLocalVenueServer.parseProjectionToSingleMatViewModel(projectionJson, mat, nowMonotonicNs, remoteClockTrackers)
                    ?.let { return it }
            }
        }
        val currentSession = if (::session.isInitialized) session else null
        return localVenueServer.liveMatViewModel(mat, nowMonotonicNs, currentSession)
    }

    private fun installSession(opened: MatsideApplication) {
        liveConnection?.close()
        liveConnection = null
        lastProvisionRefreshMs = 0L
        resyncRequested.set(false)
        activeProvisionState = opened.provision
        if (opened.operatingMode == MatsideOperatingMode.TOURNAMENT && opened.provision != null) {
            val provision = opened.provision
            if (venueRoot.isNotBlank()) {
                localVenueServer.registerMatPeer(provision.tournamentId, venueRoot, provision.matNumber, provision.registryAuthorization, provision.certificate)
            }
            val meta = runCatching { readMeta(opened.journalDirectory.toFile()) }.getOrNull()
            if (meta != null) {
                val baseKey = matBaseKey(provision.tournamentId, provision.matNumber, meta.bytes("root"))
                val currentJournalId = opened.journalDirectory.fileName?.toString() ?: ""
                activeMatBaseKey = baseKey
                // The journal id is the part of the directory name after "<baseKey>_", or empty.
                activeMatJournalId = if (currentJournalId.startsWith("${baseKey}_")) currentJournalId.removePrefix("${baseKey}_") else ""
                if (isMatPaused(activeMatBaseKey, activeMatJournalId)) {
                    val count = opened.journal.pendingOutbox().size
                    syncStatus = "Uploads paused · $count pending"
                }
            }
            if (meta != null) {
                val monitor = assignmentMonitor
                if (monitor == null || !monitor.matchesGrant(provision)) {
                    startAssignmentMonitor(
                        provision,
                        meta.text("endpoint"),
                        meta.bytes("root"),
                        MatAssignmentStatus.UNVERIFIED,
                    )
                }
            }
        } else {
            activeMatBaseKey = ""
            activeMatJournalId = ""
            stopAssignmentMonitor()
            syncStatus = "Practice · ${org.privelor.core.rules.RulesBundle.matchPeriodPreset(opened.rulesBundle.rulesetId).label} (Offline)"
        }
        val isSwapped = if (opened.operatingMode == MatsideOperatingMode.PRACTICE) {
            preferences.getBoolean("practice_colors_swapped", false)
        } else {
            val swappedMatchId = preferences.getString("swapped_match_id", "")
            swappedMatchId == opened.activeMatchId
        }
        opened.matchEngine.restoreUniformColorsSwapped(isSwapped)
        opened.displayController.setAllMatsProvider { nowMonotonicNs ->
            currentAllMatsScoreboardViewModel(nowMonotonicNs)
        }
        session = opened
        startupError = null
        generation += 1
        if (!::audioEngine.isInitialized) {
            audioEngine = MatsideAudioOutputEngine(this) { session.audioBuzzerRouter }
        } else {
            audioEngine.syncAudioOutputs()
        }
        publishLocalProjectionToServer()
    }

    fun toggleUniformColorsSwapped(): org.privelor.core.protocol.ProtocolResult<Boolean> {
        val result = session.toggleUniformColorsSwapped()
        if (result is org.privelor.core.protocol.ProtocolResult.Success) {
            val isSwapped = result.value
            val editor = preferences.edit()
            if (session.operatingMode == MatsideOperatingMode.PRACTICE) {
                editor.putBoolean("practice_colors_swapped", isSwapped)
            } else {
                if (isSwapped) editor.putString("swapped_match_id", session.activeMatchId)
                else editor.remove("swapped_match_id")
            }
            val saved = editor.commit()
            check(saved)
            android.util.Log.i("", "Uniform colors swapped=$isSwapped matchId=${session.activeMatchId} mode=${session.operatingMode}")
            publishLocalProjectionToServer()
        }
        return result
    }

    fun publishLocalProjectionToServer() {
        if (!::session.isInitialized || !::localVenueServer.isInitialized) return
        val currentSession = session
        worker.execute {
            runCatching {
                localVenueServer.syncFromLocalMatside(currentSession, SystemClock.elapsedRealtimeNanos())
            }.onFailure { android.util.Log.e("", "Local venue publication failed", it) }
        }
    }

    private fun pullSignedProjectionMirror(cleanOrigin: String, root: ByteArray): Boolean {
        if (!::localVenueServer.isInitialized) return false
        return runCatching {
            val url = URI("$cleanOrigin/api/privelor-live-projection").toURL()
            val connection = url.openConnection() as HttpURLConnection
            try {
                if (connection is HttpsURLConnection && root.size == 32) {
                    connection.sslSocketFactory = org.privelor.core.protocol.PinnedVenueTls(root).socketFactory
                }
                connection.connectTimeout = 3_000
                connection.readTimeout = 4_000
                connection.instanceFollowRedirects = false
                require(connection.responseCode == 200)
                val projection = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                connection.disconnect()
                require(org.privelor.app.matside.AndroidLocalVenueServer.verifySignedPublicProjectionJson(projection, root))
                if (localVenueServer.role == VenueServerRole.PRIMARY) {
                    localVenueServer.acceptOfficialProjectionUpdate(projection)
                }
                true
            } finally {
                connection.disconnect()
            }
        }.getOrDefault(false)
    }

    fun updateBackupTargetOrigin(primaryUrl: String) {
        if (::localVenueServer.isInitialized) {
            localVenueServer.updateBackupTargetOrigin(primaryUrl)
            ensureValidDefaultVenueConfig(forceAdoptBackup = true)
        }
    }

    fun replicateBackupFromPrimary(primaryUrl: String, rootHex: String = venueRoot, callback: (Boolean, String) -> Unit) {
        worker.execute {
            val cleanUrl = primaryUrl.trim().removeSuffix("/venue").removeSuffix("/matside").trimEnd(*charArrayOf())
            var method = "Paired backup"
            val ok = runCatching {
                val root = org.privelor.core.protocol.DomainCrypto.fromHex(rootHex.trim()).getOrThrow()
                if (::localVenueServer.isInitialized && localVenueServer.switchToBackupRole(cleanUrl, root, true)) {
                    true
                } else if (pullSignedProjectionMirror(cleanUrl, root)) {
                    method = "Signed mirror"
                    true
                } else false
            }.getOrDefault(false)
            if (ok) {
                ensureValidDefaultVenueConfig(forceAdoptBackup = true)
            }
            main.post {
                if (ok) {
                    syncStatus = "$method synced from $cleanUrl"
                    callback(true, syncStatus)
                } else {
                    callback(false, "Unable to sync backup from $cleanUrl")
                }
            }
        }
    }

    fun autoDiscoverAndReplicateBackup(callback: (Boolean, String) -> Unit) {
        worker.execute {
            val origins = mutableListOf<Pair<String, String>>()
            val localServer = if (::localVenueServer.isInitialized) localVenueServer else null
            
            if (localServer != null) {
                if (localServer.replicatedFromOrigin.isNotBlank() && localServer.pinnedPrimaryHex.isNotBlank()) {
                    origins += localServer.replicatedFromOrigin to localServer.pinnedPrimaryHex
                }
                val configuredUrl = venueUrl.trim().removeSuffix("/venue").removeSuffix("/matside").trimEnd(*charArrayOf())
                if (configuredUrl.isNotBlank() && !configuredUrl.contains("") && !configuredUrl.contains("localhost") && !configuredUrl.startsWith(localServer.lanOriginUrl()) && venueRoot.trim().length == 64) {
                    origins += configuredUrl to venueRoot.trim()
                }
                origins += localServer.discoverLanPrimaryVenues()
                localServer.probePrimaryVenueOrigin("https://cloud-venue.example")?.let { origins += it }
            }

            var successUrl = ""
            var method = "Paired backup"
            val seen = HashSet<String>()
            for ((url, rootHex) in origins) {
                val cleanUrl = url.lowercase()
                if (!seen.add(cleanUrl)) continue
                val ok = runCatching {
                    val root = org.privelor.core.protocol.DomainCrypto.fromHex(rootHex.trim()).getOrThrow()
                    if (localVenueServer.switchToBackupRole(url, root, true)) {
                        true
                    } else if (pullSignedProjectionMirror(url, root)) {
                        method = "Signed mirror"
                        true
                    } else false
                }.getOrDefault(false)
                if (ok) {
                    successUrl = url
                    ensureValidDefaultVenueConfig(forceAdoptBackup = true)
                    break
                }
            }
            
            main.post {
                if (successUrl.isNotBlank()) {
                    syncStatus = "$method synced from $successUrl"
                    callback(true, syncStatus)
                } else {
                    callback(false, "No active primary venue server responded on Wi-Fi or Cloud Venue Server")
                }
            }
        }
    }

    fun configureHostedVoting(
        members: Map<String, String>,
        callback: (String) -> Unit,
    ) {
        worker.execute {
            runCatching { localVenueServer.configureVoting(members) }
                .onSuccess {
                    main.post {
                        callback("Voting enabled. Waiting for the paired phones.")
                    }
                }
                .onFailure { failure ->
                    main.post {
                        callback(failure.message ?: "Voting setup failed")
                    }
                }
        }
    }

    /*
     * Runs the mat-side app as an Android Application that owns the current match session and a local
     * venue server, and moves the device between practice mode, hosting a tournament and joining one.
     * Slow server and network work runs on one single-thread executor, and each result is posted back
     * to the main looper before it touches the session, the sync status or a callback. Every mode
     * change first requires all clocks to be stopped, writes the chosen mode to preferences with
     * synchronous commits, and only then installs the new session. A generation counter is bumped
     * whenever the live connection is dropped, so a join that finishes after a later reset is thrown
     * away rather than installed.
     */

    fun promoteBackupServerToPrimary(callback: (String) -> Unit) {
        worker.execute {
            // runCatching turns a failed promotion into a result, so the exception reaches the
            // callback and does not escape the worker thread.
            runCatching { localVenueServer.promoteToPrimary(true) }.also { result ->
                main.post {
                    syncStatus = when {
                        result.isSuccess -> "Primary active. ${localVenueServer.votingDetails()}"
                        else -> "Promotion failed: ${result.exceptionOrNull()?.message}"
                    }
                    callback(syncStatus)
                }
            }
        }
    }

    fun importHostedTournament(projection: String, sourceRoot: String, mat: Int, callback: (String) -> Unit) {
        // Throws on the caller's thread before anything is queued, so an import never starts while
        // a clock is running.
        ensureClockStopped()
        worker.execute {
            runCatching { 
                // Bad hex in sourceRoot makes getOrThrow throw inside runCatching, and the caller
                // sees it as "Import failed" instead of an exception.
                localVenueServer.importTournamentProjection(projection, DomainCrypto.fromHex(sourceRoot.trim()).getOrThrow())
                // Registers this device's own key for the chosen mat on the local server before
                // the join below connects to it.
                localVenueServer.authorizeMat(mat, device.keyId, device.publicKey)
            }.also { result ->
                main.post {
                    // On success, the app joins its own server over loopback at the bound port,
                    // using the server's publisher key and tournament id, and passes the caller's
                    // callback through as finished.
                    result.fold(
                        { _ ->
                            joinTournament(
                                endpoint = "http://127.0.0.1:${localVenueServer.boundPort}/venue",
                                rootHex = localVenueServer.publisherPubkeyHex,
                                tournament = localVenueServer.tournamentId,
                                mat = mat,
                                finished = callback
                            )
                        },
                        { callback("Import failed: ${it.message}") }
                    )
                }
            }
        }
    }

    /**
     * Invalid hex throws straight to the caller here, because nothing catches it, unlike the
     * import path.
     */
    fun authorizeHostedMat(mat: Int, deviceKeyId: String, publicKeyHex: String): DelegatedCertificate =
        localVenueServer.authorizeMat(mat, deviceKeyId, DomainCrypto.fromHex(publicKeyHex.trim()).getOrThrow())

    fun authorizeHostedBackup(publicKeyHex: String) {
        localVenueServer.authorizeBackup(DomainCrypto.fromHex(publicKeyHex.trim()).getOrThrow())
    }

    /**
     * Does nothing before a session is installed. It checkpoints only when an active medical timer
     * exists and is running, and any checkpoint failure is swallowed.
     */
    fun checkpointActiveMedicalIfNeeded() {
        if (::session.isInitialized) {
            val active = session
            val timer = active.matchEngine.currentProjection().activeMedical
            if (timer != null && active.matchEngine.clockEngine().isRunning(timer))
                runCatching { active.controlSurface.checkpointMedicalClock(active.monotonicClockProviderNs()) }
        }
    }

    /**
     * Checkpoints the medical clock first, then throws "Stop all clocks first" at the first
     * running timer. Without a session it always passes.
     */
    private fun ensureClockStopped() {
        if (::session.isInitialized) {
            checkpointActiveMedicalIfNeeded()
            session.matchEngine.currentProjection().timers.forEach {
                check(!it.running) { "Stop all clocks first" }
            }
        }
    }

    private fun activate(mode: MatsideOperatingMode, storage: String, opened: MatsideApplication) {
        ensureClockStopped()
        // The folder id is stored both as "match" and as "saved_<MODE>", so each mode can reopen
        // its own folder later. check aborts before installSession if the commit fails.
        val success = preferences.edit().putBoolean("mode_selected", true).putString("operating_mode", mode.name)
            .putString("match", storage).putString("saved_${mode.name}", storage).commit()
        check(success)
        installSession(opened)
    }

    fun startPracticeMode(rulesetId: String = configuredPracticeRulesetId) {
        ensureClockStopped()
        stopAssignmentMonitor()
        // Read before the new ruleset id is committed, so a change of ruleset can be detected.
        val previousRules = configuredPracticeRulesetId
        val rulesSaved = preferences.edit().putString("practice_ruleset_id", rulesetId).commit()
        check(rulesSaved)
        val existing = preferences.getString("saved_PRACTICE", null)
        // An existing practice folder is reused only if the ruleset is unchanged. Switching from
        // ruleset A to B gives a fresh UUID, so A's match data is not opened under B.
        val storage = if (existing == null || previousRules != rulesetId) UUID.randomUUID().toString() else existing
        activate(
            MatsideOperatingMode.PRACTICE,
            storage,
            openLocal(MatsideOperatingMode.PRACTICE, storage, File(filesDir, "matches/$storage"), rulesetId)
        )
    }

    fun openModeSelection() {
        ensureClockStopped()
        stopAssignmentMonitor()
        ensureValidDefaultVenueConfig()
        check(preferences.edit().putBoolean("mode_selected", false).commit())
        // Bumping generation makes any join still in flight discard its result when it lands.
        liveConnection?.close(); liveConnection = null; generation++
    }

    fun updateConfiguredMatNumber(mat: Int) {
        // Out-of-range values are clamped: 0 is saved as 1 and 25 as 20.
        check(preferences.edit().putInt("mat_number", mat.coerceIn(1, 20)).commit())
    }

    @Throws(URISyntaxException::class)
    fun applyQrBootstrap(rawUri: String): TournamentQrBootstrap {
        ensureClockStopped()
        // Parsing comes before the edit, so if it throws, no preference is changed.
        val bootstrap = TournamentQrBootstrap.parseAndVerify(rawUri)
        val edit = preferences.edit()
            .putString("tournament_id", bootstrap.tournamentId)
            .putString("venue_url", bootstrap.endpoint)
            .putString("venue_root", bootstrap.rootPublicKeyHex)
            .putBoolean("mode_selected", false)
        // The saved mat number is overwritten only when the QR code assigns one.
        bootstrap.assignedMatNumber?.let { edit.putInt("mat_number", it) }
        check(edit.commit())
        liveConnection?.close(); liveConnection = null; generation++
        syncStatus = "QR verified: ${bootstrap.tournamentName}${bootstrap.assignedMatNumber?.let { " · Mat $it" } ?: ""}"
        return bootstrap
    }

    fun joinTournament(
        endpoint: String,
        rootHex: String,
        tournament: String,
        mat: Int,
        finished: (String) -> Unit,
    ) = joinTournament(endpoint, rootHex, tournament, mat, false, finished)

    /**
     * Resolves the endpoint, root and tournament, resumes a paused local mat if one matches, and
     * otherwise joins the venue in the background.
     */
    fun joinTournament(
        endpoint: String,
        rootHex: String,
        tournament: String,
        mat: Int,
        forceTakeover: Boolean,
        finished: (String) -> Unit,
    ) {
        ensureClockStopped()
        // Falls back to 8480 while the local server is not yet initialized.
        val port = if (::localVenueServer.isInitialized) localVenueServer.boundPort else AndroidLocalVenueServer.DEFAULT_PORT
        var activeEndpoint = endpoint.trim()
        var activeRoot = rootHex.trim()
        var activeTournamentId = tournament.trim()
        
        val endpointAmbiguous = (activeEndpoint.contains("127.0.0.1") || activeEndpoint.contains("localhost")) && !activeEndpoint.contains(":$port")
        
        // When the endpoint is ambiguous, all three values are taken from the stored venue config
        // together, so they stay consistent with each other.
        if (!externalDriverActive && (activeEndpoint.isBlank() || activeRoot.isBlank() || activeTournamentId.isBlank() || endpointAmbiguous)) {
            ensureValidDefaultVenueConfig()
            if (activeEndpoint.isBlank() || endpointAmbiguous) {
                activeEndpoint = venueUrl.trim()
            }
            if (activeRoot.isBlank() || endpointAmbiguous) {
                activeRoot = venueRoot.trim()
            }
            if (activeTournamentId.isBlank() || endpointAmbiguous) {
                activeTournamentId = configuredTournamentId.trim()
            }
        }
        
        // Joining this device's own primary venue server: make sure the mat has a bout
        // and fill in the hosted tournament and publisher key where needed.
        if (::localVenueServer.isInitialized && (activeEndpoint.contains("127.0.0.1:$port") || activeEndpoint.contains("localhost:$port") || activeEndpoint.startsWith(localVenueServer.lanOriginUrl()))) {
            // Only a primary server fills in values. In any other role the values fall through as
            // given.
            if (localVenueServer.role == VenueServerRole.PRIMARY) {
                localVenueServer.ensureMatHasReadyBout(mat)
                // A blank id is replaced, and so is an "PRIVELOR-VENUE-" id that names a different
                // hosted tournament.
                if (activeTournamentId.isBlank() || (activeTournamentId.startsWith("PRIVELOR-VENUE-") && activeTournamentId != localVenueServer.tournamentId)) {
                    activeTournamentId = localVenueServer.tournamentId
                }
                if (activeRoot.isBlank()) {
                    activeRoot = localVenueServer.publisherPubkeyHex
                }
            }
        }

        require(activeTournamentId.isNotBlank() && mat in 1..20) { "Enter a tournament ID and select a mat (1–20)" }
        // Exactly 64 hex characters, which is a 32-byte key once decoded below.
        require(activeRoot.matches(Regex("[0-9a-fA-F]{64}"))) { "Enter the venue root public key (64 hex characters)" }
        val root = DomainCrypto.fromHex(activeRoot).getOrThrow()
        val base = matBaseKey(activeTournamentId, mat, root)
        val journal = activeJournalIdForMat(base)
        // A paused mat is looked up by a key built from the tournament, the mat and the root.
        if (isMatPaused(base, journal)) {
            val storage = storageFolderForMat(base, journal)
            val folder = File(filesDir, "matches/$storage")
            if (File(folder, "tournament-session.cbor").isFile) {
                val saved = runCatching { readMeta(folder) }.getOrNull()
                if (saved != null) {
                    val savedOrigin = runCatching { AndroidLocalVenueServer.resolveOriginFromEndpoint(saved.text("endpoint")) }.getOrNull().orEmpty()
                    val requestedOrigin = runCatching { AndroidLocalVenueServer.resolveOriginFromEndpoint(activeEndpoint) }.getOrNull().orEmpty()
                    
                    // Resumes only if the saved root bytes match and the origins match ignoring
                    // case. An origin that fails to resolve becomes an empty string.
                    if (saved.bytes("root").contentEquals(root) && savedOrigin.equals(requestedOrigin, ignoreCase = true)) {
                        // Reopens the folder only when the paused session for this tournament and
                        // mat is not already showing.
                        if (!uploadsPaused || !hasSession || session.tournamentId != activeTournamentId || session.matNumber != mat) {
                            val paused = openTournament(folder)
                            activate(MatsideOperatingMode.TOURNAMENT, storage, paused)
                            val updated = preferences.edit().putString("venue_url", activeEndpoint).putString("venue_root", activeRoot)
                                .putString("tournament_id", activeTournamentId).putInt("mat_number", mat).commit()
                            check(updated)
                        }
                        finished("Uploads paused. Select Rejoin Mat.")
                        return
                    }
                    // This mat is paused under a different venue, so no new join is attempted.
                    finished("Use the saved venue to rejoin this mat.")
                    return
                }
            }
        }
        // Built on the caller's thread. The blocking join request runs on the worker.
        val connection = TournamentConnection(
            activeEndpoint,
            root,
            device,
            localVenueServer.registry,
        )
        val current = generation
        syncStatus = "Joining venue…"
        worker.execute {
            // joinTournamentTask posts its outcome to the main thread and drops it there once the
            // generation has moved on; a failure text is passed on, success reports the status.
            joinTournamentTask(connection, root, activeRoot, activeEndpoint, activeTournamentId, mat, forceTakeover, current) { failure ->
                finished(failure ?: syncStatus)
            }
        }
    }

    /*
     * The application object holds the device key pair, the current matside session, one single-thread
     * worker and a main-thread handler, and runs the mat join and mat rejoin flows. Both flows
     * snapshot `generation` when they start. They do their network provisioning off the main thread,
     * then post the outcome to the main looper, where it is dropped if `generation` has changed. A
     * join requests a mat grant and may retry through the venue's join bootstrap. It then reconciles
     * the assignment monitor, chooses a local journal and match to resume, activates the tournament,
     * stores the venue choice in preferences and starts a sync. A failed join may restore a cached mat
     * directory instead.
     */

    /**
     * Does its network steps on the calling thread and delivers exactly one `completed` call on
     * the main thread, with null for success or an error text, unless the generation changed
     * first, in which case `completed` is never called.
     */
    private fun joinTournamentTask(
        initialConnection: TournamentConnection,
        rootBytes: ByteArray,
        rootHex: String,
        initialEndpoint: String,
        initialTournamentId: String,
        matNumber: Int,
        forceTakeover: Boolean,
        operationGeneration: Long,
        completed: (String?) -> Unit,
    ) {
        // These three are reassigned if the bootstrap fallback succeeds; later steps read the
        // reassigned values.
        var connection = initialConnection
        var joinEndpoint = initialEndpoint
        var joinTournamentId = initialTournamentId
        // When `forceTakeover` is false the list is empty, so the provision request carries no
        // extra field.
        val forceTakeoverBody = if (forceTakeover) listOf("force_takeover" to CborValue.makeBool(true)) else emptyList()
        // Any throw from the request, envelope check, decode or certificate check becomes a
        // failure rather than escaping.
        var provisionResult = runCatching {
            val bytes = connection.request("provision", joinTournamentId, matNumber, forceTakeoverBody)
            val value = connection.verifyEnvelope(bytes)
            val provision = TournamentProvision.decode(value, rootBytes, device)
            DelegatedCertificate.verify(provision.certificate, rootBytes, System.currentTimeMillis(), false).getOrThrow()
            bytes to provision
        }
        val firstError = provisionResult.exceptionOrNull()
        // The fallback runs only after a failure whose message lacks `MAT_OCCUPIED`; an occupied
        // mat keeps its original error.
        if (provisionResult.isFailure && firstError?.message?.contains("MAT_OCCUPIED") != true) {
            // Fall back to the venue's join bootstrap, which may name a different endpoint or tournament.
            runCatching {
                val bootstrapUrl = AndroidLocalVenueServer.resolveOriginFromEndpoint(joinEndpoint) + "/api/privelor-join-bootstrap?mat=$matNumber"
                val http = (URI(bootstrapUrl).toURL().openConnection() as HttpURLConnection).apply {
                    // The pinned socket factory is applied only to HTTPS when the root key is
                    // exactly 32 bytes; plain HTTP connections are left unchanged.
                    if (this is HttpsURLConnection && rootBytes.size == 32) sslSocketFactory = PinnedVenueTls(rootBytes).socketFactory
                    connectTimeout = 3_000
                    readTimeout = 3_000
                }
                // Every null branch leaves `provisionResult` holding the first failure.
                if (http.responseCode != 200) {
                    null
                } else {
                    // Pulls the first `joinQrUri` string value out of the JSON body with a regex;
                    // a missing field yields an empty string, which then fails the scheme check.
                    val uri = http.inputStream.reader(Charsets.UTF_8).buffered().use { it.readText() }
                        .let { Regex("\"joinQrUri\"\\s*:\\s*\"([^\"]+)\"").find(it)?.groupValues?.get(1).orEmpty() }
                    if (!uri.startsWith("privelor://")) {
                        null
                    } else {
                        val bootstrap = TournamentQrBootstrap.parseAndVerify(uri)
                        // The bootstrap must name the same root key, compared as hex ignoring
                        // case, so the fallback cannot move the join to a different trust root.
                        if (!bootstrap.rootPublicKeyHex.equals(rootHex, true)) {
                            null
                        } else {
                            // Updated before the retried request, so if that request fails, the
                            // cached-mat lookup in the catch block uses the bootstrap tournament.
                            joinTournamentId = bootstrap.tournamentId
                            joinEndpoint = bootstrap.endpoint
                            connection = TournamentConnection(joinEndpoint, rootBytes, device, localVenueServer.registry)
                            val bytes = connection.request("provision", joinTournamentId, matNumber, forceTakeoverBody)
                            val value = connection.verifyEnvelope(bytes)
                            val provision = TournamentProvision.decode(value, rootBytes, device)
                            DelegatedCertificate.verify(provision.certificate, rootBytes, System.currentTimeMillis(), false).getOrThrow()
                            bytes to provision
                        }
                    }
                }
            }.getOrNull()?.let { provisionResult = Result.success(it) }
        }
        var providedMonitor: MatAssignmentMonitor? = null
        // Runs only on success; a throw here, such as the pause errors, turns the result into a
        // failure.
        provisionResult = provisionResult.mapCatching { (bytes, provision) ->
            val baseKey = matBaseKey(provision.tournamentId, provision.matNumber, connection.rootPublicKey)
            val journalId = activeJournalIdForMat(baseKey)
            if (isMatPaused(baseKey, journalId)) error("Uploads paused. Select Rejoin Mat.")
            val joinOrigin = AndroidLocalVenueServer.resolveOriginFromEndpoint(connection.endpoint)
            // An existing monitor is reused only if it matches the new grant and the same origin,
            // ignoring case; otherwise a fresh one reports changes to `handleMonitorChange`.
            val monitor = assignmentMonitor
                ?.takeIf { it.matchesGrant(provision) && it.origin.equals(joinOrigin, true) }
                ?: MatAssignmentMonitor(
                    provision.certificate,
                    joinOrigin,
                    connection.rootPublicKey,
                    { changed, source -> handleMonitorChange(changed, source) },
                    MatAssignmentStatus.ACTIVE,
                )
            // The snapshot is read only when the provision carries a queue.
            if (provision.queue.isNotEmpty()) monitor.readSnapshot(keepGrantOnFailure = true)
            // Rechecked after the snapshot read, so the pause state is tested again once that call
            // has returned.
            if (isMatPaused(baseKey, journalId)) error("Uploads paused. Select Rejoin Mat.")
            providedMonitor = monitor
            // Seed events from the previous active provision are merged with the new ones before
            // bout lifecycles are applied.
            bytes to monitor.applyBoutLifecycles(ScorekeeperSyncPolicy.mergeProvisionSeedEvents(activeProvisionState, provision))
        }
        main.post {
            // A stale result returns here without touching state or calling `completed`.
            if (generation != operationGeneration) return@post
            try {
                val (bytes, initialProvision) = provisionResult.getOrThrow()
                val baseKey = matBaseKey(initialProvision.tournamentId, initialProvision.matNumber, connection.rootPublicKey)
                val journalId = activeJournalIdForMat(baseKey)
                val directory = storageFolderForMat(baseKey, journalId)
                val destination = File(filesDir, "matches/$directory")
                val provision = applyPushedQueueOrder(destination, initialProvision)
                // Reuse the local journal only if it matches the current authority and the venue's stream head.
                val candidateJournal = destination.takeIf { it.exists() }?.let {
                    runCatching {
                        val openedCandidate = openTournament(it)
                        val authorityCurrent = openedCandidate.journal.committedEvents().all { candidateEvent ->
                            candidateEvent.authorityEpoch == provision.certificate.authorityGeneration
                        }
                        val headHash = openedCandidate.journal.hashAtSequence(provision.streamHeadSequence)
                        val provisionHead = provision.streamHeadSequence == 0L || headHash?.contentEquals(provision.streamHeadHash) == true
                        openedCandidate.journal.takeIf { authorityCurrent && provisionHead }
                    }.getOrNull()
                }
                // The current match is resumed only when the live session is tournament mode on
                // this same tournament and mat.
                val activeMatchId = if (
                    hasSession &&
                    session.operatingMode == MatsideOperatingMode.TOURNAMENT &&
                    session.tournamentId == provision.tournamentId &&
                    session.matNumber == provision.matNumber
                ) session.activeMatchId else null
                val bootId = currentBootId()
                val monotonicNow = SystemClock.elapsedRealtimeNanos()
                val matchId = ScorekeeperSyncPolicy.selectInitialMatchId(
                    provision = provision,
                    preferredMatchId = activeMatchId,
                    fromLiveServer = true,
                    journal = candidateJournal,
                    bootId = bootId,
                    nowNs = monotonicNow,
                )
                // Activation comes before the monitor starts, and the monitor from the worker step
                // is handed over instead of being rebuilt.
                activateTournament(connection, bytes, provision, matchId, journalIdOverride = journalId)
                startAssignmentMonitor(provision, connection.endpoint, connection.rootPublicKey, MatAssignmentStatus.ACTIVE, providedMonitor)
                // `commit()` writes synchronously and returns false on failure; the resulting
                // `IllegalStateException` lands in the catch block below.
                if (!preferences.edit()
                    .putString("venue_url", joinEndpoint)
                    .putString("venue_root", rootHex)
                    .putString("tournament_id", joinTournamentId)
                    .putInt("mat_number", matNumber)
                    .commit()) {
                    error("Check failed.")
                }
                syncStatus = connectedStatusLabel(provision, matchId)
                syncNow(false)
                completed(null)
            } catch (cause: Exception) {
                // The stored value under this key is a directory name under `matches/`.
                val baseKey = "saved_tournament_${matBaseKey(joinTournamentId, matNumber, rootBytes)}"
                val pauseReason = cause.message?.contains("Uploads paused") == true
                val cached = preferences.getString(baseKey, null)
                    .takeIf { !forceTakeover && !pauseReason && !(cause.message?.contains("MAT_OCCUPIED") == true) }
                    ?.let { restorableDirectory ->
                        runCatching {
                            val directory = File(filesDir, "matches/$restorableDirectory")
                            val meta = readMeta(directory)
                            require(meta.bytes("root").contentEquals(rootBytes)) { "Cached venue root differs" }
                            // When the venue endpoint moved, the session metadata is rewritten
                            // with only the endpoint entry replaced, encoded deterministically
                            // with a 4 MiB limit. A non-map meta throws inside `runCatching`, so
                            // no cache is used.
                            if (meta.text("endpoint") != connection.endpoint) writeAtomic(
                                File(directory, "tournament-session.cbor"),
                                DeterministicCbor.encode(CborValue.makeMap((meta as CborValue.MapValue).entries.filter { it.first != "endpoint" } + ("endpoint" to CborValue.makeText(connection.endpoint))), 4 * 1024 * 1024).getOrThrow(),
                            )
                            restorableDirectory to openTournament(directory)
                        }.getOrNull()
                    }
                if (cached != null) {
                    activate(MatsideOperatingMode.TOURNAMENT, cached.first, cached.second)
                    if (!preferences.edit()
                        .putString("venue_url", joinEndpoint)
                        .putString("venue_root", rootHex)
                        .putString("tournament_id", joinTournamentId)
                        .putInt("mat_number", matNumber)
                        .commit()) {
                        error("Check failed.")
                    }
                    syncStatus = "Cached mat restored · reconnecting"
                    // Forces a fresh provision, because the restored state came from disk rather
                    // than from the venue.
                    syncNow(forceProvisionRefresh = true)
                    completed(null)
                } else {
                    // Pause messages are shown as they are; any other error gets the `Join
                    // failed:` prefix.
                    syncStatus = if (pauseReason) cause.message ?: "Uploads paused. Select Rejoin Mat." else "Join failed: ${cause.message}"
                    completed(syncStatus)
                }
            }
        }
    }

    /**
     * Reports the result through `callback`: on the caller thread for guard or metadata failures,
     * on the main thread after the venue round trip otherwise.
     */
    fun prepareMatRejoin(callback: (Result<MatRejoinReview>) -> Unit) {
        if (!hasSession || session.operatingMode != MatsideOperatingMode.TOURNAMENT || !uploadsPaused) {
            callback(Result.failure(IllegalStateException("This mat has no paused uploads.")))
            return
        }
        // The venue round trip and the review are those of prepareMatRejoin(client, callback), over
        // a connection built from the mat's saved session metadata.
        val directory = session.journalDirectory.toFile()
        runCatching { readMeta(directory) }.fold(
            { prepareMatRejoin(connection(it), callback) },
            { callback(Result.failure(it)) },
        )
    }

    /*
     * Rejoins a tournament mat in two phases. A background thread fetches and verifies the venue's
     * provision, then the main thread re-checks the snapshots and offers a review whose commit
     * switches the mat to a fresh journal. activateTournament decides whether an existing mat folder
     * continues, is archived or is deleted, and may seed a new folder from another one at the same
     * head. It then opens and recovers the session, rejects a head that disagrees with the accepted
     * one, verifies the certificate, writes the session files and records the active mat. The volatile
     * fields and queueLock carry state between the background fetch, the main thread and the commit.
     */

    /**
     * Fetches the venue's provision for the current mat in the background and reports a
     * rejoin review on the main thread. The review's commit starts a fresh journal for the mat.
     */
    fun prepareMatRejoin(
        client: TournamentConnection,
        callback: (Result<MatRejoinReview>) -> Unit,
    ) {
        // These snapshots are taken on the calling thread before any background work.
        // checkSessionUnchanged compares them again later.
        val priorSession = session
        val priorGeneration = generation
        val base = activeMatBaseKey
        val priorJournalId = activeMatJournalId
        val priorHead = priorSession.journal.headSequence()
        val priorDirectory = File(filesDir, "matches/${storageFolderForMat(base, priorJournalId)}")
        val priorPendingCount = synchronized(queueLock) { readPushedQueue(priorDirectory).pending.size }
        // Network and verification run off the main thread, and runCatching turns any exception
        // into a failed Result rather than a crash.
        Thread {
            val review = runCatching {
                val bytes = client.request("provision", priorSession.tournamentId, priorSession.matNumber)
                val fetched = TournamentProvision.decode(
                    client.verifyEnvelope(bytes),
                    client.rootPublicKey,
                    device,
                    true
                )
                // The certificate is verified at the current wall-clock time, and getOrThrow turns
                // a rejection into a failure of the whole review.
                DelegatedCertificate.verify(
                    fetched.certificate,
                    client.rootPublicKey,
                    System.currentTimeMillis(),
                    false
                ).getOrThrow()
                // Yields headsMatch for the review and mergedProvision, which the commit
                // activates.
                val decision = ScorekeeperSyncPolicy.evaluateRejoinHead(
                    fetched,
                    activeProvisionState ?: priorSession.provision,
                    priorSession.journal
                )
                Triple(bytes, decision, fetched)
            }
            main.post {
                val result = review.mapCatching { (bytes, decision, fetched) ->
                    // Fails when the session, mat journal, head or pushed queue moved since the review started.
                    fun checkSessionUnchanged() {
                        check(
                            generation == priorGeneration &&
                                hasSession &&
                                session === priorSession &&
                                uploadsPaused &&
                                activeMatBaseKey == base &&
                                activeMatJournalId == priorJournalId &&
                                priorSession.journal.headSequence() == priorHead &&
                                synchronized(queueLock) { readPushedQueue(priorDirectory).pending.size == priorPendingCount }
                        ) { "The mat changed. Select Rejoin Mat again." }
                        DelegatedCertificate.verify(
                            fetched.certificate,
                            client.rootPublicKey,
                            System.currentTimeMillis(),
                            false
                        ).getOrThrow()
                    }
                    checkSessionUnchanged()
                    // The review carries the mat number, local head, venue head, whether they
                    // match, local outbox size, pushed pending count and the commit action.
                    MatRejoinReview(
                        priorSession.matNumber,
                        priorHead,
                        fetched.streamHeadSequence,
                        decision.headsMatch,
                        priorSession.journal.pendingOutbox().size,
                        priorPendingCount,
                        {
                            // The commit holds queueLock and re-runs every check first, so a mat
                            // that moved after the review makes the commit throw before anything
                            // changes.
                            synchronized(queueLock) {
                                checkSessionUnchanged()
                                // Running clocks are stopped before the journal is replaced.
                                if (priorSession.matchEngine.currentProjection().isMatchClockRunning) {
                                    priorSession.matchEngine.stopAllClocks(priorSession.monotonicClockProviderNs())
                                }
                                // The random id yields a new storage folder under the same base
                                // key, so the old folder stays where it is.
                                val freshId = UUID.randomUUID().toString()
                                val acceptedProvision = decision.mergedProvision
                                // Picks the match to open from the merged provision, using the
                                // current boot id and monotonic time.
                                val acceptedMatch = ScorekeeperSyncPolicy.selectInitialMatchId(
                                    acceptedProvision,
                                    null,
                                    true,
                                    null,
                                    currentBootId(),
                                    SystemClock.elapsedRealtimeNanos()
                                )
                                // commit() writes synchronously. The new journal id is persisted
                                // and swapped_match_id dropped before activation, and a failed
                                // write throws so activation never runs on an unsaved id.
                                if (!preferences.edit()
                                        .putString("mat_journal_id_$base", freshId)
                                        .remove("swapped_match_id")
                                        .commit()
                                ) {
                                    throw IllegalStateException("Check failed.")
                                }
                                activateTournament(
                                    client = client,
                                    wire = bytes,
                                    grant = acceptedProvision,
                                    match = acceptedMatch,
                                    preserveLocalJournal = false,
                                    journalIdOverride = freshId
                                )
                                // Marks the new journal's outbox as acknowledged through the
                                // venue's head, stamped with the current elapsed time.
                                session.journal.acknowledgeOutboxThrough(fetched.streamHeadSequence, SystemClock.elapsedRealtime())
                                startAssignmentMonitor(
                                    acceptedProvision,
                                    client.endpoint,
                                    client.rootPublicKey,
                                    MatAssignmentStatus.ACTIVE
                                )
                                syncStatus = connectedStatusLabel(acceptedProvision, acceptedMatch)
                                syncNow(false)
                            }
                        }
                    )
                }
                // Receives a failure for any thrown step, including the "mat changed" check.
                callback(result)
            }
        }.start()
    }

    /**
     * Activates the granted mat session: keeps, archives or discards the local journal,
     * recovers it, and fails when the local head is behind or differs from the accepted head.
     */
    private fun activateTournament(
        client: TournamentConnection,
        wire: ByteArray,
        grant: TournamentProvision,
        match: String,
        initialMonotonicNs: Long = SystemClock.elapsedRealtimeNanos(),
        monotonicClockProviderNs: () -> Long = { SystemClock.elapsedRealtimeNanos() },
        auditTimeMs: Long = System.currentTimeMillis(),
        preserveLocalJournal: Boolean = false,
        journalIdOverride: String? = null,
    ) {
        // Registers the mat with the local venue server, using the root key in hex.
        localVenueServer.registerMatPeer(
            grant.tournamentId,
            DomainCrypto.toHex(client.rootPublicKey),
            grant.matNumber,
            grant.registryAuthorization,
            grant.certificate
        )
        val endpoint = URI(client.endpoint)
        venueDiscovery.lan.discover("${endpoint.scheme}://${endpoint.authority}", "enrollment")
        val baseKey = matBaseKey(grant.tournamentId, grant.matNumber, client.rootPublicKey)
        // A rejoin passes its fresh id here. Otherwise the mat's currently active journal id is
        // used.
        val journalId = journalIdOverride ?: activeJournalIdForMat(baseKey)
        val storageFolder = storageFolderForMat(baseKey, journalId)
        val file = File(filesDir, "matches/$storageFolder")
        // Built now but written only after recovery and verification succeed.
        val envelope = CborValue.makeMap(listOf(
            "endpoint" to CborValue.makeText(client.endpoint),
            "root" to CborValue.makeBytes(client.rootPublicKey),
            "provision" to CborValue.makeBytes(wire),
            "match_id" to CborValue.makeText(match)
        ))
        // An existing folder is judged only when the caller does not preserve it and the mat is
        // not paused.
        if (file.exists() && !preserveLocalJournal && !isMatPaused(baseKey, journalId)) {
            // True only when the folder continues the accepted head. Any exception while opening
            // or reading it counts as false.
            val continuesAcceptedHead = runCatching {
                val existing = openTournament(file)
                val journalEvents = existing.journal.committedEvents()
                val allFromContinuation = journalEvents.all {
                    it.authorityEpoch == grant.certificate.authorityGeneration
                }
                // Either the venue has no head yet, or the local hash at the venue's sequence
                // matches. For example, with a grant head of 5, the local event 5 must carry the
                // same hash.
                val retainedLocalHead = grant.streamHeadSequence == 0L ||
                    existing.journal.hashAtSequence(grant.streamHeadSequence)?.contentEquals(grant.streamHeadHash) == true
                val lastCertificateId = journalEvents.lastOrNull()?.certificateId
                // Without a matching enrollment, the journal is stale when the accepted head is behind
                // its acknowledgements, or when a fresh queue lacks a match it still has pending.
                val enrollmentDrifted = if (lastCertificateId != null &&
                    lastCertificateId == grant.certificate.certificateId
                ) {
                    false
                } else {
                    // For example, a grant head of 6 with local acknowledgements through 8 counts
                    // as drift.
                    grant.streamHeadSequence < existing.journal.acknowledgedSequence() ||
                        grant.streamHeadSequence == 0L &&
                        existing.journal.acknowledgedSequence() == 0L &&
                        grant.queue.isNotEmpty() &&
                        existing.journal.pendingOutbox().any { pending -> grant.queue.none { it.matchId == pending.matchId } }
                }
                // The heads must be equal with equal hashes, or the local head must be ahead with
                // uploads still pending. For example, a local head of 7 against a grant head of 5
                // is kept only with a non-empty outbox.
                existing.tournamentId == grant.tournamentId &&
                    existing.matNumber == grant.matNumber &&
                    (ScorekeeperSyncPolicy.isStandbyMatchId(existing.activeMatchId) || grant.queue.any { it.matchId == existing.activeMatchId }) &&
                    allFromContinuation &&
                    retainedLocalHead &&
                    !enrollmentDrifted &&
                    (existing.journal.headSequence() == grant.streamHeadSequence &&
                        existing.journal.headHash().contentEquals(grant.streamHeadHash) ||
                        existing.journal.headSequence() > grant.streamHeadSequence &&
                        existing.journal.pendingOutbox().isNotEmpty())
            }.getOrDefault(false)
            if (continuesAcceptedHead) {
                // Honest rejoin: the same venue lineage and phone local continuation continue.
            } else {
                // Unreadable folders count as having nothing pending and are deleted.
                val preserveLocalCustody = runCatching {
                    openTournament(file).journal.pendingOutbox().isNotEmpty()
                }.getOrDefault(false)
                if (preserveLocalCustody) {
                    // A journal with pending uploads is archived instead of deleted.
                    val preserved = File(
                        filesDir,
                        "matches/${storageFolder}_archived_${System.currentTimeMillis()}"
                    )
                    // renameTo reports failure by returning false rather than throwing, so the
                    // exists check below is what catches a failed rename.
                    runCatching { file.renameTo(preserved) }
                    // Never fall through with a half-preserved custody directory still at the live path.
                    if (file.exists()) {
                        file.deleteRecursively()
                    }
                } else {
                    file.deleteRecursively()
                }
            }
        }
        // Everything below uses orderedGrant, the grant as ordered against this folder's pushed
        // queue.
        val orderedGrant = applyPushedQueueOrder(file, grant)
        // When the target folder is missing but the venue already has a head, another folder whose
        // session has the same tournament, mat, match, head sequence and head hash is copied in.
        // This is how a fresh rejoin folder starts from the old journal.
        if (!file.exists() && orderedGrant.streamHeadSequence > 0L) {
            val continuingFolder = filesDir.resolve("matches").listFiles().orEmpty().firstOrNull { folder ->
                if (folder == file || !File(folder, "tournament-session.cbor").exists()) return@firstOrNull false
                runCatching {
                    val folderSession = openTournament(folder)
                    folderSession.tournamentId == orderedGrant.tournamentId &&
                        folderSession.matNumber == orderedGrant.matNumber &&
                        folderSession.activeMatchId == match &&
                        folderSession.journal.headSequence() == orderedGrant.streamHeadSequence &&
                        folderSession.journal.headHash().contentEquals(orderedGrant.streamHeadHash)
                }.getOrDefault(false)
            }
            if (continuingFolder != null) {
                continuingFolder.copyRecursively(file, overwrite = true)
            }
        }

        // Construction, recovery, checks and writes form one Result chain, and the first failure
        // is rethrown at the end.
        val opened = runCatching {
            MatsideApplication(
                file.toPath(),
                orderedGrant.tournamentId,
                orderedGrant.matNumber,
                match,
                orderedGrant.rules,
                currentBootId(),
                initialMonotonicNs,
                device,
                operatingMode = MatsideOperatingMode.TOURNAMENT,
                provision = orderedGrant,
                monotonicClockProviderNs = monotonicClockProviderNs
            )
        }.mapCatching { recover(it, initialMonotonicNs) }
            .map { restored ->
                if (orderedGrant.streamHeadSequence > 0L &&
                    (restored.journal.headSequence() < orderedGrant.streamHeadSequence ||
                        restored.journal.headSequence() <= orderedGrant.streamHeadSequence &&
                        !restored.journal.headHash().contentEquals(orderedGrant.streamHeadHash))
                ) {
                    throw IllegalStateException("Accepted stream head differs; preserve and review the local journal")
                }
                // Verify all material before the first write can make startup fail closed.
                DelegatedCertificate.verify(
                    orderedGrant.certificate,
                    client.rootPublicKey,
                    auditTimeMs,
                    false
                ).getOrThrow()
                // The session envelope is encoded deterministically with a 4 MiB limit, and an
                // encoding failure aborts before the provision is written.
                writeAtomic(
                    File(file, "tournament-session.cbor"),
                    DeterministicCbor.encode(envelope, 4 * 1024 * 1024).getOrThrow()
                )
                writeAtomic(File(file, "latest-provision.cbor"), wire)
                // A swapped match id survives only when it names the match being opened, and a
                // failed removal throws.
                if (preferences.getString("swapped_match_id", "") != match &&
                    !preferences.edit().remove("swapped_match_id").commit()
                ) {
                    throw IllegalStateException("Check failed.")
                }
                activate(
                    mode = MatsideOperatingMode.TOURNAMENT,
                    storage = storageFolder,
                    opened = restored
                )
                // The active-mat fields change only after activate has succeeded.
                activeProvisionState = orderedGrant
                activeMatBaseKey = baseKey
                activeMatJournalId = journalId
                // Records this storage folder as the saved one for the mat's base key.
                if (!preferences.edit()
                        .putString("saved_tournament_$baseKey", storageFolder)
                        .commit()
                ) {
                    throw IllegalStateException("Check failed.")
                }
            }
        // Rethrows to the caller. Inside the rejoin commit, the exception leaves the commit
        // action.
        opened.exceptionOrNull()?.let { throw it }
    }

    /*
     * Binds the mat-side Android application to a venue tournament session and answers questions about
     * the mat's bout queue. prepareTournamentBoutSession provisions over a TournamentConnection and
     * verifies the result on the calling thread. It then activates the session and saves venue
     * settings on the main thread. cleanupTournamentStorage reverses this by closing the connection,
     * returning to practice mode and deleting the mat's journal directory. The queue functions read
     * activeProvisionState when it is set, fall back to session.provision, and classify assignments
     * through ScorekeeperSyncPolicy. Because session is lateinit, nearly every function checks
     * ::session.isInitialized first.
     */

    /**
     * Blocks the caller for up to 15 seconds when called off the main thread. Returns the
     * connection and decoded provision, or throws on an unparsable root, failed verification, an
     * activation error, a failed preference commit or a timeout.
     */
    fun prepareTournamentBoutSession(
        endpoint: String,
        rootHex: String,
        tournament: String,
        mat: Int,
        matchId: String,
        initialMonotonicNs: Long,
        monotonicClockProviderNs: () -> Long,
        auditTimeMs: Long,
    ): Pair<TournamentConnection, TournamentProvision> {
        val tournamentId = tournament.trim()
        val rootBytes = DomainCrypto.fromHex(rootHex.trim()).getOrThrow()
        val venueEndpoint = endpoint.trim()
        val conn = TournamentConnection(venueEndpoint, rootBytes, device, localVenueServer.registry)
        // The provision request always carries force_takeover set to true.
        val provisionFrame = conn.request(
            operation = "provision",
            tournament = tournamentId,
            mat = mat,
            extra = listOf("force_takeover" to CborValue.makeBool(true)),
        )
        // The provision is decoded only from the verified envelope, and its certificate is checked
        // against the root at auditTimeMs before any local state changes, so a rejected provision
        // leaves the current session as it was.
        val prov = TournamentProvision.decode(conn.verifyEnvelope(provisionFrame), rootBytes, device)
        DelegatedCertificate.verify(prov.certificate, rootBytes, auditTimeMs, false).getOrThrow()
        val latch = CountDownLatch(1)
        // Written inside the runnable and read after the latch; the latch wait orders that write
        // before the read.
        var startError: Throwable? = null
        // Activation has to run on the main thread; callers on other threads wait for it.
        val activation = Runnable {
            try {
                // Clocks of the existing session are stopped before activation replaces it.
                if (::session.isInitialized) {
                    val nowNs = session.monotonicClockProviderNs()
                    session.matchEngine.clockEngine().stopAllClocks(nowNs)
                }
                activateTournament(
                    client = conn,
                    wire = provisionFrame,
                    grant = prov,
                    match = matchId,
                    initialMonotonicNs = initialMonotonicNs,
                    monotonicClockProviderNs = monotonicClockProviderNs,
                    auditTimeMs = auditTimeMs,
                )
                // commit() writes synchronously; a false result makes check throw, and the
                // exception becomes startError.
                check(
                    preferences.edit()
                        .putString("venue_url", endpoint.trim())
                        .putString("venue_root", rootHex.trim())
                        .putString("tournament_id", tournamentId)
                        .putInt("mat_number", mat)
                        .commit(),
                )
                syncStatus = "Venue connected · Mat $mat · $matchId"
            } catch (t: Throwable) {
                startError = t
            } finally {
                latch.countDown()
            }
        }
        // On the main thread the runnable runs directly, because posting it and then waiting would
        // block the looper that must run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            activation.run()
        } else {
            main.post(activation)
            // On timeout check throws, but the posted runnable stays queued and can still run
            // later.
            check(latch.await(15, TimeUnit.SECONDS)) { "Timed out activating tournament bout session on main thread" }
        }
        // Rethrows the exact throwable caught on the main thread.
        startError?.let { throw it }
        return conn to prov
    }

    /**
     * Returns silently if rootHex does not parse. Any exception inside the cleanup runnable stops
     * its remaining steps without being rethrown, and the latch is counted down either way.
     */
    @Throws(InterruptedException::class)
    fun cleanupTournamentStorage(tournament: String, mat: Int, rootHex: String) {
        val rootBytes = runCatching { DomainCrypto.fromHex(rootHex.trim()).getOrThrow() }.getOrNull() ?: return
        // Base key is the hex SHA-256 of "tournament:mat:roothex", with the root re-encoded from
        // the parsed bytes, e.g. " T1 ", 3 hashes "T1:3:<hex>".
        val baseKey = DomainCrypto.toHex(
            DomainCrypto.sha256("${tournament.trim()}:$mat:${DomainCrypto.toHex(rootBytes)}".toByteArray(Charsets.UTF_8))
        )
        val latch = CountDownLatch(1)
        val cleanup = Runnable {
            runCatching {
                if (::session.isInitialized) {
                    val nowNs = session.monotonicClockProviderNs()
                    session.matchEngine.clockEngine().stopAllClocks(nowNs)
                }
                liveConnection?.close()
                liveConnection = null
                cachedRemoteProjectionJson = ""
                runCatching { File(filesDir, "cached-remote-projection.json").delete() }
                startPracticeMode()
                preferences.edit()
                    .remove("saved_tournament_$baseKey")
                    .putBoolean("mode_selected", false)
                    .commit()
                File(filesDir, "matches/$baseKey").deleteRecursively()
                ensureValidDefaultVenueConfig()
            }
            latch.countDown()
        }
        if (Looper.myLooper() == Looper.getMainLooper()) cleanup.run() else {
            main.post(cleanup)
            // Waits at most 10 seconds for the posted cleanup.
            latch.await(10, TimeUnit.SECONDS)
        }
    }

    /**
     * The active match is judged from the live engine projection; any other match is judged from
     * the journal with the matching provision.
     */
    private fun isSavedMatchUnstarted(target: MatsideApplication, matchId: String): Boolean {
        if (target.activeMatchId == matchId) {
            return ScorekeeperSyncPolicy.isProjectionUnstarted(
                projection = target.matchEngine.currentProjection(),
                rules = target.matchEngine.rules,
                nowNs = target.monotonicClockProviderNs(),
            )
        }
        // activeProvisionState is used only if it belongs to the same tournament and mat as
        // target.
        val provision = activeProvisionState?.takeIf {
            it.tournamentId == target.tournamentId && it.matNumber == target.matNumber
        } ?: target.provision
        return ScorekeeperSyncPolicy.isMatchUnstarted(
            matchId = matchId,
            provision = provision,
            journal = target.journal,
            rules = target.rulesBundle,
            bootId = currentBootId(),
            nowNs = target.monotonicClockProviderNs(),
        )
    }

    /**
     * Returns false with no session and true in standby; otherwise the live projection decides.
     */
    fun isCurrentBoutUnstarted(): Boolean {
        if (!::session.isInitialized) return false
        if (session.isStandby) return true
        val nowNs = session.monotonicClockProviderNs()
        return ScorekeeperSyncPolicy.isProjectionUnstarted(
            projection = session.matchEngine.currentProjection(),
            rules = session.matchEngine.rules,
            nowNs = nowNs,
        )
    }

    /**
     * Switching is allowed with no session, outside tournament mode, in standby, after local
     * confirmation or accepted result, or before the current bout has started.
     */
    fun canSwitchBout(): Boolean {
        if (!::session.isInitialized) return true
        val projection = session.matchEngine.currentProjection()
        return operatingMode != MatsideOperatingMode.TOURNAMENT ||
            session.isStandby ||
            projection.boutStatus == BoutLifecycleStatus.LOCALLY_CONFIRMED ||
            projection.boutStatus == BoutLifecycleStatus.RESULT_ACCEPTED ||
            isCurrentBoutUnstarted()
    }

    /**
     * Returns empty outside tournament mode. Confirmed ids and the eligible set are computed once
     * and reused for every queue entry.
     */
    fun queuedBouts(): List<QueuedBoutSummary> {
        if (!::session.isInitialized || operatingMode != MatsideOperatingMode.TOURNAMENT) return emptyList()
        val activeProvision = activeProvisionState ?: session.provision ?: return emptyList()
        val completed = ScorekeeperSyncPolicy.confirmedMatchIds(activeProvision, session.journal)
        val selectable = ScorekeeperSyncPolicy.eligibleBouts(
            provision = activeProvision,
            afterMatchId = null,
            journal = session.journal,
        )
        val bootId = currentBootId()
        val nowNs = session.monotonicClockProviderNs()
        return activeProvision.queue.map { assignment ->
            val handledByVenue = assignment.matchId in completed
            // Venue lifecycle 5 counts as started regardless of the local journal.
            val started = handledByVenue || assignment.venueLifecycle == ScorekeeperSyncPolicy.ENDED_LOCAL_LIFECYCLE ||
                !isSavedMatchUnstarted(session, assignment.matchId)
            // A bout the venue already confirmed is never reported recoverable.
            val recoverable = !handledByVenue && ScorekeeperSyncPolicy.canRecoverBout(
                bout = assignment,
                provision = activeProvision,
                journal = session.journal,
                bootId = bootId,
                nowNs = nowNs,
            )
            // Preparing needs at least two eligible bouts including this one; with eligible A and
            // B and queue A, B, C unstarted, A and B are preparing and C is not.
            val preparing = !handledByVenue && !started &&
                selectable.size >= 2 && selectable.any { it.matchId == assignment.matchId }
            // Positional arguments: assignment, whether it is the active match, then the handled,
            // started, recoverable and preparing flags in that order.
            QueuedBoutSummary(
                assignment,
                assignment.matchId == session.activeMatchId,
                handledByVenue,
                started,
                recoverable,
                preparing,
            )
        }
    }

    /**
     * Under queueLock, validates mode, switchability and that the bout is assigned, unconfirmed
     * and recoverable, then reactivates on it and syncs.
     */
    @Throws(IOException::class)
    fun selectQueuedBout(matchId: String) = synchronized(queueLock) {
        ensureClockStopped()
        check(operatingMode == MatsideOperatingMode.TOURNAMENT && ::session.isInitialized) {
            "Select bout requires tournament mode."
        }
        check(canSwitchBout()) { "Confirm the current bout result before you load another bout." }
        val provision = activeProvisionState ?: session.provision
            ?: throw IllegalStateException("No active tournament provision.")
        val assignment = provision.queue.find { it.matchId == matchId }
            ?: throw IllegalStateException("Bout is not assigned to this mat.")
        check(
            matchId !in ScorekeeperSyncPolicy.confirmedMatchIds(provision, session.journal) &&
                ScorekeeperSyncPolicy.canRecoverBout(
                    bout = assignment,
                    provision = provision,
                    journal = session.journal,
                    bootId = currentBootId(),
                    nowNs = session.monotonicClockProviderNs(),
                )
        ) { "This bout has ended on the mat." }
        val meta = readMeta(session.journalDirectory.toFile())
        // The latest-provision.cbor file is preferred over the provision bytes stored in the
        // journal metadata.
        val frame = File(session.journalDirectory.toFile(), "latest-provision.cbor")
            .takeIf { it.exists() }?.readBytes() ?: meta.bytes("provision")
        val conn = connection(meta)
        // The stored swapped match id is cleared before activation; a failed commit aborts the
        // selection.
        check(preferences.edit().remove("swapped_match_id").commit())
        activateTournament(
            client = conn,
            wire = frame,
            grant = provision,
            match = assignment.matchId,
            preserveLocalJournal = true,
            journalIdOverride = activeMatJournalId,
        )
        // Syncs straight after activation without forcing a provision refresh.
        syncNow(forceProvisionRefresh = false)
    }

    /**
     * Returns null unless a tournament session is active, not in standby and the current bout has
     * not started.
     */
    fun nextBoutAfterPush(): MatBoutAssignment? {
        if (!::session.isInitialized || operatingMode != MatsideOperatingMode.TOURNAMENT || session.isStandby) return null
        if (!isCurrentBoutUnstarted()) return null
        val activeProvision = activeProvisionState ?: session.provision ?: return null
        val selectable = ScorekeeperSyncPolicy.eligibleBouts(
            provision = activeProvision,
            afterMatchId = null,
            journal = session.journal,
        )
        // The active match must be one of at least two eligible bouts; the first eligible bout
        // returned when it is passed as afterMatchId is then used.
        if (selectable.size >= 2 && selectable.any { it.matchId == session.activeMatchId }) {
            return ScorekeeperSyncPolicy.eligibleBouts(
                provision = activeProvision,
                afterMatchId = session.activeMatchId,
                journal = session.journal,
            ).firstOrNull()
        }
        return null
    }

    /**
     * Pushing is possible exactly when nextBoutAfterPush finds a bout.
     */
    fun canPushCurrentBout(): Boolean = nextBoutAfterPush() != null

    /*
     * Owns the single active mat session and the device key pair, and coordinates bout switching and
     * the background sending of queued bout pushes; `queueLock` keeps the pushed-queue file and bout
     * activation consistent between those paths.
     */

    /** Moves the current unstarted bout behind the next eligible bout and switches the mat to that bout. */
    @Throws(IOException::class)
    fun pushCurrentBout(): MatBoutAssignment = synchronized(queueLock) {
        ensureClockStopped()
        check(operatingMode == MatsideOperatingMode.TOURNAMENT && hasSession) { "Push requires an active tournament mat" }
        check(!session.isStandby && isCurrentBoutUnstarted()) { "Only unstarted bouts can be pushed" }
        val active = session
        val dir = active.journalDirectory.toFile()
        val meta = readMeta(dir)
        // The `latest-provision.cbor` file takes precedence over the provision bytes stored in the
        // journal metadata.
        val encoded = File(dir, "latest-provision.cbor").takeIf { it.exists() }?.readBytes() ?: meta.bytes("provision")
        val conn = connection(meta)
        val signed = activeProvisionState ?: TournamentProvision.decode(
            conn.verifyEnvelope(encoded), conn.rootPublicKey, device
        )
        // The certificate is checked against the root key at the current time even when the cached
        // provision is used; `getOrThrow` aborts the push on failure.
        DelegatedCertificate.verify(signed.certificate, conn.rootPublicKey, System.currentTimeMillis(), false).getOrThrow()
        val live = applyPushedQueueOrder(dir, signed)
        val current = active.activeMatchId
        val currentIndex = live.queue.indexOfFirst { it.matchId == current }.also {
            check(it >= 0) { "Current bout is not in the mat queue" }
        }
        // The successor is the first eligible bout after the current one; the mat queue is
        // unchanged if none exists.
        val successor = ScorekeeperSyncPolicy.eligibleBouts(live, current, active.journal).firstOrNull()
            ?: error("No unstarted upcoming bout is available on this mat")
        val moving = live.queue[currentIndex]
        // Example: queue [A, B, C], current A, successor B. Filtering gives [B, C],
        // `successorIndex` is 0, and inserting at 1 yields [B, A, C].
        val queue = live.queue.filter { it.matchId != current }.toMutableList().also {
            val successorIndex = it.indexOfFirst { item -> item.matchId == successor.matchId }
            check(successorIndex >= 0) { "Next bout not found in mat queue" }
            it.add(successorIndex + 1, moving)
        }
        // Snapshot restored whenever a later step throws, so a failed push leaves no recorded
        // reordering or pending push.
        val before = readPushedQueue(dir)
        val priorityMatchIds = queue.map { it.matchId }
        // Appended behind any earlier unsent pushes so `drainBoutPushes` sends them in order.
        val pushes = before.pending + BoutPush(current, successor.matchId)
        // Written before the preferences and activation steps so the new order exists before the
        // switch; both catch blocks undo it.
        savePushedQueue(dir, PushedQueue(priorityMatchIds, pushes))
        val reordered = try {
            // A false result from `commit` makes `check` throw, which the catch turns into a
            // rollback.
            check(preferences.edit().remove("swapped_match_id").commit())
            live.copy(queue = queue)
        } catch (e: Exception) {
            savePushedQueue(dir, before)
            throw e
        }
        try {
            activateTournament(
                conn,
                encoded,
                reordered,
                successor.matchId,
                preserveLocalJournal = true,
                journalIdOverride = activeMatJournalId,
            )
        } catch (e: Exception) {
            savePushedQueue(dir, before)
            throw e
        }
        // The forced refresh runs only after activation succeeded; the method then returns the
        // bout now on the mat.
        syncNow(forceProvisionRefresh = true)
        successor
    }

    /**
     * Advances to the next eligible bout, or to the idle mat when none remain;
     * outside tournaments starts a fresh local match.
     */
    @Throws(IOException::class)
    fun newBout() {
        synchronized(queueLock) {
            ensureClockStopped()
            if (operatingMode == MatsideOperatingMode.TOURNAMENT) {
                // Tournament advancing requires the current result to be settled first.
                check(canSwitchBout()) { "Confirm the current result before advancing" }
                val active = session.journalDirectory.toFile()
                val meta = readMeta(active)
                val latestProvisionFile = File(active, "latest-provision.cbor")
                val envelope = latestProvisionFile.takeIf(File::exists)?.readBytes() ?: meta.bytes("provision")
                val connection = connection(meta)
                val verified = activeProvisionState ?: TournamentProvision.decode(
                    connection.verifyEnvelope(envelope),
                    connection.rootPublicKey,
                    device,
                )
                DelegatedCertificate.verify(verified.certificate,
                    connection.rootPublicKey, System.currentTimeMillis(), false)
                        .getOrThrow()
                // The bout search runs over this provision, not over `verified` directly.
                val provision = applyPushedQueueOrder(active, verified)
                val next = ScorekeeperSyncPolicy.eligibleBouts(
                    provision,
                    session.activeMatchId,
                    session.journal,
                ).firstOrNull() ?: run {
                    // The mat goes idle only when a search without a current bout also finds
                    // nothing; otherwise this throws instead of idling.
                    check(ScorekeeperSyncPolicy.eligibleBouts(provision, null, session.journal).isEmpty()) {
                        "No other bout is ready on this mat."
                    }
                    // The idle match id is derived from the mat number alone.
                    val idleMatchId = ScorekeeperSyncPolicy.idleMatMatchId(provision.matNumber)
                    check(preferences.edit().remove("swapped_match_id").commit())
                    activateTournament(
                        connection,
                        envelope,
                        provision,
                        idleMatchId,
                        preserveLocalJournal = true,
                        journalIdOverride = activeMatJournalId,
                    )
                    // Only the idle branch sets the status here, since no bout is running to
                    // report.
                    syncStatus = connectedStatusLabel(provision, idleMatchId)
                    syncNow(forceProvisionRefresh = true)
                    // Leaves the synchronized block so the local-match branch below never runs in
                    // tournament mode.
                    return@synchronized
                }
                check(preferences.edit().remove("swapped_match_id").commit())
                activateTournament(
                    connection,
                    envelope,
                    provision,
                    next.matchId,
                    preserveLocalJournal = true,
                    journalIdOverride = activeMatJournalId,
                )
                syncNow(forceProvisionRefresh = true)
                return@synchronized
            }
            // Outside tournaments each bout gets a random id, and its journal lives under
            // `matches/<id>` in app storage.
            val matchId = UUID.randomUUID().toString()
            activate(
                operatingMode,
                matchId,
                openLocal(operatingMode, matchId, File(filesDir, "matches/$matchId"), configuredPracticeRulesetId),
            )
        }
    }

    /**
     * Sends queued bout pushes to the venue until the queue is empty, a retryable failure
     * occurs, or the generation changes.
     */
    private fun drainBoutPushes(
        active: MatsideApplication,
        live: TournamentConnection,
        startedGeneration: Long,
    ) {
        val dir = active.journalDirectory.toFile()
        // Re-evaluated after every item, so a generation change stops the loop between requests.
        while (generation == startedGeneration) {
            // Only the head is read under the lock, and the network request runs outside it so
            // bout switching is not blocked.
            val next = synchronized(queueLock) { readPushedQueue(dir).pending.firstOrNull() } ?: break
            // A head whose match has already started is dropped without being sent.
            if (!isSavedMatchUnstarted(active, next.matchId)) {
                synchronized(queueLock) {
                    val state = readPushedQueue(dir)
                    savePushedQueue(dir, state.copy(pending = state.pending.drop(1)))
                }
                continue
            }
            val result = runCatching {
                live.request(
                    "push_bout",
                    active.tournamentId,
                    active.matNumber,
                    listOf(
                        "match_id" to CborValue.makeText(next.matchId),
                        "after_match_id" to CborValue.makeText(next.afterMatchId),
                    ),
                )
            }
            // The status comes from `VenueHttpException` or is parsed from a message such as
            // "Venue returned HTTP 503 ...", which gives 503.
            result.onFailure { error ->
                val status = (error as? VenueHttpException)?.statusCode
                    ?: error.message.orEmpty().removePrefix("Venue returned HTTP ").take(3).toIntOrNull()
                // No status, 408, 429 and 5xx other than 501 leave the head queued and end this
                // drain. Other failures, such as 400 or 501, fall through and drop the head.
                if (status == null || status in listOf(408, 429) || status >= 500 && status != 501) {
                    Log.w("PriveLor", "Bout push queued for retry", error)
                    return
                }
            }
            synchronized(queueLock) {
                // Checked again under the lock so a drain outdated during the request does not
                // alter the queue.
                if (generation != startedGeneration) return
                val state = readPushedQueue(dir)
                val pending = state.pending.drop(1)
                // `awaitingProvision` becomes true only when this request succeeded and emptied the
                // queue; a dropped failure writes false.
                savePushedQueue(dir, state.copy(pending = pending, awaitingProvision = result.isSuccess && pending.isEmpty()))
            }
        }
    }

    /*
     * Runs the background upload and provision sync for a mat scorekeeping session on Android. syncNow
     * checks the session, networking, mode and pause state, then hands one pass to a single-thread
     * worker. That pass drains the active journal outbox, and those of matching saved mats, over a
     * shared live connection, then pushes bout updates. It also fetches a signed provision at
     * intervals and checks it against the local journal before adopting it. Results return through the
     * main-thread handler, which sets the status text, pauses uploads on stream conflicts and
     * schedules another pass. A generation value is captured at the start and rechecked under
     * queueLock, and work is discarded once the two differ.
     */

    /**
     * Starts one sync pass, or marks a resync if a pass is already running. forceProvisionRefresh
     * makes the next provision fetch due regardless of the 5 s interval.
     */
    fun syncNow(forceProvisionRefresh: Boolean = false) {
        if (startupError != null || !hasSession) return
        if (!session.networkingEnabled || !modeSelected) return
        // While uploads are paused, only the label changes, for example "Uploads paused · 3
        // pending", and no work is queued.
        if (uploadsPaused) {
            syncStatus = "Uploads paused · ${session.journal.pendingOutbox().size} pending"
            return
        }
        // Set before the compareAndSet, so a forced request made while a pass runs still applies
        // to the follow-up pass.
        if (forceProvisionRefresh) forceNextProvisionRefresh = true
        // Exactly one caller wins the false-to-true switch and starts a pass.
        if (!syncing.compareAndSet(false, true)) {
            resyncRequested.set(true)
            return
        }
        // Values are captured here, so the worker uses the session, generation and mat identity as
        // they were when the call was made.
        val active = this.session
        val generation = this.generation
        val ownerBaseKey = activeMatBaseKey
        val ownerJournalId = activeMatJournalId
        val application = this
        // The pass yields up to two eligible bouts, or null. Any exception becomes a failure that
        // the main-thread callback handles.
        worker.execute {
            val result = runCatching {
                if (application.isMatPaused(ownerBaseKey, ownerJournalId)) throw IllegalStateException("Uploads paused")
                val activeDir = active.journalDirectory.toFile()
                val meta = readMeta(activeDir)
                // The connection is created or reused only while the generation still matches.
                val live = synchronized(queueLock) {
                    if (application.generation != generation) throw IllegalStateException("Session changed")
                    liveConnection ?: connection(meta).also { liveConnection = it }
                }
                live.startRoomAsync(active.provision!!, active.p2pNode)
                drainJournalOutbox(ownerBaseKey, ownerJournalId, active, generation, live)
                // Other saved matches of the same tournament, endpoint and root upload their pending outbox too.
                for (dir in File(filesDir, "matches").listFiles().orEmpty()) {
                    // A saved mat is drained only if it is not archived, its metadata is readable,
                    // it shares endpoint, root and tournament, and it has pending outbox events.
                    if (dir.toPath() == active.journalDirectory) continue
                    if (!File(dir, "tournament-session.cbor").exists()) continue
                    if (application.generation != generation || isMatPaused(ownerBaseKey, ownerJournalId)) continue
                    if (dir.name.contains("_archived_")) continue
                    val other = runCatching { readMeta(dir) }.getOrNull() ?: continue
                    if (other.text("endpoint") != meta.text("endpoint")) continue
                    if (!other.bytes("root").contentEquals(meta.bytes("root"))) continue
                    val target = runCatching { openTournament(dir) }.getOrNull() ?: continue
                    val baseKey = matBaseKey(target.tournamentId, target.matNumber, other.bytes("root"))
                    // The journal id is the directory-name suffix after "<baseKey>_". With baseKey
                    // "k", directory "k_2" gives "2"; a directory without that prefix gives "".
                    val journalId = if (dir.name.startsWith("${baseKey}_")) dir.name.removePrefix("${baseKey}_") else ""
                    // Only the mat's current journal segment is drained.
                    if (journalId != activeJournalIdForMat(baseKey)) continue
                    if (isMatPaused(baseKey, journalId)) continue
                    if (target.tournamentId != active.tournamentId || target.journal.pendingOutbox().isEmpty()) continue
                    drainJournalOutbox(ownerBaseKey, ownerJournalId, target, generation, live)
                }
                // Draining the active outbox again lets events appended while the sibling mats
                // uploaded go out in the same pass.
                drainJournalOutbox(ownerBaseKey, ownerJournalId, active, generation, live)
                drainBoutPushes(active, live, generation)
                // Provision work only starts if the session has not changed during the uploads.
                if (application.generation != generation) throw IllegalStateException("Session changed")
                val now = SystemClock.elapsedRealtime()
                val assignmentVerified = !isMatPaused(ownerBaseKey, ownerJournalId) &&
                    matAssignmentStatus == MatAssignmentStatus.ACTIVE
                // Refresh when forced, when the pushed queue awaits a provision, on the first sync,
                // or every 5 s while the mat assignment is active.
                val shouldRefreshProvision = !isMatPaused(ownerBaseKey, ownerJournalId) &&
                    (forceNextProvisionRefresh || readPushedQueue(activeDir).awaitingProvision || lastProvisionRefreshMs == 0L
                        || (assignmentVerified && now - lastProvisionRefreshMs >= 5_000L))
                // A null result leaves the upcoming bouts unchanged.
                if (!shouldRefreshProvision) return@runCatching null

                // Cleared before the request, so a failed request does not keep later passes
                // forced.
                forceNextProvisionRefresh = false
                val provisionResponse = live.request("provision", active.tournamentId, active.matNumber)
                // The response envelope is verified against the root public key, and decoding also
                // uses the device key material.
                val fresh = TournamentProvision.decode(live.verifyEnvelope(provisionResponse), live.rootPublicKey, device)
                // The baseline for comparison is the in-memory state, then the cached file, then
                // the session's own provision.
                val knownProvision = activeProvisionState ?: run {
                    val cachedProvision = File(activeDir, "latest-provision.cbor").takeIf { it.exists() }
                        ?.let { TournamentProvision.decode(live.verifyEnvelope(it.readBytes()), live.rootPublicKey, device) }
                    cachedProvision ?: active.provision!!
                }
                // The assignment monitor, when present, overlays its bout lifecycles on the fresh
                // provision.
                val authoritative = assignmentMonitor?.applyBoutLifecycles(fresh) ?: fresh
                val provision = ScorekeeperSyncPolicy.mergeProvisionSeedEvents(knownProvision, authoritative)
                // A provision with different rules is never adopted; the pass fails instead.
                if (!provision.rules.rulesHash().contentEquals(knownProvision.rules.rulesHash())) {
                    throw IllegalArgumentException("Venue rules conflict")
                }
                // Immediately invoked. It yields false when the journal has no hash at the
                // provision's head sequence.
                val prefixHashMatches = {
                    val hash = active.journal.hashAtSequence(provision.streamHeadSequence)
                    hash != null && hash.contentEquals(provision.streamHeadHash)
                }()
                // The provision continues our stream only under the same authority generation, a
                // replacement certificate must not fall behind our acknowledged sequence, the head must
                // lie within our journal, and the signed prefix hash must match the retained journal.
                val certificateReplaced = provision.certificate.certificateId != knownProvision.certificate.certificateId
                // Example: same authority generation, new certificate, head 10, acknowledged 8,
                // journal head 12; this is covered only if the journal hash at 10 matches. A head
                // of 0 or less skips the hash check.
                val coveredByCurrentAuthority = provision.certificate.authorityGeneration == knownProvision.certificate.authorityGeneration &&
                    (!certificateReplaced || provision.streamHeadSequence >= active.journal.acknowledgedSequence()) &&
                    provision.streamHeadSequence <= active.journal.headSequence() &&
                    (provision.streamHeadSequence <= 0 || prefixHashMatches)
                // A provision within our stream is ignored when its revision regresses.
                if (!coveredByCurrentAuthority || provision.revision >= knownProvision.revision) {
                    // Provisions outside our stream never update local state on the worker.
                    if (!coveredByCurrentAuthority) {
                        // A provision outside our stream is handed to the main thread once nothing is left to upload.
                        val hasPending = synchronized(queueLock) {
                            active.journal.pendingOutbox().isNotEmpty() ||
                                readPushedQueue(activeDir).pending.isNotEmpty()
                        }

                        // While uploads remain, nothing is handed off; a later pass retries once
                        // the outbox and pushed queue are empty.
                        if (!hasPending) {
                            val foreignProvision = provision
                            main.post {
                                activateSyncedTournament(
                                    generation, activeDir, foreignProvision, active,
                                    live, provisionResponse, ownerJournalId, certificateReplaced, knownProvision,
                                )
                            }
                        }
                        return@runCatching null
                    }
                    // A replacement certificate restarts the assignment monitor in the ACTIVE
                    // state.
                    if (certificateReplaced) startAssignmentMonitor(provision, live.endpoint, live.rootPublicKey, MatAssignmentStatus.ACTIVE)
                    val pushedQueueState = synchronized(queueLock) { readPushedQueue(activeDir) }
                    // While a provision is awaited, the venue order is taken as is; otherwise the
                    // locally pushed queue order is reapplied.
                    val queuedProvision = if (pushedQueueState.awaitingProvision) provision
                        else applyPushedQueueOrder(activeDir, provision, pushedQueueState)
                    val previousBout = knownProvision.queue.firstOrNull { it.matchId == active.activeMatchId }
                    val updatedBout = queuedProvision.queue.firstOrNull { it.matchId == active.activeMatchId }
                    // Completion counts as covered when the venue marks the bout completed or its
                    // lifecycle is at least 5.
                    val completionIsCovered = updatedBout != null &&
                        (updatedBout.completed || (updatedBout.venueLifecycle ?: 0) >= ScorekeeperSyncPolicy.ENDED_LOCAL_LIFECYCLE)
                    // The active bout may only be left on a standby mat, for an unstarted saved bout,
                    // or once its result is confirmed or accepted.
                    val mayLeaveActiveBout = ScorekeeperSyncPolicy.isStandbyMatchId(active.activeMatchId) ||
                        isSavedMatchUnstarted(active, active.activeMatchId) ||
                        active.matchEngine.currentProjection().boutStatus == BoutLifecycleStatus.LOCALLY_CONFIRMED ||
                        active.matchEngine.currentProjection().boutStatus == BoutLifecycleStatus.RESULT_ACCEPTED
                    // Stay on the current bout when it still exists and either its completion is
                    // not covered or it is not an unstarted saved bout, or when the active bout
                    // may not be left at all.
                    if (updatedBout != null && (!completionIsCovered || !isSavedMatchUnstarted(active, active.activeMatchId)) ||
                        !mayLeaveActiveBout) {
                        // If updatedBout were null, this throws, so the calls below can use it
                        // directly.
                        if (updatedBout == null || (!mayLeaveActiveBout && !updatedBout.sameBoutIdentity(previousBout))) {
                            // Refuse a provision that drops or replaces the bout being scored.
                            throw IllegalArgumentException("Venue changed the active bout; assignment review required")
                        }
                        synchronized(queueLock) {
                            if (application.generation != generation) throw IllegalStateException("Session changed")
                            writeAtomic(File(activeDir, "latest-provision.cbor"), provisionResponse)
                            lastProvisionRefreshMs = SystemClock.elapsedRealtime()
                            // Once a provision has arrived, the pending pushed queue is reset.
                            if (pushedQueueState.awaitingProvision) savePushedQueue(activeDir, PushedQueue())
                            activeProvisionState = queuedProvision
                            active.matchEngine.updateBoutMetadata(
                                updatedBout.boutNumberLabel,
                                updatedBout.weightClassLabel,
                                updatedBout.redAthleteDisplayName,
                                updatedBout.redTeamName,
                                updatedBout.greenAthleteDisplayName,
                                updatedBout.greenTeamName,
                            )
                            // Surface the next eligible bouts of the mat queue.
                            ScorekeeperSyncPolicy.eligibleBouts(queuedProvision, active.activeMatchId, active.journal).take(2)
                        }
                    } else {
                        // Move to the next eligible bout, or to the idle match of this mat.
                        val nextMatchId = ScorekeeperSyncPolicy.eligibleBouts(queuedProvision, null, active.journal).firstOrNull()?.matchId
                            ?: ScorekeeperSyncPolicy.idleMatMatchId(queuedProvision.matNumber)
                        // Switching bouts is deferred to the main thread, and the pass returns
                        // null.
                        if (nextMatchId != active.activeMatchId) {
                            main.post {
                                synchronized(queueLock) {
                                    // Generation and pause state are rechecked when the posted
                                    // block runs, because either may have changed since the post.
                                    if (application.generation == generation && !application.uploadsPaused) {
                                        if (pushedQueueState.awaitingProvision) savePushedQueue(activeDir, PushedQueue())
                                        activateTournament(
                                            live, provisionResponse, queuedProvision, nextMatchId,
                                            preserveLocalJournal = true, journalIdOverride = ownerJournalId,
                                        )
                                        application.syncStatus = connectedStatusLabel(queuedProvision, nextMatchId)
                                    }
                                }
                            }
                            null
                        } else {
                            // Same bout: the provision is persisted and adopted without changing
                            // bout metadata.
                            synchronized(queueLock) {
                                if (application.generation != generation) throw IllegalStateException("Session changed")
                                writeAtomic(File(activeDir, "latest-provision.cbor"), provisionResponse)
                                lastProvisionRefreshMs = SystemClock.elapsedRealtime()
                                if (pushedQueueState.awaitingProvision) savePushedQueue(activeDir, PushedQueue())
                                activeProvisionState = queuedProvision
                                ScorekeeperSyncPolicy.eligibleBouts(queuedProvision, active.activeMatchId, active.journal).take(2)
                            }
                        }
                    }
                } else {
                    // A covered provision whose revision is lower than the known one is ignored.
                    null
                }
            }
            // syncing is cleared first, so the syncNow call at the end of this block can start a
            // new pass.
            main.post {
                syncing.set(false)
                // Results from an older generation are dropped, but the resync check below still
                // runs.
                if (application.generation == generation) {
                    result.onSuccess {
                        // Only a non-null list replaces the upcoming bouts.
                        it?.let(active.matchEngine::updateUpcomingBouts)
                        if (!application.uploadsPaused) application.syncStatus = "Synced · ${active.journal.pendingOutbox().size} pending"
                    }.onFailure {
                        // A stream conflict pauses this mat's uploads instead of retrying.
                        if (ScorekeeperSyncPolicy.isStreamConflict(it)) {
                            // The pause records how many outbox events are pending on this mat.
                            application.pauseMatUploads(ownerBaseKey, ownerJournalId, active.journal.pendingOutbox().size)
                            Log.w("PriveLor", "Paused uploads on stream conflict: ${it.message}")
                        } else if (!application.uploadsPaused) {
                            // Only the label changes; no retry is scheduled here unless a resync
                            // was requested.
                            application.syncStatus = "Offline / retrying: ${it.message}"
                            Log.w("PriveLor", application.syncStatus)
                        }
                    }
                }
                // Sync again when requested meanwhile or when outbox events remain, unless uploads are paused.
                if (!application.uploadsPaused && (application.resyncRequested.getAndSet(false) || (application.generation == generation && result.isSuccess && active.journal.pendingOutbox().isNotEmpty()))) application.syncNow()
            }
        }
    }

    /*
     * Uploads a mat's pending journal events to the venue connection and activates a synced tournament
     * provision. Both paths take a generation value from the caller. Each time, before changing the
     * journal or the provision, they check it against the current generation and the pause state while
     * holding queueLock. A superseded sync or a pause therefore stops the work without acknowledging
     * or activating anything. syncStatus carries the visible connection label.
     */

    data class MatRejoinReview(
        val matNumber: Int,
        val localSequence: Long,
        val venueSequence: Long,
        val headsMatch: Boolean,
        val pendingEvents: Int,
        val pendingPushes: Int,
        val confirm: () -> Unit
    )

    private data class BoutPush(
        val matchId: String,
        val afterMatchId: String
    )

    /**
     * The defaults describe an empty queue; activateSyncedTournament saves a default instance to
     * reset the pushed-queue state.
     */
    private data class PushedQueue(
        val order: List<String> = emptyList(),
        val pending: List<BoutPush> = emptyList(),
        val awaitingProvision: Boolean = false
    )

    data class QueuedBoutSummary(
        val assignment: MatBoutAssignment,
        val active: Boolean,
        val confirmed: Boolean,
        val started: Boolean,
        val canLoad: Boolean,
        val canPush: Boolean
    )

    // Uploads pending journal events until the outbox is empty, the mat is paused
    // or a newer sync generation has started.
    private fun drainJournalOutbox(
        baseKey: String,
        journalId: String,
        matside: MatsideApplication,
        expectedGeneration: Long,
        client: TournamentConnection
    ) {
        /**
         * The outbox is re-read each round, so events appended during a request are sent on a
         * later pass.
         */
        while (this.generation == expectedGeneration && !isMatPaused(baseKey, journalId)) {
            val pending = matside.journal.pendingOutbox()
            if (pending.isEmpty()) break
            // A lone event is sent on its own and must be echoed back exactly, by match id,
            // sequence and event id.
            if (pending.size == 1) {
                val event = pending.first()
                val ack = client.verifyEnvelope(
                    client.request(
                        "event",
                        matside.tournamentId,
                        matside.matNumber,
                        listOf("event" to CborValue.makeBytes(event.encodeWireCbor().getOrThrow()))
                    )
                )
                val accepted = ack.text("match_id") == event.matchId &&
                    ack.number("sequence") == event.sequence &&
                    ack.bytes("event_id").contentEquals(event.eventId)
                require(accepted) { "Venue acknowledged a different event" }
                synchronized(queueLock) {
                    // Returning rather than breaking drops the acknowledgement if a newer sync or
                    // a pause arrived during the request.
                    if (this.generation != expectedGeneration || isMatPaused(baseKey, journalId)) return
                    matside.journal.acknowledgeOutboxThrough(
                        event.sequence,
                        SystemClock.elapsedRealtime()
                    )
                }
                continue
            }
            // At most 128 events per request; any remainder is sent on the next pass.
            val batch = pending.take(128)
            val ack = client.verifyEnvelope(
                client.request(
                    "events",
                    matside.tournamentId,
                    matside.matNumber,
                    listOf(
                        "events" to CborValue.makeArray(
                            batch.map { CborValue.makeBytes(it.encodeWireCbor().getOrThrow()) }
                        )
                    )
                )
            )
            val accepted = ack.number("accepted_sequence")
            // For a batch with sequences 10 to 137, an accepted value of 137 or higher passes,
            // while 130 throws.
            require(accepted >= batch.last().sequence) {
                "Venue accepted sequence $accepted below batch tail ${batch.last().sequence}"
            }
            synchronized(queueLock) {
                if (this.generation != expectedGeneration || isMatPaused(baseKey, journalId)) return
                // Clamped to the local head: if the venue accepts 200 but the head is 150,
                // acknowledgement stops at 150.
                matside.journal.acknowledgeOutboxThrough(
                    minOf(accepted, matside.journal.headSequence()),
                    SystemClock.elapsedRealtime()
                )
            }
        }
    }

    // Activates the synced provision unless a newer sync started or uploads are paused.
    private fun activateSyncedTournament(
        expectedGeneration: Long,
        dir: File?,
        provision: TournamentProvision,
        matside: MatsideApplication,
        client: TournamentConnection,
        provisionBytes: ByteArray,
        journalId: String,
        restartMonitor: Boolean,
        previousProvision: TournamentProvision
    ) {
        // The re-check, reset, activation and status update all happen under the lock.
        synchronized(queueLock) {
            if (generation != expectedGeneration || uploadsPaused) return
            // A null dir throws here, before anything is activated.
            savePushedQueue(dir!!, PushedQueue())
            val initialMatchId = ScorekeeperSyncPolicy.selectInitialMatchId(
                provision,
                matside.activeMatchId,
                true,
                null,
                currentBootId(),
                SystemClock.elapsedRealtimeNanos()
            )
            activateTournament(client, provisionBytes, provision, initialMatchId, preserveLocalJournal = false, journalIdOverride = journalId)
            // The assignment monitor is started when requested, or when the authority generation
            // differs from the previous provision's.
            if (restartMonitor || provision.certificate.authorityGeneration != previousProvision.certificate.authorityGeneration) {
                startAssignmentMonitor(
                    provision,
                    client.endpoint,
                    client.rootPublicKey,
                    MatAssignmentStatus.ACTIVE
                )
            }
            syncStatus = connectedStatusLabel(provision, initialMatchId)
        }
    }

    /**
     * Calls the overload with false.
     */
    fun syncNow() {
        syncNow(false)
    }
}
