package org.privelor.app.matside

import java.util.TreeMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.privelor.core.protocol.CborValue
import org.privelor.core.protocol.DelegatedCertificate
import org.privelor.core.protocol.SignedEvent
import org.privelor.core.protocol.StreamVerifier
import org.privelor.core.rules.NfhsMatchEngine

class AndroidLocalVenueServer : AutoCloseable {
    @Volatile
    private var mirrorReadOnly = false

    private var tapGame: TapGameAuthority? = null

    @Volatile
    private lateinit var signedProjection: String

    @Volatile
    private lateinit var body: JsonObject

    private val votes = LinkedHashMap<String, String>()
    private val selfRegistrations = LinkedHashMap<String, JsonObject>()
    private val selfRegistrationDispositions = LinkedHashMap<String, JsonObject>()
    private val certificates = LinkedHashMap<String, DelegatedCertificate>()
    private val certificateRoots = LinkedHashMap<String, ByteArray>()
    private val verifiers = mutableMapOf<Int, StreamVerifier>()
    private val verifierRoots = mutableMapOf<Int, ByteArray>()
    private val engines = mutableMapOf<String, NfhsMatchEngine>()
    private val engineClockSync = mutableMapOf<String, EngineClockSync>()
    private val boutClockTrackers = mutableMapOf<String, BoutClockInterpolator>()
    private val events = mutableListOf<SignedEvent>()
    private val eventWireCache = java.util.Collections.synchronizedList(mutableListOf<CborValue>())
    private val streamEvents = mutableMapOf<String, TreeMap<Long, SignedEvent>>()

    @Synchronized
    fun acceptOfficialProjectionUpdate(
        json: String,
        internalMirrorSync: Boolean,
        promoteMirroredState: Boolean,
    ): JsonObject {
        // Only the primary accepts updates. While the mirror is read-only, an update passes only
        // as an internal mirror sync or as a promotion of mirrored state.
        require(role == VenueServerRole.PRIMARY && (!mirrorReadOnly || internalMirrorSync || promoteMirroredState)) { "Only primary venue server accepts official projection updates" }
        require(verifySignedPublicProjectionJson(json)) { "Invalid projection signature" }
        val envelope = parse(json)
        val incomingTournamentId =
            envelope.string("tournament_id").ifBlank { tournamentId.ifBlank { "PRIVELOR-VENUE" } }
        val incomingName =
            envelope.string("tournament_name").ifBlank { tournamentName.ifBlank { "PriveLor Tournament" } }
        val incomingAthletes = envelope["athletes"] as? JsonArray ?: JsonArray(emptyList())
        val incomingBouts =
            (envelope["bouts"] as? JsonArray)?.map { it.jsonObject }.orEmpty()
        // Guard against empty projections clearing a populated local tournament unless a reset is requested.
        if (incomingAthletes.isEmpty() && incomingBouts.isEmpty()) {
            val currentAthletes = body.array("athletes")
            val currentBouts = body.array("bouts")
            // An empty projection is ignored while local athletes or bouts exist, unless
            // allow_reset is exactly JSON true. Nothing is republished, and the current signed
            // envelope is returned.
            if ((currentAthletes.isNotEmpty() || currentBouts.isNotEmpty()) && envelope["allow_reset"] != JsonPrimitive(true)) {
                return obj(
                    "ok" to true,
                    "ignoredEmpty" to true,
                    "snapshotEpoch" to snapshotEpoch,
                    "envelope" to parse(signedProjection),
                )
            }
        }
        var standings = envelope["standings"] as? JsonArray ?: JsonArray(emptyList())
        val frozenByClass =
            envelope["bracket_frozen_by_class"] as? JsonObject ?: JsonObject(emptyMap())
        val sameTournament = incomingTournamentId == tournamentId
        val existingAthletes =
            if (sameTournament) {
                body.array("athletes").map { it.jsonObject }
                    .associateBy { it.string("athlete_id") }
            } else {
                emptyMap()
            }
        val existingBouts =
            if (sameTournament) {
                body.array("bouts").map { it.jsonObject }
                    .associateBy { it.string("match_id") }
            } else {
                emptyMap()
            }
        // When promoting mirrored state, local mats are ignored, so no local mat delegation or
        // epoch is applied to incoming bouts.
        val existingMats =
            if (sameTournament && !promoteMirroredState) {
                body.array("mats").map { it.jsonObject }.associateBy { it.long("mat_id") }
            } else {
                emptyMap()
            }
        var boutMetadataPreserved = false
        var staleIncomingResetDetected = false
        val mergedBouts = incomingBouts.map { rawIncomingBout ->
            var incomingBout = rawIncomingBout
            val matchId = incomingBout.string("match_id")
            val previousBout = existingBouts[matchId]
            // An official finish overrides local progress only if the incoming bout is at
            // lifecycle 7, the local one reached at least 5, and the incoming assignment revision
            // is strictly higher.
            val officialAdvanced =
                previousBout != null && incomingBout.long("lifecycle") == 7L && previousBout.long("lifecycle") >= 5L && incomingBout.long("assignment_revision") > previousBout.long("assignment_revision")
            // A source reset is accepted only for a local bye or forfeit at lifecycle 6 or 7 with
            // no signed events for that match. The incoming bout must be back at lifecycle 3 or
            // lower with a higher revision.
            val officialSourceReset =
                previousBout != null &&
                    incomingBout.long("lifecycle") <= 3L &&
                    previousBout.long("lifecycle") in 6L until 8L &&
                    (previousBout.bool("is_bye") || previousBout.string("win_type") == "FORFEIT") &&
                    incomingBout.long("assignment_revision") > previousBout.long("assignment_revision") &&
                    events.none { it.matchId == matchId }
            if (officialSourceReset) staleIncomingResetDetected = true
            val materialChanged =
                previousBout != null && (
                    previousBout.string("red_athlete_id") != incomingBout.string("red_athlete_id") ||
                        previousBout.string("green_athlete_id") != incomingBout.string("green_athlete_id")
                )
            // If the local bout has started (lifecycle at least 4, clock running or any score) and
            // the incoming one is not final, the local bout is kept whole. This applies only when
            // both athletes are unchanged and no override above applies.
            val incomingIsRegression =
                !promoteMirroredState && previousBout != null && !materialChanged && !officialAdvanced && !officialSourceReset && (
                    previousBout.long("lifecycle") >= 4L ||
                        previousBout.bool("clock_running") ||
                        previousBout.long("red_score") > 0 ||
                        previousBout.long("green_score") > 0
                ) && incomingBout.long("lifecycle") < 7L
            if (incomingIsRegression) {
                boutMetadataPreserved = true
                incomingBout =
                    if (incomingBout.bool("rest_lock_cleared_by_official")) {
                        if (previousBout!!.bool("rest_lock_cleared_by_official")) {
                            previousBout
                        } else {
                            previousBout.updated("rest_lock_cleared_by_official" to JsonPrimitive(true))
                        }
                    } else {
                        previousBout!!
                    }
            } else if (previousBout != null && previousBout.long("assigned_mat_id") == incomingBout.long("assigned_mat_id")) {
                // On the same mat, the local queue position wins if it was ever set and its
                // assignment revision is not older. With local revision 3 and incoming revision 3,
                // the local queue order is kept.
                val previousQueueIsNewer =
                    previousBout.long("mat_queue_revision") > 0 &&
                        previousBout.long("assignment_revision") >= incomingBout.long("assignment_revision")
                if (previousQueueIsNewer) {
                    incomingBout =
                        incomingBout.updated(
                            "mat_queue_order" to previousBout.getValue("mat_queue_order"),
                            "mat_queue_revision" to previousBout.getValue("mat_queue_revision"),
                            "assignment_revision" to previousBout.getValue("assignment_revision"),
                        )
                }
            }
            val assignedMat = existingMats[incomingBout.long("assigned_mat_id")]
            val previousMatchSameMat =
                previousBout != null && previousBout.long("assigned_mat_id") == incomingBout.long("assigned_mat_id")
            if (assignedMat != null) {
                val incomingEpoch = incomingBout.long("authority_epoch")
                // The epoch never goes down. With incoming 2, previous 5 on the same mat and mat
                // 4, the result is 5.
                val currentEpoch =
                    maxOf(
                        incomingEpoch,
                        (if (previousMatchSameMat) previousBout!!.long("authority_epoch") else 1L),
                        assignedMat.long("authority_epoch"),
                    )
                incomingBout =
                    incomingBout.updated(
                        "authority_epoch" to JsonPrimitive(currentEpoch),
                        "delegated_android_device_id" to JsonPrimitive(assignedMat.string("android_device_id")),
                    )
            } else if (previousMatchSameMat) {
                val previousEpoch = previousBout!!.long("authority_epoch")
                val currentEpoch = incomingBout.long("authority_epoch")
                if (previousEpoch > currentEpoch) {
                    incomingBout = incomingBout.updated("authority_epoch" to JsonPrimitive(previousEpoch))
                }
            }
            incomingBout
        }.let { incoming ->
            if (incoming.isNotEmpty() && incoming.all {
                    it.long("mat_queue_revision") <= 0 &&
                        (it.bool("is_bye") || it.long("lifecycle") < 3L)
                }) {
                boutsInRunningOrder(incoming).map { it.jsonObject }
            } else {
                incoming
            }
        }
        val incomingIds = mergedBouts.map { it.string("match_id") }.toSet()
        val hasOfficialControlEvidenceOutsideIncoming = events.any { it.matchId !in incomingIds }
        val hasOfficialControlEvidenceForIncoming = events.any { it.matchId in incomingIds }
        val allIncomingBoutsAreUnstarted =
            mergedBouts.isNotEmpty() && mergedBouts.all {
                it.bool("is_bye") ||
                    (
                        it.long("lifecycle") < 4L &&
                            !it.bool("clock_running") &&
                            it.long("red_score") == 0L &&
                            it.long("green_score") == 0L &&
                            it.string("winner_athlete_id").isBlank()
                    )
            }
        val allowSignedReset =
            envelope["allow_reset"] == JsonPrimitive(true)
        // A different tournament or a signed reset always resets. Within the same tournament, a
        // reset also happens when local events exist only for matches outside the projection, or
        // when events exist but every incoming bout is unstarted.
        val destructiveReset =
            !(
                sameTournament &&
                    !allowSignedReset &&
                    (!hasOfficialControlEvidenceOutsideIncoming || hasOfficialControlEvidenceForIncoming) &&
                    (events.isEmpty() || !allIncomingBoutsAreUnstarted)
            )
        if (destructiveReset) {
            // Full reset of the local control state.
            events.clear(); eventWireCache.clear(); streamEvents.clear()
            engines.clear()
            engineClockSync.clear()
            boutClockTrackers.clear()
            verifiers.clear()
            verifierRoots.clear()
            certificates.clear()
            certificateRoots.clear()
            // Votes survive a reset caused only by the event checks above.
            if (!sameTournament || allowSignedReset) votes.clear()
            // Because && binds first, this reads as: a new tournament, or a signed reset that
            // carries no athletes.
            if (!sameTournament || allowSignedReset && incomingAthletes.isEmpty()) {
                selfRegistrations.clear()
                selfRegistrationDispositions.clear()
                // A failed save is ignored, so the reset still completes.
                runCatching { saveSelfRegistrationsToDisk() }
                tapGame = null
            }
        } else {
            // Engines for untouched bouts are dropped so they are rebuilt from the merged bout
            // state.
            mergedBouts.forEach { bout ->
                if (!bout.bool("is_bye") && bout.long("lifecycle") < 4L && !bout.bool("clock_running") && bout.long("red_score") == 0L && bout.long("green_score") == 0L && bout.string("winner_athlete_id").isBlank()) {
                    engines.remove(bout.string("match_id"))
                    engineClockSync.remove(bout.string("match_id"))
                    boutClockTrackers.remove(bout.string("match_id"))
                }
            }
        }
        val mergedAthletes = LinkedHashMap<String, JsonObject>()
        for (rawAthlete in incomingAthletes) {
            val athlete = rawAthlete.jsonObject
            val athleteId = athlete.string("athlete_id")
            // After a reset, incoming athletes are taken as they are.
            val existing = if (destructiveReset) null else existingAthletes[athleteId]
            mergedAthletes[athleteId] =
                if (existing == null) {
                    athlete
                } else {
                    val incomingUpdated = athlete.optLong("updated_at_ms")
                    val localUpdated = existing.optLong("updated_at_ms")
                    // The local end time is kept only when a bout was preserved, the local end is
                    // later, and the incoming record is not newer.
                    val existingEndedLaterButIncomingIsOlder =
                        boutMetadataPreserved &&
                            existing.optLong("last_bout_ended_ms") > athlete.optLong("last_bout_ended_ms") &&
                            incomingUpdated <= localUpdated
                    athlete.updated(
                        "matches_wrestled_today" to JsonPrimitive(
                            if (boutMetadataPreserved) {
                                maxOf(
                                    athlete.optLong("matches_wrestled_today"),
                                    existing.optLong("matches_wrestled_today")
                                )
                            } else {
                                athlete.optLong("matches_wrestled_today")
                            }
                        ),
                        "last_bout_ended_ms" to JsonPrimitive(
                            if (existingEndedLaterButIncomingIsOlder) existing.optLong("last_bout_ended_ms") else athlete.optLong(
                                "last_bout_ended_ms"
                            )
                        ),
                        "updated_at_ms" to JsonPrimitive(maxOf(incomingUpdated, localUpdated)),
                    )
                }
        }
        // After a reset every bout returns to epoch 1 with no delegated device, matching the
        // cleared mats.
        val mergedBoutMap = mergedBouts.map {
            if (destructiveReset) {
                it.updated(
                    "authority_epoch" to JsonPrimitive(1L),
                    "delegated_android_device_id" to JsonPrimitive(""),
                )
            } else {
                it
            }
        }.associateBy { it.string("match_id") }.toMutableMap()
        // Refill brackets and mat queues when terminal results, withdrawals or source resets arrive.
        val hasNewTerminalIncoming =
            !destructiveReset && mergedBoutMap.values.any {
                !it.bool("is_bye") &&
                    it.long("lifecycle") in 5L until 8L &&
                    it.string("winner_athlete_id").isNotBlank()
            }
        val hasWithdrawnIncoming = !destructiveReset && mergedBoutMap.isNotEmpty() && mergedAthletes.values.any { it.isAthleteWithdrawn() }
        if (hasNewTerminalIncoming || hasWithdrawnIncoming || staleIncomingResetDetected) {
            val nowMs = venueTimeMs()
            reconcileVenueBracketsAndWorkload(mergedBoutMap, mergedAthletes, nowMs)
            val matCount = envelope.optLong("mat_count", body.optLong("mat_count", 4L))
            // The mat count defaults to 4 and is clamped to 1..20. A count of 0 promotes mat 1
            // only, and 30 promotes mats 1 to 20.
            for (m in 1..matCount.toInt().coerceIn(1, 20)) {
                promoteVenueMatReadyBout(m, mergedBoutMap, mergedAthletes, nowMs)
            }
        }
        val mergedAthletesArray = JsonArray(mergedAthletes.values.toList())
        val mergedBoutsArray = JsonArray(mergedBoutMap.values.toList())
        // Re-compute venue standings from the merged athletes and bouts.
        if ((hasNewTerminalIncoming || hasWithdrawnIncoming || staleIncomingResetDetected) &&
            (boutMetadataPreserved || standings.isEmpty() || hasWithdrawnIncoming || staleIncomingResetDetected)
        ) {
            standings = computeVenueTeamStandings(mergedAthletes.values.toList(), mergedBoutMap.values.toList())
        }
        body = body.updated(
            "tournament_id" to JsonPrimitive(incomingTournamentId),
            "tournament_name" to JsonPrimitive(incomingName),
            "rules_version" to JsonPrimitive(
                envelope.string("rules_version")
                    .let { if (events.isNotEmpty() || it.isBlank()) activeRulesVersion else it }),
            "snapshot_epoch" to JsonPrimitive(
                if (sameTournament) {
                    // Within a tournament the snapshot epoch only rises. A new tournament takes
                    // the incoming value even if it is lower.
                    maxOf(snapshotEpoch, envelope.optLong("snapshot_epoch"))
                } else {
                    envelope.optLong("snapshot_epoch")
                }
            ),
            "control_sequence_head" to JsonPrimitive(
                if (sameTournament) {
                    maxOf(controlSequenceHead, envelope.optLong("control_sequence_head"))
                } else {
                    envelope.optLong("control_sequence_head")
                }
            ),
            "growth_allowance_tenths" to JsonPrimitive(
                envelope.optLong("growth_allowance_tenths", body.optLong("growth_allowance_tenths"))),
            "consecutive_day_allowance_tenths" to JsonPrimitive(
                envelope.optLong("consecutive_day_allowance_tenths", body.optLong("consecutive_day_allowance_tenths"))),
            "mat_count" to JsonPrimitive(
                envelope.optLong("mat_count", body.optLong("mat_count", 4L)).coerceIn(1L, 20L)),
            "athletes" to mergedAthletesArray,
            "bouts" to mergedBoutsArray,
            "mats" to if (destructiveReset || promoteMirroredState) JsonArray(emptyList()) else body.array("mats"),
            "standings" to standings,
            "bracket_frozen_by_class" to frozenByClass,
        )
        // The response echoes the newly signed projection that publish() produced.
        publish()
        return obj("ok" to true, "snapshotEpoch" to snapshotEpoch, "envelope" to parse(signedProjection))
    }
}
