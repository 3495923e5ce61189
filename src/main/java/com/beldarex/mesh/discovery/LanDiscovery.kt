/*
 * Browses each type in SERVICE_TYPES over DNS-SD, with one NsdManager listener per type. Every
 * found or resolved service goes into a map keyed by name and type, and the map is republished as
 * a name-sorted list in services. start() clears earlier results and registers the listeners;
 * stop() unregisters them on the same manager. A service is usually recorded twice: first when
 * found, without a host, then again when resolved, replacing the entry whenever the name and
 * trimmed type match.
 */
package com.beldarex.mesh.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import com.beldarex.mesh.model.DeviceKind
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Discovers devices on the LAN via DNS-SD / mDNS (`NsdManager`) and classifies
 * each result into printer / peripheral / other.
 */
class LanDiscovery(private val context: Context) {

    companion object {
        private const val TAG = "LanDiscovery"

        /** DNS-SD service types browsed concurrently. */
        val SERVICE_TYPES = listOf(
            "_ipp._tcp",
            "_ipps._tcp",
            "_printer._tcp",
            "_pdl-datastream._tcp",
            "_googlecast._tcp",
            "_airplay._tcp",
            "_smb._tcp",
        )
    }

    private val _services = MutableStateFlow<List<LanService>>(emptyList())
    val services: StateFlow<List<LanService>> = _services.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    private var nsdManager: NsdManager? = null
    private val listeners = mutableListOf<NsdManager.DiscoveryListener>()
    // Keyed by service name + type; written from the platform's discovery thread and from start().
    private val found = ConcurrentHashMap<String, LanService>()

    fun start() {
        // Returns early while scanning is flagged, so a repeated start() never adds a second set
        // of listeners.
        if (_isScanning.value) return
        val manager = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: run {
            Log.w(TAG, "NsdManager unavailable")
            return
        }
        nsdManager = manager
        // Results from a previous scan are dropped before any new listener can add to the map.
        found.clear()
        _services.value = emptyList()
        // The flag is set before registration and stays true even if every discoverServices call
        // fails; only stop() resets it.
        _isScanning.value = true

        for (type in SERVICE_TYPES) {
            val listener = buildListener(manager, type)
            // The listener is kept even when discoverServices throws, so stop() still tries to
            // unregister it and logs that failure.
            listeners += listener
            runCatching {
                manager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
            }.onFailure { Log.w(TAG, "mDNS discovery failed for $type", it) }
        }
    }

    fun stop() {
        val manager = nsdManager
        for (listener in listeners) {
            runCatching { manager?.stopServiceDiscovery(listener) }
                .onFailure { Log.w(TAG, "stopServiceDiscovery failed", it) }
        }
        // Results are not cleared here, so services keeps showing the last list after stop().
        listeners.clear()
        nsdManager = null
        _isScanning.value = false
    }

    private fun buildListener(manager: NsdManager, type: String): NsdManager.DiscoveryListener =
        object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                Log.i(TAG, "mDNS discovery started for $serviceType")
            }

            override fun onServiceFound(info: NsdServiceInfo) {
                // The type the platform reports wins, with the browsed type as fallback when it is
                // null; a found type such as "_ipp._tcp." loses its trailing dot in the classifier
                // and yields PERIPHERAL_PRINTER.
                val kind = DeviceClassifier.fromMdnsServiceType(info.serviceType ?: type)
                // Recording before resolving makes the entry appear at once, with a null host and
                // whatever port the unresolved info carries.
                record(info, kind)
                // Resolve to learn the host/port (and a richer type string).
                resolve(manager, info, kind)
            }

            override fun onServiceLost(info: NsdServiceInfo) {
                found.remove(keyOf(info))
                publish()
            }

            override fun onDiscoveryStopped(serviceType: String) {
                Log.i(TAG, "mDNS discovery stopped for $serviceType")
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "mDNS start failed for $serviceType: $errorCode")
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "mDNS stop failed for $serviceType: $errorCode")
            }
        }

    @Suppress("DEPRECATION")
    private fun resolve(
        manager: NsdManager,
        info: NsdServiceInfo,
        kind: DeviceKind,
    ) {
        // An exception thrown by resolveService is dropped without logging, and the unresolved
        // entry stays as it is.
        runCatching {
            manager.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    Log.d(TAG, "resolve failed for ${serviceInfo.serviceName}: $errorCode")
                }

                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                    // The kind worked out at discovery is reused, not recomputed from the resolved
                    // type.
                    record(serviceInfo, kind)
                }
            })
        }
    }

    private fun record(info: NsdServiceInfo, kind: DeviceKind) {
        // A missing name becomes "unknown" and a missing type an empty string, while keyOf still
        // builds the key from the raw nullable values.
        found[keyOf(info)] = LanService(
            name = info.serviceName ?: "unknown",
            serviceType = info.serviceType ?: "",
            host = info.host?.hostAddress,
            port = info.port,
            kind = kind,
        )
        publish()
    }

    /**
     * The same service name under two types produces two separate entries. The type is keyed
     * without the dots the platform adds ("_ipp._tcp." when found, "._ipp._tcp" when resolved).
     */
    private fun keyOf(info: NsdServiceInfo): String =
        "${info.serviceName}|${info.serviceType?.trim('.')}"

    private fun publish() {
        // The whole list is rebuilt on every change and sorted by lowercased name, so "printer"
        // and "Printer" count as equal.
        _services.value = found.values.sortedBy { it.name.lowercase() }
    }
}
