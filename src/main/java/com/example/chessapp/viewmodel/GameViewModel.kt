/*
 * Keeps a line-based JSON socket to the game server for as long as the view model lives. A loop on
 * the IO dispatcher connects, authenticates, reads until the connection ends, waits three seconds
 * and tries again. Incoming sync frames go to the handler set by setOnSyncFrame, and outgoing ones
 * queue on a single sender thread.
 */
package com.example.chessapp.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.chessapp.data.DeviceIdentity
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.network.NetworkLog
import com.example.chessapp.settings.SyncSettings
import java.io.BufferedWriter
import java.io.IOException
import java.net.Socket
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * The connection to the game server at [SyncSettings]' address: TCP, one JSON object a line.
 * It authenticates with this user's and device's ids, carries sync frames both ways and connects
 * again a few seconds after the connection drops.
 */
class GameViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Set on connect and cleared when the connection ends; sendSyncFrame drops frames while it is
     * false.
     */
    @Volatile var isConnected = false
        private set
    /**
     * Set by the server's auth_ok reply and cleared together with isConnected.
     */
    @Volatile var isAuthenticated = false
        private set

    @Volatile private var socket: Socket? = null
    @Volatile private var writer: BufferedWriter? = null
    /**
     * Frames that arrive before a handler is set go to this no-op and are lost.
     */
    @Volatile private var onSyncFrame: (String) -> Unit = {}
    /** One thread, so that lines go out in the order they were sent. */
    private val sender = Executors.newSingleThreadExecutor()

    init {
        viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                // Blocks until the connection closes or fails, so at most one connection is open
                // at a time.
                connectAndRead()
                delay(RECONNECT_DELAY_MS)
            }
        }
    }

    fun setOnSyncFrame(handler: (String) -> Unit) {
        onSyncFrame = handler
    }

    /** Sends [frame] without blocking the caller; dropped while not connected. */
    fun sendSyncFrame(frame: JSONObject) {
        if (!isConnected) return
        // Wrapped as type sync with the frame inside, the same shape onLine unwraps.
        sender.execute { send(JSONObject().put("type", "sync").put("frame", frame)) }
    }

    private fun connectAndRead() {
        val settings = SyncSettings(getApplication())
        try {
            Socket(settings.host, settings.port).use { s ->
                socket = s
                writer = s.getOutputStream().bufferedWriter()
                // Set true before auth is sent, so frames may go out before auth_ok arrives.
                isConnected = true
                send(JSONObject().put("type", "auth").put("userId", ProfileStore.userId())
                    .put("deviceId", DeviceIdentity.deviceId(getApplication())))
                // Reads until the server closes the stream or onCleared closes the socket.
                s.getInputStream().bufferedReader().forEachLine(::onLine)
            }
        } catch (e: IOException) {
            NetworkLog.log("NET", "Game server connection: ${e.message}")
        } finally {
            // Reset on every exit, so send finds no writer and drops anything still queued.
            isConnected = false
            isAuthenticated = false
            writer = null
        }
    }

    private fun onLine(line: String) {
        // A line that is not JSON is skipped.
        val msg = try { JSONObject(line) } catch (e: JSONException) { return }
        when (msg.optString("type")) {
            "auth_ok" -> isAuthenticated = true
            "sync" -> msg.opt("frame")?.let { onSyncFrame(it.toString()) }
        }
    }

    private fun send(msg: JSONObject) {
        val w = writer ?: return
        try {
            // Locks the writer so the auth line and frames from the sender thread never
            // interleave.
            synchronized(w) {
                w.write(msg.toString())
                w.newLine()
                w.flush()
            }
        } catch (e: IOException) {
            NetworkLog.log("NET", "Send failed: ${e.message}")
        }
    }

    override fun onCleared() {
        // Closing the socket ends the blocking read; the scope's cancellation then stops the loop.
        socket?.close()
        sender.shutdown()
    }

    private companion object {
        const val RECONNECT_DELAY_MS = 3000L
    }
}
