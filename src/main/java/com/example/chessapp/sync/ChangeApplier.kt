/*
 * Maps change types onto the profile and friends stores, telling this user's own changes from
 * others' by comparing the author with ProfileStore.userId.
 */
package com.example.chessapp.sync

import android.content.Context
import com.example.chessapp.data.Friend
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import org.json.JSONObject

/**
 * Brings a received change that is new and addressed to this user into the app's state.
 * PRESENCE is applied by [SyncEngine] itself; GAME_INVITE, CHAT_MESSAGE and DELIVERY_ACK have no
 * state of their own here and stay in the journal.
 */
class ChangeApplier(context: Context) {
    fun apply(change: Change) {
        // Lazy, so types that use no payload never parse it.
        val p by lazy { JSONObject(change.payload) }
        val byMe = change.userId == ProfileStore.userId()
        when (change.type) {
            ChangeType.PROFILE_CHANGED -> {
                val name = p.getString("name")
                // Another user's new name only renames an existing friend; strangers aren't added.
                if (byMe) ProfileStore.setName(name)
                else if (FriendsStore.list().any { it.userId == change.userId }) FriendsStore.add(Friend(change.userId, name))
            }
            ChangeType.AVATAR_CHANGED -> if (byMe) ProfileStore.setAvatar(p.getString("avatar"))
            // The friend is added whoever wrote the change; a known userId just takes the new
            // name.
            ChangeType.FRIEND_ADDED -> FriendsStore.add(Friend(p.getString("userId"), p.getString("name")))
            else -> Unit
        }
    }
}
