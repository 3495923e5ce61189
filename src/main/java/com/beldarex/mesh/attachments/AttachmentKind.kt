package com.beldarex.mesh.attachments

/**
 * Broad, shown category for an attachment, with a label and an icon.
 *
 * The UI can also surface a more specific [AttachmentKinds.describe] line
 * (e.g. "Photo · jpg", "Document · pdf") derived from the file name.
 */
enum class AttachmentKind(val label: String, val icon: String) {
    IMAGE("Photo", "🖼️"),
    VIDEO("Video", "🎬"),
    AUDIO("Audio", "🎵"),
    DOCUMENT("Document", "📄"),
    SPREADSHEET("Spreadsheet", "📊"),
    PRESENTATION("Slides", "📽️"),
    ARCHIVE("Archive", "🗜️"),
    APK("App", "📦"),
    CODE("Code", "🧾"),
    TEXT("Text", "📝"),
    /**
     * [AttachmentKinds.of] returns this when neither the MIME type nor the extension matches. Its
     * label then stands alone or before the extension.
     */
    OTHER("File", "📁"),
}
