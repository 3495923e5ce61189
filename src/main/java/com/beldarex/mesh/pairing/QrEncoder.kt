/*
 * Turns a string into a square QR code matrix and reads such a matrix back to its text. decode
 * returns null whenever ZXing throws, for example when no code is found.
 */
package com.beldarex.mesh.pairing

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * String -> square QR [BitMatrix].
 */
object QrEncoder {
    /** Default pixel size. */
    const val DEFAULT_SIZE: Int = 720

    private const val MARGIN = 4

    /**
     * Gives a quiet zone of four modules, medium error correction and UTF-8, the same character
     * set QrDecoder asks for.
     */
    private val hints: Map<EncodeHintType, Any> = mapOf(
        EncodeHintType.MARGIN to MARGIN,
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.CHARACTER_SET to "UTF-8",
    )

    fun encode(text: String, size: Int = DEFAULT_SIZE): BitMatrix =
        MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)

    /** Decodes a generated [matrix] back to its string, or null on failure. */
    fun decode(matrix: BitMatrix): String? = runCatching {
        // Unlike QrDecoder, this reader gets no hints, so it tries every format it supports.
        val bitmap = BinaryBitmap(HybridBinarizer(BitMatrixLuminanceSource(matrix)))
        MultiFormatReader().decode(bitmap).text
    }.getOrNull()
}
