/*
 * Defines the single packet shape the mesh routing layer exchanges; the `kind` string decides
 * which optional fields carry meaning, covering chat, profiles, file transfer, channel control,
 * invites, receipts, reactions, typing and calls. Byte-array fields are marked `@ByteString`, so a
 * CBOR encoder writes them as byte strings rather than as arrays of numbers. `equals` and
 * `hashCode` are overridden so that arrays are compared and hashed by their bytes instead of by
 * reference. Companion predicates group `kind` values by exact, case-sensitive string match.
 */
package com.beldarex.mesh.routing

import kotlinx.serialization.Serializable
import kotlinx.serialization.cbor.ByteString

// Wire format for the mesh routing layer.
@Serializable
data class RoutingPacket(
    val id: String,
    val origin: String,
    val dest: String? = null,
    val channel: String? = null,
    val ttl: Int,
    val hop: Int,
    val body: String,
    val from: String? = null,
    val kind: String = KIND_CHAT,
    val name: String? = null,
    @ByteString val data: ByteArray? = null,
    val seq: Int = 0,
    val total: Int = 0,
    val fileName: String? = null,
    val mime: String? = null,
    val size: Long = 0,
    @ByteString val signature: ByteArray = ByteArray(0),
    val ts: Long = 0,
    @ByteString val signerPub: ByteArray = ByteArray(0),
    @ByteString val key: ByteArray? = null,
    val enc: String? = null,
    val ackFor: String? = null,
    val replyToId: String? = null,
    val replyPreview: String? = null,
    @ByteString val ephemeralKey: ByteArray? = null,
) {
    // Byte arrays are compared by content; replyToId and replyPreview take no part in equality.
    override fun equals(other: Any?): Boolean {
        // Same reference means equal without inspecting any field.
        if (this === other) return true
        if (other !is RoutingPacket) return false
        // The scalar and string fields are compared first, so a mismatch there returns before any
        // array is walked.
        if (id != other.id || origin != other.origin || dest != other.dest || channel != other.channel ||
            ttl != other.ttl || hop != other.hop || body != other.body || from != other.from ||
            kind != other.kind || name != other.name || seq != other.seq || total != other.total ||
            fileName != other.fileName || mime != other.mime || size != other.size
        ) return false
        // Copying to a local lets the compiler smart-cast it to non-null; a null `data` matches
        // only another null, never an empty array.
        val data = this.data
        val dataEqual = if (data != null) data.contentEquals(other.data) else other.data == null
        // `signature` and `signerPub` default to empty arrays instead of null, so they are
        // compared directly. Two unsigned packets that are otherwise alike therefore count as
        // equal.
        if (!dataEqual || !signature.contentEquals(other.signature) || ts != other.ts ||
            !signerPub.contentEquals(other.signerPub)
        ) return false
        // `key` follows the same null-aware rule as `data`.
        val key = this.key
        val keyEqual = if (key != null) key.contentEquals(other.key) else other.key == null
        if (!keyEqual || enc != other.enc || ackFor != other.ackFor) return false
        // `ephemeralKey` also uses the null-aware rule; it is the last check, so its result is the
        // result of `equals`.
        val ephemeralKey = this.ephemeralKey
        return if (ephemeralKey != null) {
            ephemeralKey.contentEquals(other.ephemeralKey)
        } else {
            other.ephemeralKey == null
        }
    }

    /**
     * Hashes exactly the fields that `equals` compares, so packets equal by content hash alike.
     * The order of fields differs from `equals`, which is harmless because only the set of fields
     * must match.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + origin.hashCode()
        result = 31 * result + (dest?.hashCode() ?: 0)
        result = 31 * result + (channel?.hashCode() ?: 0)
        // `Int` fields are folded in as-is; `Long` fields such as `size` and `ts` go through
        // `hashCode()` to reduce them to an `Int`.
        result = 31 * result + ttl
        result = 31 * result + hop
        result = 31 * result + body.hashCode()
        result = 31 * result + (from?.hashCode() ?: 0)
        result = 31 * result + kind.hashCode()
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + seq
        result = 31 * result + total
        result = 31 * result + (fileName?.hashCode() ?: 0)
        result = 31 * result + (mime?.hashCode() ?: 0)
        result = 31 * result + size.hashCode()
        // Arrays use `contentHashCode`, so two distinct arrays holding the same bytes add the same
        // value; a null array adds 0.
        result = 31 * result + (data?.contentHashCode() ?: 0)
        result = 31 * result + signature.contentHashCode()
        result = 31 * result + ts.hashCode()
        result = 31 * result + signerPub.contentHashCode()
        result = 31 * result + (key?.contentHashCode() ?: 0)
        result = 31 * result + (enc?.hashCode() ?: 0)
        result = 31 * result + (ackFor?.hashCode() ?: 0)
        result = 31 * result + (ephemeralKey?.contentHashCode() ?: 0)
        return result
    }

    /**
     * These strings are the values placed in `kind`; a packet built without an explicit `kind`
     * defaults to `KIND_CHAT`.
     */
    companion object {
        const val KIND_CHAT = "CHAT"
        const val KIND_PROFILE = "PROFILE"
        const val KIND_PROFILE_IMAGE = "PROFILE_IMAGE"
        const val KIND_FILE_OFFER = "FILE_OFFER"
        const val KIND_FILE_CHUNK = "FILE_CHUNK"
        const val KIND_FILE_DONE = "FILE_DONE"
        const val KIND_FILE_CANCEL = "FILE_CANCEL"
        const val KIND_CHANNEL_ANNOUNCE = "CHANNEL_ANNOUNCE"
        const val KIND_CHANNEL_KEY_ROTATION = "CHANNEL_KEY_ROTATION"
        const val KIND_CHANNEL_ROSTER = "CHANNEL_ROSTER"
        const val KIND_CHANNEL_REMOVE = "CHANNEL_REMOVE"
        const val KIND_INVITE = "INVITE"
        const val KIND_INVITE_ACCEPT = "INVITE_ACCEPT"
        const val KIND_INVITE_DECLINE = "INVITE_DECLINE"
        const val KIND_DELETE = "DELETE"
        const val KIND_RECEIPT_DELIVERED = "RECEIPT_DELIVERED"
        const val KIND_REACTION = "REACTION"
        const val KIND_RECEIPT_READ = "RECEIPT_READ"
        const val KIND_TYPING = "TYPING"
        const val KIND_CALL_INVITE = "CALL_INVITE"
        const val KIND_CALL_ACCEPT = "CALL_ACCEPT"
        const val KIND_CALL_REJECT = "CALL_REJECT"
        const val KIND_CALL_END = "CALL_END"

        // Receipts and typing indicators.
        fun isSignalKind(kind: String): Boolean =
            kind == KIND_RECEIPT_DELIVERED || kind == KIND_RECEIPT_READ || kind == KIND_TYPING

        /**
         * Kept as its own predicate even though it tests a single kind.
         */
        fun isReactionKind(kind: String): Boolean = kind == KIND_REACTION

        // Call-control signals (INVITE/ACCEPT/REJECT/END).
        fun isCallKind(kind: String): Boolean =
            kind == KIND_CALL_INVITE ||
                kind == KIND_CALL_ACCEPT ||
                kind == KIND_CALL_REJECT ||
                kind == KIND_CALL_END

        // File transfer packets (offer/chunk/done/cancel).
        fun isAttachmentKind(kind: String): Boolean =
            kind == KIND_FILE_OFFER ||
                kind == KIND_FILE_CHUNK ||
                kind == KIND_FILE_DONE ||
                kind == KIND_FILE_CANCEL

        // Attachments, call signals and channel key rotations are sent to direct neighbors only.
        fun isDirectOnlyKind(kind: String): Boolean =
            isAttachmentKind(kind) || isCallKind(kind) || kind == KIND_CHANNEL_KEY_ROTATION
    }
}
