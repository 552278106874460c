package org.privelor.app.matside

import java.util.concurrent.CompletableFuture
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.privelor.core.rules.PublicAllMatsScoreboardViewModel
import org.privelor.core.rules.RulesBundle

class AndroidLocalVenueServer : AutoCloseable {

    companion object {

        fun parseProjectionToAllMatsViewModel(
            projectionJson: String,
            nowMonotonicNs: Long,
            clockTrackers: MutableMap<String, BoutClockInterpolator>,
            lanUrl: String,
            publicUrl: String,
        ): PublicAllMatsScoreboardViewModel? {
            if (projectionJson.isBlank()) return null
            // Unparseable JSON yields null, just like blank input.
            val root = runCatching { parse(projectionJson) }.getOrNull() ?: return null
            // A blank rules_version falls back to the default ruleset. Its period-1 length is how
            // untouched bouts are recognised below.
            val period1DurationMs = RulesBundle.forRulesetId(
                root.string("rules_version").ifBlank { "NFHS-2026-27-v1" },
            ).period1DurationMs

            val declaredMatIds = root.array("mats")
                .map { it.jsonObject.long("mat_id").toInt() }
                .filter { it > 0 }
                .toSet()
            val bouts = root.array("bouts").map { it.jsonObject }
            // Only mats 1..20 are shown on the all-mats board.
            val candidateMatIds = (declaredMatIds + bouts.map { it.long("assigned_mat_id").toInt() })
                .filter { it in 1..20 }
                .toSortedSet()
            var activeMatIds: List<Int> = candidateMatIds.filter { matId ->
                val matBouts = bouts.filter { it.long("assigned_mat_id").toInt() == matId }
                val declared = matId in declaredMatIds
                // A bout counts as active once it has left the untouched pre-start state.
                val hasActivity = matBouts.any { bout ->
                    !(bout.long("lifecycle") < 4L &&
                        !bout.bool("clock_running") &&
                        bout.long("red_score") <= 0L &&
                        bout.long("green_score") <= 0L &&
                        bout.long("clock_remaining_ms") == period1DurationMs)
                }
                // Bouts that are not generated placeholders for this mat.
                val hasRealBouts = matBouts.any { bout ->
                    !(bout.string("match_id").startsWith("mat-$matId-bout-") &&
                        bout.string("red_athlete_id").startsWith("mat-$matId-"))
                }
                declared || hasActivity || hasRealBouts
            }

            val matCount = root.optLong("mat_count", 0L).toInt().takeIf { it in 1..20 }
            // A missing or out-of-range mat_count falls back to 6, and any count is capped at 6:
            // mat_count 10 shows 6 mats, mat_count 3 shows 3.
            val displayCount = (matCount ?: 6).coerceAtMost(6)
            // If no mat ids were found at all, this uses mats 1..displayCount so the board is
            // never empty.
            val fallbackMats = candidateMatIds.take(displayCount).ifEmpty { (1..displayCount).toList() }
            // Padding happens only when there are at least displayCount candidates, and it never
            // drops an active mat. So the result can exceed displayCount: active [5,9], candidates
            // [1,2,5,9] and displayCount 3 give [1,2,5,9].
            if (activeMatIds.size < displayCount) {
                if (activeMatIds.isNotEmpty() && candidateMatIds.size >= displayCount) {
                    activeMatIds = (activeMatIds + fallbackMats).distinct().sorted()
                } else if (activeMatIds.isEmpty()) {
                    activeMatIds = fallbackMats
                }
            }

            // If an athlete_id is duplicated, the last entry wins.
            val athletesById = root.array("athletes")
                .map { it.jsonObject }
                .associateBy { it.string("athlete_id") }

            val mats = activeMatIds.map { matId ->
                val matBouts = bouts
                    .filter { it.long("assigned_mat_id").toInt() == matId && !isEffectiveByeBout(it, bouts) }
                    .sortedBy { it.long("bout_number") }
                val upcoming = orderUpcomingBouts(matBouts.filter { it.long("lifecycle") < 6L })
                // Pick a bout that is in lifecycle 4 or 5 or has its clock running. Otherwise take
                // the next upcoming bout, and after that the highest-numbered bout on the mat.
                val currentBout = matBouts.firstOrNull { it.long("lifecycle") in 4L until 6L || it.bool("clock_running") }
                    ?: upcoming.firstOrNull()
                    ?: matBouts.lastOrNull()
                val currentMatchId = currentBout?.string("match_id") ?: ""
                // The current bout is removed from the queue so it cannot also be shown as On
                // Deck.
                val queued = upcoming.filter { it.string("match_id") != currentMatchId }
                val assignments = queued.take(2).map { toMatBoutAssignment(it, athletesById, bouts) }
                val onDeckLabel = queued.getOrNull(0)
                    ?.let { formatBoutSummary("On Deck", it, athletesById, bouts) } ?: ""
                val inTheHoleLabel = queued.getOrNull(1)
                    ?.let { formatBoutSummary("In Hole", it, athletesById, bouts) } ?: ""
                synthesizeMatViewModelFromBoutJson(
                    matId,
                    currentBout,
                    athletesById,
                    bouts,
                    onDeckLabel,
                    inTheHoleLabel,
                    assignments,
                    nowMonotonicNs,
                    clockTrackers,
                    period1DurationMs,
                )
            }

            return PublicAllMatsScoreboardViewModel(
                root.string("tournament_id"),
                root.string("tournament_name").ifBlank { "PriveLor Live Tournament" },
                lanUrl,
                publicUrl,
                root.long("snapshot_epoch"),
                mats,
                nowMonotonicNs,
            )
        }

        fun extractVerifiedMatCount(
            projectionJson: String,
            expectedRoot: ByteArray? = null,
            expectedTournamentId: String = "",
        ): Int? {
            if (projectionJson.isBlank()) return null
            // The signature is checked before any field is read. A failed check returns null.
            if (!verifySignedPublicProjectionJson(projectionJson, expectedRoot)) return null
            val envelope = runCatching { parse(projectionJson) }.getOrNull() ?: return null
            // Signed projections wrap the payload in a "body" object.
            val body = envelope["body"] as? JsonObject ?: envelope
            // A blank expectedTournamentId skips the tournament match.
            if (expectedTournamentId.isNotBlank() && body.string("tournament_id") != expectedTournamentId) {
                return null
            }
            return body.optLong("mat_count", 0L).toInt().takeIf { it in 1..20 }
        }
    }

    private data class EngineClockSync(
        val remoteMonotonicNs: Long,
        val localMonotonicNs: Long,
    )

    private enum class OfficialsAuthOutcome {
        ALLOWED,
        UNAUTHORIZED,
        RATE_LIMITED,
    }

    private class PendingTapRequest(val bytes: ByteArray) {
        val done = CompletableFuture<ByteArray>()
        var receipt: ByteArray? = null
        var error: Throwable? = null
    }

    private data class Quintuple<A, B, C, D, E>(
        val first: A,
        val second: B,
        val third: C,
        val fourth: D,
        val fifth: E,
    )
}
