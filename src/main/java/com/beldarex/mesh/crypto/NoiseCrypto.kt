package com.beldarex.mesh.crypto

import java.security.SecureRandom
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * The Noise primitives (25519, ChaChaPoly, SHA256) backed by BouncyCastle: X25519 key pairs and
 * DH, SHA-256, the Noise HKDF over HMAC-SHA256 and ChaCha20-Poly1305 with a 64-bit counter nonce.
 */
object NoiseCrypto {

    const val DH_LEN = 32
    const val HASH_LEN = 32
    const val TAG_LEN = 16

    /** Shared random source for every key this app generates. */
    val random = SecureRandom()

    class KeyPair(val privateKey: ByteArray, val publicKey: ByteArray)

    fun generateKeyPair(): KeyPair {
        val private = X25519PrivateKeyParameters(random)
        return KeyPair(private.encoded, private.generatePublicKey().encoded)
    }

    /** X25519: 32 shared bytes. Throws if the peer's key gives the all-zero result. */
    fun dh(privateKey: ByteArray, publicKey: ByteArray): ByteArray {
        val out = ByteArray(DH_LEN)
        X25519PrivateKeyParameters(privateKey, 0)
            .generateSecret(X25519PublicKeyParameters(publicKey, 0), out, 0)
        return out
    }

    fun hash(data: ByteArray): ByteArray {
        val digest = SHA256Digest()
        digest.update(data, 0, data.size)
        return ByteArray(HASH_LEN).also { digest.doFinal(it, 0) }
    }

    /**
     * Noise HKDF: temp = HMAC(chainingKey, ikm), then output i = HMAC(temp, output(i-1) || i).
     * Each output is 32 bytes.
     */
    fun hkdf(chainingKey: ByteArray, ikm: ByteArray, numOutputs: Int): List<ByteArray> {
        val temp = hmac(chainingKey, ikm)
        val outputs = ArrayList<ByteArray>(numOutputs)
        var previous = ByteArray(0)
        for (i in 1..numOutputs) {
            previous = hmac(temp, previous + i.toByte())
            outputs += previous
        }
        return outputs
    }

    /**
     * ChaCha20-Poly1305; the nonce is 4 zero bytes then [nonce] little-endian, as Noise specifies.
     * Output is ciphertext || tag(16).
     */
    fun encrypt(key: ByteArray, nonce: Long, ad: ByteArray, plaintext: ByteArray): ByteArray =
        aead(true, key, nonce, ad, plaintext)

    /** Throws [org.bouncycastle.crypto.InvalidCipherTextException] if the tag does not match. */
    fun decrypt(key: ByteArray, nonce: Long, ad: ByteArray, ciphertext: ByteArray): ByteArray =
        aead(false, key, nonce, ad, ciphertext)

    private fun aead(encrypt: Boolean, key: ByteArray, nonce: Long, ad: ByteArray, input: ByteArray): ByteArray {
        val iv = ByteArray(12)
        for (i in 0 until 8) iv[4 + i] = (nonce ushr (8 * i)).toByte()
        val cipher = ChaCha20Poly1305()
        cipher.init(encrypt, AEADParameters(KeyParameter(key), TAG_LEN * 8, iv, ad))
        val out = ByteArray(cipher.getOutputSize(input.size))
        val n = cipher.processBytes(input, 0, input.size, out, 0)
        cipher.doFinal(out, n)
        return out
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray {
        val mac = HMac(SHA256Digest())
        mac.init(KeyParameter(key))
        mac.update(data, 0, data.size)
        return ByteArray(HASH_LEN).also { mac.doFinal(it, 0) }
    }
}
