package com.beldarex.mesh.voice

import android.util.Log
import com.beldarex.mesh.crypto.NoiseCrypto
import com.beldarex.mesh.crypto.NoiseHandshake
import com.beldarex.mesh.crypto.NoiseRole
import com.beldarex.mesh.crypto.NoiseSession
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * The p2p transport that carries a call. One side listens on a well-known TCP port via
 * [Server]; the other side connects to the group owner's address with [connect]. Both then
 * run [handshake] over the socket; on success the call gets a [NoiseSession] for encrypting
 * voice frames plus a plain TCP socket to push frames over.
 *
 * All calls are blocking.
 */
object VoiceLink {
    private const val TAG = "VoiceLink"

    /** Fixed port for the call. */
    const val VOICE_PORT = 8989

    /** How long the initiating side waits before giving up on connecting to the group owner. */
    const val CONNECT_TIMEOUT_MS = 8_000

    /** How long the accepting side waits for the remote side to connect. */
    const val ACCEPT_TIMEOUT_MS = 15_000

    /**
     * Upper bound on a single handshake message, checked before the buffer is allocated.
     */
    private const val MAX_HANDSHAKE_BYTES = 4 * 1024

    /**
     * Active side: open a TCP socket to the group owner. Returns the connected socket, or
     * null on any error.
     */
    fun connect(
        groupOwnerAddress: String,
        port: Int = VOICE_PORT,
        timeoutMs: Int = CONNECT_TIMEOUT_MS,
    ): Socket? = runCatching {
        Socket().apply {
            // Turns off Nagle batching so the small handshake and voice frames are sent at once.
            tcpNoDelay = true
            connect(InetSocketAddress(groupOwnerAddress, port), timeoutMs)
        }
    }.getOrElse { t ->
        Log.w(TAG, "connect to $groupOwnerAddress:$port failed", t)
        null
    }

    /** Passive side: wait for the remote to connect on [port]. */
    class Server(private val port: Int = VOICE_PORT) : AutoCloseable {
        /**
         * Binding happens in the constructor. If it fails, serverSocket stays null, isListening
         * reports false and accept returns null.
         */
        private val serverSocket: ServerSocket? = runCatching {
            ServerSocket().apply {
                // Set before bind so the fixed port can be bound again while a just-closed socket
                // still holds it.
                reuseAddress = true
                bind(InetSocketAddress(port))
            }
        }.onFailure { Log.w(TAG, "Could not listen on $port", it) }.getOrNull()

        fun isListening(): Boolean = serverSocket != null

        /** Block until the remote side dials in or [timeoutMs] elapses; null on failure. */
        fun accept(timeoutMs: Int = ACCEPT_TIMEOUT_MS): Socket? = runCatching {
            // With soTimeout set, accept throws after timeoutMs instead of blocking forever, and
            // runCatching turns that into null. A value of 0 means no limit.
            serverSocket?.apply { soTimeout = timeoutMs }?.accept()
        }.onFailure { Log.w(TAG, "accept failed", it) }.getOrNull()

        override fun close() {
            runCatching { serverSocket?.close() }
        }
    }

    /**
     * Run the Noise handshake over a freshly-connected socket, with [role] picking who goes
     * first. Returns the resulting [NoiseSession] on success, null if the handshake
     * fails — caller should hang up the socket in that case.
     */
    fun handshake(
        socket: Socket,
        role: NoiseRole,
        localStatic: NoiseCrypto.KeyPair,
    ): NoiseSession? = runCatching {
        // Bounds every blocking read in the handshake. On success it is reset to 0, so the voice
        // stream can wait between frames without timing out.
        socket.soTimeout = CONNECT_TIMEOUT_MS
        val input = DataInputStream(socket.getInputStream())
        val output = DataOutputStream(socket.getOutputStream())
        val hs = NoiseHandshake(role, localStatic)
        // Three messages in total: the initiator sends the first and third, and the responder
        // sends the second.
        if (role == NoiseRole.INITIATOR) {
            writeMessage(output, hs.initiate())
            // A rejected length returns null from handshake at once, skipping the failure log and
            // the soTimeout reset.
            val msg2 = readMessage(input) ?: return null
            writeMessage(output, hs.finishInitiator(msg2))
            hs.toSession()
        } else {
            val msg1 = readMessage(input) ?: return null
            writeMessage(output, hs.respond(msg1))
            val msg3 = readMessage(input) ?: return null
            hs.finishResponder(msg3)
        }.also { socket.soTimeout = 0 }
    }.onFailure { t ->
        Log.w(TAG, "Noise handshake failed; call refused", t)
    }.getOrNull()

    private fun writeMessage(out: DataOutputStream, message: ByteArray) {
        // Four-byte big-endian length, then the payload. readMessage expects exactly this framing.
        out.writeInt(message.size)
        out.write(message)
        out.flush()
    }

    private fun readMessage(input: DataInputStream): ByteArray? {
        val length = input.readInt()
        // For example, 4096 bytes is accepted, while 4097, 0 or any negative length is refused.
        if (length <= 0 || length > MAX_HANDSHAKE_BYTES) return null
        val buf = ByteArray(length)
        input.readFully(buf)
        return buf
    }
}
