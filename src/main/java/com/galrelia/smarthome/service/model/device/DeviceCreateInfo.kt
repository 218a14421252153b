/*
 * Plain value holder: the first eight properties must always be passed, although
 * configurationGateway, gatewayId and itemChannelLink may be null; thingLabel is mutable and
 * defaults to empty, and the last three default to null.
 */
package com.galrelia.smarthome.service.model.device

data class DeviceCreateInfo(
    val comments: String,
    val configurationGateway: Any?,
    val deviceTypeToken: String,
    val gatewayId: String?,
    val hardwareId: String,
    val itemChannelLink: Any?,
    val keySet: String,
    val homeToken: String,
    var thingLabel: String = "",
    val thingTypeUid: String? = null,
    val bridgeUid: String? = null,
    val parentThingToken: String? = null,
)
