/*
 * Orders two CBOR maps by the wrapped comparator first and by their "term" numbers only on a tie,
 * so each map needs a non-negative "term".
 */
package org.privelor.app.matside

import org.privelor.core.protocol.CborValue

internal class VenueQuorumCampaignTermComparator(
    private val previous: Comparator<CborValue>,
) : Comparator<CborValue> {
    override fun compare(
        a: CborValue,
        b: CborValue,
    ): Int {
        // With the version comparator wrapped, version 5 term 2 against version 5 term 3 ties here
        // and yields -1 from the term step.
        val base = previous.compare(a, b)
        return if (base != 0) base else compareValues(a.qNum("term"), b.qNum("term"))
    }
}
