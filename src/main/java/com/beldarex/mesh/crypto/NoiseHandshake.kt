package com.beldarex.mesh.crypto

/**
 * The XX handshake as the two ends drive it: the initiator calls [initiate], then
 * [finishInitiator] and [toSession]; the responder calls [respond], then [finishResponder].
 * A message that fails to authenticate throws.
 */
class NoiseHandshake(role: NoiseRole, localStatic: NoiseCrypto.KeyPair) {
    private val state = HandshakeState(role, PROTOCOL_NAME, localStatic)

    /** Initiator: message 1 (-> e). */
    fun initiate(): ByteArray = state.writeMessage1()

    /** Responder: read message 1, answer with message 2 (<- e, ee, s, es). */
    fun respond(message1: ByteArray): ByteArray {
        state.readMessage1(message1)
        return state.writeMessage2()
    }

    /** Initiator: read message 2, answer with message 3 (-> s, se). */
    fun finishInitiator(message2: ByteArray): ByteArray {
        state.readMessage2(message2)
        return state.writeMessage3()
    }

    /** Responder: read message 3; the handshake is then complete. */
    fun finishResponder(message3: ByteArray): NoiseSession {
        state.readMessage3(message3)
        return toSession()
    }

    fun toSession(): NoiseSession = NoiseSession(state.toTransportCiphers())

    companion object {
        const val PROTOCOL_NAME = "Noise_XX_25519_ChaChaPoly_SHA256"
    }
}
