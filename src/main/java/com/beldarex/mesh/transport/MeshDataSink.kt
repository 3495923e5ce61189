package com.beldarex.mesh.transport

/**
 * Optional raw-frame tap on a transport, receiving the untouched payload bytes from a peer.
 */
interface MeshDataSink {
    /**
     * Called once per received payload with the bytes unparsed, so any decoding is up to the sink.
     */
    fun onRawPayload(fromPeerId: String, payload: ByteArray)
}
