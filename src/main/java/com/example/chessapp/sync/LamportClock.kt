/*
 * Hands out increasing versions: next adds one to the stored counter, and observe raises it to a
 * larger version it has seen. For example, counter 5, then observe 9, then next gives 10.
 */
package com.example.chessapp.sync

import android.content.Context

/** The device's Lamport counter, kept across restarts. */
class LamportClock(context: Context) {
    private val prefs = context.getSharedPreferences("lamport_clock", Context.MODE_PRIVATE)

    @Synchronized
    fun next(): Long = (prefs.getLong(KEY, 0L) + 1).also { prefs.edit().putLong(KEY, it).apply() }

    @Synchronized
    fun observe(version: Long) {
        if (version > prefs.getLong(KEY, 0L)) prefs.edit().putLong(KEY, version).apply()
    }

    private companion object {
        const val KEY = "counter"
    }
}
