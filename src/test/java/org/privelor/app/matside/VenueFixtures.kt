package org.privelor.app.matside

import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.Role
import org.privelor.core.rules.RulesBundle

/** A mat provision body as a venue signs it: certificate for [device] on [mat], pinned rules, one queued bout. */
fun provisionBody(root: KeyPairMaterial, device: KeyPairMaterial, mat: Int = 1, tournament: String = "spring-open"): CborValue {
    val now = System.currentTimeMillis()
    val certificate = DelegatedCertificate.issue(DelegatedCertificate(
        "cert-$mat", tournament, device.keyId, device.publicKey, Role.MAT_OPERATOR, 6, "mat:$mat", mat, 1, 1,
        now - 1_000, now + 3_600_000,
    ), root.privateKey).getOrThrow()
    val certBody = DeterministicCbor.decode(certificate.toCanonicalBody().getOrThrow()).getOrThrow() as CborValue.MapValue
    val rules = RulesBundle()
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
