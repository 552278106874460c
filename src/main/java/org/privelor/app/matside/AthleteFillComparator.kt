package org.privelor.app.matside

import kotlinx.serialization.json.JsonObject

/** Bouts with both athletes assigned first, then one, then none. */
class AthleteFillComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = with(AndroidLocalVenueServer) {
        // A blank athlete id counts as unassigned, even if it is whitespace only.
        val aRed = (a as JsonObject).optString("red_athlete_id").isBlank()
        val aGreen = a.optString("green_athlete_id").isBlank()
        // The score is the count of empty corners (0, 1 or 2), and lower sorts first.
        val anAssignedScore = when {
            !aRed && !aGreen -> 0
            aRed && aGreen -> 2
            else -> 1
        }
        val bRed = (b as JsonObject).optString("red_athlete_id").isBlank()
        val bGreen = b.optString("green_athlete_id").isBlank()
        val bnAssignedScore = when {
            !bRed && !bGreen -> 0
            bRed && bGreen -> 2
            else -> 1
        }
        compareValues(anAssignedScore, bnAssignedScore)
    }
}
