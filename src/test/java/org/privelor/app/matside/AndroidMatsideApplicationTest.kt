/*
 * Robolectric tests that start the matside Application against its own loopback venue server. They
 * check practice scoring, the clock running to the horn under the scoring service, recovery of a
 * bout after a restart, persisted settings, and joining, syncing and resuming uploads in
 * tournament mode. Each test calls start() so the system properties are set before the lazily
 * loaded Application is created. restart() closes the first server and builds a second Application
 * on the same base context. The waiting helpers run the main looper in a loop with a wall-clock
 * limit, and the @After hook closes every Application gathered in apps.
 */
package org.privelor.app.matside

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.privelor.core.rules.MatsideOperatingMode
import org.privelor.core.rules.RulesBundle
import org.privelor.core.rules.ScoringActionType
import org.privelor.core.rules.WrestlerCorner
import kotlinx.serialization.json.JsonArray
import org.privelor.app.matside.AndroidLocalVenueServer.Companion.obj
import org.privelor.stubs.AndroidKeyStoreProvider
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.util.ReflectionHelpers

/** The app as the manifest starts it under Robolectric; its venue server listens on loopback only. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
// Conscrypt off: once a plain JUnit test has run ktor's websocket pinger, android.os.Build fails to initialise
// in this JVM and Conscrypt with it; the JDK's providers serve AES-GCM and loopback HTTP.
@ConscryptMode(ConscryptMode.Mode.OFF)
class AndroidMatsideApplicationTest {
    /**
     * Every Application started or restarted by a test, so close() can shut each one's discovery
     * and server even after a failed assertion.
     */
    private val apps = mutableListOf<AndroidMatsideApplication>()

    /**
     * The keystore stub and the properties must be in place before getApplication, because with
     * lazy loading that call is what creates the Application, and its start-up reads them. Port 0
     * lets the OS choose a free port, which the tests read back from boundPort.
     */
    private fun start(): AndroidMatsideApplication {
        AndroidKeyStoreProvider.install()
        System.setProperty("matside.venue.host", "127.0.0.1")
        System.setProperty("matside.venue.port", "0")
        System.setProperty("matside.venue.httpsPort", "-1")
        System.setProperty("matside.nostr.relays", "")
        return (RuntimeEnvironment.getApplication() as AndroidMatsideApplication).also { apps += it }
    }

    /** A second Application on the same files, as after a process restart. */
    private fun restart(first: AndroidMatsideApplication): AndroidMatsideApplication {
        // Closing the first server keeps it from running alongside the one the second instance
        // starts.
        first.localVenueServer.close()
        val next = AndroidMatsideApplication()
        // attachBaseContext is protected, so it is called reflectively. Passing first.baseContext
        // gives the new instance the same filesDir, and with it the same device key and journal.
        ReflectionHelpers.callInstanceMethod<Unit>(
            next, "attachBaseContext", ReflectionHelpers.ClassParameter.from(Context::class.java, first.baseContext),
        )
        next.onCreate()
        return next.also { apps += it }
    }

    /**
     * Robolectric's SystemClock moves with the main looper, so these timestamps advance when a
     * test idles the looper.
     */
    private fun now() = SystemClock.elapsedRealtimeNanos()

    /**
     * Each round runs the pending main-looper tasks, then sleeps 20 ms so background threads can
     * progress. The limit is 20 seconds of wall time, not looper time.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun get(url: String): String {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        // getInputStream throws on an error status, so a failing endpoint fails the test instead
        // of returning a body.
        return connection.inputStream.bufferedReader().use { it.readText() }.also { connection.disconnect() }
    }

    @After
    fun close() {
        // Each close is wrapped on its own, so one that throws does not stop the rest.
        apps.forEach { runCatching { it.venueDiscovery.close() }; runCatching { it.localVenueServer.close() } }
    }

    @Test
    fun launchMakesDeviceKeyStartsVenueServerAndOpensPracticeSession() {
        val app = start()
        assertNull(app.startupError)
        assertTrue(File(app.filesDir, "device-key.enc").isFile)
        assertEquals(MatsideOperatingMode.PRACTICE, app.session.operatingMode)
        // The status endpoint on the bound loopback port must report this server's publisher key.
        val status = get("http://127.0.0.1:${app.localVenueServer.boundPort}/api/privelor-server-status")
        assertTrue(status.contains(app.localVenueServer.publisherPubkeyHex))
    }

    @Test
    fun practiceScoresAndScoringServiceRunsTheClockToTheHorn() {
        val app = start()
        app.startPracticeMode(RulesBundle.WEB_60_60_60_RULESET_ID)
        assertEquals(RulesBundle.WEB_60_60_60_RULESET_ID, app.session.rulesBundle.rulesetId)
        val surface = app.session.controlSurface
        surface.submitOrdinaryScoringTap(UUID.randomUUID().toString(), WrestlerCorner.RED, ScoringActionType.TAKEDOWN_3, now(), 1L).getOrThrow()
        // A three-point takedown for red must take red's score from 0 to 3.
        assertEquals(3, app.session.matchEngine.currentProjection().boutState.redScore)
        surface.submitToggleClock(UUID.randomUUID().toString(), now(), 2L).getOrThrow()
        // The clock was started above; creating the service is what makes it tick as the looper
        // advances.
        val service = Robolectric.buildService(ScoringService::class.java).create().get()
        // A foreground service, so the system keeps the clock running while the app is in the background.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // The service ticks every 100 ms of the looper's clock, which is also the session's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        // After 61 seconds of looper time the clock must have stopped, the expiry event must be
        // committed, and exactly one horn must have sounded.
        assertFalse(app.session.matchEngine.currentProjection().isMatchClockRunning)
        assertTrue(app.session.journal.committedEvents().any { it.eventType == "MATCH_PERIOD_EXPIRED" })
        assertEquals(1, app.session.audioBuzzerRouter.hornHistory().size)
    }

    @Test
    fun restartRecoversTheBoutFromTheJournal() {
        val app = start()
        app.startPracticeMode(RulesBundle.WEB_60_60_60_RULESET_ID)
        app.session.controlSurface.submitOrdinaryScoringTap(UUID.randomUUID().toString(), WrestlerCorner.GREEN, ScoringActionType.TAKEDOWN_3, now(), 1L).getOrThrow()
        // The second instance starts with no in-memory state, so a matching id and green's 3
        // points can only come from the journal on disk.
        val matchId = app.session.activeMatchId
        val again = restart(app)
        assertNull(again.startupError)
        assertEquals(matchId, again.session.activeMatchId)
        assertEquals(3, again.session.matchEngine.currentProjection().boutState.greenScore)
    }

    @Test
    fun swapColoursAndChangeMatNumber() {
        val app = start()
        assertTrue(app.toggleUniformColorsSwapped().getOrThrow())
        assertTrue(app.session.uniformColorsSwapped)
        app.updateConfiguredMatNumber(4)
        assertEquals(4, app.configuredMatNumber)
        // Only the colour swap is checked across the restart, which shows it is persisted.
        assertTrue(restart(app).session.uniformColorsSwapped)
    }

    /** Joins the app's own venue server on mat 1 (a blank endpoint means loopback) and waits for the status. */
    private fun joinOwnServer(app: AndroidMatsideApplication): String {
        var message: String? = null
        app.joinTournament("", "", "", 1) { message = it }
        idleUntil { message != null }
        return message!!
    }

    private fun syncAndWait(app: AndroidMatsideApplication) {
        app.syncNow(true)
        // Both conditions are awaited, so anything checked afterwards sees the upload finished and
        // the outbox empty.
        idleUntil { app.syncStatus.startsWith("Synced") && app.pendingOutboxCount == 0 }
    }

    @Test
    fun joinSyncsEventsAndMovesTheBoutQueue() {
        val app = start()
        importRoster(app)
        val status = joinOwnServer(app)
        assertTrue(status, status.startsWith("Connected · Mat 1"))
        assertEquals(MatsideOperatingMode.TOURNAMENT, app.session.operatingMode)
        assertEquals(1, app.session.matNumber)
        assertEquals(MatAssignmentStatus.ACTIVE, app.matAssignmentStatus)
        val queue = app.queuedBouts()
        assertTrue(queue.size >= 2)
        // Choosing the second queued bout, not the first, shows that selection changes the active
        // match.
        app.selectQueuedBout(queue[1].assignment.matchId)
        assertEquals(queue[1].assignment.matchId, app.session.activeMatchId)
        // The pushed assignment must become the active match.
        val pushedTo = app.pushCurrentBout()
        assertEquals(pushedTo.matchId, app.session.activeMatchId)
        app.newBout()
        // newBout must replace the pushed match with a different one.
        assertTrue(app.session.activeMatchId != pushedTo.matchId)
        app.session.controlSurface.submitOrdinaryScoringTap(UUID.randomUUID().toString(), WrestlerCorner.RED, ScoringActionType.TAKEDOWN_3, now(), System.currentTimeMillis()).getOrThrow()
        syncAndWait(app)
        val live = get("http://127.0.0.1:${app.localVenueServer.boundPort}/api/privelor-live-projection")
        // The pattern has no closing brace between match_id and red_score, so both must appear in
        // the same JSON object.
        assertTrue(live, Regex("\"match_id\":\"${app.session.activeMatchId}\"[^}]*\"red_score\":3").containsMatchIn(live))
    }

    @Test
    fun streamConflictPausesUploadsAndRejoinResumesThem() {
        val app = start()
        importRoster(app)
        joinOwnServer(app)
        fun score(corner: WrestlerCorner, action: ScoringActionType) =
            app.session.controlSurface.submitOrdinaryScoringTap(UUID.randomUUID().toString(), corner, action, now(), System.currentTimeMillis()).getOrThrow()
        score(WrestlerCorner.RED, ScoringActionType.TAKEDOWN_3)
        syncAndWait(app)
        // The venue never receives this event, yet the journal counts it as uploaded: the next upload leaves a gap.
        score(WrestlerCorner.GREEN, ScoringActionType.ESCAPE_1)
        app.session.journal.acknowledgeOutboxThrough(app.session.journal.headSequence(), SystemClock.elapsedRealtime())
        score(WrestlerCorner.GREEN, ScoringActionType.TAKEDOWN_3)
        // This upload starts after the falsely acknowledged event, so the venue sees a gap in the
        // stream, and the test waits for uploads to pause.
        app.syncNow(true)
        idleUntil { app.uploadsPaused }
        var review: Result<AndroidMatsideApplication.MatRejoinReview>? = null
        app.prepareMatRejoin { review = it }
        idleUntil { review != null }
        // Confirming the rejoin review must clear the pause at once, and the final sync must then
        // drain the outbox.
        review!!.getOrThrow().confirm()
        assertFalse(app.uploadsPaused)
        syncAndWait(app)
    }
}
