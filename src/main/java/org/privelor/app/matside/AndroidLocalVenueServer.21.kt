package org.privelor.app.matside

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class AndroidLocalVenueServer : AutoCloseable {

    private fun reconcileBestOfThreeVenueBracket(
        boutsMap: MutableMap<String, JsonObject>,
        bracketId: String,
        nowMs: Long,
    ) {
        if (bracketId.isBlank()) return
        val series = boutsMap.values
            .filter {
                it.string("bracket_id") == bracketId &&
                    it.string("format") == "BEST_OF_THREE"
            }
            .sortedBy { it.long_("period_number") }
        // Fewer than three periods means nothing is touched. Periods are ordered by period_number,
        // and only the first three are read, so any further bouts with this bracket_id are
        // ignored.
        if (series.size < 3) return

        val g1 = series[0]
        val g2 = series[1]
        val g3 = series[2]
        val red = g1.string("red_athlete_id")
        val green = g1.string("green_athlete_id")
        // Corners always come from period 1. If either athlete is still blank, periods 2 and 3 are
        // left exactly as stored.
        if (red.isBlank() || green.isBlank()) return

        // Period 2 swaps Red/Green of Period 1; Period 3 keeps Period 1's corners.
        var normalizedG2 = g2.updated("red_athlete_id" to JsonPrimitive(green), "green_athlete_id" to JsonPrimitive(red))
        var normalizedG3 = g3.updated("red_athlete_id" to JsonPrimitive(red), "green_athlete_id" to JsonPrimitive(green))

        // While period 1 is undecided, a period 2 at lifecycle 2 is pushed back to 1. Period 3 is
        // reset to an open rank-1 placement bout with its result cleared, which undoes any bye
        // written by an earlier 2-0 pass.
        if (!isVenueBoutWinnerDetermined(g1)) {
            // Period 1 undecided: reset the later periods.
            if (normalizedG2.long_("lifecycle") == 2L) {
                normalizedG2 = normalizedG2.updated("lifecycle" to JsonPrimitive(1L))
            }
            normalizedG2 = normalizedG2.updated("is_placement_bout" to JsonPrimitive(false), "placement_rank" to JsonPrimitive(0L))
            normalizedG3 = normalizedG3.updated(
                "is_bye" to JsonPrimitive(false),
                "lifecycle" to JsonPrimitive(1L),
                "is_placement_bout" to JsonPrimitive(true),
                "placement_rank" to JsonPrimitive(1L),
                "winner_athlete_id" to JsonPrimitive(""),
                "loser_athlete_id" to JsonPrimitive(""),
                "win_type" to JsonPrimitive(""),
                "completed_at_ms" to JsonPrimitive(0L),
            )
            boutsMap[normalizedG2.string("match_id")] = normalizedG2
            boutsMap[normalizedG3.string("match_id")] = normalizedG3
            return
        }

        // Period 1 is decided but period 2 is not. Period 2 moves from lifecycle 1 to 2, and other
        // lifecycle values are kept. Period 3 gets the same reset as above.
        if (!isVenueBoutWinnerDetermined(normalizedG2)) {
            if (normalizedG2.long_("lifecycle") == 1L) {
                normalizedG2 = normalizedG2.updated("lifecycle" to JsonPrimitive(2L))
            }
            normalizedG2 = normalizedG2.updated("is_placement_bout" to JsonPrimitive(false), "placement_rank" to JsonPrimitive(0L))
            normalizedG3 = normalizedG3.updated(
                "is_bye" to JsonPrimitive(false),
                "lifecycle" to JsonPrimitive(1L),
                "is_placement_bout" to JsonPrimitive(true),
                "placement_rank" to JsonPrimitive(1L),
                "winner_athlete_id" to JsonPrimitive(""),
                "loser_athlete_id" to JsonPrimitive(""),
                "win_type" to JsonPrimitive(""),
                "completed_at_ms" to JsonPrimitive(0L),
            )
            boutsMap[normalizedG2.string("match_id")] = normalizedG2
            boutsMap[normalizedG3.string("match_id")] = normalizedG3
            return
        }

        // Same winner in periods 1 and 2 makes the series 2-0. The placement flag moves to period
        // 2, and period 3 becomes a bye copying period 2's winner and loser.
        if (g1.string("winner_athlete_id") == normalizedG2.string("winner_athlete_id")) {
            val placementDetermined = normalizedG2.string("winner_athlete_id").isNotBlank()
            normalizedG2 = normalizedG2.updated(
                "is_placement_bout" to JsonPrimitive(placementDetermined),
                "placement_rank" to JsonPrimitive(if (placementDetermined) 1L else 0L),
            )
            normalizedG3 = normalizedG3.updated(
                "is_placement_bout" to JsonPrimitive(false),
                "placement_rank" to JsonPrimitive(0L),
                "is_bye" to JsonPrimitive(true),
                "lifecycle" to JsonPrimitive(7L),
                "winner_athlete_id" to JsonPrimitive(normalizedG2.string("winner_athlete_id")),
                "loser_athlete_id" to JsonPrimitive(normalizedG2.string("loser_athlete_id")),
                "win_type" to JsonPrimitive("BYE"),
                "completed_at_ms" to JsonPrimitive(
                    normalizedG2.optLong("completed_at_ms").takeIf { it > 0L } ?: nowMs,
                ),
            )
        } else {
            normalizedG2 = normalizedG2.updated("is_placement_bout" to JsonPrimitive(false), "placement_rank" to JsonPrimitive(0L))
            normalizedG3 = normalizedG3.updated("is_placement_bout" to JsonPrimitive(true), "placement_rank" to JsonPrimitive(1L))
            // The series is split 1-1. `&&` binds tighter than `||`, so period 3 reopens at
            // lifecycle 2 when it is a bye that already holds a winner, or when it is still at
            // lifecycle 1.
            if (normalizedG3.bool("is_bye") && normalizedG3.string("winner_athlete_id").isNotBlank() || normalizedG3.long_("lifecycle") == 1L) {
                normalizedG3 = normalizedG3.updated(
                    "is_bye" to JsonPrimitive(false),
                    "lifecycle" to JsonPrimitive(2L),
                    "winner_athlete_id" to JsonPrimitive(""),
                    "loser_athlete_id" to JsonPrimitive(""),
                    "win_type" to JsonPrimitive(""),
                    "completed_at_ms" to JsonPrimitive(0L),
                )
            }
        }

        boutsMap[normalizedG2.string("match_id")] = normalizedG2
        boutsMap[normalizedG3.string("match_id")] = normalizedG3
    }

    private fun resolveCompletedByesForVenueBracket(
        boutsMap: MutableMap<String, JsonObject>,
        athletesMap: Map<String, JsonObject>,
        bracketId: String,
        nowMs: Long,
    ) {
        if (bracketId.isBlank()) return

        // Best-of-three series are reconciled once, up front. The loop below skips them.
        reconcileBestOfThreeVenueBracket(boutsMap, bracketId, nowMs)

        // This repeats until a whole pass changes nothing, because a bye or advance can make a
        // later bout ready. Each pass reads a fresh list, so edits made in one pass are only seen
        // in the next. Every shown write moves a bout out of the state its check looks for, such
        // as lifecycle 1 or a challenge below 4.
        var advanced: Boolean
        do {
            advanced = false
            val bouts = boutsMap.values.filter { it.string("bracket_id") == bracketId }
            for (bout in bouts) {
                if (bout.string("format") == "BEST_OF_THREE") continue
                val matchId = bout.string("match_id")

                // If a true 2nd-chance bout references a prior matchup that was already decided
                // normally, prune the challenge and promote its reserve slot as a bye.
                if (bout.bool("is_true_second_challenge") &&
                    bout.long_("lifecycle") < 4L &&
                    bout.string("red_athlete_id").isNotBlank() &&
                    bout.string("green_athlete_id").isNotBlank()
                ) {
                    val red = bout.string("red_athlete_id")
                    val green = bout.string("green_athlete_id")
                    val previousMeeting = bouts.firstOrNull {
                        !it.bool("is_true_second_challenge") &&
                            !it.bool("is_bye") &&
                            isVenueBoutWinnerDetermined(it) &&
                            ((it.string("red_athlete_id") == red && it.string("green_athlete_id") == green) ||
                                (it.string("red_athlete_id") == green && it.string("green_athlete_id") == red))
                    }
                    if (previousMeeting != null) {
                        val placementBout = bouts.firstOrNull {
                            !it.bool("is_true_second_challenge") &&
                                it.bool("is_placement_bout") &&
                                it.long_("placement_rank") == 1L
                        }
                        // The reserve athlete is the loser of the rank-1 placement bout, falling
                        // back to red when there is none or it is blank. The other athlete takes
                        // the green slot, and the reserve is recorded as winner by DEC.
                        val reserveAthleteId = placementBout?.string("loser_athlete_id").orEmpty().ifBlank { red }
                        val byeAthleteId = if (reserveAthleteId == red) green else red
                        boutsMap[matchId] = bout.updated(
                            "red_athlete_id" to JsonPrimitive(reserveAthleteId),
                            "green_athlete_id" to JsonPrimitive(byeAthleteId),
                            "is_bye" to JsonPrimitive(true),
                            "lifecycle" to JsonPrimitive(7L),
                            "winner_athlete_id" to JsonPrimitive(reserveAthleteId),
                            "loser_athlete_id" to JsonPrimitive(byeAthleteId),
                            "win_type" to JsonPrimitive("DEC"),
                            "completed_at_ms" to JsonPrimitive(nowMs),
                        )
                        advanced = true
                        continue
                    }
                }

                if (bout.long_("lifecycle") != 1L) continue
                val parentMatches = bouts.filter {
                    it.string("winner_next_match_id") == matchId || it.string("loser_next_match_id") == matchId
                }
                // Wait until every feeding bout has a decided winner.
                if (parentMatches.isEmpty() || parentMatches.any { !isVenueBoutWinnerDetermined(it) }) {
                    continue
                }
                val red = bout.string("red_athlete_id")
                val green = bout.string("green_athlete_id")

                when {
                    red.isNotBlank() && green.isNotBlank() -> {
                        boutsMap[matchId] = bout.updated("lifecycle" to JsonPrimitive(2L))
                        advanced = true
                    }
                    // With both corners empty, the bye has no winner and nothing is sent
                    // downstream.
                    red.isBlank() && green.isBlank() -> {
                        boutsMap[matchId] = bout.updated(
                            "is_bye" to JsonPrimitive(true),
                            "lifecycle" to JsonPrimitive(7L),
                            "winner_athlete_id" to JsonPrimitive(""),
                            "loser_athlete_id" to JsonPrimitive(""),
                            "win_type" to JsonPrimitive("BYE"),
                            "completed_at_ms" to JsonPrimitive(nowMs),
                        )
                        advanced = true
                    }
                    else -> {
                        val singleAthlete = red.ifBlank { green }
                        // If the lone athlete is withdrawn, the bye is recorded with an empty
                        // winner and no downstream advance happens.
                        val byeAthleteId = if (isAthleteWithdrawn(athletesMap[singleAthlete])) "" else singleAthlete
                        boutsMap[matchId] = bout.updated(
                            "red_athlete_id" to JsonPrimitive(byeAthleteId),
                            "green_athlete_id" to JsonPrimitive(""),
                            "is_bye" to JsonPrimitive(true),
                            "lifecycle" to JsonPrimitive(7L),
                            "winner_athlete_id" to JsonPrimitive(byeAthleteId),
                            "loser_athlete_id" to JsonPrimitive(""),
                            "win_type" to JsonPrimitive("BYE"),
                            "completed_at_ms" to JsonPrimitive(nowMs),
                        )
                        val downstream = bout.string("winner_next_match_id").takeIf { it.isNotBlank() }
                        // Only the winner path is followed. loser_next_match_id is not fed from a
                        // bye.
                        if (downstream != null && byeAthleteId.isNotBlank()) {
                            advanceVenueParticipantToDownstream(boutsMap, downstream, byeAthleteId, matchId)
                        }
                        advanced = true
                    }
                }
            }
        } while (advanced)
    }

}
