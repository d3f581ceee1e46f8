/*
 * Holds the shared colours, corner radius and glass modifier that the Glass components build on,
 * plus text field colours for white text.
 */
package com.example.chessapp.ui.theme

import androidx.compose.foundation.background
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

val chessGreen = Color(0xFF3F8F4F)
/**
 * 25% white, the border shared by cards and outlined buttons.
 */
val panelBorder = Color.White.copy(alpha = 0.25f)
val uiCornerRadius = 16.dp

/** A translucent light fill, clipped to [shape]. */
fun Modifier.glass(shape: Shape): Modifier = clip(shape).background(Color.White.copy(alpha = 0.12f), shape)

/**
 * White text, cursor and focused border; the unfocused border is 60% white.
 */
@Composable
fun whiteOutlinedTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    cursorColor = Color.White,
    focusedBorderColor = Color.White,
    unfocusedBorderColor = Color.White.copy(alpha = 0.6f)
)
