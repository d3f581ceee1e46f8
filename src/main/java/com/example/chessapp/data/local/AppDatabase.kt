/*
 * Keeps the sync journal in SQLite: each change with its signature fields, which peer devices hold
 * which changes, and when each user was last seen. insertChange deduplicates by changeId; a peer's
 * Hello drives changesMissingFor, and its Ack goes to markAcked so those changes aren't offered to
 * it again. readChange turns a row of SELECT_CHANGES into a Change and derives the delivery state
 * from whether any device has acknowledged it. The companion gives one shared instance per
 * process.
 */
package com.example.chessapp.data.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.chessapp.sync.Change
import com.example.chessapp.sync.ChangeType
import com.example.chessapp.sync.DeliveryState

/**
 * The change journal, the acknowledgements of peer devices and the presence of users.
 * The file name is a parameter so that a second device's database can be opened beside this one.
 */
class AppDatabase(context: Context, name: String) : SQLiteOpenHelper(context, name, null, 1) {

    /**
     * changeId is the primary key, so each change is stored once; acks is keyed on the device and
     * change pair, and presence holds one row per user.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE changes (changeId TEXT PRIMARY KEY, deviceId TEXT NOT NULL, userId TEXT NOT NULL, " +
                "timestamp INTEGER NOT NULL, type TEXT NOT NULL, version INTEGER NOT NULL, payload TEXT NOT NULL, " +
                "targetUserId TEXT, conversationId TEXT, integrity TEXT NOT NULL, authorKey TEXT NOT NULL, " +
                "signature TEXT NOT NULL, muteForForeign INTEGER NOT NULL)"
        )
        db.execSQL("CREATE TABLE acks (deviceId TEXT NOT NULL, changeId TEXT NOT NULL, PRIMARY KEY (deviceId, changeId))")
        db.execSQL("CREATE TABLE presence (userId TEXT PRIMARY KEY, seenAt INTEGER NOT NULL, source TEXT NOT NULL)")
    }

    /**
     * The helper is built with version 1 only, so there is nothing to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** Stores a change whose id is new and returns true; a duplicate changes nothing and returns false. */
    fun insertChange(change: Change, muteForForeign: Boolean): Boolean {
        val values = ContentValues().apply {
            put("changeId", change.changeId)
            put("deviceId", change.deviceId)
            put("userId", change.userId)
            put("timestamp", change.timestamp)
            put("type", change.type.name)
            put("version", change.version)
            put("payload", change.payload)
            put("targetUserId", change.targetUserId)
            put("conversationId", change.conversationId)
            put("integrity", change.integrity)
            put("authorKey", change.authorKey)
            put("signature", change.signature)
            // Stored as 0 or 1 for the filter in changesMissingFor.
            put("muteForForeign", if (muteForForeign) 1 else 0)
        }
        // CONFLICT_IGNORE makes an existing changeId a no-op, which insert reports as -1 instead
        // of a row id.
        return writableDatabase.insertWithOnConflict("changes", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L
    }

    fun allChangeIds(): Set<String> = strings("SELECT changeId FROM changes")

    /** The ids of the [n] newest changes by timestamp. */
    fun recentChangeIds(n: Int): Set<String> =
        strings("SELECT changeId FROM changes ORDER BY timestamp DESC LIMIT ?", n.toString())

    /** The smallest timestamp among [ids]; 0 when none of them is stored. */
    fun oldestTimestampOf(ids: Set<String>): Long =
        readableDatabase.rawQuery("SELECT changeId, timestamp FROM changes", null).use { c ->
            var oldest = Long.MAX_VALUE
            // The ids are matched in Kotlin over every row; with ids {a, b} stored at 50 and 30,
            // the result is 30.
            while (c.moveToNext()) if (c.getString(0) in ids) oldest = minOf(oldest, c.getLong(1))
            // When nothing matches, MAX_VALUE remains and becomes 0, which changesMissingFor reads
            // as no lower bound.
            if (oldest == Long.MAX_VALUE) 0L else oldest
        }

    /**
     * What to send the peer device [deviceId] of user [userId], oldest first: changes it doesn't
     * list in [knownIds], didn't write and hasn't acknowledged; when [oldestKnownAt] > 0 the peer
     * listed only its newest ids, so older changes are left out (0 leaves none out). A muted change
     * goes only to the device of its author or its target.
     */
    fun changesMissingFor(deviceId: String, userId: String, knownIds: Set<String>, oldestKnownAt: Long): List<Change> =
        readableDatabase.rawQuery(
            "$SELECT_CHANGES WHERE c.deviceId != ? " +
                "AND NOT EXISTS (SELECT 1 FROM acks a WHERE a.deviceId = ? AND a.changeId = c.changeId) " +
                "AND c.timestamp >= ? " +
                "AND (c.muteForForeign = 0 OR c.userId = ? OR c.targetUserId = ?) ORDER BY c.timestamp",
            arrayOf(deviceId, deviceId, oldestKnownAt.toString(), userId, userId)
        ).use { c ->
            buildList { while (c.moveToNext()) readChange(c).takeIf { it.changeId !in knownIds }?.let(::add) }
        }

    /** Records that the device [deviceId] holds [changeIds]. */
    fun markAcked(deviceId: String, changeIds: List<String>) {
        val db = writableDatabase
        // The whole batch is one transaction, so it commits once and either every row is written
        // or none.
        db.beginTransaction()
        try {
            for (id in changeIds) {
                // A pair that is already recorded is ignored, so acknowledging twice changes
                // nothing.
                db.insertWithOnConflict("acks", null, ContentValues().apply {
                    put("deviceId", deviceId)
                    put("changeId", id)
                }, SQLiteDatabase.CONFLICT_IGNORE)
            }
            // Without this mark, endTransaction rolls everything back.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun updatePresence(userId: String, seenAt: Long, source: String) {
        // REPLACE keeps one row per user: the latest call wins, even if its seenAt is older.
        writableDatabase.insertWithOnConflict("presence", null, ContentValues().apply {
            put("userId", userId)
            put("seenAt", seenAt)
            put("source", source)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** When [userId] was last seen; null for a user never seen. */
    fun lastSeen(userId: String): Long? =
        readableDatabase.rawQuery("SELECT seenAt FROM presence WHERE userId = ?", arrayOf(userId)).use { c ->
            if (c.moveToFirst()) c.getLong(0) else null
        }

    /**
     * Collects the first column of every row; duplicates collapse in the set.
     */
    private fun strings(sql: String, vararg args: String): Set<String> =
        readableDatabase.rawQuery(sql, args).use { c -> buildSet { while (c.moveToNext()) add(c.getString(0)) } }

    /**
     * Column indexes follow SELECT_CHANGES, where column 12 (any device acked) becomes DELIVERED;
     * an unknown type name makes ChangeType.valueOf throw.
     */
    private fun readChange(c: Cursor) = Change(
        changeId = c.getString(0),
        deviceId = c.getString(1),
        userId = c.getString(2),
        timestamp = c.getLong(3),
        type = ChangeType.valueOf(c.getString(4)),
        version = c.getLong(5),
        payload = c.getString(6),
        targetUserId = c.getString(7),
        conversationId = c.getString(8),
        integrity = c.getString(9),
        authorKey = c.getString(10),
        signature = c.getString(11),
        deliveryState = if (c.getInt(12) == 1) DeliveryState.DELIVERED else DeliveryState.PENDING
    )

    companion object {
        // The last column is computed rather than stored: it is 1 when some device has
        // acknowledged the change.
        private const val SELECT_CHANGES =
            "SELECT c.changeId, c.deviceId, c.userId, c.timestamp, c.type, c.version, c.payload, c.targetUserId, " +
                "c.conversationId, c.integrity, c.authorKey, c.signature, " +
                "EXISTS (SELECT 1 FROM acks a WHERE a.changeId = c.changeId) FROM changes c"

        // Volatile, so the unlocked first read in get sees an instance that another thread has
        // set.
        @Volatile private var instance: AppDatabase? = null

        /** The app's one database. */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            // Checked again under the lock so two first callers make only one helper; the
            // application context keeps no activity alive.
            instance ?: AppDatabase(context.applicationContext, "chess.db").also { instance = it }
        }
    }
}
