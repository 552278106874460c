/*
 * Exposes JSON objects as a lazy Grouping keyed by winner_athlete_id, so eachCount, fold or
 * aggregate can tally results per winner.
 */
package org.privelor.app.matside

import kotlin.collections.Grouping

import kotlinx.serialization.json.JsonObject
import org.privelor.app.matside.AndroidLocalVenueServer.Companion.string

internal class WinnerAthleteGrouping(private val source: Iterable<JsonObject>) : Grouping<JsonObject, String> {
  override fun sourceIterator(): Iterator<JsonObject> = source.iterator()

  override fun keyOf(element: JsonObject): String = element.string("winner_athlete_id")
}
