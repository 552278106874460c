package org.privelor.core.rules

/**
 * Which side of the bout card a wrestler's data belongs to (Red vs Green).
 */
enum class WrestlerCorner(val code: Int, val displayLabel: String) {
    RED(0, "Red"),
    GREEN(1, "Green");

    fun opponent(): WrestlerCorner = if (this == RED) GREEN else RED

    /** Corner to show when uniform colors are swapped. */
    fun forUniform(swapped: Boolean): WrestlerCorner = if (swapped) opponent() else this

    companion object {
        private val SCORE_PAIR_REGEX = Regex("\\((\\d+)-(\\d+)\\)")
        /**
         * Only these exact casings are swapped, so "red" is left alone. Word boundaries keep
         * "Greenville" intact.
         */
        private val CORNER_WORD_REGEX = Regex("\\b(Red|Green|RED|GREEN)\\b")

        /**
         * Replaces a generic corner label (for example "Green Wrestler") with the name of
         * [targetUniformCorner]; other names are returned trimmed.
         */
        fun resolveUniformDisplayName(
            rawName: String,
            targetUniformCorner: WrestlerCorner,
            isPracticeMode: Boolean
        ): String {
            // Practice mode ignores the given name and shows the bare enum name, "RED" or "GREEN".
            if (isPracticeMode) return targetUniformCorner.name
            var n = rawName.trim()
            if (n.isEmpty()) return targetUniformCorner.name
            // The match ignores case, but the rewritten label is upper case: "red wrestler"
            // becomes "GREEN WRESTLER" for GREEN.
            when (n.uppercase()) {
                "RED WRESTLER", "GREEN WRESTLER" -> n = "${targetUniformCorner.name} WRESTLER"
                "RED", "GREEN" -> return targetUniformCorner.name
            }
            return n
        }

        /**
         * When [swapped], flips score pairs such as (3-1) and swaps the Red/Green
         * corner words in the text.
         */
        fun formatLastActionForUniform(description: String, swapped: Boolean): String {
            // Unswapped or empty text is returned unchanged.
            if (!swapped || description.isEmpty()) return description
            // Pairs are reversed so the scores follow the swapped colors: "(3-1)" becomes "(1-3)".
            var out = SCORE_PAIR_REGEX.replace(description) { m ->
                "(${m.groupValues[2]}-${m.groupValues[1]})"
            }
            out = CORNER_WORD_REGEX.replace(out) { m ->
                when (m.value) {
                    "Red" -> "Green"
                    "Green" -> "Red"
                    "RED" -> "GREEN"
                    else -> "RED"
                }
            }
            return out
        }
    }
}
