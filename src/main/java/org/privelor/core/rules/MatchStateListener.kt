package org.privelor.core.rules

interface MatchStateListener {
    /**
     * Receives a whole projection on each change, not a delta.
     */
    fun onMatchStateChanged(projection: MatchStateProjection)
}
