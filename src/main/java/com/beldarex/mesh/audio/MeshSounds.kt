package com.beldarex.mesh.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * The app's two sounds, taken from the phone's own: the default ringtone for an incoming contact
 * invite (cut after [INVITE_RING_MS]) and the default notification sound for a received message.
 * [release] stops both; a later play loads them again.
 */
class MeshSounds(context: Context) {
    private val appContext = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private var ring: Ringtone? = null
    private var ding: Ringtone? = null
    private val stopRing = Runnable { synchronized(this) { ring?.stop() } }

    /** Rings for an incoming invite. */
    @Synchronized
    fun playInviteRing() {
        val tone = ring ?: load(RingtoneManager.TYPE_RINGTONE, AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            ?.also { ring = it } ?: return
        handler.removeCallbacks(stopRing)
        play(tone)
        handler.postDelayed(stopRing, INVITE_RING_MS)
    }

    /** A short ding for a received message. */
    @Synchronized
    fun playMessageDing() {
        val tone = ding ?: load(RingtoneManager.TYPE_NOTIFICATION, AudioAttributes.USAGE_NOTIFICATION)
            ?.also { ding = it } ?: return
        play(tone)
    }

    /** Stops whatever is playing and lets the players go. Safe from any thread. */
    @Synchronized
    fun release() {
        handler.removeCallbacks(stopRing)
        runCatching { ring?.stop() }
        runCatching { ding?.stop() }
        ring = null
        ding = null
    }

    private fun load(type: Int, usage: Int): Ringtone? = runCatching {
        RingtoneManager.getRingtone(appContext, RingtoneManager.getDefaultUri(type))?.apply {
            audioAttributes = AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        }
    }.onFailure { Log.w(TAG, "No system sound of type $type", it) }.getOrNull()

    private fun play(tone: Ringtone) {
        runCatching {
            if (tone.isPlaying) tone.stop()
            tone.play()
        }.onFailure { Log.w(TAG, "Could not play sound", it) }
    }

    companion object {
        private const val TAG = "MeshSounds"

        /** How long an invite rings. */
        private const val INVITE_RING_MS = 4_000L
    }
}
