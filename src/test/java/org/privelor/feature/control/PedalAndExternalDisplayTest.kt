package org.privelor.feature.control

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.privelor.core.journal.DurableEventJournal
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.rules.MatsideOperatingMode
import org.privelor.core.rules.NfhsMatchEngine
import org.privelor.core.rules.RulesBundle
import org.privelor.feature.scoreboard.ConnectedDisplayController
import org.privelor.feature.scoreboard.ExternalDisplayDescriptor
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PedalAndExternalDisplayTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun pedalScoresTakedownForUniformAndExternalDisplayRendersIt() {
        val now = 5_000_000_000L
        val engine = NfhsMatchEngine(
            matchId = "practice-match",
            rulesBundle = RulesBundle(),
            bootId = "boot-android16-qpr3",
            initialMonotonicNs = 1_000_000_000L,
            matNumber = 1,
            operatingMode = MatsideOperatingMode.PRACTICE,
        )
        val journal = DurableEventJournal(
            folder.newFolder().toPath(), "mat-1", "PriveLor:event:v1",
            DomainCrypto.generateEd25519KeyPair("mat-1-device-key"), "cert-mat-1-epoch-1",
        )
        val surface = OperatorControlSurface(matchEngine = engine, journal = journal, tournamentId = "local-practice")
        val pedal = HidPedalController(surface)
        val display = ConnectedDisplayController(engine, { now })
        display.onDisplayAdded(ExternalDisplayDescriptor(displayId = 2, name = "HDMI"))
        // The athlete on the green card wears red: F1 (red uniform) scores for the green corner.
        engine.restoreUniformColorsSwapped(true)

        val receipt = pedal.onKeyEvent(HidPedalController.KEYCODE_F1, HidPedalController.ACTION_DOWN, eventTimeMonotonicNs = now)
        assertTrue(receipt.accepted)
        assertEquals(0 to 3, engine.currentBoutState().redScore to engine.currentBoutState().greenScore)
        val shown = display.activeScoreboardSurface()!!.latestViewModel!!
        assertEquals(3 to 0, shown.redScore to shown.greenScore)
        assertEquals(1, journal.committedEvents().size)
        // A second press inside the debounce window is dropped.
        assertTrue(pedal.onKeyEvent(HidPedalController.KEYCODE_F1, HidPedalController.ACTION_DOWN, eventTimeMonotonicNs = now + 1_000_000).debouncedDuplicate)
    }
}
