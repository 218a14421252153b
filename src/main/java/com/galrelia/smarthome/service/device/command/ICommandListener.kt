/*
 * Reports the send outcome; onResponseConfigIr defaults to doing nothing.
 */
package com.galrelia.smarthome.service.device.command

interface ICommandListener {
    fun onSendSuccess()
    fun onSendFailed()

    fun onResponseConfigIr(config: String?){

    }
}
