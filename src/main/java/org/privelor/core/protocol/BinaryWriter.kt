/*
 * Builds a size-capped binary message in memory: each field is a varint key (field number shifted
 * left three, low bits 0 for integers, 2 for length-prefixed bytes) followed by its value, and
 * take returns the bytes written so far.
 */
package org.privelor.core.protocol

import java.io.ByteArrayOutputStream

class BinaryWriter {
    private val data = ByteArrayOutputStream()
    /**
     * Seven bits per byte, lowest group first, high bit set while more follow; 300 becomes 172
     * then 2.
     */
    private fun varint(start: Long) { var value = start
        do { data.write(((value and 127) or (if (value >= 128) 128 else 0)).toInt()); value =
                value ushr 7 } while (value != 0L) }
    fun number(f: Int, n: Long, max: Long) { require(n in 0..max) { "Binary integer/enum out of range" }
        // A zero value writes nothing at all.
        if (n != 0L) { varint(f.toLong() shl 3); varint(n) } }
    fun bytes(f: Int, b: ByteArray, omitEmpty: Boolean = true) { if (b.isEmpty() && omitEmpty) return
        // The extra ten bytes leave room for the key and length varints.
        require(data.size().toLong() + b.size + 10 <= 4194304L) { "Binary packet exceeds limit" }
        varint((f.toLong() shl 3) or 2); varint(b.size.toLong()); data.write(b) }
    fun text(f: Int, s: String) { val b = s.toByteArray(Charsets.UTF_8)
        require(binaryUtf8(b) == s) { "Invalid UTF-8" }; bytes(f, b) }
    fun take(): ByteArray { require(data.size() <= 4194304); return data.toByteArray() }
}
