/*
 * Makes and keeps this device's key pair: the fingerprint is shown to the user, publicKeyBase64
 * and sign give what a change carries, and verify checks another device's signature. Each public
 * entry goes through publicKey first, which creates and stores both keys on first use.
 */
package com.example.chessapp.security

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/** The device's own EC P-256 key pair, made on first use and kept in the app's private preferences. */
object DeviceKeys {

    /** SHA-256 of the encoded public key, upper-case hex in groups of four; null when no key can be made or read. */
    fun publicKeyFingerprint(context: Context): String? = try {
        // The 32 digest bytes become 64 hex digits, shown as 16 groups of four digits joined by
        // spaces.
        MessageDigest.getInstance("SHA-256").digest(publicKey(context).encoded)
            .joinToString("") { "%02X".format(it) }
            .chunked(4).joinToString(" ")
    } catch (e: Exception) {
        // Any failure to make, read or hash the key yields null instead of throwing.
        null
    }

    /** SHA256withECDSA over [data]; [publicKey] is Base64 X.509, [signature] Base64. False for anything malformed. */
    fun verify(publicKey: String, data: String, signature: String): Boolean = try {
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(decodePublic(publicKey))
            update(data.toByteArray(Charsets.UTF_8))
            verify(Base64.decode(signature, Base64.NO_WRAP))
        }
    } catch (e: Exception) {
        // Bad Base64, a key that doesn't decode and a signature that doesn't match all come out
        // false.
        false
    }

    /** This device's public key, Base64 X.509 as [verify] takes it. */
    fun publicKeyBase64(context: Context): String = Base64.encodeToString(publicKey(context).encoded, Base64.NO_WRAP)

    /** Signs [data] with this device's key, as Change.create's signer: the public key and the signature, both Base64. */
    fun sign(context: Context, data: String): Pair<String, String> {
        // This is fetched first because publicKey creates the pair when it is missing, so the
        // private key read next is stored by then.
        val key = publicKeyBase64(context)
        val private = prefs(context).getString("private", null)
        val signature = Signature.getInstance("SHA256withECDSA").run {
            // The private key is kept as Base64 PKCS#8, as publicKey wrote it.
            initSign(KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.decode(private, Base64.NO_WRAP))))
            update(data.toByteArray(Charsets.UTF_8))
            sign()
        }
        return key to Base64.encodeToString(signature, Base64.NO_WRAP)
    }

    /**
     * Synchronized so that two first calls can't each generate and store a different pair.
     */
    @Synchronized
    private fun publicKey(context: Context): PublicKey {
        val prefs = prefs(context)
        prefs.getString("public", null)?.let { return decodePublic(it) }
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        // Both halves go into one edit so they are never stored apart.
        prefs.edit()
            .putString("public", Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP))
            .putString("private", Base64.encodeToString(pair.private.encoded, Base64.NO_WRAP))
            .apply()
        return pair.public
    }

    private fun prefs(context: Context) = context.getSharedPreferences("device_keys", Context.MODE_PRIVATE)

    private fun decodePublic(base64: String): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(base64, Base64.NO_WRAP)))
}
