/*
 * Inside the given coroutine scope, this closes the progress dialog and then adds an add-switch
 * screen for the scanned Zigbee device. The fragment's isReplace value is carried over to the new
 * screen.
 */
package com.galrelia.smarthome.ui.device.vinswitch

import com.galrelia.smarthome.service.model.thing.openhab.ZigbeeDevice
import com.galrelia.smarthome.utils.FragmentUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun SwitchZigbeeScanFragment.openAddVinSwitch(scope: CoroutineScope, device: ZigbeeDevice) {
    scope.launch {
        dismissProcessDialog()
        AddVinSwitchFragment.newInstance(device)
            .also {
                // The flag is set on the new instance before the transaction below, so it is
                // already in place when the fragment is added.
                it.setOpenFromReplaceScreen(isReplace)
            }
            .run {
                FragmentUtils.addFragment(
                    this@openAddVinSwitch.requireFragmentManager(),
                    this,
                    com.mukesh.R.id.content,
                    true
                )
            }
    }
}
