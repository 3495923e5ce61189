package com.beldarex.mesh.audio

import android.media.MediaMetadataRetriever

/** Reads facts about an audio file from the platform's media metadata. */
object AudioMetadata {
    /** The file's playing time in milliseconds, or null when it cannot be read. */
    fun durationMs(path: String): Long? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } catch (e: RuntimeException) {
            null
        } finally {
            runCatching { retriever.release() }
        }
    }
}
