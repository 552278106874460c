/*
 * Orders bouts by ascending mat_queue_order. Values of zero or below become Long.MAX_VALUE, so
 * orders 3, 0 and 1 sort as 1, 3, 0.
 */
package org.privelor.app.matside

import java.util.Comparator

import kotlinx.serialization.json.JsonObject

object PromoteVenueMatReadyBoutComparator : Comparator<JsonObject> {
    override fun compare(a: JsonObject, b: JsonObject): Int = with(AndroidLocalVenueServer) {
        // Bouts without a positive queue order sort last.
        val ao = a.optLong("mat_queue_order").takeIf { it > 0L } ?: Long.MAX_VALUE
        val bo = b.optLong("mat_queue_order").takeIf { it > 0L } ?: Long.MAX_VALUE
        compareValues(ao, bo)
    }
}
