/*
 * Orders bout JSON objects by bout_number, using the optLong helper that
 * with(AndroidLocalVenueServer) brings into scope.
 */
package org.privelor.app.matside

import kotlinx.serialization.json.JsonObject

/** Sorts bouts by bout_number ascending. */
class AdvanceBoutNumberComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = with(AndroidLocalVenueServer) {
        // Each element must be a JsonObject, or the cast throws.
        compareValues((a as JsonObject).optLong("bout_number"), (b as JsonObject).optLong("bout_number"))
    }
}
