/*
 * Lists the participant roles, each with a fixed integer code, and maps codes back to roles.
 */
package org.privelor.core.protocol

enum class Role(val code: Int) {
    TOURNAMENT_DIRECTOR(1),
    MAT_OPERATOR(2),
    REFEREE(3),
    WEIGH_IN_WORKER(4),
    MEDICAL_REVIEWER(5),
    COACH(6),
    SPECTATOR(7),
    RELAY_OPERATOR(8);

    companion object {
        /**
         * Unknown codes, such as 0 or 9, give null.
         */
        fun fromCode(code: Int): Role? = entries.firstOrNull { it.code == code }
    }
}
