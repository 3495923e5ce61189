/*
 * Runs one side of a three-message Noise handshake, feeding every key and ciphertext through a
 * shared SymmetricState so both peers end with the same keys and hash. The initiator calls
 * writeMessage1, readMessage2, writeMessage3; the responder calls readMessage1, writeMessage2,
 * readMessage3; both then call toTransportCiphers. Each step reads ephemeral or static keys that
 * an earlier step stored, so skipping or reordering steps fails at a requireNotNull or yields
 * mismatched keys.
 */
package com.beldarex.mesh.crypto

import java.io.ByteArrayOutputStream

class HandshakeState(
    private val role: NoiseRole,
    protocolName: String,
    private val localStatic: NoiseCrypto.KeyPair,
    remoteStaticPublic: ByteArray? = null,
) {
    private val symmetric = SymmetricState(protocolName)
    private var localEphemeral: NoiseCrypto.KeyPair? = null
    private var remoteEphemeralPublic: ByteArray? = null
    /**
     * Starts as the optional constructor value but is overwritten by the static key decrypted in
     * readMessage2 or readMessage3.
     */
    private var remoteStaticPublic: ByteArray? = remoteStaticPublic

    fun writeMessage1(): ByteArray {
        localEphemeral = NoiseCrypto.generateKeyPair()
        val e = localEphemeral!!.publicKey
        symmetric.mixHash(e)
        return e
    }

    fun readMessage1(message: ByteArray) {
        // A copy is kept so that later changes to the caller's buffer cannot alter the stored
        // ephemeral key.
        remoteEphemeralPublic = message.copyOf()
        symmetric.mixHash(message)
    }

    fun writeMessage2(): ByteArray {
        val out = ByteArrayOutputStream()
        val eLocal = NoiseCrypto.generateKeyPair()
        localEphemeral = eLocal
        out.write(eLocal.publicKey)
        symmetric.mixHash(eLocal.publicKey)

        // Needs readMessage1 to have run first, otherwise requireNotNull throws.
        val ee = NoiseCrypto.dh(eLocal.privateKey, requireNotNull(remoteEphemeralPublic))
        symmetric.mixKey(ee)

        // Encrypted under the key just mixed from ee, so the static key never travels in clear.
        val encryptedStatic = symmetric.encryptAndHash(localStatic.publicKey)
        out.write(encryptedStatic)

        val es = NoiseCrypto.dh(localStatic.privateKey, requireNotNull(remoteEphemeralPublic))
        symmetric.mixKey(es)
        return out.toByteArray()
    }

    fun readMessage2(message: ByteArray) {
        // The first DH_LEN bytes are the peer's ephemeral key; a message shorter than that makes
        // copyOfRange throw.
        val remoteE = message.copyOfRange(0, NoiseCrypto.DH_LEN)
        remoteEphemeralPublic = remoteE
        symmetric.mixHash(remoteE)

        val ee = NoiseCrypto.dh(requireNotNull(localEphemeral).privateKey, remoteE)
        symmetric.mixKey(ee)

        val encryptedStatic = message.copyOfRange(NoiseCrypto.DH_LEN, message.size)
        val decryptedStatic = symmetric.decryptAndHash(encryptedStatic)
        remoteStaticPublic = decryptedStatic

        // Pairs with the responder's es in writeMessage2: its static private key with our
        // ephemeral public key gives the same secret.
        val es = NoiseCrypto.dh(requireNotNull(localEphemeral).privateKey, requireNotNull(remoteStaticPublic))
        symmetric.mixKey(es)
    }

    fun writeMessage3(): ByteArray {
        val out = ByteArrayOutputStream()
        val encryptedStatic = symmetric.encryptAndHash(localStatic.publicKey)
        out.write(encryptedStatic)

        val se = NoiseCrypto.dh(localStatic.privateKey, requireNotNull(remoteEphemeralPublic))
        symmetric.mixKey(se)
        return out.toByteArray()
    }

    fun readMessage3(message: ByteArray) {
        val decryptedStatic = symmetric.decryptAndHash(message)
        remoteStaticPublic = decryptedStatic

        // Pairs with the initiator's se in writeMessage3, from the opposite ends of the same two
        // keys.
        val se = NoiseCrypto.dh(requireNotNull(localEphemeral).privateKey, requireNotNull(remoteStaticPublic))
        symmetric.mixKey(se)
    }

    fun toTransportCiphers(): NoiseTransportKeys {
        val (cs1, cs2) = symmetric.split()
        val hash = symmetric.handshakeHash()
        // The first split key encrypts initiator-to-responder traffic, so the roles take the two
        // keys in opposite order and each side's send key is the other's receive key.
        return if (role == NoiseRole.INITIATOR) {
            NoiseTransportKeys(sendKey = cs1, receiveKey = cs2, handshakeHash = hash)
        } else {
            NoiseTransportKeys(sendKey = cs2, receiveKey = cs1, handshakeHash = hash)
        }
    }

    fun remoteStaticKey(): ByteArray? = remoteStaticPublic
}
