/*
 * Turns raw wrestler and team names into short scoreboard labels. shortenWrestlerName cuts a name
 * at " · ", collapses whitespace and keeps short names. It keeps feeder-bout labels with their
 * inner names abbreviated, drops a trailing parenthetical note, and hands long names to
 * formatFirstInitialAndSurname. shortenTeamName strips a trailing team code and common school or
 * club suffixes. The object holds only immutable regexes, sets and lists, so calls share no
 * mutable state.
 */
package org.privelor.core.rules

/**
 * Compact scoreboard labels for wrestler and team names.
 */
object ScoreboardDisplayFormat {
    private val WHITESPACE_RE = Regex("\\s+")
    /**
     * Matches a whole token that is a generational suffix; the dot after JR or SR is optional.
     */
    private val GENERATIONAL_SUFFIX_RE =
        Regex("^(?:JR\\.?|SR\\.?|II|III|IV|V)$", RegexOption.IGNORE_CASE)
    /**
     * The lazy first group leaves only the last token for the suffix, e.g. "John Jr" gives "John"
     * and "Jr".
     */
    private val TRAILING_GENERATIONAL_SUFFIX_RE =
        Regex("^(.+?)\\s+(JR\\.?|SR\\.?|II|III|IV|V)$", RegexOption.IGNORE_CASE)
    /**
     * Feeder-bout label such as "W12 (Smith / Jones)" or "L#3 (Doe)"; group 1 is the tag and group
     * 2 the names.
     */
    private val FEEDER_BOUT_LABEL_RE =
        Regex("^([WL]#?\\d+)\\s*\\(([^)]+)\\)$", RegexOption.IGNORE_CASE)
    private val PAREN_NOTE_RE = Regex("\\s*\\([^)]*\\)\\s*$")
    /**
     * Generic corner names such as "Red" or "Mat 2 Green Wrestler" that are never abbreviated.
     */
    private val CORNER_PLACEHOLDER_RE =
        Regex("^(?:MAT\\s+\\d+\\s+)?(?:RED|GREEN)(?:\\s+(?:CORNER|WRESTLER))?$", RegexOption.IGNORE_CASE)
    /**
     * Trailing parenthesized code of 2 to 8 letters, digits, underscores or hyphens, e.g. "
     * (LHS)".
     */
    private val TEAM_CODE_PAREN_RE = Regex("\\s+\\([A-Za-z0-9_-]{2,8}\\)$")

    /**
     * Lowercase words pulled into the surname when they come just before the last name token.
     */
    private val SURNAME_PARTICLES = setOf(
        "de", "del", "della", "da", "di", "dos", "das", "du", "la", "le", "las", "los",
        "van", "von", "der", "den", "st", "st.", "san", "santa",
    )

    /**
     * Each pattern is anchored at the end and is tried in this order, so an earlier strip can
     * expose a later suffix.
     */
    private val TEAM_SUFFIX_PATTERNS = listOf(
        Regex("\\s+(?:Unified\\s+)?School\\s+District$", RegexOption.IGNORE_CASE),
        Regex("\\s+Wrestling\\s+(?:Club|Academy|Team|Association|RTC)$", RegexOption.IGNORE_CASE),
        Regex("\\s+Wrestling$", RegexOption.IGNORE_CASE),
        Regex(
            "\\s+(?:(?:Union|Unified|Senior|Sr\\.?|Junior|Jr\\.?|Charter|Magnet|Public|Regional|County|Parish|Community|Preparatory|Prep)\\s+)*(?:High\\s+School|H\\.?\\s*S\\.?)$",
            RegexOption.IGNORE_CASE,
        ),
        Regex(
            "\\s+(?:Junior\\s+High(?:\\s+School)?|Jr\\.?\\s+High(?:\\s+School)?|Middle\\s+School|Intermediate\\s+School|Elementary\\s+School)$",
            RegexOption.IGNORE_CASE,
        ),
        Regex("\\s+(?:Senior\\s+High|Sr\\.?\\s+High|Union\\s+High|High)$", RegexOption.IGNORE_CASE),
    )

    /** First letter or digit of the token, uppercased; falls back to its first code point. */
    private fun extractFirstInitial(token: String): String {
        var fallback = ""
        var i = 0
        while (i < token.length) {
            val cp = token.codePointAt(i)
            val str = String(Character.toChars(cp))
            // Keeps the first code point, so a token made only of punctuation still yields a
            // character.
            if (fallback.isEmpty()) fallback = str
            if (Character.isLetterOrDigit(cp)) {
                return str.uppercase()
            }
            // Steps by whole code points, so surrogate pairs are never split.
            i += Character.charCount(cp)
        }
        return fallback.uppercase()
    }

    /**
     * First-initial + surname label.
     * @param spaceAfterDot "J. Doe" when true, "J.Doe" when false.
     */
    fun formatFirstInitialAndSurname(
        rawName: String,
        maxSurnameChars: Int = Int.MAX_VALUE,
        spaceAfterDot: Boolean = true,
    ): String {
        var name = rawName.substringBefore(" · ").trim().replace(WHITESPACE_RE, " ")
        val commaIdx = name.indexOf(',')
        // A comma after position 0 means "Last, First": "Doe, John Jr" becomes "John Doe Jr",
        // "Doe, Jr." becomes "Doe Jr." and "Doe, John" becomes "John Doe".
        if (commaIdx > 0) {
            var last = name.substring(0, commaIdx).trim()
            var suffix = name.substring(commaIdx + 1).trim()
            if (last.isNotEmpty() && suffix.isNotEmpty()) {
                if (GENERATIONAL_SUFFIX_RE.matches(suffix)) {
                    name = "$last $suffix"
                } else {
                    val trailing = TRAILING_GENERATIONAL_SUFFIX_RE.matchEntire(suffix)
                    name = if (trailing != null) {
                        "${trailing.groupValues[1].trim()} $last ${trailing.groupValues[2]}"
                    } else {
                        "$suffix $last"
                    }
                }
            }
        }
        val raw = name.split(WHITESPACE_RE).filter { it.isNotBlank() }
        if (raw.size < 2) {
            return when {
                // A single token is cut only past maxSurnameChars + 2; the MAX_VALUE - 2 check
                // keeps that sum from overflowing.
                name.length <= maxSurnameChars || maxSurnameChars >= Int.MAX_VALUE - 2 -> name
                else -> name.take(maxSurnameChars + 2)
            }
        }
        val firstInitial = extractFirstInitial(raw.first())
        if (firstInitial.isEmpty()) return name
        var surnameEnd = raw.lastIndex
        var surnameStart: Int
        val generationalSuffix: String
        // A suffix is split off only when there are three or more tokens, so "John Jr" keeps "Jr"
        // as the surname.
        if (raw.size >= 3 && GENERATIONAL_SUFFIX_RE.matches(raw[surnameEnd])) {
            generationalSuffix = raw[surnameEnd]
            surnameEnd -= 1
        } else {
            generationalSuffix = ""
        }
        surnameStart = surnameEnd
        var particleSpan = 0
        // Takes at most two particles and never index 0: "Ludwig van der Berg" gives surnameStart
        // 1 and the label "L. van der Berg".
        while (surnameStart > 1 && particleSpan < 2 && raw[surnameStart - 1].lowercase() in SURNAME_PARTICLES) {
            surnameStart -= 1
            particleSpan += 1
        }
        val sep = if (spaceAfterDot) ". " else "."
        var surname = raw.subList(surnameStart, surnameEnd + 1).joinToString(" ")
        // If a label with particles passes 20 characters, only the last surname token is kept.
        if ("$firstInitial$sep$surname".length > 20 && surnameStart < surnameEnd) {
            surname = raw[surnameEnd]
        }
        if (surname.length > maxSurnameChars) {
            surname = surname.take(maxSurnameChars)
        }
        var short = "$firstInitial$sep$surname"
        // The suffix is added only in the spaced form and only if the label stays at 18 characters
        // or fewer, e.g. "J. Doe Jr.".
        if (generationalSuffix.isNotEmpty() && spaceAfterDot) {
            val candidate = "$short $generationalSuffix"
            if (candidate.length <= 18) short = candidate
        }
        return short
    }

    /** Shorter label: drops a trailing parenthetical note and abbreviates long names. */
    fun shortenWrestlerName(raw: String, maxFullLength: Int = 15): String {
        var name = raw.substringBefore(" · ").trim().replace(WHITESPACE_RE, " ")
        if (name.isBlank()) return ""
        // A long feeder label gets an uppercased tag and inner names over 12 characters
        // abbreviated: "w12 (Jonathan Smithers / Al Li)" becomes "W12 (J. Smithers / Al Li)".
        FEEDER_BOUT_LABEL_RE.matchEntire(name)?.let { feederMatch ->
            if (name.length <= maxFullLength) return name
            val tag = feederMatch.groupValues[1].uppercase()
            val inner = feederMatch.groupValues[2]
            val parts = inner.split('/').map { it.trim() }.filter { it.isNotEmpty() }
            val shortened = parts.map { p ->
                if (p.length > 12) formatFirstInitialAndSurname(p) else p
            }
            val innerShort = if (shortened.isNotEmpty()) shortened.joinToString(" / ") else null
            // If the parentheses hold only slashes or spaces, the label is just the tag.
            return if (innerShort != null) "$tag ($innerShort)" else tag
        }
        name = name.replace(PAREN_NOTE_RE, "").trim()
        // If the name was only a note, the cleaned input is used again, so the result is never
        // blank.
        if (name.isBlank()) name = raw.substringBefore(" · ").trim().replace(WHITESPACE_RE, " ")
        if (name.length <= maxFullLength) return name
        if (CORNER_PLACEHOLDER_RE.matches(name)) return name
        return formatFirstInitialAndSurname(name)
    }

    fun shortenTeamName(raw: String): String {
        var name = raw.trim().replace(WHITESPACE_RE, " ")
        if (name.isBlank()) return ""
        // A name that is only a code in parentheses is restored rather than left empty.
        name = name.replace(TEAM_CODE_PAREN_RE, "").trim()
        if (name.isBlank()) name = raw.trim().replace(WHITESPACE_RE, " ")
        // The second pass catches suffixes exposed out of list order: "Lincoln Wrestling High
        // School" becomes "Lincoln Wrestling", then "Lincoln".
        repeat(2) {
            var changed = false
            for (pattern in TEAM_SUFFIX_PATTERNS) {
                val stripped = pattern.replace(name, "").trim()
                // A strip is skipped if it would leave fewer than 2 characters.
                if (stripped != name && stripped.length >= 2) {
                    name = stripped
                    changed = true
                }
            }
            if (!changed) return name
        }
        return name
    }
}
