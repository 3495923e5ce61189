package com.beldarex.mesh.attachments

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException

/**
 * Received attachment files, kept in app storage under `attachments/`, one file per transfer.
 */
class AttachmentStore(context: Context) {
    private val dir = File(context.applicationContext.filesDir, "attachments")

    /**
     * Writes a reassembled file and returns it, or null when it could not be written. The name is
     * prefixed with the transfer id, so two files with the same name never overwrite each other.
     */
    fun writeReceived(transferId: String, fileName: String, bytes: ByteArray): File? =
        try {
            dir.mkdirs()
            File(dir, "${sanitizeFileName(transferId)}_${sanitizeFileName(fileName)}").also { it.writeBytes(bytes) }
        } catch (e: IOException) {
            Log.w(TAG, "Could not write attachment $transferId", e)
            null
        }

    /** Deletes the file at [path]; true when it is gone. */
    fun deletePath(path: String): Boolean {
        val file = File(path)
        return !file.exists() || file.delete()
    }

    companion object {
        private const val TAG = "AttachmentStore"
        private const val MAX_NAME_LENGTH = 120

        /**
         * A file name safe to announce and to store: directories are cut off, characters other
         * than letters, digits, '.', '-', '_' and space become '_', leading dots are dropped, and
         * a long name is shortened keeping its extension. A name left empty becomes "attachment".
         */
        fun sanitizeFileName(name: String): String {
            val base = name.substringAfterLast('/').substringAfterLast('\\')
            val cleaned = base
                .map { if (it.isLetterOrDigit() || it in ".-_ ") it else '_' }
                .joinToString("")
                .trim()
                .trimStart('.')
            if (cleaned.isEmpty()) return "attachment"
            if (cleaned.length <= MAX_NAME_LENGTH) return cleaned
            val ext = AttachmentKinds.extension(cleaned).take(16)
            return if (ext.isEmpty()) {
                cleaned.take(MAX_NAME_LENGTH)
            } else {
                cleaned.take(MAX_NAME_LENGTH - ext.length - 1) + "." + ext
            }
        }
    }
}
