/*
 * Encodes the three sync frames as JSON objects tagged by type: Hello announces what a device
 * holds, Delta carries changes and Ack names the changes received.
 */
package com.example.chessapp.sync

import org.json.JSONArray
import org.json.JSONObject

/** A frame of the sync protocol between two devices; see [SyncEngine]. */
sealed class SyncFrame {
    /**
     * knownChangeIds and oldestKnownAt are what AppDatabase.changesMissingFor takes to pick what
     * the sender lacks.
     */
    data class Hello(val deviceId: String, val userId: String, val knownChangeIds: Set<String>, val oldestKnownAt: Long) : SyncFrame()
    data class Delta(val changes: List<Change>, val remaining: Int) : SyncFrame()
    data class Ack(val deviceId: String, val changeIds: List<String>) : SyncFrame()

    /**
     * The type strings must match those in fromJson, or the frame comes back as null.
     */
    fun toJson(): JSONObject = when (this) {
        is Hello -> JSONObject().put("type", "hello").put("deviceId", deviceId).put("userId", userId)
            .put("knownChangeIds", JSONArray(knownChangeIds)).put("oldestKnownAt", oldestKnownAt)
        is Delta -> JSONObject().put("type", "delta")
            .put("changes", JSONArray(changes.map { it.toJson() })).put("remaining", remaining)
        is Ack -> JSONObject().put("type", "ack").put("deviceId", deviceId).put("changeIds", JSONArray(changeIds))
    }

    companion object {
        /** Null for an unknown type; a malformed frame throws. */
        fun fromJson(raw: String): SyncFrame? {
            // Invalid JSON or a missing field throws JSONException to the caller.
            val o = JSONObject(raw)
            // An unknown type yields null so the caller can skip it.
            return when (o.getString("type")) {
                "hello" -> Hello(o.getString("deviceId"), o.getString("userId"), strings(o.getJSONArray("knownChangeIds")).toSet(), o.getLong("oldestKnownAt"))
                "delta" -> o.getJSONArray("changes").let { a ->
                    Delta((0 until a.length()).map { Change.fromJson(a.getJSONObject(it)) }, o.getInt("remaining"))
                }
                "ack" -> Ack(o.getString("deviceId"), strings(o.getJSONArray("changeIds")))
                else -> null
            }
        }

        /**
         * Reads each element as a string and keeps their order.
         */
        private fun strings(a: JSONArray) = (0 until a.length()).map { a.getString(it) }
    }
}
