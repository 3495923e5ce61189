package com.beldarex.mesh.transport

/**
 * Status of an on-demand radio scan: whether one is running, how many peers it
 * has found so far, and when the last one finished.
 */
data class ScanStatus(
    val isScanning: Boolean = false,
    val foundThisScan: Int = 0,
    val lastScanFinishedAt: Long = 0L,
)
