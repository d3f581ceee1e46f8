package com.example.chessapp.security

import android.content.Context

/** The trusted public keys of other users, by userId, in the app's private preferences. */
class KnownPeers(context: Context) {
    private val prefs = context.getSharedPreferences("known_peers", Context.MODE_PRIVATE)

    fun forget(userId: String) = prefs.edit().remove(userId).apply()
}
