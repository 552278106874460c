/*
 * Tie-breaker comparator: it uses the wrapped comparator first and compares bout_number through
 * optLong only when that comparator returns zero.
 */
package org.privelor.app.matside

import kotlinx.serialization.json.JsonObject

class BoutNumberThenComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int = with(AndroidLocalVenueServer) {
        val r = previous.compare(a, b)
        if (r != 0) return r
        compareValues((a as JsonObject).optLong("bout_number"), (b as JsonObject).optLong("bout_number"))
    }
}
