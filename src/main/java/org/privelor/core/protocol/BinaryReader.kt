package org.privelor.core.protocol

internal class BinaryReader(private val data: ByteArray) {
    var field = 0
        private set

    private var offset = 0
    private var wire = 0

    init {
        // Input is capped at 4 MiB (4 × 1024 × 1024 bytes).
        require(data.size <= 4_194_304)
    }

    // Base-128 varint of at most 8 bytes, limited to 2^53 - 1 (the largest safe integer).
    private fun varint(): Long {
        var shift = 0
        var result = 0L
        while (true) {
            require(offset < data.size) { "Truncated varint" }
            val byte = data[offset++].toInt()
            result = result or ((byte and 0x7f).toLong() shl shift)
            if ((byte and 0x80) == 0) break
            // A continuation bit on the eighth byte (shift 49) fails, so no varint exceeds eight
            // bytes.
            check(shift != 49) { "Varint overflow" }
            shift += 7
        }
        require(result <= 9_007_199_254_740_991L) { "Unsafe integer" }
        return result
    }

    // Field numbers must never decrease from one tag to the next.
    fun next(): Boolean {
        if (offset == data.size) return false
        val tag = varint()
        val fieldNumber = tag ushr 3
        // Field 0 is rejected and a field may repeat, but a lower number than the last one fails.
        require(fieldNumber in 1L..536_870_911L && fieldNumber >= field) { "Invalid field order" }
        field = fieldNumber.toInt()
        wire = (tag and 7L).toInt()
        return true
    }

    fun number(): Long {
        require(wire == 0) { "Wrong wire type" }
        return varint()
    }

    fun bytes(): ByteArray {
        require(wire == 2) { "Wrong wire type" }
        val size = varint()
        // The size is checked as a Long before toInt, so an oversized length fails instead of
        // wrapping.
        require(size <= (data.size - offset).toLong()) { "Truncated bytes" }
        val length = size.toInt()
        val result = data.copyOfRange(offset, offset + length)
        offset += length
        return result
    }

    fun text(): String = binaryUtf8(bytes())
}

/** Strict UTF-8: malformed or truncated sequences fail instead of decoding to U+FFFD. */
internal fun binaryUtf8(bytes: ByteArray): String =
    try {
        Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes)).toString()
    } catch (e: java.nio.charset.CharacterCodingException) {
        throw IllegalArgumentException("Invalid UTF-8", e)
    }

/** Accepts a decoded packet only when re-encoding its value gives back the very input bytes. */
internal fun binaryCanonical(input: ByteArray, reencoded: ByteArray) {
    require(input.contentEquals(reencoded)) { "Non-canonical binary encoding" }
}
