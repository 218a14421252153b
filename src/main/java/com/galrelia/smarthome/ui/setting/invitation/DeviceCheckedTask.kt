/*
 * Copies the adapter's checked devices into the fragment's mDevicesSelected off the main thread,
 * then matches each non-null device to the mAreaRooms entry sharing its areaToken and posts a
 * UI-thread block per match.
 */
package com.galrelia.smarthome.ui.setting.invitation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeviceCheckedTask(
    private val fragment: ChooseDeviceInvitationFragment
) {

    suspend fun run() {
        withContext(Dispatchers.Default) {
            // Both mDeviceAdapter here and mAreaRooms below must be non-null, or the !! throws.
            fragment.mDevicesSelected = fragment.mDeviceAdapter!!.getListDeviceChecked()
            if (!fragment.mDevicesSelected.isNullOrEmpty()) {
                fragment.mDevicesSelected!!.toList().forEach { deviceEntity ->
                    if (deviceEntity != null) {
                        val areaEntity =
                            fragment.mAreaRooms!!.find { areaEntity -> areaEntity.token == deviceEntity.areaToken }
                        if (areaEntity != null) {
                            fragment.activity?.runOnUiThread {

                            }
                        }
                    }
                }
            }
        }
    }

}
