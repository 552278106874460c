package org.privelor.app.matside

import java.util.Comparator

/** Then [TeamAcc.champs] descending. */
internal class ChampsThenComparator(private val baseComparator: Comparator<TeamAcc>) : Comparator<TeamAcc> {
  override fun compare(o: TeamAcc, o1: TeamAcc): Int {
    val n = baseComparator.compare(o, o1)
    if (n != 0) return n
    // The reversed arguments rank teams with more champs first on ties.
    return compareValues(o1.champs, o.champs)
  }
}
