package com.beldarex.mesh.identity

import android.content.Context
import android.content.SharedPreferences

import com.beldarex.mesh.crypto.IdentityStore

/**
 * Combines the [IdentityStore.peerId] with a user-editable display name
 * persisted in [SharedPreferences].
 *
 * The display name defaults to "Node-" + first 4 chars of the id until the
 * user sets one.
 */
class NodeIdentityProvider(
    context: Context,
    private val identityStore: IdentityStore = IdentityStore(context),
) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Loaded once on first access. */
    val identity: NodeIdentity by lazy {
        val id = identityStore.peerId
        // A saved name, even an empty one, is kept; the default applies only when no name was ever
        // stored.
        val name = prefs.getString(KEY_DISPLAY_NAME, null)
            ?: NodeIdentity.defaultNameFor(id)
        NodeIdentity(peerId = id, displayName = name)
    }

    /** Update the display name that other nodes see. */
    fun setDisplayName(name: String) {
        // apply() writes asynchronously. Once identity has been read, this instance keeps the old
        // name, because the lazy value is cached.
        prefs.edit().putString(KEY_DISPLAY_NAME, name).apply()
    }

    companion object {
        /**
         * Renaming the file or the key loses names users already saved.
         */
        private const val PREFS = "mesh_identity"
        private const val KEY_DISPLAY_NAME = "display_name"
    }
}
