/*
 * Callback contract through which an implementer receives a matched type string.
 */
package com.galrelia.smarthome.service.adddevice

interface IQrCodeMatchService {

    fun onMatchType(type: String)
}
