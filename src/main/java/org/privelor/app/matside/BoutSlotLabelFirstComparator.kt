/*
 * Orders bout JSON objects by ascending bout_number read with optLong. Nothing else feeds the
 * comparison.
 */
package org.privelor.app.matside

import kotlinx.serialization.json.JsonObject

class BoutSlotLabelFirstComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = with(AndroidLocalVenueServer) {
        compareValues((a as JsonObject).optLong("bout_number"), (b as JsonObject).optLong("bout_number"))
    }
}
