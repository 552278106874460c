/*
 * Builds, signs and checks a stream heartbeat that reports the head sequence, head hash and
 * monotonic time. sign encodes every field except the signature as a deterministic CBOR map, signs
 * it under a fixed domain tag and returns a copy that holds the signature. verify checks the
 * counter first, then rebuilds the same body and checks the signature under the same tag.
 */
package org.privelor.core.protocol

data class SourceHeartbeat(
    val tournamentId: String,
    val streamId: String,
    val authorityEpoch: Long = 1L,
    val heartbeatCounter: Long = 1L,
    val headSequence: Long = 0L,
    val headHash: ByteArray = ByteArray(32),
    val monotonicTimeNs: Long = 0L,
    val signature: ByteArray = ByteArray(64)
) {
    /**
     * The signature is left out, so the body bytes are the same before and after sign fills it in.
     */
    fun toCanonicalBody(): ProtocolResult<ByteArray> {
        val m = CborValue.makeMap(listOf(
            "tournament_id" to CborValue.makeText(tournamentId),
            "stream_id" to CborValue.makeText(streamId),
            "authority_epoch" to CborValue.makeUInt(authorityEpoch),
            "heartbeat_counter" to CborValue.makeUInt(heartbeatCounter),
            "head_sequence" to CborValue.makeUInt(headSequence),
            "head_hash" to CborValue.makeBytes(headHash),
            "monotonic_time_ns" to CborValue.makeUInt(monotonicTimeNs)
        ))
        return DeterministicCbor.encode(m)
    }

    companion object {
        fun sign(hb: SourceHeartbeat, privateKey: ByteArray): ProtocolResult<SourceHeartbeat> {
            val bodyRes = hb.toCanonicalBody()
            if (bodyRes is ProtocolResult.Failure) {
                return bodyRes
            }
            val body = bodyRes.getOrThrow()
            val sig = DomainCrypto.signDomainBytes(
                "PriveLor:heartbeat:v1",
                body,
                privateKey
            )
            // The copy keeps every other field, and the heartbeat passed in is not changed.
            return ProtocolResult.ok(hb.copy(signature = sig))
        }

        /**
         * lastSeenCounter is not stored here, so the caller must record the counter after a
         * success. Example: with lastSeenCounter 5, a counter of 5 fails and 6 goes on to the
         * signature check.
         */
        fun verify(hb: SourceHeartbeat, publicKey: ByteArray, lastSeenCounter: Long): ProtocolResult<Boolean> {
            // The counter must strictly increase to reject replayed heartbeats.
            if (hb.heartbeatCounter <= lastSeenCounter) {
                return ProtocolResult.fail(
                    ErrorCode.REPLAY_HEARTBEAT_REJECTED,
                    "Replayed or non-increasing heartbeat counter"
                )
            }
            val bodyRes = hb.toCanonicalBody()
            if (bodyRes is ProtocolResult.Failure) {
                return bodyRes
            }
            val body = bodyRes.getOrThrow()
            // The domain tag must match the one in sign exactly, or a valid signature fails.
            val ok = DomainCrypto.verifyDomainBytes(
                "PriveLor:heartbeat:v1",
                body,
                publicKey,
                hb.signature
            )
            return if (ok) {
                ProtocolResult.ok(true)
            } else {
                ProtocolResult.fail(
                    ErrorCode.INVALID_SIGNATURE,
                    "SourceHeartbeat signature verification failed"
                )
            }
        }
    }
}
