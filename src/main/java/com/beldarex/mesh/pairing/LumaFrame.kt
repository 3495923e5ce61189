package com.beldarex.mesh.pairing

/** A luminance (grayscale) frame. */
data class LumaFrame(val data: ByteArray, val width: Int, val height: Int) {
    val isEmpty: Boolean get() = width <= 0 || height <= 0
}
