package org.privelor.app.matside

import java.util.Comparator

/** Then [TeamAcc.falls] descending. */
internal class FallsThenComparator(private val baseComparator: Comparator<TeamAcc>) : Comparator<TeamAcc> {
  override fun compare(o: TeamAcc, o1: TeamAcc): Int {
    val n = baseComparator.compare(o, o1)
    if (n != 0) return n
    // o1 is compared first, so a team with 3 falls ranks above one with 1.
    return compareValues(o1.falls, o.falls)
  }
}
