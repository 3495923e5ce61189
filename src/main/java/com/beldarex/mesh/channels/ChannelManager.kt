package com.beldarex.mesh.channels

import android.util.Log
import com.beldarex.mesh.crypto.ChannelKey
import com.beldarex.mesh.crypto.ChannelRotation
import com.beldarex.mesh.crypto.NoiseCrypto
import com.beldarex.mesh.data.ChannelDao
import com.beldarex.mesh.data.ChannelEntity
import com.beldarex.mesh.data.ChannelMemberDao
import com.beldarex.mesh.data.ChannelMemberEntity
import com.beldarex.mesh.routing.MeshRoutingEngine
import com.beldarex.mesh.routing.PacketOriginator
import com.beldarex.mesh.routing.RoutingPacket
import com.beldarex.mesh.transport.TransportManager
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChannelManager(
    private val scope: CoroutineScope,
    private val channelDao: ChannelDao,
    private val transportManager: TransportManager,
    private val routingEngine: MeshRoutingEngine,
    private val localSigningKey: ByteArray,
    private val localPeerId: String,
    private val memberDao: ChannelMemberDao? = null,
    private val localEncryptionPrivateKey: ByteArray = ByteArray(0),
    private val localEncryptionPublicKey: ByteArray = ByteArray(0),
    private val peerEncryptionKey: suspend (String) -> ByteArray? = { null },
    private val peerDisplayName: suspend (String) -> String? = { null }
) {
    private val originator = PacketOriginator(routingEngine, localSigningKey)

    private val _discovered = MutableStateFlow<List<DiscoveredChannel>>(emptyList())
    val discovered: StateFlow<List<DiscoveredChannel>> = _discovered.asStateFlow()

    fun members(channelId: String): Flow<List<ChannelMemberEntity>>? = memberDao?.observe(channelId)

    suspend fun isOwner(channelId: String): Boolean = channelDao.find(channelId)?.ownerId == localPeerId

    /** Add ourselves to our own member list as a plain member. */
    private suspend fun selfEnroll(channelId: String) {
        val dao = memberDao ?: return
        dao.upsert(ChannelMemberEntity(channelId, localPeerId, null, RosterEntry.ROLE_MEMBER, System.currentTimeMillis()))
    }

    // ----- Identified roster (ownership + member persistence) -----

    /**
     * Build the roster snapshot for a channel, with each member's encryption key as hex; null while
     * the channel's owner is unknown here (joined, no owner's roster heard yet).
     */
    private suspend fun rosterFor(channelId: String): ChannelRoster? {
        val channel = channelDao.find(channelId) ?: return null
        val ownerId = channel.ownerId ?: return null
        val memberRows = memberDao?.forChannel(channelId).orEmpty()
        val rosterMembers = memberRows.map { m ->
            val key = if (m.peerId == localPeerId) localEncryptionPublicKey.toHex() else peerKeyHex(m.peerId)
            RosterEntry(m.peerId, m.displayName, m.role, key)
        }
        return ChannelRoster(channelId, channel.epoch, ownerId, rosterMembers)
    }

    private suspend fun peerKeyHex(peerId: String): String? =
        runCatching { peerEncryptionKey(peerId)?.toHex() }.getOrNull()

    /** Broadcast our current roster snapshot for a channel. */
    suspend fun announceRoster(channelId: String) {
        val roster = rosterFor(channelId) ?: return
        val packet = originator.create(
            id = UUID.randomUUID().toString(),
            destinationId = null,
            body = String(roster.encode(), Charsets.UTF_8),
            channelId = channelId,
            kind = RoutingPacket.KIND_CHANNEL_ROSTER,
            name = channelDao.find(channelId)?.name
        )
        transportManager.broadcast(originator.encode(packet))
    }

    /** True if this manager should handle a channel-control packet of this kind. */
    fun handles(kind: String): Boolean =
        kind == RoutingPacket.KIND_CHANNEL_ANNOUNCE || kind == RoutingPacket.KIND_CHANNEL_ROSTER ||
            kind == RoutingPacket.KIND_CHANNEL_KEY_ROTATION || kind == RoutingPacket.KIND_CHANNEL_REMOVE

    /**
     * Handle an inbound channel-control packet from another peer. Rotations and removals are
     * accepted only from the current owner; an owner REMOVE naming us wipes the channel.
     */
    fun onIncoming(packet: RoutingPacket) {
        if (packet.origin == localPeerId) return
        val channelId = packet.channel ?: return
        when (packet.kind) {
            RoutingPacket.KIND_CHANNEL_ANNOUNCE -> scope.launch { onAnnounce(packet, channelId) }
            RoutingPacket.KIND_CHANNEL_ROSTER -> scope.launch { onRoster(packet, channelId) }
            RoutingPacket.KIND_CHANNEL_KEY_ROTATION -> scope.launch { onRotation(packet, channelId) }
            RoutingPacket.KIND_CHANNEL_REMOVE -> scope.launch { onRemove(packet, channelId) }
        }
    }

    /**
     * Record a channel discovered via an announce, unless it is already known locally. A member's
     * announce of a channel we own enrolls them in our roster, which is then re-broadcast.
     */
    private suspend fun onAnnounce(packet: RoutingPacket, channelId: String) {
        val known = channelDao.find(channelId)
        if (known != null) {
            if (known.ownerId == localPeerId && memberDao?.forChannel(channelId)?.none { it.peerId == packet.origin } == true) {
                upsertMember(channelId, packet.origin, null, isOwner = false)
                announceRoster(channelId)
            }
            return
        }
        val channel = DiscoveredChannel(
            channelId,
            packet.name?.ifBlank { null } ?: channelId.take(8),
            packet.data?.toHex(),
            packet.body.ifBlank { null }
        )
        _discovered.value = (_discovered.value.associateBy { it.channelId } + (channelId to channel))
            .values.sortedBy { it.channelId }
    }

    /** Adopt a roster snapshot sent by its own owner if ChannelRoster.isAuthorized accepts it for this channel. */
    private suspend fun onRoster(packet: RoutingPacket, channelId: String) {
        val channel = channelDao.find(channelId) ?: return
        val roster = ChannelRoster.decode(packet.body.toByteArray(Charsets.UTF_8)) ?: return
        if (roster.channelId != channelId) return
        if (roster.ownerId != packet.origin ||
            !ChannelRoster.isAuthorized(roster.ownerId, roster.epoch, channel.ownerId, channel.epoch)
        ) {
            Log.d(TAG, "Ignoring stale/unauthorized roster for $channelId")
            return
        }
        val dao = memberDao ?: return
        dao.clear(channelId)
        roster.members.forEach { m ->
            dao.upsert(ChannelMemberEntity(channelId, m.peerId, m.name, m.role, System.currentTimeMillis()))
        }
        // Record the roster's owner and epoch locally so onRotation knows who owns this channel.
        if (channel.ownerId == null || roster.epoch > channel.epoch) {
            channelDao.upsert(channel.copy(ownerId = roster.ownerId, epoch = roster.epoch))
        }
    }

    /**
     * Decrypt an owner-distributed key rotation addressed to us and adopt it. Only the current
     * authority (ownerId / epoch watermark) can rotate a key we accept.
     */
    private suspend fun onRotation(packet: RoutingPacket, channelId: String) {
        val channel = channelDao.find(channelId) ?: return
        val sealed = packet.data ?: return
        if (packet.origin != channel.ownerId) return
        if (packet.seq < channel.epoch) return
        if (localEncryptionPrivateKey.isEmpty()) return
        val packed = try {
            ChannelRotation.openForMember(localEncryptionPrivateKey, sealed)
        } catch (e: Throwable) {
            Log.w(TAG, "Could not open channel rotation for $channelId", e)
            return
        }
        val (salt, keyCheck, key) = ChannelRotation.unpack(packed)
        channelDao.upsert(
            channel.copy(
                salt = salt.toHex(),
                keyCheck = keyCheck,
                keyHex = key.toHex(),
                epoch = packet.seq
            )
        )
        Log.i(TAG, "Adopted channel key for $channelId at epoch ${packet.seq}")
    }

    /** Owner removed a member: drop them, and if that's us, evict and forget the channel. */
    private suspend fun onRemove(packet: RoutingPacket, channelId: String) {
        val channel = channelDao.find(channelId) ?: return
        if (packet.origin != channel.ownerId) return
        val removedPeer = packet.body.ifBlank { return }
        if (removedPeer == localPeerId) {
            Log.i(TAG, "Removed from channel $channelId by the owner")
            memberDao?.clear(channelId)
            channelDao.delete(channelId)
            _discovered.value = _discovered.value.filterNot { it.channelId == channelId }
        } else {
            memberDao?.remove(channelId, removedPeer)
        }
    }

    /** Re-broadcast an announce and roster for every locally-known channel. */
    fun announceAll() {
        scope.launch {
            channelDao.all().forEach {
                announce(it.channelId)
                announceRoster(it.channelId)
            }
        }
    }

    /** Broadcast this channel's lobby announce, carrying the salt as data so members can join. */
    suspend fun announce(channelId: String) {
        val channel = channelDao.find(channelId) ?: return
        val packet = originator.create(
            id = UUID.randomUUID().toString(),
            destinationId = null,
            body = channel.keyCheck ?: "",
            channelId = channelId,
            kind = RoutingPacket.KIND_CHANNEL_ANNOUNCE,
            name = channel.name
        ) { it.copy(data = channel.salt?.let { hex -> runCatching { hexToBytes(hex) }.getOrNull() }) }
        transportManager.broadcast(originator.encode(packet))
    }

    /** Create a channel (generating its salt/key if password-protected), then announce it. */
    suspend fun create(name: String, password: String?): String {
        val channelId = UUID.randomUUID().toString()
        val material = materialFor(password)
        channelDao.upsert(
            ChannelEntity(
                channelId,
                name,
                null,
                System.currentTimeMillis(),
                material.salt,
                material.keyCheck,
                material.keyHex,
                localPeerId,
                1
            )
        )
        // The creator owns the channel; record ourselves as the OWNER.
        memberDao?.upsert(
            ChannelMemberEntity(channelId, localPeerId, null, RosterEntry.ROLE_OWNER, System.currentTimeMillis())
        )
        announce(channelId)
        announceRoster(channelId)
        return channelId
    }

    /** Join a discovered channel; returns false if the password doesn't match the channel. */
    suspend fun join(channel: DiscoveredChannel, password: String?): Boolean {
        val material = if (channel.requiresPassword) {
            val salt = channel.salt?.let { runCatching { hexToBytes(it) }.getOrNull() } ?: return false
            val key = ChannelKey.derive((password ?: "").toCharArray(), salt)
            if (ChannelKey.keyCheck(key) != channel.keyCheck) return false
            Material(channel.salt, channel.keyCheck, key.toHex())
        } else Material(null, null, null)

        channelDao.upsert(
            ChannelEntity(
                channel.channelId,
                channel.name,
                null,
                System.currentTimeMillis(),
                material.salt,
                material.keyCheck,
                material.keyHex
            )
        )
        // Enroll ourselves as a member of the channel.
        selfEnroll(channel.channelId)
        _discovered.value = _discovered.value.filterNot { it.channelId == channel.channelId }
        announce(channel.channelId)
        return true
    }

    suspend fun leave(channelId: String) {
        memberDao?.clear(channelId)
        channelDao.delete(channelId)
        _discovered.value = _discovered.value.filterNot { it.channelId == channelId }
    }

    /** Owner-only: remove a member, rotate the channel key for the rest, and re-broadcast the roster. */
    suspend fun removeMember(channelId: String, peerId: String) {
        val channel = channelDao.find(channelId) ?: return
        if (channel.ownerId != localPeerId) {
            Log.w(TAG, "Refusing to remove $peerId from $channelId: not the owner")
            return
        }
        val nextEpoch = channel.epoch + 1
        val newSalt = ChannelKey.randomSalt()
        val newKey = ByteArray(32).also { NoiseCrypto.random.nextBytes(it) }
        val newKeyCheck = ChannelKey.keyCheck(newKey)

        memberDao?.remove(channelId, peerId)
        channelDao.upsert(
            channel.copy(salt = newSalt.toHex(), keyCheck = newKeyCheck, keyHex = newKey.toHex(), epoch = nextEpoch)
        )

        // Evict the removed peer with a REMOVE tagged with the new epoch.
        val remove = originator.create(
            id = UUID.randomUUID().toString(),
            destinationId = null,
            body = peerId,
            channelId = channelId,
            kind = RoutingPacket.KIND_CHANNEL_REMOVE
        ) { it.copy(seq = nextEpoch) }
        transportManager.broadcast(originator.encode(remove))

        // Hand the fresh key only to the remaining members, each sealed to their own encryption key.
        val packed = ChannelRotation.pack(newSalt, newKeyCheck, newKey)
        val others = memberDao?.forChannel(channelId).orEmpty().filterNot { it.peerId == localPeerId }
        others.forEach { member ->
            val theirKey = peerEncryptionKey(member.peerId) ?: return@forEach
            val sealed = runCatching { ChannelRotation.sealToMember(theirKey, packed) }.getOrNull() ?: return@forEach
            val rotation = originator.create(
                id = UUID.randomUUID().toString(),
                destinationId = member.peerId,
                body = "",
                channelId = channelId,
                kind = RoutingPacket.KIND_CHANNEL_KEY_ROTATION
            ) { it.copy(data = sealed, seq = nextEpoch) }
            transportManager.sendToPeer(member.peerId, originator.encode(rotation))
        }
        announceRoster(channelId)
    }

    /** Record (or refresh) a member in the local roster. */
    suspend fun upsertMember(channelId: String, peerId: String, name: String?, isOwner: Boolean) {
        memberDao?.upsert(
            ChannelMemberEntity(channelId, peerId, name, if (isOwner) RosterEntry.ROLE_OWNER else RosterEntry.ROLE_MEMBER, System.currentTimeMillis())
        )
    }

    /** The 32-byte key for a channel we've joined, or null if unknown/unusable. */
    suspend fun encryptionKeyFor(channelId: String): ByteArray? {
        val hex = channelDao.find(channelId)?.keyHex ?: return null
        return runCatching { hexToBytes(hex) }.getOrNull()?.takeIf { it.size == 32 }
    }

    private fun materialFor(password: String?): Material {
        if (password.isNullOrBlank()) return Material(null, null, null)
        val salt = ChannelKey.randomSalt()
        val key = ChannelKey.derive(password.toCharArray(), salt)
        return Material(salt.toHex(), ChannelKey.keyCheck(key), key.toHex())
    }

    private class Material(val salt: String?, val keyCheck: String?, val keyHex: String?)

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
    private fun hexToBytes(hex: String): ByteArray = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    companion object {
        private const val TAG = "ChannelManager"
    }
}
