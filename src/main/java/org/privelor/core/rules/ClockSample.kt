/*
 * Holds one clock reading for a match and turns it into a deterministic CBOR body. toCanonicalBody
 * puts every field except signature into a map with text keys and passes it to
 * DeterministicCbor.encode, returning that ProtocolResult unchanged.
 */
package org.privelor.core.rules

import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.ProtocolResult

/**
 * The defaults describe a stopped clock with 120_000 ms (two minutes) left on the match, no
 * auxiliary timer running and a 64-byte signature array.
 */
data class ClockSample(
    val tournamentId: String,
    val streamId: String,
    val matchId: String,
    val authorityEpoch: Long = 1,
    val sampleSeq: Long = 1,
    val stateSeq: Long = 0,
    val bootId: String = "",
    val monotonicTimeNs: Long = 0,
    val matchRunning: Boolean = false,
    val matchRemainingMs: Long = 120_000,
    val activeAuxiliaryTimer: TimerKind? = null,
    val auxiliaryRemainingMs: Long = 0,
    val signature: ByteArray = ByteArray(64),
) {
    fun toCanonicalBody(): ProtocolResult<ByteArray> {
        // Keys are written in alphabetical order. A null activeAuxiliaryTimer becomes CBOR null;
        // otherwise its code is written as an unsigned integer.
        val map =
            CborValue.makeMap(
                listOf(
                    "active_auxiliary_timer" to (activeAuxiliaryTimer?.let { CborValue.makeUInt(it.code.toLong()) } ?: CborValue.makeNull()),
                    "authority_epoch" to CborValue.makeUInt(authorityEpoch),
                    "auxiliary_remaining_ms" to CborValue.makeUInt(auxiliaryRemainingMs),
                    "boot_id" to CborValue.makeText(bootId),
                    "match_id" to CborValue.makeText(matchId),
                    "match_remaining_ms" to CborValue.makeUInt(matchRemainingMs),
                    "match_running" to CborValue.makeBool(matchRunning),
                    "monotonic_time_ns" to CborValue.makeUInt(monotonicTimeNs),
                    "sample_seq" to CborValue.makeUInt(sampleSeq),
                    "state_seq" to CborValue.makeUInt(stateSeq),
                    "stream_id" to CborValue.makeText(streamId),
                    "tournament_id" to CborValue.makeText(tournamentId),
                ),
            )
        // Callers must check the ProtocolResult before using the encoded bytes.
        return DeterministicCbor.encode(map)
    }
}
