package org.privelor.app.matside

import java.util.Comparator

/** Then [TeamAcc.tfs] descending. */
internal class TfsThenComparator(private val baseComparator: Comparator<TeamAcc>) : Comparator<TeamAcc> {
  override fun compare(o: TeamAcc, o1: TeamAcc): Int {
    val n = baseComparator.compare(o, o1)
    if (n != 0) return n
    // The reversed argument order puts more tfs ahead of fewer.
    return compareValues(o1.tfs, o.tfs)
  }
}
