/*
 * Orders numeric strings by their Long value, so "9" comes before "10". Non-numeric text makes
 * toLong throw.
 */
package org.privelor.app.matside

class NumericKeyComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as String).toLong(), (b as String).toLong())
    }
}
