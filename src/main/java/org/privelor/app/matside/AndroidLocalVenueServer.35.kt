package org.privelor.app.matside

import kotlinx.serialization.json.JsonObject
import org.privelor.core.rules.MatBoutAssignment

class AndroidLocalVenueServer : AutoCloseable {

    companion object {

        fun isEffectiveByeBout(bout: JsonObject, bouts: List<JsonObject>): Boolean {
            if (bout.bool("is_bye")) return true
            val matchId = bout.optString("match_id")
            // Without a match id or bout list no feeder can be found, so only the explicit flag
            // counts.
            if (matchId.isBlank() || bouts.isEmpty()) return false
            val bothAthletesEmpty = bout.optString("red_athlete_id").isBlank() && bout.optString("green_athlete_id").isBlank()
            // A bout with any athlete already placed is never treated as an implied bye.
            if (!bothAthletesEmpty) return false
            val feeders = bouts.filter { it.optString("winner_next_match_id") == matchId || it.optString("loser_next_match_id") == matchId }
            // Counts as a bye only when a bye feeder sends its loser here (so no one arrives that
            // way) and at most one real bout feeds this one.
            return feeders.any { it.bool("is_bye") && it.optString("loser_next_match_id") == matchId } && feeders.count { !it.bool("is_bye") } <= 1
        }

        fun resolveBoutSlotAthleteLabel(
            bout: JsonObject,
            isRed: Boolean,
            athletesById: Map<String, JsonObject>,
            allBouts: List<JsonObject>,
        ): Pair<String, String> {
            val id = bout.optString(if (isRed) "red_athlete_id" else "green_athlete_id")
            if (id.isNotBlank()) {
                val athlete = athletesById[id]
                val label = athleteDisplayName(athlete, id)
                val teamName = athlete?.optString("team_name")
                return label to (teamName ?: "")
            }
            val matchId = bout.optString("match_id")
            if (matchId.isNotBlank() && allBouts.isNotEmpty()) {
                val feeders = allBouts.filter { it.optString("winner_next_match_id") == matchId || it.optString("loser_next_match_id") == matchId }
                    .sortedBy { it.optLong("bout_number") }
                // Feeders are ordered by bout number: red takes the first feeder and green the
                // second.
                val feederAt = feeders.getOrNull(if (isRed) 0 else 1)
                val realFeeders = feeders.filter { !it.bool("is_bye") }
                val hasByeFeeder = feeders.any { it.bool("is_bye") && it.optString("loser_next_match_id") == matchId }
                // One real feeder plus a bye feeder that sends its loser here means green is never
                // filled, while red waits on the real bout.
                if (hasByeFeeder && realFeeders.size == 1 && !isRed) return "BYE" to ""
                if (feederAt != null && feederAt.bool("is_bye")) {
                    if (feederAt.optString("winner_next_match_id") == matchId) {
                        // The athlete holding the bye advances straight into this slot.
                        val byeAthleteId = feederAt.optString("red_athlete_id").ifBlank { feederAt.optString("green_athlete_id") }
                        val byeAthlete = athletesById[byeAthleteId]
                        // If the bye athlete is unknown, this falls through to the feeder-based
                        // label.
                        if (byeAthlete != null) return athleteDisplayName(byeAthlete, byeAthleteId) to byeAthlete.optString("team_name")
                    } else if (!isRed || realFeeders.isEmpty()) {
                        return "BYE" to ""
                    }
                }
                // A bye in this slot's position is skipped and the real feeder at the same index
                // is used instead.
                val effectiveFeeder = when {
                    hasByeFeeder && realFeeders.size == 1 && isRed -> realFeeders[0]
                    feederAt == null || feederAt.bool("is_bye") -> realFeeders.getOrNull(if (isRed) 0 else 1)
                    else -> feederAt
                }
                // When the chosen feeder is itself an implied bye, naming moves one round back to
                // what feeds that bout.
                val updatedMatchId = if (effectiveFeeder != null && isEffectiveByeBout(effectiveFeeder, allBouts)) effectiveFeeder.optString("match_id") else matchId
                // When the feeder is itself only a bye, label the slot by the real bout that feeds it.
                val resolvedFeeder = if (effectiveFeeder != null && updatedMatchId != matchId) {
                    allBouts.firstOrNull { !it.bool("is_bye") && (it.optString("winner_next_match_id") == updatedMatchId || it.optString("loser_next_match_id") == updatedMatchId) } ?: effectiveFeeder
                } else effectiveFeeder
                if (resolvedFeeder != null) {
                    // Bout number 0 or less falls back to the match id, so bout 12 shows as "12".
                    val shortNum = resolvedFeeder.optLong("bout_number").takeIf { it > 0 }?.toString() ?: resolvedFeeder.optString("match_id")
                    // W# or L# follows whichever route of the feeder leads to the bout being
                    // labelled.
                    val prefix = if (resolvedFeeder.optString("winner_next_match_id") == updatedMatchId) "W#" else "L#"
                    var redName = athletesById[resolvedFeeder.optString("red_athlete_id")]?.let { athleteDisplayName(it, "") }.orEmpty()
                    var greenName = athletesById[resolvedFeeder.optString("green_athlete_id")]?.let { athleteDisplayName(it, "") }.orEmpty()
                    // Empty feeder corners are filled from the bouts that feed the feeder.
                    if (redName.isBlank() || greenName.isBlank()) {
                        val childMatchId = resolvedFeeder.optString("match_id")
                        val childBouts = allBouts.filter { !it.bool("is_bye") && (it.optString("winner_next_match_id") == childMatchId || it.optString("loser_next_match_id") == childMatchId) }
                            .sortedBy { it.optLong("bout_number") }
                        if (redName.isBlank()) {
                            childBouts.getOrNull(0)?.let { c -> redName = firstKnownAthleteName(athletesById, allBouts, c, true) }
                        }
                        if (greenName.isBlank()) {
                            (childBouts.getOrNull(1) ?: childBouts.getOrNull(0))?.let { c ->
                                val candidate = firstKnownAthleteName(athletesById, allBouts, c, childBouts.size < 2)
                                greenName = if (candidate != redName) candidate else firstKnownAthleteName(athletesById, allBouts, c, false)
                            }
                        }
                    }
                    val label = when {
                        // For example "W#12 (Ann / Bea)", or "W#12 (Ann)" when only one name is
                        // known.
                        redName.isNotBlank() && greenName.isNotBlank() -> "$prefix$shortNum ($redName / $greenName)"
                        redName.isNotBlank() || greenName.isNotBlank() -> "$prefix$shortNum (${redName.ifBlank { greenName }})"
                        else -> "$prefix$shortNum"
                    }
                    return label to ""
                }
            }
            // No athlete and no usable feeder leaves the slot as "TBD".
            return "TBD" to ""
        }

        // Walks back through feeder bouts (at most four levels) until an athlete name is known.
        private fun firstKnownAthleteName(
            athletesById: Map<String, JsonObject>,
            allBouts: List<JsonObject>,
            bout: JsonObject,
            preferRed: Boolean,
            depth: Int = 0,
        ): String {
            val redName = athletesById[bout.optString("red_athlete_id")]?.let { athleteDisplayName(it, "") }.orEmpty()
            val greenName = athletesById[bout.optString("green_athlete_id")]?.let { athleteDisplayName(it, "") }.orEmpty()
            val direct = when {
                preferRed && redName.isNotBlank() -> redName
                !preferRed && greenName.isNotBlank() -> greenName
                redName.isNotBlank() -> redName
                greenName.isNotBlank() -> greenName
                else -> ""
            }
            if (direct.isNotBlank()) return direct
            // The depth cap also ends the search if feeder links loop back on themselves.
            if (depth >= 4) return ""
            val matchId = bout.optString("match_id")
            if (matchId.isBlank()) return ""
            val feeders = allBouts.filter {
                !it.bool("is_bye") && (it.optString("winner_next_match_id") == matchId || it.optString("loser_next_match_id") == matchId)
            }.sortedBy { it.optLong("bout_number") }
            if (feeders.isEmpty()) return ""
            // Red follows the lowest-numbered feeder and green the highest; the others are then
            // tried with the opposite corner preferred.
            val preferred = if (preferRed) feeders.first() else feeders.last()
            val preferredName = firstKnownAthleteName(athletesById, allBouts, preferred, preferRed, depth + 1)
            if (preferredName.isNotBlank()) return preferredName
            feeders.forEach { feeder ->
                val name = firstKnownAthleteName(athletesById, allBouts, feeder, !preferRed, depth + 1)
                if (name.isNotBlank()) return name
            }
            return ""
        }

        fun formatBoutSummary(
            prefix: String,
            bout: JsonObject,
            athletesById: Map<String, JsonObject>,
            allBouts: List<JsonObject> = emptyList(),
        ): String {
            val boutNumber = bout.optLong("bout_number").takeIf { it > 0 }?.toString() ?: bout.optString("match_id")
            val weightClass = boutWeightClassLabel(bout)
            // Only the label is used here; the team name is dropped.
            val (redName) = resolveBoutSlotAthleteLabel(bout, true, athletesById, allBouts)
            val (greenName) = resolveBoutSlotAthleteLabel(bout, false, athletesById, allBouts)
            return "$prefix: #$boutNumber · $weightClass ($redName vs. $greenName)"
        }

        fun toMatBoutAssignment(
            bout: JsonObject,
            athletesById: Map<String, JsonObject>,
            allBouts: List<JsonObject> = emptyList(),
        ): MatBoutAssignment {
            val matchId = bout.optString("match_id")
            val boutNumber = bout.optLong("bout_number").takeIf { it > 0 }?.toString() ?: matchId
            val weightClass = boutWeightClassLabel(bout)
            val (redName, redTeam) = resolveBoutSlotAthleteLabel(bout, true, athletesById, allBouts)
            val (greenName, greenTeam) = resolveBoutSlotAthleteLabel(bout, false, athletesById, allBouts)
            return MatBoutAssignment(
                boutNumber,
                weightClass,
                redName,
                redTeam,
                greenName,
                greenTeam,
                matchId,
            )
        }
    }
}
