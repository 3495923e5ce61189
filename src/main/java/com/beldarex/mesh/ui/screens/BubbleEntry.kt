package com.beldarex.mesh.ui.screens

/** Alpha, scale and horizontal offset of one floating bubble. */
private class BubbleEntry(
    val alpha: Float,
    val scale: Float,
    val offsetX: Float,
)
