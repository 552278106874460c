/*
 * Sorts Int-keyed map entries by key alone, ignoring their values.
 */
package org.privelor.app.matside

import java.util.Comparator

/** Ascending by [Map.Entry.key]. */
internal class EntryKeyComparator : Comparator<Map.Entry<Int, *>> {
  override fun compare(a: Map.Entry<Int, *>, b: Map.Entry<Int, *>): Int = compareValues(a.key, b.key)
}
