/*
 * Builds, hashes, signs and serializes the replicated log entries that the sync engine exchanges.
 * create assigns a random id and the current time, computes integrity from the content fields,
 * then optionally hands that value to a signer that returns the key and signature. On the
 * receiving side, fromJson rebuilds the entry and integrityValid and signatureValid each recompute
 * the hash from the fields, so an edit to any hashed field makes both checks fail. deliveryState
 * is never written to JSON, so a parsed entry always starts as PENDING.
 */
package com.example.chessapp.sync

import com.example.chessapp.security.DeviceKeys
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/**
 * Единица реплицируемого изменения — запись в журнале.
 *
 * integrity — первые 32 hex-символа SHA-256 от всех полей, кроме integrity, authorKey,
 * signature и deliveryState; подпись (authorKey, signature) ставится именно над этим значением.
 */
data class Change(
    val changeId: String,
    val deviceId: String,
    val userId: String,
    val timestamp: Long,
    val type: ChangeType,
    val version: Long,
    val payload: String,
    val targetUserId: String? = null,
    val conversationId: String? = null,
    val integrity: String = "",
    val authorKey: String = "",
    val signature: String = "",
    val deliveryState: DeliveryState = DeliveryState.PENDING
) {
    /**
     * Verifies against a freshly recomputed hash rather than the stored integrity field, so the
     * result does not depend on integrity being present; a missing key or signature fails
     * immediately.
     */
    fun signatureValid(): Boolean {
        if (authorKey.isBlank() || signature.isBlank()) return false
        return DeviceKeys.verify(authorKey, computeIntegrity(), signature)
    }

    fun integrityValid(): Boolean {
        // A blank integrity counts as invalid instead of being compared.
        if (integrity.isBlank()) return false
        return integrity == computeIntegrity()
    }

    fun computeIntegrity(): String {
        // A null targetUserId or conversationId is hashed as an empty string, so null and "" give
        // the same integrity.
        val raw = "$changeId|$deviceId|$userId|$timestamp|${type.name}|$version|$payload|${targetUserId ?: ""}|${conversationId ?: ""}"
        val d = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex characters (64 in total); take(32) keeps only the
        // first 16 bytes of the digest.
        return d.joinToString("") { "%02x".format(it) }.take(32)
    }

    /**
     * integrity is always written, even when empty, while an empty authorKey or signature is left
     * out; fromJson turns both back into "".
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("changeId", changeId)
        put("deviceId", deviceId)
        put("userId", userId)
        put("timestamp", timestamp)
        put("type", type.name)
        put("version", version)
        put("payload", payload)
        if (targetUserId != null) put("targetUserId", targetUserId)
        if (conversationId != null) put("conversationId", conversationId)
        put("integrity", integrity)
        if (authorKey.isNotEmpty()) put("authorKey", authorKey)
        if (signature.isNotEmpty()) put("signature", signature)
    }

    companion object {
        /**
         * A missing required field makes getString or getLong throw, and an unknown type name
         * makes valueOf throw IllegalArgumentException; callers must catch these.
         */
        fun fromJson(o: JSONObject): Change = Change(
            changeId = o.getString("changeId"),
            deviceId = o.getString("deviceId"),
            userId = o.getString("userId"),
            timestamp = o.getLong("timestamp"),
            type = ChangeType.valueOf(o.getString("type")),
            version = o.getLong("version"),
            payload = o.getString("payload"),
            targetUserId = if (o.has("targetUserId")) o.getString("targetUserId") else null,
            conversationId = if (o.has("conversationId")) o.getString("conversationId") else null,
            integrity = o.optString("integrity", ""),
            authorKey = o.optString("authorKey", ""),
            signature = o.optString("signature", "")
        )

        fun create(
            deviceId: String,
            userId: String,
            type: ChangeType,
            payload: String,
            version: Long,
            targetUserId: String? = null,
            conversationId: String? = null,
            signer: ((String) -> Pair<String, String>)? = null
        ): Change {
            // integrity is filled in through copy only after every hashed field has its final
            // value, so the stored hash matches computeIntegrity.
            var c = Change(
                changeId = UUID.randomUUID().toString(),
                deviceId = deviceId,
                userId = userId,
                timestamp = System.currentTimeMillis(),
                type = type,
                version = version,
                payload = payload,
                targetUserId = targetUserId,
                conversationId = conversationId
            ).let { it.copy(integrity = it.computeIntegrity()) }
            // The signer signs the integrity string and returns (key, signature); with no signer
            // both stay empty, and signatureValid returns false for the result.
            signer?.invoke(c.integrity)?.let { (key, sig) ->
                c = c.copy(authorKey = key, signature = sig)
            }
            return c
        }
    }
}
