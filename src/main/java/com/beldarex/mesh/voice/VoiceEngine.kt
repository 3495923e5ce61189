package com.beldarex.mesh.voice

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Voice loop built on AAC frames.
 *
 * Hardware [MediaCodec] encoder/decoder instances are attached directly to the
 * OS audio stages:
 *
 *   AudioRecord (16 kHz PCM) → encoder → AAC frame → [onEncodedFrame]
 *   AAC frame → decoder → PCM → AudioTrack (speaker)
 *
 *  - [muted] (mic) halts capture at the source — no samples are read and
 *    therefore never encoded.
 *  - [speakerOn] records the preferred route (speaker vs. earpiece).
 *  - [close] stops the loops and the audio objects.
 *
 * Threading: [startCapture] / [startPlayback] spawn one daemon thread each;
 * [close] interrupts them.  The microphone record is released when the
 * capture thread exits.
 */
class VoiceEngine(private val onEncodedFrame: (VoiceFrame) -> Unit) : AutoCloseable {

    private var captureThread: Thread? = null
    private var playbackThread: Thread? = null

    // Owned lifecycle objects — stopped on close(), released on thread exit.
    private var record: AudioRecord? = null
    private var track: AudioTrack? = null

    /**
     * Shared by both loops: either start method sets it, and close() clears it so both loops exit.
     */
    private val running = AtomicBoolean(false)

    /** When true, no mic samples are read → no frames are encoded. */
    @Volatile var muted: Boolean = false

    /** When true the speaker path is preferred over the earpiece. */
    @Volatile var speakerOn: Boolean = false

    private val playbackQueue = LinkedBlockingQueue<ByteArray>()

    /** Monotonic sequence attached to every encoded frame. */
    private var sendSeq: Long = 0L

    /** Begin capturing microphone PCM and encoding to AAC on a worker thread. */
    fun startCapture() {
        // A second call is a no-op while the thread reference is held; close() clears it so
        // capture can be started again.
        if (captureThread != null) return
        running.set(true)
        captureThread = Thread({ captureLoop() }, "voice-capture").apply {
            isDaemon = true
            start()
        }
    }

    /** Begin decoding queued AAC frames and driving the AudioTrack speaker on a worker thread. */
    fun startPlayback() {
        if (playbackThread != null) return
        running.set(true)
        playbackThread = Thread({ playbackLoop() }, "voice-playback").apply {
            isDaemon = true
            start()
        }
    }

    /** Enqueue a received AAC frame for decoding + playback. */
    fun play(frame: VoiceFrame) {
        // Only the payload is queued; frames are decoded in arrival order and seq is not used to
        // reorder them.
        playbackQueue.offer(frame.payload)
    }

    // -------------------------------------------------------------------------
    // Capture loop: PCM → encoder → onEncodedFrame
    // -------------------------------------------------------------------------

    private fun captureLoop() {
        // The encoder is built before the microphone, so a missing codec returns without ever
        // opening the mic.
        val codec = runCatching { buildEncoder() }.getOrElse {
            Log.w(TAG, "encoder unavailable", it)
            return
        }
        val rec = runCatching { buildRecord() }.getOrElse {
            Log.w(TAG, "microphone unavailable", it)
            // The end-of-loop cleanup is not reached on this path, so the encoder is released
            // here.
            runCatching { codec.release() }
            return
        }
        record = rec

        val info = MediaCodec.BufferInfo()

        runCatching { rec.startRecording() }
            .onFailure {
                Log.w(TAG, "record start failed", it)
                // The end-of-loop cleanup is not reached on this path either.
                runCatching { rec.release() }
                runCatching { codec.release() }
                return
            }

        while (running.get() && !Thread.currentThread().isInterrupted) {
            // While muted, do NOT read PCM (and therefore never encode any
            // further samples from the microphone).
            if (muted) {
                try {
                    // One sleep is the same length as FRAME_MS; an interrupt from close() during
                    // the sleep ends the loop.
                    Thread.sleep(FRAME_MS)  // yield instead of busy-looping
                } catch (_: InterruptedException) {
                    break
                }
                continue
            }

            val inIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
            if (inIndex >= 0) {
                val inputBuf = codec.getInputBuffer(inIndex)
                val readBytes = inputBuf?.let { buf ->
                    buf.clear()
                    // After clear(), remaining() is the full buffer capacity, and READ_BLOCKING
                    // waits to fill it. With 8192 bytes that is 4096 samples, about 256 ms at 16
                    // kHz.
                    rec.read(buf, buf.remaining(), AudioRecord.READ_BLOCKING)
                } ?: 0
                if (readBytes > 0) {
                    codec.queueInputBuffer(inIndex, 0, readBytes, timestampUs(), 0)
                } else {
                    // A dequeued input slot must be queued back even when empty, or the codec
                    // never gets that slot again.
                    codec.queueInputBuffer(inIndex, 0, 0, timestampUs(), 0)
                }
            }

            // Drain encoded output.
            while (true) {
                // A timeout of 0 keeps the drain from delaying the next microphone read.
                val outIndex = codec.dequeueOutputBuffer(info, 0)
                if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) break
                if (outIndex >= 0) {
                    val outBuf = codec.getOutputBuffer(outIndex)
                    // Empty outputs produce no frame and consume no seq number, nor does the
                    // codec config, which the decoder is given at configure (see buildDecoder).
                    if (outBuf != null && info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        val payload = ByteArray(info.size)
                        outBuf.position(info.offset)
                        outBuf.get(payload)
                        onEncodedFrame(VoiceFrame(seq = sendSeq++, payload = payload))
                    }
                    // Every dequeued output index is released, even when nothing was copied from
                    // it.
                    codec.releaseOutputBuffer(outIndex, false)
                }
            }
        }

        // Release the microphone + encoder so no capture occurs after the loop exits.
        runCatching { rec.stop() }
        runCatching { rec.release() }
        runCatching { codec.stop() }
        runCatching { codec.release() }
    }

    // -------------------------------------------------------------------------
    // Playback loop: frames → decoder → PCM → AudioTrack (speaker)
    // -------------------------------------------------------------------------

    private fun playbackLoop() {
        val codec = runCatching { buildDecoder() }.getOrElse {
            Log.w(TAG, "decoder unavailable", it)
            return
        }
        val trk = runCatching { buildTrack() }.getOrElse {
            Log.w(TAG, "speaker unavailable", it)
            runCatching { codec.release() }
            return
        }
        track = trk

        val info = MediaCodec.BufferInfo()
        runCatching { trk.play() }

        while (running.get() && !Thread.currentThread().isInterrupted) {
            val payload = try {
                // The bounded wait rechecks running at least every 100 ms when no frames arrive.
                playbackQueue.poll(POLL_MS, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                break
            }
            if (payload != null) {
                // If no input slot frees within 5 ms, this payload is dropped.
                val inIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
                if (inIndex >= 0) {
                    codec.getInputBuffer(inIndex)?.let { buf ->
                        buf.clear()
                        buf.put(payload)
                    }
                    codec.queueInputBuffer(inIndex, 0, payload.size, timestampUs(), 0)
                }
            }

            // Drain decoded PCM into AudioTrack.
            while (true) {
                val outIndex = codec.dequeueOutputBuffer(info, 0)
                if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) break
                if (outIndex >= 0) {
                    val outBuf = codec.getOutputBuffer(outIndex)
                    if (outBuf != null && info.size > 0) {
                        val pcm = ByteArray(info.size)
                        outBuf.position(info.offset)
                        outBuf.get(pcm)
                        // This write blocks until all PCM is accepted, which paces the loop at
                        // playback speed.
                        trk.write(pcm, 0, pcm.size)
                    }
                    codec.releaseOutputBuffer(outIndex, false)
                }
            }
        }

        runCatching { trk.stop() }
        runCatching { trk.release() }
        runCatching { codec.stop() }
        runCatching { codec.release() }
    }

    // -------------------------------------------------------------------------
    // Builders
    // -------------------------------------------------------------------------

    private fun buildEncoder(): MediaCodec {
        val format = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, CHANNELS).apply {
            // AAC-LC frames hold 1024 samples, which is 64 ms at 16 kHz. At 24000 bit/s that is
            // about 192 bytes per frame.
            setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT)
        }
        return MediaCodec.createEncoderByType(MIME).apply {
            configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            start()
        }
    }

    private fun buildDecoder(): MediaCodec {
        val format = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, CHANNELS).apply {
            // Frames carry raw AAC only, so the decoder is given the encoder's fixed
            // AudioSpecificConfig: AAC-LC, 16 kHz, mono.
            setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0x14, 0x08)))
        }
        return MediaCodec.createDecoderByType(MIME).apply {
            // No output surface for audio decoders: PCM is copied to the AudioTrack.
            configure(format, null, null, 0)
            start()
        }
    }

    /** Builds the microphone record and verifies it initialised. */
    @SuppressLint("MissingPermission")
    private fun buildRecord(): AudioRecord {
        // getMinBufferSize() may return an error code (negative); keep the size positive.
        val minBuf = maxOf(
            AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT),
            3200,
        )
        val source = MediaRecorder.AudioSource.VOICE_COMMUNICATION
        // minBuf is at least 3200 bytes, which is 1600 samples or 100 ms of 16-bit mono audio.
        val rec = AudioRecord(source, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, minBuf)

        // The record may come back uninitialised without throwing; fail now rather
        // than letting startRecording() fail later.
        check(rec.state == AudioRecord.STATE_INITIALIZED) { "AudioRecord not initialised" }

        // The capture thread owns the instance and stops + releases it when captureLoop() ends.
        return rec
    }

    private fun buildTrack(): AudioTrack {
        val minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, OUTPUT_CHANNEL_MASK, AUDIO_FORMAT)
        // The buffer floor of 6400 bytes holds 200 ms of 16-bit mono audio at 16 kHz.
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setEncoding(AUDIO_FORMAT)
                    .setChannelMask(OUTPUT_CHANNEL_MASK)
                    .build(),
            )
            .setBufferSizeInBytes(minBuf.coerceAtLeast(6400))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private fun timestampUs(): Long = System.nanoTime() / 1_000

    override fun close() {
        running.set(false)
        captureThread?.interrupt()
        playbackThread?.interrupt()
        // interrupt() does not end a blocking read or write. Stopping the record and track lets
        // the loops return from them, while release stays with each thread.
        runCatching { record?.stop() }
        runCatching { track?.stop() }
        // Clearing the references lets startCapture() and startPlayback() create fresh threads.
        captureThread = null
        playbackThread = null
        // Queued frames are discarded so a later playback session starts without old audio.
        playbackQueue.clear()
    }

    companion object {
        private const val TAG = "VoiceEngine"

        /**
         * The record, track, encoder and decoder all use this rate, so PCM passes between them
         * without resampling.
         */
        const val SAMPLE_RATE     = 16_000
        const val CHANNELS        = 1          // mono
        /**
         * 16000 samples/s × 2 bytes gives 32000 bytes of PCM per second.
         */
        private const val BYTES_PER_SAMPLE = 2 // 16-bit PCM
        const val BIT_RATE        = 24_000     // ~24 kbit/s AAC-LC
        const val FRAME_MS        = 20L        // ms per AAC frame
        private const val MAX_INPUT = 8192

        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT   = AudioFormat.ENCODING_PCM_16BIT
        const val OUTPUT_CHANNEL_MASK = AudioFormat.CHANNEL_OUT_MONO

        private const val MIME         = "audio/mp4a-latm"   // AAC-LC
        private const val DEQUEUE_TIMEOUT_US = 5_000L
        private const val POLL_MS        = 100L

        /** Switch the audio hardware route to speaker or earpiece. */
        fun applyRoute(manager: AudioManager?, speakerOn: Boolean) {
            // Route failures are ignored, and a null manager makes the call a no-op.
            runCatching {
                manager?.isSpeakerphoneOn = speakerOn
                @Suppress("DEPRECATION")
                manager?.mode = AudioManager.MODE_IN_COMMUNICATION
            }
        }

        /** Restore the default/earpiece route. */
        fun resetRoute(manager: AudioManager?) {
            runCatching {
                manager?.isSpeakerphoneOn = false
                @Suppress("DEPRECATION")
                manager?.mode = AudioManager.MODE_NORMAL
            }
        }
    }
}
