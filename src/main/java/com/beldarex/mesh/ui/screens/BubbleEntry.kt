package com.beldarex.mesh.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

/** Alpha, scale and horizontal offset of one floating bubble. */
private class BubbleEntry(
    val alpha: Float,
    val scale: Float,
    val offsetX: Float,
)

/**
 * Eases a bubble in the first time it is composed: it fades in, grows to full size and slides
 * in from its own side ([fromEnd] for the right).
 */
@Composable
internal fun Modifier.bubbleEntry(fromEnd: Boolean): Modifier {
    val shown = remember { Animatable(0f) }
    LaunchedEffect(Unit) { shown.animateTo(1f) }
    // Read in the layer block, so the animation redraws the bubble without recomposing it.
    return graphicsLayer {
        val entry = BubbleEntry(
            alpha = shown.value,
            scale = 0.9f + 0.1f * shown.value,
            offsetX = (1f - shown.value) * if (fromEnd) 48f else -48f,
        )
        alpha = entry.alpha
        scaleX = entry.scale
        scaleY = entry.scale
        translationX = entry.offsetX
    }
}
