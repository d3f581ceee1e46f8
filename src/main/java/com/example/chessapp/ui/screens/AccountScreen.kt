/*
 * Renders the account screen where the player edits their name, avatar, header background and
 * starting rating, and manages device and peer keys. AccountScreen keeps a snapshot of
 * ProfileStore in Compose state, and every write re-reads the store into that snapshot so the
 * screen shows stored values. Image picks run on the IO dispatcher and pass a callback that
 * refreshes the snapshot once storing finishes. Dialog visibility is held in boolean flags that
 * the dialogs' own callbacks clear. AvatarCircle decodes a base64 image or falls back to a tinted
 * default icon.
 */
package com.example.chessapp.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.security.DeviceKeys
import com.example.chessapp.security.KnownPeers
import com.example.chessapp.ui.components.AppBackgroundImage
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.decodeChatImage
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius
import com.example.chessapp.ui.theme.whiteOutlinedTextFieldColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Enforced in onValueChange. An edit that would exceed this length is dropped whole, so pasting a
 * 25-character string leaves the field as it was rather than truncating it.
 */
private const val MAX_NAME_LENGTH = 20

/**
 * Options listed by LevelPickerDialog, in this order. Each pairs a label resource with the rating
 * handed to ProfileStore.setStartingElo, so tapping the third row stores 1800.
 */
private val SKILL_LEVELS = listOf(
    SkillLevel(R.string.skill_novice, 800),
    SkillLevel(R.string.skill_amateur, 1200),
    SkillLevel(R.string.skill_pro, 1800),
    SkillLevel(R.string.skill_master, 2200)
)

@Composable
fun AccountScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This holds a snapshot, not a live view, so store writes do not reach the UI on their own.
    // Each write below is therefore followed by profile = ProfileStore.get().
    var profile by remember { mutableStateOf(ProfileStore.get()) }
    // Seeded once from the stored name. After a save, nameInput equals the refreshed profile.name,
    // so nameChanged turns false again.
    var nameInput by remember { mutableStateOf(profile.name) }
    var showLevelPicker by remember { mutableStateOf(false) }
    var showForgetPeersConfirm by remember { mutableStateOf(false) }

    // GetContent hands back null when the user cancels the picker, so nothing is launched in that
    // case.
    val bgPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Storing runs off the main thread. The lambda re-reads the store so the header picks
            // up the new image.
            scope.launch(Dispatchers.IO) { pickAndStoreBackground(context, uri) { profile = ProfileStore.get() } }
        }
    }
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch(Dispatchers.IO) { pickAndStoreAvatar(context, uri) { profile = ProfileStore.get() } }
        }
    }

    GlassScaffold(stringResource(R.string.account_title), onBack) {
        // Profile header: background image with the avatar, name and rating on top.
        Box(
            Modifier
                .fillMaxWidth()
                .height(140.dp)
                .clip(RoundedCornerShape(16.dp))
                .clickable { bgPicker.launch("image/*") },
            contentAlignment = Alignment.TopStart
        ) {
            // Decoding is keyed on the base64 string, so it reruns only when the stored image
            // changes. If decoding yields null, the inner let returns null and the elvis also
            // falls back to AppBackgroundImage. The same fallback is used when no background is
            // stored.
            profile.backgroundBase64?.let { b64 ->
                remember(b64) { decodeChatImage(b64) }?.let { bmp ->
                    Image(bmp.asImageBitmap(), null, modifier = Modifier.fillMaxWidth().height(140.dp), contentScale = ContentScale.Crop)
                }
            } ?: AppBackgroundImage(Modifier.fillMaxWidth().height(140.dp))
            // Drawn after the image and before the Row, so this 35% black scrim sits between them
            // and keeps the white text readable on bright backgrounds.
            Box(Modifier.fillMaxWidth().height(140.dp).background(Color.Black.copy(alpha = 0.35f)))

            Row(
                Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The avatar's own clickable consumes the tap. Tapping it opens the avatar picker
                // instead of the background picker attached to the enclosing Box.
                AvatarCircle(profile.avatarBase64, 72.dp, Modifier.clickable { avatarPicker.launch("image/*") })
                Column(Modifier.weight(1f)) {
                    Text(profile.name, color = Color.White, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // ELO shown under the name.
                    Text(stringResource(R.string.account_elo_inline, profile.elo), color = Color.White.copy(alpha = 0.75f), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        Text(
            stringResource(R.string.account_tap_hint),
            color = Color.White.copy(alpha = 0.55f),
            style = MaterialTheme.typography.bodySmall
        )
        // The reset button appears only while at least one custom image is stored.
        if (profile.avatarBase64 != null || profile.backgroundBase64 != null) {
            // Clears both images in one action, then refreshes the snapshot. Once the snapshot has
            // no custom images, the button disappears on the next recomposition.
            GlassOutlinedButton(onClick = {
                ProfileStore.resetAvatarToDefault()
                ProfileStore.setBackground(null)
                profile = ProfileStore.get()
            }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.account_reset)) }
        }

        SectionTitle(stringResource(R.string.account_section_profile))
        GlassCard(Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.account_name), color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = nameInput,
                    onValueChange = { if (it.length <= MAX_NAME_LENGTH) nameInput = it },
                    singleLine = true,
                    supportingText = { Text("${nameInput.length}/$MAX_NAME_LENGTH", color = Color.White.copy(alpha = 0.5f), style = MaterialTheme.typography.bodySmall) },
                    colors = whiteOutlinedTextFieldColors(),
                    modifier = Modifier.weight(1f)
                )
                // True only for non-blank input that differs from the stored name. For example, "
                // " or the unchanged name leaves the check mark dimmed to 40% alpha.
                val nameChanged = nameInput.isNotBlank() && nameInput != profile.name
                GlassOutlinedButton(
                    onClick = {
                        ProfileStore.setName(nameInput)
                        profile = ProfileStore.get()
                    },
                    active = nameChanged
                ) { Text("✓", color = if (nameChanged) Color.White else Color.White.copy(alpha = 0.4f)) }
            }
        }
        // Skill level box.
        GlassCard(Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.account_elo), color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodySmall)
            Text(stringResource(R.string.account_elo_hint), color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
            // The button shows only while the stored profile reports levelChosen as false. The
            // starting rating can be picked from here only until that flag is set.
            if (!profile.levelChosen) {
                Spacer(Modifier.height(8.dp))
                GlassOutlinedButton(onClick = { showLevelPicker = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.account_elo_set))
                }
            }
        }

        SectionTitle(stringResource(R.string.account_section_security))
        // Computed once, when the screen first enters composition. A null result hides the whole
        // fingerprint card, but the forget-keys button below is still shown.
        val fingerprint = remember { DeviceKeys.publicKeyFingerprint(context) }
        if (fingerprint != null) {
            GlassCard(Modifier.fillMaxWidth()) {
                Text(
                    stringResource(R.string.account_fingerprint),
                    color = Color.White.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.bodySmall
                )
                Text(fingerprint, color = Color.White, style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.height(6.dp))
                GlassOutlinedButton(
                    onClick = {
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("fingerprint", fingerprint))
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(stringResource(R.string.account_copy_fingerprint)) }
            }
        }
        // This only raises the confirmation flag; keys are removed in ConfirmDialog's onConfirm.
        GlassOutlinedButton(onClick = { showForgetPeersConfirm = true }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.account_forget_keys))
        }
    }

    // Dialogs are composed outside GlassScaffold's content because they open in their own window.
    if (showForgetPeersConfirm) {
        ConfirmDialog(
            title = stringResource(R.string.account_forget_keys),
            body = stringResource(R.string.account_forget_keys_confirm),
            onConfirm = {
                FriendsStore.list().forEach { KnownPeers(context).forget(it.userId) }
                showForgetPeersConfirm = false
            },
            onDismiss = { showForgetPeersConfirm = false }
        )
    }

    if (showLevelPicker) {
        // On a choice, the rating is stored, the snapshot is refreshed, and the dialog closes, in
        // that order.
        LevelPickerDialog(
            onChoose = { elo ->
                ProfileStore.setStartingElo(elo)
                profile = ProfileStore.get()
                showLevelPicker = false
            },
            onDismiss = { showLevelPicker = false }
        )
    }

}

/**
 * The title and body come from the caller, but the confirm label is fixed to the forget-keys
 * string, so this dialog fits only that action as written.
 */
@Composable
private fun ConfirmDialog(title: String, body: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Tapping outside the dialog or pressing back calls onDismiss, the same as the cancel button.
    Dialog(onDismissRequest = onDismiss) {
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            modifier = Modifier
                .glass(shape)
                .border(1.dp, panelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(title, color = Color.White, style = MaterialTheme.typography.titleLarge)
            Text(body, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyMedium)
            GlassButton(onClick = onConfirm, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.account_forget_keys_confirm_button))
            }
            GlassOutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.dialog_cancel))
            }
        }
    }
}

/**
 * Uppercased with the default locale, so the visible casing follows the device language.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text.uppercase(),
        color = Color.White.copy(alpha = 0.5f),
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(start = 4.dp, top = 8.dp)
    )
}

/**
 * There is no cancel button; the dialog closes through onDismiss or when the caller handles
 * onChoose.
 */
@Composable
private fun LevelPickerDialog(onChoose: (Int) -> Unit, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        val shape = RoundedCornerShape(uiCornerRadius)
        Column(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .glass(shape)
                .border(1.dp, panelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(stringResource(R.string.account_level_dialog_title), color = Color.White, style = MaterialTheme.typography.titleLarge)
            // One tappable row per entry in SKILL_LEVELS, with the label on the left and the
            // approximate rating on the right, e.g. "~1200".
            SKILL_LEVELS.forEach { level ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .glass(shape)
                        .clickable { onChoose(level.elo) }
                        .padding(14.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(
                        stringResource(level.labelRes),
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        "~${level.elo}",
                        color = Color.White.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }
        }
    }
}

/**
 * Draws a circular avatar of the given size on a translucent green disc with a border. The
 * caller's modifier is applied first, so click handlers passed in cover the whole circle.
 */
@Composable
fun AvatarCircle(base64: String?, size: Dp, modifier: Modifier = Modifier) {
    // Decoding reruns only when the string changes. A null or undecodable string leaves bmp null,
    // which selects the default icon.
    val bmp = remember(base64) { base64?.let { decodeChatImage(it) } }
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(chessGreen.copy(alpha = 0.6f))
            .border(2.dp, panelBorder, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        if (bmp != null) {
            // The stored image is cropped to fill the full circle.
            Image(bmp.asImageBitmap(), null, modifier = Modifier.size(size).clip(CircleShape), contentScale = ContentScale.Crop)
        } else {
            // The default icon is drawn at 55% of the circle and tinted white. At 72dp it comes to
            // about 39.6dp, leaving the green disc visible around it.
            Image(
                painterResource(R.drawable.ic_default_avatar),
                contentDescription = null,
                colorFilter = ColorFilter.tint(Color.White),
                modifier = Modifier.size(size * 0.55f)
            )
        }
    }
}
