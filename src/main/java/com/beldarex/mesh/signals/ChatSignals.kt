package com.beldarex.mesh.signals

import com.beldarex.mesh.data.MessageDao
import com.beldarex.mesh.model.MessageStatus
import com.beldarex.mesh.routing.PacketOriginator
import com.beldarex.mesh.routing.RoutingPacket
import com.beldarex.mesh.transport.TransportManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lightweight chat signals over the raw routing-packet path: delivery/read receipts, typing
 * indicators, and emoji reactions. Each signal rides [RoutingPacket] as its own `kind`.
 *
 * The message a receipt or reaction refers to is carried in the packet's [RoutingPacket.ackFor];
 * receipts also use the packet origin to find our outgoing messages to that peer.
 */
class ChatSignals(
    private val scope: CoroutineScope,
    private val transportManager: TransportManager,
    private val messageDao: MessageDao,
    private val originator: PacketOriginator,
    private val localPeerId: String,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val _typingPeers = MutableStateFlow<Set<String>>(emptySet())

    /** Peers currently typing; entries expire [TYPING_TIMEOUT_MS] after the last ping. */
    val typingPeers: StateFlow<Set<String>> = _typingPeers.asStateFlow()

    /** peerId → epoch-millis of the last inbound typing ping (drives expiry). */
    private val lastTypingSeenAt = ConcurrentHashMap<String, Long>()

    /** recipientId → epoch-millis we last sent a typing ping to (drives the client-side throttle). */
    private val lastTypingSentAt = ConcurrentHashMap<String, Long>()

    private var expiryJob: Job? = null

    /** Start periodic typing-indicator expiry. Idempotent. */
    fun start() {
        if (expiryJob?.isActive == true) return
        expiryJob = scope.launch {
            while (isActive) {
                delay(TYPING_TICK_MS)
                expireTyping()
            }
        }
    }

    /** Stop expiry and clear any active indicators. */
    fun stop() {
        // Clearing the send times means the first keystroke after a restart is not throttled.
        expiryJob?.cancel(); expiryJob = null
        lastTypingSeenAt.clear(); lastTypingSentAt.clear()
        _typingPeers.value = emptySet()
    }

    /** True for any of this feature's packet kinds. */
    fun handles(kind: String): Boolean = RoutingPacket.isSignalKind(kind) || RoutingPacket.isReactionKind(kind)

    /** Dispatch an arrived signal by [RoutingPacket.kind]. Packets we originated are ignored. */
    fun onIncoming(packet: RoutingPacket) {
        // Our own packets can come back over the mesh; acting on them would mark our own messages
        // or show ourselves typing.
        if (packet.origin == localPeerId) return
        // Kinds not listed here are dropped without effect.
        when (packet.kind) {
            RoutingPacket.KIND_RECEIPT_DELIVERED -> applyReceipt(packet, MessageStatus.DELIVERED)
            RoutingPacket.KIND_RECEIPT_READ -> applyReceipt(packet, MessageStatus.READ)
            RoutingPacket.KIND_TYPING -> noteTyping(packet.origin)
            RoutingPacket.KIND_REACTION -> applyReaction(packet)
        }
    }

    // --- Reactions --------------------------------------------------------------------------------

    /**
     * Send [emoji] as a reaction to [messageId], addressed to [to] and optionally [channelId], and
     * apply it to our own row, since our packets coming back are ignored.
     */
    fun sendReaction(messageId: String, emoji: String, to: String?, channelId: String?) {
        val packet = originator.create(
            id = UUID.randomUUID().toString(),
            destinationId = to,
            body = emoji,
            channelId = channelId,
            kind = RoutingPacket.KIND_REACTION,
            configure = { it.copy(ackFor = messageId) },
        )
        transportManager.broadcast(originator.encode(packet))
        applyReaction(packet)
    }

    private fun applyReaction(packet: RoutingPacket) {
        // A reaction without a target message cannot be stored.
        val messageId = packet.ackFor ?: return
        scope.launch {
            val set = Reactions.Set.decode(messageDao.reactionsFor(messageId))
            set.apply(packet.origin, packet.body)
            messageDao.updateReactions(messageId, set.toEncoded())
        }
    }

    // --- Receipts ---------------------------------------------------------------------------------

    /** Send a delivered receipt for [messageId] to [to]; blank ids are ignored. */
    suspend fun notifyDelivered(messageId: String, to: String?) {
        if (messageId.isBlank()) return
        sendReceipt(messageId, to, RoutingPacket.KIND_RECEIPT_DELIVERED)
    }

    /**
     * Mark the inbound messages from [peerId] read and, if any row changed, send a read receipt
     * for the newest unread one.
     */
    suspend fun markConversationRead(peerId: String) {
        val newest = messageDao.newestUnreadInbound(peerId, localPeerId) ?: return
        // The newest unread row is read before marking, because it is no longer unread afterwards.
        // No receipt goes out when nothing changed.
        if (messageDao.markInboundRead(peerId, localPeerId) > 0) {
            sendReceipt(newest.id, peerId, RoutingPacket.KIND_RECEIPT_READ)
        }
    }

    /** Delivered marks just the acked message; other statuses advance our outgoing messages up to it. */
    private fun applyReceipt(packet: RoutingPacket, status: MessageStatus) {
        val ackFor = packet.ackFor ?: return
        val from = packet.origin
        scope.launch {
            // Delivered covers only the acked message, while read advances every earlier outgoing
            // message to that peer.
            if (status == MessageStatus.DELIVERED) {
                messageDao.markOutgoingDelivered(localPeerId, from, ackFor)
            } else {
                messageDao.markOutgoingUpTo(localPeerId, from, ackFor, status.stored)
            }
        }
    }

    // --- Typing -----------------------------------------------------------------------------------

    /** Sends a typing ping to [to], throttled per recipient. */
    fun onLocalTyping(to: String) {
        val now = clock()
        val last = lastTypingSentAt[to]
        // The first ping to a recipient always goes out. With a send at 0, a keystroke at 1500 is
        // dropped and one at 2000 sends.
        if (last != null && now - last < TYPING_THROTTLE_MS) return
        // The time is stored only when a ping is actually sent, so dropped keystrokes do not
        // extend the window.
        lastTypingSentAt[to] = now
        // A typing ping carries no body and is kept to TYPING_TTL hops.
        val packet = originator.create(UUID.randomUUID().toString(), to, "", kind = RoutingPacket.KIND_TYPING) {
            it.copy(ttl = TYPING_TTL)
        }
        transportManager.broadcast(originator.encode(packet))
    }

    private fun noteTyping(peerId: String) {
        lastTypingSeenAt[peerId] = clock()
        // A fresh snapshot is published. StateFlow skips equal sets, so repeat pings from a peer
        // already typing emit nothing.
        _typingPeers.value = lastTypingSeenAt.keys.toSet()
    }

    private fun expireTyping() {
        val now = clock()
        // Strictly greater, so a ping exactly TYPING_TIMEOUT_MS old survives. Because sweeps run
        // every TYPING_TICK_MS, a ping at 0 is still shown at 6000 and cleared at the 7000 sweep,
        // so an indicator lasts 6 to 7 seconds.
        val stale = lastTypingSeenAt.entries.filter { now - it.value > TYPING_TIMEOUT_MS }.map { it.key }
        stale.forEach(lastTypingSeenAt::remove)
        // The set is republished only when an entry was removed, so quiet sweeps emit nothing.
        if (stale.isNotEmpty()) _typingPeers.value = lastTypingSeenAt.keys.toSet()
    }

    // --- Helpers ----------------------------------------------------------------------------------

    private fun sendReceipt(ackedId: String, to: String?, kind: String) {
        val packet = originator.create(UUID.randomUUID().toString(), to, "", kind = kind) {
            it.copy(ackFor = ackedId)
        }
        transportManager.broadcast(originator.encode(packet))
    }

    companion object {
        /** A peer is considered to have stopped typing if no ping arrives within this window. */
        const val TYPING_TIMEOUT_MS = 6_000L

        /** Minimum interval between outgoing typing pings to the same recipient. */
        const val TYPING_THROTTLE_MS = 2_000L

        /** Expiry sweep cadence. */
        private const val TYPING_TICK_MS = 1_000L

        /** Hop limit for a typing ping. */
        const val TYPING_TTL = 2
    }
}
