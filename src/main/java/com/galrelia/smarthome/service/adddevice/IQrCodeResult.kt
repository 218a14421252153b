/*
 * Callback pair reporting a QrCodeResult on success or a message on failure.
 */
package com.galrelia.smarthome.service.adddevice

interface IQrCodeResult {

    fun onHandleSuccess(result: QrCodeResult)
    fun onHandleFailed(msg: String)
}
