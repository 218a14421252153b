/*
 * Zigbee add-device screen. When directToDevice runs, it posts a MsgAddDevice built with true on
 * the default EventBus and then steps back through the fragment stack. How far it steps back
 * depends on whether setOpenFromReplaceScreen was called with true beforehand.
 */
package com.galrelia.smarthome.ui.device.vinswitch

import android.os.Bundle
import com.galrelia.smarthome.service.event.device.MsgAddDevice
import com.galrelia.smarthome.service.model.thing.openhab.ZigbeeDevice
import com.galrelia.smarthome.ui.device.add.BaseAddZigbeeFragment
import org.greenrobot.eventbus.EventBus

class AddVinSwitchFragment: BaseAddZigbeeFragment() {
    override fun directToDevice() {
        val msgAddDevice = MsgAddDevice(true)
        EventBus.getDefault().post(msgAddDevice)
        // Passes 3 to backFragment when opened from the replace screen, otherwise 4.
        backFragment(if (openFromReplaceScreen) 3 else 4)
    }

    /**
     * Stays false unless setOpenFromReplaceScreen is called before directToDevice runs.
     */
    private var openFromReplaceScreen: Boolean = false

    fun setOpenFromReplaceScreen(openFromReplaceScreen: Boolean) {
        this.openFromReplaceScreen = openFromReplaceScreen
    }

    companion object {
        fun newInstance(device: ZigbeeDevice): AddVinSwitchFragment {
            val fragment = AddVinSwitchFragment()
            val args = Bundle()
            // The device travels in the arguments under the key "device_data".
            args.putParcelable("device_data", device)
            fragment.arguments = args
            return fragment
        }
    }
}
