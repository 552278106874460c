package org.privelor.app.matside

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class AndroidLocalVenueServer : AutoCloseable {

  // All point totals are kept in half points.
  private data class TeamAcc(val teamId: String, val teamName: String) {
    val totalHalf: Long
      get() = advHalf + placeHalf + bonusHalf
    var advHalf = 0L      // advancement points
    var placeHalf = 0L    // placement points
    var bonusHalf = 0L    // bonus points
    var falls = 0L
    var tfs = 0L
    var mds = 0L
    var champs = 0L       // first-place finishes
  }

  // Builds the team standings for a venue from its athletes and bouts, as a JSON array.
  private fun computeVenueTeamStandings(athletes: List<JsonObject>, bouts: List<JsonObject>): JsonArray {
    // Placement points for places 1..8, in half points.
    val pts8 = longArrayOf(32, 24, 18, 14, 10, 6, 4, 2)
    fun awardPlacement(xById: Map<String, JsonObject>, accs: Map<String, TeamAcc>, pts8: LongArray, aId: String, pr: Int) {
      if (aId.isBlank() || pr !in 1..8) return
      val a = xById[aId] ?: return
      val acc = accs[string(a, "team_id")] ?: return
      // In whole points this is 16, 12, 9, 7, 5, 3, 2, 1.
      acc.placeHalf += pts8[pr - 1]
      if (pr == 1) acc.champs += 1L
    }
    // Half points back to points: whole numbers stay integral.
    fun ptsJson(x: Long): JsonPrimitive = if (x % 2L == 0L) JsonPrimitive(x / 2L) else JsonPrimitive(x / 2.0)

    // For a duplicate athlete_id, the last athlete wins.
    val xById = athletes.associateBy { string(it, "athlete_id") }
    val accs = LinkedHashMap<String, TeamAcc>()
    for (a in athletes) {
      val tid = string(a, "team_id")
      if (tid.isBlank()) continue
      if (!accs.containsKey(tid)) {
        // The first athlete seen sets the team name.
        accs[tid] = TeamAcc(tid, string(a, "team_name").ifBlank { tid })
      }
    }
    val boutsByBracket = LinkedHashMap<String, MutableList<JsonObject>>()
    for (b in bouts) {
      // Bouts without a bracket_id are grouped by division and weight class, so "jv" and "106"
      // give "JV:106". A blank division counts as VARSITY, which keeps those bouts in one group.
      val bid = string(b, "bracket_id").ifBlank {
        "${string(b, "division_id").ifBlank { "VARSITY" }.uppercase(java.util.Locale.ROOT)}:${string(b, "weight_class_id")}"
      }
      boutsByBracket.getOrPut(bid) { mutableListOf() }.add(b)
      if (isVenueBoutWinnerDetermined(b) && string(b, "winner_athlete_id").isNotBlank()) {
        val winner = xById[string(b, "winner_athlete_id")] ?: continue
        val wtid = string(winner, "team_id")
        val acc = accs[wtid] ?: continue
        val isBye = bool(b, "is_bye")
        // Byes earn neither advancement nor bonus. A consolation win earns 1 point and a
        // championship win 2. Bonus is 2 for a fall or similar, 1.5 for a TF and 1 for an MD.
        if (!isBye) {
          acc.advHalf += if (bool(b, "is_consolation")) 2L else 4L
          when (canonicalWinType(string(b, "win_type"))) {
            "FALL", "MEDICAL_FORFEIT", "FORFEIT", "INJURY_DEFAULT", "DQ" -> { acc.bonusHalf += 4L; acc.falls += 1L }
            "TF" -> { acc.bonusHalf += 3L; acc.tfs += 1L }
            "MD" -> { acc.bonusHalf += 2L; acc.mds += 1L }
          }
        }
      }
    }
    for ((_, bs) in boutsByBracket) {
      val bFormat = bs.firstOrNull()?.let { string(it, "format") } ?: ""
      when (bFormat) {
        "ROUND_ROBIN_POOL" -> {
          val contenders = bs.filter { !bool(it, "is_bye") }
          if (contenders.isEmpty()) {
            // A pool made up only of byes gives its bye winner first place.
            bs.firstOrNull { bool(it, "is_bye") && string(it, "winner_athlete_id").isNotBlank() }?.let { bye ->
              awardPlacement(xById, accs, pts8, string(bye, "winner_athlete_id"), pr = 1)
            }
          } else if (contenders.all { isVenueBoutWinnerDetermined(it) }) {
            val first = contenders.first()
            val wid = string(first, "weight_class_id")
            val divId = string(first, "division_id").ifBlank { "VARSITY" }
            val standings = computeVenueBracketPoolStandings(athletes, bs, wid, divId)
            for ((i, st) in standings.take(8).withIndex()) {
              val sid = string(st.first, "athlete_id")
              val hasWrestledBout = contenders.any { b2 ->
                (string(b2, "red_athlete_id") == sid || string(b2, "green_athlete_id") == sid) &&
                canonicalWinType(string(b2, "win_type")) !in setOf("FORFEIT", "MEDICAL_FORFEIT", "BYE")
              }
              // A listed athlete scores only with a positive second value or a bout not settled by
              // forfeit or bye.
              if (st.second > 0 || hasWrestledBout)
                awardPlacement(xById, accs, pts8, sid, pr = i + 1)
            }
          }
        }
        "BEST_OF_THREE" -> {
          val decided = bs.filter { !bool(it, "is_bye") && isVenueBoutWinnerDetermined(it) }
          val wins = decided.groupingBy { string(it, "winner_athlete_id") }.eachCount()
          val declaredChampion = wins.entries.find { it.value >= 2 }
          // With no two-win athlete, a champion is named only once every non-bye bout is decided.
          // On a tie in wins, maxByOrNull keeps the first entry.
          val inProgressChampion = if (declaredChampion == null && bs.none { !bool(it, "is_bye") && !isVenueBoutWinnerDetermined(it) })
            wins.entries.maxByOrNull { it.value } else null
          val champ = declaredChampion ?: inProgressChampion
          if (champ != null && champ.key.isNotBlank()) {
            awardPlacement(xById, accs, pts8, champ.key, pr = 1)
            val allAthleteIds = bs.flatMap { listOf(string(it, "red_athlete_id"), string(it, "green_athlete_id")) }
            // The runner-up is the first other athlete found in bout order, checking red before
            // green.
            val runnerUpId = allAthleteIds.firstOrNull { it.isNotBlank() && it != champ.key } ?: ""
            if (runnerUpId.isNotBlank() && !isAthleteWithdrawn(xById[runnerUpId])) awardPlacement(xById, accs, pts8, runnerUpId, pr = 2)
          }
        }
        else -> {
          // Other formats: places come from is_placement_bout / placement_rank
          val placements = mutableMapOf<Int, String>()
          for (b in bs.filter { isVenueBoutWinnerDetermined(it) && bool(it, "is_placement_bout") && !bool(it, "is_true_second_challenge") }) {
            var pr = long_(b, "placement_rank").toInt()
            if (pr !in 1..8) continue
            val wId = string(b, "winner_athlete_id")
            val lId = string(b, "loser_athlete_id")
            // The winner takes placement_rank and the loser takes the next place. A rank-3 bout
            // gives 3rd and 4th. A later bout for the same place replaces an earlier one.
            if (wId.isNotBlank()) placements[pr] = wId
            if (lId.isNotBlank() && pr + 1 <= 8 && !isAthleteWithdrawn(xById[lId])) placements[pr + 1] = lId
          }
          // This runs after the placement bouts so that its result overwrites places 2 and 3.
          for (b in bs.filter { isVenueBoutWinnerDetermined(it) && bool(it, "is_true_second_challenge") }) {
            val wId = string(b, "winner_athlete_id")
            val lId = string(b, "loser_athlete_id")
            if (wId.isNotBlank()) placements[2] = wId
            if (lId.isNotBlank() && !isAthleteWithdrawn(xById[lId])) placements[3] = lId
          }
          val placed = mutableSetOf<String>()
          // Places are visited in ascending order, so an athlete listed at more than one place
          // scores only the best of them.
          for ((pr, aId) in placements.entries.sortedBy { it.key }) {
            if (placed.add(aId)) awardPlacement(xById, accs, pts8, aId, pr)
          }
        }
      }
    }
    // The sort is stable, so teams equal on every key keep the order their athletes were first
    // seen.
    val sorted = accs.values.sortedWith(
      compareByDescending<TeamAcc> { it.totalHalf }
        .thenByDescending { it.advHalf }
        .thenByDescending { it.placeHalf }
        .thenByDescending { it.bonusHalf }
        .thenByDescending { it.falls }
        .thenBy { it.teamName.lowercase() }
    )
    return JsonArray(sorted.mapIndexed { i, a ->
      obj(
        "rank" to (i + 1),
        "team_id" to a.teamId,
        "team_name" to a.teamName,
        "total_points" to ptsJson(a.totalHalf),
        "advancement_points" to ptsJson(a.advHalf),
        "placement_points" to ptsJson(a.placeHalf),
        "bonus_points" to ptsJson(a.bonusHalf),
        "falls_forfeits_dq" to a.falls,
        "tech_falls" to a.tfs,
        "major_decisions" to a.mds,
        "first_place_winners" to a.champs
      )
    })
  }

}
