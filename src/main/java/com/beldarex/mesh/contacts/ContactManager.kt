package com.beldarex.mesh.contacts

import android.util.Log
import com.beldarex.mesh.data.ContactDao
import com.beldarex.mesh.data.ContactEntity
import com.beldarex.mesh.model.ContactStatus
import com.beldarex.mesh.routing.MeshRoutingEngine
import com.beldarex.mesh.routing.PacketOriginator
import com.beldarex.mesh.routing.RoutingPacket
import com.beldarex.mesh.transport.TransportManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The contact lifecycle: invites, their answers, blocking, and the profile (name, encryption key,
 * picture) each side shares with the other. Invites, accepts and profiles carry our X25519 public
 * key in [RoutingPacket.key]; it is kept hex in [ContactEntity.publicKey] and sealed to by
 * [encryptionKeyFor].
 *
 * Actions are called from the UI thread and run on [scope].
 */
class ContactManager(
    private val scope: CoroutineScope,
    private val contactDao: ContactDao,
    private val transportManager: TransportManager,
    routingEngine: MeshRoutingEngine,
    private val localPeerId: String,
    private val localDisplayName: () -> String,
    signingPrivateKey: ByteArray,
    /** Our X25519 public key: contacts seal direct messages to it. */
    private val noisePublicKey: ByteArray,
) {
    private val originator = PacketOriginator(routingEngine, signingPrivateKey)

    /** Blocked peer ids, kept in memory so inbound traffic can be refused without a query. */
    private val blocked = ConcurrentHashMap.newKeySet<String>()

    private var onAvatarReceived: (String, ByteArray) -> Unit = { _, _ -> }

    private val _incomingRequests = MutableSharedFlow<ContactEntity>(extraBufferCapacity = 8)

    /** Each invite that arrives from a new peer, for the service to ring and notify. */
    val incomingRequests: SharedFlow<ContactEntity> = _incomingRequests

    init {
        // Loaded once; block and unblock keep the set in step with the table from here on.
        scope.launch {
            blocked.addAll(contactDao.observeByStatus(ContactStatus.BLOCKED.name).first().map { it.peerId })
        }
    }

    fun setOnAvatarReceived(handler: (peerId: String, bytes: ByteArray) -> Unit) {
        onAvatarReceived = handler
    }

    // ----- Local actions -----

    /** Ask [peerId] to become a contact. */
    fun invite(peerId: String, name: String?) {
        if (peerId == localPeerId) return
        scope.launch {
            val existing = contactDao.find(peerId)
            if (existing?.status == ContactStatus.BLOCKED.name || existing?.status == ContactStatus.ACCEPTED.name) return@launch
            // They asked first: inviting back is accepting.
            if (existing?.status == ContactStatus.PENDING_INCOMING.name) {
                answer(existing, ContactStatus.ACCEPTED, RoutingPacket.KIND_INVITE_ACCEPT)
                return@launch
            }
            val now = System.currentTimeMillis()
            contactDao.upsert(
                existing?.copy(status = ContactStatus.PENDING_OUTGOING.name, updatedAt = now)
                    ?: ContactEntity(peerId, name ?: peerId.take(8), ContactStatus.PENDING_OUTGOING.name, now, now)
            )
            send(peerId, RoutingPacket.KIND_INVITE)
        }
    }

    fun accept(peerId: String) {
        scope.launch {
            val contact = contactDao.find(peerId) ?: return@launch
            if (contact.status != ContactStatus.PENDING_INCOMING.name) return@launch
            answer(contact, ContactStatus.ACCEPTED, RoutingPacket.KIND_INVITE_ACCEPT)
        }
    }

    fun decline(peerId: String) {
        scope.launch {
            val contact = contactDao.find(peerId) ?: return@launch
            if (contact.status != ContactStatus.PENDING_INCOMING.name) return@launch
            answer(contact, ContactStatus.DECLINED, RoutingPacket.KIND_INVITE_DECLINE)
        }
    }

    fun block(peerId: String, name: String?) {
        blocked.add(peerId)
        scope.launch {
            val now = System.currentTimeMillis()
            val existing = contactDao.find(peerId)
            contactDao.upsert(
                existing?.copy(status = ContactStatus.BLOCKED.name, updatedAt = now)
                    ?: ContactEntity(peerId, name ?: peerId.take(8), ContactStatus.BLOCKED.name, now, now)
            )
        }
    }

    /** Lift a block; the peer becomes a stranger again. */
    fun unblock(peerId: String) {
        blocked.remove(peerId)
        scope.launch { contactDao.delete(peerId) }
    }

    /** Disconnect: the other phone is told with a decline, so its chat locks too. */
    fun unfriend(peerId: String) {
        scope.launch {
            send(peerId, RoutingPacket.KIND_INVITE_DECLINE)
            contactDao.delete(peerId)
        }
    }

    private suspend fun answer(contact: ContactEntity, status: ContactStatus, kind: String) {
        contactDao.updateStatus(contact.peerId, status.name, System.currentTimeMillis())
        send(contact.peerId, kind)
    }

    // ----- Queries -----

    suspend fun isAccepted(peerId: String?): Boolean =
        peerId != null && contactDao.find(peerId)?.status == ContactStatus.ACCEPTED.name

    fun isBlocked(peerId: String): Boolean = peerId in blocked

    /** The contact's X25519 public key, or null when none has been received. */
    suspend fun encryptionKeyFor(peerId: String): ByteArray? {
        val hex = contactDao.find(peerId)?.publicKey ?: return null
        return runCatching { hexToBytes(hex) }.getOrNull()?.takeIf { it.size == 32 }
    }

    // ----- Profile -----

    /** Tell every linked peer our current name and key. */
    fun broadcastProfile() {
        val packet = originator.create(UUID.randomUUID().toString(), null, "", kind = RoutingPacket.KIND_PROFILE,
            name = localDisplayName()) { it.copy(key = noisePublicKey) }
        transportManager.broadcast(originator.encode(packet))
    }

    /** Send our small profile picture to each accepted contact. */
    fun broadcastProfileImage(bytes: ByteArray) {
        scope.launch {
            contactDao.observeByStatus(ContactStatus.ACCEPTED.name).first().forEach { contact ->
                val packet = originator.create(UUID.randomUUID().toString(), contact.peerId, "",
                    kind = RoutingPacket.KIND_PROFILE_IMAGE) { it.copy(data = bytes) }
                transportManager.flood(originator.encode(packet), contact.peerId)
            }
        }
    }

    // ----- Link events -----

    /** A peer linked: an invite still waiting for it is sent again. */
    fun onPeerLinked(peerId: String) {
        scope.launch {
            if (contactDao.find(peerId)?.status == ContactStatus.PENDING_OUTGOING.name) {
                send(peerId, RoutingPacket.KIND_INVITE)
            }
        }
    }

    /** A link known under [placeholderId] turned out to be [peerId]: move the contact over. */
    fun rebind(placeholderId: String, peerId: String) {
        if (placeholderId == peerId) return
        scope.launch {
            val old = contactDao.find(placeholderId) ?: return@launch
            if (contactDao.find(peerId) == null) contactDao.upsert(old.copy(peerId = peerId))
            contactDao.delete(placeholderId)
            if (blocked.remove(placeholderId)) blocked.add(peerId)
        }
    }

    // ----- Inbound -----

    /** Contact packets: INVITE, INVITE_ACCEPT, INVITE_DECLINE, PROFILE and PROFILE_IMAGE. */
    fun onIncoming(packet: RoutingPacket) {
        if (packet.origin == localPeerId || isBlocked(packet.origin)) return
        // Answers and invites addressed to someone else are not ours to act on.
        if (packet.dest != null && packet.dest != localPeerId) return
        scope.launch {
            when (packet.kind) {
                RoutingPacket.KIND_INVITE -> onInvite(packet)
                RoutingPacket.KIND_INVITE_ACCEPT -> onAnswer(packet, ContactStatus.ACCEPTED)
                RoutingPacket.KIND_INVITE_DECLINE -> onAnswer(packet, ContactStatus.DECLINED)
                RoutingPacket.KIND_PROFILE -> onProfile(packet)
                RoutingPacket.KIND_PROFILE_IMAGE -> onProfileImage(packet)
                else -> Log.d(TAG, "Ignoring ${packet.kind} packet ${packet.id}")
            }
        }
    }

    private suspend fun onInvite(packet: RoutingPacket) {
        val peerId = packet.origin
        val existing = contactDao.find(peerId)
        val now = System.currentTimeMillis()
        val updated = withProfile(existing, packet, now)
        when (existing?.status) {
            // We invited them too, or they lost our acceptance: the contact stands.
            ContactStatus.PENDING_OUTGOING.name, ContactStatus.ACCEPTED.name -> {
                contactDao.upsert(updated.copy(status = ContactStatus.ACCEPTED.name))
                send(peerId, RoutingPacket.KIND_INVITE_ACCEPT)
            }
            ContactStatus.PENDING_INCOMING.name -> contactDao.upsert(updated)
            else -> {
                val request = updated.copy(status = ContactStatus.PENDING_INCOMING.name)
                contactDao.upsert(request)
                _incomingRequests.tryEmit(request)
            }
        }
    }

    private suspend fun onAnswer(packet: RoutingPacket, status: ContactStatus) {
        val existing = contactDao.find(packet.origin) ?: return
        // Only an invite we sent can be answered; a contact can also be declined (disconnected).
        val disconnected = status == ContactStatus.DECLINED && existing.status == ContactStatus.ACCEPTED.name
        if (existing.status != ContactStatus.PENDING_OUTGOING.name && !disconnected) return
        val now = System.currentTimeMillis()
        contactDao.upsert(withProfile(existing, packet, now).copy(status = status.name))
    }

    private suspend fun onProfile(packet: RoutingPacket) {
        val existing = contactDao.find(packet.origin) ?: return
        contactDao.upsert(withProfile(existing, packet, System.currentTimeMillis()))
    }

    private suspend fun onProfileImage(packet: RoutingPacket) {
        val bytes = packet.data ?: return
        if (!isAccepted(packet.origin)) return
        onAvatarReceived(packet.origin, bytes)
    }

    /** [existing] (or a new row) with the name and key the packet carries. */
    private fun withProfile(existing: ContactEntity?, packet: RoutingPacket, now: Long): ContactEntity {
        val name = packet.name?.ifBlank { null }
        val key = packet.key?.takeIf { it.size == 32 }?.toHex()
        val base = existing ?: ContactEntity(packet.origin, packet.origin.take(8), ContactStatus.PENDING_INCOMING.name, now, now)
        return base.copy(displayName = name ?: base.displayName, publicKey = key ?: base.publicKey, updatedAt = now)
    }

    /** Send an invite, answer or profile to [peerId], carrying our name and key. */
    private fun send(peerId: String, kind: String) {
        val packet = originator.create(UUID.randomUUID().toString(), peerId, "", kind = kind,
            name = localDisplayName()) { it.copy(key = noisePublicKey) }
        if (!transportManager.flood(originator.encode(packet), peerId)) {
            Log.d(TAG, "$kind to $peerId found no link")
        }
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
    private fun hexToBytes(hex: String): ByteArray = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    companion object {
        private const val TAG = "ContactManager"
    }
}
