/*
 * Pairs each gateway connection mode with the lowercase string held in type.
 */
package com.galrelia.smarthome.ui.device.helper

enum class TypeConnectGateway (val type: String) {
    CONNECT_ETHERNET("connect_ethernet"),
    CONNECT_WIFI("connect_wifi")
}
