/*
 * Device creation screens fetch no device state, because doGetStateDevice does nothing.
 */
package com.galrelia.smarthome.base

abstract class DeviceCreateBaseFragment: DeviceBaseFragment() {
    override fun doGetStateDevice() {}

}
