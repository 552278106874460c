/*
 * Orders JSON objects by ascending bout_number, read through optLong from AndroidLocalVenueServer.
 */
package org.privelor.app.matside

import java.util.Comparator

import kotlinx.serialization.json.JsonObject

object ReconcileVenueBracketsAndWorkloadComparator : Comparator<JsonObject> {

    override fun compare(a: JsonObject, b: JsonObject): Int = with(AndroidLocalVenueServer) {
        compareValues(a.optLong("bout_number"), b.optLong("bout_number"))
    }
}
