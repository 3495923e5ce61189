/*
 * A two-value enum, SHOW or SCAN, used as a pairing mode.
 */
package com.beldarex.mesh.ui.screens

internal enum class PairingMode { SHOW, SCAN }
