package org.privelor.core.protocol

/**
 * Command sent to the mat, serialized as a CBOR map keyed by field name.
 */
data class PackedMatCommand(
    val kind: Int = 0,
    val corner: Int = 0,
    val scoring: Int = 1,
    val choice: Int = 3,
    val timer: Int = 0,
    val remaining_ms: Long = 0,
    val pin_observed_ms: Long = 0,
    val occurred_monotonic_ns: Long? = null,
    val score_delta: Int = 0,
    val under_protest: Boolean = false,
    val can_continue: Boolean = false,
    val healthcare_present: Boolean = false,
    val infraction_caused: Boolean = false,
    val reason: String? = "",
) {
    /**
     * Every field is always written, so the map always holds fourteen keys; a null
     * occurred_monotonic_ns or reason becomes an explicit CBOR null rather than a missing key. score_delta
     * alone goes through makeInt, so it can carry a negative value; the other numbers use
     * makeUInt.
     */
    fun toCbor(): CborValue = CborValue.makeMap(
        listOf(
            "kind" to CborValue.makeUInt(kind),
            "corner" to CborValue.makeUInt(corner),
            "scoring" to CborValue.makeUInt(scoring),
            "choice" to CborValue.makeUInt(choice),
            "timer" to CborValue.makeUInt(timer),
            "remaining_ms" to CborValue.makeUInt(remaining_ms),
            "pin_observed_ms" to CborValue.makeUInt(pin_observed_ms),
            "occurred_monotonic_ns" to (occurred_monotonic_ns?.let { CborValue.makeUInt(it) } ?: CborValue.NullValue),
            "score_delta" to CborValue.makeInt(score_delta),
            "under_protest" to CborValue.makeBool(under_protest),
            "can_continue" to CborValue.makeBool(can_continue),
            "healthcare_present" to CborValue.makeBool(healthcare_present),
            "infraction_caused" to CborValue.makeBool(infraction_caused),
            "reason" to (reason?.let { CborValue.makeText(it) } ?: CborValue.NullValue),
        ),
    )
}
