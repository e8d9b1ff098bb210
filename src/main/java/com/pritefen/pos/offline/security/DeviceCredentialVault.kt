/*
 * Keeps a single hex token in private shared preferences, encrypted with an AES-GCM key held in
 * the Android Keystore under a fixed alias. Saving creates the key on first use, but reading never
 * does: it fails with DEVICE_REPROVISION_REQUIRED when the key is gone. The stored value is the
 * base64 IV, a colon, then the base64 ciphertext. Because the scope is bound as AAD, reads must
 * pass the same scope that was used when saving.
 */
package com.pritefen.pos.offline.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class DeviceCredentialVault(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences("device-vault", Context.MODE_PRIVATE)
    private val alias = "pritefen-offline-device-credential-v1"

    private fun key(create: Boolean): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        // A missing key is an error on reads, because a newly generated key could never decrypt
        // the value already stored.
        check(create) { "DEVICE_REPROVISION_REQUIRED" }
        return KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        ).apply {
            init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build()
            )
        }.generateKey()
    }

    fun saveCredential(token: String, scope: String) {
        // The token must be exactly 64 lowercase hex characters, so an uppercase digest is
        // rejected with IllegalArgumentException.
        require(Regex("[0-9a-f]{64}").matches(token))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(true))
        // The scope is bound as AAD, so the credential only decrypts under the same scope.
        cipher.updateAAD(scope.toByteArray())
        val ciphertext = cipher.doFinal(token.toByteArray())
        val stored = Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" +
            Base64.encodeToString(ciphertext, Base64.NO_WRAP)
        // commit writes synchronously and returns false on failure, which is turned into an
        // exception rather than silently losing the credential.
        check(preferences.edit().putString("credential", stored).commit()) {
            "CREDENTIAL_SAVE_FAILED"
        }
    }

    fun readCredential(scope: String): String? {
        val stored = preferences.getString("credential", null) ?: return null
        val parts = stored.split(':')
        // NO_WRAP base64 never contains a colon, so a well-formed value always splits into exactly
        // two parts.
        check(parts.size == 2) { "DEVICE_REPROVISION_REQUIRED" }
        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        // Only the 12-byte IV that GCM generates by default is accepted here.
        check(iv.size == 12) { "DEVICE_REPROVISION_REQUIRED" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(false), GCMParameterSpec(128, iv))
        cipher.updateAAD(scope.toByteArray())
        // doFinal throws if the scope differs from the saved one or the bytes were altered,
        // because the 128-bit tag then fails.
        return String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)))
    }

    /**
     * Only the stored value is removed; the Keystore key stays and is reused by the next
     * saveCredential.
     */
    fun forgetCredential() {
        check(preferences.edit().remove("credential").commit())
    }
}
