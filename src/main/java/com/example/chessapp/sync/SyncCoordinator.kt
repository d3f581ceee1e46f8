/*
 * Connects the view model's sync channel to a SyncEngine. Raw incoming frames are parsed and
 * passed to engine.onFrame. The engine applies changes through ChangeApplier and sends outgoing
 * frames through viewModel.sendSyncFrame. A polling loop in the given scope calls startSession
 * once each time the connection becomes connected and authenticated.
 */
package com.example.chessapp.sync

import android.content.Context
import com.example.chessapp.data.DeviceIdentity
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.network.NetworkLog
import com.example.chessapp.settings.SyncSettings
import com.example.chessapp.viewmodel.GameViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SyncCoordinator(
    context: Context,
    private val viewModel: GameViewModel,
    private val scope: CoroutineScope
) {
    private val db = AppDatabase.get(context)
    private val settings = SyncSettings(context)
    private val applier = ChangeApplier(context)
    private val lamportClock = LamportClock(context)

    /**
     * The device id and user id are read once here, so the engine keeps the values it was given at
     * construction.
     */
    private val engine = SyncEngine(
        context,
        db,
        lamportClock,
        DeviceIdentity.deviceId(context),
        ProfileStore.userId(),
        { change -> applier.apply(change) },
        { frame -> viewModel.sendSyncFrame(frame.toJson()) }
    )

    /** Сессия уже открыта для текущего соединения? Сбрасывается при разрыве, чтобы
     *  следующее подключение заново вызвало startSession. */
    private var sessionStarted = false

    fun start() {
        viewModel.setOnSyncFrame { raw ->
            try {
                // A null parse result drops the frame without a log entry; a thrown exception is
                // logged and only that frame is lost.
                SyncFrame.fromJson(raw)?.let { engine.onFrame(it) }
            } catch (_: Exception) {
                NetworkLog.log("SYNC", "Повреждённый кадр синхронизации пропущен")
            }
        }

        // Раз в секунду проверяем состояние соединения.
        scope.launch {
            while (true) {
                // Both flags must be true; being connected without authentication counts as
                // offline.
                val online = viewModel.isConnected && viewModel.isAuthenticated
                if (online && !sessionStarted) {
                    // The flag is set before the call, so each offline-to-online transition starts
                    // exactly one session. A drop and reconnect shorter than one poll interval is
                    // never observed, so no new session opens for it.
                    sessionStarted = true
                    engine.startSession()
                } else if (!online && sessionStarted) {
                    // Соединение потеряно: при следующем подключении сессия откроется заново.
                    sessionStarted = false
                }
                // The loop has no exit of its own and runs until the scope is cancelled.
                delay(1000)
            }
        }
    }
}
