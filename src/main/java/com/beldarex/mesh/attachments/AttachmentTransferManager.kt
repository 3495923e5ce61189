package com.beldarex.mesh.attachments

import android.util.Log
import com.beldarex.mesh.audio.AudioMetadata
import com.beldarex.mesh.crypto.AttachmentCrypto
import com.beldarex.mesh.data.AttachmentState
import com.beldarex.mesh.data.MessageDao
import com.beldarex.mesh.data.MessageEntity
import com.beldarex.mesh.model.MessageStatus
import com.beldarex.mesh.routing.MeshRoutingEngine
import com.beldarex.mesh.routing.PacketOriginator
import com.beldarex.mesh.routing.RoutingPacket
import com.beldarex.mesh.transport.TransportManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * Sends/receives files to a peer in chunks. An offer packet announces the file, FILE_CHUNK
 * packets carry slices, and a DONE packet marks completion. [onReceived] lets the app notify.
 *
 * When [recipientKey] returns a key and [localEncryptionPrivateKey] is non-empty, the bytes are
 * sealed: the offer carries an ephemeral public key and each chunk is sealed under its sequence
 * index. Otherwise the transfer stays plaintext.
 */
class AttachmentTransferManager(
    private val scope: CoroutineScope,
    private val transportManager: TransportManager,
    private val routingEngine: MeshRoutingEngine,
    private val messageDao: MessageDao,
    private val store: AttachmentStore,
    private val localPeerId: String,
    /** Signing key for authenticated packet origin. */
    private val localSigningKey: ByteArray,
    /** Looks up the recipient's encryption public key; returning null sends plaintext. */
    private val recipientKey: suspend (String) -> ByteArray? = { null },
    /** My encryption private key (or empty to disable receive-side decryption). */
    private val localEncryptionPrivateKey: ByteArray = ByteArray(0),
    /**
     * Asks the link layer for a higher-throughput link to the peer (e.g. Wi-Fi Direct) and returns
     * once one is up or the attempt fails. Consulted only for attachments that need a fast link.
     */
    private val requestFastLink: suspend (String) -> Unit = {},
    /** Whether Wi-Fi may be used at all right now. */
    private val wifiDirectPermitted: () -> Boolean = { true },
    private val onReceived: suspend (String, String) -> Unit = { _, _ -> },
) {
    private val originator = PacketOriginator(routingEngine, localSigningKey)
    private val incoming = ConcurrentHashMap<String, Incoming>()

    private val _completed = MutableSharedFlow<Pair<TransferMeta, ByteArray>>(extraBufferCapacity = 8)

    /** Emits a (meta, plaintext bytes) once an inbound file has fully reassembled. */
    val completed: SharedFlow<Pair<TransferMeta, ByteArray>> = _completed

    /** Cancelled transfers, by transferId. Cancelling stops further chunks. */
    private val cancelled = ConcurrentHashMap.newKeySet<String>()

    sealed interface SendResult {
        data class Sent(val transferId: String) : SendResult
        data object Failed : SendResult
        data object TooLarge : SendResult
        data object Cancelled : SendResult
    }

    /** Abort an in-flight transfer (either direction). */
    fun cancel(transferId: String) {
        cancelled.add(transferId)
        // Drop any in-progress assembly so late chunks are ignored and the bubble is closed out.
        val state = incoming.remove(transferId) ?: return
        Log.i(TAG, "Cancelled inbound transfer $transferId")
        scope.launch {
            messageDao.upsert(
                completedEntity(state.meta, "", state.reportedPercent)
                    .copy(attachmentState = AttachmentState.CANCELLED.stored)
            )
        }
    }

    /** Tells [peerId] to drop an in-flight transfer. Best-effort. */
    private suspend fun cancelRemote(peerId: String, transferId: String, totalChunks: Int) {
        val cancel = originator.build(
            routingEngine.originate(transferId + "#cancel", destinationId = peerId, "", kind = RoutingPacket.KIND_FILE_CANCEL).copy(
                total = totalChunks,
            ),
        )
        // Sent over whatever link is available, not only the fast one.
        transportManager.sendToPeer(peerId, originator.encode(cancel))
    }

    fun onIncoming(packet: RoutingPacket) {
        when (packet.kind) {
            RoutingPacket.KIND_FILE_OFFER -> onOffer(packet)
            RoutingPacket.KIND_FILE_CHUNK -> onChunk(packet)
            RoutingPacket.KIND_FILE_DONE -> onDone(packet)
            RoutingPacket.KIND_FILE_CANCEL -> onCancel(packet)
        }
    }

    private fun onCancel(packet: RoutingPacket) {
        val transferId = packet.id.substringBefore('#')
        // Runs on the receiver: drop the in-flight assembly and close the bubble.
        cancelled.add(transferId)
        val state = incoming.remove(transferId) ?: run {
            cancelled.remove(transferId)
            return
        }
        Log.i(TAG, "Peer cancelled transfer $transferId")
        scope.launch {
            messageDao.upsert(
                completedEntity(state.meta, "", state.reportedPercent)
                    .copy(attachmentState = AttachmentState.CANCELLED.stored)
            )
        }
    }

    private fun onOffer(packet: RoutingPacket) {
        val meta = TransferMeta(
            transferId = packet.id,
            fromPeerId = packet.origin,
            fileName = packet.fileName ?: "attachment",
            mime = packet.mime,
            size = packet.size,
            totalChunks = packet.total,
            ttl = packet.ttl,
            hop = packet.hop,
        )
        if (meta.totalChunks !in 0..MAX_ATTACHMENT_CHUNKS) {
            Log.w(TAG, "Ignoring offer ${packet.id} with ${meta.totalChunks} chunks")
            return
        }
        // Derive the per-message decryption key once, from my private key + the sender's ephemeral key.
        val ephemeral = packet.ephemeralKey
        val key = if (packet.enc == AttachmentCrypto.SCHEME && ephemeral != null &&
            localEncryptionPrivateKey.isNotEmpty()
        ) {
            runCatching { AttachmentCrypto.beginReceive(localEncryptionPrivateKey, ephemeral) }.getOrNull()
        } else {
            null
        }
        incoming[packet.id] = Incoming(meta).also { it.key = key }
        if (cancelled.contains(packet.id)) {
            incoming.remove(packet.id)
            return
        }
        scope.launch { messageDao.insertIfAbsent(offerEntity(meta)) }
    }

    private fun offerEntity(meta: TransferMeta) = MessageEntity(
        id = meta.transferId,
        senderId = meta.fromPeerId,
        recipientId = localPeerId,
        null,
        body = "",
        timestamp = meta.receivedAt,
        ttl = meta.ttl,
        hopCount = meta.hop,
        status = MessageStatus.DELIVERED.stored,
        messageType = meta.messageType.name,
        attachmentName = meta.fileName,
        attachmentMime = meta.mime,
        attachmentSize = meta.size,
        attachmentPath = null,
        attachmentState = AttachmentState.TRANSFERRING.stored,
        durationMs = meta.durationMs,
        isRelayed = meta.hop > 0,
    )

    private fun completedEntity(meta: TransferMeta, path: String, progress: Int = 100) = MessageEntity(
        id = meta.transferId,
        senderId = meta.fromPeerId,
        recipientId = localPeerId,
        null,
        body = "",
        timestamp = meta.receivedAt,
        ttl = meta.ttl,
        hopCount = meta.hop,
        status = MessageStatus.DELIVERED.stored,
        messageType = meta.messageType.name,
        attachmentName = meta.fileName,
        attachmentMime = meta.mime,
        attachmentSize = meta.size,
        attachmentPath = path,
        attachmentState = AttachmentState.COMPLETE.stored,
        transferProgress = progress,
        durationMs = meta.durationMs,
        isRelayed = meta.hop > 0,
    )

    private fun onChunk(packet: RoutingPacket) {
        val transferId = packet.id.substringBefore('#')
        if (cancelled.contains(transferId)) return
        val state = incoming[transferId] ?: return
        val raw = packet.data ?: return
        val key = state.key
        // Encrypted transfer: open the chunk under its sequence index; one that cannot be opened is
        // dropped. Plaintext transfer: use as-is.
        val data = key?.let {
            runCatching { AttachmentCrypto.openChunk(it, packet.seq, raw) }
                .onFailure { Log.w(TAG, "Dropping chunk ${packet.seq} of $transferId: could not decrypt") }
                .getOrNull()
        } ?: raw.takeIf { state.key == null } ?: return
        if (packet.seq !in 0 until state.meta.totalChunks) return
        synchronized(state) {
            val previous = state.chunks[packet.seq]?.size ?: 0
            val next = state.receivedBytes - previous + data.size
            if (next > MAX_ATTACHMENT_BYTES) {
                Log.w(TAG, "Dropping chunk ${packet.seq} of $transferId: transfer exceeds size cap")
                return
            }
            state.chunks[packet.seq] = data
            state.receivedBytes = next
        }
        reportIncomingProgress(transferId, state)
        maybeComplete(transferId, state)
    }

    /** Writes reassembly progress to the DB, throttled by [PROGRESS_MIN_PERCENT] / [PROGRESS_MIN_INTERVAL_MS]. */
    private fun reportIncomingProgress(transferId: String, state: Incoming) {
        val total = state.meta.totalChunks
        if (total <= 0) return
        val percent = state.chunks.size * 100 / total
        if (percent <= state.reportedPercent) return
        val now = System.currentTimeMillis()
        if (percent < 100 &&
            percent - state.reportedPercent < PROGRESS_MIN_PERCENT &&
            now - state.reportedAt < PROGRESS_MIN_INTERVAL_MS
        ) {
            return
        }
        state.reportedPercent = percent
        state.reportedAt = now
        scope.launch { messageDao.advanceAttachmentProgress(transferId, percent) }
    }

    /**
     * Send a file to [peerId] over the mesh. Returns [SendResult.Sent] only when the whole
     * offer + chunks + completion marker were accepted by a usable transport.
     */
    suspend fun send(
        peerId: String,
        fileName: String,
        mime: String,
        bytes: ByteArray,
        messageId: String? = null,
    ): SendResult {
        if (bytes.size > MAX_ATTACHMENT_BYTES) {
            Log.w(TAG, "Attachment too large: ${bytes.size}")
            return SendResult.TooLarge
        }
        // A big file goes over the fast link (Wi-Fi) when one can be had; otherwise it is sent over
        // the live link and that is logged.
        val wantsFastLink = AttachmentLinkPolicy.needsFastLink(bytes.size) && wifiDirectPermitted()
        val useFastLink = wantsFastLink && ensureFastLinkFor(peerId)
        if (wantsFastLink && !useFastLink) {
            Log.i(
                TAG,
                "No Wi-Fi link for ${bytes.size}-byte attachment to $peerId; " +
                    "falling back to the live link (radios ${transportManager.linkedTransportsFor(peerId)})",
            )
        }
        val transferId = messageId ?: UUID.randomUUID().toString()
        // Bigger chunks over a fast link, small ones over BLE.
        val fastLink = AttachmentLinkPolicy.hasFastLink(transportManager.linkedTransportsFor(peerId))
        val chunkBytes = if (fastLink) AttachmentChunker.DEFAULT_CHUNK_SIZE else AttachmentChunker.SMALL_LINK_CHUNK_SIZE
        val chunks = AttachmentChunker.split(bytes, chunkBytes)

        // Throttled progress writes for the outgoing bubble.
        val reporter = ProgressReporter(messageId, messageDao, scope)
        var sent = 0
        val startedAt = System.currentTimeMillis()
        fun logThroughput() {
            val elapsedMs = (System.currentTimeMillis() - startedAt).coerceAtLeast(1)
            val kilobytesPerSec = bytes.size * 1000L / elapsedMs / 1024
            val medium = if (fastLink) "Wi-Fi" else "Bluetooth"
            Log.i(
                TAG,
                "Transfer $transferId: ${bytes.size} bytes over $medium in ${elapsedMs}ms " +
                    "(~$kilobytesPerSec KB/s, ${chunks.size} chunks of ${chunkBytes}B)",
            )
        }
        // Seal the bytes for the recipient when we have their encryption key; without it the file
        // goes as plaintext.
        val material = recipientKey(peerId)?.let { AttachmentCrypto.beginSend(it) }
        val transferKey = material?.key
        // Fresh transfer: forget any stale cancel flag for a reused id (e.g. a retry).
        cancelled.remove(transferId)
        val offer = routingEngine.originate(transferId, destinationId = peerId, "", kind = RoutingPacket.KIND_FILE_OFFER).copy(
            total = chunks.size,
            fileName = AttachmentStore.sanitizeFileName(fileName),
            mime = mime,
            size = bytes.size.toLong(),
            enc = if (material != null) AttachmentCrypto.SCHEME else null,
            ephemeralKey = material?.ephemeralPublicKey,
        )
        if (!sendDirect(peerId, offer, useFastLink)) return SendResult.Failed

        var ok = true
        for ((index, chunk) in chunks.withIndex()) {
            // Honour a user cancel between chunks: stop the burst and notify the peer.
            if (cancelled.contains(transferId)) {
                cancelRemote(peerId, transferId, chunks.size)
                cancelled.remove(transferId)
                Log.i(TAG, "Transfer $transferId cancelled after $sent/${chunks.size} chunks")
                return SendResult.Cancelled
            }
            // Seal each chunk under its sequence index.
            val wireChunk = transferKey?.let { AttachmentCrypto.sealChunk(it, index, chunk) } ?: chunk
            val sealed = routingEngine.originate("$transferId#$index", destinationId = peerId, "", kind = RoutingPacket.KIND_FILE_CHUNK).copy(
                seq = index,
                total = chunks.size,
                data = wireChunk,
            )
            if (sendDirect(peerId, sealed, useFastLink)) {
                sent += 1
                reporter.report(sent * 100 / chunks.size)
            } else {
                ok = false
                Log.w(TAG, "Transfer $transferId: chunk $index of ${chunks.size} refused by the link")
            }
            // Over BLE, give the link a moment to drain between chunks.
            if (!fastLink && index < chunks.size - 1) {
                waitForLinkToDrain(peerId)
            }
            if (sent != index + 1) {
                ok = false
                break
            }
        }

        val done = routingEngine.originate("$transferId#done", destinationId = peerId, "", kind = RoutingPacket.KIND_FILE_DONE).copy(
            total = chunks.size,
        )
        val finished = sendDirect(peerId, done, useFastLink)
        if (ok && finished) {
            reporter.report(100, force = true)
            logThroughput()
        }
        return if (ok && finished) SendResult.Sent(transferId) else SendResult.Failed
    }

    /**
     * Bring a higher-throughput link up alongside the existing one. Already-linked recipients
     * return immediately; otherwise we delegate to [requestFastLink] and ask the transport which
     * radios it actually holds afterwards.
     */
    private suspend fun ensureFastLinkFor(peerId: String): Boolean {
        if (AttachmentLinkPolicy.hasFastLink(transportManager.linkedTransportsFor(peerId))) return true
        requestFastLink(peerId)
        return AttachmentLinkPolicy.hasFastLink(transportManager.linkedTransportsFor(peerId))
    }

    /**
     * Wait until the link toward [peerId] is idle, or give up after
     * [SLOW_LINK_DRAIN_TIMEOUT_MS]. A bounded wait, not a hang.
     */
    private suspend fun waitForLinkToDrain(peerId: String) {
        val deadline = System.currentTimeMillis() + SLOW_LINK_DRAIN_TIMEOUT_MS
        do {
            delay(SLOW_LINK_YIELD_MS)
        } while (!transportManager.isIdleFor(peerId) && System.currentTimeMillis() < deadline)
    }

    private fun sendDirect(peerId: String, packet: RoutingPacket, throughFastLink: Boolean): Boolean {
        val encoded = originator.encode(originator.build(packet))
        return if (throughFastLink) {
            transportManager.sendToPeerOver(peerId, encoded, AttachmentLinkPolicy.FAST_TRANSPORTS)
        } else {
            transportManager.sendToPeer(peerId, encoded)
        }
    }

    private fun onDone(packet: RoutingPacket) {
        val transferId = packet.id.substringBefore('#')
        val state = incoming[transferId] ?: return
        maybeComplete(transferId, state, forceFinish = true)
    }

    private fun maybeComplete(transferId: String, state: Incoming, forceFinish: Boolean = false) {
        val missing = AttachmentChunker.missingIndices(state.chunks, state.meta.totalChunks)
        if (missing.isNotEmpty() && !forceFinish) return
        // FILE_DONE may arrive with gaps; do not persist corrupted files. Mark FAILED instead.
        if (missing.isNotEmpty()) {
            Log.w(TAG, "Transfer $transferId incomplete, missing ${missing.size} chunk(s)")
            if (!incoming.remove(transferId, state)) return
            scope.launch {
                messageDao.upsert(
                    completedEntity(state.meta, "", state.reportedPercent)
                        .copy(attachmentState = AttachmentState.FAILED.stored)
                )
            }
            return
        }
        val bytes = AttachmentChunker.reassemble(state.chunks, state.meta.totalChunks) ?: return
        // The last chunk and the done marker can both get here; only the one that takes the transfer finishes it.
        if (!incoming.remove(transferId, state)) return
        val meta = state.meta
        scope.launch {
            val file = store.writeReceived(transferId, meta.fileName, bytes)
            if (file != null) {
                // Audio: read the duration from the file that was written.
                val duration = if (meta.isAudio) AudioMetadata.durationMs(file.absolutePath) else null
                val finalMeta = meta.copy(durationMs = duration)
                messageDao.upsert(completedEntity(finalMeta, file.absolutePath))
                onReceived(transferId, meta.fromPeerId)
                _completed.tryEmit(meta to bytes)
            } else {
                messageDao.upsert(
                    completedEntity(meta, "", state.reportedPercent).copy(attachmentState = AttachmentState.FAILED.stored)
                )
                // Still deliver the bytes in memory.
                _completed.tryEmit(meta to bytes)
            }
        }
    }

    private class Incoming(val meta: TransferMeta) {
        val chunks = ConcurrentHashMap<Int, ByteArray>()
        /** Per-message chunk key derived from the offer's ephemeral key (null = plaintext). */
        @Volatile var key: ByteArray? = null

        /** Total bytes held in [chunks]. */
        @Volatile var receivedBytes: Long = 0L

        /** Throttle state so reassembly progress does not write the DB per chunk. */
        @Volatile var reportedPercent: Int = 0
        @Volatile var reportedAt: Long = 0L
    }

    companion object {
        /** 50 MB cap on a single attachment. */
        const val MAX_ATTACHMENT_BYTES = 50 * 1024 * 1024

        /** The most chunks a capped attachment takes, at the smallest (BLE) chunk size a sender uses. */
        private const val MAX_ATTACHMENT_CHUNKS = MAX_ATTACHMENT_BYTES / AttachmentChunker.SMALL_LINK_CHUNK_SIZE

        const val BLE_MAX_ATTACHMENT_BYTES = 64 * 1024

        /** How often / how much reassembly progress is written to the DB. */
        private const val PROGRESS_MIN_INTERVAL_MS = 200L
        private const val PROGRESS_MIN_PERCENT = 2

        /** Gap between BLE chunk sends. */
        private const val SLOW_LINK_YIELD_MS = 30L

        /** How long to wait for a BLE link to go idle before sending the next chunk anyway. */
        private const val SLOW_LINK_DRAIN_TIMEOUT_MS = 3_000L

        private const val FAST_LINK_POLL_MS = 250L

        private const val FAST_LINK_WAIT_MS = 12_000L

        private const val TAG = "AttachmentTransfer"
    }
}
