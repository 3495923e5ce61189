/*
 * Paints each set module in the foreground colour and each clear one in the background colour, one
 * pixel per matrix cell, and hands the ARGB bitmap to Compose.
 */
package com.beldarex.mesh.pairing

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.common.BitMatrix

/**
 * Draws a [BitMatrix] to a [Bitmap] and wraps it as a Compose
 * [ImageBitmap].
 */
fun BitMatrix.toImageBitmap(
    foreground: Int = Color.BLACK,
    background: Int = Color.WHITE,
): ImageBitmap {
    val pixels = IntArray(width * height)
    var i = 0
    for (y in 0 until height) {
        for (x in 0 until width) {
            // Fills row by row so that index y * width + x matches the stride createBitmap
            // expects.
            pixels[i++] = if (get(x, y)) foreground else background
        }
    }
    val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    return bitmap.asImageBitmap()
}
