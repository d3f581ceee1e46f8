/*
 * Starts MainActivity under Robolectric against Relay, which runs as a separate JDK process, with
 * a socket client playing a second device. A daemon thread queues every line the client receives,
 * and next() takes them while advancing the main looper, so the app's work runs between reads. The
 * test checks that the app sends a Hello and answers the peer's Hello with a delta. It then checks
 * that after a malformed frame the app still acks and applies a FRIEND_ADDED change.
 */
package com.example.chessapp.sync

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.MainActivity
import com.example.chessapp.data.DeviceIdentity
import com.example.chessapp.data.Friend
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.security.DeviceKeys
import com.example.chessapp.settings.SyncSettings
import java.io.File
import java.io.PrintWriter
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app, started as MainActivity, syncing with a second client through the game-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SyncRelayTest {
    private val lines = LinkedBlockingQueue<String>()

    /** The next line from the stand-in, letting the app's main thread run meanwhile. */
    private fun next(): JSONObject {
        // Up to 150 rounds: wait 100 ms for a line, else run 500 ms of main-looper time; about 15
        // seconds of waiting in all.
        repeat(150) {
            lines.poll(100, TimeUnit.MILLISECONDS)?.let { return JSONObject(it) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        throw AssertionError("nothing came from the stand-in")
    }

    private inline fun <reified T : SyncFrame> nextFrame(): T {
        // Other frame types are skipped; the loop ends through next(), which throws once lines
        // stop coming.
        while (true) (SyncFrame.fromJson(next().getJSONObject("frame").toString()) as? T)?.let { return it }
    }

    @Test fun appSyncsWithASecondClientThroughTheStandIn() {
        // Binding port 0 and closing the socket yields a free port.
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val relay = ProcessBuilder(java, "stubs/Relay.java", "$port").redirectErrorStream(true).start()
        try {
            // Waits for the relay's listening line, so the client does not connect before it
            // accepts.
            relay.inputStream.bufferedReader().readLine()
            val context = ApplicationProvider.getApplicationContext<Context>()
            SyncSettings(context).port = port
            val client = Socket("localhost", port)
            thread(isDaemon = true) { client.getInputStream().bufferedReader().forEachLine(lines::put) }
            val out = PrintWriter(client.getOutputStream(), true)
            out.println("""{"type":"auth","userId":"peer-user","deviceId":"peer-device"}""")
            // The relay forwards sync lines only among authenticated connections.
            assertEquals("auth_ok", next().getString("type"))

            Robolectric.buildActivity(MainActivity::class.java).setup()
            val hello = nextFrame<SyncFrame.Hello>()
            assertEquals(ProfileStore.userId(), hello.userId)
            assertEquals(DeviceIdentity.deviceId(context), hello.deviceId)

            fun send(frame: Any) = out.println(JSONObject().put("type", "sync").put("frame", frame))
            // An empty known set and 0 ask for everything; the reply must hold a validly signed
            // PRESENCE about peer-user.
            send(SyncFrame.Hello("peer-device", "peer-user", emptySet(), 0).toJson())
            val delta = nextFrame<SyncFrame.Delta>()
            assertTrue(delta.changes.any { it.type == ChangeType.PRESENCE && JSONObject(it.payload).getString("userId") == "peer-user" && it.signatureValid() })

            // The frame is a bare string, not an object.
            send("not json")
            val friendAdded = Change.create(
                deviceId = "peer-device", userId = "peer-user", type = ChangeType.FRIEND_ADDED,
                payload = """{"userId":"anna","name":"Anna"}""", version = 1
            ) { DeviceKeys.sign(context, it) }
            send(SyncFrame.Delta(listOf(friendAdded), 0).toJson())
            assertEquals(listOf(friendAdded.changeId), nextFrame<SyncFrame.Ack>().changeIds)
            assertEquals(listOf(Friend("anna", "Anna")), FriendsStore.list())
            client.close()
        } finally {
            relay.destroy()
        }
    }
}
