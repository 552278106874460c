package org.privelor.app.matside

import kotlinx.serialization.json.JsonObject

/**
 * Sorts ascending by the "bout_number" value that AndroidLocalVenueServer.long reads.
 */
private class BoutNumberComparator : Comparator<JsonObject> {
    override fun compare(a: JsonObject, b: JsonObject): Int =
        compareValues(
            AndroidLocalVenueServer.long(a, "bout_number"),
            AndroidLocalVenueServer.long(b, "bout_number"),
        )
}
