package org.privelor.app.matside

import java.util.Comparator

/** Tie-breaker: team name ascending when [baseComparator] sees equal keys. */
internal class TeamNameThenComparator(private val baseComparator: Comparator<TeamAcc>) : Comparator<TeamAcc> {
  override fun compare(o: TeamAcc, o1: TeamAcc): Int {
    val n = baseComparator.compare(o, o1)
    if (n != 0) return n
    // The name is the final tie-breaker; equal keys and names compare as 0.
    return compareValues(o.teamName, o1.teamName)
  }
}
