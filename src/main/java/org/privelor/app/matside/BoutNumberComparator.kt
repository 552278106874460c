/*
 * Orders JSON objects in ascending order of the long read from their bout_number field, using
 * AndroidLocalVenueServer's long helper.
 */
package org.privelor.app.matside

import kotlinx.serialization.json.JsonObject
import org.privelor.app.matside.AndroidLocalVenueServer.Companion.long

private class BoutNumberComparator : Comparator<JsonObject> {
    override fun compare(a: JsonObject, b: JsonObject): Int =
        compareValues(
            a.long("bout_number"),
            b.long("bout_number"),
        )
}
