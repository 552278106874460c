/*
 * Drives ScorekeeperActivity under Robolectric by finding shown views by their text, clicking them
 * and idling the paused main looper so that posted work runs before each assertion. Practice mode
 * is reached through the button whose label starts with "Practice ·", and scores are read from the
 * content description of ScoreboardView. Tournament joining is tried two ways: through a signed
 * deep link and through the manual form when it refuses input. The venue discovery and local venue
 * server held by the application are closed after each test.
 */
package org.privelor.app.matside

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.rules.MatsideOperatingMode
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ScorekeeperActivityTest {
    /**
     * A getter, so the Application is fetched when a test first needs it; with lazy loading on, it
     * is not built before then.
     */
    private val app get() = RuntimeEnvironment.getApplication() as AndroidMatsideApplication

    private fun launch(intent: Intent? = null): ScorekeeperActivity {
        // Sets the venue system properties before the Application is first touched on the next
        // line, so its server binds to loopback.
        hostOnLoopback()
        // With no intent given, a plain explicit launch is used; setup() runs the lifecycle
        // through resume and makes the window visible so views can be found and clicked.
        return Robolectric.buildActivity(ScorekeeperActivity::class.java, intent ?: Intent(app, ScorekeeperActivity::class.java))
            .setup().get()
    }

    @After
    fun close() {
        // Each close is wrapped so that one throwing neither skips the other nor fails the test.
        runCatching { app.venueDiscovery.close() }
        runCatching { app.localVenueServer.close() }
    }

    /**
     * Depth-first search that returns the first matching view that is shown. A hidden match is not
     * returned, but if it is a group its children are still searched.
     */
    private fun find(root: View, match: (View) -> Boolean): View? = when {
        match(root) && root.isShown -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), match) }
        else -> null
    }

    /** The shown view whose text or hint is [text]. */
    private fun ScorekeeperActivity.view(text: String): View =
        find(window.decorView) { it is TextView && (it.text.toString() == text || it.hint?.toString() == text) }
            ?: error("No \"$text\" on screen:\n${visibleText(window.decorView)}")

    /**
     * Idling after the click runs whatever the click handler posted, so the next lookup sees the
     * updated screen.
     */
    private fun ScorekeeperActivity.click(text: String) {
        view(text).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun practice(): ScorekeeperActivity = launch().apply {
        // Matched by prefix because the label goes on after the dot; !! fails the test if the
        // chooser shows no such button.
        find(window.decorView) { it is Button && it.text.startsWith("Practice ·") }!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The score is read as text from the board's content description, for example "RED 3  —  0
     * GREEN" followed by more text, which is why the tests use startsWith.
     */
    private fun board(root: View): String = find(root) { it is ScoreboardView }!!.contentDescription.toString()

    @Test
    fun launchShowsModeChooser() {
        val text = visibleText(launch().window.decorView)
        assertTrue(text, "Choose a mode" in text && "Join tournament" in text)
    }

    @Test
    fun practiceTakedownScoresAndJournals() {
        val activity = practice()
        activity.click("TD +3")
        // The board text is also the assertion message, so a failure shows what the board actually
        // read.
        assertTrue(board(activity.window.decorView), board(activity.window.decorView).startsWith("RED 3  —  0 GREEN"))
        // The tap must also have reached the committed journal as a MATCH_SCORING_ACTION event,
        // not only the screen.
        assertTrue(app.session.journal.committedEvents().any { it.eventType == "MATCH_SCORING_ACTION" })
    }

    @Test
    fun clockButtonRunsTheClock() {
        val activity = practice()
        activity.click("Start clock")
        assertTrue(app.session.matchEngine.currentProjection().isMatchClockRunning)
        // view() throws when no shown view carries this text, so finding the relabelled button is
        // itself the check.
        activity.view("Stop clock")
    }

    @Test
    fun pedalKeyScores() {
        val activity = practice()
        // A hardware key press with no click; the expected board has green at 3 and red still at
        // 0.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(board(activity.window.decorView), board(activity.window.decorView).startsWith("RED 0  —  3 GREEN"))
    }

    @Test
    fun connectedDisplayShowsScoreboardThenTheOfficialsAllMatsBoard() {
        val activity = practice()
        // Adding a display makes the activity show a Presentation once the looper idles, and the
        // latest dialog is taken to be that presentation.
        ShadowDisplayManager.addDisplay("w960dp-h540dp")
        shadowOf(Looper.getMainLooper()).idle()
        val presentation = ShadowDialog.getLatestDialog() as android.app.Presentation
        assertTrue(presentation.isShowing)
        assertTrue(board(presentation.window!!.decorView).startsWith("RED 0  —  0 GREEN"))
        // Bouts are spread over two mats so that the all-mats board has something to show for each
        // mat.
        importRoster(app, mats = 2)
        activity.click("Tools")
        val tools = ShadowAlertDialog.getLatestAlertDialog()
        // The Tools item is chosen by its label rather than by a fixed position in the list.
        shadowOf(tools).clickOnItem((0 until tools.listView.count).first { tools.listView.getItemAtPosition(it) == "External display: all mats" })
        // idleFor moves the paused looper's clock forward 300 ms, so delayed posts due in that
        // window also run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        // The first child under the presentation's content root is the all-mats board, and its
        // children are counted, one per mat.
        val boards = (presentation.window!!.decorView.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup
        assertEquals(2, boards.childCount)
    }

    @Test
    fun signedJoinLinkJoinsMatOne() {
        // A venue's join link as its QR carries it: tid, pub, origin, iat and sig over the signed fields.
        val server = app.localVenueServer
        // The origin uses the port the app's own venue server actually bound.
        val origin = "http://127.0.0.1:${server.boundPort}"
        val issuedAt = System.currentTimeMillis()
        val signed = DeterministicCbor.encode(
            CborValue.makeMap(
                listOf(
                    "issued_at_ms" to CborValue.makeUInt(issuedAt),
                    "publisher_pubkey_hex" to CborValue.makeText(server.publisherPubkeyHex),
                    "relay_origin" to CborValue.makeText(origin),
                    "rules_version" to CborValue.makeText("NFHS-2026-27-v1"),
                    "tournament_id" to CborValue.makeText(server.tournamentId),
                    "tournament_name" to CborValue.makeText(""),
                ),
            ),
        ).getOrThrow()
        // The join fields are signed with the app's device private key, while pub names the
        // server's publisher key. Because the test expects the join to succeed, it relies on these
        // two being one key pair.
        val sig = DomainCrypto.toHex(DomainCrypto.signDomainBytes("PriveLor:control:v1", signed, app.deviceKeyPair.privateKey))
        val link = "privelor://join?tid=${Uri.encode(server.tournamentId)}&pub=${server.publisherPubkeyHex}" +
            "&origin=${Uri.encode(origin)}&iat=$issuedAt&sig=$sig&mat=1"
        // The activity is launched with the join link as a VIEW intent, the way a scanned QR code
        // would open it.
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // Joining finishes on worker threads, so the main looper is pumped in real time for up to
        // 20 seconds until the app reports a selected tournament mode.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline && !(app.modeSelected && app.session.operatingMode == MatsideOperatingMode.TOURNAMENT)) {
            idleRealTime(100)
        }
        // Asserted after the loop, so a timeout reports the mode the app actually reached.
        assertEquals(MatsideOperatingMode.TOURNAMENT, app.session.operatingMode)
        assertEquals(1, app.session.matNumber)
        // view() fails unless the Tools button is now on screen.
        activity.view("Tools")
    }

    @Test
    fun refusedJoinShowsWhy() {
        val activity = launch()
        // The manual join form opens from the chooser; its key field is found by its hint.
        activity.click("Join tournament")
        (activity.view("Venue root public key (64 hex)") as EditText).setText("abc")
        // The field holds three characters where 64 hex characters are asked for, so Join is
        // expected to refuse.
        activity.click("Join")
        val text = visibleText(activity.window.decorView)
        // The refusal is shown on screen and quotes the field's requirement.
        assertTrue(text, "Join refused: Enter the venue root public key (64 hex characters)" in text)
    }
}
