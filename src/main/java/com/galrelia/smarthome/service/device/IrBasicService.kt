/*
 * Serializes infrared control requests to JSON with Gson, each an IrDeviceControlRequest holding a
 * payload, the uid and the client id. generateCommand sends the POWER function for a code set,
 * while generateCommandTemplateDevice names the brand, type, code set and function.
 */
package com.galrelia.smarthome.service.device

import com.google.gson.Gson
import com.galrelia.smarthome.service.model.device.IrDeviceAirData
import com.galrelia.smarthome.service.model.device.IrDeviceControlRequest
import com.galrelia.smarthome.service.model.device.IrDeviceTemData

class IrBasicService : IrService() {

    override fun generateCommand(deviceToken: String?,uid:String?,codeSet:String?, isOn:Boolean,clientId:String?): String {
        // codeSet and uid must be non-null, because the !! operators throw NullPointerException
        // otherwise.
        val irDeviceAirData = IrDeviceAirData(POWER,null,null,null,codeSet!!)
        val irDeviceControlRequest = IrDeviceControlRequest(irDeviceAirData,uid!!,clientId = clientId)
        return Gson().toJson(irDeviceControlRequest)
    }

    fun generateCommandTemplateDevice(uid:String,brandCode:String, typeCode:String,codeSetName:String,functionName:String,clientId:String?): String {
        val irDeviceData = IrDeviceTemData(brandCode,typeCode,codeSetName,functionName)
        val irDeviceControlRequest = IrDeviceControlRequest(irDeviceData,uid,clientId = clientId)
        return Gson().toJson(irDeviceControlRequest)
    }

    companion object {
        const val POWER = "POWER"
    }

}
