/*
 * Handler named LumiSensorHt that reports every message as active via the base default.
 */
package com.galrelia.smarthome.service.mqtt.impl

class LumiSensorHtStateImpl : BaseDeviceActiveStateImpl()
