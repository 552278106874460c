/*
 * Orders two CBOR maps by their "version" numbers; a missing or non-integer entry throws.
 */
package org.privelor.app.matside

import org.privelor.core.protocol.CborValue

internal class VenueQuorumCampaignVersionComparator : Comparator<CborValue> {
    override fun compare(
        a: CborValue,
        b: CborValue,
    ) = compareValues(a.qNum("version"), b.qNum("version"))
}
