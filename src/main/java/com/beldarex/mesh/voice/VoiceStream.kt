package com.beldarex.mesh.voice

import android.util.Log
import com.beldarex.mesh.crypto.NoiseSession
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A live full-duplex voice channel over a single TCP socket, encrypted with the
 * [NoiseSession] produced by [VoiceLink]. Reading and writing run on background threads;
 * the caller queues outbound frames through [send] and receives inbound frames through
 * [onFrame], drained from the jitter buffer in playout order.
 */
class VoiceStream(
    private val socket: Socket,
    private val session: NoiseSession,
    private val onFrame: (VoiceFrame) -> Unit,
    private val buffer: JitterBuffer = JitterBuffer(),
) : AutoCloseable {
    private val running = AtomicBoolean(false)
    private var reader: Thread? = null
    private var writer: Thread? = null
    /**
     * Holds at most 32 encoded frames waiting for the writer.
     */
    private val outbound = ArrayBlockingQueue<ByteArray>(OUTBOUND_QUEUE)

    /** Sentinel ByteArray the writer treats as "drain and stop". */
    private val stop = ByteArray(0)

    fun start() {
        if (!running.compareAndSet(false, true)) return
        reader = Thread({ readLoop() }, "voice-reader").apply { isDaemon = true; start() }
        writer = Thread({ writeLoop() }, "voice-writer").apply { isDaemon = true; start() }
    }

    /** Non-blocking enqueue; if the writer is falling behind we drop the oldest frame. */
    fun send(frame: VoiceFrame) {
        if (!running.get()) return
        val encoded = frame.encode()
        // When the queue is full, the oldest frame is dropped and the offer retried. The retry can
        // still lose to another sender, and that loss is counted.
        if (!outbound.offer(encoded)) {
            outbound.poll() // drop oldest
            if (!outbound.offer(encoded)) droppedOutbound++
        }
    }

    @Volatile var droppedOutbound: Int = 0
        private set

    private fun writeLoop() {
        val out = runCatching { DataOutputStream(socket.getOutputStream()) }.getOrElse {
            Log.w(TAG, "no output stream", it); return
        }
        while (running.get()) {
            val plain = try {
                // The timed poll lets the loop check running at least every 200 ms while the queue
                // is empty.
                outbound.poll(POLL_MS, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                return
            } ?: continue
            // Frames queued behind the sentinel are never written.
            if (plain === stop) break
            runCatching {
                val ciphertext = session.encrypt(plain)
                out.writeInt(ciphertext.size)
                out.write(ciphertext)
                out.flush()
            }.onFailure { t ->
                Log.w(TAG, "write failed; ending call stream", t)
                // Clearing running makes send stop queuing and ends the reader at its next check.
                running.set(false)
                return
            }
        }
    }

    private fun readLoop() {
        val inp = runCatching { DataInputStream(socket.getInputStream()) }.getOrElse {
            Log.w(TAG, "no input stream", it); return
        }
        while (running.get()) {
            val ciphertext = try {
                val len = inp.readInt()
                // A bad length ends the stream, because the framing cannot be recovered after it.
                if (len <= 0 || len > MAX_FRAME_BYTES) null
                else ByteArray(len).also { inp.readFully(it) }
            } catch (t: Throwable) {
                if (running.get()) Log.d(TAG, "read ended: ${t.message}")
                break
            } ?: break
            val plain = try {
                // A failed decrypt drops only this frame, and reading continues.
                session.decrypt(ciphertext)
            } catch (t: Throwable) {
                Log.w(TAG, "dropping unauthenticated voice frame", t); continue
            }
            val frame = VoiceFrame.decode(plain) ?: continue
            // Drained frames reach onFrame on the reader thread.
            buffer.push(frame)
            // Drain anything ready, in seq order, to the caller.
            while (true) {
                val ready = buffer.pop() ?: break
                onFrame(ready)
            }
        }
        running.set(false)
    }

    override fun close() {
        running.set(false)
        // The sentinel wakes the writer from its poll. If the queue is full, the offer fails and
        // the writer stops at its next running check.
        outbound.offer(stop)
        // This makes the reader's blocked readInt throw, which ends readLoop.
        runCatching { socket.close() }
    }

    companion object {
        private const val TAG = "VoiceStream"
        private const val MAX_FRAME_BYTES = 2 * 1024
        private const val OUTBOUND_QUEUE = 32
        private const val POLL_MS = 200L
    }
}
