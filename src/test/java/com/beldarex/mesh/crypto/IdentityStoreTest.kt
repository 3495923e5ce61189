/*
 * Checks that the device identity survives building IdentityStore again on the same application
 * context. A second store reports the same 64-character peer id and the same Noise key pair, and
 * NodeIdentityProvider agrees on the peer id. AndroidKeyStoreStub is installed before each test,
 * ahead of any store being built.
 */
package com.beldarex.mesh.crypto

import androidx.test.core.app.ApplicationProvider
import com.beldarex.mesh.identity.NodeIdentityProvider
import com.beldarex.mesh.stubs.AndroidKeyStoreStub
import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentityStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before fun install() = AndroidKeyStoreStub.install()

    @Test fun identityIsStableAcrossStoresOnTheSamePrefs() {
        val first = IdentityStore(context)
        val id = first.peerId
        val noise = first.noiseKeyPair
        val second = IdentityStore(context)
        assertEquals(64, id.length)
        assertEquals(id, second.peerId)
        assertArrayEquals(noise.privateKey, second.noiseKeyPair.privateKey)
        assertArrayEquals(noise.publicKey, second.noiseKeyPair.publicKey)
        assertEquals(id, NodeIdentityProvider(context).identity.peerId)
    }
}
