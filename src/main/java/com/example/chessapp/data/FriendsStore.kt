/*
 * Keeps the friend list as one JSON array of userId and name objects in private preferences; add
 * rebuilds the whole array from list().
 */
package com.example.chessapp.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

data class Friend(val userId: String, val name: String)

/** This user's friends, kept in the app's private preferences. */
object FriendsStore {
    private lateinit var prefs: SharedPreferences

    /** Binds the store to the app; called once at start. */
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("friends", Context.MODE_PRIVATE)
    }

    fun list(): List<Friend> {
        // When nothing is stored, the default reads as an empty array, so the list is empty.
        val a = JSONArray(prefs.getString("friends", "[]"))
        return (0 until a.length()).map { a.getJSONObject(it).let { o -> Friend(o.getString("userId"), o.getString("name")) } }
    }

    /** Adds [friend]; a known userId gets the new name instead of a second entry. */
    @Synchronized
    fun add(friend: Friend) {
        // The old entry is dropped and the new one appended, so [anna, boris] plus a renamed anna
        // gives [boris, anna].
        val friends = list().filter { it.userId != friend.userId } + friend
        val a = JSONArray()
        friends.forEach { a.put(JSONObject().put("userId", it.userId).put("name", it.name)) }
        prefs.edit().putString("friends", a.toString()).apply()
    }
}
