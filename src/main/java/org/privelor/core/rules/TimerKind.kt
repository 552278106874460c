/*
 * Names the match clock and the per-corner medical timers, each with a code, a long label and a
 * short label. forUniform maps each Red timer to its Green twin and back when uniform colors are
 * swapped, and leaves the match clock as it is. fromCode finds an entry by its code.
 */
package org.privelor.core.rules

/**
 * Identifies which timer countdown is currently selected for the active match, or the literal match clock.
 */
enum class TimerKind(val code: Int, val displayLabel: String, val shortLabel: String) {
    /** Main match clock. */
    MATCH_PERIOD(0, "Match Clock", "Match"),

    /** Injury timeout (1:30). */
    INJURY_RED(1, "Red Injury Timeout (1:30)", "Red Injury"),
    INJURY_GREEN(2, "Green Injury Timeout (1:30)", "Green Injury"),

    /** Blood timeout (5:00). */
    BLOOD_RED(3, "Red Blood Timeout (5:00)", "Red Blood"),
    BLOOD_GREEN(4, "Green Blood Timeout (5:00)", "Green Blood"),

    /** Recovery time (2:00). */
    RECOVERY_RED(5, "Red Recovery Time (2:00)", "Red Recovery"),
    RECOVERY_GREEN(6, "Green Recovery Time (2:00)", "Green Recovery"),

    /** Head/neck evaluation. */
    HEAD_NECK_RED(7, "Red Head / Neck Evaluation", "Red Head/Neck"),
    HEAD_NECK_GREEN(8, "Green Head / Neck Evaluation", "Green Head/Neck");

    fun forUniform(swapped: Boolean): TimerKind = if (swapped) {
        // This when is exhaustive, so a new entry will not compile until it has a case here.
        when (this) {
            MATCH_PERIOD -> MATCH_PERIOD
            INJURY_RED -> INJURY_GREEN
            INJURY_GREEN -> INJURY_RED
            BLOOD_RED -> BLOOD_GREEN
            BLOOD_GREEN -> BLOOD_RED
            RECOVERY_RED -> RECOVERY_GREEN
            RECOVERY_GREEN -> RECOVERY_RED
            HEAD_NECK_RED -> HEAD_NECK_GREEN
            HEAD_NECK_GREEN -> HEAD_NECK_RED
        }
    } else {
        this
    }

    companion object {
        /**
         * Codes 0 to 8 are unique: fromCode(3) gives BLOOD_RED and fromCode(9) gives null.
         */
        fun fromCode(code: Int): TimerKind? = entries.find { it.code == code }
    }
}
