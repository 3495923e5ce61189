/*
 * Runs the mesh stack inside an Android foreground service. onCreate posts the ongoing
 * notification, builds an AppContainer, publishes it through MeshServiceHolder and starts the
 * mesh, then launches collectors on one shared scope. The collectors keep the notification's peer
 * count current, ring for contact requests, add the microphone foreground type while a call is
 * connecting or active, and notify for delivered messages. onDestroy stops the mesh, clears the
 * holder and cancels the scope, which ends every collector.
 */
package com.beldarex.mesh.service

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.content.ContextCompat

import com.beldarex.mesh.data.MessageEntity
import com.beldarex.mesh.di.AppContainer
import com.beldarex.mesh.di.MeshServiceHolder
import com.beldarex.mesh.voice.CallPhase

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MeshForegroundService : Service() {

    /**
     * SupervisorJob keeps one failed collector from cancelling its siblings, and the handler logs
     * uncaught failures rather than letting them propagate.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, throwable ->
        Log.e(TAG, "Foreground service coroutine failed", throwable)
    })

    private var container: AppContainer? = null
    /**
     * Written by the peer collector on a Default-dispatcher thread and read by enterForeground
     * from other threads, so it is volatile for visibility.
     */
    @Volatile
    private var peerCount = 0

    override fun onCreate() {
        super.onCreate()
        // Channels must exist before the first post, because enterForeground below posts the
        // foreground notification at once.
        MeshNotifications.ensureChannels(this)
        // Start foreground without microphone.
        enterForeground(microphoneActive = false)

        val app = AppContainer(applicationContext).also { container = it }
        MeshServiceHolder.appContainer = app
        app.startMesh()

        observePeers(app)
        observeEvents(app)

        // Set only after the mesh has started and every collector is launched.
        _running.value = true
        MeshServiceHolder.onServiceCreated(this)
        Log.i(TAG, "MeshForegroundService created")
    }

    /**
     * Enter (or refresh) the foreground state.
     *
     * On Q and later the service declares the connected-device type, adding the microphone
     * type only when requested and RECORD_AUDIO is granted. If that is refused, it retries
     * without the microphone type.
     */
    private fun enterForeground(microphoneActive: Boolean) {
        val notification = MeshNotifications.buildMeshNotification(this, peerCount)
        // The three-argument startForeground overload that takes a service type exists only from
        // Q, so older releases use the plain call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            startForeground(1001, notification)
            return
        }
        // Both conditions are needed: an active call with RECORD_AUDIO denied yields the
        // connected-device type alone and leaves microphoneType false.
        val useMicrophone = microphoneActive && hasMicrophonePermission()
        val wantedType = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or
            if (useMicrophone) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
        try {
            startForeground(1001, notification, wantedType)
            microphoneType = useMicrophone
        } catch (exc: Throwable) {
            Log.w(TAG, "startForeground with type $wantedType refused", exc)
            // The retry drops the microphone type; its own failure is swallowed by runCatching. If
            // the first attempt had no microphone type, nothing is retried and microphoneType
            // keeps its previous value.
            if (useMicrophone) {
                runCatching {
                    startForeground(
                        1001,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
                    )
                }
                microphoneType = false
            }
        }
    }

    private fun hasMicrophonePermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs the
     * whole onCreate setup again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    private fun observePeers(app: AppContainer) {
        scope.launch {
            app.transportManager.peers.collect { peers ->
                updatePeerCount(peers.size)
            }
        }
    }

    /**
     * Reposts under ID 1001, the foreground notification's ID, so the ongoing notification is
     * replaced rather than duplicated.
     */
    fun updatePeerCount(count: Int) {
        peerCount = count
        MeshNotifications.notify(
            this,
            1001,
            MeshNotifications.buildMeshNotification(this, count),
        )
    }

    private fun observeEvents(app: AppContainer) {
        // Incoming contact requests: ring and show an invite notification.
        scope.launch {
            app.contactManager.incomingRequests.collect { contact ->
                app.sounds.playInviteRing()
                MeshNotifications.notify(
                    this@MeshForegroundService,
                    NOTIFICATION_ID_INVITE,
                    MeshNotifications.buildInviteNotification(
                        this@MeshForegroundService,
                        contact.displayName,
                    ),
                )
            }
        }

        // Call state: switch foreground type when microphone needed, show incoming call notification.
        scope.launch {
            app.voiceCallManager.state.collect { call ->
                val active = call.phase == CallPhase.CONNECTING || call.phase == CallPhase.ACTIVE
                // Re-enters foreground only when the wanted microphone state differs from the last
                // recorded one; for example, moving from RINGING_IN to CONNECTING turns active
                // true while microphoneType is false, so the microphone type is added.
                if (active != microphoneType) {
                    enterForeground(microphoneActive = active)
                }
                // The incoming-call notification exists only while the phase is RINGING_IN; every
                // other phase cancels it. The caller label falls back from peerName to the first 8
                // characters of peerId, then to "Unknown".
                if (call.phase == CallPhase.RINGING_IN) {
                    MeshNotifications.notify(
                        this@MeshForegroundService,
                        MeshNotifications.NOTIFICATION_ID_INCOMING_CALL,
                        MeshNotifications.buildIncomingCallNotification(
                            this@MeshForegroundService,
                            call.peerName ?: call.peerId?.take(8) ?: "Unknown",
                            call.callId ?: "call",
                        ),
                    )
                } else {
                    MeshNotifications.cancelIncomingCall(this@MeshForegroundService)
                }
            }
        }

        // Delivered messages: play a ding and post a notification; failures are only logged.
        scope.launch {
            // runCatching keeps this collector alive; without it one failed notification would end
            // the collect loop and stop all later message notifications.
            app.messageRouter.delivered.collect { delivered ->
                runCatching { notifyReceived(app, delivered.message) }
                    .onFailure { Log.e(TAG, "Could not notify message ${delivered.message.id}", it) }
            }
        }
    }

    /**
     * Plays the message-received ding and, for non-muted conversations, posts a system
     * notification labelled with the sender's display name (or shortened id) and the message
     * body. Muted conversations skip both.
     */
    private suspend fun notifyReceived(app: AppContainer, message: MessageEntity) {
        val key = MeshNotifications.conversationKey(message.senderId, message.channelId)
        // The mute check comes before the ding, so a muted conversation gets neither sound nor
        // notification.
        if (MutePreferences.get(this).isMuted(key)) return
        app.sounds.playMessageDing()
        val contact = app.database.contactDao().find(message.senderId)
        val fromName = contact?.displayName ?: message.senderId.take(8)
        // The notification ID is the conversation key's hash, so a newer message replaces the
        // older one for the same conversation; different keys can share a hash.
        MeshNotifications.notify(
            this,
            key.hashCode(),
            MeshNotifications.buildMessageNotification(
                this,
                fromName,
                message.body,
                message.senderId,
                message.channelId,
            ),
        )
    }

    /**
     * Tracks the live microphone bit. Updated by [enterForeground] after a
     * `startForeground(...)` call.
     */
    @Volatile
    private var microphoneType: Boolean = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Teardown runs in reverse of onCreate: the running flag is cleared first, then the mesh
        // and holder, and the scope is cancelled last.
        _running.value = false
        container?.stopMesh()
        MeshServiceHolder.appContainer = null
        MeshServiceHolder.onServiceDestroyed()
        scope.cancel()
        Log.i(TAG, "MeshForegroundService destroyed")
        super.onDestroy()
    }

    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    companion object {
        private const val TAG = "MeshForegroundService"
        private const val NOTIFICATION_ID_INVITE = 1002

        // Any exception from startForegroundService is logged and not rethrown, so callers cannot
        // tell whether the start succeeded.
        fun startBestEffort(context: Context) {
            val intent = Intent(context, MeshForegroundService::class.java)
            try {
                context.startForegroundService(intent)
            } catch (exc: Throwable) {
                Log.w(TAG, "Unable to start mesh foreground service", exc)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MeshForegroundService::class.java))
        }
    }
}
