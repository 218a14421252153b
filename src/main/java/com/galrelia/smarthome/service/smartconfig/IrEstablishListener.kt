/*
 * Callbacks for the device configuration post and for the MQTT connection check result.
 */
package com.galrelia.smarthome.service.smartconfig

interface IrEstablishListener {

    fun connectMqttSuccess()

    fun connectMqttFail()

    fun onPostDataSuccess()

    fun onPostDataError()
}
