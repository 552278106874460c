/*
 * Mutable per-athlete tally that holds the athlete JSON plus counters for wins, losses, falls,
 * tfs, mds, bonusHalf and points scored and allowed, each starting at zero.
 */
package org.privelor.app.matside

import kotlinx.serialization.json.JsonObject

data class PoolAcc(
    val athlete: JsonObject,
    var wins: Int = 0,
    var losses: Int = 0,
    var falls: Int = 0,
    var tfs: Int = 0,
    var mds: Int = 0,
    var bonusHalf: Int = 0,
    var ptsScored: Long = 0,
    var ptsAllowed: Long = 0,
)
