/*
 * Writes network messages to the Android log at info level under the given tag.
 */
package com.example.chessapp.network

import android.util.Log

object NetworkLog {
    fun log(tag: String, message: String) {
        Log.i(tag, message)
    }
}
