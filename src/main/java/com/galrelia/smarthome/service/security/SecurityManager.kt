/*
 * Stores a fingerprint hash, a user name and a password in shared preferences, each value wrapped
 * twice before it is written. A save passes the text through Cryptography.encryptData and then
 * AppUtils.encrypt, and stores it under a key name also passed through AppUtils.encrypt. A read
 * undoes the two steps in reverse order. Every method catches all exceptions, so getters report
 * failure as an empty string and the other methods report it as false.
 */
package com.galrelia.smarthome.service.security

import android.content.Context
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.PreferencesUtiles

class SecurityManager(val mContext: Context) : IFingerHashService, IUserSecurityService {

    /**
     * Created on first use and then reused by every later read and write.
     */
    private val shield: Cryptography? by lazy { Cryptography(mContext) }



    /**
     * get hash
     */
    override fun getHash(): String? {
        try {
            // Lookup, write and removal all build the stored key with the same AppUtils.encrypt
            // call, so a value is found only under that exact wrapped name. A null preferences
            // object trips the !! and ends in the catch, which returns an empty string.
            return if (PreferencesUtiles.getSp(mContext)!!.contains(AppUtils.encrypt("hash_finger"))) {
                shield?.decryptData(AppUtils.decrypt(PreferencesUtiles.getSpString(mContext, AppUtils.encrypt("hash_finger"), "")))
            } else {
                ""
            }
        } catch (e: Exception) {
            return ""
        }

    }

    /**
     * save hash
     */
    override fun saveHash(data: String): Boolean {
        try {
            // The wrapping order here is encryptData then AppUtils.encrypt, and getHash must
            // unwrap in the opposite order.
            PreferencesUtiles.setSpString(mContext, AppUtils.encrypt("hash_finger"), AppUtils.encrypt(shield?.encryptData(data)))
            return true
        } catch (e: Exception) {
            return false
        }

    }

    override fun deleteHash(): Boolean {
        try {
            // Unlike deleteUser and deletePassword, this also drops the Cryptography keys before
            // removing the stored entry.
            shield?.removeKeys()
            PreferencesUtiles.removePref(mContext, AppUtils.encrypt("hash_finger"))
            return true
        } catch (e: Exception) {
            return false
        }

    }

    override fun getUser(): String? {
        try {
            return if (PreferencesUtiles.getSp(mContext)!!.contains(AppUtils.encrypt("remember_acc"))) {
                shield?.decryptData(AppUtils.decrypt(PreferencesUtiles.getSpString(mContext, AppUtils.encrypt("remember_acc"), "")))
            } else {
                ""
            }
        } catch (e: Exception) {
            return ""
        }
    }

    override fun saveUser(data: String): Boolean {
        try {
            PreferencesUtiles.setSpString(mContext, AppUtils.encrypt("remember_acc"), AppUtils.encrypt(shield?.encryptData(data)))
            return true
        } catch (e: Exception) {
            return false
        }
    }

    override fun deleteUser(): Boolean {
        try {
            PreferencesUtiles.removePref(mContext, AppUtils.encrypt("remember_acc"))
            return true
        } catch (e: Exception) {
            return false
        }
    }

    override fun getPassword(): String? {
        try {
            return if (PreferencesUtiles.getSp(mContext)!!.contains(AppUtils.encrypt("remember_pass"))) {
                shield?.decryptData(AppUtils.decrypt(PreferencesUtiles.getSpString(mContext, AppUtils.encrypt("remember_pass"), "")))
            } else {
                ""
            }
        } catch (e: Exception) {
            return ""
        }
    }

    override fun savePassword(data: String): Boolean {
        try {
            PreferencesUtiles.setSpString(mContext, AppUtils.encrypt("remember_pass"), AppUtils.encrypt(shield?.encryptData(data)))

            return true
        } catch (e: Exception) {
            return false
        }
    }

    override fun deletePassword(): Boolean {
        try {
            PreferencesUtiles.removePref(mContext, AppUtils.encrypt("remember_pass"))
            return true
        } catch (e: Exception) {
            return false
        }
    }
}
