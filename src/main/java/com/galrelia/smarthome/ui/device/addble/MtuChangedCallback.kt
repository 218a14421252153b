/*
 * A BLE MTU callback that only logs the negotiated MTU size, or the failure description, and
 * changes no connection state.
 */
package com.galrelia.smarthome.ui.device.addble

import com.clj.fastble.callback.BleMtuChangedCallback
import com.clj.fastble.exception.BleException
import com.galrelia.smarthome.utils.LogUtils

class MtuChangedCallback internal constructor() : BleMtuChangedCallback() {
    override fun onMtuChanged(mtu: Int) {
        LogUtils.d("Mtu Changed: $mtu")
    }

    override fun onSetMTUFailure(exception: BleException?) {
        LogUtils.d("Mtu Changed: ${exception?.description}")
    }
}
