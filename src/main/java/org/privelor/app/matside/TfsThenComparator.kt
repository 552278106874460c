/*
 * Consults tfs only when the base comparator returns zero.
 */
package org.privelor.app.matside

import java.util.Comparator

/** Then [TeamAcc.tfs] descending. */
internal class TfsThenComparator(private val baseComparator: Comparator<TeamAcc>) : Comparator<TeamAcc> {
  override fun compare(a: TeamAcc, b: TeamAcc): Int {
    val n = baseComparator.compare(a, b)
    if (n != 0) return n
    // Arguments reversed: 5 tfs sort before 2.
    return compareValues(b.tfs, a.tfs)
  }
}
