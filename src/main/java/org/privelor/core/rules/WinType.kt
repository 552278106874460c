/*
 * Lists the ways a bout can be decided, each with a numeric code and a label; code 0 means the
 * bout is still undecided.
 */
package org.privelor.core.rules

/**
 * How a bout was decided.
 */
enum class WinType(val code: Int, val displayLabel: String) {
    IN_PROGRESS(0, "In Progress"),
    DECISION(1, "Decision"),
    MAJOR_DECISION(2, "Major Decision"),
    TECHNICAL_FALL(3, "Technical Fall"),
    FALL(4, "Pin / Fall"),
    DISQUALIFICATION(5, "Disqualification"),
    INJURY_DEFAULT(6, "Injury Default"),
    FORFEIT(7, "Forfeit"),
    MEDICAL_FORFEIT(8, "Medical Forfeit")
}
