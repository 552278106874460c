/*
 * Sorts bracket packets by topic rank, ascending: tournament summaries come first and full
 * brackets second. Packets with any other topic, or a null topic, compare as equal.
 */
package org.privelor.app.matside

import java.util.Comparator

object EncodeBracketSyncCborComparator : Comparator<VenueBracketPacket> {
    override fun compare(a: VenueBracketPacket, b: VenueBracketPacket): Int {
        return compareValues(rank(a.topic), rank(b.topic))
    }

    // Tournament summaries first, then full brackets, then everything else.
    private fun rank(topic: String?): Int = when (topic) {
        "tournament-summary" -> 0
        "bracket-full" -> 1
        else -> 2
    }
}
