package org.privelor.app.matside

import java.util.Comparator

/** Tie-breaker: team name ascending when [baseComparator] sees equal keys. */
internal class TeamNameThenComparator(private val baseComparator: Comparator<TeamAcc>) : Comparator<TeamAcc> {
  override fun compare(a: TeamAcc, b: TeamAcc): Int {
    val n = baseComparator.compare(a, b)
    if (n != 0) return n
    // The name is the final tie-breaker; equal keys and names compare as 0.
    return compareValues(a.teamName, b.teamName)
  }
}
