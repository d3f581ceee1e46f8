/*
 * Exercises AppDatabase: which stored changes changesMissingFor offers a peer device and user,
 * that re-inserting an existing id keeps the first copy, and that a change's signature stops
 * verifying once its payload or author key is altered. change() builds CHAT_MESSAGE changes that
 * vary only in id, timestamp, author and target.
 */
package com.example.chessapp.data.local

import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.security.DeviceKeys
import com.example.chessapp.sync.Change
import com.example.chessapp.sync.ChangeType
import com.example.chessapp.sync.DeliveryState
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val db = AppDatabase(ApplicationProvider.getApplicationContext(), "test.db")

    private fun change(id: String, timestamp: Long, deviceId: String = "me-device", userId: String = "me", target: String? = null) =
        Change(id, deviceId, userId, timestamp, ChangeType.CHAT_MESSAGE, 1, "p", target)

    private fun ids(changes: List<Change>) = changes.map { it.changeId }

    @Test fun changesMissingForAPeerFollowItsHelloAndAcks() {
        db.insertChange(change("old", 50), false)
        db.insertChange(change("sent", 100), false)
        db.insertChange(change("known", 110), false)
        db.insertChange(change("peers", 120, deviceId = "bob-device", userId = "bob"), false)
        db.insertChange(change("acked", 130), false)
        // Changes inserted with true reach only a user who wrote them or is their target.
        db.insertChange(change("mutedByBob", 140, deviceId = "bob-device2", userId = "bob"), true)
        db.insertChange(change("mutedForBob", 150, target = "bob"), true)
        db.insertChange(change("mutedForCarol", 160, target = "carol"), true)
        db.markAcked("bob-device", listOf("acked"))

        // For bob-device this drops known, which its set names, peers, which that device wrote,
        // acked, which it acknowledged, and mutedForCarol; the rest keep timestamp order.
        assertEquals(
            listOf("old", "sent", "mutedByBob", "mutedForBob"),
            ids(db.changesMissingFor("bob-device", "bob", setOf("known"), 0))
        )
        // Raising the last argument to 100 drops old, at 50, but keeps sent, at exactly 100.
        assertEquals(listOf("sent", "mutedByBob", "mutedForBob"), ids(db.changesMissingFor("bob-device", "bob", setOf("known"), 100)))
        val forDan = db.changesMissingFor("dan-device", "dan", emptySet(), 0)
        assertEquals(listOf("old", "sent", "known", "peers", "acked"), ids(forDan))
        // acked reads DELIVERED even for dan, because bob-device's ack marked it.
        assertEquals(listOf("acked"), ids(forDan.filter { it.deliveryState == DeliveryState.DELIVERED }))
    }

    @Test fun aDuplicateInsertChangesNothing() {
        assertTrue(db.insertChange(change("c", 1), false))
        assertFalse(db.insertChange(change("c", 2).copy(payload = "other"), true))
        // single() also shows the duplicate's true flag was not taken, since a flagged change by
        // me with no target would be hidden from x.
        assertEquals("p", db.changesMissingFor("x", "x", emptySet(), 0).single().payload)
    }

    @Test fun signatureIsVerifiedOverTheChangesFields() {
        val signed = Change.create("me-device", "me", ChangeType.PROFILE_CHANGED, """{"name":"A"}""", 1) {
            DeviceKeys.sign(ApplicationProvider.getApplicationContext(), it)
        }
        assertTrue(signed.signatureValid())
        assertFalse(signed.copy(payload = """{"name":"B"}""").signatureValid())
        assertFalse(signed.copy(authorKey = "bm90IGEga2V5").signatureValid())
    }
}
