package com.galrelia.smarthome.service.ble.operate

/**
 *
 * @description
 * **BleMessageDefine** Store constant of ***Ble channel***
 *
 *
 *
 */
object BleMessageDefine {
    /**
     * Constant connect to device through broke in cloud
     */
    const val BLE_BROKE_SW = "00"
    /**
     * Broker selectors are two-character codes, like BLE_BROKE_SW.
     */
    const val BLE_BROKE_OPENHAB = "01"
    /**
     * constant of command to connect in BLE mode
     */
    const val BLE_MOBILE_REQUEST_CONNECT_STATUS_ANDROID = "17"
    /**
     * Request codes are two characters, except BLE_MOBILE_REQ_MAC_ADDR, which has four.
     */
    const val BLE_MOBILE_SEND_SSID = "11"
    const val BLE_MOBILE_SEND_PWD = "12"
    const val BLE_MOBILE_SEND_MQTT_ADDRESS = "13"
    const val BLE_MOBILE_SEND_MQTT_PORT = "14"
    const val BLE_MOBILE_SEND_MQTT_USERNAME = "15"
    const val BLE_MOBILE_SEND_MQTT_PWD = "16"
    const val BLE_MOBILE_REQ_MAC_ADDR = "1001"

    /**
     * Result ping
     */
    const val BLE_CONNECT_WIFI_SUCCESSFUL = "1731"
    /**
     * Both results start with "17", the connect-status request code, and differ only in the last
     * digit.
     */
    const val BLE_CONNECT_WIFI_FAILED = "1730"
}
