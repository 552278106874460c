/*
 * Holds the numeric rule values for a match (scoring, period lengths, medical allowances, rest and
 * match-count caps) and turns them into a CBOR map whose SHA-256 digest identifies the rule set. A
 * bundle is built either directly from constructor defaults or through forRulesetId. forRulesetId
 * looks up a period preset by ruleset id and copies only that preset's three period lengths, plus
 * the caller's rest and match caps, into a new bundle. toCbor feeds rulesHash, so changing a
 * value, a key name or the field list changes the hash.
 */
package org.privelor.core.rules

import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DeterministicCbor
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.ProtocolResult

/**
 * As a data class, equality, hashCode and copy cover all 22 properties. The defaults match the
 * varsity preset and forRulesetId's own defaults. So forRulesetId("PRIVELOR-UNAPPROVED-FOLKSTYLE")
 * falls through to the varsity preset (120 000 ms per period) and returns a bundle equal to
 * RulesBundle().
 */
data class RulesBundle(
    val rulesetId: String = "PRIVELOR-UNAPPROVED-FOLKSTYLE",
    // Scoring values
    val takedownPoints: Int = 3,
    val escapePoints: Int = 1,
    val reversalPoints: Int = 2,
    val nearFall2Points: Int = 2,
    val nearFall3Points: Int = 3,
    val nearFall4Points: Int = 4,
    val technicalFallMargin: Int = 15,
    // Period durations (milliseconds)
    val period1DurationMs: Long = 120_000,
    val period2DurationMs: Long = 120_000,
    val period3DurationMs: Long = 120_000,
    val svDurationMs: Long = 60_000,
    val tbPeriodDurationMs: Long = 30_000,
    val utbDurationMs: Long = 30_000,
    // Injury / medical timeouts
    val injuryAllowanceMs: Long = 90_000,
    val bloodAllowanceMs: Long = 300_000,
    val recoveryAllowanceMs: Long = 120_000,
    val headNeckCervicalAllowanceMs: Long = 300_000,
    // Safety caps
    val minRestChampionshipMs: Long = 1_800_000,
    val minRestConsolationMs: Long = 1_800_000,
    val maxMatchesPerDay: Int = 6,
    val maxMatchesInConsecutiveDays: Int = 10,
) {
    /**
     * Emits one entry per constructor property, 22 in all, with the ruleset id as the only text
     * value and every number passed to makeUInt. A property added to the class must also be added
     * here, or rulesHash will not reflect it.
     */
    fun toCbor(): CborValue = CborValue.makeMap(listOf(
        "blood_allowance_ms" to CborValue.makeUInt(bloodAllowanceMs),
        "escape_points" to CborValue.makeUInt(escapePoints),
        "head_neck_cervical_allowance_ms" to CborValue.makeUInt(headNeckCervicalAllowanceMs),
        "injury_allowance_ms" to CborValue.makeUInt(injuryAllowanceMs),
        "max_matches_per_day" to CborValue.makeUInt(maxMatchesPerDay),
        "max_matches_in_consecutive_days" to CborValue.makeUInt(maxMatchesInConsecutiveDays),
        "min_rest_championship_ms" to CborValue.makeUInt(minRestChampionshipMs),
        "min_rest_consolation_ms" to CborValue.makeUInt(minRestConsolationMs),
        "near_fall_2_points" to CborValue.makeUInt(nearFall2Points),
        "near_fall_3_points" to CborValue.makeUInt(nearFall3Points),
        "near_fall_4_points" to CborValue.makeUInt(nearFall4Points),
        "period_1_duration_ms" to CborValue.makeUInt(period1DurationMs),
        "period_2_duration_ms" to CborValue.makeUInt(period2DurationMs),
        "period_3_duration_ms" to CborValue.makeUInt(period3DurationMs),
        "recovery_allowance_ms" to CborValue.makeUInt(recoveryAllowanceMs),
        "reversal_points" to CborValue.makeUInt(reversalPoints),
        "ruleset_id" to CborValue.makeText(rulesetId),
        "sv_duration_ms" to CborValue.makeUInt(svDurationMs),
        "takedown_points" to CborValue.makeUInt(takedownPoints),
        "tb_period_duration_ms" to CborValue.makeUInt(tbPeriodDurationMs),
        "technical_fall_margin" to CborValue.makeUInt(technicalFallMargin),
        "utb_duration_ms" to CborValue.makeUInt(utbDurationMs),
    ))

    /**
     * Returns the SHA-256 digest (32 bytes) of the deterministically encoded map, so two bundles
     * holding the same values yield the same bytes.
     */
    fun rulesHash(): ByteArray {
        // Only a Success result supplies the bytes to hash; any other result takes the fallback
        // branch.
        val encoded = when (val result = DeterministicCbor.encode(toCbor())) {
            is ProtocolResult.Success -> result.value
            else -> rulesetId.toByteArray() // fall back to hashing the ruleset id when encoding fails
        }
        return DomainCrypto.sha256(encoded)
    }

    /**
     * The id constants below are compile-time constants inlined where used, so the preset list can
     * name them even though they are declared after it.
     */
    companion object {
        /** Built-in match period presets. */
        val MATCH_PERIOD_PRESETS: List<MatchPeriodPreset> = listOf(
            MatchPeriodPreset(
                rulesetId = NOVICE_1_2_2_RULESET_ID,
                period1DurationMs = 60_000,
                period2DurationMs = 120_000,
                period3DurationMs = 120_000,
                label = "Novice / JV (1-2-2 min)",
                browserOnly = false,
            ),
            MatchPeriodPreset(
                rulesetId = VARSITY_RULESET_ID,
                period1DurationMs = 120_000,
                period2DurationMs = 120_000,
                period3DurationMs = 120_000,
                label = "Varsity (2-2-2 min)",
                browserOnly = false,
            ),
            MatchPeriodPreset(
                rulesetId = WEB_90_90_90_RULESET_ID,
                period1DurationMs = 90_000,
                period2DurationMs = 90_000,
                period3DurationMs = 90_000,
                label = "1.5 / 1.5 / 1.5 min",
                browserOnly = true,
            ),
            MatchPeriodPreset(
                rulesetId = WEB_60_60_60_RULESET_ID,
                period1DurationMs = 60_000,
                period2DurationMs = 60_000,
                period3DurationMs = 60_000,
                label = "1 / 1 / 1 min",
                browserOnly = true,
            ),
            MatchPeriodPreset(
                rulesetId = WEB_120_90_90_RULESET_ID,
                period1DurationMs = 120_000,
                period2DurationMs = 90_000,
                period3DurationMs = 90_000,
                label = "2 / 1.5 / 1.5 min",
                browserOnly = true,
            ),
            MatchPeriodPreset(
                rulesetId = WEB_120_60_60_RULESET_ID,
                period1DurationMs = 120_000,
                period2DurationMs = 60_000,
                period3DurationMs = 60_000,
                label = "2 / 1 / 1 min",
                browserOnly = true,
            ),
        )

        /**
         * An exact id match wins. Otherwise the regex below matches anywhere in the id, ignoring
         * case. For example, "STATE-JV-OPEN" gets the novice 1-2-2 preset, while the default
         * "PRIVELOR-UNAPPROVED-FOLKSTYLE" gets varsity 2-2-2.
         */
        fun matchPeriodPreset(rulesetId: String): MatchPeriodPreset =
            MATCH_PERIOD_PRESETS.find { it.rulesetId == rulesetId }
                ?: when {
                    // The fallback picks presets by list position, index 0 for novice and index 1
                    // for varsity, so reordering MATCH_PERIOD_PRESETS changes what unmatched ids
                    // receive. An id containing "1-2-2" or "jv" anywhere, such as "X-1-2-2", gets
                    // 60 000 / 120 000 / 120 000 ms.
                    NOVICE_1_2_2_PATTERN.containsMatchIn(rulesetId) -> MATCH_PERIOD_PRESETS[0]
                    else -> MATCH_PERIOD_PRESETS[1] // default varsity preset
                }

        /**
         * Only the three period lengths come from the preset. The scoring values, the sv, tb and
         * utb durations and the medical allowances keep their constructor defaults, and minRestMs
         * sets both the championship and the consolation rest.
         */
        fun forRulesetId(
            rulesetId: String,
            minRestMs: Long = 1_800_000,
            dailyCap: Int = 6,
            twoDayCap: Int = 10,
        ): RulesBundle {
            val preset = matchPeriodPreset(rulesetId)
            // Keeps the caller's rulesetId rather than the preset's. So forRulesetId("JV-DUAL")
            // gets novice periods (60 000 / 120 000 / 120 000 ms), while its rulesHash still
            // covers "JV-DUAL".
            return RulesBundle(
                rulesetId = rulesetId,
                period1DurationMs = preset.period1DurationMs,
                period2DurationMs = preset.period2DurationMs,
                period3DurationMs = preset.period3DurationMs,
                minRestChampionshipMs = minRestMs,
                minRestConsolationMs = minRestMs,
                maxMatchesPerDay = dailyCap,
                maxMatchesInConsecutiveDays = twoDayCap,
            )
        }

        /**
         * Read only when matchPeriodPreset runs, after the companion has finished initializing, so
         * its place after MATCH_PERIOD_PRESETS does no harm. A preset initializer that used it
         * would find it still unset.
         */
        private val NOVICE_1_2_2_PATTERN = Regex("novice|jv|1-2-2", RegexOption.IGNORE_CASE)

        /** Novice / JV rule set (1-2-2 minute periods). */
        const val NOVICE_1_2_2_RULESET_ID = "NFHS-2026-27-NOVICE-1-2-2"

        /** Varsity rule set (2-2-2 minute periods). */
        const val VARSITY_RULESET_ID = "NFHS-2026-27-v1"

        /** Web preset: 1.5 / 1.5 / 1.5 minute periods. */
        const val WEB_90_90_90_RULESET_ID = "NFHS-2026-27-WEB-90-90-90"

        /** Web preset: 1 / 1 / 1 minute periods. */
        const val WEB_60_60_60_RULESET_ID = "NFHS-2026-27-WEB-60-60-60"

        /** Web preset: 2 / 1.5 / 1.5 minute periods. */
        const val WEB_120_90_90_RULESET_ID = "NFHS-2026-27-WEB-120-90-90"

        /** Web preset: 2 / 1 / 1 minute periods. */
        const val WEB_120_60_60_RULESET_ID = "NFHS-2026-27-WEB-120-60-60"
    }
}
