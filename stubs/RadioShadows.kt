/*
 * Stand-ins for the Wi-Fi radios, on top of Robolectric's own shadows. WifiP2pRadio answers the
 * Wi-Fi P2P calls Robolectric's shadow leaves out (peer and service discovery, the peer list, local
 * services, service requests) as a radio would, with the devices a test puts in range (none by
 * default), and keeps the channel it hands out so a test can set that channel's connection info.
 * WifiAwareRadio keeps the attach and discovery callbacks the app registers, so a test can play the
 * radio's and the peers' over-the-air events into them.
 */
package com.beldarex.mesh.stubs

import android.content.Context
import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.WifiP2pManager.ActionListener
import android.net.wifi.p2p.WifiP2pManager.Channel
import android.net.wifi.p2p.WifiP2pManager.PeerListListener
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiAwareManager
import org.robolectric.shadows.ShadowWifiP2pManager

@Implements(WifiP2pManager::class)
class WifiP2pRadio : ShadowWifiP2pManager() {
    @Implementation
    override fun initialize(context: Context?, looper: Looper?, listener: WifiP2pManager.ChannelListener?): Channel =
        super.initialize(context, looper, listener).also { channel = it }

    @Implementation protected fun discoverPeers(c: Channel?, l: ActionListener?) { l?.onSuccess() }
    @Implementation protected fun stopPeerDiscovery(c: Channel?, l: ActionListener?) { l?.onSuccess() }
    @Implementation protected fun discoverServices(c: Channel?, l: ActionListener?) { l?.onSuccess() }
    @Implementation protected fun clearLocalServices(c: Channel?, l: ActionListener?) { l?.onSuccess() }
    @Implementation protected fun addLocalService(c: Channel?, s: WifiP2pServiceInfo?, l: ActionListener?) { l?.onSuccess() }
    @Implementation protected fun addServiceRequest(c: Channel?, r: WifiP2pServiceRequest?, l: ActionListener?) { l?.onSuccess() }
    @Implementation protected fun clearServiceRequests(c: Channel?, l: ActionListener?) { l?.onSuccess() }
    @Implementation protected fun requestPeers(c: Channel?, l: PeerListListener?) { l?.onPeersAvailable(WifiP2pDeviceList(ArrayList(devices))) }

    /** The Wi-Fi Direct devices in range, as a test plays them in; a new manager (each test) has none. */
    val devices = mutableListOf<WifiP2pDevice>()

    companion object {
        /** The channel last handed out. */
        @JvmStatic var channel: Channel? = null
    }
}

@Implements(WifiAwareManager::class)
class WifiAwareRadio : ShadowWifiAwareManager() {
    @Implementation
    override fun attach(callback: AttachCallback, handler: Handler?) {
        attachers += callback
        super.attach(callback, handler)
    }

    @Implementation
    override fun publish(clientId: Int, looper: Looper?, config: PublishConfig?, callback: DiscoverySessionCallback) {
        publishers += callback
        super.publish(clientId, looper, config, callback)
    }

    @Implementation
    override fun subscribe(clientId: Int, looper: Looper?, config: SubscribeConfig?, callback: DiscoverySessionCallback) {
        subscribers += callback
        super.subscribe(clientId, looper, config, callback)
    }

    companion object {
        @JvmStatic val attachers = mutableListOf<AttachCallback>()
        @JvmStatic val publishers = mutableListOf<DiscoverySessionCallback>()
        @JvmStatic val subscribers = mutableListOf<DiscoverySessionCallback>()
    }
}
