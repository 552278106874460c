/*
 * SignedEvent holds one event's header fields and CBOR payload, and converts them to and from
 * deterministic CBOR maps keyed by snake_case names. Both encoders build on one shared entry list.
 * The body form uses that list alone, and the wire form adds signature and event_id to it. sign
 * encodes the body, signs it under a domain, derives the event id and checks that the signed copy
 * still encodes. decodeWireCbor reverses the wire form under a size cap and a version gate, then
 * checks the type and length of each field.
 */
package org.privelor.core.protocol

/**
 * Signed wire event. All integer fields are CBOR uints.
 * The signature covers the body CBOR (all fields except `signature` and `event_id`).
 */
data class SignedEvent(
    val protocolVersion: Long = 1,
    val schemaVersion: Long = 1,
    val tournamentId: String = "",
    val streamId: String = "",
    val matchId: String = "",
    val authorityEpoch: Long = 1,
    val sequence: Long = 1,
    val previousEventHash: ByteArray = ByteArray(32),
    val assignmentRevision: Long = 1,
    val rulesHash: ByteArray = ByteArray(32),
    val requiredPublicControlHead: ByteArray = ByteArray(32),
    val commandId: String = "",
    val eventType: String = "",
    val signerKeyId: String = "",
    val certificateId: String = "",
    val bootId: String = "",
    val monotonicTimeNs: Long = 0,
    val auditTimeMs: Long = 0,
    val timeUncertaintyMs: Long = 0,
    val payload: CborValue = CborValue.makeNull(),
    val signature: ByteArray = ByteArray(64),
    val eventId: ByteArray = ByteArray(32)
) {
    /**
     * Both encoders share this list, so the signed body and the wire form always carry the same
     * body fields. Adding a field here changes the signed bytes, and decodeWireCbor must read the
     * same field or it will be dropped on decoding.
     */
    private fun buildBodyEntries(): List<Pair<String, CborValue>> = listOf(
        "protocol_version" to CborValue.makeUInt(protocolVersion),
        "schema_version" to CborValue.makeUInt(schemaVersion),
        "tournament_id" to CborValue.makeText(tournamentId),
        "stream_id" to CborValue.makeText(streamId),
        "match_id" to CborValue.makeText(matchId),
        "authority_epoch" to CborValue.makeUInt(authorityEpoch),
        "sequence" to CborValue.makeUInt(sequence),
        "previous_event_hash" to CborValue.makeBytes(previousEventHash),
        "assignment_revision" to CborValue.makeUInt(assignmentRevision),
        "rules_hash" to CborValue.makeBytes(rulesHash),
        "required_public_control_head" to CborValue.makeBytes(requiredPublicControlHead),
        "command_id" to CborValue.makeText(commandId),
        "event_type" to CborValue.makeText(eventType),
        "signer_key_id" to CborValue.makeText(signerKeyId),
        "certificate_id" to CborValue.makeText(certificateId),
        "boot_id" to CborValue.makeText(bootId),
        "monotonic_time_ns" to CborValue.makeUInt(monotonicTimeNs),
        "audit_time_ms" to CborValue.makeUInt(auditTimeMs),
        "time_uncertainty_ms" to CborValue.makeUInt(timeUncertaintyMs),
        "payload" to payload
    )

    /** Deterministic CBOR of all fields except `signature` and `event_id`. */
    fun encodeBodyCbor(): ProtocolResult<ByteArray> {
        // A version pair other than the ProtocolConstants values fails with UNSUPPORTED_VERSION
        // before any encoding. sign relies on this, so such an event is never signed.
        if (protocolVersion != ProtocolConstants.PROTOCOL_VERSION || schemaVersion != ProtocolConstants.SCHEMA_VERSION) {
            return ProtocolResult.fail(
                ErrorCode.UNSUPPORTED_VERSION,
                "Unsupported protocol or schema version"
            )
        }
        return DeterministicCbor.encode(CborValue.makeMap(buildBodyEntries()))
    }

    /** Deterministic CBOR of the full wire event including signature and event_id. */
    fun encodeWireCbor(): ProtocolResult<ByteArray> {
        // The same gate as the body encoder, so the wire form is never produced for versions that
        // decodeWireCbor would reject.
        if (protocolVersion != ProtocolConstants.PROTOCOL_VERSION || schemaVersion != ProtocolConstants.SCHEMA_VERSION) {
            return ProtocolResult.fail(
                ErrorCode.UNSUPPORTED_VERSION,
                "Unsupported protocol or schema version"
            )
        }
        // signature and event_id are appended only here, which keeps them out of the body bytes
        // that the signature covers.
        val entries = buildBodyEntries() + listOf(
            "signature" to CborValue.makeBytes(signature),
            "event_id" to CborValue.makeBytes(eventId)
        )
        return DeterministicCbor.encode(CborValue.makeMap(entries))
    }

    companion object {
        /** Signs the body bytes and sets `signature` and `event_id`. */
        fun sign(event: SignedEvent, domain: String, signerPrivateKey: ByteArray): ProtocolResult<SignedEvent> {
            // An empty domain is rejected before any key material is used.
            if (domain.isEmpty()) {
                return ProtocolResult.fail(ErrorCode.INVALID_ARGUMENT, "Signing domain is empty")
            }
            val bodyResult = event.encodeBodyCbor()
            // A body failure, such as an unsupported version, is returned as it is, and nothing is
            // signed.
            if (bodyResult is ProtocolResult.Failure) {
                return bodyResult
            }
            val body = bodyResult.getOrThrow()
            // The signature covers the domain and the body bytes, not the wire bytes.
            val signature = DomainCrypto.signDomainBytes(domain, body, signerPrivateKey)
            // The id depends on the signature as well as the body, so two different signatures
            // over the same body give different ids.
            val eventId = DomainCrypto.computeEventId(domain, body, signature)
            // copy keeps every other field, so the returned event still encodes to the exact body
            // that was signed.
            val signed = event.copy(signature = signature, eventId = eventId)
            // The wire bytes are built only to confirm that encoding succeeds, and then discarded.
            // The caller gets the event and must encode it again to send it.
            val wireResult = signed.encodeWireCbor()
            if (wireResult is ProtocolResult.Failure) {
                return wireResult
            }
            return ProtocolResult.ok(signed)
        }

        /**
         * Parses the wire CBOR; rejects unknown versions and missing or invalid fields.
         */
        fun decodeWireCbor(wireBytes: ByteArray): ProtocolResult<SignedEvent> {
            // The size cap is applied before any parsing, so oversized input is never decoded.
            if (wireBytes.size > ProtocolConstants.MAX_EVENT_BYTES) {
                return ProtocolResult.fail(ErrorCode.BOUNDS_EXCEEDED, "Wire event exceeds MAX_EVENT_BYTES")
            }
            val decoded = DeterministicCbor.decode(wireBytes)
            if (decoded is ProtocolResult.Failure) {
                return decoded
            }
            val root = (decoded.getOrThrow() as? CborValue.MapValue)
                ?: return ProtocolResult.fail(
                    ErrorCode.MALFORMED_CBOR,
                    "SignedEvent wire root must be a CBOR map"
                )

            // Both versions are read and checked before any other field, so an unknown version
            // reports UNSUPPORTED_VERSION rather than a missing-field error.
            val pv = root.reqUInt("protocol_version")
                ?: return ProtocolResult.fail(ErrorCode.MALFORMED_CBOR, "Missing protocol_version")
            val sv = root.reqUInt("schema_version")
                ?: return ProtocolResult.fail(ErrorCode.MALFORMED_CBOR, "Missing schema_version")
            if (pv != ProtocolConstants.PROTOCOL_VERSION || sv != ProtocolConstants.SCHEMA_VERSION) {
                return ProtocolResult.fail(
                    ErrorCode.UNSUPPORTED_VERSION,
                    "Unsupported protocol or schema version on wire"
                )
            }

            // The first missing or wrongly typed field ends the decoding with the same generic
            // failure, so the error does not name the field. The hashes and event_id must be
            // exactly 32 bytes and the signature exactly 64, while the payload may be any CBOR
            // value.
            val e = SignedEvent(
                protocolVersion = pv,
                schemaVersion = sv,
                tournamentId = root.reqText("tournament_id") ?: return missing(),
                streamId = root.reqText("stream_id") ?: return missing(),
                matchId = root.reqText("match_id") ?: return missing(),
                authorityEpoch = root.reqUInt("authority_epoch") ?: return missing(),
                sequence = root.reqUInt("sequence") ?: return missing(),
                previousEventHash = root.reqBytes("previous_event_hash", 32) ?: return missing(),
                assignmentRevision = root.reqUInt("assignment_revision") ?: return missing(),
                rulesHash = root.reqBytes("rules_hash", 32) ?: return missing(),
                requiredPublicControlHead = root.reqBytes(
                    "required_public_control_head", 32
                ) ?: return missing(),
                commandId = root.reqText("command_id") ?: return missing(),
                eventType = root.reqText("event_type") ?: return missing(),
                signerKeyId = root.reqText("signer_key_id") ?: return missing(),
                certificateId = root.reqText("certificate_id") ?: return missing(),
                bootId = root.reqText("boot_id") ?: return missing(),
                monotonicTimeNs = root.reqUInt("monotonic_time_ns") ?: return missing(),
                auditTimeMs = root.reqUInt("audit_time_ms") ?: return missing(),
                timeUncertaintyMs = root.reqUInt("time_uncertainty_ms") ?: return missing(),
                signature = root.reqBytes("signature", 64) ?: return missing(),
                eventId = root.reqBytes("event_id", 32) ?: return missing(),
                payload = root.find("payload") ?: return missing()
            )
            // Parsing only: neither the signature nor the event id is checked against the body
            // here.
            return ProtocolResult.ok(e)
        }

        /**
         * One shared failure for every required field that is absent or invalid.
         */
        private fun missing(): ProtocolResult<SignedEvent> =
            ProtocolResult.fail(ErrorCode.MALFORMED_CBOR, "SignedEvent wire CBOR missing or invalid required fields")

        /**
         * A value is accepted from either integer form. For example, UIntValue 7 and IntValue 7
         * both give 7, while IntValue -5 or a text value gives null.
         */
        private fun CborValue.MapValue.reqUInt(key: String): Long? {
            when (val v = find(key)) {
                is CborValue.UIntValue -> return v.value.toLong()
                is CborValue.IntValue -> if (v.value >= 0) return v.value
                else -> return null
            }
            // This line is reached only by a negative IntValue, because that branch does not
            // return.
            return null
        }

        /**
         * Only a TextValue is accepted, so a byte string that holds text gives null.
         */
        private fun CborValue.MapValue.reqText(key: String): String? =
            (find(key) as? CborValue.TextValue)?.value

        /**
         * The length must match exactly, so a 31-byte hash gives null. copyOf keeps the event from
         * sharing an array with the decoded tree.
         */
        private fun CborValue.MapValue.reqBytes(key: String, size: Int): ByteArray? =
            (find(key) as? CborValue.BytesValue)?.bytes?.takeIf { it.size == size }?.copyOf()
    }
}
