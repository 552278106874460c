/*
 * Callback for MatchStateProjection updates; as a fun interface, a lambda can implement it.
 */
package org.privelor.core.rules

fun interface MatchStateListener {
    fun onMatchStateChanged(projection: MatchStateProjection)
}
