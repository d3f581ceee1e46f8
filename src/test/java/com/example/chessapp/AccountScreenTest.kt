/*
 * Runs the real launcher activity under Robolectric and checks the Account screen against the
 * stores: the default profile, name editing and level choice, image picking with scaling and
 * reset, fingerprint copying, and forgetting friends' keys only after confirmation.
 */
package com.example.chessapp

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.data.Friend
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.security.DeviceKeys
import com.example.chessapp.ui.components.decodeChatImage
import java.io.ByteArrayOutputStream
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics make bitmaps, scaling and drawn pixels real, which the image test measures.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Starts the app as the launcher does. */
    private fun launch(): ActivityScenario<MainActivity> {
        // Resolving through the launcher intent also checks that exactly one activity is the
        // launcher entry; single() fails otherwise.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val entry = context.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
        return ActivityScenario.launch(Intent().setClassName(entry.packageName, entry.name))
    }

    @Test fun launcherStartsTheAccountScreen() {
        launch()
        rule.onNodeWithText("Account").assertIsDisplayed()
        // The defaults from ProfileStore.get, name Player and rating 1200, appear in one node.
        rule.onNode(hasText("Player") and hasText("ELO 1200")).assertIsDisplayed()
    }

    @Test fun nameIsEditedAndLevelChosenOnce() {
        launch()
        val field = rule.onNode(hasSetTextAction())
        field.performTextReplacement("Magnus")
        rule.onNodeWithText("✓").performClick()
        assertEquals("Magnus", ProfileStore.get().name)
        // 21 characters are refused, so the field keeps the saved name.
        field.performTextReplacement("a".repeat(21))
        field.assert(hasText("Magnus"))
        // Blank input disables confirming.
        field.performTextReplacement("   ")
        rule.onNodeWithText("✓").assertIsNotEnabled()

        rule.onNodeWithText("Choose your level").performScrollTo().performClick()
        rule.onNodeWithText("Pro").performClick()
        // Pro sets a starting rating of 1800, and once a level is chosen the chooser is hidden.
        assertEquals(1800, ProfileStore.get().elo)
        rule.onNodeWithText("ELO 1800").assertExists()
        rule.onNodeWithText("Choose your level").assertDoesNotExist()
    }

    @Test fun pickedImagesAreKeptShownAndReset() {
        // Captures the activity so results can be fed to it and its window drawn.
        val activity = launch().let { s -> lateinit var a: Activity; s.onActivity { a = it }; a }
        fun pick(node: SemanticsNodeInteraction, name: String, width: Int) {
            val png = ByteArrayOutputStream().also {
                Bitmap.createBitmap(width, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                    .compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            val uri = Uri.parse("content://test/$name.png")
            // The shadow resolver serves these PNG bytes for the Uri, so the picker reads a known
            // red image.
            shadowOf(context.contentResolver).registerInputStream(uri, png.toByteArray().inputStream())
            node.performClick()
            val started = shadowOf(activity).nextStartedActivityForResult
            // Answers the picker that the click started with the Uri, as a gallery would.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // The avatar is the clickable node inside another clickable node.
        val avatar = rule.onNode(hasClickAction() and hasAnyAncestor(hasClickAction()))
        pick(avatar, "avatar", 600)
        val reset = hasText("Reset avatar and background")
        // Storing finishes asynchronously, so the test waits until the reset button appears.
        rule.waitUntil(5000) { rule.onAllNodes(reset).fetchSemanticsNodes().isNotEmpty() }
        // A 600 px wide image is stored 256 px wide.
        assertEquals(256, decodeChatImage(ProfileStore.get().avatarBase64!!)!!.width)
        val view = activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val center = avatar.fetchSemanticsNode().boundsInWindow.center
        val shown = screen.getPixel(center.x.toInt(), center.y.toInt())
        // The pixel at the avatar's centre must be red, showing that the stored image is what is
        // drawn.
        assertTrue(Color.red(shown) > 200 && Color.green(shown) < 80)

        // Clicking the rating text picks the background; a 2000 px wide image comes back 1080
        // wide.
        pick(rule.onNodeWithText("ELO 1200"), "background", 2000)
        rule.waitUntil(5000) { ProfileStore.get().backgroundBase64 != null }
        assertEquals(1080, decodeChatImage(ProfileStore.get().backgroundBase64!!)!!.width)

        // Reset clears both images and hides its own button.
        rule.onNode(reset).performClick()
        assertNull(ProfileStore.get().avatarBase64)
        assertNull(ProfileStore.get().backgroundBase64)
        rule.onNode(reset).assertDoesNotExist()
    }

    @Test fun fingerprintIsShownAndCopied() {
        launch()
        // The fingerprint that DeviceKeys gives must be displayed and then land on the clipboard.
        val fingerprint = DeviceKeys.publicKeyFingerprint(context)!!
        rule.onNodeWithText(fingerprint).performScrollTo().assertIsDisplayed()
        rule.onNodeWithText("Copy fingerprint").performScrollTo().performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(fingerprint, clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test fun forgettingKeysDropsEveryFriendsKeyOnlyWhenConfirmed() {
        FriendsStore.init(context)
        FriendsStore.add(Friend("anna", "Anna"))
        FriendsStore.add(Friend("boris", "Boris"))
        val peers = context.getSharedPreferences("known_peers", Context.MODE_PRIVATE)
        // commit writes synchronously, so the keys exist before the activity starts.
        peers.edit().putString("anna", "k1").putString("boris", "k2").putString("stranger", "k3").commit()
        launch()
        rule.onNodeWithText("Forget friends' keys").performScrollTo().performClick()
        // Cancelling must leave every key in place.
        rule.onNodeWithText("Cancel").performClick()
        val own = ProfileStore.userId()
        // This user's own id is also in known_peers after launch and is never removed.
        assertEquals(setOf("anna", "boris", "stranger", own), peers.all.keys)
        rule.onNodeWithText("Forget friends' keys").performScrollTo().performClick()
        rule.onNodeWithText("Forget keys").performClick()
        // Only the keys of users in the friend list are removed; the stranger's key and this
        // user's own stay.
        assertEquals(setOf("stranger", own), peers.all.keys)
    }
}
