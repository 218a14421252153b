/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding. The data, key and
 * optional IV arrive as untyped varargs in that order. Each call builds a fresh Cipher and fits
 * the IV to 16 bytes, using zeros when no IV is given. Missing arguments or a cipher failure are
 * logged and give null instead of an exception. Decryption only works with the same key and IV
 * that were used to encrypt.
 */
package com.galrelia.smarthome.utils.encryption

import com.galrelia.smarthome.utils.LogUtils

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AES128Encryption : BaseEncryption() {
    override fun encrypt(vararg data: Any?): ByteArray? {
        if (data.size < 2) {
            LogUtils.e("AES128Encryption encrypt error because the params is not enough information. " + "Data size = ${data.size}")
            return null
        }

        // These casts sit outside the try, so an argument that is not a ByteArray throws
        // ClassCastException to the caller instead of returning null.
        val rawData = data[0] as ByteArray
        val key = data[1] as ByteArray
        val ivCode: ByteArray? = if (data.size > 2) data[2] as ByteArray else null
        try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            // The key length picks the AES variant: 16 bytes for AES-128, 24 or 32 for the longer
            // ones. Any other length fails in init, and the catch turns that into null.
            val keySpec = SecretKeySpec(key, "AES")
            if (ivCode != null) {
                // The IV is cut or zero-padded to 16 bytes
                val iv = ByteArray(16)
                // An 8-byte IV fills the first 8 bytes and leaves the last 8 as zero. A 20-byte IV
                // keeps only its first 16 bytes.
                System.arraycopy(ivCode, 0, iv, 0, if (ivCode.size <= 16) ivCode.size else 16)
                val ivParameterSpec = IvParameterSpec(iv)
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec)
            } else {
                // With no IV argument, 16 zero bytes are used, so decrypt must also be called
                // without an IV to match.
                val ivParameterSpec = IvParameterSpec(ByteArray(16))
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec)
            }
            // Output is padded up to the next multiple of 16. A 20-byte input gives 32 bytes, and
            // a 16-byte input also gives 32.
            return cipher.doFinal(rawData)
        } catch (e: Exception) {
            LogUtils.e("AES128Encryption encrypt exception " + e)
        }
        return null
    }

    override fun decrypt(vararg data: Any?): ByteArray? {
        if (data.size < 2) {
            LogUtils.e("AES128Encryption decrypt error because the params is not enough information. " + "Data size = ${data.size}")
            return null
        }

        val encryptData = data[0] as ByteArray
        val key = data[1] as ByteArray
        val ivCode: ByteArray? = if (data.size > 2) data[2] as ByteArray else null

        try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val keySpec = SecretKeySpec(key, "AES")

            if (ivCode != null) {
                // The IV is cut or zero-padded to 16 bytes
                val iv = ByteArray(16)
                System.arraycopy(ivCode, 0, iv, 0, if (ivCode.size <= 16) ivCode.size else 16)
                val ivParameterSpec = IvParameterSpec(iv)
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec)
            } else {
                val ivParameterSpec = IvParameterSpec(ByteArray(16))
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec)
            }

            // A wrong key, a wrong IV or a length that is not a multiple of 16 makes this throw.
            // The catch then returns null.
            return cipher.doFinal(encryptData)
        } catch (e: Exception) {
            LogUtils.e("AES128Encryption decrypt exception " + e)
        }
        return null
    }
}
