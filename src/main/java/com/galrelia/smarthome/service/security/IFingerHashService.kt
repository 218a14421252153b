/*
 * Declares read, save and delete for one stored fingerprint hash string.
 */
package com.galrelia.smarthome.service.security

interface IFingerHashService {

    fun getHash(): String?

    fun saveHash(data: String): Boolean

    fun deleteHash(): Boolean
}
