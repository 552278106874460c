/*
 * Tie-breaker comparator: it uses the wrapped comparator first and compares match_id strings only
 * when that comparator returns zero.
 */
package org.privelor.app.matside

import kotlinx.serialization.json.JsonObject

class AdvanceMatchIdThenComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int = with(AndroidLocalVenueServer) {
        val c = previous.compare(a, b)
        if (c != 0) return c
        compareValues((a as JsonObject).string("match_id"), (b as JsonObject).string("match_id"))
    }
}
