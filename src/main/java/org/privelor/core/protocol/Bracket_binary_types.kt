/*
 * Converts the bracket protocol's message types to and from a tagged binary form, with one encode
 * and one decode function per type, built on BinaryWriter and BinaryReader. Each encoder writes
 * every field under a fixed numeric tag, in a fixed call order, and returns the writer's bytes.
 * Container messages embed a child message by encoding it first and writing the result as a byte
 * field. Each decoder reads fields into an immutable instance that starts at its defaults and
 * throws on any tag it does not know. It then re-encodes the result and passes the original bytes
 * and the re-encoding to binaryCanonical, and nested decoders repeat this for every child.
 */
package org.privelor.core.protocol

/**
 * Writes tags 1–4. Each tag written here must also have a branch in decodeBinaryTeam's when, or
 * every newly encoded team fails to decode with Unknown binary field.
 */
fun encodeBinaryTeam(v: BinaryTeam): ByteArray {
    val writer = BinaryWriter()
    // 4294967295 is 2^32−1, the third argument used for most numeric fields in this file. Revision
    // fields get 2^53−1 instead, and a few fields get 8 or 4.
    writer.number(1, v.index, 4294967295L)
    writer.number(2, v.half_points, 4294967295L)
    writer.text(3, v.name)
    writer.text(4, v.team_id)
    return writer.take()
}

fun decodeBinaryTeam(bytes: ByteArray): BinaryTeam {
    // Starts from the constructor defaults, so a tag missing from the input leaves its field at
    // the default value. Each recognised tag replaces the whole instance through copy.
    var m = BinaryTeam()
    val reader = BinaryReader(bytes)
    // reader.field is the tag of the field that next() just moved to. Each branch reads it with
    // the reader method that mirrors the writer call the encoder uses for that tag.
    while (reader.next()) {
        when (reader.field) {
            // A tag seen twice overwrites the earlier value, so only its last occurrence survives
            // in m.
            1 -> m = m.copy(index = reader.number())
            2 -> m = m.copy(half_points = reader.number())
            3 -> m = m.copy(name = reader.text())
            4 -> m = m.copy(team_id = reader.text())
            else -> error("Unknown binary field")
        }
    }
    // The loop above accepts duplicated or reordered tags. Such input can differ byte for byte
    // from this fresh re-encoding, which binaryCanonical receives alongside the original.
    binaryCanonical(bytes, encodeBinaryTeam(m))
    return m
}

/**
 * Tags 1–7 here must stay in step with the branches of decodeBinaryAthlete. public_stage follows
 * the two text fields at tag 7, so tags do not group by kind.
 */
fun encodeBinaryAthlete(v: BinaryAthlete): ByteArray {
    val writer = BinaryWriter()
    writer.number(1, v.slot, 4294967295L)
    writer.number(2, v.team_index, 4294967295L)
    writer.number(3, v.seed_rank, 4294967295L)
    writer.number(4, v.state, 4294967295L)
    writer.text(5, v.display_name)
    writer.text(6, v.athlete_id)
    writer.number(7, v.public_stage, 4294967295L)
    return writer.take()
}

fun decodeBinaryAthlete(bytes: ByteArray): BinaryAthlete {
    var m = BinaryAthlete()
    val reader = BinaryReader(bytes)
    while (reader.next()) {
        when (reader.field) {
            1 -> m = m.copy(slot = reader.number())
            2 -> m = m.copy(team_index = reader.number())
            3 -> m = m.copy(seed_rank = reader.number())
            4 -> m = m.copy(state = reader.number())
            5 -> m = m.copy(display_name = reader.text())
            6 -> m = m.copy(athlete_id = reader.text())
            7 -> m = m.copy(public_stage = reader.number())
            else -> error("Unknown binary field")
        }
    }
    binaryCanonical(bytes, encodeBinaryAthlete(m))
    return m
}

/**
 * Encodes a bout as 23 tagged fields, with match_id the only text field. The slot and next fields
 * are plain numbers, and nothing here checks that they refer to athletes or bouts in the same
 * bracket.
 */
fun encodeBinaryBout(v: BinaryBout): ByteArray {
    val writer = BinaryWriter()
    writer.number(1, v.local_number, 4294967295L)
    writer.number(2, v.bout_number, 4294967295L)
    writer.number(3, v.round_index, 4294967295L)
    writer.number(4, v.flags, 4294967295L)
    writer.number(5, v.placement_rank, 4294967295L)
    writer.number(6, v.red_slot, 4294967295L)
    writer.number(7, v.green_slot, 4294967295L)
    writer.number(8, v.winner_slot, 4294967295L)
    writer.number(9, v.loser_slot, 4294967295L)
    writer.number(10, v.winner_next, 4294967295L)
    writer.number(11, v.loser_next, 4294967295L)
    // lifecycle and win_type are the only bout fields given 8 as the third argument instead of
    // 2^32−1.
    writer.number(12, v.lifecycle, 8L)
    writer.number(13, v.win_type, 8L)
    writer.number(14, v.red_score, 4294967295L)
    writer.number(15, v.green_score, 4294967295L)
    writer.number(16, v.period, 4294967295L)
    writer.number(17, v.clock_remaining_ds, 4294967295L)
    writer.number(18, v.mat_id, 4294967295L)
    writer.number(19, v.assignment_revision, 4294967295L)
    writer.number(20, v.completed_offset_sec, 4294967295L)
    writer.text(21, v.match_id)
    writer.number(22, v.eventlog_available, 4294967295L)
    writer.number(23, v.edge_flags, 4294967295L)
    return writer.take()
}

/**
 * Mirrors encodeBinaryBout tag for tag. BracketState and BoutUpdate both embed bouts, so changing
 * either function changes their wire form too.
 */
fun decodeBinaryBout(bytes: ByteArray): BinaryBout {
    var m = BinaryBout()
    val reader = BinaryReader(bytes)
    while (reader.next()) {
        when (reader.field) {
            1 -> m = m.copy(local_number = reader.number())
            2 -> m = m.copy(bout_number = reader.number())
            3 -> m = m.copy(round_index = reader.number())
            4 -> m = m.copy(flags = reader.number())
            5 -> m = m.copy(placement_rank = reader.number())
            6 -> m = m.copy(red_slot = reader.number())
            7 -> m = m.copy(green_slot = reader.number())
            8 -> m = m.copy(winner_slot = reader.number())
            9 -> m = m.copy(loser_slot = reader.number())
            10 -> m = m.copy(winner_next = reader.number())
            11 -> m = m.copy(loser_next = reader.number())
            12 -> m = m.copy(lifecycle = reader.number())
            13 -> m = m.copy(win_type = reader.number())
            14 -> m = m.copy(red_score = reader.number())
            15 -> m = m.copy(green_score = reader.number())
            16 -> m = m.copy(period = reader.number())
            17 -> m = m.copy(clock_remaining_ds = reader.number())
            18 -> m = m.copy(mat_id = reader.number())
            19 -> m = m.copy(assignment_revision = reader.number())
            20 -> m = m.copy(completed_offset_sec = reader.number())
            21 -> m = m.copy(match_id = reader.text())
            22 -> m = m.copy(eventlog_available = reader.number())
            23 -> m = m.copy(edge_flags = reader.number())
            else -> error("Unknown binary field")
        }
    }
    binaryCanonical(bytes, encodeBinaryBout(m))
    return m
}

/**
 * Describes one bracket inside a summary: its revision, its eventlog word count and its
 * state_sha256 bytes. It is written only nested under tag 8 of BinarySummary.
 */
fun encodeBinaryDirectoryEntry(v: BinaryDirectoryEntry): ByteArray {
    val writer = BinaryWriter()
    writer.number(1, v.bracket_index, 4294967295L)
    // division gets 4 as its third argument, the same value used for division in
    // encodeBinaryBracketState.
    writer.number(2, v.division, 4L)
    writer.number(3, v.weight_index, 4294967295L)
    writer.number(4, v.revision, 9007199254740991L)
    writer.number(5, v.eventlog_word_count, 4294967295L)
    // state_sha256 is written as raw bytes, and nothing in this file computes it or checks its
    // length.
    writer.bytes(6, v.state_sha256)
    writer.text(7, v.bracket_id)
    writer.text(8, v.weight_class_id)
    return writer.take()
}

fun decodeBinaryDirectoryEntry(bytes: ByteArray): BinaryDirectoryEntry {
    var m = BinaryDirectoryEntry()
    val reader = BinaryReader(bytes)
    while (reader.next()) {
        when (reader.field) {
            1 -> m = m.copy(bracket_index = reader.number())
            2 -> m = m.copy(division = reader.number())
            3 -> m = m.copy(weight_index = reader.number())
            4 -> m = m.copy(revision = reader.number())
            5 -> m = m.copy(eventlog_word_count = reader.number())
            6 -> m = m.copy(state_sha256 = reader.bytes())
            7 -> m = m.copy(bracket_id = reader.text())
            8 -> m = m.copy(weight_class_id = reader.text())
            else -> error("Unknown binary field")
        }
    }
    binaryCanonical(bytes, encodeBinaryDirectoryEntry(m))
    return m
}

/**
 * Writes the scalar and byte fields first. It then writes every team under tag 7 and every
 * directory entry under tag 8, each as an embedded encoding.
 */
fun encodeBinarySummary(v: BinarySummary): ByteArray {
    val writer = BinaryWriter()
    writer.text(1, v.tournament_id)
    writer.number(2, v.base_epoch_utc, 4294967295L)
    writer.number(3, v.revision, 9007199254740991L)
    writer.number(4, v.mat_count, 4294967295L)
    writer.bytes(5, v.rules_hash)
    writer.bytes(6, v.authority_public_key)
    // Teams are written in list order, and the decoder appends them in the order read, so a round
    // trip keeps that order. An empty list writes no tag 7 at all.
    for (item in v.teams) {
        // Every nested-message write in this file passes false as the third argument. Plain byte
        // fields such as rules_hash use the call's default.
        writer.bytes(7, encodeBinaryTeam(item), false)
    }
    for (item in v.brackets) {
        writer.bytes(8, encodeBinaryDirectoryEntry(item), false)
    }
    return writer.take()
}

fun decodeBinarySummary(bytes: ByteArray): BinarySummary {
    var m = BinarySummary()
    val reader = BinaryReader(bytes)
    while (reader.next()) {
        when (reader.field) {
            1 -> m = m.copy(tournament_id = reader.text())
            2 -> m = m.copy(base_epoch_utc = reader.number())
            3 -> m = m.copy(revision = reader.number())
            4 -> m = m.copy(mat_count = reader.number())
            5 -> m = m.copy(rules_hash = reader.bytes())
            6 -> m = m.copy(authority_public_key = reader.bytes())
            // Each tag 7 occurrence appends one decoded team, so repeated tags build the list
            // rather than overwrite a value as scalar tags do.
            7 -> m = m.copy(teams = m.teams + decodeBinaryTeam(reader.bytes()))
            8 -> m = m.copy(brackets = m.brackets + decodeBinaryDirectoryEntry(reader.bytes()))
            else -> error("Unknown binary field")
        }
    }
    // Each team and directory entry has already gone through its own binaryCanonical call inside
    // its decoder before this whole-summary call.
    binaryCanonical(bytes, encodeBinarySummary(m))
    return m
}

/**
 * Athletes and bouts are repeated embedded messages, and placement_slots is one opaque byte field.
 * revision stays at tag 5 here, while the identifiers move to tags 30 and 31.
 */
fun encodeBinaryBracketState(v: BinaryBracketState): ByteArray {
    val writer = BinaryWriter()
    writer.number(1, v.bracket_index, 4294967295L)
    writer.number(2, v.division, 4L)
    writer.number(3, v.weight_index, 4294967295L)
    writer.number(4, v.format, 4294967295L)
    writer.number(5, v.revision, 9007199254740991L)
    for (item in v.athletes) {
        writer.bytes(6, encodeBinaryAthlete(item), false)
    }
    for (item in v.bouts) {
        writer.bytes(7, encodeBinaryBout(item), false)
    }
    writer.bytes(8, v.placement_slots)
    // Tags jump from 8 to 30. Tags 30–32 carry tournament_id, bracket_id and revision in
    // MatUpdate, BracketEventlog and BracketFull, but not every message uses all three.
    writer.text(30, v.tournament_id)
    writer.text(31, v.bracket_id)
    return writer.take()
}

fun decodeBinaryBracketState(bytes: ByteArray): BinaryBracketState {
    var m = BinaryBracketState()
    val reader = BinaryReader(bytes)
    while (reader.next()) {
        when (reader.field) {
            1 -> m = m.copy(bracket_index = reader.number())
            2 -> m = m.copy(division = reader.number())
            3 -> m = m.copy(weight_index = reader.number())
            4 -> m = m.copy(format = reader.number())
            5 -> m = m.copy(revision = reader.number())
            // Athletes are kept in wire order and are not sorted by slot, so list position need
            // not match slot.
            6 -> m = m.copy(athletes = m.athletes + decodeBinaryAthlete(reader.bytes()))
            7 -> m = m.copy(bouts = m.bouts + decodeBinaryBout(reader.bytes()))
            8 -> m = m.copy(placement_slots = reader.bytes())
            30 -> m = m.copy(tournament_id = reader.text())
            31 -> m = m.copy(bracket_id = reader.text())
            else -> error("Unknown binary field")
        }
    }
    binaryCanonical(bytes, encodeBinaryBracketState(m))
    return m
}

/**
 * One mat's current bout: slots, scores, period, clock, the on_deck and in_the_hole numbers, the
 * eventlog_words bytes, and identity tags 30–32.
 */
fun encodeBinaryMatUpdate(v: BinaryMatUpdate): ByteArray {
    val writer = BinaryWriter()
    writer.number(1, v.mat_id, 4294967295L)
    writer.number(2, v.bracket_index, 4294967295L)
    writer.number(3, v.local_number, 4294967295L)
    writer.number(4, v.bout_number, 4294967295L)
    writer.number(5, v.red_slot, 4294967295L)
    writer.number(6, v.green_slot, 4294967295L)
    writer.number(7, v.red_score, 4294967295L)
    writer.number(8, v.green_score, 4294967295L)
    writer.number(9, v.period, 4294967295L)
    writer.number(10, v.clock_remaining_ds, 4294967295L)
    // clock_running is written as a number with the 2^32−1 argument, not as a boolean.
    writer.number(11, v.clock_running, 4294967295L)
    writer.number(12, v.on_deck, 4294967295L)
    writer.number(13, v.in_the_hole, 4294967295L)
    writer.bytes(14, v.eventlog_words)
    writer.text(30, v.tournament_id)
    writer.text(31, v.bracket_id)
    writer.number(32, v.revision, 9007199254740991L)
    return writer.take()
}

fun decodeBinaryMatUpdate(bytes: ByteArray): BinaryMatUpdate {
    var m = BinaryMatUpdate()
    val reader = BinaryReader(bytes)
    while (reader.next()) {
        when (reader.field) {
            1 -> m = m.copy(mat_id = reader.number())
            2 -> m = m.copy(bracket_index = reader.number())
            3 -> m = m.copy(local_number = reader.number())
            4 -> m = m.copy(bout_number = reader.number())
            5 -> m = m.copy(red_slot = reader.number())
            6 -> m = m.copy(green_slot = reader.number())
            7 -> m = m.copy(red_score = reader.number())
            8 -> m = m.copy(green_score = reader.number())
            9 -> m = m.copy(period = reader.number())
            10 -> m = m.copy(clock_remaining_ds = reader.number())
            11 -> m = m.copy(clock_running = reader.number())
            12 -> m = m.copy(on_deck = reader.number())
            13 -> m = m.copy(in_the_hole = reader.number())
            14 -> m = m.copy(eventlog_words = reader.bytes())
            30 -> m = m.copy(tournament_id = reader.text())
            31 -> m = m.copy(bracket_id = reader.text())
            32 -> m = m.copy(revision = reader.number())
            else -> error("Unknown binary field")
        }
    }
    binaryCanonical(bytes, encodeBinaryMatUpdate(m))
    return m
}

/**
 * Wraps any number of MatUpdate encodings under tag 1. It has no bracket_id, so
 * decodeBinaryMatBoard rejects a tag 31 at this level.
 */
fun encodeBinaryMatBoard(v: BinaryMatBoard): ByteArray {
    val writer = BinaryWriter()
    for (item in v.mats) {
        writer.bytes(1, encodeBinaryMatUpdate(item), false)
    }
    writer.text(30, v.tournament_id)
    writer.number(32, v.revision, 9007199254740991L)
    return writer.take()
}

fun decodeBinaryMatBoard(bytes: ByteArray): BinaryMatBoard {
    var m = BinaryMatBoard()
    val reader = BinaryReader(bytes)
    while (reader.next()) {
        when (reader.field) {
            // An unknown tag inside any one mat throws out of the whole board decode, and no
            // partial board is returned.
            1 -> m = m.copy(mats = m.mats + decodeBinaryMatUpdate(reader.bytes()))
            30 -> m = m.copy(tournament_id = reader.text())
            32 -> m = m.copy(revision = reader.number())
            else -> error("Unknown binary field")
        }
    }
    binaryCanonical(bytes, encodeBinaryMatBoard(m))
    return m
}

/**
 * The bout is embedded whole under tag 3, with the bracket's revision at tag 2 and eventlog_words
 * at tag 4.
 */
fun encodeBinaryBoutUpdate(v: BinaryBoutUpdate): ByteArray {
    val writer = BinaryWriter()
    writer.number(1, v.bracket_index, 4294967295L)
    writer.number(2, v.revision, 9007199254740991L)
    writer.bytes(3, encodeBinaryBout(v.bout), false)
    writer.bytes(4, v.eventlog_words)
    writer.text(30, v.tournament_id)
    writer.text(31, v.bracket_id)
    return writer.take()
}

fun decodeBinaryBoutUpdate(bytes: ByteArray): BinaryBoutUpdate {
    var m = BinaryBoutUpdate()
    val reader = BinaryReader(bytes)
    while (reader.next()) {
        when (reader.field) {
            1 -> m = m.copy(bracket_index = reader.number())
            2 -> m = m.copy(revision = reader.number())
            // If tag 3 is absent, bout keeps the BinaryBoutUpdate default, and the re-encode below
            // still writes that default bout under tag 3.
            3 -> m = m.copy(bout = decodeBinaryBout(reader.bytes()))
            4 -> m = m.copy(eventlog_words = reader.bytes())
            30 -> m = m.copy(tournament_id = reader.text())
            31 -> m = m.copy(bracket_id = reader.text())
            else -> error("Unknown binary field")
        }
    }
    binaryCanonical(bytes, encodeBinaryBoutUpdate(m))
    return m
}

/**
 * Uses the same identity tags 30–32 as BracketFull but carries only bracket_index and the event
 * log bytes, without the state.
 */
fun encodeBinaryBracketEventlog(v: BinaryBracketEventlog): ByteArray {
    val writer = BinaryWriter()
    writer.number(1, v.bracket_index, 4294967295L)
    writer.bytes(2, v.eventlog_words)
    writer.text(30, v.tournament_id)
    writer.text(31, v.bracket_id)
    writer.number(32, v.revision, 9007199254740991L)
    return writer.take()
}

fun decodeBinaryBracketEventlog(bytes: ByteArray): BinaryBracketEventlog {
    var m = BinaryBracketEventlog()
    val reader = BinaryReader(bytes)
    while (reader.next()) {
        when (reader.field) {
            1 -> m = m.copy(bracket_index = reader.number())
            2 -> m = m.copy(eventlog_words = reader.bytes())
            30 -> m = m.copy(tournament_id = reader.text())
            31 -> m = m.copy(bracket_id = reader.text())
            32 -> m = m.copy(revision = reader.number())
            else -> error("Unknown binary field")
        }
    }
    binaryCanonical(bytes, encodeBinaryBracketEventlog(m))
    return m
}

/**
 * tournament_id and bracket_id appear both here and inside the embedded state. No code in this
 * file requires the two copies to agree.
 */
fun encodeBinaryBracketFull(v: BinaryBracketFull): ByteArray {
    val writer = BinaryWriter()
    writer.bytes(1, encodeBinaryBracketState(v.state), false)
    writer.bytes(2, v.eventlog_words)
    writer.text(30, v.tournament_id)
    writer.text(31, v.bracket_id)
    writer.number(32, v.revision, 9007199254740991L)
    return writer.take()
}

fun decodeBinaryBracketFull(bytes: ByteArray): BinaryBracketFull {
    var m = BinaryBracketFull()
    val reader = BinaryReader(bytes)
    while (reader.next()) {
        when (reader.field) {
            // decodeBinaryBracketState in turn decodes every athlete and bout, so one unknown tag
            // anywhere in that tree aborts this call.
            1 -> m = m.copy(state = decodeBinaryBracketState(reader.bytes()))
            2 -> m = m.copy(eventlog_words = reader.bytes())
            30 -> m = m.copy(tournament_id = reader.text())
            31 -> m = m.copy(bracket_id = reader.text())
            32 -> m = m.copy(revision = reader.number())
            else -> error("Unknown binary field")
        }
    }
    binaryCanonical(bytes, encodeBinaryBracketFull(m))
    return m
}

/**
 * body and signature are opaque byte fields. body is not decoded here, so the caller chooses which
 * decoder to apply to it.
 */
fun encodeBinarySignedPacket(v: BinarySignedPacket): ByteArray {
    val writer = BinaryWriter()
    writer.bytes(1, v.body)
    writer.bytes(2, v.signature)
    return writer.take()
}

/**
 * Only splits the envelope into body and signature. Nothing in this function checks the signature
 * against the body.
 */
fun decodeBinarySignedPacket(bytes: ByteArray): BinarySignedPacket {
    var m = BinarySignedPacket()
    val reader = BinaryReader(bytes)
    while (reader.next()) {
        when (reader.field) {
            1 -> m = m.copy(body = reader.bytes())
            2 -> m = m.copy(signature = reader.bytes())
            else -> error("Unknown binary field")
        }
    }
    binaryCanonical(bytes, encodeBinarySignedPacket(m))
    return m
}
