/*
 * Holds one transaction code string; data-class equality compares only that code.
 */
package com.galrelia.smarthome.service.event.mqtt

data class MsgDeviceAck(val trans_code: String)
