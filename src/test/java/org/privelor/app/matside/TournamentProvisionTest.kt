/*
 * Decodes a root-signed mat 2 provision for the device it names and gets mat 2 and its single
 * queued bout; the same body given to a different device key pair throws IllegalArgumentException.
 */
package org.privelor.app.matside

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.privelor.core.protocol.DomainCrypto

class TournamentProvisionTest {
    @Test
    fun decodeAcceptsThisDeviceAndRefusesAnother() {
        val root = DomainCrypto.generateEd25519KeyPair("root")
        val device = DomainCrypto.generateEd25519KeyPair("device")
        val body = provisionBody(root, device, mat = 2)

        val provision = TournamentProvision.decode(body, root.publicKey, device)
        assertEquals(2, provision.matNumber)
        assertEquals("match-101", provision.queue.single().matchId)
        assertThrows(IllegalArgumentException::class.java) {
            // Only the device differs: the body's certificate names the first device's public key.
            TournamentProvision.decode(body, root.publicKey, DomainCrypto.generateEd25519KeyPair("other"))
        }
    }
}
