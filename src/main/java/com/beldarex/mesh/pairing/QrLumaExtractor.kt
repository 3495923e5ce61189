/*
 * Gathers one byte per pixel from a strided luma buffer into a width-by-height array, then turns
 * it by the frame's rotation so the result is upright. Bad sizes or a short buffer give the shared
 * empty frame.
 */
package com.beldarex.mesh.pairing

import java.nio.ByteBuffer

/**
 * Copies and de-rotates a camera luma plane into a tightly packed, upright
 * [LumaFrame] for ZXing. Kept separate from QrDecoder so the pixel work is
 * unit-testable without a real camera.
 */
object QrLumaExtractor {
    val EMPTY = LumaFrame(ByteArray(0), 0, 0)

    fun extract(
        luma: ByteBuffer,
        width: Int,
        height: Int,
        rowStride: Int,
        pixelStride: Int,
        rotationDegrees: Int,
    ): LumaFrame {
        if (width <= 0 || height <= 0 || pixelStride <= 0) return EMPTY

        // This is the index of the last pixel read plus one. For example, width 4, height 2,
        // rowStride 8 and pixelStride 1 give 8 + 3 + 1 = 12 bytes.
        val required = (height - 1) * rowStride + (width - 1) * pixelStride + 1
        if (luma.capacity() < required) return EMPTY

        val tight = ByteArray(width * height)
        val src = luma.duplicate()
        for (y in 0 until height) {
            var dst = y * width
            val rowStart = y * rowStride
            for (x in 0 until width) {
                // The absolute get leaves the duplicate's position unchanged and skips any row
                // padding between width and rowStride.
                tight[dst++] = src.get(rowStart + x * pixelStride)
            }
        }

        // Folds any angle into 0..359, so -90 becomes 270; angles that are not a multiple of 90
        // leave the frame unturned.
        return when (((rotationDegrees % 360) + 360) % 360) {
            90 -> rotate90(tight, width, height)
            180 -> rotate180(tight, width, height)
            270 -> rotate270(tight, width, height)
            else -> LumaFrame(tight, width, height)
        }
    }

    private fun rotate90(src: ByteArray, w: Int, h: Int): LumaFrame {
        val out = ByteArray(w * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                // Pixel (x, y) lands at row x, column h-1-y of an h-wide output, a clockwise
                // quarter turn, so width and height swap.
                out[x * h + (h - 1 - y)] = src[y * w + x]
            }
        }
        return LumaFrame(out, h, w)
    }

    private fun rotate180(src: ByteArray, w: Int, h: Int): LumaFrame {
        val out = ByteArray(w * h)
        for (i in src.indices) out[src.size - 1 - i] = src[i]
        return LumaFrame(out, w, h)
    }

    private fun rotate270(src: ByteArray, w: Int, h: Int): LumaFrame {
        val out = ByteArray(w * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                out[(w - 1 - x) * h + y] = src[y * w + x]
            }
        }
        return LumaFrame(out, h, w)
    }
}
