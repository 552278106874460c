/*
 * Builds a join link the way a venue's QR code carries it: a deterministic CBOR map of the join
 * fields signed with the root key, with those fields, the public key and the hex signature set in
 * the query string. parseAndVerify must accept it and derive the tournament id, an endpoint under
 * the origin and mat 3. It must refuse the link once one letter of the tournament id changes.
 */
package org.privelor.app.matside

import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.DomainCrypto

class TournamentQrBootstrapTest {
    @Test
    fun joinLinkVerifiesAndOneChangedByteIsRejected() {
        val root = DomainCrypto.generateEd25519KeyPair("root")
        val pub = DomainCrypto.toHex(root.publicKey)
        val origin = "http://127.0.0.1:8080"
        // The signed map's keys appear in sorted order; the link repeats each value in its query
        // parameters, with the origin URL-encoded and iat as the same millisecond number.
        val payload = DeterministicCbor.encode(CborValue.makeMap(listOf(
            "issued_at_ms" to CborValue.makeUInt(1_700_000_000_000L),
            "publisher_pubkey_hex" to CborValue.makeText(pub),
            "relay_origin" to CborValue.makeText(origin),
            "rules_version" to CborValue.makeText("NFHS-2026-27-v1"),
            "tournament_id" to CborValue.makeText("spring-open"),
            "tournament_name" to CborValue.makeText("Spring Open"),
        ))).getOrThrow()
        val sig = DomainCrypto.toHex(DomainCrypto.signDomainBytes("PriveLor:control:v1", payload, root.privateKey))
        // The origin is URL-encoded because it contains ':' and '/'.
        val link = "privelor://join?tid=spring-open&name=Spring+Open&rules=NFHS-2026-27-v1&pub=$pub" +
            "&origin=${URLEncoder.encode(origin, "UTF-8")}&iat=1700000000000&sig=$sig&mat=3"

        val joined = TournamentQrBootstrap.parseAndVerify(link)
        assertEquals("spring-open", joined.tournamentId)
        // The endpoint is the origin with /matside appended.
        assertEquals("http://127.0.0.1:8080/matside", joined.endpoint)
        assertEquals(3, joined.assignedMatNumber)
        assertThrows(IllegalArgumentException::class.java) {
            // spring-opem differs from the signed spring-open by one byte, so the signature no
            // longer matches the fields.
            TournamentQrBootstrap.parseAndVerify(link.replace("tid=spring-open", "tid=spring-opem"))
        }
    }
}
