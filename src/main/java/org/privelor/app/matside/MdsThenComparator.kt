package org.privelor.app.matside

import java.util.Comparator

/** Then [TeamAcc.mds] descending. */
internal class MdsThenComparator(private val baseComparator: Comparator<TeamAcc>) : Comparator<TeamAcc> {
  override fun compare(a: TeamAcc, b: TeamAcc): Int {
    val n = baseComparator.compare(a, b)
    if (n != 0) return n
    // b leads the comparison, giving descending mds after the base order.
    return compareValues(b.mds, a.mds)
  }
}
