package com.beldarex.mesh.transport.wifidirect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pManager

/**
 * Hands the Wi-Fi P2P broadcasts that [WiFiDirectTransport] listens for to its callbacks: the peer
 * list changed, the group connection changed, or Wi-Fi P2P was switched on or off.
 */
class WifiP2pReceiver(
    private val onPeersChanged: () -> Unit,
    private val onConnectionChanged: () -> Unit,
    private val onStateChanged: (Boolean) -> Unit,
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> onPeersChanged()
            WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> onConnectionChanged()
            // A missing state reads as disabled.
            WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> onStateChanged(
                intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) == WifiP2pManager.WIFI_P2P_STATE_ENABLED
            )
        }
    }
}
