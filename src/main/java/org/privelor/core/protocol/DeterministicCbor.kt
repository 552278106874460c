/*
 * Encodes and decodes a restricted, deterministic subset of CBOR: integers, byte and text strings,
 * arrays, text-keyed maps, booleans and null. encode walks a CborValue tree depth-first into one
 * growing byte list, writing every head in its shortest form and every map in canonical key order.
 * decode reads the bytes through a shared Cursor and rejects inputs that break those rules, such
 * as non-minimal heads, indefinite lengths, tags, floats, unsorted or duplicate keys and trailing
 * bytes. Both directions apply the same depth, container-length and size limits from
 * ProtocolConstants, and failures come back as ProtocolResult values.
 */
package org.privelor.core.protocol

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException

/**
 * Keeps no fields; all state for a call lives in that call's own output list or Cursor.
 */
object DeterministicCbor {

    /**
     * The whole tree is written into a single list so the running-size check in encodeRecursive
     * sees the total so far; on failure the partial output is dropped and only the Failure is
     * returned.
     */
    fun encode(value: CborValue, maxBytes: Int = ProtocolConstants.MAX_EVENT_BYTES): ProtocolResult<ByteArray> {
        val out = mutableListOf<Byte>()
        val res = encodeRecursive(value, 0, out, maxBytes)
        if (res is ProtocolResult.Failure) return res
        return ProtocolResult.ok(out.toByteArray())
    }

    /**
     * Checking the size before parsing caps every length the decoder later compares against
     * bytes.size.
     */
    fun decode(bytes: ByteArray, maxBytes: Int = ProtocolConstants.MAX_EVENT_BYTES): ProtocolResult<CborValue> {
        if (bytes.isEmpty()) return ProtocolResult.fail(ErrorCode.MALFORMED_CBOR, "Empty CBOR input")
        if (bytes.size > maxBytes) return ProtocolResult.fail(ErrorCode.BOUNDS_EXCEEDED, "CBOR input exceeds MAX_EVENT_BYTES")
        // The Cursor is passed by reference through every recursive call, so each nested item
        // advances the same position.
        val cursor = Cursor(0)
        val decodeRes = decodeRecursive(bytes, cursor, 0)
        if (decodeRes is ProtocolResult.Failure) return decodeRes
        // A valid root followed by extra bytes fails, so an accepted input holds exactly one
        // value.
        if (cursor.offset != bytes.size) {
            return ProtocolResult.fail(
                ErrorCode.MALFORMED_CBOR,
                "Trailing bytes after deterministic CBOR root value",
            )
        }
        return decodeRes
    }

    // --- Encode Internals ---

    private class EncodedEntry(val encodedKey: ByteArray, val rawKey: String, val valRef: CborValue)

    /**
     * The major type goes in the top three bits; the argument sits in the low five bits when below
     * 24, otherwise in the smallest big-endian field of 1, 2, 4 or 8 bytes. Example: major 3 with
     * length 300 gives 0x79 (0x60 or 25), then 0x01 0x2C.
     */
    private fun appendHeader(out: MutableList<Byte>, majorType: Int, arg: ULong) {
        val mt = majorType shl 5
        if (arg < 24u) {
            out.add((mt or arg.toInt()).toByte())
        } else if (arg <= 0xFFu) {
            out.add((mt or 24).toByte())
            out.add(arg.toInt().toByte())
        } else if (arg <= 0xFFFFu) {
            out.add((mt or 25).toByte())
            out.add((arg shr 8).toInt().toByte())
            out.add(arg.toInt().toByte())
        } else if (arg <= 0xFFFFFFFFu) {
            out.add((mt or 26).toByte())
            out.add((arg shr 24).toInt().toByte())
            out.add((arg shr 16).toInt().toByte())
            out.add((arg shr 8).toInt().toByte())
            out.add(arg.toInt().toByte())
        } else {
            out.add((mt or 27).toByte())
            // Shifts 56 down to 0 emit the eight bytes high to low; toByte keeps only the low
            // eight bits of each shift.
            for (i in 56 downTo 0 step 8) {
                out.add((arg shr i).toInt().toByte())
            }
        }
    }

    /**
     * Shorter encodings sort first, and only equal lengths are compared byte by byte. Example: "b"
     * encodes as 0x61 0x62 and "aa" as 0x62 0x61 0x61, so "b" sorts before "aa" although "aa" is
     * lower alphabetically.
     */
    private fun canonicalEncodedKeyCompare(a: ByteArray, b: ByteArray): Int {
        if (a.size != b.size) return a.size.compareTo(b.size)
        for (i in a.indices) {
            // Masking with 0xFF compares bytes as unsigned, so 0x80 sorts above 0x7F instead of
            // below it.
            val av = a[i].toInt() and 0xFF
            val bv = b[i].toInt() and 0xFF
            if (av != bv) return av.compareTo(bv)
        }
        return 0
    }

    /**
     * Appends straight to out; the Boolean result carries no information beyond success. depth
     * counts container nesting, with the root at 0.
     */
    private fun encodeRecursive(value: CborValue, depth: Int, out: MutableList<Byte>, maxBytes: Int): ProtocolResult<Boolean> {
        if (depth > ProtocolConstants.MAX_CBOR_DEPTH) {
            return ProtocolResult.fail(ErrorCode.BOUNDS_EXCEEDED, "CBOR maximum nesting depth exceeded")
        }

        // Null, true and false are the fixed bytes 0xF6, 0xF5 and 0xF4, which the decoder maps
        // back through additional info 22, 21 and 20.
        when (value) {
            is CborValue.NullValue -> out.add(0xF6.toByte())
            is CborValue.BoolValue -> out.add(if (value.value) 0xF5.toByte() else 0xF4.toByte())
            is CborValue.UIntValue -> appendHeader(out, 0, value.value)
            is CborValue.IntValue -> {
                val v = value.value
                if (v >= 0) {
                    appendHeader(out, 0, v.toULong())
                } else {
                    // Negative values use major type 1 with argument -1 - v; writing -(v + 1)
                    // keeps Long.MIN_VALUE in range, since v + 1 then negates to Long.MAX_VALUE.
                    // Example: -500 gives argument 499, written as 0x39 0x01 0xF3.
                    val mag = (-(v + 1)).toULong()
                    appendHeader(out, 1, mag)
                }
            }
            is CborValue.BytesValue -> {
                // This only bounds a single item; the running total is checked after the item is
                // written.
                if (value.bytes.size > maxBytes) return ProtocolResult.fail(ErrorCode.BOUNDS_EXCEEDED, "CBOR byte string exceeds limit")
                appendHeader(out, 2, value.bytes.size.toULong())
                for (b in value.bytes) out.add(b)
            }
            is CborValue.TextValue -> {
                val encoded = value.value.toByteArray(Charsets.UTF_8)
                if (encoded.size > maxBytes) return ProtocolResult.fail(ErrorCode.BOUNDS_EXCEEDED, "CBOR text string exceeds limit")
                appendHeader(out, 3, encoded.size.toULong())
                for (b in encoded) out.add(b)
            }
            is CborValue.ArrayValue -> {
                // Lengths are checked before any child is written, so an oversized container fails
                // without recursing. Children sit at depth + 1, and checking that here fails
                // before the call that would hold them.
                if (value.elements.size > ProtocolConstants.MAX_CBOR_CONTAINER_LEN) return ProtocolResult.fail(ErrorCode.BOUNDS_EXCEEDED, "CBOR array length exceeds limit")
                val nestedDepth = depth + 1
                if (nestedDepth > ProtocolConstants.MAX_CBOR_DEPTH) {
                    return ProtocolResult.fail(ErrorCode.BOUNDS_EXCEEDED, "CBOR maximum nesting depth exceeded")
                }
                appendHeader(out, 4, value.elements.size.toULong())
                for (item in value.elements) {
                    val resItem = encodeRecursive(item, nestedDepth, out, maxBytes)
                    if (resItem is ProtocolResult.Failure) return resItem
                }
            }
            is CborValue.MapValue -> {
                if (value.entries.size > ProtocolConstants.MAX_CBOR_CONTAINER_LEN) return ProtocolResult.fail(ErrorCode.BOUNDS_EXCEEDED, "CBOR map length exceeds limit")
                val nestedDepth = depth + 1
                if (nestedDepth > ProtocolConstants.MAX_CBOR_DEPTH) {
                    return ProtocolResult.fail(ErrorCode.BOUNDS_EXCEEDED, "CBOR maximum nesting depth exceeded")
                }
                // Each key is encoded up front so that sorting compares the exact bytes that will
                // be written.
                val entries = mutableListOf<EncodedEntry>()
                for ((k, v) in value.entries) {
                    val encodedKeyBytes = k.toByteArray(Charsets.UTF_8)
                    if (encodedKeyBytes.size > maxBytes) return ProtocolResult.fail(ErrorCode.BOUNDS_EXCEEDED, "CBOR map key exceeds limit")

                    val keyOut = mutableListOf<Byte>()
                    appendHeader(keyOut, 3, encodedKeyBytes.size.toULong())
                    for (b in encodedKeyBytes) keyOut.add(b)
                    entries.add(EncodedEntry(keyOut.toByteArray(), k, v))
                }

                // Sorted by encoded key, equal keys end up adjacent
                entries.sortWith { a, b -> canonicalEncodedKeyCompare(a.encodedKey, b.encodedKey) }
                // One pass over neighbours finds every duplicate because of the sort; the raw key
                // is kept in each entry for the error message.
                for (i in 1 until entries.size) {
                    if (entries[i - 1].rawKey == entries[i].rawKey) {
                        return ProtocolResult.fail(ErrorCode.NON_DETERMINISTIC_CBOR, "Duplicate key in deterministic CBOR map: ${entries[i].rawKey}")
                    }
                }
                // Each key is written from its stored encoding, then its value is encoded
                // recursively at the nested depth.
                appendHeader(out, 5, entries.size.toULong())
                for (e in entries) {
                    for (b in e.encodedKey) out.add(b)
                    val resItem = encodeRecursive(e.valRef, nestedDepth, out, maxBytes)
                    if (resItem is ProtocolResult.Failure) return resItem
                }
            }
        }
        // Checked after every item, nested ones included, so an oversized tree stops as soon as
        // the list passes maxBytes, though the list may by then hold one item beyond the limit.
        if (out.size > maxBytes) return ProtocolResult.fail(ErrorCode.BOUNDS_EXCEEDED, "Encoded CBOR exceeds MAX_EVENT_BYTES")
        return ProtocolResult.ok(true)
    }

    // --- Decode Internals ---

    private class Cursor(var offset: Int)

    /**
     * Reads exactly one item starting at the cursor and leaves the cursor just past it, recursing
     * for array elements and map entries.
     */
    private fun decodeRecursive(bytes: ByteArray, cursor: Cursor, depth: Int): ProtocolResult<CborValue> {
        if (depth > ProtocolConstants.MAX_CBOR_DEPTH) {
            return ProtocolResult.fail(ErrorCode.BOUNDS_EXCEEDED, "CBOR depth limit exceeded")
        }
        if (cursor.offset >= bytes.size) {
            return ProtocolResult.fail(ErrorCode.MALFORMED_CBOR, "Unexpected end of CBOR input")
        }

        /**
         * The top three bits give the major type and the low five the additional info. Example:
         * 0x79 is major 3 with info 25, a text string whose length follows in two bytes.
         */
        val initial = bytes[cursor.offset++].toInt() and 0xFF
        val majorType = initial ushr 5
        val additionalInfo = initial and 0x1F

        if (additionalInfo == 31) {
            return ProtocolResult.fail(ErrorCode.NON_DETERMINISTIC_CBOR, "Indefinite-length CBOR items are forbidden")
        }
        /**
         * Values 28 to 30 have no meaning in CBOR.
         */
        if (additionalInfo in 28..30) {
            return ProtocolResult.fail(ErrorCode.MALFORMED_CBOR, "Reserved CBOR additional information value")
        }

        var argValue: ULong = 0u
        if (additionalInfo < 24) {
            argValue = additionalInfo.toULong()
        } else if (additionalInfo == 24) {
            if (cursor.offset + 1 > bytes.size) return ProtocolResult.fail(ErrorCode.MALFORMED_CBOR, "Truncated 1-byte CBOR uint")
            argValue = (bytes[cursor.offset++].toInt() and 0xFF).toULong()
            // A one-byte argument below 24 should have been put in the head itself; 0x18 0x05 is
            // rejected this way. Major type 7 is exempt because its one-byte form carries simple
            // values, which the major-7 branch then rejects anyway.
            if (argValue < 24u && majorType != 7) {
                return ProtocolResult.fail(ErrorCode.NON_DETERMINISTIC_CBOR, "Non-minimal 1-byte CBOR integer encoding")
            }
        } else if (additionalInfo == 25) {
            // In major type 7, info 25, 26 and 27 mark half, single and double floats.
            if (majorType == 7) return ProtocolResult.fail(ErrorCode.NON_DETERMINISTIC_CBOR, "Floating-point values are forbidden")
            if (cursor.offset + 2 > bytes.size) return ProtocolResult.fail(ErrorCode.MALFORMED_CBOR, "Truncated 2-byte CBOR uint")
            val b1 = (bytes[cursor.offset].toUInt() and 0xFFu).toULong()
            val b2 = (bytes[cursor.offset + 1].toUInt() and 0xFFu).toULong()
            cursor.offset += 2
            argValue = (b1 shl 8) or b2
            // The two-byte form is minimal only for 256 to 65535; the four- and eight-byte checks
            // below follow the same rule.
            if (argValue <= 0xFFu) return ProtocolResult.fail(ErrorCode.NON_DETERMINISTIC_CBOR, "Non-minimal 2-byte CBOR integer encoding")
        } else if (additionalInfo == 26) {
            if (majorType == 7) return ProtocolResult.fail(ErrorCode.NON_DETERMINISTIC_CBOR, "Floating-point values are forbidden")
            if (cursor.offset + 4 > bytes.size) return ProtocolResult.fail(ErrorCode.MALFORMED_CBOR, "Truncated 4-byte CBOR uint")
            val b1 = (bytes[cursor.offset].toUInt() and 0xFFu).toULong()
            val b2 = (bytes[cursor.offset + 1].toUInt() and 0xFFu).toULong()
            val b3 = (bytes[cursor.offset + 2].toUInt() and 0xFFu).toULong()
            val b4 = (bytes[cursor.offset + 3].toUInt() and 0xFFu).toULong()
            cursor.offset += 4
            argValue = (b1 shl 24) or (b2 shl 16) or (b3 shl 8) or b4
            if (argValue <= 0xFFFFu) return ProtocolResult.fail(ErrorCode.NON_DETERMINISTIC_CBOR, "Non-minimal 4-byte CBOR integer encoding")
        } else if (additionalInfo == 27) {
            if (majorType == 7) return ProtocolResult.fail(ErrorCode.NON_DETERMINISTIC_CBOR, "Floating-point values are forbidden")
            if (cursor.offset + 8 > bytes.size) return ProtocolResult.fail(ErrorCode.MALFORMED_CBOR, "Truncated 8-byte CBOR uint")
            var v = 0uL
            for (i in 0..7) {
                // Accumulates the eight bytes big-endian, each one masked to unsigned first.
                v = (v shl 8) or (bytes[cursor.offset + i].toUInt() and 0xFFu).toULong()
            }
            cursor.offset += 8
            argValue = v
            if (argValue <= 0xFFFFFFFFu) return ProtocolResult.fail(ErrorCode.NON_DETERMINISTIC_CBOR, "Non-minimal 8-byte CBOR integer encoding")
        }

        when (majorType) {
            0 -> return ProtocolResult.ok(CborValue.makeUInt(argValue))
            1 -> {
                // For argValue equal to Long.MAX_VALUE, 1L + argValue.toLong() wraps to
                // Long.MIN_VALUE and negation leaves it there, which is exactly -1 -
                // Long.MAX_VALUE.
                if (argValue > Long.MAX_VALUE.toULong()) return ProtocolResult.fail(ErrorCode.BOUNDS_EXCEEDED, "Negative integer overflows Int64")
                return ProtocolResult.ok(CborValue.makeInt(-(1L + argValue.toLong())))
            }
            2 -> {
                // Comparing in ULong before toInt stops a huge declared length from truncating to
                // a small or negative Int.
                if (argValue > bytes.size.toULong()) return ProtocolResult.fail(ErrorCode.BOUNDS_EXCEEDED, "CBOR byte string length exceeds limit")
                val len = argValue.toInt()
                if (cursor.offset + len > bytes.size) return ProtocolResult.fail(ErrorCode.MALFORMED_CBOR, "Truncated CBOR byte string")
                val b = bytes.copyOfRange(cursor.offset, cursor.offset + len)
                cursor.offset += len
                return ProtocolResult.ok(CborValue.makeBytes(b))
            }
            3 -> {
                if (argValue > bytes.size.toULong()) return ProtocolResult.fail(ErrorCode.BOUNDS_EXCEEDED, "CBOR text string length exceeds limit")
                val len = argValue.toInt()
                if (cursor.offset + len > bytes.size) return ProtocolResult.fail(ErrorCode.MALFORMED_CBOR, "Truncated CBOR text string")
                // A fresh decoder reports malformed UTF-8 instead of replacing it.
                val str = try {
                    Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes, cursor.offset, len)).toString()
                } catch (_: CharacterCodingException) {
                    return ProtocolResult.fail(ErrorCode.MALFORMED_CBOR, "Invalid UTF-8 in CBOR text string")
                }
                // The cursor moves past the string only after the whole string has decoded.
                cursor.offset += len
                return ProtocolResult.ok(CborValue.makeText(str))
            }
            4 -> {
                // The count is bounded before the loop, and the list grows one decoded item at a
                // time, so a large declared count backed by few bytes ends in an end-of-input
                // failure.
                if (argValue > ProtocolConstants.MAX_CBOR_CONTAINER_LEN.toULong()) {
                    return ProtocolResult.fail(ErrorCode.BOUNDS_EXCEEDED, "CBOR array length exceeds limit")
                }
                val nestedDepth = depth + 1
                if (nestedDepth > ProtocolConstants.MAX_CBOR_DEPTH) {
                    return ProtocolResult.fail(ErrorCode.BOUNDS_EXCEEDED, "CBOR depth limit exceeded")
                }
                val count = argValue.toInt()
                val list = mutableListOf<CborValue>()
                for (i in 0 until count) {
                    val res = decodeRecursive(bytes, cursor, nestedDepth)
                    if (res is ProtocolResult.Failure) return res
                    list.add(res.getOrThrow())
                }
                return ProtocolResult.ok(CborValue.makeArray(list))
            }
            5 -> {
                if (argValue > ProtocolConstants.MAX_CBOR_CONTAINER_LEN.toULong()) {
                    return ProtocolResult.fail(ErrorCode.BOUNDS_EXCEEDED, "CBOR map length exceeds limit")
                }
                val nestedDepth = depth + 1
                if (nestedDepth > ProtocolConstants.MAX_CBOR_DEPTH) {
                    return ProtocolResult.fail(ErrorCode.BOUNDS_EXCEEDED, "CBOR depth limit exceeded")
                }
                val count = argValue.toInt()
                val entriesList = mutableListOf<Pair<String, CborValue>>()
                // Keys are compared as the raw bytes read, which already passed the minimal-head
                // checks, so the order matches the encoder's sort. The strict rule, where a result
                // of 0 or more fails, catches out-of-order and duplicate keys in one test.
                var lastEncodedKey: ByteArray? = null
                for (i in 0 until count) {
                    val startKey = cursor.offset
                    val keyRes = decodeRecursive(bytes, cursor, nestedDepth)
                    if (keyRes is ProtocolResult.Failure) return keyRes
                    val endKey = cursor.offset
                    // A key is fully decoded before its type is checked, so a non-text key is
                    // still read and its own errors take precedence.
                    val keyVal = keyRes.getOrThrow() as? CborValue.TextValue ?: run {
                        return ProtocolResult.fail(ErrorCode.NON_DETERMINISTIC_CBOR, "CBOR map keys must be text strings")
                    }

                    val encodedKeyBytes = bytes.copyOfRange(startKey, endKey)
                    if (lastEncodedKey != null) {
                        if (canonicalEncodedKeyCompare(lastEncodedKey, encodedKeyBytes) >= 0) {
                            return ProtocolResult.fail(ErrorCode.NON_DETERMINISTIC_CBOR, "CBOR map keys are not sorted in canonical order or contain duplicates")
                        }
                    }
                    lastEncodedKey = encodedKeyBytes

                    val valRes = decodeRecursive(bytes, cursor, nestedDepth)
                    if (valRes is ProtocolResult.Failure) return valRes
                    entriesList.add(keyVal.value to valRes.getOrThrow())
                }
                return ProtocolResult.ok(CborValue.makeMap(entriesList))
            }
            // Any tag fails here before its content is read.
            6 -> {
                return ProtocolResult.fail(ErrorCode.NON_DETERMINISTIC_CBOR, "Semantic tags are forbidden in deterministic CBOR")
            }
            7 -> {
                // Floats were already rejected while the argument was read, so this branch sees
                // only simple values; all but false, true and null fail.
                when (additionalInfo) {
                    20 -> return ProtocolResult.ok(CborValue.makeBool(false))
                    21 -> return ProtocolResult.ok(CborValue.makeBool(true))
                    22 -> return ProtocolResult.ok(CborValue.makeNull())
                    else -> return ProtocolResult.fail(ErrorCode.NON_DETERMINISTIC_CBOR, "Unsupported simple value or float in deterministic CBOR")
                }
            }
        }
        return ProtocolResult.fail(ErrorCode.MALFORMED_CBOR, "Unknown CBOR major type")
    }
}
