/*
 * Turns a string into a QR symbol grid. The UTF-8 bytes are framed as a byte-mode bit stream and
 * padded to the chosen version's data capacity. That data is split into blocks, each block gets a
 * Reed–Solomon remainder, and the blocks are interleaved and laid into the grid around the fixed
 * patterns. Two parallel arrays are built: one holds module colours and one marks function cells,
 * and every pattern drawn through setFunctionModule is therefore skipped by the zigzag data
 * placement and the mask. The Galois field tables are filled in the object's init block before any
 * encoding reaches gfMul.
 */
package org.privelor.app.matside

import kotlin.math.abs

/**
 * Self-contained ISO/IEC 18004 QR encoder, byte mode, error-correction L.
 */
object QrCodeGenerator {

    // (version -> (totalDataBytes, ecBytesPerBlock, numBlocksGroup1, dataBytesGroup1, numBlocksGroup2, dataBytesGroup2))
    // EC L. Versions 1..20.
    private data class VersionSpec(
        val totalDataBytes: Int,
        val ecBytesPerBlock: Int,
        val numBlocksGroup1: Int,
        val dataBytesGroup1: Int,
        val numBlocksGroup2: Int,
        val dataBytesGroup2: Int,
    )

    /**
     * Rows are indexed by version, so entry 0 is a placeholder. For each used row,
     * numBlocksGroup1*dataBytesGroup1 + numBlocksGroup2*dataBytesGroup2 equals totalDataBytes
     * (v10: 2*68 + 2*69 = 274), which lets the block slicing consume exactly the data codewords.
     */
    private val VERSION_EC_L_TABLE = arrayOf(
        VersionSpec(0, 0, 0, 0, 0, 0),       // index 0 unused
        VersionSpec(19, 7, 1, 19, 0, 0),      // v1 (21x21)
        VersionSpec(34, 10, 1, 34, 0, 0),     // v2 (25x25)
        VersionSpec(55, 15, 1, 55, 0, 0),     // v3
        VersionSpec(80, 20, 1, 80, 0, 0),     // v4
        VersionSpec(108, 26, 1, 108, 0, 0),   // v5
        VersionSpec(136, 18, 2, 68, 0, 0),    // v6
        VersionSpec(156, 20, 2, 78, 0, 0),    // v7
        VersionSpec(194, 24, 2, 97, 0, 0),    // v8
        VersionSpec(232, 30, 2, 116, 0, 0),   // v9
        VersionSpec(274, 18, 2, 68, 2, 69),   // v10 (57x57)
        VersionSpec(324, 20, 4, 81, 0, 0),    // v11
        VersionSpec(370, 24, 2, 92, 2, 93),   // v12
        VersionSpec(428, 26, 4, 107, 0, 0),   // v13
        VersionSpec(461, 30, 3, 115, 1, 116), // v14
        VersionSpec(523, 22, 5, 87, 1, 88),   // v15
        VersionSpec(589, 24, 5, 98, 1, 99),   // v16
        VersionSpec(647, 28, 1, 107, 5, 108), // v17
        VersionSpec(721, 30, 5, 120, 1, 121), // v18
        VersionSpec(795, 28, 3, 113, 4, 114), // v19
        VersionSpec(861, 28, 3, 107, 5, 108), // v20
    )

    /**
     * Indexing assumes version is 1..20; an empty array (v1) means no alignment patterns are
     * drawn.
     */
    private fun alignmentPatternsForVersion(version: Int): IntArray {
        return ALIGNMENT_PATTERNS[version]
    }

    /**
     * Each list serves as both row and column coordinates, so n values give an n-by-n grid of
     * candidate centres before the three finder corners are dropped.
     */
    private val ALIGNMENT_PATTERNS = arrayOf<IntArray>(
        IntArray(0),
        IntArray(0),               // v1
        intArrayOf(6, 18),         // v2
        intArrayOf(6, 22),         // v3
        intArrayOf(6, 26),         // v4
        intArrayOf(6, 30),         // v5
        intArrayOf(6, 34),         // v6
        intArrayOf(6, 22, 38),     // v7
        intArrayOf(6, 24, 42),     // v8
        intArrayOf(6, 26, 46),     // v9
        intArrayOf(6, 28, 50),     // v10
        intArrayOf(6, 30, 54),     // v11
        intArrayOf(6, 32, 58),     // v12
        intArrayOf(6, 34, 62),     // v13
        intArrayOf(6, 26, 46, 66), // v14
        intArrayOf(6, 26, 48, 70), // v15
        intArrayOf(6, 26, 50, 74), // v16
        intArrayOf(6, 30, 54, 78), // v17
        intArrayOf(6, 30, 56, 82), // v18
        intArrayOf(6, 30, 58, 86), // v19
        intArrayOf(6, 34, 62, 90), // v20
    )

    /**
     * Encode [text] into a boolean matrix of size (4*version + 17).
     * Throws [IllegalArgumentException] if the payload doesn't fit in V20.
     */
    fun encodeQrMatrix(text: String): Array<BooleanArray> {
        // Sizing depends on the byte count, not the character count, so multi-byte UTF-8
        // characters use more capacity.
        val bytes = text.toByteArray(Charsets.UTF_8)
        // Pick smallest version that fits.
        var version = 1
        var fit = false
        // Worked case: 17 bytes need 4+8+136 = 148 bits, which is 19 bytes and fits v1's 19; 18
        // bytes need 20 bytes and move to v2.
        while (version <= 20) {
            val spec = VERSION_EC_L_TABLE[version]
            // Capacity in bits: header (4 mode + version-specific char count bits)
            val charCountBits = if (version <= 9) 8 else 16
            val totalBits = 4 + charCountBits + bytes.size * 8
            val totalBytes = (totalBits + 7) / 8
            if (totalBytes <= spec.totalDataBytes) { fit = true; break }
            version++
        }
        require(fit) { "QR payload exceeds Version 20 capacity (${bytes.size} bytes)" }

        val spec = VERSION_EC_L_TABLE[version]

        // ---- Bit stream ---------------------------------------------------
        val bits = ArrayList<Int>(spec.totalDataBytes * 8)
        // Appends the low count bits of value, most significant first.
        fun push(value: Int, count: Int) {
            for (i in count - 1 downTo 0) bits.add((value ushr i) and 1)
        }
        push(0b0100, 4) // byte mode
        push(bytes.size, if (version <= 9) 8 else 16)
        for (b in bytes) push(b.toInt() and 0xFF, 8)
        // Terminator (up to 4 zero bits)
        val remaining = spec.totalDataBytes * 8 - bits.size
        // The fit test guarantees remaining is never negative; when the payload fills capacity
        // exactly, zero terminator bits are added.
        push(0, minOf(4, remaining))
        // Pad to byte boundary
        while (bits.size % 8 != 0) bits.add(0)
        // Codeword bytes
        val dataCodewords = IntArray(spec.totalDataBytes)
        // Packs bits eight at a time, MSB first; bits.size is now a multiple of 8 and at most
        // totalDataBytes*8, so every bit lands in a codeword.
        for (i in 0 until bits.size / 8) {
            var v = 0
            for (j in 0..7) v = (v shl 1) or bits[i * 8 + j]
            dataCodewords[i] = v
        }
        // Pad codewords
        var padToggle = 0
        // Unused codewords alternate 0xEC and 0x11, starting with 0xEC; nothing is added when the
        // bit stream already filled the capacity.
        for (i in (bits.size / 8) until spec.totalDataBytes) {
            dataCodewords[i] = if (padToggle == 0) 0xEC else 0x11
            padToggle = padToggle xor 1
        }

        // ---- Reed-Solomon error correction --------------------------------
        val groups = mutableListOf<IntArray>()
        val ecGroups = mutableListOf<IntArray>()
        // pos walks through dataCodewords, cutting group-1 blocks first and then group-2 blocks;
        // each block is paired by index with its remainder in ecGroups.
        var pos = 0
        // Slice the data into blocks.
        repeat(spec.numBlocksGroup1) {
            val block = dataCodewords.copyOfRange(pos, pos + spec.dataBytesGroup1)
            pos += spec.dataBytesGroup1
            groups.add(block)
            ecGroups.add(computeReedSolomonRemainder(block, spec.ecBytesPerBlock))
        }
        repeat(spec.numBlocksGroup2) {
            val block = dataCodewords.copyOfRange(pos, pos + spec.dataBytesGroup2)
            pos += spec.dataBytesGroup2
            groups.add(block)
            ecGroups.add(computeReedSolomonRemainder(block, spec.ecBytesPerBlock))
        }

        // ---- Interleave data and EC bytes ---------------------------------
        val finalBytes = ArrayList<Int>(spec.totalDataBytes + (spec.numBlocksGroup1 + spec.numBlocksGroup2) * spec.ecBytesPerBlock)
        // Versions with no group 2 have dataBytesGroup2 of 0, so the group-1 length applies. When
        // group-2 blocks are one byte longer (v10: 68 vs 69), the last round takes bytes only from
        // those blocks.
        val maxDataLen = maxOf(spec.dataBytesGroup1, spec.dataBytesGroup2)
        for (i in 0 until maxDataLen) {
            for (g in groups) if (i < g.size) finalBytes.add(g[i])
        }
        // Every block has ecBytesPerBlock remainder bytes, so EC bytes interleave without a length
        // check.
        for (i in 0 until spec.ecBytesPerBlock) {
            for (g in ecGroups) finalBytes.add(g[i])
        }

        // ---- Module placement ---------------------------------------------
        val size = 21 + (version - 1) * 4
        // The grid is 4*version+17 on a side (21 for v1, 25 for v2).
        val m = Array(size) { BooleanArray(size) }
        val isFunction = Array(size) { BooleanArray(size) }

        // Finder patterns at the three corners (including their separators).
        drawFinder(size, m, isFunction, 0, 0)
        drawFinder(size, m, isFunction, 0, size - 7)
        drawFinder(size, m, isFunction, size - 7, 0)

        // Timing patterns
        for (i in 8 until (size - 8)) {
            // Timing modules run from index 8 to size-9 along row 6 and column 6, dark on even
            // indices, bridging the gap between finders.
            val bit = i % 2 == 0
            setFunctionModule(size, m, isFunction, 6, i, bit)
            setFunctionModule(size, m, isFunction, i, 6, bit)
        }

        // Alignment patterns
        val alignPos = alignmentPatternsForVersion(version)
        // For v2 the list [6,18] yields centres (6,6), (6,18) and (18,6), which are skipped
        // because they sit on finders, leaving only (18,18).
        for (ai in alignPos.indices) {
            for (ai2 in alignPos.indices) {
                if ((ai == 0 && ai2 == 0) ||
                    (ai == 0 && ai2 == alignPos.size - 1) ||
                    (ai == alignPos.size - 1 && ai2 == 0)) continue
                drawAlignment(size, m, isFunction, alignPos[ai], alignPos[ai2])
            }
        }

        // Dark module
        setFunctionModule(size, m, isFunction, size - 8, 8, true)

        // Reserve format info cells (set later)
        for (i in 0..8) {
            // Cells already marked as function, such as the timing module at row 8 column 6, keep
            // their colour; the rest are reserved light until the format bits are written.
            if (!isFunction[8][i]) setFunctionModule(size, m, isFunction, 8, i, false)
            if (!isFunction[i][8]) setFunctionModule(size, m, isFunction, i, 8, false)
        }
        for (i in 0..7) {
            // The strips beside the top-right and bottom-left finders are reserved the same way;
            // the dark module at (size-8, 8) is already a function cell and stays dark.
            if (!isFunction[8][size - 1 - i]) setFunctionModule(size, m, isFunction, 8, size - 1 - i, false)
            if (!isFunction[size - 1 - i][8]) setFunctionModule(size, m, isFunction, size - 1 - i, 8, false)
        }

        // Version info (only for v >= 7)
        if (version >= 7) {
            // Computes the 12-bit remainder of version shifted left by 12 when divided by the
            // polynomial 0x1F25, one shift per bit; versionBits is the resulting 18-bit word.
            var rem = version
            repeat(12) { rem = (rem shl 1) xor ((rem ushr 11) * 0x1F25) }
            val versionBits = (version shl 12) or rem
            for (i in 0..17) {
                val bit = ((versionBits ushr i) and 1) != 0
                // Bit i goes to row size-11+i%3, column i/3 in the bottom-left 3x6 block, and to
                // the transposed cell in the top-right block.
                val a = size - 11 + i % 3
                val bb = i / 3
                setFunctionModule(size, m, isFunction, a, bb, bit)
                setFunctionModule(size, m, isFunction, bb, a, bit)
            }
        }

        // Bit stream → place data modules in zigzag pattern
        val dataBits = ArrayList<Int>(finalBytes.size * 8)
        // Expands the interleaved codewords MSB first into the order they are placed.
        for (b in finalBytes) for (i in 7 downTo 0) dataBits.add((b ushr i) and 1)
        var bitIdx = 0
        // Columns are filled in pairs starting at the right edge, and the right column of each
        // pair is filled first.
        var col = size - 1
        while (col >= 1) {
            // Column 6 holds the vertical timing pattern, so the pair after columns 8 and 7 shifts
            // to columns 5 and 4, and every later pair stays one column lower.
            if (col == 6) col = 5
            for (vert in 0 until size) {
                // Direction alternates per pair: for v1 the first pair (col 20) has (21 and 2) ==
                // 0 and is filled bottom-up, while the next pair (col 18) is filled top-down.
                val row = if (((col + 1) and 2) == 0) size - 1 - vert else vert
                for (j in 0..1) {
                    val c = col - j
                    if (isFunction[row][c]) continue
                    // Cells left over once the bits run out stay light before masking.
                    if (bitIdx < dataBits.size) {
                        m[row][c] = dataBits[bitIdx] != 0
                        bitIdx++
                    }
                }
            }
            col -= 2
        }

        // Mask pattern 0: checkerboard. Apply to non-function modules.
        for (r in 0 until size) for (c in 0 until size) {
            if (isFunction[r][c]) continue
            // Mask 0 inverts data cells where row+column is even; function cells keep their drawn
            // colour.
            val invert = (r + c) % 2 == 0
            if (invert) m[r][c] = !m[r][c]
        }

        // Format info
        // EC level L = 01, mask pattern 0 = 000 → format = (01 << 3) | 000 = 01000 = 0x08
        var fmtData = 0x08
        // Builds the 15-bit format word: the 10-bit remainder of fmtData shifted by 10 when
        // divided by 0x537 is appended to the 5 data bits, and the result is XORed with the fixed
        // mask 0x5412.
        var rem = fmtData
        repeat(10) { rem = (rem shl 1) xor ((rem ushr 9) * 0x537) }
        val fmtBits = ((fmtData shl 10) or rem) xor 0x5412

        // Place format info bits per spec
        for (i in 0..5) m[i][8] = getFormatBit(fmtBits, i)
        // Row 6 is skipped because it carries the horizontal timing pattern.
        m[7][8] = getFormatBit(fmtBits, 6)
        m[8][8] = getFormatBit(fmtBits, 7)
        m[8][7] = getFormatBit(fmtBits, 8)
        // Bits 9..14 go along row 8 at columns 5 down to 0, skipping timing column 6.
        for (i in 9..14) m[8][14 - i] = getFormatBit(fmtBits, i)

        // The second copy puts bits 0..7 along row 8 from the right edge leftward, and the next
        // loop puts bits 8..14 down column 8 over rows size-7 to size-1.
        for (i in 0..7) m[8][size - 1 - i] = getFormatBit(fmtBits, i)
        for (i in 8..14) m[size - 15 + i][8] = getFormatBit(fmtBits, i)
        // The bottom-left dark module was set earlier in placement; keep it.
        m[size - 8][8] = true

        return m
    }

    /**
     * Reads bit i counted from the least significant end.
     */
    private fun getFormatBit(value: Int, i: Int): Boolean = ((value ushr i) and 1) != 0

    private fun setFunctionModule(
        size: Int,
        m: Array<BooleanArray>,
        isFn: Array<BooleanArray>,
        row: Int,
        col: Int,
        isDark: Boolean,
    ) {
        // Coordinates outside the grid are ignored, so callers can draw separators and patterns
        // near the edges without their own bounds checks.
        if (row !in 0 until size || col !in 0 until size) return
        m[row][col] = isDark
        isFn[row][col] = true
    }

    private fun drawFinder(
        size: Int,
        m: Array<BooleanArray>,
        isFn: Array<BooleanArray>,
        top: Int,
        left: Int,
    ) {
        // Covers a 9x9 square reaching one cell beyond the 7x7 finder on each side; that outer
        // ring is the light separator. Off-grid cells, such as row -1 for the top-left finder, are
        // skipped.
        for (dy in -1..7) for (dx in -1..7) {
            val nr = top + dy
            val nc = left + dx
            if (nr !in 0 until size || nc !in 0 until size) continue
            val onFinder = dy in 0..6 && dx in 0..6
            val border = dy == 0 || dy == 6 || dx == 0 || dx == 6
            val center = dy in 2..4 && dx in 2..4
            // Dark cells are the 7x7 border and the 3x3 centre; the ring between them and the
            // separator are light.
            setFunctionModule(size, m, isFn, nr, nc, onFinder && (border || center))
        }
    }

    private fun drawAlignment(
        size: Int,
        m: Array<BooleanArray>,
        isFn: Array<BooleanArray>,
        cy: Int,
        cx: Int,
    ) {
        for (dy in -2..2) for (dx in -2..2) {
            // The larger of the two offsets measures the ring: 0 and 2 are dark and 1 is light,
            // giving the 5x5 pattern.
            val border = maxOf(abs(dy), abs(dx))
            setFunctionModule(size, m, isFn, cy + dy, cx + dx, border != 1)
        }
    }

    // ---- Reed-Solomon (GF(256) with primitive poly 0x11D) ----

    private val GF_EXP = IntArray(512)
    /**
     * GF_EXP is 512 long with its second half copying the first, so gfMul can index
     * GF_LOG[a]+GF_LOG[b] (up to 508) without reducing mod 255.
     */
    private val GF_LOG = IntArray(256)

    /**
     * Repeated doubling, reduced by 0x11D whenever bit 8 is set, fills GF_EXP[i] with 2^i;
     * GF_LOG[0] stays 0 and is never read, because gfMul returns early for zero.
     */
    init {
        var x = 1
        for (i in 0 until 255) {
            GF_EXP[i] = x
            GF_LOG[x] = i
            x = x shl 1
            if ((x and 0x100) != 0) x = x xor 0x11D
        }
        for (i in 255 until 512) GF_EXP[i] = GF_EXP[i - 255]
    }

    /**
     * Example: gfMul(2, 2) adds the logs 1+1 and returns GF_EXP[2] = 4.
     */
    private fun gfMul(a: Int, b: Int): Int {
        if (a == 0 || b == 0) return 0
        return GF_EXP[GF_LOG[a] + GF_LOG[b]]
    }

    private fun computeReedSolomonRemainder(data: IntArray, ecLen: Int): IntArray {
        // Generator polynomial: product of (x - a^0)(x - a^1)...(x - a^(ecLen-1))
        var poly = intArrayOf(1)
        // Each pass multiplies poly by (x + GF_EXP[i]); coefficients are stored highest degree
        // first, so poly[0] stays 1 and the result has ecLen+1 entries.
        for (i in 0 until ecLen) {
            val newPoly = IntArray(poly.size + 1)
            for (j in poly.indices) {
                newPoly[j] = newPoly[j] xor poly[j]
                newPoly[j + 1] = newPoly[j + 1] xor gfMul(poly[j], GF_EXP[i])
            }
            poly = newPoly
        }
        // Polynomial long division: data shifted by ecLen, divided by poly.
        val ec = IntArray(ecLen)
        // Shift-register division: factor is the next data byte XOR the leading remainder
        // coefficient. The remainder then shifts left one place, and factor times each non-leading
        // generator coefficient is added in. After all data bytes, ec holds the EC codewords;
        // ecLen must be at least 1, which holds for every row from v1 up.
        for (b in data) {
            val factor = b xor ec[0]
            System.arraycopy(ec, 1, ec, 0, ecLen - 1)
            ec[ecLen - 1] = 0
            for (i in 0 until ecLen) {
                ec[i] = ec[i] xor gfMul(poly[i + 1], factor)
            }
        }
        return ec
    }
}
