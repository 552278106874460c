package org.privelor.app.matside

import org.privelor.core.journal.DurableEventJournal
import org.privelor.core.protocol.SignedEvent
import org.privelor.core.rules.BoutLifecycleStatus
import org.privelor.core.rules.MatBoutAssignment
import org.privelor.core.rules.MatchPeriod
import org.privelor.core.rules.MatchStateProjection
import org.privelor.core.rules.MatsideOperatingMode
import org.privelor.core.rules.NfhsMatchEngine
import org.privelor.core.rules.RulesBundle
import org.privelor.core.rules.TimerKind
import org.privelor.core.rules.WrestlerPosition
import org.privelor.feature.control.replayMatchCommand

/**
 * Pure decisions for flicking between queued NFHS bouts: which bouts are still operable, which
 * match should seed the engine, and whether a match is still in its untouched pre-match state.
 */
object ScorekeeperSyncPolicy {
    private val STREAM_GAP_RE = Regex(
        "(?:stream|sequence) (?:has a )?gap|GapReplayRequested|Event sequence precedes epoch anchor sequence",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Without MULTILINE, the anchored alternative matches only when the whole text is "hash
     * mismatch".
     */
    private val HASH_MISMATCH_RE = Regex(
        "(?:event |stream |previous_event_)hash mismatch|^hash mismatch$|HashChainMismatch",
        RegexOption.IGNORE_CASE,
    )

    const val ENDED_LOCAL_LIFECYCLE = 5

    fun idleMatMatchId(matNumber: Int): String = "idle-mat-$matNumber"

    fun idleMatBout(matNumber: Int): MatBoutAssignment =
        MatBoutAssignment(
            "—",
            "Standby",
            "RED",
            "",
            "GREEN",
            "",
            idleMatMatchId(matNumber),
        )

    /**
     * Must stay in step with the prefix built by idleMatMatchId.
     */
    fun isStandbyMatchId(matchId: String): Boolean = matchId.startsWith("idle-mat-")

    /**
     * True for a venue HTTP 400 whose body (or message, when the body is blank) reports a stream
     * gap or a hash-chain mismatch.
     */
    fun isStreamConflict(error: Throwable): Boolean {
        val http = error as? VenueHttpException ?: return false
        if (http.statusCode != 400) return false
        // A blank body falls back to the message, and a null message to empty text.
        val text = http.responseBody.ifBlank { http.message.orEmpty() }
        return STREAM_GAP_RE.containsMatchIn(text) || HASH_MISMATCH_RE.containsMatchIn(text)
    }

    /** Fresh engine projection — no clock tick, score, penalties, or bout terminal latched. */
    fun isProjectionUnstarted(projection: MatchStateProjection, rules: RulesBundle, nowNs: Long): Boolean {
        val bout = projection.boutState
        // Remaining time must equal the full period-1 duration exactly. Timers other than
        // MATCH_PERIOD must all be stopped.
        return !bout.boutEnded &&
            projection.boutStatus != BoutLifecycleStatus.LOCALLY_CONFIRMED &&
            projection.boutStatus != BoutLifecycleStatus.RESULT_ACCEPTED &&
            !projection.isMatchClockRunning &&
            !projection.periodClockStarted &&
            bout.period == MatchPeriod.PERIOD_1 &&
            projection.matchRemainingMsAt(nowNs) == rules.period1DurationMs &&
            bout.redScore == 0 &&
            bout.greenScore == 0 &&
            bout.redStalling == 0 &&
            bout.greenStalling == 0 &&
            bout.redCautions == 0 &&
            bout.greenCautions == 0 &&
            bout.redTechPenalties == 0 &&
            bout.greenTechPenalties == 0 &&
            bout.redUnsportsmanlike == 0 &&
            bout.greenUnsportsmanlike == 0 &&
            bout.redTeamPointDeductions == 0 &&
            bout.greenTeamPointDeductions == 0 &&
            bout.diskTossWinner == null &&
            bout.redPosition == WrestlerPosition.NEUTRAL &&
            bout.greenPosition == WrestlerPosition.NEUTRAL &&
            projection.activeMedical == null &&
            projection.timers.all { it.kind == TimerKind.MATCH_PERIOD || !it.running }
    }

    /**
     * When both provisions describe the same tournament, mat and authority generation and the
     * incoming stream head is set, keeps the previous seed events up to that head and lets the
     * incoming ones win, merged by sequence.
     */
    fun mergeProvisionSeedEvents(previous: TournamentProvision?, incoming: TournamentProvision): TournamentProvision {
        // A zero stream head, or any change of tournament, mat or authority generation, returns
        // incoming untouched.
        if (previous == null ||
            previous.tournamentId != incoming.tournamentId ||
            previous.matNumber != incoming.matNumber ||
            previous.certificate.authorityGeneration != incoming.certificate.authorityGeneration ||
            incoming.streamHeadSequence == 0L
        ) {
            return incoming
        }
        // The incoming seed is written second, so it replaces a previous event with the same
        // sequence. Previous events after the incoming head are dropped.
        val bySequence = sortedMapOf<Long, SignedEvent>()
        previous.activeBoutEvents
            .filter { it.sequence <= incoming.streamHeadSequence }
            .forEach { bySequence[it.sequence] = it }
        incoming.activeBoutEvents.forEach { bySequence[it.sequence] = it }
        val merged = bySequence.values.sortedBy { it.sequence }
        return incoming.copy(activeBoutEvents = merged)
    }

    /**
     * Bouts that must not be queued again: completed queue entries, venue lifecycles past
     * ENDED_LOCAL, and any journaled match-confirm on this device.
     */
    fun confirmedMatchIds(provision: TournamentProvision, journal: DurableEventJournal?): Set<String> {
        val confirmed = linkedSetOf<String>()
        // With no journal, only queue state decides.
        journal?.committedEvents()
            ?.filter { it.eventType == "MATCH_CONFIRM_RESULT" }
            ?.mapTo(confirmed) { it.matchId }
        provision.queue
            .filter { it.completed || (it.venueLifecycle ?: 0) > ENDED_LOCAL_LIFECYCLE }
            .mapTo(confirmed) { it.matchId }
        return confirmed
    }

    /** Queue order, skipping confirmed bouts and optionally the current bout. */
    fun eligibleBouts(
        provision: TournamentProvision,
        afterMatchId: String? = null,
        journal: DurableEventJournal? = null,
    ): List<MatBoutAssignment> {
        val confirmed = confirmedMatchIds(provision, journal)
        val queue = provision.queue
        val reorderedQueue = if (afterMatchId == null) {
            queue
        } else {
            // indexOfFirst gives -1 for an unknown id, so startIndex becomes 0 and the queue keeps
            // its order. For queue A,B,C,D after B, startIndex is 2 and the rotation is C,D,A,B,
            // so the search wraps round to the start.
            val startIndex = queue.indexOfFirst { it.matchId == afterMatchId } + 1
            queue.drop(startIndex) + queue.take(startIndex)
        }
        // A null lifecycle counts as 0. The strict "<" also drops ENDED_LOCAL (5) bouts, which
        // confirmedMatchIds keeps (it takes only > 5).
        return reorderedQueue.filter { bout ->
            bout.matchId != afterMatchId &&
                bout.matchId !in confirmed &&
                (bout.venueLifecycle ?: 0) < ENDED_LOCAL_LIFECYCLE
        }
    }

    /**
     * Replay one bout's accepted events (queue beacon + durable journal, sequence-deduped) into a
     * fresh [NfhsMatchEngine].
     */
    fun replayMatchProjection(
        matchId: String,
        provision: TournamentProvision?,
        journal: DurableEventJournal?,
        rules: RulesBundle,
        bootId: String,
        nowNs: Long,
        operatingMode: MatsideOperatingMode = MatsideOperatingMode.TOURNAMENT,
    ): MatchStateProjection? {
        val prefeed = provision?.activeBoutEvents.orEmpty()
            .filter { it.matchId == matchId }
            .sortedBy { it.sequence }
        // On a duplicate sequence the provision event wins. The journal only fills sequences the
        // provision lacks, and its events come after all provision events.
        val seen = prefeed.mapTo(hashSetOf()) { it.sequence }
        val journalGap = journal?.committedEvents().orEmpty()
            .filter { it.matchId == matchId && it.sequence !in seen }
        val replayEvents = prefeed + journalGap
        if (replayEvents.isEmpty()) return null

        // Seeding bootId from the first event means the first loop pass does not trigger clock
        // recovery.
        val engine = NfhsMatchEngine(
            matchId = matchId,
            rules = rules,
            bootId = replayEvents.first().bootId,
            initialMonotonicTimeNs = 0L,
            matNumber = provision?.matNumber ?: 1,
            operatingMode = operatingMode,
        )
        var previousCapturedAtNs = 0L
        for (event in replayEvents) {
            // When the boot changes between events, clocks are re-based onto the new boot's
            // monotonic time. A captured time of 0 is passed as unknown (null).
            if (engine.clockEngine().currentBootId() != event.bootId) {
                engine.recoverClocksAfterRestart(
                    currentBootId = event.bootId,
                    currentTimeNs = event.monotonicTimeNs,
                    lastKnownElapsedNs = previousCapturedAtNs.takeIf { it > 0L },
                )
            }
            engine.replayMatchCommand(event)
            previousCapturedAtNs = event.monotonicTimeNs
        }
        // This final recovery carries the replayed clocks onto this device's boot and nowNs, so
        // running clocks reflect the time elapsed since the last event.
        engine.recoverClocksAfterRestart(
            currentBootId = bootId,
            currentTimeNs = nowNs,
            lastKnownElapsedNs = previousCapturedAtNs.takeIf { it > 0L },
        )
        return engine.currentProjection()
    }

    /** True when this bout has no replayable events or its replay is still untouched; false if replay fails. */
    fun isMatchUnstarted(
        matchId: String,
        provision: TournamentProvision?,
        journal: DurableEventJournal?,
        rules: RulesBundle,
        bootId: String,
        nowNs: Long,
    ): Boolean = runCatching {
        // A bout with no events counts as unstarted. Any replay exception falls to false, so the
        // bout is treated as started.
        val projection = replayMatchProjection(matchId, provision, journal, rules, bootId, nowNs)
        projection == null || isProjectionUnstarted(projection, rules, nowNs)
    }.getOrDefault(false)

    /**
     * Whether the operator may load a bout into the engine. Bouts outside the ENDED_LOCAL venue
     * lifecycle always may; an ENDED_LOCAL bout only while its replay still reports ENDED_LOCAL.
     */
    fun canRecoverBout(
        bout: MatBoutAssignment,
        provision: TournamentProvision,
        journal: DurableEventJournal?,
        bootId: String,
        nowNs: Long,
    ): Boolean = when {
        // Any replay exception makes an ENDED_LOCAL bout unrecoverable.
        bout.venueLifecycle != ENDED_LOCAL_LIFECYCLE -> true
        else -> runCatching {
            replayMatchProjection(bout.matchId, provision, journal, provision.rules, bootId, nowNs)
                ?.boutStatus == BoutLifecycleStatus.ENDED_LOCAL
        }.getOrDefault(false)
    }

    /**
     * On relaunch: prefers an eligible [preferredMatchId]. Otherwise, unless hydrating from the live
     * server, a queued [preferredMatchId] whose replay shows the bout ended; then the first eligible
     * bout, or the idle-mat placeholder.
     */
    fun selectInitialMatchId(
        provision: TournamentProvision,
        preferredMatchId: String?,
        fromLiveServer: Boolean,
        journal: DurableEventJournal?,
        bootId: String,
        nowNs: Long,
    ): String {
        val activeFirst = eligibleBouts(provision, journal = journal)

        fun explicitPick(): MatBoutAssignment? {
            activeFirst.firstOrNull { it.matchId == preferredMatchId }?.let { return it }
            // When hydrating from the live server, only an eligible preferred bout is honoured.
            if (fromLiveServer || preferredMatchId.isNullOrBlank()) return null
            val candidate = provision.queue.firstOrNull { it.matchId == preferredMatchId } ?: return null
            val ended = runCatching {
                replayMatchProjection(preferredMatchId, provision, journal, provision.rules, bootId, nowNs)
                    ?.boutState?.boutEnded == true
            }.getOrDefault(false)
            // A queued but ineligible preferred bout is kept only if its replay reports the bout
            // ended.
            return candidate.takeIf { ended }
        }

        // Otherwise the first eligible bout is used, and with none left, the idle-mat id.
        val selected = explicitPick() ?: activeFirst.firstOrNull()
        return selected?.matchId ?: idleMatMatchId(provision.matNumber)
    }

    /**
     * Checks whether the fresh provision's stream head is a known prefix of the local journal (same
     * authority epoch and same hash at that sequence) and whether it is also the journal head. With
     * a known prefix, journal events of queued bouts that the seed events lack are merged in.
     */
    fun evaluateRejoinHead(
        fresh: TournamentProvision,
        previous: TournamentProvision?,
        journal: DurableEventJournal,
    ): RejoinHeadCheck {
        // A null hash means the journal has nothing at that sequence, so the prefix is unknown.
        val localHead = journal.hashAtSequence(fresh.streamHeadSequence)
        val knownPrefix =
            fresh.certificate.authorityGeneration == journal.authorityEpoch() &&
                localHead != null && fresh.streamHeadHash.contentEquals(localHead)
        // Heads match only when the venue head is also the last journal sequence, not just
        // somewhere inside it.
        val anchoredToVenue = knownPrefix && fresh.streamHeadSequence == journal.headSequence()
        val mergedProvision =
            if (knownPrefix && fresh.streamHeadSequence > 0L) {
                val activeMatchIds = fresh.queue.mapTo(hashSetOf()) { it.matchId }
                val venueTail =
                    mergeProvisionSeedEvents(previous, fresh)
                        .activeBoutEvents
                val venueSequences = venueTail.mapTo(hashSetOf()) { it.sequence }
                val rulesHash = fresh.rules.rulesHash()
                // Local events are taken only at or before the venue head, for queued bouts, with
                // sequences the venue tail lacks and the same rules hash. The two lists therefore
                // never share a sequence.
                val localQueueTail =
                    journal.committedEvents()
                        .filter { event ->
                            event.sequence <= fresh.streamHeadSequence &&
                                event.matchId in activeMatchIds &&
                                event.sequence !in venueSequences &&
                                event.rulesHash.contentEquals(rulesHash)
                        }
                fresh.copy(
                    activeBoutEvents =
                        (localQueueTail + venueTail).sortedBy { it.sequence },
                )
            } else {
                fresh
            }
        return RejoinHeadCheck(
            headsMatch = anchoredToVenue,
            knownPrefix = knownPrefix,
            mergedProvision = mergedProvision,
        )
    }

    data class RejoinHeadCheck(
        val headsMatch: Boolean,
        val knownPrefix: Boolean,
        val mergedProvision: TournamentProvision,
    )
}
