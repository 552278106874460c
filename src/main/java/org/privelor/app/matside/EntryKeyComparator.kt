package org.privelor.app.matside

import java.util.Comparator

/** Ascending by [Map.Entry.key]. */
internal class EntryKeyComparator : Comparator<Map.Entry<Int, *>> {
  /**
   * Keys compare as Ints, so 10 sorts after 9, unlike string order.
   */
  override fun compare(o: Map.Entry<Int, *>, o1: Map.Entry<Int, *>): Int = compareValues(o.key, o1.key)
}
