/*
 * Orders registration JSON objects newest first by updated_at_ms, which is read through the long
 * helper from AndroidLocalVenueServer.
 */
package org.privelor.app.matside

import java.util.Comparator

import kotlinx.serialization.json.JsonObject

object ListSelfRegistrationsJsonComparator : Comparator<JsonObject> {
    override fun compare(a: JsonObject, b: JsonObject): Int {
        return with(AndroidLocalVenueServer) {
            compareValues(b.long("updated_at_ms"), a.long("updated_at_ms"))
        }
    }
}
