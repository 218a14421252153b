/*
 * Curtain handler that reports every message as active via the base default.
 */
package com.galrelia.smarthome.service.mqtt.impl

class CurtainStateImpl : BaseDeviceActiveStateImpl()
