/*
 * Orders bracket JSON objects by ascending round_index, with 1 passed to optLong as the fallback
 * value.
 */
package org.privelor.app.matside

import java.util.Comparator

import kotlinx.serialization.json.JsonObject

object ReconcileBestOfThreeVenueBracketComparator : Comparator<JsonObject> {
    override fun compare(a: JsonObject, b: JsonObject): Int = with(AndroidLocalVenueServer) {
        val ar = a.optLong("round_index", 1L)
        val br = b.optLong("round_index", 1L)
        compareValues(ar, br)
    }
}
