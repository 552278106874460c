/*
 * Turns a CBOR provisioning payload into a provision for one mat, and only returns it if every
 * check passes. The decoder reads the delegated certificate first and checks that it names the
 * payload's tournament, mat and revision, this device's key and a validity window around the
 * current clock. Only then does it verify the certificate's root signature. Next it rebuilds the
 * pinned rules and checks them against the payload's hash, then checks the bout queue, control
 * head, per-match revisions, optional stream head, active bout events, transport and registry
 * authorization. Any failed check throws, so the caller gets a complete provision or an exception.
 */
package org.privelor.app.matside

import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.Role
import org.privelor.core.protocol.SignedEvent
import org.privelor.core.rules.MatBoutAssignment
import org.privelor.core.rules.RulesBundle

/** A verified delegated mat certificate plus the bout queue it authorizes. */
data class TournamentProvision(
    val tournamentId: String,
    val matNumber: Int,
    val revision: Long,
    val certificate: DelegatedCertificate,
    val controlHead: ByteArray,
    val rules: RulesBundle,
    val queue: List<MatBoutAssignment>,
    /** Delegated assignment_revision per match_id. */
    val assignmentRevisions: Map<String, Long> = emptyMap(),
    /** False when the provision names the 'http' transport. */
    val liveRoomSupported: Boolean = true,
    /** Control-stream head as of provisioning; sequence 0 with a zero hash
     * when the payload carries no head. */
    val streamHeadSequence: Long = 0,
    val streamHeadHash: ByteArray = ByteArray(32),
    val registryAuthorization: String = "",
    /** Signed events of active bouts; empty when the payload has none. */
    val activeBoutEvents: List<SignedEvent> = emptyList(),
) {
    /**
     * Holds the clock leeway and the single decoder; nothing here keeps state between calls.
     */
    companion object {
        /**
         * The leeway is 300,000 ms, five minutes, and applies in both directions. A certificate
         * whose issue time is three minutes ahead of this clock is accepted. So is one that
         * expired four minutes ago.
         */
        private const val CLOCK_SKEW_LEEWAY_MS = 5 * 60_000L

        /**
         * Decode a provision payload and verify its certificate against the
         * tournament root key [root] and this [device].
         */
        fun decode(
            body: CborValue,
            root: ByteArray,
            device: KeyPairMaterial,
            requireStreamHead: Boolean = false,
        ): TournamentProvision {
            // A missing certificate raises IllegalStateException through error(), while the
            // require checks below raise IllegalArgumentException, so callers see both types.
            val cert = body.find("certificate") ?: error("Missing mat certificate")
            // The role is fixed to MAT_OPERATOR here, and the wire role code is compared against
            // it on the next statement. A missing or non-boolean allow_in_progress_completion
            // fails its hard cast with an exception rather than defaulting.
            val certificate = DelegatedCertificate(
                certificateId = cert.text("certificate_id"), tournamentId = cert.text("tournament_id"),
                subjectKeyId = cert.text("subject_key_id"), subjectPubkey = cert.bytes("subject_pubkey"),
                role = Role.MAT_OPERATOR,
                allowedScopes = cert.number("allowed_scopes").toInt(),
                allowedStreamId = cert.text("allowed_stream_id"), assignedMatId = cert.number("assigned_mat_id").toInt(),
                assignmentRevision = cert.number("assignment_revision"),
                authorityGeneration = cert.number("authority_generation"), issuedAtMs = cert.number("issued_at_ms"),
                expiresAtMs = cert.number("expires_at_ms"),
                allowInProgressCompletion = (cert.find("allow_in_progress_completion") as CborValue.BoolValue).value,
                rootSignature = cert.bytes("root_signature"),
            )
            // Rejects certificates whose encoded role differs from the MAT_OPERATOR role the
            // object was built with.
            require(cert.number("role").toInt() == Role.MAT_OPERATOR.code)
            val tournamentId = body.text("tournament_id"); val matNumber = body.number("mat_number").toInt()
            val revision = body.number("revision")
            // Mats are numbered 1 through 20 and revisions start at 1. For example, mat 21 or
            // revision 0 is rejected before the certificate binding is checked. The binding check
            // passes for scopes 6 or 7 but fails for 2 or 4.
            require(tournamentId.isNotBlank() && matNumber in 1..20 && revision > 0)
            // Both required scope bits (mask 6) must be granted.
            require(
                certificate.tournamentId == tournamentId &&
                    certificate.assignedMatId == matNumber &&
                    certificate.assignmentRevision == revision &&
                    certificate.allowedStreamId == "mat:$matNumber" &&
                    certificate.subjectKeyId == device.keyId &&
                    certificate.subjectPubkey.contentEquals(device.publicKey) &&
                    certificate.issuedAtMs <= System.currentTimeMillis() + CLOCK_SKEW_LEEWAY_MS &&
                    certificate.expiresAtMs > System.currentTimeMillis() - CLOCK_SKEW_LEEWAY_MS &&
                    (certificate.allowedScopes and 6) == 6,
            ) { "Certificate does not authorize this device and mat" }
            // Verified at the certificate's own issue time; expiry against the
            // current clock is checked above.
            DelegatedCertificate.verify(certificate, root, certificate.issuedAtMs, false).getOrThrow()
            // Pinned rules are mandatory. No default bundle exists.
            val rulesValue = body.find("rules") ?: error("Missing pinned rules")
            val rules = RulesBundle(
                rulesetId = rulesValue.text("ruleset_id"),
                takedownPoints = rulesValue.number("takedown_points").toInt(),
                escapePoints = rulesValue.number("escape_points").toInt(),
                reversalPoints = rulesValue.number("reversal_points").toInt(),
                nearFall2Points = rulesValue.number("near_fall_2_points").toInt(),
                nearFall3Points = rulesValue.number("near_fall_3_points").toInt(),
                nearFall4Points = rulesValue.number("near_fall_4_points").toInt(),
                technicalFallMargin = rulesValue.number("technical_fall_margin").toInt(),
                period1DurationMs = rulesValue.number("period_1_duration_ms"),
                period2DurationMs = rulesValue.number("period_2_duration_ms"),
                period3DurationMs = rulesValue.number("period_3_duration_ms"),
                svDurationMs = rulesValue.number("sv_duration_ms"),
                tbPeriodDurationMs = rulesValue.number("tb_period_duration_ms"),
                utbDurationMs = rulesValue.number("utb_duration_ms"),
                injuryAllowanceMs = rulesValue.number("injury_allowance_ms"),
                bloodAllowanceMs = rulesValue.number("blood_allowance_ms"),
                recoveryAllowanceMs = rulesValue.number("recovery_allowance_ms"),
                headNeckCervicalAllowanceMs = rulesValue.number("head_neck_cervical_allowance_ms"),
                minRestChampionshipMs = rulesValue.number("min_rest_championship_ms"),
                minRestConsolationMs = rulesValue.number("min_rest_consolation_ms"),
                maxMatchesPerDay = rulesValue.number("max_matches_per_day").toInt(),
                maxMatchesInConsecutiveDays = rulesValue.number("max_matches_in_consecutive_days").toInt(),
            )
            // The hash is recomputed from the decoded fields, so any field that decodes
            // differently from what the payload pinned shows up as a mismatch.
            require(rules.rulesHash().contentEquals(body.bytes("rules_hash"))) { "Rules hash mismatch" }
            // Even with a matching hash, only one fixed set of point values and a 15-point
            // technical fall margin are accepted.
            require(
                rules.takedownPoints == 3 && rules.escapePoints == 1 && rules.reversalPoints == 2 &&
                    rules.nearFall2Points == 2 && rules.nearFall3Points == 3 && rules.nearFall4Points == 4 &&
                    rules.technicalFallMargin == 15,
            ) { "Unsupported scoring rules; this engine implements high-school folkstyle scoring" }
            // Only these six clock durations are bounded: each must be at least 1 ms and at most
            // 600,000 ms, which is ten minutes. A zero-length period is rejected.
            require(
                rules.period1DurationMs in 1L..600_000L && rules.period2DurationMs in 1L..600_000L &&
                    rules.period3DurationMs in 1L..600_000L && rules.svDurationMs in 1L..600_000L &&
                    rules.tbPeriodDurationMs in 1L..600_000L && rules.utbDurationMs in 1L..600_000L,
            )
            // The queue is required and must be an array; a missing or differently typed value
            // fails the hard cast instead of producing an empty queue.
            val queueValue = body.find("queue") as CborValue.ArrayValue
            // Each element becomes one assignment in payload order. A completed flag or lifecycle
            // value that is absent or not of the expected CBOR type becomes false or null.
            val queue = queueValue.elements.map { element ->
                MatBoutAssignment(
                    element.text("bout_number"), element.text("weight_class"),
                    element.text("red_name"), element.text("red_school"),
                    element.text("green_name"), element.text("green_school"),
                    element.text("match_id"),
                    // Optional fields; absent or mistyped values fall back to defaults.
                    completed = (element.find("completed") as? CborValue.BoolValue)?.value ?: false,
                    venueLifecycle = (element.find("venue_lifecycle") as? CborValue.UIntValue)
                        ?.value?.toInt(),
                )
            }
            // Caps the queue at 128 bouts and rejects duplicate match ids. For ids A, B, A, the
            // distinct count is 2 against a size of 3, so the check fails.
            require(queue.size <= 128 && queue.map { it.matchId }.distinct().size == queue.size)
            // Every entry needs a well-formed match id and non-blank labels.
            require(
                queue.all {
                    // Match ids must be 1 to 100 characters drawn from letters, digits, underscore
                    // and hyphen. "m-12_a" passes, while "m 12" or an empty id fails.
                    it.matchId.matches(Regex("[A-Za-z0-9_-]{1,100}")) &&
                        it.boutNumberLabel.isNotBlank() && it.weightClassLabel.isNotBlank() &&
                        it.redAthleteDisplayName.isNotBlank() && it.greenAthleteDisplayName.isNotBlank()
                },
            )
            val controlHead = body.bytes("control_head")
            // The control head must be exactly 32 bytes. The revision map that follows re-reads
            // the same queue array. Because match ids were already proven unique, associate never
            // overwrites an entry.
            require(controlHead.size == 32)
            // Per-match assignment revisions; an entry without a uint
            // revision falls back to the payload revision.
            val assignmentRevisions = (body.find("queue") as CborValue.ArrayValue).elements
                .associate { element ->
                    element.text("match_id") to (
                        (element.find("assignment_revision") as? CborValue.UIntValue)?.value?.toLong()
                            ?: revision
                        )
                }
            // The head may be omitted entirely unless it is required; once
            // either field is present, both must parse.
            val sequenceValue = body.find("stream_head_sequence")
            val hashValue = body.find("stream_head_hash")
            // The head counts as absent only when it is optional and both fields are missing. If
            // the sequence is present but the hash is missing, the hash branch below throws.
            val headAbsent = !requireStreamHead && sequenceValue == null && hashValue == null
            // A present sequence must be a CBOR unsigned integer; any other type throws.
            val sequence = if (headAbsent) {
                0L
            } else {
                (sequenceValue as? CborValue.UIntValue)?.value?.toLong()
                    ?: throw IllegalArgumentException("Invalid mat stream head.")
            }
            // With no head, the hash is 32 zero bytes, which pairs with sequence 0 to satisfy the
            // check below.
            val hash = if (headAbsent) {
                ByteArray(32)
            } else {
                (hashValue as? CborValue.BytesValue)?.bytes
                    ?: throw IllegalArgumentException("Invalid mat stream head.")
            }
            // Sequence 0 is accepted only with an all-zero hash, while any other sequence takes
            // any 32-byte hash. For example, sequence 0 with a nonzero byte in the hash is
            // rejected.
            require(sequence >= 0 && hash.size == 32 && (sequence != 0L || !hash.any { it != 0.toByte() })) {
                "Invalid mat stream head."
            }
            // Active bout events are optional; entries that are not byte
            // strings are skipped.
            val activeBoutEvents = (body.find("active_bout_events") as? CborValue.ArrayValue)
                ?.elements?.mapNotNull { el ->
                    (el as? CborValue.BytesValue)?.bytes?.let {
                        // Non-byte entries are skipped, but a byte string that fails to decode
                        // throws and aborts the whole provision.
                        SignedEvent.decodeWireCbor(it).getOrThrow()
                    }
                } ?: emptyList()
            // Only the 'http' transport lacks a live room.
            val transport = (body.find("transport") as? CborValue.TextValue)?.value
            // A missing or non-text transport gives null, which is not "http", so live rooms
            // default to supported.
            val liveRoomSupported = transport != "http"
            // Without a text authorization value, the provision carries an empty string.
            val registryAuthorization =
                (body.find("registry_authorization") as? CborValue.TextValue)?.value ?: ""
            return TournamentProvision(
                tournamentId, matNumber, revision, certificate, controlHead, rules, queue,
                assignmentRevisions, liveRoomSupported, sequence, hash, registryAuthorization,
                activeBoutEvents,
            )
        }
    }
}
