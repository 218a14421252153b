package com.galrelia.smarthome.service.event.mode

/**
 * The tokens of the devices chosen for a scene.
 */
data class MsgChooseDeviceOfMode(val tokens: List<String>)
