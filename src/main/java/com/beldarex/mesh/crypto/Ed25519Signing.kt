/*
 * Generates, derives and uses Ed25519 keys through BouncyCastle, passing every key and signature
 * as a raw byte array. Key generation takes its randomness from NoiseCrypto.random. sign and
 * publicFromPrivate read a 32-byte private key starting at offset 0. verify checks lengths first
 * and turns any failure into false instead of throwing.
 */
package com.beldarex.mesh.crypto

import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** Ed25519 long-term signing identity backed by BouncyCastle. */
object Ed25519Signing {

    const val KEY_LEN = 32
    const val SIGNATURE_LEN = 64

    class KeyPair(val privateKey: ByteArray, val publicKey: ByteArray)

    fun generateKeyPair(): KeyPair {
        val gen = Ed25519KeyPairGenerator()
        gen.init(Ed25519KeyGenerationParameters(NoiseCrypto.random))
        val kp = gen.generateKeyPair()
        /**
         * The encoded private key is the 32-byte seed form, which publicFromPrivate and sign
         * accept back unchanged.
         */
        val priv = (kp.private as Ed25519PrivateKeyParameters).encoded
        val pub = (kp.public as Ed25519PublicKeyParameters).encoded
        return KeyPair(priv, pub)
    }

    fun publicFromPrivate(privateKey: ByteArray): ByteArray =
        Ed25519PrivateKeyParameters(privateKey, 0).generatePublicKey().encoded

    fun sign(privateKey: ByteArray, message: ByteArray): ByteArray {
        val signer = Ed25519Signer()
        signer.init(true, Ed25519PrivateKeyParameters(privateKey, 0))
        signer.update(message, 0, message.size)
        return signer.generateSignature()
    }

    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        // Wrong lengths return false here, so the key constructor below never reads past a short
        // array.
        if (publicKey.size != KEY_LEN || signature.size != SIGNATURE_LEN) return false
        return try {
            val verifier = Ed25519Signer()
            verifier.init(false, Ed25519PublicKeyParameters(publicKey, 0))
            verifier.update(message, 0, message.size)
            verifier.verifySignature(signature)
        } catch (e: Throwable) {
            false
        }
    }
}
