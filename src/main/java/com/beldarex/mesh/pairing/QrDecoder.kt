package com.beldarex.mesh.pairing

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

/**
 * Luminance [LumaFrame] -> pairing code string.
 */
object QrDecoder {
    private val hints: Map<DecodeHintType, Any> = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
        DecodeHintType.CHARACTER_SET to "UTF-8",
    )

    /** Returns the decoded string, or null if no QR is present in the frame. */
    fun decode(frame: LumaFrame): String? {
        if (frame.isEmpty) return null
        // ZXing signals "no code found" and other decode failures by throwing, so any exception
        // becomes null.
        return runCatching {
            // Assumes data is tightly packed at width*height bytes, so the row width equals the
            // frame width and the crop covers the whole frame from 0,0.
            val source = PlanarYUVLuminanceSource(
                frame.data,
                frame.width,
                frame.height,
                0,
                0,
                frame.width,
                frame.height,
                false,
            )
            val bitmap = BinaryBitmap(HybridBinarizer(source))
            val reader = MultiFormatReader().apply { setHints(this@QrDecoder.hints) }
            reader.decode(bitmap).text
        }.getOrNull()
    }

    /**
     * Returns the decoded string only if it is a valid pairing code.
     * Anything else is ignored so the camera keeps scanning.
     */
    fun decodePairingCode(frame: LumaFrame): String? {
        val code = decode(frame) ?: return null
        if (!PairingCode.looksLikePairingCode(code)) return null
        // Both checks must pass. A well-shaped string that fails to parse is dropped, so scanning
        // continues.
        if (PairingCode.parse(code) == null) return null
        return code
    }
}
