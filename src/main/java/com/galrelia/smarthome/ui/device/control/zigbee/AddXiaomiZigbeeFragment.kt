/*
 * Finishes adding a Zigbee device on top of BaseAddZigbeeFragment, overriding only what happens
 * after a successful add.
 */
package com.galrelia.smarthome.ui.device.control.zigbee

import android.os.Bundle
import com.galrelia.smarthome.service.event.device.MsgAddDevice
import com.galrelia.smarthome.service.model.thing.openhab.ZigbeeDevice
import com.galrelia.smarthome.ui.device.add.BaseAddZigbeeFragment
import org.greenrobot.eventbus.EventBus

class AddXiaomiZigbeeFragment : BaseAddZigbeeFragment() {

    //notify that a device was added, then navigate back
    override fun directToDevice() {
        val messageEvent = MsgAddDevice(true)
        EventBus.getDefault().post(messageEvent)
        // The event is posted before navigating, and backFragment is passed 4.
        backFragment(4)
    }

    companion object {
        fun newInstance(device: ZigbeeDevice) : AddXiaomiZigbeeFragment{
            val fragment = AddXiaomiZigbeeFragment()
            val b = Bundle()
            // The device is stored as a Parcelable under "device_data", so any reader must use the
            // same key.
            b.putParcelable("device_data", device)
            fragment.arguments = b
            return  fragment
        }
    }

}
