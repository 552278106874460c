package org.privelor.app.matside

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.SignedEvent
import org.privelor.core.rules.NfhsMatchEngine
import org.privelor.feature.control.replayMatchCommand

class AndroidLocalVenueServer : AutoCloseable {
    @Volatile
    private lateinit var body: JsonObject
    private val engines: MutableMap<String, NfhsMatchEngine> = mutableMapOf()

    /** Replays a signed score event on a fork of the bout's engine and checks the result against the signed public state. */
    private fun replayScoreEvent(
        event: SignedEvent,
        bout: JsonObject,
        mat: Int,
        prevEventMonotonicNs: Long?,
    ): NfhsMatchEngine {
        // associateBy keeps the last athlete when two share an athlete_id.
        val athletesById = body.array("athletes")
            .map { it.jsonObject }
            .associateBy { it.string("athlete_id") }
        val redAthlete = athletesById[bout.string("red_athlete_id")]
        val greenAthlete = athletesById[bout.string("green_athlete_id")]
        // When no engine is stored for the match, one is built from the bout record but not
        // stored. The bout number is used only when it is positive, otherwise the match id. A
        // blank display name falls back to the athlete id, then to "RED" or "GREEN".
        val engine = engines[event.matchId] ?: NfhsMatchEngine(
            event.matchId,
            getRules(),
            event.bootId,
            0L,
            mat,
            bout.long_("bout_number").takeIf { it > 0L }?.toString() ?: event.matchId,
            bout.string("weight_class_id").ifBlank { "Open" },
            redAthlete?.string("public_display_name")?.takeIf { it.isNotBlank() }
                ?: bout.string("red_athlete_id").ifBlank { "RED" },
            redAthlete?.string("team_name") ?: "",
            greenAthlete?.string("public_display_name")?.takeIf { it.isNotBlank() }
                ?: bout.string("green_athlete_id").ifBlank { "GREEN" },
            greenAthlete?.string("team_name") ?: "",
        )
        // The replay runs on a fork, and the caller gets that fork back. This method never writes
        // into engines, so a rejected event leaves the stored engine as it was.
        val replayed = engine.forkForCommand()
        // The event was recorded under another boot: rebuild the clocks from the previous event's monotonic time.
        if (replayed.clockEngine().currentBootId() != event.bootId) {
            replayed.recoverClocksAfterRestart(
                event.bootId,
                event.monotonicTimeNs,
                prevEventMonotonicNs?.takeIf { it > 0L },
            )
        }
        replayMatchCommand(replayed, event)
        val projection = replayed.currentProjection()
        val publicState = event.payload.find("public_state") ?: error("Missing signed public state")
        // Every field must match exactly. The remaining clock is computed at the event's own
        // monotonic time, not at the current time.
        require(
            publicState.number("red_score") == projection.boutState.redScore &&
                publicState.number("green_score") == projection.boutState.greenScore &&
                publicState.number("period") == projection.boutState.period.code &&
                publicState.number("clock_remaining_ms") == projection.matchRemainingMsAt(event.monotonicTimeNs) &&
                (publicState.find("clock_running") as CborValue.BoolValue).value == projection.isMatchClockRunning
        ) { "Command and signed state disagree" }
        return replayed
    }

    /**
     * Aliases collapse to short codes, and PIN maps to FALL. Unknown values pass through trimmed
     * and uppercased, so " pin " gives "FALL" and "xyz" gives "XYZ".
     */
    private fun canonicalWinType(raw: String): String = when (raw.trim().uppercase()) {
        "DEC", "DECISION" -> "DEC"
        "MD", "MAJOR_DECISION" -> "MD"
        "TF", "TECHNICAL_FALL" -> "TF"
        "FORFEIT" -> "FORFEIT"
        "INJURY_DEFAULT" -> "INJURY_DEFAULT"
        "DQ", "DISQUALIFICATION" -> "DQ"
        "PIN", "PIN_FALL" -> "FALL"
        "MEDICAL_FORFEIT" -> "MEDICAL_FORFEIT"
        "FALL" -> "FALL"
        "BYE" -> "BYE"
        else -> raw.trim().uppercase()
    }


    /** True when a bye has reached lifecycle 7, or a winner is set and the lifecycle is between 5 and 7. */
    private fun isVenueBoutWinnerDetermined(bout: JsonObject): Boolean {
        if (bout.bool("is_bye")) return bout.long_("lifecycle") == 7L
        if (bout.string("winner_athlete_id").isBlank()) return false
        // The range 5 until 8 covers lifecycles 5, 6 and 7.
        return bout.long_("lifecycle") in 5L until 8L
    }

    /** True when the bout has reached lifecycle 7 or its winner is already determined. */
    private fun isVenueBoutFinishedForSchedule(bout: JsonObject): Boolean =
        bout.long_("lifecycle") == 7L || isVenueBoutWinnerDetermined(bout)

    /** True when the athlete's check-in stage is 6 or 7. */
    private fun isAthleteWithdrawn(athlete: JsonObject?): Boolean {
        // A missing stage counts as 0, which is not withdrawn.
        val stage = athlete?.optLong("check_in_stage") ?: 0L
        return stage == 6L || stage == 7L
    }

    private fun advanceVenueParticipantToDownstream(
        boutsMap: MutableMap<String, JsonObject>,
        targetMatchId: String,
        athleteId: String,
        sourceMatchId: String = "",
    ) {
        // An unknown target, a blank athlete or a BEST_OF_THREE target returns without any change.
        val startNext = boutsMap[targetMatchId] ?: return
        if (athleteId.isBlank()) return
        if (startNext.string("format") == "BEST_OF_THREE") return
        var red = startNext.string("red_athlete_id")
        var green = startNext.string("green_athlete_id")
        // An athlete who is already seated changes no slot. Only the 1 to 2 promotion can happen,
        // so repeated calls are harmless.
        if (red == athleteId || green == athleteId) {
            if (red.isNotBlank() &&
                green.isNotBlank() &&
                startNext.long_("lifecycle") == 1L
            ) {
                boutsMap[targetMatchId] = startNext.updated(
                    "lifecycle" to JsonPrimitive(2L),
                )
            }
            return
        }
        // With two non-bye parents, the athlete coming from the later parent takes the green slot.
        val winnerLeadsLoserSlot =
            sourceMatchId.isNotBlank() &&
                boutsMap.values
                    .filter {
                        !it.bool("is_bye") &&
                            (it.string("winner_next_match_id") == targetMatchId ||
                                it.string("loser_next_match_id") == targetMatchId)
                    }
                    .sortedWith(compareBy<JsonObject> { it.long_("bout_number") }.thenBy { it.string("match_id") })
                    .let { parents -> parents.size == 2 && parents[1].string("match_id") == sourceMatchId }
        when {
            winnerLeadsLoserSlot && green.isBlank() -> green = athleteId
            red.isBlank() -> red = athleteId
            green.isBlank() -> green = athleteId
        }
        // The lifecycle moves from 1 to 2 only once both slots are filled. Any other lifecycle is
        // kept.
        val nextLifecycle = if (red.isNotBlank() && green.isNotBlank() && startNext.long_("lifecycle") == 1L) {
            2L
        } else {
            startNext.long_("lifecycle")
        }
        boutsMap[targetMatchId] = startNext.updated(
            "red_athlete_id" to JsonPrimitive(red),
            "green_athlete_id" to JsonPrimitive(green),
            "lifecycle" to JsonPrimitive(nextLifecycle),
        )
    }

    private fun revertVenueProvisionalDownstream(boutsMap: MutableMap<String, JsonObject>, revertedMatchId: String) {
        val source = boutsMap[revertedMatchId] ?: return
        val targets = ArrayDeque<String>().apply {
            source.string("winner_next_match_id").takeIf { it.isNotBlank() }?.let { add(it) }
            source.string("loser_next_match_id").takeIf { it.isNotBlank() }?.let { add(it) }
        }
        val visited = mutableSetOf<String>()
        while (targets.isNotEmpty()) {
            val next = targets.removeFirst()
            // The visited set stops bouts reached by both links, or by a loop, from being handled
            // twice.
            if (!visited.add(next)) continue
            val target = boutsMap[next] ?: continue
            val settledBye = target.long_("lifecycle") == 7L && target.bool("is_bye")
            // Downstream bouts below lifecycle 4, and settled byes, are reset to an empty pending bout.
            if (target.long_("lifecycle") < 4L || settledBye) {
                boutsMap[next] = target.updated(
                    "red_athlete_id" to JsonPrimitive(""),
                    "green_athlete_id" to JsonPrimitive(""),
                    "winner_athlete_id" to JsonPrimitive(""),
                    "loser_athlete_id" to JsonPrimitive(""),
                    "is_bye" to JsonPrimitive(false),
                    "lifecycle" to JsonPrimitive(1L),
                    "red_score" to JsonPrimitive(0L),
                    "green_score" to JsonPrimitive(0L),
                    "win_type" to JsonPrimitive(""),
                    "completed_at_ms" to JsonPrimitive(0L),
                    "period_number" to JsonPrimitive(1L),
                    "clock_running" to JsonPrimitive(false),
                    "clock_remaining_ms" to JsonPrimitive(getRules().period1DurationMs),
                )
            }
            // Descendants are queued even when this target was left intact, so a reset can reach
            // past a bout at lifecycle 4 or above.
            target.string("winner_next_match_id").takeIf { it.isNotBlank() }?.let(targets::add)
            target.string("loser_next_match_id").takeIf { it.isNotBlank() }?.let(targets::add)
        }
    }

}
