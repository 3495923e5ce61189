package com.beldarex.mesh.channels

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class ChannelRoster(
    val channelId: String,
    val epoch: Int,
    val ownerId: String,
    val members: List<RosterEntry>
) {
    fun contains(peerId: String): Boolean = members.any { it.peerId == peerId }
    fun owner(): RosterEntry? = members.firstOrNull { it.isOwner }

    /** Replaces any entry with the same peerId; result is ordered owner first, then by peerId. */
    fun with(entry: RosterEntry): ChannelRoster {
        val merged = (members.filterNot { it.peerId == entry.peerId } + entry)
        return copy(members = merged.sortedWith(
            compareByDescending<RosterEntry> { it.isOwner }.thenBy { it.peerId }))
    }

    fun without(peerId: String): ChannelRoster =
        copy(members = members.filterNot { it.peerId == peerId })

    fun encode(): ByteArray = json.encodeToString(this).toByteArray(Charsets.UTF_8)

    companion object {
        // Tolerate unknown keys and always write default values.
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
        fun decode(bytes: ByteArray): ChannelRoster? =
            runCatching {
                json.decodeFromString<ChannelRoster>(bytes.toString(Charsets.UTF_8))
            }.getOrNull()

        /** Authorized iff the owner matches the locally held owner (when one is set)
         *  and the incoming epoch is not older than the current one. */
        fun isAuthorized(
            incomingOwnerId: String,
            incomingEpoch: Int,
            channelOwnerId: String?,
            currentEpoch: Int
        ): Boolean {
            val ownerOk = channelOwnerId == null || incomingOwnerId == channelOwnerId
            return ownerOk && incomingEpoch >= currentEpoch
        }
    }
}
