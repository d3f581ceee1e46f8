/*
 * Shared Compose building blocks for the app's look: a full screen with the app's background
 * image, a back row and a scrolling column, plus translucent cards and buttons that share the
 * theme's corner radius and border colour. decodeChatImage turns stored Base64 images back into
 * bitmaps.
 */
package com.example.chessapp.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius

/** A screen: the app's background behind, a top row with back and [title], then [content] in a scrolling column. */
@Composable
fun GlassScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The Box stacks the background image under the column, so the content draws on top of it.
    Box(Modifier.fillMaxSize()) {
        AppBackgroundImage(Modifier.fillMaxSize())
        // The 16 dp padding keeps the back row and the content off the screen edges.
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
                }
                Text(title, color = Color.White, style = MaterialTheme.typography.headlineSmall)
            }
            // Only this inner column scrolls, so the back row stays in place; items are 12 dp
            // apart.
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = content
            )
        }
    }
}

/**
 * A column with the glass fill, a 1 dp border and 16 dp inner padding; the caller's modifier comes
 * first, so the size or position it sets applies to the whole card.
 */
@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(uiCornerRadius)
    Column(
        modifier.glass(shape).border(1.dp, panelBorder, shape).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content
    )
}

/**
 * A filled button in chessGreen with white content and the shared corner radius.
 */
@Composable
fun GlassButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(uiCornerRadius),
        colors = ButtonDefaults.buttonColors(containerColor = chessGreen, contentColor = Color.White),
        content = content
    )
}

/** A glass button with a border that takes clicks only while [active]. */
@Composable
fun GlassOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    // Fill, clip and outline use the same shape, so the glass stays inside the border.
    val shape = RoundedCornerShape(uiCornerRadius)
    // enabled follows active, so an inactive button ignores clicks and shows Material's disabled
    // colours.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.glass(shape),
        enabled = active,
        shape = shape,
        border = BorderStroke(1.dp, panelBorder),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
        content = content
    )
}

/** The app's default background image, cropped to fill. */
@Composable
fun AppBackgroundImage(modifier: Modifier = Modifier) {
    // The content description is null, so accessibility services treat the image as decoration.
    Image(painterResource(R.drawable.app_background), null, modifier = modifier, contentScale = ContentScale.Crop)
}

/** The Base64 image decoded; null when it can't be decoded. */
fun decodeChatImage(base64: String): Bitmap? = try {
    val bytes = Base64.decode(base64, Base64.DEFAULT)
    // decodeByteArray returns null for bytes that aren't an image; only the
    // IllegalArgumentException from bad Base64 is caught.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
} catch (e: IllegalArgumentException) {
    null
}
