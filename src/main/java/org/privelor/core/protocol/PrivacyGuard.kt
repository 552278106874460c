/*
 * Rejects payloads containing any key from a fixed set of private field names, at any depth of
 * nested maps and arrays. The first forbidden key met in entry order fails with PRIVACY_VIOLATION,
 * and scalar payloads always pass.
 */
package org.privelor.core.protocol

object PrivacyGuard {
    private val FORBIDDEN_PRIVATE_KEYS = setOf(
        "raw_weight", "scale_weight", "measured_weight_tenths",
        "medical_notes", "private_diagnosis_notes", "physician_form_date",
        "home_address", "phone", "email", "dob", "birth_date",
        "lesion_photo", "medical_image", "body_fat_percent"
    )

    /**
     * Keys are matched by exact, case-sensitive name, so "Email" passes; recursion covers map
     * values and array elements only.
     */
    fun validatePublicPayloadPrivacy(payload: CborValue): ProtocolResult<Boolean> {
        if (payload is CborValue.MapValue) {
            for ((key, value) in payload.entries) {
                if (FORBIDDEN_PRIVATE_KEYS.contains(key)) {
                    return ProtocolResult.fail(ErrorCode.PRIVACY_VIOLATION, "Forbidden private field in public payload: $key")
                }
                val check = validatePublicPayloadPrivacy(value)
                if (check is ProtocolResult.Failure) return check
            }
        } else if (payload is CborValue.ArrayValue) {
            for (value in payload.elements) {
                val check = validatePublicPayloadPrivacy(value)
                if (check is ProtocolResult.Failure) return check
            }
        }
        return ProtocolResult.ok(true)
    }
}
