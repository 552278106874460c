/*
 * Wraps another comparator and only breaks its ties, by ascending bout_number. Chained after the
 * queue-order comparator, bouts with equal queue order fall back to bout number.
 */
package org.privelor.app.matside

import java.util.Comparator

import kotlinx.serialization.json.JsonObject

class PromoteVenueMatReadyBoutThenByComparator(
    private val previous: Comparator<JsonObject>,
) : Comparator<JsonObject> {

    override fun compare(a: JsonObject, b: JsonObject): Int {
        val primary = previous.compare(a, b)
        if (primary != 0) return primary
        return with(AndroidLocalVenueServer) {
            compareValues(a.optLong("bout_number"), b.optLong("bout_number"))
        }
    }
}
