/*
 * Copies diagnostic parts with the scanning flag taken from the scan status.
 */
package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.transport.ScanStatus

internal fun MeshViewModel.DiagParts.withScan(scan: ScanStatus) = copy(scanning = scan.isScanning)
