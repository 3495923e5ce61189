package com.beldarex.mesh.routing

import android.util.Log
import com.beldarex.mesh.attachments.AttachmentTransferManager
import com.beldarex.mesh.channels.ChannelManager
import com.beldarex.mesh.contacts.ContactManager
import com.beldarex.mesh.crypto.ChannelKey
import com.beldarex.mesh.crypto.SealedBox
import com.beldarex.mesh.data.AttachmentState
import com.beldarex.mesh.data.MessageDao
import com.beldarex.mesh.data.MessageEntity
import com.beldarex.mesh.data.MessageType
import com.beldarex.mesh.model.MessageStatus
import com.beldarex.mesh.signals.ChatSignals
import com.beldarex.mesh.transport.MeshDataSink
import com.beldarex.mesh.transport.TransportManager
import com.beldarex.mesh.voice.VoiceCallManager
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MessageRouter(
    private val scope: CoroutineScope,
    private val transportManager: TransportManager,
    internal val messageDao: MessageDao,
    private val localPeerId: String,
    private val routingEngine: MeshRoutingEngine = MeshRoutingEngine(localPeerId),
    private val contacts: ContactManager? = null,
    private val attachments: AttachmentTransferManager? = null,
    private val signals: ChatSignals? = null,
    private val channels: ChannelManager? = null,
    private val voiceCalls: VoiceCallManager? = null,
    /** Our signing key: signs every packet we originate. */
    private val localSigningKey: ByteArray,
    /** Our private key: opens direct messages sealed to us. */
    private val localEncryptionPrivateKey: ByteArray,
    /** Called with the rows removed by a recall, sent or received. */
    private val onRowsDeleted: suspend (List<MessageEntity>) -> Unit = {},
    private val retryIntervalMillis: Long = DEFAULT_RETRY_MS
) : MeshDataSink, LocalDeliverySink {

    /** True only when [peerId] is an accepted contact. */
    suspend fun canChatWith(peerId: String?): Boolean = contacts?.isAccepted(peerId) ?: false

    companion object {
        const val DEFAULT_RETRY_MS = 15_000L
        private const val TAG = "MessageRouter"
        /** A pending direct message with no receipt after this long is marked failed. */
        const val PENDING_GIVE_UP_MS = 30 * 60_000L
        /** Upper bound on the resend interval: keep retrying even for long-unreachable peers. */
        const val MAX_RETRY_GAP_MS = 2 * 60_000L
        /** How long after sending a message may still be recalled. */
        const val RECALL_WINDOW_MS = 48 * 60 * 60_000L
        /** How many times a recall is broadcast while no link accepts it. */
        const val RECALL_ATTEMPTS = 3
        const val RECALL_RETRY_MS = 5_000L
        /** What an undecryptable body is replaced with. */
        const val UNDECRYPTABLE_BODY = "🔒 Unable to decrypt this message"
    }

    private var outboxJob: Job? = null

    /** Creates and signs the packets we originate. */
    private val originator = PacketOriginator(routingEngine, localSigningKey)

    /** Recalled packet ids, so a relayed copy arriving after its DELETE is dropped. */
    private val recalled = RecallCache()

    private val _delivered = MutableSharedFlow<RoutingModuleResult>(extraBufferCapacity = 64)
    val delivered: SharedFlow<RoutingModuleResult> = _delivered

    data class RoutingModuleResult(val message: MessageEntity)

    /** When we last broadcast each outbox message. */
    private val lastFloodAt = ConcurrentHashMap<String, Long>()

    init {
        routingEngine.localDelivery = this
    }

    fun start() {
        if (outboxJob?.isActive == true) return
        outboxJob = scope.launch {
            while (isActive) {
                flushOutbox()
                delay(retryIntervalMillis)
            }
        }
    }

    fun stop() {
        outboxJob?.cancel()
        outboxJob = null
        recalled.clear()
    }

    /**
     * Store an outgoing message as PENDING and, if it is text, start it flooding. [recipientId]
     * targets one peer (null for channel fan-out). A message that finds no link waits in the outbox
     * and is resent by the retry loop or when its recipient links (see [onPeerLinked]).
     */
    suspend fun sendMessage(
        recipientId: String?,
        channelId: String?,
        body: String,
        ttl: Int = MeshRoutingEngine.DEFAULT_MAX_HOPS,
        messageType: String = "TEXT",
        attachmentName: String? = null,
        attachmentMime: String? = null,
        attachmentSize: Long = 0,
        attachmentPath: String? = null,
        attachmentState: String? = null,
        durationMs: Long? = null,
        replyToId: String? = null,
        replyPreview: String? = null
    ): String? {
        // Direct messages go only to accepted contacts.
        if (recipientId != null && channelId == null && contacts != null && !contacts.isAccepted(recipientId)) {
            Log.w(TAG, "Blocked chat to non-accepted contact $recipientId")
            return null
        }
        val id = UUID.randomUUID().toString()
        // Text is sealed to the recipient's key when we have it; without a key it stays cleartext
        // and enc stays null. Other message types are never marked encrypted here.
        val enc = when {
            messageType != "TEXT" -> null
            channelId == null ->
                if (recipientId != null && contacts?.encryptionKeyFor(recipientId) != null) "SEALEDBOX_X25519"
                else null
            else ->
                // Channel messages are encrypted only if we hold the channel key.
                if (channels?.encryptionKeyFor(channelId) != null) ChannelKey.SCHEME
                else null
        }
        val entity = MessageEntity(
            id = id,
            senderId = localPeerId,
            recipientId = recipientId,
            channelId = channelId,
            body = body,
            timestamp = System.currentTimeMillis(),
            ttl = ttl,
            hopCount = 0,
            status = MessageStatus.PENDING.stored,
            messageType = messageType,
            attachmentName = attachmentName,
            attachmentMime = attachmentMime,
            attachmentSize = attachmentSize,
            attachmentPath = attachmentPath,
            attachmentState = attachmentState,
            encryption = enc,
            durationMs = durationMs,
            replyToId = replyToId,
            replyPreview = replyPreview
        )
        messageDao.upsert(entity)
        // Only text is flooded; attachments travel through the transfer manager.
        if (isFloodable(entity)) flood(entity)
        return id
    }

    /** Only plain TEXT messages are flooded and kept in the outbox. */
    private fun isFloodable(entity: MessageEntity): Boolean =
        entity.messageType == "TEXT"

    /**
     * Send an attachment to [recipientId] through the transfer manager. The message row tracks the
     * transfer and is updated with its outcome.
     */
    suspend fun sendAttachment(
        recipientId: String?,
        fileName: String?,
        mime: String?,
        bytes: ByteArray,
        localPath: String? = null,
        durationMs: Long? = null
    ): Pair<String, AttachmentOutcome>? {
        if (contacts != null && !contacts.isAccepted(recipientId)) {
            Log.w(TAG, "Blocked attachment to non-accepted contact $recipientId")
            return null
        }
        val att = attachments ?: return null
        val peerId = recipientId ?: return null
        val type = when {
            mime?.startsWith("image/") == true -> MessageType.IMAGE
            mime?.startsWith("audio/") == true -> MessageType.VOICE
            else -> MessageType.FILE
        }
        val id = sendMessage(
            recipientId, null, "", messageType = type.name,
            attachmentName = fileName, attachmentMime = mime,
            attachmentSize = bytes.size.toLong(), attachmentPath = localPath,
            attachmentState = AttachmentState.TRANSFERRING.stored, durationMs = durationMs
        ) ?: return null
        val outcome = withContext(Dispatchers.Default) {
            att.send(peerId, fileName ?: "attachment", mime ?: "application/octet-stream", bytes, id)
        }
        return when (outcome) {
            is AttachmentTransferManager.SendResult.Sent -> {
                messageDao.finishAttachment(id, AttachmentState.COMPLETE.stored, 100)
                markSentStatus(this, id); id to AttachmentOutcome.Sent
            }
            AttachmentTransferManager.SendResult.Cancelled -> {
                messageDao.updateStatus(id, MessageStatus.FAILED.stored)
                messageDao.updateAttachmentState(id, AttachmentState.CANCELLED.stored); id to AttachmentOutcome.Cancelled
            }
            else -> { markAttachmentFailed(id); id to AttachmentOutcome.Failed }
        }
    }

    /** A file that finished arriving is announced on [delivered], as a received message is. */
    fun onAttachmentReceived(message: MessageEntity) {
        _delivered.tryEmit(RoutingModuleResult(message))
    }

    sealed interface AttachmentOutcome {
        data object Sent : AttachmentOutcome
        data object Failed : AttachmentOutcome
        data object Cancelled : AttachmentOutcome
    }

    private suspend fun markAttachmentFailed(messageId: String) {
        messageDao.updateStatus(messageId, MessageStatus.FAILED.stored)
        messageDao.updateAttachmentState(messageId, AttachmentState.FAILED.stored)
    }

    // ── Recall to every peer ──────────────────────────────────────────────

    /**
     * Recall the LOCAL device's own message from every peer.
     *
     * Only a message this device sent within [RECALL_WINDOW_MS] can be recalled. The local copy is
     * deleted even with no link up; the recall is broadcast up to [RECALL_ATTEMPTS] times until a
     * link accepts it. Returns whether the message was recallable.
     */
    suspend fun deleteForEveryone(messageId: String): Boolean {
        val message = messageDao.find(messageId) ?: return false
        if (message.senderId != localPeerId) {
            Log.w(TAG, "Refusing to recall ${message.id}: not sent by this device")
            return false
        }
        if (System.currentTimeMillis() - message.timestamp > RECALL_WINDOW_MS) {
            Log.d(TAG, "Refusing to recall ${message.id}: older than the recall window")
            return false
        }
        recalled.record(message.id, localPeerId)
        messageDao.deleteById(message.id)
        onRowsDeleted(listOf(message))

        repeat(RECALL_ATTEMPTS) { attempt ->
            val packet = originator.create(
                UUID.randomUUID().toString(), message.recipientId, "", message.channelId,
                RoutingPacket.KIND_DELETE
            ) { it.copy(ackFor = message.id) }
            if (transportManager.broadcast(originator.encode(packet))) return true
            if (attempt < RECALL_ATTEMPTS - 1) delay(RECALL_RETRY_MS)
        }
        Log.d(TAG, "Recall of $messageId found no live link; peers that missed it keep their copy")
        return true
    }

    /** Applies a received DELETE: drops the named message from the local store, if we hold it. */
    private suspend fun applyRecall(packet: RoutingPacket) {
        val targetId = packet.ackFor ?: return
        val message = messageDao.find(targetId)
        if (message == null) {
            // We may simply not have received it yet; remember so a late copy is dropped.
            recalled.record(targetId, packet.origin)
            return
        }
        // Only the message's own author may recall it, and only in the channel it was sent to.
        if (message.senderId != packet.origin) {
            Log.w(TAG, "Ignoring recall of $targetId: ${packet.origin} is not its author")
            return
        }
        if (message.channelId != packet.channel) {
            Log.w(TAG, "Ignoring recall of $targetId: channel mismatch")
            return
        }
        recalled.record(targetId, packet.origin)
        messageDao.deleteById(targetId)
        onRowsDeleted(listOf(message))
    }

    /** Whether the recipient acknowledges this message: true for direct messages only. */
    private fun expectsReceipt(entity: MessageEntity): Boolean =
        entity.recipientId != null &&
            entity.channelId == null

    /**
     * Flood a message onto every link once. Direct text is sealed to the recipient's key and channel
     * text to the channel key when those are known; otherwise the body goes in cleartext.
     */
    private suspend fun flood(entity: MessageEntity) {
        // Record the attempt, then broadcast. No link means the message stays PENDING and the retry
        // loop resends it later.
        lastFloodAt[entity.id] = System.currentTimeMillis()
        val recipientKey =
            if (entity.encryption == "SEALEDBOX_X25519" && entity.recipientId != null)
                contacts?.encryptionKeyFor(entity.recipientId)
            else null
        val channelKey =
            if (entity.encryption == ChannelKey.SCHEME && entity.channelId != null)
                channels?.encryptionKeyFor(entity.channelId)
            else null
        val packet = originator.create(
            id = entity.id,
            destinationId = entity.recipientId,
            body = entity.body,
            channelId = entity.channelId,
            configure = { built ->
                // Reply metadata travels in plaintext routing fields; only the body is sealed.
                val withReply = built.copy(replyToId = entity.replyToId, replyPreview = entity.replyPreview)
                if (recipientKey != null) seal(withReply, recipientKey)
                else if (channelKey != null) sealChannel(withReply, channelKey) else withReply
            }
        )
        val sent = transportManager.flood(originator.encode(packet), entity.recipientId, null)
        if (sent) {
            // No receipt will come back for this message, so it is settled once a link takes it.
            if (!expectsReceipt(entity)) {
                scope.launch { messageDao.updateStatus(entity.id, MessageStatus.SENT.stored) }
            }
        } else {
            Log.d(TAG, "Message ${entity.id} kept PENDING: no link to any peer yet")
        }
    }

    /** Encrypt a direct packet's body to its recipient. Binds routing fields as associated data. */
    private fun seal(packet: RoutingPacket, recipientKey: ByteArray?): RoutingPacket {
        recipientKey ?: return packet
        if (packet.dest == null || packet.channel != null) return packet
        val cipher = SealedBox.seal(
            recipientKey,
            packet.body.toByteArray(Charsets.UTF_8),
            associatedData(packet)
        )
        return packet.copy(body = Base64.getEncoder().encodeToString(cipher), enc = "SEALEDBOX_X25519")
    }

    /** Encrypt a channel packet's body under the channel key; the body becomes base64. */
    private fun sealChannel(packet: RoutingPacket, key: ByteArray?): RoutingPacket {
        key ?: return packet
        if (packet.channel == null) return packet
        val cipher = ChannelKey.encrypt(
            key, packet.body.toByteArray(Charsets.UTF_8)
        )
        return packet.copy(body = Base64.getEncoder().encodeToString(cipher), enc = ChannelKey.SCHEME)
    }

    private fun associatedData(packet: RoutingPacket): ByteArray =
        "${packet.origin}|${packet.dest}|${packet.ts}".toByteArray(Charsets.UTF_8)

    /**
     * Recover the readable text of an inbound packet's body: plaintext packets are returned as-is;
     * a sealed or channel-encrypted body is decrypted. If decryption fails or the encryption is
     * unknown, [UNDECRYPTABLE_BODY] is returned instead.
     */
    private suspend fun decodeBody(packet: RoutingPacket): String {
        if (packet.enc == null) return packet.body
        return try {
            val cipher = Base64.getDecoder().decode(packet.body)
            when (packet.enc) {
                "SEALEDBOX_X25519" -> String(
                    SealedBox.open(
                        localEncryptionPrivateKey,
                        cipher,
                        associatedData(packet)
                    ), Charsets.UTF_8
                )
                ChannelKey.SCHEME -> {
                    val channelId = packet.channel ?: return UNDECRYPTABLE_BODY
                    val key = channels?.encryptionKeyFor(channelId) ?: return UNDECRYPTABLE_BODY
                    String(ChannelKey.decrypt(key, cipher), Charsets.UTF_8)
                }
                else -> UNDECRYPTABLE_BODY
            }
        } catch (t: Throwable) {
            // Never surface raw ciphertext as text: a body that will not open is replaced with a
            // stable marker.
            Log.w(TAG, "Could not open the body of ${packet.id}", t)
            UNDECRYPTABLE_BODY
        }
    }

    /**
     * Resend pending messages. A direct message unacknowledged for [PENDING_GIVE_UP_MS] whose
     * recipient is not linked is marked failed. The resend gap is a quarter of the message's age,
     * kept between [retryIntervalMillis] and [MAX_RETRY_GAP_MS], measured from the last flood.
     */
    private suspend fun flushOutbox() {
        val pending = messageDao.byStatus(MessageStatus.PENDING.stored).filter { isFloodable(it) }
        // Drop bookkeeping for messages that are no longer pending.
        lastFloodAt.keys.retainAll(pending.mapTo(HashSet()) { it.id })
        if (pending.isEmpty()) return
        val now = System.currentTimeMillis()
        val linked = transportManager.linkedPeerIds()

        val due = mutableListOf<MessageEntity>()
        for (m in pending) {
            val age = now - m.timestamp
            // A direct message unclaimed past the window whose recipient is not currently linked is
            // surfaced as FAILED instead of pending forever. Channel messages never fail here.
            if (expectsReceipt(m) && age > PENDING_GIVE_UP_MS && m.recipientId !in linked) {
                Log.i(
                    TAG,
                    "Message ${m.id} unacknowledged after ${age / 1000}s; marking FAILED"
                )
                messageDao.updateStatus(m.id, MessageStatus.FAILED.stored)
                lastFloodAt.remove(m.id)
                continue
            }
            // Retry gap grows with the message's age, with [retryIntervalMillis] as the floor and
            // MAX_RETRY_GAP_MS as the cap, so a day-old message resends every ~2 min not every 15 s.
            val gap = (age / 4).coerceIn(retryIntervalMillis, MAX_RETRY_GAP_MS)
            if (now - (lastFloodAt[m.id] ?: 0L) < gap) continue
            due.add(m)
        }
        if (due.isEmpty()) return
        Log.i(TAG, "Flushing ${due.size} pending message(s)")
        for (m in due) flood(m)
    }

    /**
     * Immediately flood this device's pending and failed direct messages to a newly-linked peer,
     * rather than waiting for the next periodic retry. Failed ones are set back to PENDING first.
     */
    fun onPeerLinked(peerId: String) {
        scope.launch {
            val resendable = (messageDao.byStatus(MessageStatus.PENDING.stored) +
                messageDao.byStatus(MessageStatus.FAILED.stored))
                .filter {
                    it.senderId == localPeerId &&
                        it.recipientId == peerId &&
                        it.channelId == null &&
                        isFloodable(it)
                }
            for (m in resendable) {
                if (m.status == MessageStatus.FAILED.stored) {
                    messageDao.updateStatus(m.id, MessageStatus.PENDING.stored)
                }
                flood(m)
            }
        }
    }

    // ── MeshDataSink: inbound from a transport ──────────────────────────────

    override fun onRawPayload(fromPeerId: String, payload: ByteArray) {
        try {
            handleRawPayload(fromPeerId, payload)
        } catch (t: Throwable) {
            // One malformed packet must not stop later mesh frames from routing.
            Log.e(TAG, "Dropped a packet from $fromPeerId that could not be handled", t)
        }
    }

    private fun handleRawPayload(fromPeerId: String, payload: ByteArray) {
        val packet = try {
            RoutingPacketCodec.decode(payload)
        } catch (t: Throwable) {
            Log.w(TAG, "Undecodable inbound payload from $fromPeerId", t)
            return
        }
        // A packet whose signature does not check out is dropped here and never stored or forwarded.
        if (!PacketSignature.verify(packet)) {
            Log.w(TAG, "Dropped unauthenticated packet from $fromPeerId")
            return
        }
        val decision = routingEngine.onReceive(packet)
        if (decision is RouteDecision.Relay) {
            // Direct-only kinds are never relayed.
            if (RoutingPacket.isDirectOnlyKind(packet.kind)) {
                Log.d(TAG, "Not relaying ${packet.kind} packet ${packet.id}")
                return
            }
            transportManager.broadcast(
                RoutingPacketCodec.encode(decision.packet), fromPeerId
            )
        } else if (decision !is RouteDecision.DeliverLocal) {
            Log.d(TAG, "Packet ${packet.id} dropped: $decision")
        }
    }

    // ── LocalDeliverySink ───────────────────────────────────────────────────

    override fun onLocalDelivery(packet: RoutingPacket) {
        if (packet.origin == localPeerId) return
        // Traffic from a blocked contact is dropped before any persist or acknowledgement.
        if (contacts?.isBlocked(packet.origin) == true) return
        // Inbound recall: a DELETE for a message we already hold removes it for us too.
        if (packet.kind == RoutingPacket.KIND_DELETE) {
            scope.launch { applyRecall(packet) }
            return
        }
        // Attachment traffic belongs to the transfer manager.
        if (RoutingPacket.isAttachmentKind(packet.kind)) {
            // Packets of a recalled attachment are dropped.
            val baseId = packet.id.substringBefore('#')
            if (recalled.contains(baseId, packet.origin)) {
                Log.d(TAG, "Dropping recalled attachment packet ${packet.id}")
                return
            }
            attachments?.onIncoming(packet)
            return
        }
        if (packet.kind != RoutingPacket.KIND_CHAT) {
            // Control packets go to their handlers and are never stored as chat messages.
            if (RoutingPacket.isCallKind(packet.kind)) {
                voiceCalls?.onIncoming(packet)
            } else if (signals?.handles(packet.kind) == true) {
                signals.onIncoming(packet)
            } else if (channels?.handles(packet.kind) == true) {
                channels.onIncoming(packet)
            } else {
                // Everything else goes to the contact manager.
                contacts?.onIncoming(packet)
            }
            return
        }
        scope.launch { persistInbound(packet) }
    }

    private suspend fun persistInbound(packet: RoutingPacket) {
        if (packet.origin == localPeerId) return
        // Do not resurrect a message that was recalled just because one more copy arrived.
        if (recalled.contains(packet.id, packet.origin)) return
        val isDirect = packet.channel == null && packet.dest == localPeerId
        if (messageDao.find(packet.id) != null) {
            // A copy we already hold. If it is addressed to us, repeat the delivery signal, since
            // the sender may have missed the first one. Never store the duplicate.
            if (isDirect) signals?.notifyDelivered(packet.id, packet.origin)
            return
        }
        val body = decodeBody(packet)
        val entity = MessageEntity(
            id = packet.id,
            senderId = packet.origin,
            recipientId = packet.dest,
            channelId = packet.channel,
            body = body,
            timestamp = System.currentTimeMillis(),
            ttl = packet.ttl,
            hopCount = packet.hop,
            status = MessageStatus.DELIVERED.stored,
            isRelayed = packet.hop > 0,
            encryption = packet.enc,
            replyToId = packet.replyToId,
            replyPreview = packet.replyPreview
        )
        messageDao.upsert(entity)
        _delivered.tryEmit(RoutingModuleResult(entity))
        // Only direct messages addressed to us are acknowledged.
        if (isDirect) {
            signals?.notifyDelivered(packet.id, packet.origin)
        }
    }
}
