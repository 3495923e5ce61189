package com.beldarex.mesh.attachments

/**
 * Splits an attachment into chunks and reassembles them on the far side.
 * Pure functions, no I/O: this object owns only the arithmetic and the join.
 */
object AttachmentChunker {
    /** 64 KiB. */
    const val DEFAULT_CHUNK_SIZE = 64 * 1024

    /** 8 KiB. */
    const val SMALL_LINK_CHUNK_SIZE = 8 * 1024

    /** How many chunks [totalBytes] of content needs at [chunkSize]. */
    fun chunkCount(totalBytes: Long, chunkSize: Int = DEFAULT_CHUNK_SIZE): Int {
        if (totalBytes <= 0) return 0
        // Ceiling division in Long, narrowed only at the end. For example, 130,000 bytes at 65,536
        // gives (130,000 + 65,535) / 65,536 = 2 chunks.
        return ((totalBytes + chunkSize - 1) / chunkSize).toInt()
    }

    /** Slice [bytes] into in-order chunks of at most [chunkSize]. */
    fun split(bytes: ByteArray, chunkSize: Int = DEFAULT_CHUNK_SIZE): List<ByteArray> {
        // Empty input returns before the chunkSize check, so an empty array never throws.
        if (bytes.isEmpty()) return emptyList()
        require(chunkSize > 0) { "chunkSize must be positive" }
        val out = ArrayList<ByteArray>(chunkCount(bytes.size.toLong(), chunkSize))
        var offset = 0
        while (offset < bytes.size) {
            // The last chunk may be short: 100 bytes at 40 gives 40, 40 and 20.
            val end = minOf(offset + chunkSize, bytes.size)
            out.add(bytes.copyOfRange(offset, end))
            offset = end
        }
        return out
    }

    /**
     * Join [chunks] (collected by index) back into the original bytes, or null
     * when a chunk is missing or the set is inconsistent. Chunks are
     * concatenated in index order.
     */
    fun reassemble(chunks: Map<Int, ByteArray>, total: Int): ByteArray? {
        // A zero or negative total yields an empty array whatever [chunks] holds.
        if (total <= 0) return ByteArray(0)
        // Extra or out-of-range keys make the size differ from [total], which also yields null.
        if (chunks.size != total) return null
        // This return exits reassemble itself, because map is inline.
        val ordered = (0 until total).map { chunks[it] ?: return null }
        // Chunk sizes are not checked, so the output length is just their sum.
        val out = ByteArray(ordered.sumOf { it.size })
        var at = 0
        for (chunk in ordered) {
            chunk.copyInto(out, destinationOffset = at)
            at += chunk.size
        }
        return out
    }

    /** Indices in `0 until total` that are not yet present in [chunks]. */
    fun missingIndices(chunks: Map<Int, ByteArray>, total: Int): List<Int> =
        (0 until total).filter { !chunks.containsKey(it) }
}
