/*
 * Extends another JSON comparator with a tie-break on match_id. The previous ordering always
 * decides first, and match_id only settles the cases where it returns zero.
 */
package org.privelor.app.matside

import java.util.Comparator

import kotlinx.serialization.json.JsonObject

class ReconcileVenueBracketsAndWorkloadThenByComparator(
    private val previous: Comparator<JsonObject>,
) : Comparator<JsonObject> {
    override fun compare(a: JsonObject, b: JsonObject): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        return with(AndroidLocalVenueServer) {
            compareValues(a.string("match_id"), b.string("match_id"))
        }
    }
}
