/*
 * Builds test input in the shapes a venue uses. provisionBody assembles a CBOR provision map
 * around a certificate issued by the root key for one device. importRoster signs a JSON projection
 * with the app's device key and imports it into the app's own local venue server. Both take their
 * keys from the caller, so each test decides which root and device are paired.
 */
package org.privelor.app.matside

import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.Role
import org.privelor.core.rules.RulesBundle
import kotlinx.serialization.json.JsonArray
import org.privelor.app.matside.AndroidLocalVenueServer.Companion.obj

/** A mat provision body as a venue signs it: certificate for [device] on [mat], pinned rules, one queued bout. */
fun provisionBody(root: KeyPairMaterial, device: KeyPairMaterial, mat: Int = 1, tournament: String = "spring-open"): CborValue {
    // The certificate is valid from one second ago to one hour ahead, so it is current when a test
    // decodes it.
    val now = System.currentTimeMillis()
    // Issued for role MAT_OPERATOR on room "mat:N" with the same mat number, and signed with the
    // root's private key.
    val certificate = DelegatedCertificate.issue(DelegatedCertificate(
        "cert-$mat", tournament, device.keyId, device.publicKey, Role.MAT_OPERATOR, 6, "mat:$mat", mat, 1, 1,
        now - 1_000, now + 3_600_000,
    ), root.privateKey).getOrThrow()
    // The canonical body is decoded back into a map so that its entries can be embedded with the
    // root signature beside them.
    val certBody = DeterministicCbor.decode(certificate.toCanonicalBody().getOrThrow()).getOrThrow() as CborValue.MapValue
    val rules = RulesBundle()
    // The single queued bout uses match id match-101, which the provision tests look for.
    val bout = listOf("bout_number" to "101", "weight_class" to "145", "red_name" to "Avery", "red_school" to "North",
        "green_name" to "Blake", "green_school" to "South", "match_id" to "match-101")
    return CborValue.makeMap(listOf(
        "certificate" to CborValue.makeMap(certBody.entries + ("root_signature" to CborValue.makeBytes(certificate.rootSignature))),
        "tournament_id" to CborValue.makeText(tournament), "mat_number" to CborValue.makeUInt(mat), "revision" to CborValue.makeUInt(1),
        "rules" to rules.toCbor(), "rules_hash" to CborValue.makeBytes(rules.rulesHash()),
        "queue" to CborValue.makeArray(listOf(CborValue.makeMap(bout.map { (k, v) -> k to CborValue.makeText(v) }))),
        "control_head" to CborValue.makeBytes(ByteArray(32)),
    ))
}

/** Puts three bouts on the first [mats] mats of the app's own venue, through a projection signed with the venue's key. */
internal fun importRoster(app: AndroidMatsideApplication, mats: Int = 1) {
    // Six athletes a1 to a6; bout n pits a(2n-1) against a(2n), so bout 2 is a3 against a4.
    val athletes = (1..6).map { obj("athlete_id" to "a$it", "public_display_name" to "Athlete $it", "team_name" to "Team $it") }
    val bouts = (1..3).map {
        // Mats are assigned in turn: with mats = 2, bouts 1, 2 and 3 go to mats 1, 2 and 1; with
        // the default of 1, all three go to mat 1.
        obj("match_id" to "m$it", "bout_number" to it, "weight_class_id" to "106", "red_athlete_id" to "a${2 * it - 1}",
            "green_athlete_id" to "a${2 * it}", "assigned_mat_id" to (it - 1) % mats + 1, "lifecycle" to 2, "assignment_revision" to 1,
            "authority_epoch" to 1, "red_score" to 0, "green_score" to 0, "clock_running" to false)
    }
    // The projection names the app's device key as its publisher, the same key it is signed and
    // checked with below.
    val projection = obj("tournament_id" to "spring-open", "tournament_name" to "Spring Open",
        "rules_version" to RulesBundle.NOVICE_1_2_2_RULESET_ID, "mat_count" to 2, "snapshot_epoch" to 1,
        "publisher_pubkey_hex" to app.devicePublicKey, "athletes" to JsonArray(athletes), "bouts" to JsonArray(bouts))
    // Signed and imported with one key pair, so the import's signature check has a matching
    // publisher key.
    val signed = AndroidLocalVenueServer.signProjectionBodyJson(projection.toString(), app.deviceKeyPair)
    app.localVenueServer.importTournamentProjection(signed, app.deviceKeyPair.publicKey)
}
