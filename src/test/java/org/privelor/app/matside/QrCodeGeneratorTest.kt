/*
 * Encodes a join link into a QR module matrix and decodes it back with ZXing's decoder. It then
 * reads both copies of the 15-bit format information straight from the matrix and compares each
 * with the expected value.
 */
package org.privelor.app.matside

import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.Decoder
import org.junit.Assert.assertEquals
import org.junit.Test

class QrCodeGeneratorTest {
    @Test
    fun matrixDecodesToItsTextAndBothFormatCopiesAgree() {
        val text = "privelor://join?tid=spring-open&origin=http%3A%2F%2F127.0.0.1%3A8080&mat=3"
        val m = QrCodeGenerator.encodeQrMatrix(text)
        val size = m.size
        // The matrix is indexed [row][column], while BitMatrix.set takes x and then y, hence
        // set(c, r).
        val bits = BitMatrix(size).apply { for (r in 0 until size) for (c in 0 until size) if (m[r][c]) set(c, r) }
        assertEquals(text, Decoder().decode(bits).text)
        // Format information read as ISO/IEC 18004 places it, most significant bit first (EC L, mask 0).
        fun read(cells: List<Pair<Int, Int>>) = cells.fold(0) { acc, (r, c) -> (acc shl 1) or (if (m[r][c]) 1 else 0) }
        // 6 + 3 + 6 = 15 cells around the top-left finder; index 6 is skipped in both directions
        // because row and column 6 hold the timing pattern.
        val first = (0..5).map { 8 to it } + listOf(8 to 7, 8 to 8, 7 to 8) + (5 downTo 0).map { it to 8 }
        // 7 cells up column 8 from the bottom edge, then 8 cells along row 8 to the right edge,
        // again 15 bits.
        val second = (size - 1 downTo size - 7).map { it to 8 } + (size - 8 until size).map { 8 to it }
        assertEquals(0x77C4, read(first))
        assertEquals(0x77C4, read(second))
    }
}
