/*
 * Models a subset of CBOR values as a closed set of variants: null, boolean, unsigned and signed
 * integers, text, bytes, arrays and string-keyed maps. The companion factories build these values
 * and copy the byte arrays and lists they are given, while the constructors keep the references
 * they get. Key lookup through find works only on maps.
 */
package org.privelor.core.protocol

/**
 * CBOR subset 数据模型，覆盖 privelor 所需的类型。
 */
sealed class CborValue {
    data object NullValue : CborValue()
    data class BoolValue(val value: Boolean) : CborValue()
    data class UIntValue(val value: ULong) : CborValue()
    data class IntValue(val value: Long) : CborValue()
    data class TextValue(val value: String) : CborValue()
    /**
     * Equality and hash use the array contents, so two values holding equal bytes in separate
     * arrays compare equal.
     */
    data class BytesValue(val bytes: ByteArray) : CborValue() {
        override fun equals(other: Any?): Boolean =
            other is BytesValue && bytes.contentEquals(other.bytes)
        override fun hashCode(): Int = bytes.contentHashCode()
    }
    data class ArrayValue(val elements: List<CborValue>) : CborValue()
    /**
     * Entries keep their insertion order and may repeat a key; find returns the first match.
     */
    data class MapValue(val entries: List<Pair<String, CborValue>>) : CborValue() {
        override fun find(key: String): CborValue? = entries.find { it.first == key }?.second
    }

    /**
     * Every variant except a map returns null here.
     */
    open fun find(key: String): CborValue? = null

    companion object {
        fun makeNull(): CborValue = NullValue
        fun makeBool(b: Boolean): CborValue = BoolValue(b)
        fun makeUInt(u: ULong): CborValue = UIntValue(u)
        /**
         * Negative input wraps instead of failing: -1 becomes 18446744073709551615.
         */
        fun makeUInt(u: Long): CborValue = UIntValue(u.toULong())
        fun makeInt(i: Long): CborValue = IntValue(i)
        /**
         * The Int is sign-extended to Long first, so -1 also ends up as ULong.MAX_VALUE.
         */
        fun makeUInt(u: Int): CborValue = makeUInt(u.toLong())
        fun makeInt(i: Int): CborValue = makeInt(i.toLong())
        fun makeText(s: String): CborValue = TextValue(s)
        fun makeBytes(b: ByteArray): CborValue = BytesValue(b.copyOf())
        fun makeArray(a: List<CborValue>): CborValue = ArrayValue(a.toList())
        fun makeMap(m: List<Pair<String, CborValue>>): CborValue = MapValue(m.toList())
    }
}
