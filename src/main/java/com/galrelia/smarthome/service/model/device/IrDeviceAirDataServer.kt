package com.galrelia.smarthome.service.model.device

/**
 * codeSetName服务器采集的遥控实时状态数据
 */
data class IrDeviceAirDataServer(

    val codeSetName: String? = null,
    val brandName: String? = null,
    val power: String? = null,
    val gateway: String? = null,
    val temp: String? = null,
    val mode: String? = null,
    val fanSpeed: String? = null,
    val swingH: String? = null,
    val swingV: String? = null,
    val typeCode: String? = null,
    val brandCode: String? = null,
    val thingToken: String? = null,
    val transCode: String? = null
)
