package org.privelor.app.matside

import java.util.Comparator

/** Then [TeamAcc.mds] descending. */
internal class MdsThenComparator(private val baseComparator: Comparator<TeamAcc>) : Comparator<TeamAcc> {
  override fun compare(o: TeamAcc, o1: TeamAcc): Int {
    val n = baseComparator.compare(o, o1)
    if (n != 0) return n
    // o1 leads the comparison, giving descending mds after the base order.
    return compareValues(o1.mds, o.mds)
  }
}
