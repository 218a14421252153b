/*
 * Off the main thread, finds the mAreaRooms entry whose token equals the given device's areaToken,
 * then posts a block to the activity's UI thread.
 */
package com.galrelia.smarthome.ui.setting.invitation

import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.device.DeviceEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RoomCheckedTask(
    private val fragment: ChooseDeviceInvitationFragment,
    private val deviceEntity: DeviceEntity
) {

    suspend fun run() {
        withContext(Dispatchers.Default) {
            val entityExist: AreaEntity? =
                fragment.mAreaRooms!!.find { areaEntity -> areaEntity.token == deviceEntity.areaToken }

            // The safe call skips posting when the fragment has no activity, such as when it is
            // detached.
            fragment.activity?.runOnUiThread(Runnable {

            })
        }
    }

}
