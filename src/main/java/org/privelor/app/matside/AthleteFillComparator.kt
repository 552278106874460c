/*
 * Ranks bout JSON objects by how many athlete corners are empty. A corner counts as empty when its
 * red_athlete_id or green_athlete_id value is blank.
 */
package org.privelor.app.matside

import kotlinx.serialization.json.JsonObject

/** Bouts with both athletes assigned first, then one, then none. */
class AthleteFillComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = with(AndroidLocalVenueServer) {
        // isBlank also treats a whitespace-only id as empty.
        val aRedEmpty = (a as JsonObject).optString("red_athlete_id").isBlank()
        val aGreenEmpty = a.optString("green_athlete_id").isBlank()
        // Example: red set and green blank gives 1, and both blank gives 2, so that bout sorts
        // after a fully assigned one at 0.
        val aEmptyCorners = when {
            !aRedEmpty && !aGreenEmpty -> 0
            aRedEmpty && aGreenEmpty -> 2
            else -> 1
        }
        val bRedEmpty = (b as JsonObject).optString("red_athlete_id").isBlank()
        val bGreenEmpty = b.optString("green_athlete_id").isBlank()
        val bEmptyCorners = when {
            !bRedEmpty && !bGreenEmpty -> 0
            bRedEmpty && bGreenEmpty -> 2
            else -> 1
        }
        compareValues(aEmptyCorners, bEmptyCorners)
    }
}
