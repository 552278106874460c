/*
 * Feeds TapGameAuthority a player-signed tap encoded as deterministic CBOR and checks that its
 * receipt and state replies carry a venue signature. verified() rebuilds the signed bytes by
 * dropping the signature entry and re-encoding the remaining entries. A reply therefore passes
 * only if it is a map whose other entries encode to exactly the bytes the venue signed.
 */
package org.privelor.app.matside

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.DomainCrypto

class TapGameAuthorityTest {
    private val venue = DomainCrypto.generateEd25519KeyPair("venue")

    /** Decodes a signed reply and checks the venue signature over its other entries. */
    private fun verified(bytes: ByteArray): CborValue {
        val map = DeterministicCbor.decode(bytes).getOrThrow() as CborValue.MapValue
        // Deterministic encoding gives the same bytes for the same entries, so the re-encoded
        // remainder can be checked against the signature.
        val unsigned = DeterministicCbor.encode(CborValue.makeMap(map.entries.filterNot { it.first == "signature" })).getOrThrow()
        // The venue's public key from the game's own key pair checks the reply under the control
        // domain.
        assertTrue(DomainCrypto.verifyDomainBytes("PriveLor:control:v1", unsigned, venue.publicKey, map.bytes("signature")))
        return map
    }

    @Test
    fun acceptsSignedTapsWithSignedReceiptsAndState() {
        val game = TapGameAuthority("tap-session", venue, 1_000L)
        val player = DomainCrypto.generateEd25519KeyPair("player")
        val fields = listOf(
            "app" to CborValue.makeText("privelor-tap-battle"), "session" to CborValue.makeText("tap-session"),
            "kind" to CborValue.makeText("tap"), "public_key" to CborValue.makeText(DomainCrypto.toHex(player.publicKey)),
            "sequence" to CborValue.makeUInt(1), "round" to CborValue.makeUInt(0),
        )
        // The player signs the encoding of the fields without the signature; the signature is then
        // added as a byte-string entry, the same shape the venue's replies use.
        val signature = DomainCrypto.signDomainBytes("PriveLor:control:v1", DeterministicCbor.encode(CborValue.makeMap(fields)).getOrThrow(), player.privateKey)
        val tap = DeterministicCbor.encode(CborValue.makeMap(fields + ("signature" to CborValue.makeBytes(signature)))).getOrThrow()

        // Accepted at time 2_000, the first counted tap, so its receipt shows revision 1.
        val receipt = game.accept(tap, 2_000L)
        assertEquals(CborValue.makeBool(true), verified(receipt).find("ok"))
        assertEquals(1L, verified(receipt).number("revision"))
        // A resend of the same tap gets the same receipt and is not counted again.
        assertArrayEquals(receipt, game.accept(tap, 2_100L))
        // Read at time 3_000, still revision 1 with one player, so the resend at 2_100 was not
        // counted.
        val state = verified(game.state(3_000L))
        assertEquals(1L, state.number("revision"))
        assertEquals(1L, state.number("players"))
    }
}
