/*
 * Keeps this user's id, name, rating, avatar and background under separate preference keys; get
 * assembles them with defaults, and each setter writes its keys with apply.
 */
package com.example.chessapp.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

data class Profile(
    val name: String,
    val elo: Int,
    val avatarBase64: String?,
    val backgroundBase64: String?,
    val levelChosen: Boolean
)

/** This user's profile, kept in the app's private preferences. */
object ProfileStore {
    private lateinit var prefs: SharedPreferences

    /** Binds the store to the app; called once at start. */
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("profile", Context.MODE_PRIVATE)
    }

    /** A random id made once and kept. */
    @Synchronized
    fun userId(): String = prefs.getString("userId", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("userId", it).apply() }

    /**
     * Unset keys read as the name "Player", rating 1200, no images and no level chosen.
     */
    fun get() = Profile(
        name = prefs.getString("name", null) ?: "Player",
        elo = prefs.getInt("elo", 1200),
        avatarBase64 = prefs.getString("avatar", null),
        backgroundBase64 = prefs.getString("background", null),
        levelChosen = prefs.getBoolean("levelChosen", false)
    )

    fun setName(name: String) = prefs.edit().putString("name", name).apply()

    /**
     * The rating and the levelChosen flag are written in one edit, so a chosen level always comes
     * with its rating.
     */
    fun setStartingElo(elo: Int) = prefs.edit().putInt("elo", elo).putBoolean("levelChosen", true).apply()

    fun setAvatar(base64: String) = prefs.edit().putString("avatar", base64).apply()

    fun resetAvatarToDefault() = prefs.edit().remove("avatar").apply()

    /**
     * SharedPreferences treats a null string as removing the key, so get reads no background
     * afterwards.
     */
    fun setBackground(base64: String?) = prefs.edit().putString("background", base64).apply()
}
