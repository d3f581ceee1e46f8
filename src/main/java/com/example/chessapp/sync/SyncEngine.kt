package com.example.chessapp.sync

import android.content.Context
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.network.NetworkLog
import com.example.chessapp.security.DeviceKeys
import com.example.chessapp.security.KnownPeers
import org.json.JSONObject

/**
 * Движок синхронизации одной пары устройств.
 *
 *  1. При начале сессии устройство отправляет пиру [SyncFrame.Hello] со списком известных
 *     ему ID событий (при большой истории — только последние 5000).
 *
 *  2. Получив Hello, устройство само вычисляет, чего не хватает пиру, и отправляет это
 *     пачками в [SyncFrame.Delta].
 *
 *  3. Получатель проверяет целостность и подпись каждого события, сохраняет его в БД, применяет
 *     адресованные ему события и подтверждает приём через [SyncFrame.Ack].
 */
class SyncEngine(
    private val context: Context,
    private val db: AppDatabase,
    private val clock: LamportClock,
    private val selfDeviceId: String,
    private val selfUserId: String,
    private val onApply: (Change) -> Unit,
    private val sendFrame: (SyncFrame) -> Unit,
) {
    private var peerDeviceId: String? = null
    private var peerKnownIds: Set<String> = emptySet()
    private var pendingQueue: List<Change> = emptyList()

    /** Доверенные устройства. За нашим userId закреплён ключ этого устройства. */
    private val knownPeers = KnownPeers(context).apply { trust(selfUserId, DeviceKeys.publicKeyBase64(context)) }

    /** Максимальное число событий в одной пачке. */
    private val batchSize = 25
    /** Предел суммарного размера пачки в символах. */
    private val MAX_BATCH_CHARS = 60_000
    /** Оценка накладных расходов на одно событие сверх payload, в символах. */
    private val CHANGE_OVERHEAD_CHARS = 300

    /** Допуск на расхождение часов, мс. */
    private val CLOCK_SKEW_MS = 5 * 60 * 1000L

    /** Не принимаем отметки присутствия старше часа. */
    private val MAX_PRESENCE_AGE_MS = 60 * 60 * 1000L

    /** Начать сессию — отправить пиру список известных нам событий. */
    fun startSession() {
        // При большой истории — только последние 5000 событий.
        val allIds = db.allChangeIds()
        if (allIds.size > 5000) {
            val recent = db.recentChangeIds(5000)
            // oldestKnownAt is the oldest timestamp among the sent IDs. It is 0 when the full list
            // is sent.
            sendFrame(SyncFrame.Hello(selfDeviceId, selfUserId, recent, db.oldestTimestampOf(recent)))
        } else {
            // Иначе — полный список.
            sendFrame(SyncFrame.Hello(selfDeviceId, selfUserId, allIds, 0L))
        }
    }

    /** Обработать пришедший кадр. */
    fun onFrame(frame: SyncFrame) {
        when (frame) {
            is SyncFrame.Hello -> handleHello(frame)
            is SyncFrame.Delta -> handleDelta(frame)
            is SyncFrame.Ack -> handleAck(frame)
        }
    }

    private fun handleHello(hello: SyncFrame.Hello) {
        // Set on every Hello. handleAck compares against this value, and recordLocal sends only
        // once it is non-null.
        peerDeviceId = hello.deviceId
        peerKnownIds = hello.knownChangeIds

        // Обновляем присутствие пира и записываем об этом локальное событие.
        db.updatePresence(hello.userId, System.currentTimeMillis(), "local")
        recordLocal(
            ChangeType.PRESENCE,
            JSONObject()
                .put("userId", hello.userId)
                .put("seenAt", System.currentTimeMillis())
                .toString(),
            clock.next(),
        )

        // Собираем события, которых у пира нет, и начинаем отправку.
        pendingQueue = db.changesMissingFor(
            deviceId = hello.deviceId,
            userId = hello.userId,
            knownIds = hello.knownChangeIds,
            oldestKnownAt = hello.oldestKnownAt
        )
        sendNextBatch()
    }

    private fun sendNextBatch() {
        // An empty queue sends nothing, and no further Delta follows until the next Hello.
        if (pendingQueue.isEmpty()) return

        val chunk = mutableListOf<Change>()
        var chars = 0
        for (c in pendingQueue) {
            // With a 1,000-char payload each change costs 1,300, so the char limit would allow 46
            // per batch, but batchSize caps it at 25 first.
            val cost = c.payload.length + CHANGE_OVERHEAD_CHARS
            // The non-empty check lets a single change larger than MAX_BATCH_CHARS still go out
            // alone, so the queue always advances. A 70,000-char payload costs 70,300 and is sent
            // as a one-item batch.
            if (chunk.isNotEmpty() && chars + cost > MAX_BATCH_CHARS) break
            chunk.add(c)
            chars += cost
            if (chunk.size >= batchSize) break
        }
        // Drops exactly the items placed in the chunk, so remaining counts only what is still
        // unsent.
        pendingQueue = pendingQueue.drop(chunk.size)
        sendFrame(SyncFrame.Delta(chunk, remaining = pendingQueue.size))
    }

    private fun handleDelta(delta: SyncFrame.Delta) {
        val applied = mutableListOf<String>()
        for (change in delta.changes) {
            // События с нарушенной целостностью пропускаем.
            if (!change.integrityValid()) continue
            // Принимаем только события с верной подписью ключом, закреплённым за их автором.
            if (!change.signatureValid() || !knownPeers.trust(change.userId, change.authorKey)) continue

            // Событие адресовано нам, если у него нет получателя или получатель — мы.
            val isForMe = change.targetUserId == null || change.targetUserId == selfUserId

            // Подтверждаем каждое принятое событие, даже дубликат, чтобы пир двигался дальше.
            clock.observe(change.version)
            val inserted = db.insertChange(change, muteForForeign = isForMe)
            applied.add(change.changeId)
            // Применяем к состоянию только новые события, адресованные нам; остальные лишь сохраняем.
            if (inserted && isForMe) {
                if (change.type == ChangeType.PRESENCE) applyPresence(change)
                onApply(change)
            }
        }
        if (applied.isNotEmpty()) sendFrame(SyncFrame.Ack(selfDeviceId, applied))
    }

    private fun handleAck(ack: SyncFrame.Ack) {
        // Принимаем подтверждения только от текущего пира.
        if (ack.deviceId != peerDeviceId) {
            NetworkLog.log("SYNC", "Подтверждение от постороннего устройства отклонено")
            return
        }
        // Ограничиваем число подтверждений в одном кадре.
        if (ack.changeIds.size > 500) {
            NetworkLog.log("SYNC", "Слишком много подтверждений в одном кадре, отклонено")
            return
        }
        // Помечаем события подтверждёнными пиром и отправляем следующую пачку.
        db.markAcked(ack.deviceId, ack.changeIds)
        // The next batch goes out only after an Ack, so at most one queued Delta is in flight per
        // peer.
        sendNextBatch()
    }

    /** Применить событие о присутствии, полученное от пира.
     *  Отклоняет отметки из будущего, слишком старые отметки и сведения о себе;
     *  более свежую известную отметку не перезаписывает. */
    private fun applyPresence(change: Change) {
        try {
            val p = JSONObject(change.payload)
            // A missing field falls back to the change's own author or timestamp.
            val uid = p.optString("userId", change.userId)
            val seenAt = p.optLong("seenAt", change.timestamp)

            if (uid == selfUserId) return

            val now = System.currentTimeMillis()
            // Allows 5 minutes of skew. With now = 1,000,000, a seenAt up to 1,300,000 is
            // accepted.
            if (seenAt > now + CLOCK_SKEW_MS) {
                NetworkLog.log("SYNC", "Отметка присутствия из будущего отклонена")
                return
            }
            // Anything older than 3,600,000 ms is dropped without logging.
            if (now - seenAt > MAX_PRESENCE_AGE_MS) return
            val current = db.lastSeen(uid) ?: 0L
            // Presence only moves forward. An equal value is ignored, and an unknown user counts
            // as 0.
            if (seenAt > current) db.updatePresence(uid, seenAt, "local")
        } catch (e: Exception) {
            // A malformed payload is only logged, and the rest of the Delta is still processed.
            NetworkLog.log("SYNC", "Не удалось разобрать сведения о присутствии: ${e.message}")
        }
    }

    /** Сколько событий из очереди этой пары ещё не ушли. */
    fun remainingCount(): Int = pendingQueue.size

    /** Записать локальное событие и сразу отправить (если пир подключён). */
    fun recordLocal(
        type: ChangeType,
        payload: String,
        version: Long,
        targetUserId: String? = null,
        conversationId: String? = null,
    ): Change {
        val change = Change.create(
            deviceId = selfDeviceId,
            userId = selfUserId,
            type = type,
            payload = payload,
            version = version,
            targetUserId = targetUserId,
            conversationId = conversationId,
            signer = { DeviceKeys.sign(context, it) },
        )
        db.insertChange(change, muteForForeign = true)
        if (peerDeviceId != null) sendFrame(SyncFrame.Delta(listOf(change), 0))
        return change
    }
}
