/*
 * Mutable per-team tally whose counters start at zero and are updated in place.
 */
package org.privelor.app.matside

internal data class TeamAcc(
  val teamId: String,
  val teamName: String,
  var advHalf: Long = 0,
  var placeHalf: Long = 0,
  var bonusHalf: Long = 0,
  var falls: Long = 0,
  var tfs: Long = 0,
  var mds: Long = 0,
  var champs: Long = 0,
) {
  /**
   * Recomputed on each read.
   */
  val totalHalf: Long get() = advHalf + placeHalf + bonusHalf
}
