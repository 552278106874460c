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
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.rules.MatsideOperatingMode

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
          (activeAssignment.completed || (activeAssignment.venueLifecycle ?: 0) >= 5)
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
          keepJournal = true,
          journalId = activeMatJournalId,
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

}
