package com.beldarex.mesh.attachments

import java.util.Locale

/**
 * Pure mapping from an attachment's MIME type and file name to an
 * [AttachmentKind]. Precedence is MIME prefix → exact MIME → file extension →
 * [AttachmentKind.OTHER].
 */
object AttachmentKinds {
    /** MIME prefixes mapped to a kind. */
    private val MIME_PREFIXES: List<Pair<String, AttachmentKind>> = listOf(
        "image/" to AttachmentKind.IMAGE,
        "video/" to AttachmentKind.VIDEO,
        "audio/" to AttachmentKind.AUDIO,
    )

    /** Exact MIME types that don't fit a prefix bucket. */
    private val MIME_TYPES: Map<String, AttachmentKind> = mapOf(
        // Documents
        "application/pdf" to AttachmentKind.DOCUMENT,
        "application/msword" to AttachmentKind.DOCUMENT,
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to AttachmentKind.DOCUMENT,
        "application/vnd.oasis.opendocument.text" to AttachmentKind.DOCUMENT,
        "application/rtf" to AttachmentKind.DOCUMENT,
        // Spreadsheets
        "application/vnd.ms-excel" to AttachmentKind.SPREADSHEET,
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to AttachmentKind.SPREADSHEET,
        "application/vnd.oasis.opendocument.spreadsheet" to AttachmentKind.SPREADSHEET,
        // Presentations
        "application/vnd.ms-powerpoint" to AttachmentKind.PRESENTATION,
        "application/vnd.openxmlformats-officedocument.presentationml.presentation" to AttachmentKind.PRESENTATION,
        "application/vnd.oasis.opendocument.presentation" to AttachmentKind.PRESENTATION,
        // Archives
        "application/zip" to AttachmentKind.ARCHIVE,
        "application/x-7z-compressed" to AttachmentKind.ARCHIVE,
        "application/x-rar-compressed" to AttachmentKind.ARCHIVE,
        "application/x-tar" to AttachmentKind.ARCHIVE,
        "application/gzip" to AttachmentKind.ARCHIVE,
        // Android packages
        "application/vnd.android.package-archive" to AttachmentKind.APK,
        // Code / data-as-code
        "application/json" to AttachmentKind.CODE,
        "application/xml" to AttachmentKind.CODE,
        "application/javascript" to AttachmentKind.CODE,
        // Text
        "text/plain" to AttachmentKind.TEXT,
        "text/markdown" to AttachmentKind.TEXT,
        "text/csv" to AttachmentKind.SPREADSHEET,
        "text/html" to AttachmentKind.CODE,
    )

    /** Lower-case file extensions (no dot) mapped to a kind — the fallback. */
    private val EXTENSIONS: Map<String, AttachmentKind> = mapOf(
        // images
        "jpg" to AttachmentKind.IMAGE, "jpeg" to AttachmentKind.IMAGE,
        "png" to AttachmentKind.IMAGE, "gif" to AttachmentKind.IMAGE,
        "webp" to AttachmentKind.IMAGE, "bmp" to AttachmentKind.IMAGE,
        "heic" to AttachmentKind.IMAGE, "heif" to AttachmentKind.IMAGE,
        "tif" to AttachmentKind.IMAGE, "tiff" to AttachmentKind.IMAGE,
        // video
        "mp4" to AttachmentKind.VIDEO, "mkv" to AttachmentKind.VIDEO,
        "mov" to AttachmentKind.VIDEO, "webm" to AttachmentKind.VIDEO,
        "avi" to AttachmentKind.VIDEO, "3gp" to AttachmentKind.VIDEO,
        "m4v" to AttachmentKind.VIDEO,
        // audio
        "mp3" to AttachmentKind.AUDIO, "m4a" to AttachmentKind.AUDIO,
        "aac" to AttachmentKind.AUDIO, "wav" to AttachmentKind.AUDIO,
        "ogg" to AttachmentKind.AUDIO, "opus" to AttachmentKind.AUDIO,
        "flac" to AttachmentKind.AUDIO, "amr" to AttachmentKind.AUDIO,
        // documents
        "pdf" to AttachmentKind.DOCUMENT, "doc" to AttachmentKind.DOCUMENT,
        "docx" to AttachmentKind.DOCUMENT, "odt" to AttachmentKind.DOCUMENT,
        "rtf" to AttachmentKind.DOCUMENT, "pages" to AttachmentKind.DOCUMENT,
        // spreadsheets
        "xls" to AttachmentKind.SPREADSHEET, "xlsx" to AttachmentKind.SPREADSHEET,
        "ods" to AttachmentKind.SPREADSHEET, "csv" to AttachmentKind.SPREADSHEET,
        // presentations
        "ppt" to AttachmentKind.PRESENTATION, "pptx" to AttachmentKind.PRESENTATION,
        "odp" to AttachmentKind.PRESENTATION, "key" to AttachmentKind.PRESENTATION,
        // archives
        "zip" to AttachmentKind.ARCHIVE, "rar" to AttachmentKind.ARCHIVE,
        "7z" to AttachmentKind.ARCHIVE, "tar" to AttachmentKind.ARCHIVE,
        "gz" to AttachmentKind.ARCHIVE, "bz2" to AttachmentKind.ARCHIVE,
        "xz" to AttachmentKind.ARCHIVE,
        // apps
        "apk" to AttachmentKind.APK, "xapk" to AttachmentKind.APK,
        "apks" to AttachmentKind.APK,
        // code / data
        "kt" to AttachmentKind.CODE, "java" to AttachmentKind.CODE,
        "py" to AttachmentKind.CODE, "js" to AttachmentKind.CODE,
        "ts" to AttachmentKind.CODE, "json" to AttachmentKind.CODE,
        "xml" to AttachmentKind.CODE, "html" to AttachmentKind.CODE,
        "css" to AttachmentKind.CODE, "sh" to AttachmentKind.CODE,
        "gradle" to AttachmentKind.CODE, "kts" to AttachmentKind.CODE,
        // text
        "txt" to AttachmentKind.TEXT, "md" to AttachmentKind.TEXT,
        "log" to AttachmentKind.TEXT,
    )

    /**
     * Resolve the kind from [mime] and [fileName]. [mime] may carry parameters
     * (`image/png; charset=...`), which are stripped before matching. A blank or
     * unknown MIME falls back to [fileName]'s extension; anything else is
     * [AttachmentKind.OTHER].
     */
    fun of(mime: String?, fileName: String?): AttachmentKind {
        // Normalized before any lookup: " Image/PNG; charset=x" becomes "image/png".
        val baseMime = mime?.trim()?.lowercase(Locale.ROOT)?.substringBefore(';')?.trim()
        // A null or blank MIME skips both MIME tables and goes straight to the extension.
        if (!baseMime.isNullOrEmpty()) {
            // Prefixes win over exact types. There is no "text/" prefix, so text types resolve
            // only through [MIME_TYPES], where text/csv is a spreadsheet and text/html is code.
            MIME_PREFIXES.forEach { (prefix, kind) ->
                if (baseMime.startsWith(prefix)) return kind
            }
            // A MIME type missing from both tables, such as application/octet-stream, falls
            // through to the extension.
            MIME_TYPES[baseMime]?.let { return it }
        }
        // An empty extension is never a key, so a name without a usable extension gives OTHER.
        return EXTENSIONS[extension(fileName)] ?: AttachmentKind.OTHER
    }

    /**
     * The lower-case extension (no dot) of [fileName], or empty when there is no
     * usable extension. Path separators are cut first so a path-only name never
     * yields a bogus "extension" from a stray dot in a directory component.
     */
    fun extension(fileName: String?): String {
        if (fileName == null) return ""
        // Both '/' and '\\' are cut, so "dir.v2/readme" yields "readme" and therefore no
        // extension. Trimming first lets "photo.JPG " still give "jpg".
        val name = fileName.trim().substringAfterLast('/').substringAfterLast('\\')
        val dot = name.lastIndexOf('.')
        // dot == -1 means no dot. dot == 0 is a leading-dot name such as ".bashrc". A trailing dot
        // leaves nothing after it. All three give "".
        if (dot <= 0 || dot == name.lastIndex) return ""
        // Only the last segment counts: "backup.tar.gz" gives "gz". An extension containing
        // whitespace is rejected as "".
        return name.substring(dot + 1).lowercase(Locale.ROOT)
            .takeIf { it.none { ch -> ch.isWhitespace() } }
            ?: ""
    }

    /**
     * Human type line for the UI: "Photo · jpg", "Document · pdf", or just the
     * kind label when there is no extension.
     */
    fun describe(kind: AttachmentKind, fileName: String?): String {
        val ext = extension(fileName)
        // The extension comes from the name even when the kind came from the MIME type, so IMAGE
        // with "scan.pdf" shows "Photo · pdf".
        return if (ext.isEmpty()) kind.label else "${kind.label} · $ext"
    }
}
