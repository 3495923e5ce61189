/*
 * Adapts a ZXing BitMatrix into luminance bytes so a decoder can read it. getRow fills one row,
 * and getMatrix builds the whole frame row-major.
 */
package com.beldarex.mesh.pairing

import com.google.zxing.LuminanceSource
import com.google.zxing.common.BitMatrix

/**
 * Presents a [BitMatrix] as a luminance source: set bits read as black (0),
 * unset bits as white (255).
 */
internal class BitMatrixLuminanceSource(private val matrix: BitMatrix) :
    LuminanceSource(matrix.width, matrix.height) {

    override fun getRow(y: Int, row: ByteArray?): ByteArray {
        // A caller buffer at least width long is reused, and any bytes past width stay untouched.
        val out = if (row == null || row.size < matrix.width) ByteArray(matrix.width) else row
        for (x in 0 until matrix.width) {
            out[x] = if (matrix[x, y]) 0 else 255.toByte()
        }
        return out
    }

    override fun getMatrix(): ByteArray {
        val out = ByteArray(matrix.width * matrix.height)
        var i = 0
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                // Index i runs y*width + x, so in a 3x2 matrix the cell (2,1) lands at index 5.
                out[i++] = if (matrix[x, y]) 0 else 255.toByte()
            }
        }
        return out
    }
}
