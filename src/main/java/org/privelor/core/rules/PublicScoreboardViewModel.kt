package org.privelor.core.rules

/**
 * Public-display only model — what the projection screen sees.
 */
data class PublicScoreboardViewModel(
    val matNumber: Int,
    val boutNumberLabel: String,
    val weightClassLabel: String,

    val redDisplayName: String,
    val redTeamName: String,
    val redScore: Int,
    val redPosition: WrestlerPosition,
    val redCautions: Int,
    val redStalling: Int,

    val greenDisplayName: String,
    val greenTeamName: String,
    val greenScore: Int,
    val greenPosition: WrestlerPosition,
    val greenCautions: Int,
    val greenStalling: Int,

    val periodLabel: String,
    val formattedMatchClock: String,
    val matchRemainingMs: Long,
    val matchClockRunning: Boolean,

    val activeAuxiliaryTimerLabel: String?,  // null when none
    val auxiliaryRemainingMs: Long,

    val boutEnded: Boolean,
    val winner: WrestlerCorner?,
    val winType: WinType,

    val nextBoutSummary: String,
    val inTheHoleSummary: String = "",
    /** Whether the bout is shown in practice mode. */
    val isPracticeMode: Boolean = false,
    /** Public-safe mat preview rows. */
    val upcomingBouts: List<MatBoutAssignment> = emptyList(),

    /** Active aux clock is running (public-safe countdown). */
    val auxiliaryClockRunning: Boolean = false,

    /** Operator marked aux time needs review. */
    val auxiliaryTimeNeedsReview: Boolean = false,

    // ---- Screen geometry ----

    /** Target width in pixels for landscape display. */
    val targetWidthPx: Int = 1920,

    /** Target height in pixels for landscape display. */
    val targetHeightPx: Int = 1080,

    /** Percentage of edges to reserve as safe margin. */
    val overscanSafeMarginPercent: Int = 5
)
