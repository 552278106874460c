/*
 * Orders bout JSON objects by bout_number read with the long helper, lowest number first.
 */
package org.privelor.app.matside

import kotlinx.serialization.json.JsonObject

class SingleMatBoutNumberComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = with(AndroidLocalVenueServer) {
        compareValues((a as JsonObject).long("bout_number"), (b as JsonObject).long("bout_number"))
    }
}
