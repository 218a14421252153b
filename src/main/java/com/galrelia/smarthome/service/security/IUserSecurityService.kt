/*
 * Declares read, save and delete operations for a stored user name and a password.
 */
package com.galrelia.smarthome.service.security

interface IUserSecurityService {

    fun getUser(): String?

    fun saveUser(data: String): Boolean

    fun deleteUser(): Boolean

    fun getPassword(): String?

    fun savePassword(data: String): Boolean

    fun deletePassword(): Boolean
}
