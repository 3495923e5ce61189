package com.beldarex.mesh.voice

/**
 * Reorders incoming [VoiceFrame]s by sequence number and hands them back at
 * the playout cadence, smoothing out arrival jitter and out-of-order packets.
 *
 * Deliberately tiny and deterministic: a deque kept sorted by seq, a small warm-up
 * depth before first playout, and a `maxLate` tolerance for frames that arrive
 * too far behind the newest one. There is no wall-clock dependence —
 * the caller drives cadence with [pop].
 */
class JitterBuffer(
    /** Frames to buffer before playout begins. */
    private val targetDepth: Int = 2,
    /** A frame this many seqs behind the newest received is considered lost. */
    private val maxLate: Int = 4,
    /** Hard cap so a runaway stream can't grow memory unbounded. */
    private val maxBuffered: Int = 64,
) {
    private val pending = ArrayDeque<VoiceFrame>()
    @Volatile private var primed = false
    @Volatile private var newestSeq = -1L
    @Volatile private var lastPoppedSeq = -1L

    @Volatile var accepted = 0; private set
    @Volatile var lateDropped = 0; private set

    /** Buffer a frame. Returns false if it was too late or a duplicate. */
    fun push(frame: VoiceFrame): Boolean {
        // A frame at or behind what we've already played is useless.
        if (frame.seq <= lastPoppedSeq) {
            lateDropped++
            return false
        }
        // With maxLate 4 and newest seq 10, seq 5 is dropped (10 - 5 = 5 > 4) and seq 6 is kept.
        // This check is skipped until the first frame arrives.
        if (newestSeq >= 0 && newestSeq - frame.seq > maxLate) {
            lateDropped++
            return false
        }
        // De-dup by seq.
        if (pending.any { it.seq == frame.seq }) return false
        if (frame.seq > newestSeq) newestSeq = frame.seq
        pending.addLast(frame)
        accepted++
        // Keep the deque sorted by seq by bubbling the new frame back into place.
        var i = pending.size - 1
        // The deque was sorted before this push, so one backward pass is enough. In-order arrival
        // makes no swaps.
        while (i > 0 && pending[i - 1].seq > pending[i].seq) {
            val tmp = pending[i - 1]; pending[i - 1] = pending[i]; pending[i] = tmp
            i--
        }
        // Overflow drops the lowest seqs, which play next, rather than the new arrival.
        while (pending.size > maxBuffered) pending.removeFirst()
        return true
    }

    /**
     * Hand back the next frame to play, or null if we're still warming up or
     * there's nothing ready.
     */
    fun pop(): VoiceFrame? {
        // Priming happens only once. After an underrun, pop returns frames singly without
        // refilling to targetDepth.
        if (!primed) {
            if (pending.size < targetDepth) return null
            primed = true
        }
        val next = pending.removeFirstOrNull() ?: return null
        // From here on, push rejects this seq and anything older.
        if (next.seq > lastPoppedSeq) lastPoppedSeq = next.seq
        return next
    }

    /** Frames buffered and not yet played. */
    val buffered: Int get() = pending.size
}
