package org.privelor.app.matside

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class AndroidLocalVenueServer : AutoCloseable {

    private fun reconcileVenueBracketsAndWorkload(
        boutsMap: MutableMap<String, JsonObject>,
        athletesMap: MutableMap<String, JsonObject>,
        nowMs: Long,
        newlyCompletedMatchId: String?,
        revertedMatchId: String?,
    ) {
        // Undo the reverted bout's downstream placements before anything is advanced again, so the
        // loop below does not re-advance from stale downstream slots.
        if (revertedMatchId != null) {
            revertVenueProvisionalDownstream(boutsMap, revertedMatchId)
        }
        // Move lifecycle 6 bouts that already have a winner to lifecycle 7 (completed),
        // filling in the loser, win type and completion time.
        for ((aid, bout) in boutsMap.entries.toList()) {
            if (bout.long("lifecycle") != 6L) continue
            if (bout.string("winner_athlete_id").isBlank()) continue
            val winner = bout.string("winner_athlete_id")
            val loser = bout.string("loser_athlete_id").ifBlank {
                if (winner == bout.string("red_athlete_id")) bout.string("green_athlete_id")
                else bout.string("red_athlete_id")
            }
            val winType = canonicalWinType(bout.string("win_type")).ifBlank { "DEC" }
            // An existing completion time is kept; nowMs fills in only when none was recorded.
            val completedMs = bout.optLong("completed_at_ms").takeIf { it > 0 } ?: nowMs
            boutsMap[aid] = bout.updated(
                "lifecycle" to JsonPrimitive(7L),
                "loser_athlete_id" to JsonPrimitive(loser),
                "win_type" to JsonPrimitive(winType),
                "clock_running" to JsonPrimitive(false),
                "completed_at_ms" to JsonPrimitive(completedMs),
            )
        }

        val boutCmp = compareBy<JsonObject> { it.optLong("round_index", 1L) }
        // Earlier rounds advance first, and match_id breaks ties so the order is the same on every
        // run; a missing round_index counts as round 1.
        val boutsSorted = boutsMap.values.sortedWith(boutCmp.thenBy { it.string("match_id") })

        for (bout in boutsSorted) {
            if (!isVenueBoutWinnerDetermined(bout)) continue
            val matchId = bout.string("match_id")
            val winnerNext = bout.string("winner_next_match_id")
            val winnerId = bout.string("winner_athlete_id")
            if (winnerNext.isNotBlank() && winnerId.isNotBlank()) {
                advanceVenueParticipantToDownstream(boutsMap, winnerNext, winnerId, matchId)
            }
            val loserNext = bout.string("loser_next_match_id")
            var loserId = bout.string("loser_athlete_id")
            // A bye has no loser to infer, so only non-bye bouts take the opposite corner as
            // loser.
            if (loserId.isBlank() && !bout.bool("is_bye") && winnerId.isNotBlank()) {
                loserId = if (winnerId == bout.string("red_athlete_id")) {
                    bout.string("green_athlete_id")
                } else {
                    bout.string("red_athlete_id")
                }
            }
            // DQ and medical-forfeit losers, and withdrawn losers, are never placed into a
            // loser-side bout.
            val skipLoser = canonicalWinType(bout.string("win_type")) in setOf("DQ", "MEDICAL_FORFEIT")
            if (loserNext.isNotBlank() && loserId.isNotBlank() && !skipLoser &&
                !isAthleteWithdrawn(athletesMap[loserId])
            ) {
                advanceVenueParticipantToDownstream(boutsMap, loserNext, loserId, matchId)
            }
        }

        val bracketIds = boutsMap.values.map { it.string("bracket_id") }.filter { it.isNotBlank() }.distinct()
        for (bid in bracketIds) {
            resolveCompletedByesForVenueBracket(boutsMap, athletesMap, bid, nowMs)
        }

        // Close out pending bouts with a withdrawn athlete, one at a time, until none remain.
        while (true) {
            val withdrawnAutoAdvance = boutsMap.values.firstOrNull { candidate ->
                if (candidate.bool("is_bye") || candidate.bool("clock_running")) return@firstOrNull false
                val lc = candidate.long("lifecycle")
                if (lc !in 2..3) return@firstOrNull false
                val red = candidate.string("red_athlete_id")
                val green = candidate.string("green_athlete_id")
                if (red.isBlank() || green.isBlank()) return@firstOrNull false
                isAthleteWithdrawn(athletesMap[red]) || isAthleteWithdrawn(athletesMap[green])
            } ?: break
            var winnerId = ""
            var loserId = ""
            var winType = "BYE"
            val red = withdrawnAutoAdvance.string("red_athlete_id")
            val green = withdrawnAutoAdvance.string("green_athlete_id")
            val redAth = athletesMap[red]
            val greenAth = athletesMap[green]
            val redWd = isAthleteWithdrawn(redAth)
            val greenWd = isAthleteWithdrawn(greenAth)
            when {
                // When both athletes are withdrawn, the bout is recorded as a bye with no winner
                // and nothing advances.
                redWd && greenWd -> { winnerId = ""; loserId = "" }
                redWd -> { winnerId = green; loserId = red; winType = "FORFEIT" }
                greenWd -> { winnerId = red; loserId = green; winType = "FORFEIT" }
            }
            val matchId = withdrawnAutoAdvance.string("match_id")
            boutsMap[matchId] = withdrawnAutoAdvance.updated(
                "is_bye" to JsonPrimitive(redWd && greenWd),
                "lifecycle" to JsonPrimitive(7L),
                "winner_athlete_id" to JsonPrimitive(winnerId),
                "loser_athlete_id" to JsonPrimitive(loserId),
                "win_type" to JsonPrimitive(winType),
                "red_score" to JsonPrimitive(0L),
                "green_score" to JsonPrimitive(0L),
                "clock_running" to JsonPrimitive(false),
                "clock_remaining_ms" to JsonPrimitive(0L),
                "completed_at_ms" to JsonPrimitive(nowMs),
            )
            val winnerNext = withdrawnAutoAdvance.string("winner_next_match_id")
            if (winnerNext.isNotBlank() && winnerId.isNotBlank()) {
                advanceVenueParticipantToDownstream(boutsMap, winnerNext, winnerId, matchId)
            }
            val loserNext = withdrawnAutoAdvance.string("loser_next_match_id")
            if (loserNext.isNotBlank() && loserId.isNotBlank() &&
                !isAthleteWithdrawn(athletesMap[loserId])
            ) {
                advanceVenueParticipantToDownstream(boutsMap, loserNext, loserId, matchId)
            }
            val bid = withdrawnAutoAdvance.string("bracket_id")
            if (bid.isNotBlank()) {
                resolveCompletedByesForVenueBracket(boutsMap, athletesMap, bid, nowMs)
            }
        }

        // Recompute each athlete's workload from completed bouts that were actually wrestled.
        val completedCountable = boutsMap.values.filter { b ->
            b.long("lifecycle") == 7L && !b.bool("is_bye") &&
                canonicalWinType(b.string("win_type")) !in setOf("FORFEIT", "MEDICAL_FORFEIT", "BYE")
        }
        val completedNewCountable = newlyCompletedMatchId?.let { mid ->
            boutsMap[mid]?.takeIf { b ->
                !b.bool("is_bye") && canonicalWinType(b.string("win_type")) !in setOf("FORFEIT", "MEDICAL_FORFEIT", "BYE")
            }
        }
        for ((aid, athlete) in athletesMap.entries.toList()) {
            val wrestled = completedCountable.count { b ->
                b.string("red_athlete_id") == aid || b.string("green_athlete_id") == aid
            }
            val baselinePd = athlete.optLong("prior_day_matches")
            // For example, 5 countable bouts with prior_day_matches of 2 gives 3 today. The result
            // is clamped at 0, and maxOf keeps a stored count from ever going down.
            val todayFromBouts = (wrestled - baselinePd).coerceAtLeast(0L)
            val todayReconciled = maxOf(athlete.optLong("matches_wrestled_today"), todayFromBouts)
            // The rest clock uses the just-completed bout's time. It is backfilled from the
            // athlete's latest countable bout only when the athlete has no timestamps at all.
            // Otherwise it stays 0 and leaves the stored values unchanged.
            val completedAtForRest = when {
                completedNewCountable != null &&
                    (completedNewCountable.string("red_athlete_id") == aid ||
                        completedNewCountable.string("green_athlete_id") == aid) ->
                    completedNewCountable.optLong("completed_at_ms").takeIf { it > 0L } ?: nowMs
                athlete.optLong("last_bout_ended_ms") == 0L &&
                    athlete.optLong("updated_at_ms") == 0L &&
                    wrestled > 0L -> {
                    completedCountable.filter { b ->
                        b.string("red_athlete_id") == aid || b.string("green_athlete_id") == aid
                    }.maxOfOrNull { it.optLong("completed_at_ms") } ?: 0L
                }
                else -> 0L
            }
            var lastBoutEnd = athlete.optLong("last_bout_ended_ms")
            if (completedAtForRest > 0L) lastBoutEnd = maxOf(lastBoutEnd, completedAtForRest)
            var updatedCand = athlete.optLong("updated_at_ms")
            if (completedAtForRest > 0L) updatedCand = maxOf(updatedCand, completedAtForRest)
            // The athlete is rewritten only when a value actually changed.
            if (todayReconciled != athlete.optLong("matches_wrestled_today") ||
                lastBoutEnd != athlete.optLong("last_bout_ended_ms") ||
                updatedCand != athlete.optLong("updated_at_ms")
            ) {
                athletesMap[aid] = athlete.updated(
                    "matches_wrestled_today" to JsonPrimitive(todayReconciled),
                    "last_bout_ended_ms" to JsonPrimitive(lastBoutEnd),
                    "updated_at_ms" to JsonPrimitive(updatedCand),
                )
            }
        }
    }

    private fun promoteVenueMatReadyBout(
        mat: Int,
        boutsMap: MutableMap<String, JsonObject>,
        athletesMap: MutableMap<String, JsonObject>,
        nowMs: Long,
    ) {
        // Only mats 1 through 20 are handled.
        if (mat !in 1..20) return
        val all = boutsMap.values.toList()
        // A mat that already has a lifecycle-4 bout gets no promotion, and its candidates keep
        // their lifecycles.
        if (all.any { it.long("assigned_mat_id") == mat.toLong() && it.long("lifecycle") == 4L }) return

        val candidates = all.filter { b ->
            b.long("assigned_mat_id") == mat.toLong() &&
                !isEffectiveByeBout(b, all) &&
                b.long("lifecycle") in 2..3 &&
                b.string("red_athlete_id").isNotBlank() &&
                b.string("green_athlete_id").isNotBlank()
        }
        if (candidates.isEmpty()) return

        val roster = all.filter { !isEffectiveByeBout(it, all) && !isVenueBoutFinishedForSchedule(it) }
        // When no unfinished non-bye bout remains, Long.MAX_VALUE lets the round gate pass for
        // every round.
        val earliestIncompleteRound = roster.minOfOrNull { it.optLong("round_index", 1L) } ?: Long.MAX_VALUE

        val cmp = compareBy<JsonObject> { it.optLong("round_index", 1L) }
        val sorted = candidates.sortedWith(cmp.thenBy { it.string("match_id") })

        fun restSatisfied(athlete: JsonObject, minRestMs: Long): Boolean {
            if (isAthleteWithdrawn(athlete)) return false
            val lastEnded = athlete.optLong("last_bout_ended_ms")
            // A zero timestamp means no recorded bout, so the athlete counts as rested.
            if (lastEnded == 0L) return true
            // An end time later than nowMs is treated as not rested rather than producing a
            // negative gap.
            if (nowMs < lastEnded) return false
            return (nowMs - lastEnded) >= minRestMs
        }

        fun bracketPhaseGatePasses(bout: JsonObject): Boolean {
            if (bout.optLong("round_index", 1L) > earliestIncompleteRound) return false
            // An official's clearance skips the rest check, but both athletes must still be known
            // and not withdrawn.
            if (bout.bool("rest_lock_cleared_by_official")) {
                val redId = bout.string("red_athlete_id")
                val grnId = bout.string("green_athlete_id")
                val redA = athletesMap[redId] ?: return false
                val grnA = athletesMap[grnId] ?: return false
                return !isAthleteWithdrawn(redA) && !isAthleteWithdrawn(grnA)
            }
            val cons = bout.bool("is_consolation")
            // Consolation and championship bouts use different minimum rest times.
            val minRest = if (cons) getRules().minRestConsolationMs else getRules().minRestChampionshipMs
            val redId = bout.string("red_athlete_id")
            val grnId = bout.string("green_athlete_id")
            val redA = athletesMap[redId] ?: return false
            val grnA = athletesMap[grnId] ?: return false
            return !isAthleteWithdrawn(redA) && !isAthleteWithdrawn(grnA) &&
                restSatisfied(redA, minRest) &&
                restSatisfied(grnA, minRest)
        }

        val toActivate = sorted.firstOrNull { candidate ->
            if (bracketPhaseGatePasses(candidate)) {
                bracketPhaseGatePasses(candidate)
            } else {
                false
            }
        }

        // This leaves at most one candidate per mat at lifecycle 3, the first that passes the gate
        // in round-then-id order. Every other candidate is set back to 2, and only bouts whose
        // lifecycle differs are rewritten.
        for (b in sorted) {
            val desired = if (b == toActivate) 3L else 2L
            if (b.long("lifecycle") == desired) continue
            val mid = b.string("match_id")
            boutsMap[mid] = b.updated("lifecycle" to JsonPrimitive(desired))
        }
    }

}
