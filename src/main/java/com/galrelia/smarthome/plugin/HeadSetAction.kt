/*
 * Headset changes, sent as DataEvent payloads under HEADSET_EVENT.
 */
package com.galrelia.smarthome.plugin

enum class HeadSetAction{
    HEADSET_BLUETOOTH_CONNECTED,
    HEADSET_BLUETOOTH_DISCONNECTED,
    HEADSET_CONNECTED,
    HEADSET_DISCONNECTED
}
