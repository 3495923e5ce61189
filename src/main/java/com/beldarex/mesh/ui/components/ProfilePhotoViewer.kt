/*
 * Shows a named profile photo in a dialog, with chips that switch between a portrait and a full
 * image and optional buttons that ask the caller to rotate it. Each file is decoded once into a
 * bitmap and cached for its path and modification time. The toggle state then picks which bitmap
 * is drawn and what ratio the frame uses. Rotation is only reported through the callback, and any
 * change on disk shows up through the cache key.
 */
package com.beldarex.mesh.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.io.File

/**
 * Width over height, about 0.778; in the widest card the content is 348dp wide, so the frame is
 * about 447dp tall.
 */
private const val PORTRAIT_RATIO = 7f / 9f
/**
 * Shows a profile photo in a dialog.
 * By default the portrait image is shown at a fixed 7:9 ratio; after the user
 * switches to the full image it is shown at its own aspect ratio.
 */
@Composable
fun ProfilePhotoViewer(
    name: String,
    portraitFile: File?,
    fullFile: File?,
    onDismiss: () -> Unit,
    onRotate: ((clockwise: Boolean) -> Unit)? = null
) {
    // Held only while the dialog is in composition, so each time it opens it starts on the
    // portrait view.
    var showFull by remember { mutableStateOf(false) }
    val portrait = rememberImageBitmap(portraitFile)
    val full = rememberImageBitmap(fullFile)
    // Each mode falls back to the other image when its own is missing. For example, with showFull
    // true and fullFile null, the portrait bitmap is drawn.
    val bitmap = if (showFull) full ?: portrait else portrait ?: full
    // In full mode the frame takes the drawn bitmap's own ratio, so a 1200x1600 image gives 0.75.
    // The 3:4 value is used only when neither image decoded. Portrait mode ignores the bitmap's
    // size and relies on cropping.
    val aspect = if (showFull) aspectRatioFor(bitmap) ?: (3f / 4f) else PORTRAIT_RATIO

    Dialog(onDismissRequest = onDismiss) {
        Card(modifier = Modifier.widthIn(max = 380.dp)) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = name.ifBlank { "Profile photo" },
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(modifier = Modifier.height(12.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(aspect)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.Black),
                    contentAlignment = Alignment.Center
                ) {
                    if (bitmap != null) {
                        // Crop scales the image to cover the frame, so any mismatch with the
                        // frame's ratio is trimmed rather than letterboxed.
                        Image(
                            bitmap = bitmap,
                            contentDescription = "Profile photo of $name",
                            modifier = Modifier.fillMaxWidth(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Text("No photo", color = Color.White)
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    FilterChip(
                        selected = !showFull,
                        onClick = { showFull = false },
                        label = { Text("Portrait") }
                    )
                    FilterChip(
                        selected = showFull,
                        onClick = { showFull = true },
                        label = { Text("Full") }
                    )
                }
                // The first button passes false (counterclockwise) and the second passes true
                // (clockwise). The dialog does not change its own state, so any visible result
                // depends on the cache key changing.
                if (onRotate != null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        TextButton(onClick = { onRotate(false) }) { Text("Rotate ↺") }
                        TextButton(onClick = { onRotate(true) }) { Text("Rotate ↻") }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    TextButton(onClick = onDismiss) { Text("Close") }
                }
            }
        }
    }
}

@Composable
private fun rememberImageBitmap(file: File?): ImageBitmap? {
    // Using lastModified as a key means a file rewritten at the same path is decoded again. A
    // missing file reports 0 and yields null.
    return remember(file?.path, file?.lastModified()) {
        if (file != null && file.exists()) {
            // Decode errors are swallowed, and decodeFile returns null for data it cannot read.
            // Either way this gives null, and the viewer shows "No photo" when neither image
            // loads.
            runCatching { BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap() }.getOrNull()
        } else {
            null
        }
    }
}

/**
 * Returns null for a missing bitmap, which leaves the caller to choose a default ratio.
 */
private fun aspectRatioFor(bitmap: ImageBitmap?): Float? {
    return bitmap?.let { it.width.toFloat() / it.height }
}
