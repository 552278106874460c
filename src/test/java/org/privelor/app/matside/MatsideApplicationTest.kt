/*
 * Checks that a scoring tap recorded by one MatsideApplication on a storage directory carries over
 * to a second instance built on the same directory with the same device key. The second instance
 * shows the score only after it replays the committed journal. The final count of exactly one
 * committed event shows that recovery does not add the tap a second time.
 */
package org.privelor.app.matside

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.rules.ScoringActionType
import org.privelor.core.rules.WrestlerCorner

class MatsideApplicationTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun practiceScoresAndANewSessionOnTheSameDirectoryRecovers() {
        val dir = folder.newFolder().toPath()
        val key = DomainCrypto.generateEd25519KeyPair("mat-1-device-key")
        val first = MatsideApplication(dir, deviceKeyPair = key)
        // A three-point takedown for red, so red's score goes from 0 to 3.
        first.controlSurface.submitOrdinaryScoringTap("tap-1", WrestlerCorner.RED, ScoringActionType.TAKEDOWN_3, 2_000_000_000, 1_000, true).getOrThrow()
        assertEquals(3, first.matchEngine.currentBoutState().redScore)

        val second = MatsideApplication(dir, deviceKeyPair = key)
        // Recovery gets the new instance's own boot id and a time value later than the tap's
        // 2_000_000_000.
        second.controlSurface.recoverCommittedJournal(second.bootId, 3_000_000_000).getOrThrow()
        assertEquals(3, second.matchEngine.currentBoutState().redScore)
        assertEquals(1, second.journal.committedEvents().size)
    }
}
