package org.privelor.app.matside

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.privelor.core.rules.MatsideOperatingMode
import org.privelor.core.rules.NfhsMatchEngine
import org.privelor.core.rules.PublicAllMatsScoreboardViewModel
import org.privelor.core.rules.PublicScoreboardViewModel

class AndroidLocalVenueServer(
) : AutoCloseable {
    private val engines: MutableMap<String, NfhsMatchEngine> = ConcurrentHashMap()
    @Volatile
    private var body: JsonObject = JsonObject(emptyMap())
    /** Last clock sync from the official's device (monotonic time domain alignment for player interpolation). */
    private val engineClockSync: MutableMap<String, EngineClockSync> = ConcurrentHashMap()
    private val boutClockTrackers: MutableMap<String, BoutClockInterpolator> = ConcurrentHashMap()

    /**
     * Scoreboard for one mat: the focus bout (active, engine-backed, next upcoming or last) plus the
     * next two queued bouts, projected from the local engine, a remote engine or the bout JSON.
     */
    private fun synthesizeMatViewModelInternal(
        matNumber: Int,
        nowMonotonicNs: Long,
        localSession: MatsideApplication?,
    ): PublicScoreboardViewModel {
        val athletes = body.array("athletes").map { it.jsonObject }
        // With duplicate athlete ids, the last athlete in the list wins.
        val athletesById = athletes.associateBy { it.string("athlete_id") }
        val bouts = body.array("bouts").map { it.jsonObject }
        val matBouts =
            bouts.filter { bout ->
                bout.long("assigned_mat_id").toInt() == matNumber && !isEffectiveByeBout(bout, bouts)
            }.sortedBy { it.long("bout_number") }
        val orderedUpcoming = orderUpcomingBouts(matBouts.filter { it.long("lifecycle") < 6 })
        val activeBout =
            matBouts.firstOrNull { bout ->
                val lifecycle = bout.long("lifecycle")
                // Lifecycle 4 or 5, or a running clock, marks the active bout. The first such bout
                // by bout number wins.
                lifecycle in 4..5 || bout.bool("clock_running")
            }
        val engineBout =
            matBouts.firstOrNull { bout ->
                engines.containsKey(bout.string("match_id")) && bout.long("lifecycle") < 6
            }
        // Focus falls back from the active bout to an engine-backed bout below lifecycle 6, then
        // the first upcoming bout, then the highest-numbered bout.
        val focusBout = activeBout ?: engineBout ?: orderedUpcoming.firstOrNull() ?: matBouts.lastOrNull()
        val activeMatchId = focusBout?.string("match_id").orEmpty()
        // The focus bout is dropped so that "On Deck" and "In Hole" never repeat it.
        val upcoming = orderedUpcoming.filter { it.string("match_id") != activeMatchId }
        val nextTwo = upcoming.take(2).map { toMatBoutAssignment(it, athletesById, bouts) }
        val nextBoutSummary = upcoming.getOrNull(0)?.let { formatBoutSummary("On Deck", it, athletesById, bouts) }.orEmpty()
        val inHoleSummary = upcoming.getOrNull(1)?.let { formatBoutSummary("In Hole", it, athletesById, bouts) }.orEmpty()

        // The local official's engine wins when it runs outside practice on this mat and on the focus bout.
        val matchEngine = localSession?.matchEngine?.takeUnless { engine ->
            engine.operatingMode == MatsideOperatingMode.PRACTICE ||
                engine.matNumber != matNumber ||
                (activeMatchId.isNotBlank() && engine.matchId != activeMatchId)
        }
        if (matchEngine != null) {
            val projected = matchEngine.currentProjection().toPublicScoreboardViewModel(nowMonotonicNs)
            // Without a focus bout, the engine projection is returned as it stands.
            if (focusBout == null) return projected
            // Names from the bout JSON follow the engine's colour swap: when swapped, the red side
            // shows the green slot's athlete and team, and the reverse.
            val flipped = matchEngine.uniformColorsSwapped
            val redNames = resolveBoutSlotAthleteLabel(focusBout, isRed = true, athletesById, bouts)
            val greenNames = resolveBoutSlotAthleteLabel(focusBout, isRed = false, athletesById, bouts)
            return projected.copy(
                matNumber = matNumber,
                boutNumberLabel = focusBout.long("bout_number").takeIf { it > 0 }?.toString() ?: projected.boutNumberLabel,
                weightClassLabel = boutWeightClassLabel(focusBout).ifBlank { projected.weightClassLabel },
                redDisplayName = (if (flipped) greenNames.first else redNames.first).ifBlank { projected.redDisplayName },
                redTeamName = (if (flipped) greenNames.second else redNames.second).ifBlank { projected.redTeamName },
                greenDisplayName = (if (flipped) redNames.first else greenNames.first).ifBlank { projected.greenDisplayName },
                greenTeamName = (if (flipped) redNames.second else greenNames.second).ifBlank { projected.greenTeamName },
                nextBoutSummary = nextBoutSummary.ifBlank { projected.nextBoutSummary },
                inTheHoleSummary = inHoleSummary.ifBlank { projected.inTheHoleSummary },
                isIdle = false,
                upcomingBouts = nextTwo.ifEmpty { projected.upcomingBouts },
            )
        }

        // Another official's engine for the focus bout: shift this device's monotonic time into the
        // engine's time domain using the last clock sync, when there is one.
        val remoteEngine = engines[activeMatchId]
        if (remoteEngine != null && focusBout != null) {
            val sync = engineClockSync[activeMatchId]
            val extendedMonotonicNs = if (sync != null) {
                // Map this device's time into the engine's clock domain. With remote 5_000_000_000
                // and local 2_000_000_000 at sync, and now 2_500_000_000, this gives
                // 5_500_000_000. Elapsed time is clamped at zero, so a now before the sync never
                // goes behind the synced remote time.
                sync.remoteMonotonicNs + (nowMonotonicNs - sync.localMonotonicNs).coerceAtLeast(0L)
            } else {
                // With no sync yet, local monotonic time is used unchanged.
                nowMonotonicNs
            }
            val projected = remoteEngine.currentProjection()
            val projectedView = projected.toPublicScoreboardViewModel(extendedMonotonicNs)
            val boutRedNames = resolveBoutSlotAthleteLabel(focusBout, isRed = true, athletesById, bouts)
            val boutGreenNames = resolveBoutSlotAthleteLabel(focusBout, isRed = false, athletesById, bouts)
            // Names are not colour-swapped here.
            return projectedView.copy(
                matNumber = matNumber,
                boutNumberLabel = focusBout.long("bout_number").takeIf { it > 0 }?.toString() ?: projectedView.boutNumberLabel,
                weightClassLabel = boutWeightClassLabel(focusBout).ifBlank { projectedView.weightClassLabel },
                redDisplayName = boutRedNames.first.ifBlank { projectedView.redDisplayName },
                redTeamName = boutRedNames.second.ifBlank { projectedView.redTeamName },
                greenDisplayName = boutGreenNames.first.ifBlank { projectedView.greenDisplayName },
                greenTeamName = boutGreenNames.second.ifBlank { projectedView.greenTeamName },
                nextBoutSummary = nextBoutSummary,
                inTheHoleSummary = inHoleSummary,
                isIdle = false,
                upcomingBouts = nextTwo,
            )
        }

        // With no engine for the focus bout, the view is built from the bout JSON, with per-bout
        // clock trackers.
        return synthesizeMatViewModelFromBoutJson(
            matNumber = matNumber,
            focusBout = focusBout,
            athletesById = athletesById,
            allBouts = bouts,
            nextBoutSummary = nextBoutSummary,
            inTheHoleSummary = inHoleSummary,
            nextTwo = nextTwo,
            nowMonotonicNs = nowMonotonicNs,
            boutTrackers = boutClockTrackers,
            period1DurationMs = rules.period1DurationMs,
        )
    }

    /** Live scoreboard of all displayed mats, one synthesised view model per mat. */
    @Synchronized
    fun liveAllMatsViewModel(
        nowMonotonicNs: Long,
        localSession: MatsideApplication?,
    ): PublicAllMatsScoreboardViewModel {
        ensureInteractiveTournamentReady()
        val configuredMats =
            body.array("mats").map { element -> element.jsonObject.long("mat_id").toInt() }.filter { it > 0 }.toSet()
        val bouts = body.array("bouts").map { it.jsonObject }
        val sortedCandidates =
            (configuredMats + bouts.map { it.long("assigned_mat_id").toInt() }).filter { it in 1..20 }.toSortedSet()
        val activeMatNumbers =
            sortedCandidates.filter { matNumber ->
                val matIsConfigured = matNumber in configuredMats
                val assignedBouts =
                    bouts.filter { it.long("assigned_mat_id").toInt() == matNumber }
                val boutHasLiveWork =
                    assignedBouts.any { bout ->
                        val lc = bout.long("lifecycle")
                        val running = bout.bool("clock_running")
                        val live =
                            lc >= 4 ||
                                running ||
                                bout.long("red_score") > 0 ||
                                bout.long("green_score") > 0 ||
                                bout.long("clock_remaining_ms") != rules.period1DurationMs
                        live
                    }
                val boutIdsLookPlaceholder =
                    assignedBouts.any { bout ->
                        val mid = bout.string("match_id")
                        val ra = bout.string("red_athlete_id")
                        // True when any bout's ids do not follow the "mat-N-bout-" and "mat-N-"
                        // pattern for this mat.
                        !(mid.startsWith("mat-$matNumber-bout-") && ra.startsWith("mat-$matNumber-"))
                    }
                val boutIsEnginePreview =
                    assignedBouts.any { bout -> engines.containsKey(bout.string("match_id")) }
                var includeForCapping = matIsConfigured || boutHasLiveWork || boutIsEnginePreview || boutIdsLookPlaceholder
                if (
                    localSession != null &&
                    localSession.matchEngine.operatingMode != MatsideOperatingMode.PRACTICE &&
                    matNumber == localSession.matchEngine.matNumber
                ) {
                    // The local official's non-practice mat is always shown.
                    includeForCapping = true
                }
                includeForCapping
            }
        // A missing or out-of-range mat_count falls back to 6, and at most 6 mats are shown, so 10
        // gives 6 and 3 gives 3.
        val cappedCount = body.optLong("mat_count", 0L).toInt().takeIf { it in 1..20 } ?: 6
        val displayCount = cappedCount.coerceAtMost(6)
        // Show the busy mats; when fewer than `displayCount` are busy and enough mats exist, add the first
        // mat slots, and when none is busy show the first slots alone.
        val slotIndices = sortedCandidates.take(displayCount).ifEmpty { (1..displayCount).toList() }
        val matNumbers =
            when {
                // Busy mats are merged with the first slots. Candidates 1..8, displayCount 6 and
                // active {3, 7} give 1..7, so the list can exceed displayCount by busy mats beyond
                // the first slots.
                sortedCandidates.size >= displayCount && activeMatNumbers.size in 1..(displayCount - 1) ->
                    (activeMatNumbers + slotIndices).distinct().sorted()
                // Here either every busy mat is listed, even more than displayCount, or there are
                // fewer candidates than displayCount.
                activeMatNumbers.isNotEmpty() -> activeMatNumbers
                else -> slotIndices
            }
        val mats =
            matNumbers.map { matNumber ->
                synthesizeMatViewModelInternal(matNumber = matNumber, nowMonotonicNs = nowMonotonicNs, localSession = localSession)
            }
        val lanIp = discoverLanIpv4()
        return PublicAllMatsScoreboardViewModel(
            tournamentId = tournamentId,
            tournamentName = tournamentName.ifBlank { "PriveLor Live Tournament" },
            routeUrl = if (boundPort > 0) "http://$lanIp:$boundPort" else "",
            playerWebUrl = runCatching { createPublicPlayerWebUrl() }.getOrDefault(""),
            snapshotEpochMs = snapshotEpoch,
            mats = mats,
            routeSnapshotAtMs = nowMonotonicNs,
        )
    }
}
