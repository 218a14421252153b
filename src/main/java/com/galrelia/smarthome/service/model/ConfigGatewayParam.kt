/*
 * Names the gateway configuration parameter for binding a switch address.
 */
package com.galrelia.smarthome.service.model

enum class ConfigGatewayParam(val param: String) {
    SwitchBindAddr("switch_bind_address")
}
