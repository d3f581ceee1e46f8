/*
 * Turns an image picked from a content Uri into a downscaled Base64 JPEG and stores it as the
 * avatar or background, then calls back on the main thread. SkillLevel pairs a level's label
 * resource with its starting rating.
 */
package com.example.chessapp.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.annotation.StringRes
import com.example.chessapp.data.ProfileStore
import java.io.ByteArrayOutputStream

/** A starting level offered on the Account screen and the rating it sets. */
data class SkillLevel(@StringRes val labelRes: Int, val elo: Int)

/** Keeps the picked image, at most 256 px a side, as the avatar. */
fun pickAndStoreAvatar(context: Context, uri: Uri, onDone: () -> Unit) {
    /**
     * The scale fits the longer side to 256: 600 x 400 gives a factor of 256/600 and a 256 x 170
     * result.
     */
    val jpeg = readScaledJpeg(context, uri) { w, h -> 256f / maxOf(w, h) } ?: return
    ProfileStore.setAvatar(jpeg)
    /**
     * onDone is posted to the main looper whatever thread this runs on; when the image can't be
     * read, the function returns earlier and onDone doesn't run.
     */
    Handler(Looper.getMainLooper()).post(onDone)
}

/** Keeps the picked image, at most 1080 px wide, as the profile background. */
fun pickAndStoreBackground(context: Context, uri: Uri, onDone: () -> Unit) {
    // A 2000 px wide image gives a factor of 0.54, so it comes out 1080 wide.
    val jpeg = readScaledJpeg(context, uri) { w, _ -> 1080f / w } ?: return
    ProfileStore.setBackground(jpeg)
    Handler(Looper.getMainLooper()).post(onDone)
}

/** The image at [uri], scaled down by [scale] (never up), as Base64 JPEG; null when it can't be read. */
private fun readScaledJpeg(context: Context, uri: Uri, scale: (Int, Int) -> Float): String? {
    val src = try {
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        null
    } ?: return null
    // Capped at 1, so images that are already small enough keep their size.
    val f = minOf(1f, scale(src.width, src.height))
    // At least 1 px a side, so a very thin image never rounds down to 0.
    val bmp = Bitmap.createScaledBitmap(src, maxOf(1, (src.width * f).toInt()), maxOf(1, (src.height * f).toInt()), true)
    val out = ByteArrayOutputStream()
    bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}
