/*
 * Bundles a ruleset's three period durations in milliseconds, a label and a browserOnly flag.
 */
package org.privelor.core.rules

data class MatchPeriodPreset(
    val rulesetId: String,
    val period1DurationMs: Long,
    val period2DurationMs: Long,
    val period3DurationMs: Long,
    val label: String,
    val browserOnly: Boolean = false
)
