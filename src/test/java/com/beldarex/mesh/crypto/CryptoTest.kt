/*
 * Exercises the crypto primitives on their own, without an app container. It covers the Noise XX
 * handshake and the sessions it yields, sealed boxes bound to associated data, password-derived
 * channel keys, per-chunk attachment encryption and sealed channel-rotation blobs. Every negative
 * case goes through fails, which checks only that the block throws, not which exception it throws.
 */
package com.beldarex.mesh.crypto

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CryptoTest {
    private val bytes = "hello mesh".toByteArray()

    /**
     * runCatching catches any Throwable from block, so an exception of any type counts as the
     * expected failure.
     */
    private fun fails(block: () -> Unit) =
        assertTrue("expected a failure", runCatching(block).isFailure)

    @Test fun xxHandshakeGivesBothSidesMatchingSessions() {
        val initiator = NoiseHandshake(NoiseRole.INITIATOR, NoiseCrypto.generateKeyPair())
        val responder = NoiseHandshake(NoiseRole.RESPONDER, NoiseCrypto.generateKeyPair())
        // The three XX messages must go in order: initiate, then respond on the responder, then
        // finishInitiator; each step consumes the message before it.
        val msg2 = responder.respond(initiator.initiate())
        val msg3 = initiator.finishInitiator(msg2)
        val a = initiator.toSession()
        // The initiator turns its finished handshake into a session with toSession, while the
        // responder gets its session only by consuming message three.
        val b = responder.finishResponder(msg3)
        // Two rounds in each direction, so the second frame each way checks that both counters
        // advance in step.
        repeat(2) {
            assertArrayEquals(bytes, b.decrypt(a.encrypt(bytes)))
            assertArrayEquals(bytes, a.decrypt(b.encrypt(bytes)))
        }
        // A replayed frame no longer matches the receiver's counter.
        val frame = a.encrypt(bytes)
        b.decrypt(frame)
        // Decrypting the same frame a second time must throw.
        fails { b.decrypt(frame) }
    }

    @Test fun tamperedHandshakeMessagesFail() {
        val initiator = NoiseHandshake(NoiseRole.INITIATOR, NoiseCrypto.generateKeyPair())
        val responder = NoiseHandshake(NoiseRole.RESPONDER, NoiseCrypto.generateKeyPair())
        val msg2 = responder.respond(initiator.initiate())
        // Changes one byte of message two; finishInitiator must reject the altered message.
        fails { initiator.finishInitiator(msg2.copyOf().also { it[40] = (it[40] + 1).toByte() }) }

        // A fresh pair, so that tampering with message three runs on a handshake that has not
        // already failed.
        val i2 = NoiseHandshake(NoiseRole.INITIATOR, NoiseCrypto.generateKeyPair())
        val r2 = NoiseHandshake(NoiseRole.RESPONDER, NoiseCrypto.generateKeyPair())
        val msg3 = i2.finishInitiator(r2.respond(i2.initiate()))
        // Changes the first byte of message three, which finishResponder must reject.
        fails { r2.finishResponder(msg3.copyOf().also { it[0] = (it[0] + 1).toByte() }) }
    }

    @Test fun sealedBoxOpensOnlyForItsRecipientAndAd() {
        val recipient = NoiseCrypto.generateKeyPair()
        val ad = "a|b|1".toByteArray()
        val sealed = SealedBox.seal(recipient.publicKey, bytes, ad)
        assertArrayEquals(bytes, SealedBox.open(recipient.privateKey, sealed, ad))
        fails { SealedBox.open(NoiseCrypto.generateKeyPair().privateKey, sealed, ad) }
        // The associated data is bound into the box: a different ad fails just as a different
        // private key does.
        fails { SealedBox.open(recipient.privateKey, sealed, "a|b|2".toByteArray()) }
    }

    @Test fun channelKeyFromPassword() {
        val salt = ChannelKey.randomSalt()
        val key = ChannelKey.derive("secret".toCharArray(), salt)
        val check = ChannelKey.keyCheck(key)
        // keyCheck yields a 64-character string that matches compares against a key re-derived
        // from the password and salt.
        assertEquals(64, check.length)
        assertTrue(ChannelKey.matches("secret".toCharArray(), salt, check))
        // The password is case-sensitive: "Secret" with the same salt does not match.
        assertFalse(ChannelKey.matches("Secret".toCharArray(), salt, check))
        assertArrayEquals(bytes, ChannelKey.decrypt(key, ChannelKey.encrypt(key, bytes)))
    }

    @Test fun attachmentChunksRoundTripUnderTheDerivedKey() {
        val recipient = NoiseCrypto.generateKeyPair()
        val send = AttachmentCrypto.beginSend(recipient.publicKey)
        val key = AttachmentCrypto.beginReceive(recipient.privateKey, send.ephemeralPublicKey)
        assertArrayEquals(send.key, key)
        val frame = AttachmentCrypto.sealChunk(send.key, 7, bytes)
        assertArrayEquals(bytes, AttachmentCrypto.openChunk(key, 7, frame))
        // The chunk index is bound into the frame: a frame sealed as chunk 7 fails to open as
        // chunk 8.
        fails { AttachmentCrypto.openChunk(key, 8, frame) }
    }

    @Test fun rotationBlobReachesOnlyTheMember() {
        val member = NoiseCrypto.generateKeyPair()
        val salt = ChannelKey.randomSalt()
        // A 32-byte random channel key drawn from NoiseCrypto.random.
        val key = ByteArray(32).also(NoiseCrypto.random::nextBytes)
        // pack bundles the salt, key check and key, and sealToMember seals those bytes to the
        // member's public key; openForMember and unpack reverse both steps into the three parts.
        val sealed = ChannelRotation.sealToMember(member.publicKey, ChannelRotation.pack(salt, ChannelKey.keyCheck(key), key))
        val (s, check, k) = ChannelRotation.unpack(ChannelRotation.openForMember(member.privateKey, sealed))
        assertArrayEquals(salt, s)
        assertEquals(ChannelKey.keyCheck(key), check)
        assertArrayEquals(key, k)
        fails { ChannelRotation.openForMember(NoiseCrypto.generateKeyPair().privateKey, sealed) }
    }
}
