/*
 * Tests LAN service discovery over NSD and the Wi-Fi scan, with Robolectric shadows injecting
 * callbacks and scan results. The NSD tests fetch the discovery listener that LanDiscovery
 * registered for "_ipp._tcp", call it directly, and then read lan.services synchronously. The
 * Wi-Fi test walks through the location permission states before scan returns networks.
 */
package com.beldarex.mesh.discovery

import android.Manifest
import android.app.Application
import android.location.LocationManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import androidx.test.core.app.ApplicationProvider
import com.beldarex.mesh.model.DeviceKind
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowScanResult

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun lanServiceIsLabelledByItsType() {
        val lan = LanDiscovery(app)
        lan.start()
        val nsd = app.getSystemService(NsdManager::class.java)
        // single() also asserts that start registered exactly one listener for this service type.
        val listener = shadowOf(nsd).getDiscoveryListeners("_ipp._tcp")!!.single()
        listener.onServiceFound(NsdServiceInfo().apply { serviceName = "Office"; serviceType = "_ipp._tcp" })
        val found = lan.services.value.single()
        assertEquals("Office", found.name)
        // An "_ipp._tcp" service is labelled PERIPHERAL_PRINTER.
        assertEquals(DeviceKind.PERIPHERAL_PRINTER, found.kind)
    }

    @Test
    fun wifiScanNeedsPreciseLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // With only coarse location granted, scan returns ApproximateOnlyLocation instead of any
        // networks.
        assertEquals(WifiScanOutcome.ApproximateOnlyLocation, WifiLanScanner(app).scan())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Fine location is granted and location services are turned on before the results are
        // read.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(listOf(
            ShadowScanResult.newInstance("Home", "aa:00:00:00:00:01", "[WPA2-PSK]", -70, 2412),
            ShadowScanResult.newInstance("LaserJet 400", "aa:00:00:00:00:02", "[ESS]", -40, 2437),
        ))
        val outcome = WifiLanScanner(app).scan() as WifiScanOutcome.Success
        // In this case the -40 dBm network comes before the -70 dBm one.
        assertEquals(listOf("LaserJet 400", "Home"), outcome.networks.map { it.ssid })
        assertEquals(DeviceKind.PERIPHERAL_PRINTER, outcome.networks[0].kind)
        // "[ESS]" counts as open and "[WPA2-PSK]" as secure.
        assertEquals(listOf(false, true), outcome.networks.map { it.secure })
    }

    /**
     * Returns the listener so a test can later report the same service as lost through it.
     */
    private fun found(info: NsdServiceInfo) =
        shadowOf(app.getSystemService(NsdManager::class.java)).getDiscoveryListeners("_ipp._tcp")!!.single().also {
            it.onServiceFound(info)
        }

    @Test
    fun printerFoundWithTheTypesTrailingDotIsAPrinter() {
        val lan = LanDiscovery(app).apply { start() }
        // A service type ending in a dot is still classified as a printer.
        found(NsdServiceInfo().apply { serviceName = "Office"; serviceType = "_ipp._tcp." })
        assertEquals(DeviceKind.PERIPHERAL_PRINTER, lan.services.value.single().kind)
    }

    @Test
    fun resolvedServiceReplacesTheFoundOneAndGoesWhenLost() {
        val lan = LanDiscovery(app).apply { start() }
        val info = NsdServiceInfo().apply { serviceName = "Office"; serviceType = "_ipp._tcp." }
        val listener = found(info)
        // A resolve listener registered for info shows the found service was passed to resolve.
        // The resolved entry, with a leading-dot type and port 631, replaces the found one instead
        // of being added beside it.
        shadowOf(app.getSystemService(NsdManager::class.java)).getResolveListeners(info)!!.single()
            .onServiceResolved(NsdServiceInfo().apply { serviceName = "Office"; serviceType = "._ipp._tcp"; port = 631 })
        assertEquals(listOf(631), lan.services.value.map { it.port })
        // Losing the originally found info empties the list, even though the stored entry came
        // from the resolved callback.
        listener.onServiceLost(info)
        assertEquals(emptyList<LanService>(), lan.services.value)
    }
}
