package org.privelor.app.matside

import java.util.Comparator

/** Primary total ordering: [TeamAcc.totalHalf] descending. */
internal class TotalHalfDescendingComparator : Comparator<TeamAcc> {
  /**
   * o1 is compared before o, so the larger total sorts first.
   */
  override fun compare(o: TeamAcc, o1: TeamAcc): Int = compareValues(o1.totalHalf, o.totalHalf)
}
