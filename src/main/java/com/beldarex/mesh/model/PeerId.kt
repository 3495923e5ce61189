package com.beldarex.mesh.model

/**
 * First 8 chars of a peer id, used as that peer's "handle" in any UI
 * that needs a short label.
 */
fun String.shortHandle(): String =
    if (length <= 8) this else substring(0, 8)
