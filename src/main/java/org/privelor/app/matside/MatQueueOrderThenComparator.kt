/*
 * Tie-breaker comparator: when the wrapped comparator ties, it orders bouts by ascending
 * mat_queue_order.
 */
package org.privelor.app.matside

import kotlinx.serialization.json.JsonObject

class MatQueueOrderThenComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int = with(AndroidLocalVenueServer) {
        val r = previous.compare(a, b)
        if (r != 0) return r
        // A missing (non-positive) queue order sorts last.
        val aOrder = (a as JsonObject).optLong("mat_queue_order")
        // Example: orders 3, 0 and 1 sort as 1, then 3, then the 0, because the 0 is mapped to
        // Long.MAX_VALUE.
        val ao = if (aOrder <= 0) Long.MAX_VALUE else aOrder
        val bOrder = (b as JsonObject).optLong("mat_queue_order")
        val bo = if (bOrder <= 0) Long.MAX_VALUE else bOrder
        compareValues(ao, bo)
    }
}
