/*
 * Represents the Wi‑Fi scan UI as exactly one of five cases; only Results and Message carry data,
 * a network list or text.
 */
package com.beldarex.mesh.ui.viewmodel

import com.beldarex.mesh.discovery.WifiNetwork

/** UI state of a Wi‑Fi scan. */
sealed interface WifiScanUiState {
    data object Idle : WifiScanUiState
    data object NeedsPreciseLocation : WifiScanUiState
    data object Scanning : WifiScanUiState
    data class Results(val networks: List<WifiNetwork>) : WifiScanUiState
    data class Message(val text: String) : WifiScanUiState
}
