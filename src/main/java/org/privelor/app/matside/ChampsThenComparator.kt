/*
 * Defers to the base comparator, consulting champs only when it returns zero.
 */
package org.privelor.app.matside

import java.util.Comparator

/** Then [TeamAcc.champs] descending. */
internal class ChampsThenComparator(private val baseComparator: Comparator<TeamAcc>) : Comparator<TeamAcc> {
  override fun compare(a: TeamAcc, b: TeamAcc): Int {
    val n = baseComparator.compare(a, b)
    if (n != 0) return n
    // Arguments reversed: 4 champs sort before 2.
    return compareValues(b.champs, a.champs)
  }
}
