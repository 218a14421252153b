/*
 * Builds infrared learning payloads for ICommandLearn on top of AirService. Both learn methods
 * copy their arguments into a data object and turn each null into an empty string, so neither
 * result holds nulls. generateCommandConfirm returns an empty string.
 */
package com.galrelia.smarthome.service.device

import com.galrelia.smarthome.service.device.service.ICommandLearn
import com.galrelia.smarthome.service.model.device.IrDeviceTvData
import com.galrelia.smarthome.service.model.device.IrDeviceTvDataServer

open class IrService : AirService(), ICommandLearn {
    override fun generateCommandLearn(
        thingToken: String?,
        codeSet: String?,
        command: String?,
        typeCode: String?,
        brandCode: String?,
        brandName: String?,
        clientId: String?
    ): IrDeviceTvData {
        // Order of the fields: command, code set, type code, brand code and brand name, then three
        // empty strings, and the thing token last.
        return IrDeviceTvData(
            command ?: "",
            codeSet ?: "",typeCode ?: "",brandCode ?: "",
            brandName ?: "",
            "",
            "","",
            thingToken ?: ""
        )
    }

    override fun generateCommandLearnSw(
        thingToken: String?,
        codeSet: String?,
        command: String?,
        brandName: String?,
        gatewayId: String?,
        typeCode: String?,
        brandCode:String?): IrDeviceTvDataServer {
        // Here the gateway id takes the fourth place, and the thing token comes before the type
        // and brand codes.
        return IrDeviceTvDataServer(
            command ?: "",
            codeSet ?: "",
            brandName ?: "",
            gatewayId ?: "",
            thingToken?: "",
            typeCode ?: "",
            brandCode ?: ""
        )
    }

    override fun generateCommandConfirm(
        confirm: String,
        gatewayId:String,
        codeSet:String?,
        typeCode:String?,
        brandName:String?,
        homeToken:String
    ): String {
        return ""
    }
}
