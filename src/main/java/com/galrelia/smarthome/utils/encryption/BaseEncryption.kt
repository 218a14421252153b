/*
 * Sets the contract for ciphers: untyped vararg inputs go in, and a byte array or null comes out.
 */
package com.galrelia.smarthome.utils.encryption

abstract class BaseEncryption {
    abstract fun encrypt(vararg data: Any?): ByteArray?
    abstract fun decrypt(vararg data: Any?): ByteArray?
}
