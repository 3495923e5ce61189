/*
 * Drives ProfileStore through a full avatar lifecycle on a running app container: pick, crop,
 * share, rotate and clear. It also checks the profile-image exchange with a befriended TestPeer in
 * both directions. size decodes only the image bounds, so the test compares pixel dimensions
 * without loading whole bitmaps.
 */
package com.beldarex.mesh.profile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.beldarex.mesh.di.AppContainer
import com.beldarex.mesh.routing.RoutingPacket.Companion.KIND_PROFILE_IMAGE
import com.beldarex.mesh.stubs.WifiP2pRadio
import com.beldarex.mesh.testpeer.TestPeer
import com.beldarex.mesh.testpeer.TestPeer.Companion.eventually
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiP2pRadio::class])
class ProfilePhotoTest {
    private lateinit var app: AppContainer

    @Before fun start() { app = TestPeer.startApp() }
    @After fun stop() = TestPeer.stopApp(app)

    private fun size(file: File) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { BitmapFactory.decodeFile(file.path, it) }.let { it.outWidth to it.outHeight }

    @Test fun photoSetSharedRotatedClearedAndAContactsPhotoStored() {
        val bob = TestPeer("bob").link().also { it.befriend(app) }
        val store = app.profileStore
        val picked = File(RuntimeEnvironment.getApplication().cacheDir, "picked.jpg")
        // A 900 by 600 JPEG written to the cache directory serves as the picked source.
        picked.outputStream().use { Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }

        assertTrue(store.setAvatarFromUri(Uri.fromFile(picked)))
        assertEquals(900 to 600, size(store.sourcePhotoFile))
        // A 7:9 portrait from the middle, and a small copy of it for contacts.
        assertEquals(466 to 600, size(store.portraitFile))
        // The portrait width of 466 is 600 × 7 / 9 = 466.67 rounded down; the small copy, 111 by
        // 144, keeps about the same ratio.
        assertEquals(111 to 144, size(store.localAvatarFile))
        val share = store.readShareAvatar()!!
        app.contactManager.broadcastProfileImage(share)
        // bob receives the shared avatar as KIND_PROFILE_IMAGE data, equal byte for byte.
        assertArrayEquals(share, bob.expect(KIND_PROFILE_IMAGE).data)

        assertTrue(store.rotate(clockwise = true))
        // A clockwise rotation swaps the source to 600 by 900.
        assertEquals(600 to 900, size(store.sourcePhotoFile))
        store.clear()
        // clear removes the avatar and the source and portrait files, and readShareAvatar then
        // returns null.
        assertFalse(store.hasAvatar() || store.sourcePhotoFile.exists() || store.portraitFile.exists())
        assertEquals(null, store.readShareAvatar())

        // Bob's picture lands in the store and on his contact.
        val photo = share.reversedArray()
        bob.send(bob.packet(KIND_PROFILE_IMAGE, app.identity.value.peerId) { it.copy(data = photo) })
        eventually { app.database.contactDao().find(bob.id)?.avatarPath != null }
        val path = runBlocking { app.database.contactDao().find(bob.id) }!!.avatarPath!!
        assertArrayEquals(photo, File(path).readBytes())
    }
}
