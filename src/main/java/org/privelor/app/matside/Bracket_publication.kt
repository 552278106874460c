/*
 * Builds the signed binary packets a venue publishes for a tournament from a JSON snapshot: an
 * update for each bout, then state, event log and full packets for each bracket, an update for
 * each mat, a mat board and a tournament summary. bracketPublication walks the brackets in sorted
 * id order, gathering directory entries and the head bout of each mat queue as it goes, and passes
 * every packet through emitPacket. emitPacket reuses an earlier signed packet from `previous` when
 * that packet's content, with revisions stripped, still matches. binaryPublicationContent defines
 * that comparison by zeroing every revision field and re-encoding. If content changed but the base
 * revision would not rise above the last published summary's revision, the whole publication is
 * rebuilt once with a higher revision floor.
 */
package org.privelor.app.matside

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.privelor.core.protocol.BinaryAthlete
import org.privelor.core.protocol.BinaryBout
import org.privelor.core.protocol.BinaryBoutUpdate
import org.privelor.core.protocol.BinaryBracketEventlog
import org.privelor.core.protocol.BinaryBracketFull
import org.privelor.core.protocol.BinaryBracketState
import org.privelor.core.protocol.BinaryDirectoryEntry
import org.privelor.core.protocol.BinaryMatBoard
import org.privelor.core.protocol.BinaryMatUpdate
import org.privelor.core.protocol.BinarySummary
import org.privelor.core.protocol.BinaryTeam
import org.privelor.core.protocol.BracketBinaryProtocol
import org.privelor.core.protocol.DomainCrypto
import org.privelor.core.protocol.KeyPairMaterial
import org.privelor.core.protocol.MatEventlog
import org.privelor.core.protocol.SignedEvent
import org.privelor.core.protocol.decodeBinaryBoutUpdate
import org.privelor.core.protocol.decodeBinaryBracketEventlog
import org.privelor.core.protocol.decodeBinaryBracketFull
import org.privelor.core.protocol.decodeBinaryBracketState
import org.privelor.core.protocol.decodeBinaryMatBoard
import org.privelor.core.protocol.decodeBinaryMatUpdate
import org.privelor.core.protocol.decodeBinarySignedPacket
import org.privelor.core.protocol.decodeBinarySummary
import org.privelor.core.protocol.encodeBinaryBoutUpdate
import org.privelor.core.protocol.encodeBinaryBracketEventlog
import org.privelor.core.protocol.encodeBinaryBracketFull
import org.privelor.core.protocol.encodeBinaryBracketState
import org.privelor.core.protocol.encodeBinaryMatBoard
import org.privelor.core.protocol.encodeBinaryMatUpdate
import org.privelor.core.protocol.encodeBinarySummary

/**
 * Returns packets in emission order. For each bracket that is its bout updates, then
 * bracket-state, bracket-eventlog and bracket-full; after all brackets come the mat updates, the
 * mat board and the summary. `previous` is keyed "topic:bracketId:itemId". A revisionFloor above
 * zero raises the base revision and forces bracket-state packets to be re-signed.
 */
fun bracketPublication(
    body: JsonObject,
    key: KeyPairMaterial,
    rulesHash: ByteArray,
    events: List<SignedEvent>,
    previous: Map<String, VenueBracketPacket> = emptyMap(),
    revisionFloor: Long = 0
): List<VenueBracketPacket> {
    val tournamentId = body.string("tournament_id")
    // Missing fields read as 0, so the trailing 1 keeps the revision at least 1. For example,
    // epoch 12, head 15 and floor 0 give 15.
    val baseRevision = maxOf(
        body.long("snapshot_epoch"), body.long("control_sequence_head"), revisionFloor, 1
    )
    // This is the first event's auditTimeMs in whole seconds (integer division), or 0 with no
    // events; it seeds event-log packing and the summary.
    val genesis =
        events.firstOrNull()?.auditTimeMs?.div(1000) ?: 0L
    val athletes = body.objectRows("athletes")
    val bouts = body.objectRows("bouts")
    val standing = body.objectRows("standings")
    // The sorted map fixes the team slot order. Athletes without a team_id form their own group
    // under the empty key.
    val teamGroups = athletes.groupBy { it.string("team_id") }.toSortedMap()
    // Slots are 1-based in team-id order. The score is total_points doubled and truncated, so 12.5
    // becomes 25 and half points survive as an integer. A team with no standings row scores 0, and
    // its name comes from its first athlete row.
    val teamSlots = teamGroups.entries.mapIndexed { slot, (teamId, rows) ->
        val standingRow = standing.firstOrNull { it.string("team_id") == teamId }
        val score = standingRow?.get("total_points")?.jsonPrimitive?.doubleOrNull ?: 0.0
        BinaryTeam(slot + 1L, (score * 2).toLong(), rows.first().string("team_name"), teamId)
    }
    val teamLookup = teamSlots.associate { it.team_id to it.index }
    val packets = mutableListOf<VenueBracketPacket>()
    val directory = mutableListOf<BinaryDirectoryEntry>()
    val mats = sortedMapOf<Long, BinaryMatUpdate>()
    // Queues keep only bouts on a mat (id above 0) with lifecycle 2 to 5 that are not effective
    // byes. The stable sort then moves lifecycle 4–5 or running-clock bouts ahead of the rest
    // while keeping orderUpcomingBouts' order within each group.
    val activeBouts =
        bouts.filter { it.long("assigned_mat_id") > 0 && it.long("lifecycle") in 2..5 && !AndroidLocalVenueServer.isEffectiveByeBout(it, bouts) }
    val matQueues = activeBouts.groupBy { it.long("assigned_mat_id") }.mapValues { (_, rows) ->
        AndroidLocalVenueServer.orderUpcomingBouts(rows).sortedWith(
            compareBy { if (it.long("lifecycle") in 4..5 || it.boolean("clock_running")) 0 else 1 }
        )
    }
    // A blank bracket_id is synthesized from division and weight. For example, a blank division
    // with weight 132 gives "bracket-varsity-132". Sorting makes the bracket index deterministic.
    val grouped = bouts.groupBy {
        it.string("bracket_id").ifBlank {
            "bracket-${it.string(
                "division_id"
            ).ifBlank {
                "varsity"
            }}-${it.string("weight_class_id")}"
        }
    }.toSortedMap()
    // Caps bracket indexes at 0..255; a larger snapshot throws IllegalArgumentException.
    require(grouped.size <= 256)
    grouped.entries.forEachIndexed { bracketIndex, (bracketId, sourceBouts) ->
        val ordered = sourceBouts.sortedBy { it.string("match_id") }
        val first = ordered.first()
        val divisionName =
            first.string("division_id").ifBlank { "varsity" }.lowercase()
        // Division names are lowercased and a blank becomes varsity, so "JV" maps to 3. Any
        // unlisted division gets 1.
        val grade = when (divisionName) {
            "girls" -> 2L
            "novice", "jv" -> 3L
            "u16" -> 4L
            else -> 1L
        }
        val highSchool = listOf(
            "106",
            "113",
            "120",
            "126",
            "132",
            "138",
            "144",
            "150",
            "157",
            "165",
            "175",
            "190",
            "215",
            "285"
        )
        val girls = listOf(
            "100",
            "107",
            "114",
            "120",
            "126",
            "132",
            "138",
            "145",
            "152",
            "165",
            "175",
            "185",
            "205",
            "235"
        )
        val scale = if (grade == 2L) girls else highSchool
        val fallbackScale = if (grade == 2L) highSchool else girls
        val weightClass = first.string("weight_class_id")
        // Takes the 0-based position in the grade's own scale, then in the other scale, else 0.
        // For example, varsity "145" is absent from highSchool but sits at index 7 in girls,
        // giving 7.
        val weightIndex = scale.indexOf(weightClass).takeIf { it >= 0 }
            ?: fallbackScale.indexOf(weightClass).takeIf { it >= 0 }
            ?: 0
        // Any athlete named as red, green, winner or loser in this bracket's bouts counts as
        // participating.
        val participatingAthleteIds = ordered.flatMap {
            listOf(
                it.string("red_athlete_id"),
                it.string("green_athlete_id"),
                it.string("winner_athlete_id"),
                it.string("loser_athlete_id")
            )
        }.filter { it.isNotBlank() }.toSet()
        // Also includes athletes whose weight class and normalized division match the bracket even
        // if they appear in no bout. Sorting by athlete_id keeps the athlete slots stable.
        val bracketAthletes = athletes.filter {
            it.string("athlete_id") in participatingAthleteIds || (it.string("weight_class_id") == weightClass && it.string(
                "division_id"
            ).lowercase()
                .ifBlank {
                    "varsity"
                } == divisionName)
        }.sortedBy { it.string("athlete_id") }
        // Slots run 1..255 because 0 is reserved for "none" in the lookups below; exceeding either
        // count throws IllegalArgumentException.
        require(bracketAthletes.size <= 255 && ordered.size <= 255)
        val slots = bracketAthletes.mapIndexed { slot, row ->
            val stage = row.long("check_in_stage")
            // Check-in stage 6 or more maps to 3 and stage 2–5 maps to 2; anything lower,
            // including a missing stage, maps to 1.
            val verification = when {
                stage >= 6 -> 3L
                stage >= 2 -> 2L
                else -> 1L
            }
            // An athlete whose team_id has no team slot gets team 0.
            BinaryAthlete(
                slot + 1L, teamLookup[row.string("team_id")] ?: 0, row.long("seed_rank"),
                verification, row.string("public_display_name"), row.string("athlete_id"), stage
            )
        }
        // The empty-key entry, together with the `?: 0L` fallbacks below, makes blank or unknown
        // athlete and match ids resolve to slot 0.
        val athleteSlots = slots.associate { it.athlete_id to it.slot } + ("" to 0L)
        val boutSlots = ordered.mapIndexed { slot, row ->
            row.string("match_id") to slot + 1L
        }.toMap() + ("" to 0L)
        // A placement bout of rank r writes the winner slot at index r-1 and the loser slot at
        // index r. Rank 3 therefore fills bytes 2 and 3, and rank 7 fills bytes 6 and 7, the last
        // two.
        val placements = ByteArray(8)
        val packedEventlogs = mutableListOf<IntArray>()
        val binaryBouts = mutableListOf<BinaryBout>()
        ordered.forEach { row ->
            val boutEvents = events.filter { it.matchId == row.string("match_id") }
            // When MatEventlog.pack yields nothing, nativeBoutEventlog is tried on the same
            // events.
            val packedLog = MatEventlog.pack(boutEvents).let { if (it.isEmpty()) nativeBoutEventlog(boutEvents) else it }
            // Bits: 1 consolation, 2 placement, 4 true second challenge, 8 bye, 16 green won. A
            // consolation placement bout won by green gives 1|2|16 = 19.
            val flags = (if (row.boolean("is_consolation")) 1L else 0L) or
                    (if (row.boolean("is_placement_bout")) 2L else 0L) or
                    (if (row.boolean("is_true_second_challenge")) 4L else 0L) or
                    (if (row.boolean("is_bye")) 8L else 0L) or
                    (if (row.string("winner_athlete_id")
                            .isNotBlank() && row.string("winner_athlete_id") == row.string("green_athlete_id")
                    )
                        16L
                    else 0L)
            // Blank or unrecognized win_type values encode as 0.
            val decision = when (row.string("win_type")) {
                "DEC", "DECISION" -> 1L; "MD", "MAJOR_DECISION" -> 2L; "TF", "TECHNICAL_FALL" -> 3L; "FALL" -> 4L
                "DQ", "DISQUALIFICATION" -> 5L; "INJURY_DEFAULT" -> 6L; "BYE", "FORFEIT" -> 7L
                "MEDICAL_FORFEIT" -> 8L; else -> 0L
            }
            val localMatch = boutSlots[row.string("match_id")] ?: 0L
            val localBoutNumber = row.long("bout_number")
            val localRoundIndex = row.long("round_index")
            val localPlacementRank = row.long("placement_rank")
            val localRedSlot = athleteSlots[row.string("red_athlete_id")] ?: 0L
            val localGreenSlot = athleteSlots[row.string("green_athlete_id")] ?: 0L
            val localWinnerSlot = athleteSlots[row.string("winner_athlete_id")] ?: 0L
            val localLoserSlot = athleteSlots[row.string("loser_athlete_id")] ?: 0L
            val localWinnerNextSlot = boutSlots[row.string("winner_next_match_id")] ?: 0L
            val localLoserNextSlot = boutSlots[row.string("loser_next_match_id")] ?: 0L
            // Lifecycle shifts down by one and is clamped at 0, so 3 becomes 2 and a missing 0
            // stays 0.
            val localLifecycle = (row.long("lifecycle") - 1).coerceAtLeast(0)
            val localRedScore = row.long("red_score")
            val localGreenScore = row.long("green_score")
            val localPeriod = row.long("period_number")
            // Stored in tenths of a second: 95,450 ms becomes 954. Completion time below is
            // truncated to whole seconds.
            val localClockDs = row.long("clock_remaining_ms") / 100L
            val localMatId = row.long("assigned_mat_id")
            val localAssignmentRevision = row.long("assignment_revision")
            val localCompletedAtSec = row.long("completed_at_ms") / 1000L
            val localMatchId = row.string("match_id")
            // This is 0 only when both packing paths produced no words.
            val localHasEventlog = if (packedLog.isEmpty()) 0L else 1L
            val bout = BinaryBout(
                localMatch,
                localBoutNumber,
                localRoundIndex,
                flags,
                localPlacementRank,
                localRedSlot,
                localGreenSlot,
                localWinnerSlot,
                localLoserSlot,
                localWinnerNextSlot,
                localLoserNextSlot,
                localLifecycle,
                decision,
                localRedScore,
                localGreenScore,
                localPeriod,
                localClockDs,
                localMatId,
                localAssignmentRevision,
                localCompletedAtSec,
                localMatchId,
                localHasEventlog
            )
            // A bout without a log still contributes one zero word, so packedEventlogs stays
            // aligned one-to-one with binaryBouts for packEventlogs.
            packedEventlogs += if (packedLog.isEmpty()) intArrayOf(0) else packedLog
            // Only placement bouts that are not true second challenges, have rank 1..7 and have a
            // winner record placements. Later bouts of the same rank overwrite earlier ones.
            if (bout.flags and 2L != 0L && bout.flags and 4L == 0L && bout.placement_rank in 1..7 && bout.winner_slot > 0) {
                placements[bout.placement_rank.toInt() - 1] = bout.winner_slot.toByte()
                placements[bout.placement_rank.toInt()] = bout.loser_slot.toByte()
            }
            // Built from packedLog itself, so a bout with no log gets an empty byte array here,
            // not the padded zero word.
            val encodedUpdate = BracketBinaryProtocol.wordsToBytes(packedLog)
            // Each bout update is keyed by its bracket id and its 1-based local slot.
            emitPacket(
                previous, revisionFloor, key, packets, "bout-update", bracketId, bout.local_number,
                encodeBinaryBoutUpdate(
                    BinaryBoutUpdate(
                        bracketIndex.toLong(), baseRevision, bout, encodedUpdate, tournamentId,
                        bracketId
                    )
                )
            )
            val matId = bout.mat_id
            val queue = matQueues[matId].orEmpty()
            // A mat update is recorded only for the bout at the head of its mat's queue, compared
            // by JSON equality. The next two queued bouts' numbers are added, with 0 when a queue
            // is shorter. Mat id 0 has no queue and never matches.
            if (queue.firstOrNull() == row) mats[matId] = BinaryMatUpdate(
                matId, bracketIndex.toLong(), bout.local_number, bout.bout_number, bout.red_slot,
                bout.green_slot, bout.red_score, bout.green_score, bout.period,
                bout.clock_remaining_ds, if (row.boolean("clock_running")) 1 else 0,
                queue.getOrNull(1)?.long("bout_number") ?: 0L,
                queue.getOrNull(2)?.long("bout_number") ?: 0L, encodedUpdate, tournamentId, bracketId,
                baseRevision
            )
            binaryBouts += bout
        }
        val structureCode = when (ordered.first().string("format")) {
            "ROUND_ROBIN_POOL" -> 5L
            "POOL_TO_BRACKET" -> 6L
            "TEAM_DUAL" -> 7L
            else -> if (bracketAthletes.size <= 8) 1L else if (bracketAthletes.size <= 16) 2L else if (bracketAthletes.size <= 32) 3L else 4L
        }
        // The state is decoded back from the packet actually emitted. When emitPacket reuses an
        // old packet, the directory hash and revision, and the eventlog and full packets, follow
        // that reused state.
        val stateBody = decodeBinarySignedPacket(
            emitPacket(
                previous, revisionFloor, key, packets, "bracket-state", bracketId, 0,
                encodeBinaryBracketState(
                    BinaryBracketState(
                        bracketIndex.toLong(), grade, weightIndex.toLong(), structureCode, baseRevision,
                        slots, binaryBouts, placements, tournamentId, bracketId
                    )
                )
            ).bytes
        ).body
        val state = decodeBinaryBracketState(stateBody)
        // All bout logs for the bracket are packed together with the bracket index and the genesis
        // seconds.
        val encodedEvents = BracketBinaryProtocol.wordsToBytes(
            BracketBinaryProtocol.packEventlogs(
                bracketIndex, genesis.toInt(), packedEventlogs
            )
        )
        // The event length is counted in 4-byte words.
        directory += BinaryDirectoryEntry(
            bracketIndex.toLong(),
            grade,
            weightIndex.toLong(),
            state.revision,
            encodedEvents.size / 4L,
            DomainCrypto.sha256(stateBody),
            bracketId,
            first.string("weight_class_id")
        )
        emitPacket(
            previous, revisionFloor, key, packets, "bracket-eventlog", bracketId, 0,
            encodeBinaryBracketEventlog(
                BinaryBracketEventlog(
                    bracketIndex.toLong(), encodedEvents, tournamentId, bracketId,
                    state.revision
                )
            )
        )
        emitPacket(
            previous, revisionFloor, key, packets, "bracket-full", bracketId, 0,
            encodeBinaryBracketFull(
                BinaryBracketFull(
                    state, encodedEvents, tournamentId, bracketId,
                    state.revision
                )
            )
        )
    }
    // Mat updates are emitted in ascending mat id and keyed by bracket id and mat id. Decoding the
    // emitted packets means the board carries any reused updates as published.
    val matUpdates = mats.values.map {
        decodeBinaryMatUpdate(
            decodeBinarySignedPacket(
                emitPacket(
                    previous, revisionFloor, key, packets, "mat-update", it.bracket_id, it.mat_id,
                    encodeBinaryMatUpdate(it)
                ).bytes
            ).body
        )
    }
    // Tournament-wide packets use an empty bracket id and item 0 as their key parts.
    emitPacket(
        previous, revisionFloor, key, packets, "mat-board", "", 0,
        encodeBinaryMatBoard(BinaryMatBoard(matUpdates, tournamentId, baseRevision))
    )
    emitPacket(
        previous, revisionFloor, key, packets, "tournament-summary", "", 0,
        encodeBinarySummary(
            BinarySummary(
                tournamentId, genesis, baseRevision, body.long("mat_count"), rulesHash,
                key.publicKey, teamSlots, directory
            )
        )
    )
    // This is the revision of the previously published summary, or 0 when there was none.
    val stableRevision =
        previous.values.firstOrNull { it.topic == "tournament-summary" }?.let {
            decodeBinarySummary(
                decodeBinarySignedPacket(it.bytes).body
            ).revision
        } ?: 0L
    // Content changed without a newer revision: republish above the last published revision.
    if (baseRevision <= stableRevision) {
        // Packets with no previous counterpart never trigger this. The first mismatch restarts
        // with floor stableRevision + 1, which lifts baseRevision above stableRevision, so the
        // second pass skips this check and cannot recurse again.
        packets.forEach { packet ->
            val previousPacket = previous["${packet.topic}:${packet.bracketId}:${packet.itemId}"]
            if (previousPacket != null && !bracketPacketContent(previousPacket).contentEquals(bracketPacketContent(packet))) {
                return bracketPublication(body, key, rulesHash, events, previous, stableRevision + 1)
            }
        }
    }
    return packets
}

// Reuses the previously signed packet when its revision-independent content is unchanged.
private fun emitPacket(
    previous: Map<String, VenueBracketPacket>,
    floor: Long,
    key: KeyPairMaterial,
    output: MutableList<VenueBracketPacket>,
    topic: String,
    bracketId: String,
    itemId: Long,
    body: ByteArray
): VenueBracketPacket {
    // This key format must match the one bracketPublication uses when checking for changes.
    val old = previous["$topic:$bracketId:$itemId"]
    // Under a revision floor, bracket-state is always re-signed, even when its content is
    // unchanged.
    val flatEpoch = topic == "bracket-state" && floor > 0
    val packet = if (old == null || flatEpoch ||
        !binaryPublicationContent(topic, decodeBinarySignedPacket(old.bytes).body)
            .contentEquals(binaryPublicationContent(topic, body))
    )
        // A new packet is signed over the topic and the full body, including the current revision.
        // An old packet is kept byte for byte, along with its older revision.
        VenueBracketPacket(topic, bracketId, itemId, BracketBinaryProtocol.sign(topic, body, key.privateKey))
    else old
    output += packet
    return packet
}

/**
 * Exposes the revision-stripped comparison form so bracketPublication can detect changed packets.
 */
fun bracketPacketContent(packet: VenueBracketPacket): ByteArray =
    binaryPublicationContent(packet.topic, decodeBinarySignedPacket(packet.bytes).body)

/**
 * Zeroes every revision field, including the nested state in a full packet, each mat on the board
 * and each summary directory entry, before re-encoding. Bodies that differ only in revisions then
 * compare equal. An unknown topic throws IllegalStateException.
 */
private fun binaryPublicationContent(topic: String, body: ByteArray): ByteArray = when (topic) {
    "bout-update" -> encodeBinaryBoutUpdate(decodeBinaryBoutUpdate(body).copy(revision = 0))
    "bracket-state" -> encodeBinaryBracketState(
        decodeBinaryBracketState(body).copy(
            revision = 0
        )
    )

    "bracket-eventlog" -> encodeBinaryBracketEventlog(
        decodeBinaryBracketEventlog(
            body
        ).copy(revision = 0)
    )

    "bracket-full" -> {
        val full = decodeBinaryBracketFull(body)
        encodeBinaryBracketFull(
            full.copy(
                state = full.state.copy(revision = 0),
                revision = 0
            )
        )
    }

    "mat-update" -> encodeBinaryMatUpdate(decodeBinaryMatUpdate(body).copy(revision = 0))
    "mat-board" -> decodeBinaryMatBoard(body).let {
        encodeBinaryMatBoard(
            it.copy(
                mats = it.mats.map { update -> update.copy(revision = 0) },
                revision = 0
            )
        )
    }

    "tournament-summary" -> decodeBinarySummary(body).let { summary ->
        encodeBinarySummary(
            summary.copy(
                revision = 0,
                brackets = summary.brackets.map { it.copy(revision = 0) }
            )
        )
    }

    else -> error("Unknown binary topic")
}

/**
 * A missing key or JSON null reads as the empty string; a non-primitive value makes jsonPrimitive
 * throw.
 */
private fun JsonObject.string(key: String): String =
    get(key)?.jsonPrimitive?.contentOrNull.orEmpty()

/**
 * A missing, null or non-integer value reads as 0.
 */
private fun JsonObject.long(key: String): Long =
    get(key)?.jsonPrimitive?.longOrNull ?: 0

/**
 * A missing, null or non-boolean value reads as false.
 */
private fun JsonObject.boolean(key: String): Boolean =
    get(key)?.jsonPrimitive?.booleanOrNull ?: false

/**
 * A missing key gives an empty list; an element that is not an object throws.
 */
private fun JsonObject.objectRows(key: String): List<JsonObject> =
    get(key)?.jsonArray?.map { it.jsonObject } ?: emptyList()
