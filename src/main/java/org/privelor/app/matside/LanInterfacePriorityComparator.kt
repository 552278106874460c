/*
 * Sorts NetworkInterface objects into three tiers by the lowercase prefix of their names. Tier
 * alone decides the order, so interfaces in the same tier compare as equal.
 */
package org.privelor.app.matside

import java.net.NetworkInterface

/** Wi-Fi interfaces first, then Ethernet, then everything else. */
class LanInterfacePriorityComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Lowercasing makes the prefix checks ignore case, so "WLAN0" still ranks 0.
        val priA = (a as NetworkInterface).name.lowercase().let { n ->
            when {
                // Example: "wlan0", "wlp2s0" and "ap0" all get tier 0.
                n.startsWith("wlan") || n.startsWith("wlp") || n.startsWith("wlx") ||
                        n.startsWith("ap") || n.startsWith("swlan") -> 0

                // Example: "eth0" and "enp3s0" get 1, while "lo" falls through to 2.
                n.startsWith("en") || n.startsWith("eth") -> 1
                else -> 2
            }
        }
        val priB = (b as NetworkInterface).name.lowercase().let { n ->
            when {
                n.startsWith("wlan") || n.startsWith("wlp") || n.startsWith("wlx") ||
                        n.startsWith("ap") || n.startsWith("swlan") -> 0

                n.startsWith("en") || n.startsWith("eth") -> 1
                else -> 2
            }
        }
        // Lower tiers sort first.
        return compareValues(priA, priB)
    }
}
