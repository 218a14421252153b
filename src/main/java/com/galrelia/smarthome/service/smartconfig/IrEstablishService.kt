/*
 * Posts a configuration, polls its connection status, and stops the polling timer.
 */
package com.galrelia.smarthome.service.smartconfig

interface IrEstablishService {
    fun postData(dataSend: String, ip: String)

    fun handleRequestData(ip: String)

    fun disposeTimer()
}
