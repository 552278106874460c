package org.privelor.app.matside

import java.util.Comparator

/** Primary total ordering: [TeamAcc.totalHalf] descending. */
internal class TotalHalfDescendingComparator : Comparator<TeamAcc> {
  /**
   * b is compared before a, so the larger total sorts first.
   */
  override fun compare(a: TeamAcc, b: TeamAcc): Int = compareValues(b.totalHalf, a.totalHalf)
}
