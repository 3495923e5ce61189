package com.beldarex.mesh

import android.content.Intent
import com.beldarex.mesh.pairing.PairingCode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A request to open specific content (a chat, a channel, the requests list, or
 * a pairing link), published as a shared state flow so code outside the UI
 * layer can hand it over.
 */
sealed interface LaunchRequest {
    data class Chat(val peerId: String) : LaunchRequest

    data class PairLink(val raw: String) : LaunchRequest

    data object Requests : LaunchRequest

    data class Channel(val channelId: String) : LaunchRequest

    companion object {
        /** Intent extras [from] recognizes. */
        const val EXTRA_OPEN_CHAT = "com.beldarex.mesh.OPEN_CHAT"
        const val EXTRA_OPEN_REQUESTS = "com.beldarex.mesh.OPEN_REQUESTS"
        const val EXTRA_OPEN_CHANNEL = "com.beldarex.mesh.OPEN_CHANNEL"

        /**
         * Only ASCII letters, digits and hyphens, 1 to 64 characters. An extra that fails this is
         * ignored and decoding falls through to the next branch.
         */
        private val SAFE_ID = Regex("^[0-9A-Za-z-]{1,64}$")

        private val pending = MutableStateFlow<LaunchRequest?>(null)
        val current: StateFlow<LaunchRequest?> = pending.asStateFlow()

        /** Publish a pending request. No-op on null. */
        fun publish(request: LaunchRequest?) {
            // A null publish leaves any pending request in place rather than clearing it.
            if (request != null) pending.value = request
        }

        /**
         * Clear a request once it has been routed. Compare-and-set so a later
         * request published in the meantime survives the earlier consumption.
         */
        fun consume(request: LaunchRequest) {
            // Matching uses equality, so a value-equal request published again before this call is
            // cleared as well.
            pending.compareAndSet(request, null)
        }

        /** Decode an entry intent into a launch request, or null for a plain launch. */
        fun from(intent: Intent?): LaunchRequest? {
            intent ?: return null
            return from(
                data = intent.dataString,
                openChat = intent.getStringExtra(EXTRA_OPEN_CHAT),
                openChannel = intent.getStringExtra(EXTRA_OPEN_CHANNEL),
                openRequests = intent.getBooleanExtra(EXTRA_OPEN_REQUESTS, false),
            )
        }

        /**
         * Decode a launch request from its raw parts. A pairing link wins over
         * any extra, and an explicit chat target wins over a channel target.
         */
        fun from(
            data: String?,
            openChat: String?,
            openChannel: String?,
            openRequests: Boolean,
        ): LaunchRequest? = when {
            // The raw string is checked first and trimmed only after it matches.
            data != null && PairingCode.looksLikePairingCode(data) -> PairLink(data.trim())
            openChat != null && SAFE_ID.matches(openChat) -> Chat(openChat)
            openChannel != null && SAFE_ID.matches(openChannel) -> Channel(openChannel)
            // Reached only when no pairing link and no valid chat or channel id was given.
            openRequests -> Requests
            else -> null
        }
    }
}
