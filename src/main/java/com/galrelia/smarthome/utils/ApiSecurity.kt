package com.galrelia.smarthome.utils

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Opens the MQTT passwords that the server sends encrypted: Base64 of AES/ECB/PKCS5 cipher text
 * under the first 16 bytes of SHA-256 of [key]. Gives "" when the text does not open, so callers
 * fall back to the stored gateway password.
 */
object ApiSecurity {

    @JvmStatic
    fun decrypt(cipherText: String?, key: String): String {
        if (cipherText.isNullOrEmpty()) return ""
        return try {
            val keyBytes = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8)).copyOf(16)
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"))
            String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), Charsets.UTF_8)
        } catch (e: Exception) {
            LogUtils.e("ApiSecurity decrypt " + e.message)
            ""
        }
    }
}
