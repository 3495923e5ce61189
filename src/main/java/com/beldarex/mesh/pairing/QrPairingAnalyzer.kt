package com.beldarex.mesh.pairing

import android.graphics.ImageFormat
import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

/**
 * CameraX [ImageAnalysis.Analyzer] that hands each frame's luma plane to
 * [QrDecoder]. Reports pairing codes until one is taken: [onPairingCode]
 * returns whether it took the code, and after a refused one scanning goes on.
 */
class QrPairingAnalyzer(
    private val onPairingCode: (String) -> Boolean,
) : ImageAnalysis.Analyzer {
    /**
     * Volatile so that a true value written during one analyze call is seen by later calls on any
     * thread.
     */
    @Volatile
    private var handled = false

    override fun analyze(imageProxy: ImageProxy) {
        try {
            if (handled || imageProxy.format != ImageFormat.YUV_420_888) return
            // For YUV_420_888, plane 0 is the full-resolution Y (luma) plane.
            val plane = imageProxy.planes.firstOrNull() ?: return
            val frame = QrLumaExtractor.extract(
                luma = plane.buffer,
                width = imageProxy.width,
                height = imageProxy.height,
                rowStride = plane.rowStride,
                pixelStride = plane.pixelStride,
                rotationDegrees = imageProxy.imageInfo.rotationDegrees,
            )
            val code = QrDecoder.decodePairingCode(frame) ?: return
            // Set before the callback, so later frames are skipped even if the callback throws.
            handled = true
            handled = onPairingCode(code)
        } catch (t: Throwable) {
            // Log and keep scanning later frames.
            Log.w(TAG, "Frame analysis failed", t)
        } finally {
            // Runs on every path, early returns included. CameraX stops delivering frames until
            // each ImageProxy is closed.
            imageProxy.close()
        }
    }

    companion object {
        private const val TAG = "QrPairingAnalyzer"
    }
}
