/*
 * Checks decoded binary packet bodies topic by topic and wraps them in signed packets. validate
 * first rejects unknown topics, then decodes the body, checks tournament and bracket identity plus
 * revision, and applies each topic's ranges, ordering and cross-references. sign validates before
 * signing, while verify checks the 64-byte signature first, then validates against the expected
 * tournament and bracket and returns the body. The eventlog helpers pack per-bout word arrays into
 * one array of magic word, header, base word, 16-bit offsets and data, and unpack it with the
 * reverse checks.
 */
package org.privelor.core.protocol

/** Strict validator and signer for the v2 binary wire. */
object BracketBinaryProtocol {
    val topics = listOf("tournament-summary", "mat-board",
        "mat-update", "bout-update", "bracket-state", "bracket-eventlog", "bracket-full")

    /**
     * Only the summary topic is shortened; "mat-board" gives "PriveLor:v2:mat-board", and sign and
     * verify both derive their domain here.
     */
    fun domain(topic: String): String { require(topic in topics)
        return "PriveLor:v2:" + if (topic == "tournament-summary") "summary" else topic }

    /**
     * Little-endian: each word's lowest byte comes first, so 0x01020304 gives 04 03 02 01.
     */
    fun wordsToBytes(words: IntArray): ByteArray { val out = ByteArray(words.size * 4); var i = 0
        for (w in words) for (n in 0 until 4) out[i++] = (w ushr (8 * n)).toByte(); return out }
    fun wordsFromBytes(bytes: ByteArray): IntArray { require(bytes.size % 4 == 0) { "Truncated eventlog word" }
        // Masking with 255 stops negative bytes from sign-extending into the higher bytes.
        return IntArray(bytes.size / 4) { i -> (0 until 4).fold(0) { r, n -> r or ((bytes[i * 4 + n].toInt() and 255).shl(8 * n)) } } }
    /**
     * An empty log passes; the first word is skipped, and every later word needs a tag (low 7
     * bits) in 1..74 and a number (upper 25 bits) no smaller than the one before, so 385 reads as
     * tag 1, number 3.
     */
    private fun boutLog(bytes: ByteArray) { if (bytes.isEmpty()) return; val words = wordsFromBytes(bytes)
        var previous = 0
        for (word in words.drop(1)) { val tag = word and 127; val number = word ushr 7
            require(tag in 1..74 && number >= previous) { "Invalid packed bout log" }; previous = number } }

    /**
     * Layout: magic, header, base word, offset words, then the bouts back to back. The total
     * counts words. For bouts of 2, 1 and 4 words, offsets 0, 2, 3, 7 fill 2 words, data
     * starts at word 5, and the array is 12 words.
     */
    fun packEventlogs(index: Int, base: Int, bouts: List<IntArray>): IntArray {
        require(index in 0..255 && bouts.size <= 255) { "Bracket log header overflow" }
        // Each bout must be non-empty and a valid log; the sum is a Long so the limit check below
        // runs before any Int conversion.
        val totalWords = bouts.sumOf { require(it.isNotEmpty()) { "Missing bout base word" }; boutLog(wordsToBytes(it)); it.size.toLong() }
        require(totalWords <= 65535) { "Bracket log offsets exceed uint16" }
        // There are bouts.size + 1 offsets, the last being the end sentinel, packed two per word
        // and rounded up: 3 bouts need 4 offsets in 2 words.
        val offsetWords = (bouts.size + 2) / 2; val dataOffset = 3 + offsetWords; val out = IntArray(dataOffset + totalWords.toInt())
        // Header: magic, index | bout count << 8 | word count << 16, base word; then 16-bit offsets packed two per word
        out[0] = 1296389682L.toInt(); out[1] = index or (bouts.size shl 8) or (totalWords.toInt() shl 16); out[2] = base
        var position = 0
        // Even offsets go in the low half and odd ones in the high half; the array starts zeroed,
        // so OR is enough, and an unused high half stays zero.
        for (offset in 0..bouts.size) { out[3 + offset / 2] = out[3 + offset / 2] or (position shl ((offset % 2) * 16)); if (offset < bouts.size) { bouts[offset].copyInto(out, dataOffset + position); position += bouts[offset].size } }
        return out }
    fun unpackEventlogs(words: IntArray, index: Long): List<IntArray> {
        // The low header byte must equal the expected bracket index.
        require(words.size >= 4 && words[0] == 1296389682 && (words[1] and 255).toLong() == index) { "Invalid bracket log header" }
        val bouts = (words[1] ushr 8) and 255; val totalWords = words[1] ushr 16
        val offsetWords = (bouts + 2) / 2; val dataOffset = 3 + offsetWords
        // The length must match exactly, so trailing words are rejected as well.
        require(words.size == dataOffset + totalWords) { "Truncated bracket log" }
        fun offset(i: Int) = (words[3 + i / 2] ushr ((i % 2) * 16)) and 65535
        // The first offset must be 0 and the sentinel must equal the total word count.
        require(offset(0) == 0 && offset(bouts) == totalWords) { "Invalid bracket log offsets" }
        // With an even bout count the sentinel sits in a low half; for 2 bouts, offsets 0, 1 and 2
        // fill word 3 and the low half of word 4, whose high half must be zero.
        if (bouts % 2 == 0) require(words[3 + bouts / 2] ushr 16 == 0) { "Nonzero offset padding" }
        // Offsets must strictly increase, so every bout is non-empty, and each slice is checked
        // again as a bout log.
        return List(bouts) { i -> val start = offset(i); val end = offset(i + 1); require(start < end && end <= totalWords) { "Invalid bout offset" }
            words.copyOfRange(dataOffset + start, dataOffset + end).also { boutLog(wordsToBytes(it)) } } }

    /**
     * An empty expected tournament or bracket skips that comparison; scoped checks also require
     * the bracket id pattern.
     */
    private fun identity(t: String, b: String, rev: Long, tournament: String, bracket: String, scoped: Boolean) {
        require(t.length in 1..150 && rev > 0) { "Missing tournament identity or revision" }
        require(tournament.isEmpty() || t == tournament) { "Wrong tournament" }
        require(bracket.isEmpty() || b == bracket) { "Wrong bracket" }
        if (scoped) require(b.matches(Regex("[A-Za-z0-9_-]{1,100}"))) { "Invalid bracket id" } }
    private fun mat(m: BinaryMatUpdate) {
        require(m.mat_id in 1..20 && m.bracket_index <= 255 && m.clock_running <= 1 && m.period <= 9) { "Invalid mat update" }
        boutLog(m.eventlog_words) }
    private fun state(s: BinaryBracketState) {
        require(s.bracket_index <= 255 && s.division in 1..4 && s.weight_index < 14 && s.format in 1..7
            && s.athletes.size <= 255 && s.bouts.size <= 255) { "Invalid bracket state" }
        // Slots and bout numbers are seeded with 0, so 0 is accepted wherever a slot or a
        // next-bout reference is checked.
        val slots = mutableSetOf(0L); val boutNumbers = mutableSetOf(0L); val ids = mutableSetOf<String>(); val matches = mutableSetOf<String>()
        var last = 0L
        // Athlete slots must strictly increase within 1..255 and athlete ids must be unique.
        for (a in s.athletes) { require(a.slot in last + 1..255 && a.team_index > 0 && a.state in 1..5 && a.athlete_id.isNotEmpty() && ids.add(a.athlete_id)) { "Invalid bracket athlete" }
            last = a.slot; slots += a.slot }
        var boutLast = 0L
        // Local bout numbers must strictly increase within 1..255 and match ids must be unique.
        for (b in s.bouts) { require(b.local_number in boutLast + 1..255 && b.flags <= 31 && b.period <= 9 && b.mat_id <= 20 && b.match_id.isNotEmpty() && matches.add(b.match_id)) { "Invalid bracket bout" }
            boutLast = b.local_number; boutNumbers += b.local_number
            require(listOf(b.red_slot, b.green_slot, b.winner_slot, b.loser_slot).all(slots::contains)) { "Unknown athlete slot" } }
        // This is a second pass because an edge may point to a bout listed later.
        for (b in s.bouts) require(b.winner_next in boutNumbers && b.loser_next in boutNumbers) { "Unknown bout edge" }
        // Only the low byte of each placement entry is compared with the known slots.
        require(s.placement_slots.all { (it.toLong() and 255L) in slots }) { "Unknown placement slot" } }
    fun validate(topic: String, body: ByteArray, tournament: String = "", bracket: String = "") {
        domain(topic)
        when (topic) {
            "tournament-summary" -> { val x = decodeBinarySummary(body)
                identity(x.tournament_id, "", x.revision, tournament, bracket, false)
                require(x.mat_count <= 20 && x.rules_hash.size == 32 && x.authority_public_key.size == 32) { "Invalid summary" }
                require(x.teams.map { it.index }.let { it.all { v -> v > 0 } && it.distinct().size == it.size }) { "Duplicate team index" }
                var lastIndex = -1L; val bracketIds = mutableSetOf<String>()
                // Directory entries are checked against the summary's own tournament, with no
                // bracket filter; bracket_index starts at 0 and strictly increases, and bracket
                // ids must be unique.
                for (entry in x.brackets) { identity(x.tournament_id, entry.bracket_id, entry.revision, tournament, "", true)
                    require(entry.bracket_index in lastIndex + 1..255 && entry.division in 1..4 && entry.weight_index < 14
                        && entry.state_sha256.size == 32 && bracketIds.add(entry.bracket_id)) { "Invalid bracket directory" }
                    lastIndex = entry.bracket_index } }
            "bracket-state" -> { val x = decodeBinaryBracketState(body)
                identity(x.tournament_id, x.bracket_id, x.revision, tournament, bracket, true); state(x) }
            "bracket-eventlog" -> { val x = decodeBinaryBracketEventlog(body)
                identity(x.tournament_id, x.bracket_id, x.revision, tournament, bracket, true)
                // The unpacked bouts are discarded; the call is made only for its checks,
                // including the header index match.
                unpackEventlogs(wordsFromBytes(x.eventlog_words), x.bracket_index) }
            "mat-update" -> { val x = decodeBinaryMatUpdate(body)
                identity(x.tournament_id, x.bracket_id, x.revision, tournament, bracket, true); mat(x) }
            "mat-board" -> { val x = decodeBinaryMatBoard(body)
                identity(x.tournament_id, "", x.revision, tournament, bracket, false); var last = 0L
                // Each mat must belong to the board's tournament, mat ids must strictly increase,
                // and no mat revision may exceed the board's.
                for (m in x.mats) { identity(m.tournament_id, m.bracket_id, m.revision, x.tournament_id, "", true); mat(m)
                    require(m.mat_id > last && m.revision <= x.revision) { "Invalid mat board order/revision" }; last = m.mat_id } }
            "bout-update" -> { val x = decodeBinaryBoutUpdate(body)
                identity(x.tournament_id, x.bracket_id, x.revision, tournament, bracket, true)
                // A lone bout has no state alongside it, so its slots and next-bout edges are not
                // checked here.
                require(x.bracket_index <= 255 && x.bout.local_number in 1..255 && x.bout.flags <= 31 && x.bout.period <= 9 && x.bout.mat_id <= 20 && x.bout.match_id.isNotEmpty()) { "Invalid bout update" }
                boutLog(x.eventlog_words) }
            "bracket-full" -> { val x = decodeBinaryBracketFull(body)
                identity(x.tournament_id, x.bracket_id, x.revision, tournament, bracket, true)
                // The embedded state must name the same tournament and bracket as the outer
                // packet.
                identity(x.state.tournament_id, x.state.bracket_id, x.state.revision, x.tournament_id, x.bracket_id, true)
                require(x.revision == x.state.revision) { "Full packet revision mismatch" }; state(x.state)
                // The eventlog must hold exactly one bout log per bout in the state.
                require(unpackEventlogs(wordsFromBytes(x.eventlog_words), x.state.bracket_index).size == x.state.bouts.size) { "Full packet bout count mismatch" } } }
    }
    /**
     * Validation runs with no tournament or bracket filter, so a body that fails validation throws
     * before any signature is made.
     */
    fun sign(topic: String, body: ByteArray, key: ByteArray): ByteArray { validate(topic, body)
        return encodeBinarySignedPacket(BinarySignedPacket(body, DomainCrypto.signDomainBytes(domain(topic), body, key))) }
    fun verify(topic: String, packet: ByteArray, key: ByteArray, tournament: String, bracket: String = ""): ByteArray {
        val signed = decodeBinarySignedPacket(packet)
        // The signature is checked before the body is decoded or validated.
        require(signed.signature.size == 64 && DomainCrypto.verifyDomainBytes(domain(topic), signed.body, key, signed.signature)) { "Invalid binary signature" }
        validate(topic, signed.body, tournament, bracket)
        // A summary must carry the same authority key that was used to verify it.
        if (topic == "tournament-summary") require(decodeBinarySummary(signed.body).authority_public_key.contentEquals(key)) { "Summary key differs from pinned authority" }
        return signed.body }
}
