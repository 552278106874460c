package org.privelor.core.rules

data class MatBoutAssignment(
    val boutNumberLabel: String,
    val weightClassLabel: String,
    val redAthleteDisplayName: String,
    val redTeamName: String,
    val greenAthleteDisplayName: String,
    val greenTeamName: String,
    /**
     * Identifier of the assigned bout. Empty string means no identifier
     * has been set for this assignment.
     */
    val matchId: String = "",
    val completed: Boolean = false,
    /**
     * Venue lifecycle code for this bout, or null when none is known.
     */
    val venueLifecycle: Int? = null,
) {
    /**
     * For prefix "Next", bout "12" and weight "145", this gives "Next: #12 · 145 (A vs. B)". Team
     * names are left out.
     */
    fun toQueueSummary(prefix: String): String =
        "$prefix: #$boutNumberLabel · $weightClassLabel " +
            "($redAthleteDisplayName vs. $greenAthleteDisplayName)"

    /**
     * True if both assignments identify the same bout. Compares `matchId`,
     * `boutNumberLabel`, `weightClassLabel`, and every athlete/team display
     * name, so two assignments with the same bout number but a different
     * red/green wrestler are treated as distinct.
     *
     * @param other The other side of the comparison; `null` returns false.
     */
    fun sameBoutIdentity(other: MatBoutAssignment?): Boolean {
        if (other == null) return false
        // completed and venueLifecycle are left out, so a bout still matches itself after its
        // status changes.
        return matchId == other.matchId &&
            boutNumberLabel == other.boutNumberLabel &&
            weightClassLabel == other.weightClassLabel &&
            redAthleteDisplayName == other.redAthleteDisplayName &&
            redTeamName == other.redTeamName &&
            greenAthleteDisplayName == other.greenAthleteDisplayName &&
            greenTeamName == other.greenTeamName
    }
}
