/*
 * Holds the game server's host and port in private preferences, defaulting to localhost and 7777;
 * every read goes to preferences, so a new value applies on the next connect.
 */
package com.example.chessapp.settings

import android.content.Context

/** Sync settings: the address of the game server that GameViewModel connects to. */
class SyncSettings(context: Context) {
    private val prefs = context.getSharedPreferences("sync_settings", Context.MODE_PRIVATE)

    var host: String
        get() = prefs.getString("host", null) ?: "localhost"
        set(value) = prefs.edit().putString("host", value).apply()

    var port: Int
        get() = prefs.getInt("port", 7777)
        set(value) = prefs.edit().putInt("port", value).apply()
}
