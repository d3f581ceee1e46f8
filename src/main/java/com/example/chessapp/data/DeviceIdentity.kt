/*
 * Gives this install a random UUID on the first request and the same one after that, kept in its
 * own private preferences file.
 */
package com.example.chessapp.data

import android.content.Context
import java.util.UUID

object DeviceIdentity {
    /** A random id made on the first call and kept. */
    @Synchronized
    fun deviceId(context: Context): String {
        val prefs = context.getSharedPreferences("device_identity", Context.MODE_PRIVATE)
        return prefs.getString("deviceId", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("deviceId", it).apply() }
    }
}
