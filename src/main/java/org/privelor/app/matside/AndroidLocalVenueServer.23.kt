package org.privelor.app.matside

import kotlinx.serialization.json.JsonObject

class AndroidLocalVenueServer : AutoCloseable {

    // Ranks the athletes of one weight class (and division) in a pool by their decided bouts;
    // a two-way tie on wins and losses is settled by head-to-head results.
    private fun computeVenueBracketPoolStandings(
        athletes: List<JsonObject>,
        bouts: List<JsonObject>,
        weightClassId: String,
        divisionId: String,
    ): List<Pair<JsonObject, Int>> {
        val divN = divisionId.trim().uppercase()

        val poolBouts = bouts.filter {
            it.string("weight_class_id") == weightClassId &&
                (divN.isEmpty() || divN == "ALL" || it.string("division_id").ifBlank { "VARSITY" }.uppercase() == divN)
        }
        val athleteIdsInBouts = poolBouts.flatMap { listOf(it.string("red_athlete_id"), it.string("green_athlete_id")) }.filter { it.isNotBlank() }.toSet()

        val poolAthletes = athletes.filter { a ->
            a.string("weight_class_id") == weightClassId &&
                (divN.isEmpty() || divN == "ALL" || a.string("division_id").ifBlank { "VARSITY" }.uppercase() == divN) &&
                (optLong(a, "check_in_stage") == 5L || a.string("athlete_id") in athleteIdsInBouts)
        }

        data class PoolAcc(
            val athlete: JsonObject,
            var wins: Int = 0,
            var losses: Int = 0,
            var bonusHalf: Int = 0,
            var falls: Int = 0,
            var tfs: Int = 0,
            var mds: Int = 0,
            var ptsScored: Long = 0L,
            var ptsAllowed: Long = 0L,
        )

        // Unseeded or non-positive seeds sort last.
        fun effectiveSeed(a: PoolAcc): Long {
            val slot = optLong(a.athlete, "seed_rank", 9999L)
            return if (slot > 0L) slot else 9999L
        }

        // A duplicate athlete_id keeps only the last record.
        val acc = linkedMapOf<String, PoolAcc>()
        poolAthletes.forEach { a -> acc[a.string("athlete_id")] = PoolAcc(a) }
        val h2h = mutableMapOf<String, Int>()

        poolBouts.forEach { b ->
            if (isVenueBoutWinnerDetermined(b) && !b.bool("is_bye")) {
                val winId = b.string("winner_athlete_id")
                val loseId = b.string("loser_athlete_id")
                // A winner id that isn't the red id is scored with the green side's points.
                val winnerIsRed = winId == b.string("red_athlete_id")
                val winScore = optLong(b, if (winnerIsRed) "red_score" else "green_score")
                val loseScore = optLong(b, if (winnerIsRed) "green_score" else "red_score")
                val wt = canonicalWinType(b.string("win_type"))
                acc[winId]?.let {
                    it.wins++
                    it.ptsScored += winScore
                    it.ptsAllowed += loseScore
                    // bonusHalf weights: fall, forfeit, DQ or injury default 4, TF 3, MD 2, other
                    // win types 0. For example, two falls and one MD give 10.
                    when (wt) {
                        "FALL", "FORFEIT", "MEDICAL_FORFEIT" -> { it.falls++; it.bonusHalf += 4 }
                        "TF" -> { it.tfs++; it.bonusHalf += 3 }
                        "MD" -> { it.mds++; it.bonusHalf += 2 }
                        "DQ", "INJURY_DEFAULT" -> { it.falls++; it.bonusHalf += 4 }
                    }
                }
                acc[loseId]?.let {
                    it.losses++
                    it.ptsScored += loseScore
                    it.ptsAllowed += winScore
                }
                // Head-to-head is recorded even when either athlete is outside the pool.
                if (winId.isNotBlank() && loseId.isNotBlank()) {
                    val key = "$winId:$loseId"
                    h2h[key] = (h2h[key] ?: 0) + 1
                }
            }
        }

        val list = acc.values.sortedWith(
            Comparator { x, y ->
                val xId = x.athlete.string("athlete_id")
                val yId = y.athlete.string("athlete_id")
                when {
                    y.wins != x.wins -> y.wins - x.wins
                    x.losses != y.losses -> x.losses - y.losses
                    y.bonusHalf != x.bonusHalf -> y.bonusHalf - x.bonusHalf
                    y.falls != x.falls -> y.falls - x.falls
                    y.tfs != x.tfs -> y.tfs - x.tfs
                    y.mds != x.mds -> y.mds - x.mds
                    else -> {
                        val xTd = x.ptsScored - x.ptsAllowed
                        val yTd = y.ptsScored - y.ptsAllowed
                        when {
                            // Long compareTo avoids the overflow that subtraction could hit on
                            // point totals.
                            yTd != xTd -> yTd.compareTo(xTd)
                            y.ptsScored != x.ptsScored -> y.ptsScored.compareTo(x.ptsScored)
                            effectiveSeed(x) != effectiveSeed(y) ->
                                effectiveSeed(x).compareTo(effectiveSeed(y))
                            else -> xId.compareTo(yId)
                        }
                    }
                }
            },
        ).toMutableList()

        var i = 0
        while (i < list.size) {
            var j = i + 1
            while (j < list.size && list[j].wins == list[i].wins && list[j].losses == list[i].losses) {
                j++
            }
            // Only an exact two-way tie on wins and losses is settled head-to-head, and the pair
            // swaps only when the lower one won more of their meetings. Groups of three or more
            // keep the comparator order.
            if (j - i == 2) {
                val aId = list[i].athlete.string("athlete_id")
                val cId = list[i + 1].athlete.string("athlete_id")
                val aBeatC = h2h["$aId:$cId"] ?: 0
                val cBeatA = h2h["$cId:$aId"] ?: 0
                if (cBeatA > aBeatC) {
                    val tmp = list[i]
                    list[i] = list[i + 1]
                    list[i + 1] = tmp
                }
            }
            i = j
        }
        return list.map { it.athlete to it.wins }
    }

}
