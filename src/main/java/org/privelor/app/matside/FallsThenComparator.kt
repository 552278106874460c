package org.privelor.app.matside

import java.util.Comparator

/** Then [TeamAcc.falls] descending. */
internal class FallsThenComparator(private val baseComparator: Comparator<TeamAcc>) : Comparator<TeamAcc> {
  override fun compare(a: TeamAcc, b: TeamAcc): Int {
    val n = baseComparator.compare(a, b)
    if (n != 0) return n
    // b is compared first, so a team with 3 falls ranks above one with 1.
    return compareValues(b.falls, a.falls)
  }
}
