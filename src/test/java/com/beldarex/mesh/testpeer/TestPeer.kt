package com.beldarex.mesh.testpeer

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.beldarex.mesh.crypto.Ed25519Signing
import com.beldarex.mesh.crypto.NoiseCrypto
import com.beldarex.mesh.crypto.NoiseRole
import com.beldarex.mesh.di.AppContainer
import com.beldarex.mesh.routing.MeshRoutingEngine
import com.beldarex.mesh.routing.PacketOriginator
import com.beldarex.mesh.routing.PacketSignature
import com.beldarex.mesh.routing.RoutingPacket
import com.beldarex.mesh.routing.RoutingPacketCodec
import com.beldarex.mesh.stubs.AndroidKeyStoreStub
import com.beldarex.mesh.stubs.WifiP2pRadio
import com.beldarex.mesh.voice.VoiceFrame
import com.beldarex.mesh.voice.VoiceLink
import com.beldarex.mesh.voice.VoiceStream
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * A second phone for tests: its own signing and X25519 keys, packets made with the project's
 * [PacketOriginator] and [RoutingPacketCodec], reaching the app over its Wi-Fi Direct transport: a
 * loopback socket to the app's group-owner port, speaking that transport's frames. Tests using it
 * run with `@Config(shadows = [WifiP2pRadio::class])`.
 */
class TestPeer(val name: String = "peer") {
    val signing = Ed25519Signing.generateKeyPair()
    val noise = NoiseCrypto.generateKeyPair()
    val id = PacketSignature.fingerprint(signing.publicKey)
    private val originator = PacketOriginator(MeshRoutingEngine(id), signing.privateKey)
    /** Every packet the app sent this peer, in arrival order. */
    val received = LinkedBlockingQueue<RoutingPacket>()
    private var socket: Socket? = null

    /** Connects to the app's group-owner socket and says hello, as a Wi-Fi Direct client does. */
    fun link(): TestPeer {
        val s = Socket(InetAddress.getLoopbackAddress(), Integer.getInteger(AppContainer.WIFI_DIRECT_PORT_PROPERTY))
        socket = s
        write(ByteArray(0))
        Thread {
            val input = DataInputStream(s.getInputStream())
            runCatching {
                while (true) {
                    val length = input.readInt()
                    input.readFully(ByteArray(input.readInt()))
                    val payload = ByteArray(length).also { input.readFully(it) }
                    if (length > 0) received.put(RoutingPacketCodec.decode(payload))
                }
            }
        }.apply { isDaemon = true }.start()
        return this
    }

    fun unlink() { socket?.close(); socket = null }

    /** Voice frames the app sent this peer over a call, in playout order. */
    val heard = LinkedBlockingQueue<VoiceFrame>()

    /** This phone's end of a call on [socket]: the Noise XX handshake in [role], then the voice stream. */
    fun voice(socket: Socket, role: NoiseRole): VoiceStream =
        VoiceStream(socket, VoiceLink.handshake(socket, role, noise)!!, { heard.put(it) }).also { it.start() }

    /** A packet signed by this peer. */
    fun packet(
        kind: String, dest: String?, body: String = "", channel: String? = null,
        configure: (RoutingPacket) -> RoutingPacket = { it },
    ): RoutingPacket = originator.create(UUID.randomUUID().toString(), dest, body, channel, kind, name, configure)

    fun send(packet: RoutingPacket) = write(RoutingPacketCodec.encode(packet))

    /** The next packet of [kind] that [match]es, skipping others; fails after [timeoutMs]. */
    fun expect(kind: String, timeoutMs: Long = 10_000, match: (RoutingPacket) -> Boolean = { true }): RoutingPacket {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = deadline - System.currentTimeMillis()
            val p = received.poll(maxOf(left, 0), TimeUnit.MILLISECONDS) ?: throw AssertionError("$name got no $kind")
            if (p.kind == kind && match(p)) return p
        }
    }

    /** Befriends the app: this peer invites, the app accepts. */
    fun befriend(app: AppContainer) {
        send(packet(RoutingPacket.KIND_INVITE, app.identity.value.peerId) { it.copy(key = noise.publicKey) })
        eventually { app.database.contactDao().find(id) != null }
        app.contactManager.accept(id)
        expect(RoutingPacket.KIND_INVITE_ACCEPT)
    }

    private fun write(payload: ByteArray) {
        val from = id.toByteArray()
        val frame = ByteBuffer.allocate(8 + from.size + payload.size).putInt(payload.size).putInt(from.size).put(from).put(payload)
        socket!!.getOutputStream().apply { write(frame.array()); flush() }
    }

    companion object {
        private val context get() = ApplicationProvider.getApplicationContext<Application>()

        /**
         * The app as it runs: a real [AppContainer], mesh started, its Wi-Fi Direct group formed with
         * this phone as the owner, listening on a free loopback port.
         */
        fun startApp(): AppContainer = startApp {
            AppContainer(context).also { app ->
                // The database outlives a test in this JVM; each test starts from empty tables.
                Thread { app.database.clearAllTables() }.apply { start(); join() }
                app.startMesh()
            }
        }

        /** As [startApp], with the app built and its mesh started by [start] (the mesh service, say). */
        fun startApp(start: () -> AppContainer): AppContainer {
            AndroidKeyStoreStub.install()
            shadowOf(context).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
            // A phone without Wi-Fi Aware: the peer comes over Wi-Fi Direct.
            shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_AWARE, false)
            val port = ServerSocket(0).use { it.localPort }
            System.setProperty(AppContainer.WIFI_DIRECT_PORT_PROPERTY, port.toString())
            // Calls are served and dialled on this machine, never at the group owner's address.
            System.setProperty(AppContainer.VOICE_ADDRESS_PROPERTY, InetAddress.getLoopbackAddress().hostAddress)
            System.setProperty(AppContainer.VOICE_PORT_PROPERTY, ServerSocket(0).use { it.localPort }.toString())
            val app = start()
            shadowOf(context.getSystemService(WifiP2pManager::class.java)).setConnectionInfo(
                WifiP2pRadio.channel, WifiP2pInfo().apply { groupFormed = true; isGroupOwner = true },
            )
            context.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
            eventually { runCatching { Socket(InetAddress.getLoopbackAddress(), port).close() }.isSuccess }
            return app
        }

        fun stopApp(app: AppContainer) {
            app.stopMesh()
            app.appScope.cancel()
        }

        /** Waits until [condition] holds, running the main looper meanwhile; fails after ten seconds. */
        fun eventually(condition: suspend () -> Boolean) {
            val deadline = System.currentTimeMillis() + 10_000
            while (!runBlocking { condition() }) {
                if (System.currentTimeMillis() > deadline) fail("condition not met in time")
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
    }
}
