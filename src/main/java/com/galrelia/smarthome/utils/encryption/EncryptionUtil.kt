/*
 * Runs encryption or decryption through an implementation picked on each call from the type given
 * at construction. Only RSA is handled apart; any other type uses a new AES128Encryption. The
 * varargs are passed through unchanged.
 */
package com.galrelia.smarthome.utils.encryption

class EncryptionUtil(private val typeEncryption: ENCRYPTION_TYPE) {

    /**
     * Assigned inside encryptData and decryptData instead of once at construction.
     */
    private lateinit var encryptMethod: BaseEncryption

    fun encryptData(vararg data: Any?): ByteArray? {
        when (typeEncryption) {
            ENCRYPTION_TYPE.RSA -> {
            }
            else -> {
                encryptMethod = AES128Encryption()
            }
        }
        return encryptMethod.encrypt(*data)
    }

    fun decryptData(vararg data: Any?): ByteArray? {
        when (typeEncryption) {
            ENCRYPTION_TYPE.RSA -> {
            }
            else -> {
                encryptMethod = AES128Encryption()
            }
        }
        return encryptMethod.decrypt(*data)
    }

    enum class ENCRYPTION_TYPE {
        AES,
        RSA
    }
}
