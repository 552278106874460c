/*
 * Lists the choice options, each with a numeric code and display label.
 */
package org.privelor.core.rules

enum class ChoiceDecision(val code: Int, val displayLabel: String) {
    TOP(1, "Top"),
    BOTTOM(2, "Bottom"),
    NEUTRAL(3, "Neutral"),
    DEFER(4, "Defer"),
}
