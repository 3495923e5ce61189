/*
 * Checks PinStore: verify fails before any PIN is set, a set PIN is seen by a new instance, only
 * the exact PIN verifies, the preferences never hold the PIN as plain text, and clear unsets it.
 */
package com.beldarex.mesh.security

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinStoreTest {
    @Test fun keepsASaltedHashThatVerifiesOnlyThePin() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val store = PinStore(context)
        assertFalse(store.verify("1234".toCharArray()))
        store.setPin("1234".toCharArray())
        assertTrue(PinStore(context).isConfigured())
        assertTrue(store.verify("1234".toCharArray()))
        assertFalse(store.verify("1235".toCharArray()))
        // Joins every stored value, so the check covers whatever keys the store writes to that
        // preferences file.
        val saved = context.getSharedPreferences("mesh_app_lock_pin", 0).all.values.joinToString()
        assertFalse(saved.contains("1234"))
        store.clear()
        assertFalse(store.isConfigured())
    }
}
