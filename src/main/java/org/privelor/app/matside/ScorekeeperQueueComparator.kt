package org.privelor.app.matside

import java.util.Comparator

import kotlinx.serialization.json.JsonObject

object ScorekeeperQueueComparator : Comparator<JsonObject> {
    override fun compare(a: JsonObject, b: JsonObject): Int = with(AndroidLocalVenueServer) {
        // Entries at lifecycle 6 or later sort after the rest.
        val af = if (a.long("lifecycle") >= 6L) 1 else 0
        val bf = if (b.long("lifecycle") >= 6L) 1 else 0
        // Only the side of the 6 threshold matters; entries on the same side compare equal.
        compareValues(af, bf)
    }
}
