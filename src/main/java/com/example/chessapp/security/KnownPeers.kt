/*
 * Pins one public key per userId the first time it is seen; later keys must match it, and forget
 * clears the pin so the next key seen is kept.
 */
package com.example.chessapp.security

import android.content.Context

/** The trusted public keys of users, by userId, in the app's private preferences. */
class KnownPeers(context: Context) {
    private val prefs = context.getSharedPreferences("known_peers", Context.MODE_PRIVATE)

    /** True when [key] is the one kept for [userId]; the first key seen for a user is kept. */
    fun trust(userId: String, key: String): Boolean =
        (prefs.getString(userId, null) ?: key.also { prefs.edit().putString(userId, it).apply() }) == key

    fun forget(userId: String) = prefs.edit().remove(userId).apply()
}
