/*
 * Presents strings as a Grouping keyed by each string itself, so operations such as eachCount
 * tally identical strings.
 */
package org.privelor.app.matside

import kotlin.collections.Grouping

class PublishGroupingBy(private val source: Iterable<String>) : Grouping<String, String> {
    override fun keyOf(element: String): String = element
    override fun sourceIterator(): Iterator<String> = source.iterator()
}
