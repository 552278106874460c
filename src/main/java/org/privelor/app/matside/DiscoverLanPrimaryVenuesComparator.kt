/*
 * Orders triples by their third value, largest first; the first two components play no part in the
 * order.
 */
package org.privelor.app.matside

import java.util.Comparator

class DiscoverLanPrimaryVenuesComparator : Comparator<Triple<*, *, Long>> {
    override fun compare(a: Triple<*, *, Long>, b: Triple<*, *, Long>): Int {
        return compareValues(b.third, a.third)
    }
}
