/*
 * Reacts to network service discovery of the gateway's address for AddGatewayBleFragment. On the
 * first resolve it checks the connect mode. Modes other than Normal and Replace just show the
 * connected state. Normal and Replace send the trimmed serial typed into the form to
 * doUpdateGateway. After either branch it checks whether openHAB is reachable. A failed discovery
 * restarts on the UI thread, incrementing mDiscoveryCount each time, and reports an error once the
 * count reaches three.
 */
package com.galrelia.smarthome.ui.device.addble

import android.widget.EditText
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.nsd.NsdDiscoveryListener
import com.galrelia.smarthome.ui.device.DeviceUtils

internal class GatewayIpDiscoveryListener(private val fragment: AddGatewayBleFragment) :
    NsdDiscoveryListener {
    override fun onDiscoveryResolveSuccess() {
        // The isCallCreateGw flag stops repeated resolve callbacks from running the gateway update
        // more than once.
        if (!fragment.isCallCreateGw) {
            fragment.isCallCreateGw = true
            if (fragment.mModeConnect != DeviceUtils.GatewayCheckMode.Normal.mode && fragment.mModeConnect != DeviceUtils.GatewayCheckMode.Replace.mode) {
                fragment.dismissProcessDialog()
                fragment.showStateConnectedGateway()
            } else {
                val etSerial = fragment.view!!.findViewById<EditText>(R.id.device_serial)
                val serial = etSerial?.text?.toString()?.trim() ?: ""
                fragment.doUpdateGateway(serial, fragment.mModeConnect)
            }
            OpenhabConnectService.getInstance().checkOpenHabAvailable(fragment.context)
        }
    }

    override fun onDiscoveryFail() {
        fragment.activity?.runOnUiThread {
            // Give up after the third retry, otherwise discover again
            if (fragment.mDiscoveryCount == 3) {
                fragment.handleError("")
            } else {
                fragment.mDiscoveryCount++
                fragment.startThreadGetIp()
            }
        }
    }
}
