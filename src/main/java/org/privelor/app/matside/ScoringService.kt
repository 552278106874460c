/*
 * Keeps a scoring session's clocks, horns and sync running by posting a tick every 100 ms on the
 * main looper. Each tick reads the match engine's projection. It sounds a horn when a running
 * medical timer reaches zero, checkpoints that timer about once a second, commits a period
 * expiration when the match clock hits zero, and triggers sync. A default-network callback also
 * requests an immediate sync when a network appears or first becomes validated. Wake and Wi-Fi
 * locks and the ongoing notification that keeps the service in the foreground are set up in
 * onCreate, the locks are re-acquired on each tick, and onDestroy tears all of it down.
 */
package org.privelor.app.matside

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import java.util.UUID

class ScoringService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var wakeLock: PowerManager.WakeLock
    private lateinit var wifiLock: WifiManager.WifiLock
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Tracks only the network last reported by onAvailable, so capability updates for any other
     * network are ignored. Sync fires once on availability and again on the first change to
     * validated; later validated updates with no change do nothing.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        private var currentNetwork: Network? = null
        private var validated = false

        override fun onAvailable(network: Network) {
            currentNetwork = network
            validated = false
            syncAfterNetworkRecovery()
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            if (network != currentNetwork) return
            val validatedNow = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            if (validatedNow && !validated) syncAfterNetworkRecovery()
            validated = validatedNow
        }

        override fun onLost(network: Network) {
            if (network == currentNetwork) currentNetwork = null
        }
    }
    /**
     * Both hold elapsedRealtime milliseconds and start at 0, so the first tick syncs, and
     * checkpoints if a medical timer is running.
     */
    private var lastSyncMs = 0L
    private var lastCheckpointMs = 0L
    /**
     * Match id and monotonic time from the previous tick. The horn fires only when remaining time
     * goes from positive to zero between two ticks of the same match.
     */
    private var lastMedicalHornMatchId: String? = null
    private var lastMedicalCheckNs = 0L

    private val tick = object : Runnable {
        override fun run() {
            try {
                tickActiveSession()
            } catch (error: Exception) {
                Log.e(LOG_TAG, "Scoring service tick failed", error)
            } finally {
                // Re-post even after a failed tick so the clock and sync keep running.
                handler.postDelayed(this, 100L)
            }
        }
    }

    private fun syncAfterNetworkRecovery() {
        // Posting to the main handler runs sync on the same thread as the tick. The null check
        // skips it if the callback never registered or onDestroy has cleared the manager.
        handler.post {
            val application = application as AndroidMatsideApplication
            if (connectivityManager == null || application.externalDriverActive) return@post
            application.syncNow(true)
        }
    }

    private fun tickActiveSession() {
        val app = application as AndroidMatsideApplication
        // Without a usable session nothing runs, including lock re-acquisition.
        if (app.startupError != null || !app.hasSession) return
        val session = app.session
        // With an external driver active, only keep the locks held.
        if (app.externalDriverActive) {
            // The 10-minute timeout cannot lapse while ticks run, since each tick re-acquires a
            // lock that has expired.
            if (!wakeLock.isHeld) wakeLock.acquire(10 * 60 * 1000L)
            if (!wifiLock.isHeld) wifiLock.acquire()
            return
        }
        val nowNs = session.monotonicClockProviderNs()
        val projection = session.matchEngine.currentProjection()
        // Resolves the active medical kind to its timer, or null when no timer of that kind
        // exists.
        val activeMedical = projection.activeMedical?.let { kind ->
            projection.timers.firstOrNull { it.kind == kind }
        }
        if (activeMedical != null && activeMedical.running && !projection.boutState.boutEnded) {
            // After a match change previousNs equals nowNs, so a timer already at zero in the new
            // match does not sound the horn.
            val previousNs = if (lastMedicalHornMatchId == projection.matchId) lastMedicalCheckNs else nowNs
            if (lastMedicalHornMatchId == projection.matchId &&
                activeMedical.remainingMsAt(nowNs) == 0L &&
                activeMedical.remainingMsAt(previousNs) > 0L) {
                app.audioEngine.playEndOfPeriodHorn()
            }
            if (SystemClock.elapsedRealtime() - lastCheckpointMs >= 1_000L) {
                lastCheckpointMs = SystemClock.elapsedRealtime()
                session.controlSurface.checkpointMedicalClock(nowNs)
            }
        }
        // Updated on every tick, even with no medical timer active, so a timer that starts later
        // is compared against the previous tick.
        lastMedicalHornMatchId = projection.matchId
        lastMedicalCheckNs = nowNs
        // Each attempt gets a fresh UUID. A failed commit is tried again on later ticks for as
        // long as the projection shows the clock running at zero.
        if (projection.isMatchClockRunning && projection.matchRemainingMsAt(nowNs) == 0L) {
            val result = session.controlSurface.submitPeriodExpiration(UUID.randomUUID().toString(), nowNs, System.currentTimeMillis())
            if (result.isOk()) {
                app.publishLocalProjectionToServer()
                // The horn is chosen from the bout state after the commit: the match-end horn if
                // the bout ended, otherwise the end-of-period horn.
                if (session.matchEngine.currentBoutState().boutEnded) app.audioEngine.playMatchEndHorn()
                else app.audioEngine.playEndOfPeriodHorn()
            } else {
                Log.e(LOG_TAG, "Period expiration commit failed: $result")
            }
        }
        val now = SystemClock.elapsedRealtime()
        // Syncs every second while networking is on and the outbox holds entries, and every 5
        // seconds otherwise.
        val syncInterval = if (session.networkingEnabled && session.journal.pendingOutbox().isNotEmpty()) 1_000L else 5_000L
        if (now - lastSyncMs >= syncInterval) {
            lastSyncMs = now
            app.syncNow()
        }
        if (!wakeLock.isHeld) wakeLock.acquire(10 * 60 * 1000L)
        if (!wifiLock.isHeld) wifiLock.acquire()
    }

    override fun onCreate() {
        super.onCreate()
        val power = getSystemService(PowerManager::class.java)!!
        // Not reference-counted, so the repeated acquires from ticks are undone by the single
        // release in onDestroy.
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PriveLor:scoring").apply { setReferenceCounted(false) }
        // Uses low-latency Wi-Fi mode on API 29 and later, and the deprecated high-performance
        // mode on earlier versions.
        val wifiLockType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiManager.WIFI_MODE_FULL_LOW_LATENCY
        } else {
            @Suppress("DEPRECATION")
            WifiManager.WIFI_MODE_FULL_HIGH_PERF
        }
        wifiLock = getSystemService(WifiManager::class.java)!!
            .createWifiLock(wifiLockType, "PriveLor:venue-wifi")
            .apply { setReferenceCounted(false) }
        if (!wakeLock.isHeld) wakeLock.acquire(10 * 60 * 1000L)
        if (!wifiLock.isHeld) wifiLock.acquire()
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel("scoring", "Active Matside scoring", NotificationManager.IMPORTANCE_LOW)
        )
        val intent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, ScorekeeperActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(this, "scoring")
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle("PriveLor Matside & Venue Server")
            .setContentText("Local venue server, backup sync, and matside clock active.")
            .setContentIntent(intent)
            .setOngoing(true)
            .build()
        // onDestroy cancels the notification by this same id, 1.
        startForeground(1, notification)
        getSystemService(ConnectivityManager::class.java)?.let { connectivity ->
            try {
                // The default callback follows the system default network as uplinks change.
                connectivity.registerDefaultNetworkCallback(networkCallback)
                // Set only after registration succeeds. It gates recovery syncs and the later
                // unregister.
                connectivityManager = connectivity
            } catch (error: RuntimeException) {
                // Scoring keeps running if the device withholds network APIs.
                Log.w(LOG_TAG, "Network callback unavailable", error)
            }
        }
        // Starts the self-reposting tick loop.
        handler.post(tick)
    }

    /**
     * Asks the system to recreate the service after it is killed, which runs onCreate and restarts
     * the loop.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        try {
            connectivityManager?.unregisterNetworkCallback(networkCallback)
        } catch (error: IllegalArgumentException) {
            // System teardown may have already removed the callback.
            Log.w(LOG_TAG, "Network callback already removed", error)
        } finally {
            connectivityManager = null
        }
        // Clears the tick and any queued recovery sync, so nothing re-acquires the locks after
        // they are released below.
        handler.removeCallbacksAndMessages(null)
        getSystemService(NotificationManager::class.java)?.cancel(1)
        if (wifiLock.isHeld) wifiLock.release()
        if (wakeLock.isHeld) wakeLock.release()
        super.onDestroy()
    }

    private companion object {
        const val LOG_TAG = "PriveLor"
    }
}
