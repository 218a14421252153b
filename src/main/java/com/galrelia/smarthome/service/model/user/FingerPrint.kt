/*
 * All three fields default to empty strings. Only userName can be reassigned after construction.
 */
package com.galrelia.smarthome.service.model.user

data class FingerPrint(
    val hash: String = "",
    val imei: String = "",
    var userName:String=""
)
