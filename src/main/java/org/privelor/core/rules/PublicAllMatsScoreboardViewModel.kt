package org.privelor.core.rules

/**
 * Tournament-wide **public** scoreboard projection.
 *
 * A single 1920x1080 full-screen page shows **every active mat's** live score,
 * match clock and state at once (up to [MAX_MATS_PER_PAGE]) and, when a
 * tournament runs more mats than fit on one frame, **cycles pages**
 * at a fixed cadence.
 *
 * Pure data only (no Android/LAN types) so paging/grid math is JVM-testable
 * (mirrors the single-mat [PublicScoreboardViewModel]).
 */
data class PublicAllMatsScoreboardViewModel(
  val tournamentId: String,
  val tournamentName: String,
  val lanPlayerWebUrl: String = "",
  val publicPlayerWebUrl: String = "",
  /** Snapshot generation number. */
  val snapshotEpoch: Long = 1L,
  /** Active mats. */
  val mats: List<PublicScoreboardViewModel>,
  val nowMonotonicNs: Long = 0L,
  val cycleIntervalMs: Long = DEFAULT_CYCLE_INTERVAL_MS,
  val activeMatCount: Int = mats.size,
  val inProgressCount: Int = mats.count {
    /**
     * Because && binds tighter than ||, a running clock counts even after the bout ends; otherwise
     * the mat needs an unended bout with a score or under 120 s left.
     */
    it.matchClockRunning || !it.boutEnded &&
      (it.redScore > 0 || it.greenScore > 0 || it.matchRemainingMs < 120_000L)
  },
  val totalPages: Int = computeTotalPages(mats.size),
  val currentPageIndex: Int = computePageIndex(mats.size, nowMonotonicNs, cycleIntervalMs),
  val visibleMats: List<PublicScoreboardViewModel> =
    computeVisibleMats(mats, currentPageIndex),
  /**
   * Grid columns for the visible mats. Always one column (stacked) so each mat card stays
   * full-width.
   */
  val gridColumns: Int = 1,
  val gridRows: Int = if (mats.size > MAX_MATS_PER_PAGE) MAX_MATS_PER_PAGE else computeGridRows(visibleMats.size, 1),
  val targetWidthPx: Int = 1920,
  val targetHeightPx: Int = 1080,
  /** Safe margin, in percent, around the target frame. */
  val overscanSafeMarginPercent: Int = 5,
) {
  companion object {
    /** Canonical idle cycle: 8 seconds. */
    const val DEFAULT_CYCLE_INTERVAL_MS = 8_000L

    /** Max mats shown per page. */
    const val MAX_MATS_PER_PAGE = 6

    fun computeTotalPages(totalMats: Int, maxPerPage: Int = MAX_MATS_PER_PAGE): Int {
      val per = maxPerPage.coerceAtLeast(1)
      if (totalMats <= 0) return 1
      // Ceiling division, e.g. 13 mats at 6 per page gives 3 pages; zero mats still yields one
      // page.
      return (totalMats + per - 1) / per
    }

    /**
     * Current page index, advancing on the monotonic [cycleIntervalMs] boundary.
     * Pure given (totalMats, nowMonotonicNs, cycleIntervalMs) (JVM-testable).
     */
    fun computePageIndex(
      totalMats: Int,
      nowMonotonicNs: Long,
      cycleIntervalMs: Long = DEFAULT_CYCLE_INTERVAL_MS,
      maxPerPage: Int = MAX_MATS_PER_PAGE,
    ): Int {
      val pages = computeTotalPages(totalMats, maxPerPage)
      if (pages <= 1) return 0
      // Interval is floored at 1 s and converted to ns, e.g. 8_000 ms gives 8e9 ns; with 13 mats
      // (3 pages) at 20 s, 20e9 / 8e9 = 2, so page 2.
      val period = cycleIntervalMs.coerceAtLeast(1_000L) * 1_000_000L
      return ((nowMonotonicNs.coerceAtLeast(0L) / period) % pages).toInt()
    }

    /**
     * Mats visible on [pageIndex]. When all mats fit on one page they are returned as-is;
     * otherwise the page index is clamped to the valid range and that page's slice is returned.
     */
    fun computeVisibleMats(
      mats: List<PublicScoreboardViewModel>,
      pageIndex: Int,
      maxPerPage: Int = MAX_MATS_PER_PAGE,
    ): List<PublicScoreboardViewModel> {
      val per = maxPerPage.coerceAtLeast(1)
      if (mats.size <= per) return mats
      // An out-of-range index is clamped, e.g. page 2 of 13 mats starts at 12 and holds one mat.
      val start = pageIndex.coerceIn(0, computeTotalPages(mats.size, per) - 1) * per
      return mats.drop(start).take(per)
    }

    /** Grid rows to render the visible mats, capped at 6. */
    fun computeGridRows(count: Int, cols: Int = 1): Int {
      if (count <= 0) return 1
      return count.coerceIn(1, MAX_MATS_PER_PAGE)
    }

    /** Mats render as a single stacked column at full screen width. */
    fun computeGridColumns(count: Int): Int = 1

    /** Formats remaining time as `s.t` under a minute, otherwise `m:ss`. */
    fun formatClockMs(remMs: Long): String {
      val s = remMs.coerceAtLeast(0L)
      // Tenths are truncated, e.g. 9_750 ms gives "9.7"; negative input shows "0.0".
      if (s < 60_000L) return "${s / 1000}.${(s % 1000) / 100}"
      val total = s / 1000
      // For example, 125_000 ms gives "2:05".
      return "${total / 60}:${(total % 60).toString().padStart(2, '0')}"
    }
  }
}
