package com.beldarex.mesh.attachments

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.beldarex.mesh.routing.MessageRouter
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Attachment files, kept in app storage under `attachments/`: one file per received transfer, and a
 * copy of each picked file sent through [router].
 */
class AttachmentStore(context: Context, private val router: () -> MessageRouter) {
    private val dir = File(context.applicationContext.filesDir, "attachments")

    /**
     * Sends the picked file at [uri] to [recipientId] under the provider's display name (the URI's
     * last segment when the provider has none). A copy is kept here and its path goes with the
     * message row, so the sender can open the file too. A file that can't be read or copied fails.
     */
    suspend fun send(uri: Uri, context: Context, recipientId: String): MessageRouter.AttachmentOutcome =
        withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                val column = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (column >= 0 && it.moveToFirst()) it.getString(column) else null
            } ?: uri.lastPathSegment
            val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            val copy = bytes?.let { writeReceived(UUID.randomUUID().toString(), name ?: "attachment", it) }
            if (bytes == null || copy == null) return@withContext MessageRouter.AttachmentOutcome.Failed
            router().sendAttachment(recipientId, name, resolver.getType(uri), bytes, copy.path)?.second
                ?: MessageRouter.AttachmentOutcome.Failed
        }

    /**
     * Writes a reassembled file, or the copy of a sent one, and returns it, or null when it could not
     * be written. The name is prefixed with the transfer id, so two files with the same name never
     * overwrite each other.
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
