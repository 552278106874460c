/*
 * Names the three mat positions; ADVANTAGE is labeled Top and DEFENSIVE Bottom.
 */
package org.privelor.core.rules

enum class WrestlerPosition(val code: Int, val displayLabel: String) {
    NEUTRAL(0, "Neutral"),
    ADVANTAGE(1, "Top"),
    DEFENSIVE(2, "Bottom")
}
