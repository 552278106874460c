package org.privelor.app.matside

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.SignedEvent
import org.privelor.core.rules.BoutLifecycleStatus
import org.privelor.core.rules.NfhsMatchEngine
import org.privelor.core.rules.PublicScoreboardViewModel
import org.privelor.core.rules.WrestlerCorner

class AndroidLocalVenueServer : AutoCloseable {
    /**
     * Volatile because the whole body is swapped out on every update, so other threads read either
     * the old or the new snapshot.
     */
    @Volatile
    private var body: JsonObject

    /**
     * On the primary, re-runs bracket reconciliation and mat promotion when a completed bout
     * is in lifecycle 6, or its winner or loser has not been placed into its next match.
     */
    private fun upgradeCompletedVenueBouts() {
        if (role != VenueServerRole.PRIMARY) return
        val original = body.array("bouts").map { it.jsonObject }
        // Only decided bouts count: byes and bouts without a winner are skipped even when their
        // lifecycle is 5 to 7.
        val completed = original.filter {
            !it.bool("is_bye") &&
                it.long_("lifecycle") in 5..7 &&
                it.string("winner_athlete_id").isNotBlank()
        }
        if (completed.isEmpty()) return
        val byMatchId = original.associateBy { it.string("match_id") }
        // Reconcile if any completed bout is in lifecycle 6, or if any next-match link names a
        // bout whose corners do not yet hold the advancing athlete.
        val needsUpgrade = completed.any { bout ->
            if (bout.long_("lifecycle") == 6L) return@any true
            val winnerNext = bout.string("winner_next_match_id").takeIf { it.isNotBlank() }
                ?.let { byMatchId[it] }
            if (winnerNext != null &&
                bout.string("winner_athlete_id") !in
                setOf(winnerNext.string("red_athlete_id"), winnerNext.string("green_athlete_id"))
            ) {
                return@any true
            }
            // A bout with no loser path cannot need loser placement.
            val loserNextId = bout.string("loser_next_match_id").takeIf { it.isNotBlank() }
                ?: return@any false
            val loserNext = byMatchId[loserNextId]
            val loserId = bout.string("loser_athlete_id")
            loserNext != null &&
                loserId.isNotBlank() &&
                loserId !in setOf(loserNext.string("red_athlete_id"), loserNext.string("green_athlete_id"))
        }
        if (!needsUpgrade) return
        val nowMs = venueTimeMs()
        val boutsMap = original.associateBy { it.string("match_id") }.toMutableMap()
        val athletesMap = body.array("athletes").map { it.jsonObject }
            .associateBy { it.string("athlete_id") }.toMutableMap()
        // A missing mat_count means 20, and any value is clamped to 1..20, so 0 gives 1 mat and 32
        // gives 20.
        val matCount = body.optLong("mat_count", 20).toInt().coerceIn(1, 20)
        reconcileVenueBracketsAndWorkload(boutsMap, athletesMap, nowMs)
        for (mat in 1..matCount) promoteVenueMatReadyBout(mat, boutsMap, athletesMap, nowMs)
        body = body.updated(
            "athletes" to JsonArray(athletesMap.values.toList()),
            "bouts" to JsonArray(boutsMap.values.toList()),
            "standings" to computeVenueTeamStandings(athletesMap.values.toList(), boutsMap.values.toList()),
        )
        publish()
    }

    private fun updateScoredBout(
        event: SignedEvent,
        bout: JsonObject,
        engine: NfhsMatchEngine,
        winType: String,
    ) {
        val projection = engine.currentProjection()
        // A bout already ended locally with a winner; if it now projects to lifecycle 4, its
        // result is being reverted.
        val isFaultOverride = bout.long_("lifecycle") == 5L &&
            bout.string("winner_athlete_id").isNotBlank()
        val winnerId = when (projection.boutState.winner) {
            WrestlerCorner.RED -> bout.string("red_athlete_id")
            WrestlerCorner.GREEN -> bout.string("green_athlete_id")
            else -> ""
        }
        val loserId = when (projection.boutState.winner) {
            WrestlerCorner.RED -> bout.string("green_athlete_id")
            WrestlerCorner.GREEN -> bout.string("red_athlete_id")
            else -> ""
        }
        // Only a literal true under_protest counts, and only a locally confirmed bout becomes
        // lifecycle 8.
        val systemAnnulled = (event.payload.find("under_protest") as? CborValue.BoolValue)?.value == true
        val lifecycle = when {
            projection.boutStatus == BoutLifecycleStatus.LOCALLY_CONFIRMED && systemAnnulled -> 8L
            projection.boutStatus == BoutLifecycleStatus.LOCALLY_CONFIRMED -> 7L
            projection.boutStatus == BoutLifecycleStatus.ENDED_LOCAL -> 5L
            else -> 4L
        }
        val completedAtMs = if (projection.boutState.boutEnded) {
            // Keeps the first completion time, so repeated end events do not move it.
            bout.optLong("completed_at_ms").takeIf { it > 0L } ?: venueTimeMs()
        } else {
            0L
        }
        val updatedBout = bout.updated(
            "red_score" to JsonPrimitive(projection.boutState.redScore),
            "green_score" to JsonPrimitive(projection.boutState.greenScore),
            "period_number" to JsonPrimitive(projection.boutState.period.code),
            "clock_remaining_ms" to JsonPrimitive(projection.matchRemainingMsAt(event.monotonicTimeNs)),
            "clock_running" to JsonPrimitive(projection.isMatchClockRunning()),
            "lifecycle" to JsonPrimitive(lifecycle),
            "winner_athlete_id" to JsonPrimitive(winnerId),
            "loser_athlete_id" to JsonPrimitive(loserId),
            "win_type" to JsonPrimitive(if (projection.boutState.boutEnded) canonicalWinType(winType) else ""),
            "completed_at_ms" to JsonPrimitive(completedAtMs),
        )
        // If this event did not complete (or revert) a bout, persist only the
        // scoreboard projection.
        val shouldReconcile =
            lifecycle == 7L ||
                (lifecycle == 5L && winnerId.isNotBlank()) ||
                (isFaultOverride && lifecycle == 4L)
        // Lifecycle 8, a bout still in progress, and an ended bout with no winner skip bracket and
        // mat updates.
        if (!shouldReconcile) {
            body = body.updated(
                "bouts" to JsonArray(
                    body.array("bouts").map {
                        // If no bout matches event.matchId, the list is unchanged.
                        if (it.jsonObject.string("match_id") == event.matchId) updatedBout else it
                    },
                ),
            )
            return
        }
        // Reconciliation is stamped with the bout's completion time when there is one.
        val nowMs = completedAtMs.takeIf { it > 0L } ?: venueTimeMs()
        val boutsMap = body.array("bouts").map { it.jsonObject }
            .associateBy { it.string("match_id") }
            .mapValues { (matchId, existing) ->
                if (matchId == event.matchId) updatedBout else existing
            }.toMutableMap()
        val athletesMap = body.array("athletes").map { it.jsonObject }
            .associateBy { it.string("athlete_id") }.toMutableMap()
        reconcileVenueBracketsAndWorkload(
            boutsMap,
            athletesMap,
            nowMs,
            newlyCompletedMatchId = event.matchId.takeIf {
                // A result counts as new only on the step from below 5 to 5 or 7, so re-sent end
                // events are not counted twice.
                lifecycle in setOf(5L, 7L) && bout.long_("lifecycle") < 5L
            },
            revertedMatchId = event.matchId.takeIf { isFaultOverride && lifecycle == 4L },
        )
        val matCount = body.optLong("mat_count", 20).toInt().coerceIn(1, 20)
        for (mat in 1..matCount) promoteVenueMatReadyBout(mat, boutsMap, athletesMap, nowMs)
        body = body.updated(
            "athletes" to JsonArray(athletesMap.values.toList()),
            "bouts" to JsonArray(boutsMap.values.toList()),
            "standings" to computeVenueTeamStandings(athletesMap.values.toList(), boutsMap.values.toList()),
        )
    }

    @Synchronized
    fun liveMatViewModel(
        matNumber: Int,
        nowMonotonicNs: Long = System.nanoTime(),
        localSession: MatsideApplication? = null,
    ): PublicScoreboardViewModel {
        ensureInteractiveTournamentReady()
        val linked = synthesizeMatViewModelInternal(
            matNumber.coerceIn(1, 20),
            nowMonotonicNs,
            localSession,
        )
        return linked
    }
}
