/*
 * Runs two SyncEngine instances in one process, each with its own AppDatabase, LamportClock and
 * ids, by handing the frames one sends straight to the other's onFrame. change() computes a
 * change's integrity and signs it through DeviceKeys, so it passes a receiver's checks unless a
 * test alters it afterwards. The tests cover batching and acks, which received changes are stored,
 * acked and applied, and how PRESENCE updates lastSeen.
 */
package com.example.chessapp.sync

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.security.DeviceKeys
import java.security.KeyPairGenerator
import java.security.Signature
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Two devices, each with its own database and engine, frames handed across directly. */
@RunWith(RobolectricTestRunner::class)
class SyncEngineTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private inner class Device(val name: String) {
        val db = AppDatabase(context, "$name.db")
        val sent = mutableListOf<SyncFrame>()
        val applied = mutableListOf<Change>()
        // The engine's last two arguments take applied changes and outgoing frames; here they are
        // only recorded.
        val engine = SyncEngine(context, db, LamportClock(context), "$name-device", "$name-user", { applied += it }, { sent += it })

        /** Hands this device's frames to [peer] and returns them. */
        fun deliverTo(peer: Device): List<SyncFrame> = sent.toList().also { sent.clear(); it.forEach(peer.engine::onFrame) }
    }

    private fun change(author: Device, timestamp: Long, payload: String, type: ChangeType = ChangeType.CHAT_MESSAGE, target: String? = null) =
        Change("${author.name}-$timestamp", "${author.name}-device", "${author.name}-user", timestamp, type, 1, payload, target)
            .let { it.copy(integrity = it.computeIntegrity()) }
            .let { c -> DeviceKeys.sign(context, c.integrity).let { (key, signature) -> c.copy(authorKey = key, signature = signature) } }

    @Test fun batchesAreBoundedAndEachWaitsForTheRightAck() {
        val a = Device("a")
        val b = Device("b")
        for (t in 1L..30L) a.db.insertChange(change(a, t, "m$t"), false)
        for (t in 31L..33L) a.db.insertChange(change(a, t, "x".repeat(20_000)), false)
        a.db.insertChange(change(a, 34, "x".repeat(70_000)), false)
        a.db.insertChange(change(a, 35, "last"), false)

        b.engine.startSession()
        b.deliverTo(a)
        // The PRESENCE that b's Hello caused goes out alone, then the first batch.
        val first = a.sent.filterIsInstance<SyncFrame.Delta>().last()
        // Of 35 stored changes the first batch carries 25, leaving 10.
        assertEquals(25, first.changes.size)
        assertEquals(10, first.remaining)
        a.engine.onFrame(SyncFrame.Ack("c-device", first.changes.map { it.changeId }))
        a.engine.onFrame(SyncFrame.Ack("b-device", List(501) { "id$it" }))
        // Neither an ack from another device nor b's ack naming none of the batch releases the
        // next batch, so a has sent just two frames.
        assertEquals(2, a.sent.size)

        val sizes = mutableListOf<Int>()
        while (a.sent.isNotEmpty()) {
            a.deliverTo(b).filterIsInstance<SyncFrame.Delta>().forEach { sizes += it.changes.size }
            b.deliverTo(a)
        }
        // 5 small and two of 20,000 fit 60,000 characters; a 70,000 one goes alone.
        assertEquals(listOf(1, 25, 7, 1, 1, 1), sizes)
        assertEquals(a.db.allChangeIds(), b.db.allChangeIds())
    }

    @Test fun receivedChangesAreCheckedAckedAndAppliedOnce() {
        val a = Device("a")
        val b = Device("b")
        val good = change(a, 1, "{}", ChangeType.FRIEND_ADDED)
        val forOther = change(a, 2, "{}", ChangeType.GAME_INVITE, target = "c-user")
        val broken = change(a, 3, "{}").copy(payload = "edited")
        val unsigned = change(a, 4, "{}").copy(signature = "")
        // Claims to be from a-user and b-user, signed with a key that neither of them holds.
        val otherKey = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val forged = listOf(a, b).mapIndexed { i, author ->
            val c = change(author, 5L + i, """{"name":"Eve"}""", ChangeType.PROFILE_CHANGED)
            val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(otherKey.private); update(c.integrity.toByteArray()) }.sign()
            // The signature verifies under the key put into authorKey, yet b rejects both.
            c.copy(authorKey = Base64.encodeToString(otherKey.public.encoded, Base64.NO_WRAP), signature = Base64.encodeToString(sig, Base64.NO_WRAP))
        }
        repeat(2) { b.engine.onFrame(SyncFrame.Delta(listOf(good, forOther, broken, unsigned) + forged, 0)) }

        // Both deliveries are acked with just the two changes that pass the checks; broken,
        // unsigned and forged ones are neither acked nor stored.
        assertEquals(List(2) { SyncFrame.Ack("b-device", listOf(good.changeId, forOther.changeId)) }, b.sent)
        // forOther, aimed at c-user, is stored but not applied, and good is applied once though it
        // arrived twice.
        assertEquals(listOf(good), b.applied)
        assertEquals(setOf(good.changeId, forOther.changeId), b.db.allChangeIds())
    }

    @Test fun presenceOnlyMovesForwardWithinAnHourAndNotAheadOrAboutOneself() {
        val a = Device("a")
        val b = Device("b")
        val now = System.currentTimeMillis()
        // Each call delivers a PRESENCE change from a saying when userId was seen; t only keeps
        // the change ids distinct.
        fun seen(userId: String, seenAt: Long, t: Long) = b.engine.onFrame(SyncFrame.Delta(listOf(
            change(a, t, JSONObject().put("userId", userId).put("seenAt", seenAt).toString(), ChangeType.PRESENCE)), 0))

        seen("c-user", now - 600_000, 1)
        // A report 20 minutes old after a 10-minute one leaves lastSeen unchanged.
        seen("c-user", now - 1_200_000, 2)
        assertEquals(now - 600_000, b.db.lastSeen("c-user"))
        // A report 10 minutes ahead of now is ignored.
        seen("c-user", now + 600_000, 3)
        assertEquals(now - 600_000, b.db.lastSeen("c-user"))
        seen("d-user", now - 7_200_000, 4)
        seen("b-user", now, 5)
        // Reports two hours old, or about b-user, the receiving device's own user, store nothing.
        assertNull(b.db.lastSeen("d-user"))
        assertNull(b.db.lastSeen("b-user"))
    }
}
