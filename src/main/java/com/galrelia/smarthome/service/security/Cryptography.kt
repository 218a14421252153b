/*
 * Creates its AES-GCM key in the Android key store on first use and reuses it after that.
 * encryptData and decryptData both fetch the key through secretKey, and removeKeys deletes it so
 * that the next call creates a new one.
 */
package com.galrelia.smarthome.service.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts the remembered account data with an AES key that the Android key store keeps for this
 * app. encryptData gives Base64 of the IV followed by the cipher text.
 */
class Cryptography(private val context: Context) {

    private val keyStore: KeyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }

    /**
     * Reuses the key stored under the alias and generates one only when none exists; after
     * removeKeys, a new key is made, and text encrypted earlier then fails its tag check on
     * decrypt.
     */
    private fun secretKey(): SecretKey {
        (keyStore.getEntry(alias(), null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        generator.init(
            KeyGenParameterSpec.Builder(alias(), KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    private fun alias() = context.packageName + ".remember"

    fun encryptData(data: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        // The cipher draws a random 12-byte IV at init, and doFinal appends a 16-byte tag, so a
        // 5-byte input gives 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
        val encrypted = cipher.iv + cipher.doFinal(data.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    fun decryptData(data: String?): String {
        // Null or empty input returns an empty string without touching the key.
        if (data.isNullOrEmpty()) return ""
        val bytes = Base64.decode(data, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The input must come from encryptData: the first IV_SIZE bytes are the IV, and doFinal
        // throws if the tag does not match the key or the data.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(TAG_BITS, bytes, 0, IV_SIZE))
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
    }

    fun removeKeys() {
        keyStore.deleteEntry(alias())
    }

    private companion object {
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_SIZE = 12
        const val TAG_BITS = 128
    }
}
