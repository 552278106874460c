/*
 * Signs and checks a certificate record with a root key over a deterministic CBOR encoding of its
 * fields. issue validates the identifiers and time window, encodes the body and signs it under the
 * "PriveLor:cert:v1" domain label, then returns a signed copy. verify re-encodes the same body and
 * checks the signature under the same label before it applies expiry. Both depend on
 * toCanonicalBody giving identical bytes for identical field values, so a field left out of the
 * map is not covered by the signature.
 */
package org.privelor.core.protocol

/**
 * A delegated certificate grants bounded authority from the Root Authority
 * key to a device key for specific scopes, streams, and validity windows.
 */
data class DelegatedCertificate(
    val certificateId: String,
    val tournamentId: String,
    val subjectKeyId: String,
    val subjectPubkey: ByteArray,
    val role: Role = Role.SPECTATOR,
    val allowedScopes: Int = 1,
    val allowedStreamId: String = "",
    val assignedMatId: Int = 0,
    val assignmentRevision: Long = 0,
    val authorityGeneration: Long = 1,
    val issuedAtMs: Long = 0,
    val expiresAtMs: Long = 0,
    val allowInProgressCompletion: Boolean = true,
    val rootSignature: ByteArray = ByteArray(64),
) {
    /**
     * Encodes every field except rootSignature, so the signed bytes never depend on the signature
     * itself; Int fields are widened to Long before encoding.
     */
    fun toCanonicalBody(): ProtocolResult<ByteArray> {
        val map = listOf(
            "certificate_id" to CborValue.makeText(certificateId),
            "tournament_id" to CborValue.makeText(tournamentId),
            "subject_key_id" to CborValue.makeText(subjectKeyId),
            "subject_pubkey" to CborValue.makeBytes(subjectPubkey),
            "role" to CborValue.makeUInt(role.code.toLong()),
            "allowed_scopes" to CborValue.makeUInt(allowedScopes.toLong()),
            "allowed_stream_id" to CborValue.makeText(allowedStreamId),
            "assigned_mat_id" to CborValue.makeUInt(assignedMatId.toLong()),
            "assignment_revision" to CborValue.makeUInt(assignmentRevision),
            "authority_generation" to CborValue.makeUInt(authorityGeneration),
            "issued_at_ms" to CborValue.makeUInt(issuedAtMs),
            "expires_at_ms" to CborValue.makeUInt(expiresAtMs),
            "allow_in_progress_completion" to CborValue.makeBool(allowInProgressCompletion),
        )
        return DeterministicCbor.encode(CborValue.makeMap(map))
    }

    companion object {
        fun issue(
            cert: DelegatedCertificate,
            rootPrivateKey: ByteArray,
        ): ProtocolResult<DelegatedCertificate> {
            // Only empty identifiers are rejected here, and an expiresAtMs equal to issuedAtMs
            // passes the window check.
            if (cert.certificateId.isEmpty() || cert.tournamentId.isEmpty() || cert.subjectKeyId.isEmpty())
                return ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "DelegatedCertificate missing required identifiers")
            if (cert.expiresAtMs < cert.issuedAtMs)
                return ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "DelegatedCertificate expiresAtMs precedes issuedAtMs")

            val body = cert.toCanonicalBody()
            if (body is ProtocolResult.Failure) return body
            val sig = DomainCrypto.signDomainBytes(
                "PriveLor:cert:v1", body.getOrThrow(), rootPrivateKey,
            )
            // copy leaves the input certificate unchanged, and the result differs from it only in
            // rootSignature.
            return ProtocolResult.ok(cert.copy(rootSignature = sig))
        }

        /**
         * Verify a delegated certificate.
         *
         * @param currentWallMs current wall-clock time in milliseconds
         */
        fun verify(
            cert: DelegatedCertificate,
            rootPublicKey: ByteArray,
            currentWallMs: Long,
            boutInProgress: Boolean,
        ): ProtocolResult<Boolean> {
            val body = cert.toCanonicalBody()
            if (body is ProtocolResult.Failure) return body

            val valid = DomainCrypto.verifyDomainBytes(
                "PriveLor:cert:v1", body.getOrThrow(), rootPublicKey, cert.rootSignature,
            )
            // The signature is checked before expiry, so a certificate that is both forged and
            // expired fails with INVALID_SIGNATURE.
            if (!valid) return ProtocolResult.fail(ErrorCode.INVALID_SIGNATURE, "Invalid root signature on delegated certificate")

            // Expiry is strict: with expiresAtMs 1000, a time of 1000 is still valid. At 1001 the
            // certificate passes only if boutInProgress and allowInProgressCompletion are both
            // true; otherwise it fails with CERTIFICATE_EXPIRED.
            if (currentWallMs > cert.expiresAtMs) {
                if (!boutInProgress || !cert.allowInProgressCompletion) {
                    return ProtocolResult.fail(ErrorCode.CERTIFICATE_EXPIRED, "Delegated certificate expired and in-progress completion not active")
                }
            }

            // Success is always ok(true), and every rejection is a Failure rather than ok(false).
            return ProtocolResult.ok(true)
        }
    }
}
