package org.privelor.app.matside

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import org.privelor.core.rules.MatsideOperatingMode
import org.privelor.core.rules.PublicScoreboardViewModel

class AndroidMatsideApplication : Application() {

    @Volatile
    private var activeProvisionState: TournamentProvision? = null

    @Volatile
    private var assignmentMonitor: MatAssignmentMonitor? = null

    lateinit var audioEngine: MatsideAudioOutputEngine
        private set

    @Volatile
    private var generation: Long = 0L

    @Volatile
    private var lastProvisionRefreshMs: Long = 0L

    private var liveConnection: TournamentConnection? = null

    lateinit var localVenueServer: AndroidLocalVenueServer
        private set

    lateinit var session: MatsideApplication
        private set

    private var startupError: String? = null

    @Volatile
    private var syncStatus: String = "Not connected"

    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val resyncRequested = AtomicBoolean(false)

    @Volatile
    private var activeMatBaseKey: String = ""

    @Volatile
    private var activeMatJournalId: String = ""

    @Volatile
    private var cachedRemoteProjectionJson: String = ""

    private val remoteClockTrackers = ConcurrentHashMap<String, AndroidLocalVenueServer.BoutClockInterpolator>()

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
            val p = opened.provision
            if (venueRoot.isNotBlank()) {
                localVenueServer.registerMatPeer(p.tournamentId, venueRoot, p.matNumber, p.registryAuthorization, p.certificate)
            }
            val meta = runCatching { readMeta(opened.journalDirectory.toFile()) }.getOrNull()
            if (meta != null) {
                val baseKey = matBaseKey(p.tournamentId, p.matNumber, meta.bytes("root"))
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
                if (monitor == null || !monitor.matchesGrant(p)) {
                    startAssignmentMonitor(
                        p,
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

}
